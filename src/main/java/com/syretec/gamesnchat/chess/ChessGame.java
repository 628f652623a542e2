/*
 * Runs one chess session on top of GameSessionBase, keeping a ChessBoard as the shared context
 * that every method reads through getState. GUI input from tryMove and choosePromotion updates the
 * board, sends its move text through messageHandler and marks the session dirty, while dragPiece
 * and dropPieceAt only edit the board and call suspend. Server input arrives through receiveMove
 * and onPlayerInfo, and onPlayerInfo clears the dirty flag. Each of these paths ends in
 * updateViews.
 */
package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.util.lang.Lang;

public class ChessGame
extends GameSessionBase
{
	public  ChessGame(
		GamesManager serv,
		String nameA,
		String nameB,
		boolean lagging)
	{
		super(serv, new ChessBoard(nameA, nameB, lagging, false));
	}
	/** Return the game state. */
	protected final ChessBoard getState() {
		// The cast holds because the constructor hands a ChessBoard to super as the context.
		return (ChessBoard) context;
	}

	public String getTitle() {
		return getLang().get("Chess");
	}

	public GameOptionsPanel createWaitingView() {
		return new ChessOptionsPanel(this);
	}

	public GameBoardComponent createBoardCanvas() {
		return new ChessBoardView(this);
	}

	public boolean canMakeMove() {
		// A sent move leaves dirty set, so no further move is allowed until it is cleared, as
		// onPlayerInfo does.
		return !dirty && getState().hasAction();
	}

	public void updateViews() {
		if (context.consumeDirty(64)) {
			((ChessBoardView)boardCanvas).relayout();
		}
		super.updateViews();

	}


	protected void showResult() {
		Lang lang = getLang();

		// Checks run in order: a draw offer wins over the laying prompts, which win over check and
		// then over a pending promotion choice.
		if (isDrawOffered()) {
			super.showResult();
		} else
		if (getState().canLay()) {
			if (getState().isSharedTurn()) {
				view.showMessage(lang.get("Lay the pieces on the board."));
			} else {
				String message = lang.get("Lay a piece on the board.");
				if (getState().inCheck) {
					message += lang.get(" Check !");
				}
				view.showMessage(message);
			}
		} else 
		if (getState().isPlaying()
		&& getState().inCheck) {
			view.showMessage(lang.get("Check !"));
		} else
		if (getState().isPlaying()
		&& getState().isChainPending()) {
			view.showMessage(lang.get("Choose promotion piece."));
		} else {
			super.showResult();
		}
	}

	/** Create a new game. */
	public void createGame(int playTime, int recvTime) {
		// The layout position is refreshed before the base class starts the game.
		if (getState().settings.hasLayout) {
			getState().refreshPosition();
		}
		super.createGame(playTime, recvTime);
	}

	public void receiveMove(String errorType, String message)
		throws SeqMismatchException
	{
		getState().receiveMove(errorType, message);
		updateViews();
	}

	public void onPlayerInfo(String message, int seat)
		throws SeqMismatchException
	{
		getState().loadFromString(message);
		setDirty(false);
		updateViews();
	}

	/** Process input from the GUI. */
	public void tryMove(int x, int y) {
		// moveTo returns true only when a move should be sent; otherwise nothing goes out, but the
		// views still refresh.
		if (getState().moveTo(x, y, true)) {
			messageHandler.sendMove(getState().getMoveText(), false);
			setDirty(true);
		}
		updateViews();
	}

	/** Process input from the GUI. */
	public void choosePromotion(int chess) {
		getState().choosePromotion(chess, true);
		messageHandler.sendMove(getState().getMoveText(), false);
		setDirty(true);
		updateViews();
	}

	public boolean isLaying() {
		return getState().isAcceptingInput()
		&&	getState().settings.hasLayout;
	}

	public void dragPiece(int x, int y, int chess) {
		getState().toggleCell(x, y, chess);
		suspend();
	}
	
	public void dropPieceAt(int x, int y, int chess) {
		getState().setListItem(x, y, chess);
		suspend();
	}
}
