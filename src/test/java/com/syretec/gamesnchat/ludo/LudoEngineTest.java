package com.syretec.gamesnchat.ludo;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;

import java.awt.Point;

import org.junit.Test;

public class LudoEngineTest
{
	@Test
	public void sixesBringPiecesOutAndRollAgainAndLandingOnAnOwnPieceIsRefused() throws Exception
	{
		LudoEngine b = new LudoEngine("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		b.parseDice("6");
		assertTrue(b.isExtraTurn());

		// a move is "x + y * boardWidth;next die"; anna's home cells are 120 and 119
		b.receiveMove("120;6", "anna");
		assertEquals(new Point(6, 10), b.pieceLocations[0][0]);
		assertEquals(1, b.lastMove);
		b.receiveMove("119;1", "anna");
		b.receiveMove("116;1", "anna");
		assertEquals(new Point(6, 9), b.pieceLocations[0][0]);
		assertEquals(2, b.lastMove);
		b.receiveMove("p;1", "bert");
		assertEquals(1, b.lastMove);

		// the second piece would land on the first one (overlap 0)
		try {
			b.receiveMove("116;3", "anna");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(1, b.lastMove);
		assertEquals(1, b.getCellOwner(6, 9));
	}
}
