package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameClient;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.RatedTable;
import com.syretec.gamesnchat.game.TableGame;

import org.junit.Test;

/**
 * Minesweeper through a running server between two members' applet sides (RatedTable): with
 * "players lay mines" each lays one, skips the shuffle and sends the board; then they reveal in
 * turn, the server counting the laid mines around each cell; a cell revealed twice is refused,
 * and the mine a player reveals ("mine loses") ends the game for both with the other's score stored.
 */
public class MinesweeperPlayTest extends RatedTable.Tests
{
	static final int SHOWN = MinesweeperBoardGame.REVEALED_BIT | MinesweeperBoardGame.MASK_MARK_ALL;

	/** The revealed and marked cells with their counts and owners. */
	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		return ((MinesweeperBoardGame) g).encodeBoard(SHOWN, false, true);
	} };

	/** Lays a mine at x, y, then Done on the laying prompt and Done on the shuffle prompt. */
	static void lay(final GameClient c, final int x, final int y) throws Exception
	{
		c.edt(new GameClient.Step() { public void run() {
			((MinesweeperGame) c.table).playMove(x, y, true);
			c.table.joinSeat(1);
			c.table.joinSeat(1);
		} });
	}

	static RatedTable.Move reveal(final int x, final int y)
	{
		return new RatedTable.Move() { public void make(GameSessionBase t) {
			((MinesweeperGame) t).playMove(x, y, true);
		} };
	}

	@Test
	public void laidMinesCountedAndTheFirstMineRevealedLoses() throws Exception
	{
		table = new RatedTable(server, new Species_minesweeper(), new RatedTable.Move() { public void make(GameSessionBase t) {
			t.restoreState(new MinesweeperOptions(2, 2, 2, MinesweeperBoardGame.START_PRESET, 0, 1, 0, 1, 0, 1, 0), true);
		} }, BOARD);
		lay(table.ann, 0, 0);
		lay(table.bob, 1, 1);
		table.ann.waitFor("reveals", new GameClient.Check() { public boolean ok() {
			return table.ann.table.context.lastMove == 1 && table.bob.table.context.lastMove == 1; } });
		// (1, 0) touches both mines; ann owns it
		table.play(table.ann, reveal(1, 0), 2);
		org.junit.Assert.assertEquals("b2P", BOARD.of(table.bob.table.context));
		// bob reveals the same cell again: skip 1, owner 2 revealed
		table.refused(table.bob, "bQ");
		table.play(table.bob, reveal(0, 0), TableGame.PHASE_WAIT_BASE + 1);
		table.won(1);
	}
}
