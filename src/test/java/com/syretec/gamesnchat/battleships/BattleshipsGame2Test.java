package com.syretec.gamesnchat.battleships;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;

import org.junit.Test;

public class BattleshipsGame2Test
{
	@Test
	public void bothLayoutsStartPlayShotsMarkTheBoardAndOnlyTheSeatToMoveMaySend() throws Exception
	{
		BattleshipsGame2 b = new BattleshipsGame2("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", "anna");
		b.seatNewPlayer(2, "bert", "anna");
		b.readyPlayer(1);
		b.readyPlayer(2);
		assertTrue(b.isSetupPhase());
		assertTrue(b.isCurrentPlayerUnready());

		// anna lays a four-master headed at D1 and sends her layout
		b.removeShip(3, 0, 1, 1, 4);
		b.seatPlayer(b.getGameType(), "anna");
		assertTrue(b.isSetupPhase());
		assertFalse(b.isCurrentPlayerUnready());
		b.seatPlayer("", "bert");
		assertTrue(b.isPlayPhase());
		assertEquals(1, b.lastMove);

		// the trailing seat digit equal to the mover keeps the turn
		b.seatPlayer(";bA;1", "anna");
		assertTrue(b.isCellShot(1, 0, 2));
		assertEquals(1, b.lastMove);
		b.seatPlayer(";cA;2", "anna");
		assertTrue(b.isCellShot(2, 0, 2));
		assertEquals(2, b.lastMove);

		try {
			b.seatPlayer(";dA;1", "anna");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertFalse(b.isCellShot(3, 0, 2));
		assertEquals(2, b.lastMove);
	}
}
