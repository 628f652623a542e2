package com.syretec.gamesnchat.soccer;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;

import org.junit.Test;

public class SoccerBoardGameTest
{
	@Test
	public void kicksDrawLinesAndPassTheTurnAndAnUnknownSeatIsRefused() throws Exception
	{
		SoccerBoardGame b = new SoccerBoardGame("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		int x = b.ballX, y = b.ballY;
		assertEquals(1, b.lastMove);

		// 'a' is direction 0 by seat 1, 'i' direction 0 by seat 2
		b.seatPlayer("a", "anna");
		assertEquals(y + SoccerBoardGame.DIR_DY[0], b.ballY);
		assertFalse(b.isFreeDirection(4));
		assertEquals(2, b.lastMove);
		b.seatPlayer("i", "bert");
		assertEquals(x, b.ballX);
		assertEquals(y + 2 * SoccerBoardGame.DIR_DY[0], b.ballY);
		assertEquals(1, b.lastMove);

		try {
			b.seatPlayer("q", "anna");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(y + 2 * SoccerBoardGame.DIR_DY[0], b.ballY);
		assertEquals(1, b.lastMove);
	}
}
