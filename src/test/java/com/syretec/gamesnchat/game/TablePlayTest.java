package com.syretec.gamesnchat.game;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.checkers.CheckersGame;
import com.syretec.gamesnchat.checkers.CheckersGame2;
import com.syretec.gamesnchat.checkers.CheckersSettings;
import com.syretec.gamesnchat.checkers.Species_checkers;
import com.syretec.gamesnchat.chess.ChessBoard;
import com.syretec.gamesnchat.chess.ChessGame;
import com.syretec.gamesnchat.chess.Species_chess;
import com.syretec.gamesnchat.gomoku.GomokuGame;
import com.syretec.gamesnchat.gomoku.GomokuGame2;
import com.syretec.gamesnchat.gomoku.Species_gomoku;
import com.syretec.gamesnchat.reversi.ReversiGame;
import com.syretec.gamesnchat.reversi.ReversiSettings;
import com.syretec.gamesnchat.reversi.Species_reversi;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Chess, checkers, reversi and gomoku played through a running server by two members' applet
 * sides (RatedTable): each move made on one board is applied by the server's session and shown on
 * the other; both end with the same board and result, and the winner's score is stored in
 * js_user_score and shown in both lobbies.
 */
public class TablePlayTest extends RatedTable.Tests
{
	/** The pieces on a client's board. */
	static final RatedTable.Board BOARD = new RatedTable.Board() { public String of(TableGame g) {
		if (g instanceof ChessBoard)
			return ((ChessBoard) g).encodeBoard(0, ((ChessBoard) g).settings.boardHeight, false);
		if (g instanceof CheckersGame2)
			return ((CheckersGame2) g).exportPosition();
		StringBuffer b = new StringBuffer();
		int[][] cells = cells(g);
		for (int x = 0; x < cells.length; x++)
			for (int y = 0; y < cells[x].length; y++)
				b.append(cells[x][y] & 3);
		return b.toString();
	} };

