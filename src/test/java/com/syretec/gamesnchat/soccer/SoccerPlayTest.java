package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.RatedTable;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.server.TestServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Soccer through a running server between two members' applet sides (RatedTable): each step of
 * the ball is drawn on both boards, a move naming no seat is refused, and the ball in the goal
 * ends the game for both with the winner's score stored.
 */
public class SoccerPlayTest
{
	static TestServer server;
	RatedTable table;

	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		SoccerBoardGame s = (SoccerBoardGame) g;
		return s.fullMoveLog + " ball " + s.ballX + "," + s.ballY;
	} };

	static final RatedTable.Move FORWARD = new RatedTable.Move() { public void make(GameSessionBase t) {
		((SoccerSession) t).playMove(SoccerBoardGame.DIR_S);
	} };

	@BeforeClass
	public static void start() throws Exception
	{
		server = RatedTable.start("soccer");
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@After
	public void close()
	{
		if (table != null) table.close();
	}

	@Test
	public void stepsUpTheMiddleUntilTheBallIsInTheGoal() throws Exception
	{
		table = new RatedTable(server, new Species_soccer(), null, BOARD);
		// the 8x10 field: the ball starts in the middle, five rows from the goal line
		for (int i = 0; i < 5; i++)
			table.play(i % 2 == 0 ? table.ann : table.bob, FORWARD, i % 2 == 0 ? 2 : 1);
		// a letter past 'p' is no seat's move
		table.refused(table.bob, "q");
		table.play(table.bob, FORWARD, TableGame.PHASE_WAIT_BASE + 1);
		table.won(1);
	}
}
