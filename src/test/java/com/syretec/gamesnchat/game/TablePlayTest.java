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
import com.syretec.gamesnchat.gomoku.Species_gomoku;
import com.syretec.gamesnchat.reversi.ReversiGame;
import com.syretec.gamesnchat.reversi.ReversiSettings;
import com.syretec.gamesnchat.reversi.Species_reversi;
import com.syretec.server.TestServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chess, checkers, reversi and gomoku played through a running server by two members' applet
 * sides (GameClient, no windows): both enter the room and see each other, ann opens a rated table
 * and accepts the options, bob takes seat 2, both start; each move made on one board is applied by
 * the server's session and shown on the other; both end with the same board and result, and the
 * winner's score is stored in js_user_score and shown in both lobbies.
 */
public class TablePlayTest
{
	static final String ANN = "ann@other.example", BOB = "bob@other.example";
	static TestServer server;
	GameClient ann, bob;
	String roomId;

	/** A move made through the controller, as the board's mouse handler makes it. */
	interface Move { void make(GameSessionBase table) throws Exception; }

	@BeforeClass
	public static void start() throws Exception
	{
		server = TestServer.start(new String[] { "checkers", "chess", "gomoku", "reversi" }, null, true);
		server.share(ANN);
		server.share(BOB);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@After
	public void logout()
	{
		if (ann != null) ann.close();
		if (bob != null) bob.close();
	}

	/** Up to both pressing Start at a rated table; options (or null) is what ann does in the options panel. */
	void sit(AbstractGameModule species, GameClient.Step options) throws Exception
	{
		roomId = TestServer.roomId(species.getSpeciesName());
		ann = new GameClient(server.jjtpPort, server.directory.issueToken(ANN, "games.test"));
		bob = new GameClient(server.jjtpPort, server.directory.issueToken(BOB, "games.test"));
		ann.enter(species, roomId);
		bob.enter(species, roomId);
		GameClient.Check seen = new GameClient.Check() { public boolean ok() {
			return ann.room.getPlayer(BOB) != null && bob.room.getPlayer(ANN) != null; } };
		ann.waitFor("each other in the lobby", seen);
		ann.newTable();
		if (options != null)
			ann.edt(options);
		ann.accept(480, 1);
		bob.join(ann.table.context.gameId, 2);
		ann.start();
		bob.start();
		ann.waitFor("play", new GameClient.Check() { public boolean ok() {
			return ann.table.context.isFinished() && bob.table.context.isFinished(); } });
	}

	/** me moves; both boards then show the same position and the turn (or result) next. */
	void play(final GameClient me, final Move move, final int next) throws Exception
	{
		final GameClient other = me == ann ? bob : ann;
		me.edt(new GameClient.Step() { public void run() throws Exception { move.make(me.table); } });
		me.waitFor("turn " + next, new GameClient.Check() { public boolean ok() {
			return !me.table.dirty && me.table.context.lastMove == next && other.table.context.lastMove == next
				&& board(me).equals(board(other)); } });
	}

	/** The pieces on a client's board. */
	static String board(GameClient c)
	{
		TableGame g = c.table.context;
		if (g instanceof ChessBoard)
			return ((ChessBoard) g).encodeBoard(0, ((ChessBoard) g).settings.boardHeight, false);
		if (g instanceof CheckersGame2)
			return ((CheckersGame2) g).exportPosition();
		StringBuffer b = new StringBuffer();
		try {
			Field f;
			try { f = g.getClass().getDeclaredField("cells"); } catch (NoSuchFieldException e) { f = g.getClass().getDeclaredField("board"); }
			f.setAccessible(true);
			int[][] cells = (int[][]) f.get(g);
			for (int x = 0; x < cells.length; x++)
				for (int y = 0; y < cells[x].length; y++)
					b.append(cells[x][y] & 3);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return b.toString();
	}

	/**
	 * The game ended with this seat winning: both see it, bob's board reloaded from the server's
	 * session is ann's, and the winner's score went up in the store and in both lobbies.
	 */
	void won(int seat) throws Exception
	{
		final int result = TableGame.PHASE_WAIT_BASE + seat;
		assertTrue(ann.table.context.isResult() && bob.table.context.isResult());
		assertEquals(result, bob.table.context.lastMove);
		final String end = board(ann);
		bob.edt(new GameClient.Step() { public void run() {
			bob.table.context.lastMove = 0;
			bob.table.messageHandler.requestGameState();
		} });
		bob.waitFor("server's board", new GameClient.Check() { public boolean ok() {
			return bob.table.context.lastMove == result && bob.table.context.isResult() && board(bob).equals(end); } });
		final String winner = seat == 1 ? ANN : BOB;
		final int score = server.instance.jjtpServer.database.getUserScore(roomId, winner, 0);
		assertTrue("score " + score, score > GamesManager.INITIAL_SCORE);
		GameClient.Check shown = new GameClient.Check() { public boolean ok() {
			return ann.room.getPlayer(winner).label.text.endsWith("\n" + score)
				&& bob.room.getPlayer(winner).label.text.endsWith("\n" + score); } };
		ann.waitFor("score shown", shown);
	}

	@Test
	public void chessFoolsMate() throws Exception
	{
		sit(new Species_chess(), null);
		play(ann, chess("F2", "F3"), 2);
		// a pawn cannot go three squares: nothing is sent and the board stays
		final String before = board(bob);
		bob.edt(new GameClient.Step() { public void run() throws Exception { chess("E7", "E4").make(bob.table); } });
		assertFalse(bob.table.dirty);
		assertEquals(before, board(bob));
		play(bob, chess("E7", "E5"), 1);
		play(ann, chess("G2", "G4"), 2);
		play(bob, chess("D8", "H4"), TableGame.PHASE_WAIT_BASE + 2);
		won(2);
	}

	static Move chess(final String from, final String to)
	{
		return new Move() { public void make(GameSessionBase table) {
			((ChessBoard) table.context).selectPiece(from.charAt(0) - 'A', from.charAt(1) - '1');
			((ChessGame) table).tryMove(to.charAt(0) - 'A', to.charAt(1) - '1');
		} };
	}

	@Test
	public void gomokuFiveInARowAfterADeclinedDrawAndARefusedMove() throws Exception
	{
		sit(new Species_gomoku(), null);
		// ann offers a draw on her turn (Draw), bob is asked and says No
		ann.edt(new GameClient.Step() { public void run() { ann.table.joinFirstSeat(); } });
		bob.waitFor("draw offer", new GameClient.Check() { public boolean ok() { return bob.table.isDrawOffered(); } });
		bob.edt(new GameClient.Step() { public void run() { bob.table.joinSeat(2); } });
		ann.waitFor("draw declined", new GameClient.Check() { public boolean ok() { return ann.table.context.drawOffered == TableGame.TURN_PASSED; } });

		String[] moves = { "h8", "a1", "i8", "a2", "j8", "a3", "k8", "a4" };
		for (int i = 0; i < moves.length; i++)
			play(i % 2 == 0 ? ann : bob, gomoku(moves[i]), i % 2 == 0 ? 2 : 1);
		// a stone on a taken point, sent as is: the server refuses it and sends ann its state again
		final String before = board(ann);
		ann.edt(new GameClient.Step() { public void run() {
			ann.table.context.lastMove = 0;
			ann.table.messageHandler.sendMove("a4", false);
		} });
		ann.waitFor("state again", new GameClient.Check() { public boolean ok() {
			return ann.table.context.lastMove == 1 && board(ann).equals(before) && board(bob).equals(before); } });
		play(ann, gomoku("l8"), TableGame.PHASE_WAIT_BASE + 1);
		won(1);
	}

	static Move gomoku(final String point)
	{
		return new Move() { public void make(GameSessionBase table) {
			((GomokuGame) table).placeStones(point.charAt(0) - 'a', Integer.parseInt(point.substring(1)) - 1);
		} };
	}

	@Test
	public void reversiOnASmallBoardToTheEnd() throws Exception
	{
		sit(new Species_reversi(), new GameClient.Step() { public void run() {
			ann.table.restoreState(new ReversiSettings(6, 6, false, false, 0, 0, 0, 0, 0, false), true);
		} });
		String[] moves = { "b4", "b3", "a2", "a5", "a4", "b5", "d2", "a3" };
		for (int i = 0; i < moves.length; i++)
			play(i % 2 == 0 ? ann : bob, reversi(moves[i]), i % 2 == 0 ? 2 : 1);
		play(ann, reversi("a6"), TableGame.PHASE_WAIT_BASE + 1);
		won(1);
	}

	static Move reversi(final String cell)
	{
		return new Move() { public void make(GameSessionBase table) {
			((ReversiGame) table).playMove(cell.charAt(0) - 'a', Integer.parseInt(cell.substring(1)) - 1);
		} };
	}

	@Test
	public void checkersFromALaidPositionToTheLastCapture() throws Exception
	{
		// ann lays a man of each side on an empty 8x8 board (custom layout) before accepting
		sit(new Species_checkers(), new GameClient.Step() { public void run() {
			ann.table.restoreState(new CheckersSettings(8, 8, true, 1, 1, 0, 0, 0, true, true, false, true, false, true, false, ""), true);
			((CheckersGame) ann.table).setPieceAt(1, 1, 1);
			((CheckersGame) ann.table).setPieceAt(2, 2, 2);
		} });
		play(ann, new Move() { public void make(GameSessionBase table) {
			((CheckersGame2) table.context).selectPiece(1, 1);
			((CheckersGame) table).dropAt(3, 3);
		} }, TableGame.PHASE_WAIT_BASE + 1);
		won(1);
	}
}
