/*
 * Plays CheckersGame2 boards directly, without a server. One test checks that turns alternate
 * between seats and that a move of the opponent's man is refused without changing the board. The
 * other test checks that, under the first-capture rule with a restored position, selecting a piece
 * offers only the capture path.
 */
package com.syretec.gamesnchat.checkers;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;

import org.junit.Test;

public class CheckersGame2Test
{
	@Test
	public void menMoveInTurnAndTheOpponentsManCannotBeMoved() throws Exception
	{
		CheckersGame2 b = new CheckersGame2("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		// Once both seats are ready, lastMove 1 means seat 1 is to move.
		assertEquals(1, b.lastMove);

		b.receiveMove("B4-C5", "anna");
		// The squares map to zero-based column and row: B4 is (1,3), C5 is (2,4).
		assertEquals(CheckersGame2.PLAYER_ONE, b.getPieceValue(2, 4));
		assertEquals(CheckersGame2.EMPTY, b.getPieceValue(1, 3));
		assertEquals(2, b.lastMove);

		try {
			// Bert moving Anna's man throws SeqMismatchException, and neither the board nor the
			// turn changes.
			b.receiveMove("C5-D6", "bert");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(CheckersGame2.PLAYER_ONE, b.getPieceValue(2, 4));
		assertEquals(2, b.lastMove);

		b.receiveMove("C7-D6", "bert");
		assertEquals(CheckersGame2.PLAYER_TWO, b.getPieceValue(3, 5));
		// After seat 2 moves, the turn goes back to seat 1.
		assertEquals(1, b.lastMove);
	}

	@Test
	public void captureKingFirstDropsThePathThatTakesOnlyMen() throws Exception
	{
		CheckersGame2 b = new CheckersGame2("g1", "anna", true, false);
		b.restoreState(new CheckersSettings(8, 8, false, 1, CheckersGame2.RULE_FIRST_CAPTURE, 0, 0, 0,
				false, true, false, false, false, true, false, "bBcCG"), true);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		b.selectPiece(2, 0);
		// From (2,0) the square (4,2) is a target but (0,2) is not.
		assertTrue(b.isTargetable(4, 2));
		assertFalse(b.isTargetable(0, 2));
	}
}
