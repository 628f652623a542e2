package com.syretec.gamesnchat.ludo;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.GameClient;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.RatedTable;
import com.syretec.gamesnchat.game.TableGame;

import java.awt.Point;

import org.junit.Test;

/**
 * Ludo through a running server between two members' applet sides (RatedTable), seats 1 and 2 of
 * four, one piece each, any face brings it out: the server's die is seen by both from the first
 * roll on, each move or pass is applied on both boards, and the first piece home ends the game for
 * both with the winner's score stored. A move with no way left on the track is refused and leaves
 * the piece where it was; until then a player passes rather than finish.
 */
public class LudoPlayTest extends RatedTable.Tests
{
	/** The die and every seat's pieces. */
	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		LudoEngine e = (LudoEngine) g;
		StringBuffer s = new StringBuffer("die " + e.diceValue);
		for (int i = 0; i < e.pieceLocations.length; i++)
			for (int k = 0; k < e.pieceLocations[i].length; k++)
				s.append(' ').append(e.pieceLocations[i][k].x).append(',').append(e.pieceLocations[i][k].y);
		return s.toString();
	} };

	/** Steps from the seat's piece (on the track) to its home path, following the track. */
	static int toGoal(LudoEngine e, int seat)
	{
		Point p = new Point(e.pieceLocations[seat - 1][0]);
		int n = 0;
		for (; e.getCellType(p.x, p.y) != LudoEngine.CELL_HOME_PATH; n++) {
			if (e.getCellType(p.x, p.y) == 5 && e.getCellGroup(p.x, p.y) == seat - 1)
				p.setLocation(e.homeEntries[seat - 1]);
			else
				p.translate(LudoEngine.DIR_DX[e.getCellDirection(p.x, p.y)], LudoEngine.DIR_DY[e.getCellDirection(p.x, p.y)]);
		}
		return n;
	}

	@Test
	public void onePieceEachToTheEndWithARefusedMove() throws Exception
	{
		table = new RatedTable(server, new Species_ludo(), new RatedTable.Move() { public void make(GameSessionBase t) {
			t.restoreState(new LudoOptions(1, 63, 63, 0, 0, false, 0, 0, 0), true);
		} }, BOARD);
		// the first die follows the start
		table.ann.waitFor("the first die", new GameClient.Check() { public boolean ok() {
			return ((LudoEngine) table.ann.table.context).diceValue > 0 && table.board(table.ann).equals(table.board(table.bob)); } });
		boolean refused = false;
		for (int turns = 0; !table.ann.table.context.isResult(); turns++) {
			assertTrue(turns < 300);
			final int seat = table.ann.table.context.lastMove;
			final GameClient me = seat == 1 ? table.ann : table.bob;
			final LudoEngine e = (LudoEngine) me.table.context;
			final Point p = new Point(e.pieceLocations[seat - 1][0]);
			boolean home = e.getCellType(p.x, p.y) == LudoEngine.CELL_HOME, moves = e.hasMovable();
			assertTrue("a die from the first roll on", e.diceValue >= 1 && e.diceValue <= 6);
			if (!home && !moves && !refused) {
				// the die would take the piece past its home path
				table.refused(me, String.valueOf(p.x + p.y * e.boardWidth));
				refused = true;
			}
			boolean wins = moves && !home && toGoal(e, seat) == e.diceValue;
			if (moves && (!wins || refused))
				table.play(me, new RatedTable.Move() { public void make(GameSessionBase t) { ((LudoGame) t).movePiece(p.x, p.y); } },
					wins ? TableGame.PHASE_WAIT_BASE + seat : 3 - seat);
			else
				table.play(me, new RatedTable.Move() { public void make(GameSessionBase t) { t.joinSeat(1); } }, 3 - seat);
		}
		table.won(table.ann.table.context.lastMove - TableGame.PHASE_WAIT_BASE);
	}
}
