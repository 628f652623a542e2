/*
 * Drives the two-seat minesweeper game object without a server. A move text built by one copy's
 * commitCell and getMoveText is fed to the other copy's receiveMove. A saved state is reloaded
 * through loadState, then loadFromTree. Linking of side-by-side owned cells is checked after
 * updateConnections.
 */
package com.syretec.gamesnchat.minesweeper;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.proptree.PropTree;

import org.junit.Test;

public class MinesweeperBoardGameTest
{
	/**
	 * Fills and readies both seats; the user me is passed to seatNewPlayer for both seats, so two
	 * copies differ only in it.
	 */
	static MinesweeperBoardGame start(String me) throws SeqMismatchException
	{
		MinesweeperBoardGame b = new MinesweeperBoardGame("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", me);
		b.seatNewPlayer(2, "bert", me);
		b.readyPlayer(1);
		b.readyPlayer(2);
		return b;
	}

	@Test
	public void anOpenedCellReachesTheOtherSideAndAnUnseatedSenderIsRefused() throws Exception
	{
		MinesweeperBoardGame anna = start("anna");
		MinesweeperBoardGame bert = start("bert");
		assertTrue(anna.isPlayPhase());
		assertEquals(1, anna.lastMove);

		// what MinesweeperGame.playMove sends for a left click at (0,0)
		anna.commitCell(0, 0);
		String move = anna.getMoveText();

		bert.receiveMove(move, "anna");
		assertEquals(1, bert.getOwner(0, 0));
		assertTrue(bert.isRevealed(0, 0));
		assertEquals(2, bert.lastMove);

		// A sender in no seat is refused with SeqMismatchException, and the turn stays with seat
		// 2.
		try {
			bert.receiveMove(move, "zoe");
			fail();
		} catch (SeqMismatchException e) {
		}
		assertEquals(2, bert.lastMove);
	}

	@Test
	public void reloadWhileLayingMinesChecksTheOwnSeat() throws Exception
	{
		// anna (seat 1) has sent her mines, bert has not
		MinesweeperBoardGame b = start("anna");
		PropTree t = new PropTree();
		t.setInteger("gameState", 3);
		t.setInteger("hasMove", MinesweeperBoardGame.MODE_PLAY);
		t.setString("player.1.userId", "anna");
		t.setInteger("player.1.flags", 2);
		t.setString("player.2.userId", "bert");
		t.setString("board", "");
		// The tree goes to loadState first, then to loadFromTree with the local user; replay mode
		// and zero mines left are expected.
		b.loadState(t, false);
		b.loadFromTree(t, "anna");
		assertEquals(MinesweeperBoardGame.MODE_REPLAY, b.lastMove);
		assertEquals(0, b.minesLeft);
	}

	@Test
	public void sideBySideCellsLinkBothSeats() throws Exception
	{
		MinesweeperBoardGame b = new MinesweeperBoardGame("g1", "anna", true, false);
		b.settings.step = MinesweeperBoardGame.STEP_FOUR;
		b.notifyChanged();
		b.setOwner(3, 3, 2);
		b.setOwner(4, 3, 1);
		// Seat 2 owns (3,3) and seat 1 owns (4,3), which sit side by side, so both entries of
		// connected are expected true.
		b.updateConnections();
		assertTrue(b.connected[0][1]);
		assertTrue(b.connected[1][0]);
	}
}
