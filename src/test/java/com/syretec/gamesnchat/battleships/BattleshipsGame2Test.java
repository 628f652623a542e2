package com.syretec.gamesnchat.battleships;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.proptree.PropTree;

import org.junit.Test;

public class BattleshipsGame2Test
{
	@Test
	public void shotsMarkTheBoardTheTurnFollowsTheStateAndOnlyTheSeatToMoveMaySend() throws Exception
	{
		// a running game as the server hands it to anna: her four-master headed at D1
		BattleshipsGame2 b = new BattleshipsGame2("g1", "anna", true, false);
		PropTree t = new PropTree();
		t.setInteger("gameState", 3);
		t.setInteger("hasMove", 1);
		t.setString("player.1.userId", "anna");
		t.setInteger("player.1.flags", 2);
		t.setString("player.2.userId", "bert");
		t.setInteger("player.2.flags", 2);
		t.setString("board", "dS14;");
		b.loadState(t, false);
		b.loadFromTree(t, "anna");
		assertTrue(b.isPlayPhase());
		assertEquals(4, b.getShipLength(0, 0, 1));

		// the trailing seat digit equals the mover: anna shoots again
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
