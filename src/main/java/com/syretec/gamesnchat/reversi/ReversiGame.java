/*
 * Ties a ReversiEngine to the session framework: it supplies the settings panel and board canvas,
 * shows each seat's piece count as its name, and sends local moves as the text the engine logged.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;

public class ReversiGame extends GameSessionBase {

	public ReversiGame(GamesManager manager, String boardId, String sessionId, boolean receiveChat) {
		super(manager, new ReversiEngine(boardId, sessionId, receiveChat, false));
	}

	protected final ReversiEngine getBoard() {
		return (ReversiEngine) context;
	}
		
	public String getTitle() {
		return getLang().get("Reversi");
	}
	
	public GameOptionsPanel createWaitingView() {
		return new ReversiSettingsPanel(this);
	}
	
	public GameBoardComponent createBoardCanvas() {
		return new ReversiBoardPanel(this);
	}
	
	public boolean isLocked() {
		return true;
	}
	
	/**
	 * index is 1-based, so 1 shows black's count from players[0].
	 */
	public String getPlayerName(int index) {
		return String.valueOf(context.players[index - 1].rank);
	}		

	/**
	 * makeMove must run first, since getMoveText drains what it logged.
	 */
	public void playMove(int x, int y) {
		getBoard().makeMove(x, y);
		messageHandler.sendMove(context.getMoveText(), false);
		setDirty(true);
		updateViews();
	}
	
	public void receiveMove(String msg, String sender) throws SeqMismatchException {			
		context.receiveMove(msg, sender);
		updateViews();
	}
	
}
