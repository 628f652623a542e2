/*
 * Binds a SoccerBoardGame to the generic session: supplies the title, setup panel and board view,
 * sends each local move as the letters the board produced, and feeds received moves to the board
 * before refreshing the views.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;

public class SoccerSession extends GameSessionBase
{

	public SoccerSession(GamesManager manager, String playerA, String playerB, boolean sk1)
	{
		super(manager, new SoccerBoardGame(playerA, playerB, sk1, false));
	}

	protected final SoccerBoardGame getBoard()
	{
		// context is the board created in the constructor, so the cast holds.
		return (SoccerBoardGame)context;
	}

	public String getTitle()
	{
		return getLang().get("Soccer");
	}

	public GameOptionsPanel createWaitingView()
	{
		return new SoccerSetupPanel(this);
	}

	public GameBoardComponent createBoardCanvas()
	{
		return new SoccerBoard(this);
	}

	public void playMove(int i)
	{
		// The move is applied locally first; getMoveText then drains the pending letters that are
		// sent.
		getBoard().playMove(i);		
		messageHandler.sendMove(context.getMoveText(), false);
		setDirty(true);
		updateViews();
	}



	public void receiveMove(String move, String reason) throws SeqMismatchException
	{
		context.receiveMove(move, reason);
		updateViews();
	}

}
