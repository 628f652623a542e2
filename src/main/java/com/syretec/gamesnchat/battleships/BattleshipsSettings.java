/*
 * Holds the options of one Battleships game: board size, ship counts per length, repeat hits,
 * mines, torpedoes, volleys and display hints. The constructor and save both end in reset, which
 * brings the values into a consistent range. load writes only the values that differ from DEFAULT
 * into a PropTree. save reads each key back, falling back to DEFAULT, so a missing key means the
 * default.
 */
package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.Tokenizer;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

/**
 * Option set for Battleships.
 */
public class BattleshipsSettings extends GameState
{
    /**
     * The defaults are a 10x10 board with four one-masters, three two-masters, two three-masters
     * and one four-master, no mines and no volleys. Their weighted area of 60 fits in 100, so
     * reset leaves them unchanged.
     */
    static final BattleshipsSettings DEFAULT = new BattleshipsSettings(
        10
        , 10
        , "4;3;2;1"
        , 2
        , 0
        , 0
        , false
        , 1
    );

    /**
     * Returns the shared DEFAULT instance itself.
     */
    public GameState createEmpty() { return DEFAULT; }
    
    public int getStatus() { return 1; }

    /* game options */
    public int boardWidth;
    public int boardHeight;
    /**
     * Entry i counts ships of i+1 masts. isSameKind and the settings panel assume exactly seven
     * entries.
     */
    public int[] shipCounts = new int[7];
    public int repeatHit;
    public int mines;
    public int torpedoes;
    public boolean volleys;
    public int displayHints;

    /**
     * Leaves every field at zero without calling reset; save fills and fixes the values
     * afterwards.
     */
    public BattleshipsSettings() {}

    public BattleshipsSettings(int boardWidth, int boardHeight, String shipCountText, int repeatHit, int mines,
        int torpedoes, boolean volleys, int displayHints)
    {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        parseShipCounts(shipCountText);
        this.repeatHit = repeatHit;
        this.mines = mines;
        this.torpedoes = torpedoes;
        this.volleys = volleys;
        this.displayHints = displayHints;
        this.reset();
    }

    /**
     * Splits on ';' and fills entries from index 0. Tokens past the seventh are ignored, a token
     * that is not a number leaves its entry unchanged, and entries after the last token keep their
     * earlier values. For example, "4;x;2" sets entries 0 and 2 only.
     */
    private void parseShipCounts(String text)
    {
        Tokenizer tk = new Tokenizer(text, ";");
        for (int i = 0; i < this.shipCounts.length && tk.hasMoreTokens(); i++) {
            try {
                this.shipCounts[i] = Integer.parseInt(tk.nextToken());
            } catch (NumberFormatException nfx) {
                //ignore
            }
        }
    }

    /**
     * Always writes all seven counts, so DEFAULT encodes as "4;3;2;1;0;0;0". load compares these
     * encodings rather than the constructor text.
     */
    private String encodeShipCounts()
    {
        StringBuffer sb = new StringBuffer(this.shipCounts.length * 3);
        for (int i = 0; i < this.shipCounts.length; i++) {
            sb.append(this.shipCounts[i]);
            if (i < this.shipCounts.length - 1) sb.append(';');
        }
        return sb.toString();
    }

    public GameState createInstance()
    {
        // Going through the constructor sends the counts through encode and parse and ends in
        // reset, so the new instance is brought into range.
        return new BattleshipsSettings(
            this.boardWidth
            , this.boardHeight
            , this.encodeShipCounts()
            , this.repeatHit
            , this.mines
            , this.torpedoes
            , this.volleys
            , this.displayHints
        );
    }

    protected boolean isSameKind(GameState thatObj)
    {
        BattleshipsSettings that = (BattleshipsSettings) thatObj;
        return (this.boardWidth == that.boardWidth) 
            && (this.boardHeight == that.boardHeight) 
            && (this.shipCounts[0] == that.shipCounts[0])
            && (this.shipCounts[1] == that.shipCounts[1])
            && (this.shipCounts[2] == that.shipCounts[2])
            && (this.shipCounts[3] == that.shipCounts[3])
            && (this.shipCounts[4] == that.shipCounts[4])
            && (this.shipCounts[5] == that.shipCounts[5])
            && (this.shipCounts[6] == that.shipCounts[6])
            && (this.repeatHit == that.repeatHit)
            && (this.mines == that.mines)
            && (this.torpedoes == that.torpedoes)
            && (this.volleys == that.volleys)
            && (this.displayHints == that.displayHints)
            ;
    }

