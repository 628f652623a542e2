package com.syretec.gamesnchat.game;

import static org.junit.Assert.*;

import com.syretec.server.TestServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Two members at a rated table of a running server (TestServer with the directory stand-in),
 * through their applet sides (GameClient): both enter the room, ann opens a table, sets the
 * options and accepts, bob takes seat 2 from the lobby, both start. Shared by the play tests of
 * the eight games.
 */
public class RatedTable
{
	/**
	 * A play test class: its server, with a room of each type, runs for the class; a test's
	 * table is closed after it.
	 */
	public abstract static class Tests
	{
		protected static TestServer server;
		protected RatedTable table;

		@BeforeClass
		public static void startServer() throws Exception
		{
			server = TestServer.start(TestServer.TYPES, null, true);
			server.share(ANN);
			server.share(BOB);
		}

		@AfterClass
		public static void stopServer()
		{
			server.stop();
		}

		@After
		public void closeTable()
		{
			if (table != null) table.close();
		}
	}

	public static final String ANN = "ann@other.example", BOB = "bob@other.example";

	/** A move made through the table controller, as the board's mouse handler makes it. */
	public interface Move { void make(GameSessionBase table) throws Exception; }
	/** A client's board as text: equal texts are the same position. */
	public interface Board { String of(TableGame game); }

	public final TestServer server;
	public final String roomId;
	public final GameClient ann, bob;
	private final Board board;

	/** Up to both pressing Start; options (or null) is what ann does in her options panel. */
	public RatedTable(TestServer server, AbstractGameModule species, final Move options, Board board) throws Exception
	{
		this.server = server;
		this.board = board;
		roomId = TestServer.roomId(species.getSpeciesName());
		ann = new GameClient(server.jjtpPort, server.directory.issueToken(ANN, "games.test"));
		bob = new GameClient(server.jjtpPort, server.directory.issueToken(BOB, "games.test"));
		ann.enter(species, roomId);
		bob.enter(species, roomId);
		ann.waitFor("each other in the lobby", new GameClient.Check() { public boolean ok() {
			return ann.room.getPlayer(BOB) != null && bob.room.getPlayer(ANN) != null; } });
		ann.newTable();
		if (options != null)
			ann.edt(new GameClient.Step() { public void run() throws Exception { options.make(ann.table); } });
		ann.accept(480, 1);
		bob.join(ann.table.context.gameId, 2);
		// ann's Start carries the table's sequence number, which bob's seat advanced
		ann.waitFor("bob seated", new GameClient.Check() { public boolean ok() { return ann.table.context.players[1].isOccupied(); } });
		ann.start();
		bob.start();
		ann.waitFor("play", new GameClient.Check() { public boolean ok() {
			return ann.table.context.isPlaying() && bob.table.context.isPlaying(); } });
	}

	public String board(GameClient c)
	{
		return board.of(c.table.context);
	}

	/** me moves; then both boards are the same and next is to move (or the result). */
	public void play(final GameClient me, final Move move, final int next) throws Exception
	{
		final GameClient other = me == ann ? bob : ann;
		me.edt(new GameClient.Step() { public void run() throws Exception { move.make(me.table); } });
		me.waitFor("turn " + next, new GameClient.Check() { public boolean ok() {
			return !me.table.dirty && me.table.context.lastMove == next && other.table.context.lastMove == next
				&& board(me).equals(board(other)); } });
	}

	/** A move sent as is that the server refuses: it sends me its state again and no board changes. */
	public void refused(final GameClient me, final String move) throws Exception
	{
		final GameClient other = me == ann ? bob : ann;
		final String before = board(me);
		final int turn = me.table.context.lastMove;
		me.edt(new GameClient.Step() { public void run() {
			me.table.context.lastMove = 0;
			me.table.messageHandler.sendMove(move, false);
		} });
		me.waitFor("state again", new GameClient.Check() { public boolean ok() {
			return me.table.context.lastMove == turn && board(me).equals(before) && board(other).equals(before); } });
	}

	/**
	 * The game ended with this seat winning: both see it, bob's board reloaded from the server's
	 * session is ann's, and the winner's score went up in the store and in both lobbies.
	 */
	public void won(int seat) throws Exception
	{
		final int result = TableGame.PHASE_WAIT_BASE + seat;
		assertTrue(ann.table.context.isResult() && bob.table.context.isResult());
		assertEquals(result, ann.table.context.lastMove);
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
		ann.waitFor("score shown", new GameClient.Check() { public boolean ok() {
			return ann.room.getPlayer(winner).label.text.endsWith("\n" + score)
				&& bob.room.getPlayer(winner).label.text.endsWith("\n" + score); } });
	}

	public void close()
	{
		ann.close();
		bob.close();
	}
}