	/** The cells of a reversi or gomoku board. */
	static int[][] cells(TableGame g)
	{
		try {
			Field f;
			try { f = g.getClass().getDeclaredField("cells"); } catch (NoSuchFieldException e) { f = g.getClass().getDeclaredField("board"); }
			f.setAccessible(true);
			return (int[][]) f.get(g);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void chessFoolsMate() throws Exception
	{
		table = new RatedTable(server, new Species_chess(), null, BOARD);
		final GameClient bob = table.bob;
		table.play(table.ann, chess("F2", "F3"), 2);
		// a pawn cannot go three squares: nothing is sent and the board stays
		final String before = table.board(bob);
		bob.edt(new GameClient.Step() { public void run() throws Exception { chess("E7", "E4").make(bob.table); } });
		assertFalse(bob.table.dirty);
		assertEquals(before, table.board(bob));
		table.play(bob, chess("E7", "E5"), 1);
		table.play(table.ann, chess("G2", "G4"), 2);
		table.play(bob, chess("D8", "H4"), TableGame.PHASE_WAIT_BASE + 2);
		table.won(2);
	}

	@Test
	public void chessCastlingMovesKingAndRookForGood() throws Exception
	{
		table = new RatedTable(server, new Species_chess(), null, BOARD);
		table.play(table.ann, chess("E2", "E4"), 2);
		table.play(table.bob, chess("E7", "E5"), 1);
		table.play(table.ann, chess("G1", "F3"), 2);
		table.play(table.bob, chess("B8", "C6"), 1);
		table.play(table.ann, chess("F1", "C4"), 2);
		table.play(table.bob, chess("F8", "C5"), 1);
		table.play(table.ann, chess("E1", "G1"), 2);
		// both are marked moved, so the king cannot castle again
		String rank1 = ((ChessBoard) table.bob.table.context).encodeBoard(0, 1, false);
		assertTrue(rank1, rank1.endsWith("RM1KM1"));
	}

	static RatedTable.Move chess(final String from, final String to)
	{
		return new RatedTable.Move() { public void make(GameSessionBase table) {
			((ChessBoard) table.context).selectPiece(from.charAt(0) - 'A', from.charAt(1) - '1');
			((ChessGame) table).tryMove(to.charAt(0) - 'A', to.charAt(1) - '1');
		} };
	}

	@Test
	public void gomokuFiveInARowAfterADeclinedDrawAndARefusedMove() throws Exception
	{
		table = new RatedTable(server, new Species_gomoku(), null, BOARD);
		final GameClient ann = table.ann, bob = table.bob;
		// ann offers a draw on her turn (Draw), bob is asked and says No
		ann.edt(new GameClient.Step() { public void run() { ann.table.offerDraw(); } });
		bob.waitFor("draw offer", new GameClient.Check() { public boolean ok() { return bob.table.isDrawOffered(); } });
		bob.edt(new GameClient.Step() { public void run() { bob.table.joinSeat(2); } });
		ann.waitFor("draw declined", new GameClient.Check() { public boolean ok() { return ann.table.context.drawOffered == TableGame.TURN_PASSED; } });

		String[] moves = { "h8", "a1", "i8", "a2", "j8", "a3", "k8", "a4" };
		for (int i = 0; i < moves.length; i++)
			table.play(i % 2 == 0 ? ann : bob, gomoku(moves[i]), i % 2 == 0 ? 2 : 1);
		// a stone on a taken point, sent as is: the server refuses it and sends ann its state again
		table.refused(ann, "a4");
		table.play(ann, gomoku("l8"), TableGame.PHASE_WAIT_BASE + 1);
		// the winning line is marked (its color + 4)
		assertEquals(GomokuGame2.BLACK + 4, cells(ann.table.context)[11][7]);
		table.won(1);
	}

	static RatedTable.Move gomoku(final String point)
	{
		return new RatedTable.Move() { public void make(GameSessionBase table) {
			((GomokuGame) table).placeStones(point.charAt(0) - 'a', Integer.parseInt(point.substring(1)) - 1);
		} };
	}

	@Test
	public void reversiOnASmallBoardToTheEnd() throws Exception
	{
		table = new RatedTable(server, new Species_reversi(), new RatedTable.Move() { public void make(GameSessionBase t) {
			t.restoreState(new ReversiSettings(6, 6, false, false, 0, 0, 0, 0, 0, false), true);
		} }, BOARD);
		String[] moves = { "b4", "b3", "a2", "a5", "a4", "b5", "d2", "a3" };
		for (int i = 0; i < moves.length; i++)
			table.play(i % 2 == 0 ? table.ann : table.bob, reversi(moves[i]), i % 2 == 0 ? 2 : 1);
		table.play(table.ann, reversi("a6"), TableGame.PHASE_WAIT_BASE + 1);
		table.won(1);
	}

	static RatedTable.Move reversi(final String cell)
	{
		return new RatedTable.Move() { public void make(GameSessionBase table) {
			((ReversiGame) table).playMove(cell.charAt(0) - 'a', Integer.parseInt(cell.substring(1)) - 1);
		} };
	}

	@Test
	public void checkersFromALaidPositionToTheLastCapture() throws Exception
	{
		// ann lays a man of each side on an empty 8x8 board (custom layout) before accepting
		table = new RatedTable(server, new Species_checkers(), new RatedTable.Move() { public void make(GameSessionBase t) {
			t.restoreState(new CheckersSettings(8, 8, true, 1, 1, 0, 0, 0, true, true, false, true, false, true, false, ""), true);
			((CheckersGame) t).setPieceAt(1, 1, 1);
			((CheckersGame) t).setPieceAt(2, 2, 2);
		} }, BOARD);
		table.play(table.ann, new RatedTable.Move() { public void make(GameSessionBase t) {
			((CheckersGame2) t.context).selectPiece(1, 1);
			((CheckersGame) t).dropAt(3, 3);
		} }, TableGame.PHASE_WAIT_BASE + 1);
		table.won(1);
	}
}
