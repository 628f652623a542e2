package com.syretec.gamesnchat.gomoku;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;

import org.junit.Test;

public class GomokuGame2Test
{
	@Test
	public void fiveInARowWinsAndAnOccupiedPointIsRefused() throws Exception
	{
		GomokuGame2 b = new GomokuGame2("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);

		String[] moves = { "h8", "a1", "i8", "a2", "j8", "a3", "k8", "a4" };
		for (int i = 0; i < moves.length; i++)
			b.seatPlayer(moves[i], i % 2 == 0 ? "anna" : "bert");
		assertEquals(GomokuGame2.BLACK, b.getCell(7, 7));
		assertEquals(GomokuGame2.WHITE, b.getCell(0, 3));
		assertEquals(GomokuGame2.BLACK, b.lastMove);

		try {
			b.seatPlayer("a4", "anna");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(GomokuGame2.BLACK, b.lastMove);

		b.seatPlayer("l8", "anna");
		assertTrue(b.isResult());
		assertEquals(TableGame.PHASE_WAIT_BASE + 1, b.lastMove);
		assertEquals(GomokuGame2.BLACK + 4, b.getCell(11, 7));
	}
}
