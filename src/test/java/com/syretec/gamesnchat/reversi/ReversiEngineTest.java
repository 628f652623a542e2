/*
 * Plays a legal and an illegal reversi move on an engine without a server, checking the flip, the
 * piece counts kept in each player's rank, and whose turn it is.
 */
package com.syretec.gamesnchat.reversi;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;

import org.junit.Test;

public class ReversiEngineTest
{
	@Test
	public void aMoveFlipsTheEnclosedPieceAndOnlyHintedCellsArePlayable() throws Exception
	{
		ReversiEngine b = new ReversiEngine("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		assertEquals(ReversiEngine.BLACK, b.lastMove);

		b.receiveMove("c5", "anna");
		assertEquals(ReversiEngine.BLACK, b.getCell(2, 4));
		assertEquals(ReversiEngine.BLACK, b.getCell(3, 4));
		// From two pieces each, black places one and flips one: 2+1+1 = 4 black, 2-1 = 1 white.
		assertEquals(4, b.players[0].rank);
		assertEquals(1, b.players[1].rank);
		assertEquals(ReversiEngine.WHITE, b.lastMove);

		try {
			b.receiveMove("a1", "bert");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(ReversiEngine.EMPTY, b.getCell(0, 0));
		assertEquals(ReversiEngine.WHITE, b.lastMove);
	}
}
