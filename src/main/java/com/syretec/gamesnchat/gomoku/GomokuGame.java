/*
 * Adapts the shared game session to gomoku: it supplies the title, options panel and board view,
 * and picks the prompt to show from the phase its GomokuGame2 context reports. Local moves go
 * through placeStones, which updates the context, sends the move text and refreshes the views.
 * Remote moves enter through receiveMove. During the swap phase the two message buttons answer the
 * swap question instead of their usual action.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.util.lang.Lang;

public class GomokuGame
    extends GameSessionBase
{
    public GomokuGame(GamesManager session, String gameId,
                      String lock, boolean beat) {
        // Builds the GomokuGame2 context that getGameSettings later casts back from the inherited
        // context field.
        super(session, 
              new GomokuGame2(gameId, 
                              lock, beat, false));
    }

    protected final GomokuGame2 getGameSettings() {
        return (GomokuGame2)context;
    }

    public String getTitle() {
        Lang lang=getLang();
        return lang.get("Gomoku");
    }
    
    public GameOptionsPanel createWaitingView() {
        return new GomokuOptionsPanel(this);
    }

    public GameBoardComponent createBoardCanvas() {
        return new GomokuBoardView(this);
    }
    
    protected void showResult() {
        Lang lang=getLang();
        // Checks run in a fixed order, so a draw offer outranks every gomoku prompt. The swap
        // question is only asked while dirty is false, so placing a move hides it.
        if(isDrawOffered())
            super.showResult();
        else if(context.isPlaying()&&getGameSettings().isOpeningPhase()&&
                canMakeMove()) {
            // A start of 3 asks for three stones; any other value, including 0, asks for four.
            if(getGameSettings().settings.start==3)
                view.showMessage(lang.get("Place first 3 stones."));
            else
                view.showMessage(lang.get("Place first 4 stones."));
        }
        else if(context.isPlaying()&&isSwapOffer()&&
                !dirty)
            view.showMessage(lang.get("Swap colors?"),
                           lang.get("Yes"),
                           lang.get("No"));
        else if(context.isPlaying()&&getGameSettings().isFirstTurn()&&
                  canMakeMove())
            view.showMessage(lang.get("Place a stone at the central field."));
        else if(context.isPlaying()&&getGameSettings().isSecondTurn()&&
                  canMakeMove())
            view.showMessage(lang.get("Place a stone outside the central field."));
        else
            super.showResult();
    }

    public void joinSeat(int player) {
        if(context.isPlaying()&&isSwapOffer()) {
            // Button 1 picks colour 1 and any other number picks colour 2; the colour is passed as
            // both value and colour.
            int color=(player==1)?1:2;
            placeStones(color, color);
        }
        else
            super.joinSeat(player);
    }
    
    public boolean canMakeMove() {
        // Together with isSwapOffer this splits super.canMakeMove: in the swap phase only the swap
        // answer is allowed, not a board move.
        return super.canMakeMove()&&!getGameSettings().isSwapPhase();
    }
    
    public boolean isSwapOffer() {
        return super.canMakeMove()&&getGameSettings().isSwapPhase();
    }
    
    public void placeStones(int value, int color) {
        getGameSettings().replayMove(value, color);
        messageHandler.sendMove(context.getMoveText(), false);
        
        setDirty(true);
        updateViews();
    }

    public void receiveMove(String board, String key) 
        throws SeqMismatchException 
    {
        // A SeqMismatchException from receiveMove propagates, and the display is then not updated.
        context.receiveMove(board, key);
        updateViews();
    }
    
    public boolean isLocked() {
        return getGameSettings().settings.beat!=0;
    }

    /**
     * Returns the player's score followed by the beat win limit.
     * @param player player number, starting at 1
     * @return text in the form score/limit
     */
    public String getPlayerName(int player) {
        // Example: rank 3 with beatWin 10 gives "3/10". A player of 0 or past the array length
        // throws.
        return context.players[player-1].rank+
            "/"+
            getGameSettings().
            settings.beatWin;
    }
}
