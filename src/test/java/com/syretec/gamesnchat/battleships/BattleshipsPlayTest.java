package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.game.GameClient;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.RatedTable;
import com.syretec.gamesnchat.game.TableGame;

import org.junit.Test;

/**
 * Battleships through a running server between two members' applet sides (RatedTable): each lays
 * out a one-masted ship, then they shoot in turn; a shot out of turn is refused, and the sunk
 * fleet ends the game for both with the winner's score stored.
 */
public class BattleshipsPlayTest extends RatedTable.Tests
{
	/** The cells shot on both seats' boards, with what was found there. */
	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		BattleshipsGame2 b = (BattleshipsGame2) g;
		StringBuffer s = new StringBuffer();
		for (int seat = 1; seat <= 2; seat++)
			for (int y = 0; y < b.board.boardHeight; y++)
				for (int x = 0; x < b.board.boardWidth; x++)
					s.append(b.isCellShot(x, y, seat) ? "" + b.getCellType(x, y, seat) : ".").append(' ');
		return s.toString();
	} };

	/** Lays a one-masted ship at x, y (dropped from the tray) and presses Done. */
	static void layOut(final GameClient c, final int x, final int y) throws Exception
	{
		c.edt(new GameClient.Step() { public void run() {
			((BattleshipsGame) c.table).placeShip(x, y, 0, 1);
			c.table.joinSeat(1);
		} });
	}

	static RatedTable.Move shot(final int x, final int y, final int seat)
	{
		return new RatedTable.Move() { public void make(GameSessionBase t) {
			((BattleshipsGame) t).fireAt(x, y, seat, 0);
		} };
	}

	@Test
	public void oneShipEachLaidOutThenSunk() throws Exception
	{
		table = new RatedTable(server, new Species_battleships(), new RatedTable.Move() { public void make(GameSessionBase t) {
			t.restoreState(new BattleshipsSettings(5, 5, "1", 2, 0, 0, false, 1), true);
		} }, BOARD);
		layOut(table.ann, 0, 0);
		layOut(table.bob, 2, 2);
		table.ann.waitFor("shots", new GameClient.Check() { public boolean ok() {
			return table.ann.table.context.lastMove == 1 && table.bob.table.context.lastMove == 1; } });
		table.play(table.ann, shot(4, 4, 2), 2);
		// ann shoots again at (3, 4) on bob's board, out of turn
		table.refused(table.ann, ";xF");
		table.play(table.bob, shot(0, 0, 1), TableGame.PHASE_WAIT_BASE + 2);
		table.won(2);
	}
}
