/*
 * Holds a gomoku rule set: board geometry, loop flags, winning line length and the beat values.
 * The field constructor and save both end in reset, which clamps sizes and clears combinations the
 * rules do not allow. load and save move the fields to and from a PropTree. Only values that
 * differ from DEFAULT are written, and missing keys read back as DEFAULT.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.proptree.PropTree;

public class GomokuSettings
    extends GameState
{
    boolean hex;
    int hexShape;
    int boardX;
    int boardY;
    int loopFlags;
    int winLen;
    boolean winExact;
    int beat;
    int beatWin;
    int start;

    /**
     * These values match the hexShape checks in reset: shapes 1 and 3 clear loopFlags, while 2
     * keeps them.
     */
    static final int SHAPE_HEXAGON=1, SHAPE_DIAMOND=2, SHAPE_RECTANGLE=3;
        
    /**
     * The default is a square 15 by 15 board with a line of exactly five and no beat; load and
     * save compare against these fields.
     */
    static final GomokuSettings DEFAULT=
        new GomokuSettings(false, 0, 15, 15, 0, 5, true, 0, 0, 0);

    public GameState createEmpty() {
        // Returns the shared DEFAULT object every time, while createInstance builds a new one.
        return DEFAULT;
    }

    public int getStatus() {
        return 1;
    }
    
    /**
     * Skips reset, so every field keeps its Java default (boardX and boardY stay 0) until save
     * sets them.
     */
    public GomokuSettings() {
    }
    
    public GomokuSettings(boolean hex, 
                          int hexShape,
                          int x, int y,
                          int loop,
                          int winLen, 
                          boolean winExact,
                          int beat, int beatWin,
                          int start)
    {
        this.hex=hex;
        this.hexShape=hexShape;
        this.boardX=x; this.boardY=y;
        this.loopFlags=loop;
        this.winLen=winLen;
        this.winExact=winExact;
        this.beat=beat;
        this.beatWin=beatWin;
        this.start=start;
        reset();
    }

    public GameState createInstance() {
        return new GomokuSettings(hex, 
                                  hexShape, 
                                  boardX, boardY, loopFlags, 
                                  winLen, 
                                  winExact,
                                  beat, beatWin, start);
    }

    protected boolean isSameKind(GameState s) {
        // An argument of another GameState type throws ClassCastException.
        GomokuSettings s2=(GomokuSettings)s;
        return hex==s2.hex&&
            hexShape==s2.hexShape&&
            boardX==s2.boardX&&boardY==s2.boardY&&
            loopFlags==s2.loopFlags&&
            winLen==s2.winLen&&winExact==s2.winExact&&
            beat==s2.beat&&beatWin==s2.beatWin&&start==s2.start;
    }
    
    public void load(PropTree pt) {
        // A default rule set leaves the tree untouched; loopFlags is stored under the key loop.
        if(hex!=DEFAULT.hex)
            pt.setBoolean("hex", hex);
        if(hexShape!=DEFAULT.hexShape)
            pt.setInteger("hexShape", hexShape);
        if(boardX!=DEFAULT.boardX)
            pt.setInteger("boardX", boardX);
        if(boardY!=DEFAULT.boardY)
            pt.setInteger("boardY", boardY);
        if(loopFlags!=DEFAULT.loopFlags)
            pt.setInteger("loop", loopFlags);
        if(winLen!=DEFAULT.winLen)
            pt.setInteger("winLen", winLen);
        if(winExact!=DEFAULT.winExact)
            pt.setBoolean("winExact", winExact);
        if(beat!=DEFAULT.beat)
            pt.setInteger("beat", beat);
        if(beatWin!=DEFAULT.beatWin)
            pt.setInteger("beatWin", beatWin);
        if(start!=DEFAULT.start)
            pt.setInteger("start", start);
    }
    
    public void save(PropTree pt) {
        hex=pt.getBoolean("hex", DEFAULT.hex);
        boardX=pt.getInteger("boardX", DEFAULT.boardX);
        boardY=pt.getInteger("boardY", DEFAULT.boardY);
        hexShape=pt.getInteger("hexShape", DEFAULT.hexShape);
        loopFlags=pt.getInteger("loop", DEFAULT.loopFlags);
        winLen=pt.getInteger("winLen", DEFAULT.winLen);
        winExact=pt.getBoolean("winExact", DEFAULT.winExact);
        beat=pt.getInteger("beat", DEFAULT.beat);
        beatWin=pt.getInteger("beatWin", DEFAULT.beatWin);
        start=pt.getInteger("start", DEFAULT.start);
        // Tree values are not checked when read, so the clamps are applied again here.
        reset();
    }
    
    public void reset() {
        if(hex) {
            // Hex shapes 1 and 3 drop the loop flags; the diamond keeps them.
            if(hexShape==1||hexShape==3)
                loopFlags=0;
        }
        else
            hexShape=0;

        if(hex) {
            if(boardY<9)
                boardY=9;
            if(boardY>25)
                boardY=25;
            if(boardX<9)
                boardX=9;
            if(boardX>25)
                boardX=25;
            // Hex boards never get more rows than columns: x=12, y=20 becomes y=12, after both
            // values are clamped to 9..25.
            if(boardY>boardX)
                boardY=boardX;
        }
        else {
            // Square boards are only clamped: x=30, y=5 becomes 25 by 9.
            if(boardY<9)
                boardY=9;
            if(boardY>25)
                boardY=25;
            if(boardX<9)
                boardX=9;
            if(boardX>25)
                boardX=25;
        }
        
        // With beat on, a zero or negative beatWin becomes 10; with beat off, beatWin is forced to
        // 0.
        if(beat!=0) {
            if(beatWin<=0)
                beatWin=10;
        }
        else
            beatWin=0;
    }

    /**
     * Bit 1 drives isLoopFirst and bit 2 drives isLoopSecond, so loopFlags 3 sets both.
     */
    public boolean isLoopFirst() {
        return (loopFlags&1)!=0;
    }

    public boolean isLoopSecond() {
        return (loopFlags&2)!=0;
    }
}
