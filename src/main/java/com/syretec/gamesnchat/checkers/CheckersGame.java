/*
 * Wires a CheckersGame2 state into the shared session base, builds the board view and options
 * panel, and carries board actions from the view to the state. Edit-mode presses write cells
 * directly and then call suspend. Drops and forced-capture clicks become move text that is sent
 * only when the state accepts them. Incoming moves are applied to the state before the views are
 * refreshed.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GamesManager;

//=============================================================================
/**
 * Checkers game session.
 */
public class CheckersGame extends GameSessionBase {
	//-------------------------------------------------------------------------
	public CheckersGame(GamesManager manager, String playerA, String playerB, boolean playFirst) {
		// getState casts context back to CheckersGame2, so it relies on this state object being
		// what the base class stores.
		super(manager, new CheckersGame2(playerA, playerB, playFirst, false));
	}
	//-------------------------------------------------------------------------
	public final CheckersGame2 getState() {
		// Safe cast while context is the CheckersGame2 the constructor passes.
		return (CheckersGame2)this.context;
	}
	//-------------------------------------------------------------------------
	public String getTitle() {
		return getLang().get("Checkers");
	}
	//-------------------------------------------------------------------------
	public GameOptionsPanel createWaitingView() {
		return new CheckersOptionsPanel(this);
	}
	//-------------------------------------------------------------------------
	/**
	 * Creates the board canvas.
	 */
	public GameBoardComponent createBoardCanvas() {
    	// The view keeps this session and calls getState on every paint and mouse event, so state
    	// changes show on its next repaint.
    	return new CheckersBoardView(this);
	}
	//-------------------------------------------------------------------------
	public void createGame(int gameId, int seq) {
		// A custom position is stored before the base class creates the game.
		if (getState().variant.customLayout) {
			getState().storePosition();
		}
		super.createGame(gameId, seq);
	}
	//-------------------------------------------------------------------------
	public void receiveMove(String errorType, String errorText) throws SeqMismatchException {
		context.receiveMove(errorType, errorText);
		// If receiveMove throws SeqMismatchException, the exception skips this refresh.
		updateViews();
	}
	//-------------------------------------------------------------------------
	public void setPieceAt(int c, int r, int value) {
		getState().setCell(c, r, value);
		// The view calls this for each press or drag over a playable square in edit mode, so one
		// drag can set many cells.
		suspend();
	}
	//-------------------------------------------------------------------------
	public void dropAt(int c, int r) {
		// Only a move accepted by the state is sent; rejected drops send nothing.
		if (getState().moveTo(c, r)) {
			// The move text is read only after moveTo returns true, so it comes from the state
			// after the move.
			messageHandler.sendMove(context.getMoveText(), false);
		}
	}
	//-------------------------------------------------------------------------
	public void removePieceAt(int c, int r) {
		// Clicks on cells that passTurn rejects send nothing.
		if (getState().passTurn(c, r)) {
			messageHandler.sendMove(context.getMoveText(), false);
		}
	}
	//-------------------------------------------------------------------------
}
//=============================================================================