    /* Writes the options that differ from the defaults into the PropTree. */
    public void load(PropTree pt)
    {
        if (this.boardWidth != DEFAULT.boardWidth) pt.setInteger("boardX", this.boardWidth);
        if (this.boardHeight != DEFAULT.boardHeight) pt.setInteger("boardY", this.boardHeight);
        if (!this.encodeShipCounts().equals(DEFAULT.encodeShipCounts()))
            pt.setString("shipCount", this.encodeShipCounts());
        if (this.repeatHit != DEFAULT.repeatHit) pt.setInteger("repeatHit", this.repeatHit);
        if (this.mines != DEFAULT.mines) pt.setInteger("mines", this.mines);
        if (this.torpedoes != DEFAULT.torpedoes) pt.setInteger("torpedoes", this.torpedoes);
        if (this.volleys != DEFAULT.volleys) pt.setBoolean("volleys", this.volleys);
        if (this.displayHints != DEFAULT.displayHints) pt.setInteger("display", this.displayHints);
    }

    /* Reads the options from the PropTree, falling back to the defaults. */
    public void save(PropTree pt)
    {
        // Keys must match those written by load; the shipCount text only overwrites as many
        // entries as it has tokens.
        this.boardWidth = pt.getInteger("boardX", DEFAULT.boardWidth);
        this.boardHeight = pt.getInteger("boardY", DEFAULT.boardHeight);
        this.parseShipCounts(pt.getString("shipCount", DEFAULT.encodeShipCounts()));
        this.repeatHit = pt.getInteger("repeatHit", DEFAULT.repeatHit);
        this.mines = pt.getInteger("mines", DEFAULT.mines);
        this.torpedoes = pt.getInteger("torpedoes", DEFAULT.torpedoes);
        this.volleys = pt.getBoolean("volleys", DEFAULT.volleys);
        this.displayHints = pt.getInteger("display", DEFAULT.displayHints);
        this.reset();
    }

    /** Brings the options into valid ranges for the board size. */ 
    public void reset()
    {
        // Both sides are limited to 5..20, the range the settings panel gives its size spinners.
        this.boardWidth = TableGame.clamp(this.boardWidth, 5, 20);
        this.boardHeight = TableGame.clamp(this.boardHeight, 5, 20);

        // A seven- or six-masted ship needs at least one board side of 7 or 6 squares; otherwise
        // its count is zeroed.
        if (this.boardWidth < 7 && this.boardHeight < 7) {
            this.shipCounts[6] = 0;
        }
        if (this.boardWidth < 6 && this.boardHeight < 6) {
            this.shipCounts[5] = 0;
        }
        for (int i = 0; i < this.shipCounts.length; i++) {
            if (this.shipCounts[i] < 0) {
                this.shipCounts[i] = 0;
            }
        }
        if (this.mines < 0) {
            this.mines = 0;
        }

        // Ships are weighted as 2i+4 squares, which is more than their i+1 cells. A board that
        // holds this area keeps the fleet well below its full size.
        int shipSquares = 0;
        for (int i = 0; i < this.shipCounts.length; i++) {
            shipSquares += this.shipCounts[i] * (i * 2 + 4);
        }
        if (shipSquares == 0) {
            // ensure at least one ship
            this.shipCounts[0] = 1;
            shipSquares += 6;
        }

        int oversize = shipSquares - this.boardWidth * this.boardHeight;
        // Removes ships from the longest length down until the weighted area fits, possibly
        // overshooting with the last removal. For a 5x5 board with the default fleet, oversize
        // starts at 35 and the loop ends with counts 4;1;0;0, whose weight of 22 fits in 25.
        for (int i = this.shipCounts.length - 1; i >= 0 && oversize > 0; i--) {
            while (oversize > 0 && this.shipCounts[i] > 0) {
                oversize -= i * 2 + 4;
                this.shipCounts[i] -= 1;
            }
        }

        int shipCells = 0;
        for (int i = 0; i < this.shipCounts.length; i++) {
            shipCells += this.shipCounts[i] * (i + 1);
        }
        // Mines are capped at the cells not covered by ships; on 10x10 with 20 ship cells they may
        // not exceed 80.
        if (shipCells + this.mines > this.boardWidth * this.boardHeight) {
            this.mines = this.boardWidth * this.boardHeight - shipCells;
        }
    }
}
