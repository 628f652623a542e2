package com.syretec.gamesnchat.soccer;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.RatedTable;
import com.syretec.gamesnchat.game.TableGame;

import org.junit.Test;

/**
 * Soccer through a running server between two members' applet sides (RatedTable): each step of
 * the ball is drawn on both boards and cannot go back along it, a move naming no seat is
 * refused, and the ball in the goal ends the game for both with the winner's score stored.
 */
public class SoccerPlayTest extends RatedTable.Tests
{
	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		SoccerBoardGame s = (SoccerBoardGame) g;
		return s.fullMoveLog + " ball " + s.ballX + "," + s.ballY;
	} };

	static final RatedTable.Move FORWARD = new RatedTable.Move() { public void make(GameSessionBase t) {
		((SoccerSession) t).playMove(SoccerBoardGame.DIR_S);
	} };

	@Test
	public void stepsUpTheMiddleUntilTheBallIsInTheGoal() throws Exception
	{
		table = new RatedTable(server, new Species_soccer(), null, BOARD);
		// the 8x10 field: the ball starts in the middle, five rows from the goal line
		table.play(table.ann, FORWARD, 2);
		// the line just drawn cannot be taken back
		assertFalse(((SoccerBoardGame) table.bob.table.context).isFreeDirection(SoccerBoardGame.DIR_N));
		for (int i = 1; i < 5; i++)
			table.play(i % 2 == 0 ? table.ann : table.bob, FORWARD, i % 2 == 0 ? 2 : 1);
		// a letter past 'p' is no seat's move
		table.refused(table.bob, "q");
		table.play(table.bob, FORWARD, TableGame.PHASE_WAIT_BASE + 1);
		table.won(1);
	}
}
