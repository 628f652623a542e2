/*
 * Runs rooms and games against a JjtpServer forced into the READY state without startServer. setUp
 * writes a minimal ini, copies the two shipped SQL scripts, raises the limits and opens a loopback
 * listener. openRoom opens the database, seeds one score and starts the event queue, and connect
 * pairs an accepted server-side ClientConnection with the user's Peer socket. tearDown stops each
 * connection, closes each socket, and stops the queue and database only if openRoom ran.
 */
package com.syretec.server.chatroom;

import static org.junit.Assert.*;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.SortMap;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.game.GameSession;
import com.syretec.server.misc.TransferLimit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JJTP event queue, game sessions and game rooms of a server in the ready state, with the
 * store on the embedded database made from the shipped scripts and users on loopback sockets; and
 * the gameState tree both sides share: the game model (GameState2.loadState) reads what the
 * server's GameSession.writeState writes, seat by seat and flag by flag.
 */
public class JjtpRoomsTest
{
	/**
	 * Makes setState(READY) reachable so the server accepts work without being started.
	 */
	static class ReadyServer extends JjtpServer
	{
		ReadyServer(JavuServerInstance i) { super(i); }
		void ready() { setState(READY); }
	}

	/** The user's end of a socket. */
	static class Peer extends SocketSessionBase
	{
		/**
		 * The 5 s timeout stops a read from waiting for ever; read skips other commands and
		 * returns null once readMessage does.
		 */
		Peer(Socket s) throws Exception { attachSocket(s); s.setSoTimeout(5000); }
		Packet read(String command)
		{
			for (Packet p; (p = readMessage(null)) != null; )
				if (p.command.equals(command)) return p;
			return null;
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ReadyServer server;
	ServerSocket listener;
	/**
	 * Every connection and client socket is kept here so that tearDown can close it.
	 */
	Vector connections = new Vector(), sockets = new Vector();

	@Before
	public void setUp() throws Exception
	{
		File base = tmp.getRoot();
		Files.write(new File(base, "javuserver.ini").toPath(), "jwd.id= testserver\n".getBytes("ISO-8859-1"));
		File sql = new File(base, "data/sql");
		sql.mkdirs();
		// The scripts come from install/data/sql relative to the working directory.
		String[] scripts = { "jsbase.1.create.javusql.sql", "jsbase.1.data.sql" };
		for (int i = 0; i < scripts.length; i++)
			Files.copy(new File("install/data/sql", scripts[i]).toPath(), new File(sql, scripts[i]).toPath());
		server = new ReadyServer(new JavuServerInstance(new String[0], base.getPath(), "test"));
		server.ready();
		// The high limits keep transfer and request limits out of the way of these tests.
		server.transferConnectionLimit = 100000;
		server.requestLengthLimit = 100000;
		server.transferLimit = new TransferLimit(1000000, null);
		// Port 0 picks a free port; with a backlog of 5, connect can open its client socket before
		// calling accept on the same thread.
		listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception
	{
		for (int i = 0; i < connections.size(); i++)
			((ClientConnection) connections.elementAt(i)).stop();
		for (int i = 0; i < sockets.size(); i++)
			((Socket) sockets.elementAt(i)).close();
		// database is non-null only after openRoom, which also started the event queue, so both
		// are stopped together.
		if (server.database != null) {
			server.eventQueue.stop();
			server.database.close();
		}
		listener.close();
	}

	/** Opens the store and the event queue, as startServer does. */
	RoomHandler openRoom() throws Exception
	{
		server.database = new Database(server.getLog(), server.getJavuServer().getConfig(), tmp.getRoot().getPath() + File.separator);
		assertTrue(server.database.open());
		server.database.saveUserScore("g1", "bob@site", 1350);
		server.eventQueue.start();
		RoomInfo info = new RoomInfo();
		info.roomId = "g1";
		info.roomType = "chess";
		return new RoomHandler(server, info, new ClientInfo());
	}

	/** A started connection of the given user and the user's end of it. */
	Peer connect(String userId, ClientConnection[] out) throws Exception
	{
		Socket mine = new Socket(listener.getInetAddress(), listener.getLocalPort());
		ClientConnection conn = new ClientConnection(listener.accept(), server);
		// The user is set before start2 starts the connection.
		conn.user = server.getOrCreateUser(userId);
		conn.start2();
		connections.addElement(conn);
		sockets.addElement(mine);
		out[0] = conn;
		return new Peer(mine);
	}

	static Packet from(String userId, String command, int seq)
	{
		Packet p = new Packet(command);
		p.sender = userId;
		// A seq of 0 leaves the packet without a seq field.
		if (seq != 0) p.setInteger("seq", seq);
		return p;
	}

	/** Enters the room and sets up the user's own timed game in it. */
	GameSession enterAndSetUpGame(RoomHandler room, String userId, boolean listed) throws Exception
	{
		ClientConnection[] conn = new ClientConnection[1];
		connect(userId, conn);
		room.handleConnectionRequest(from(userId, "roomEnter", 0), conn[0]);
		PairedConnection member = (PairedConnection) room.getUser(userId);
		GameSession game;
		// A listed game is made through a newGame request and read back by reflection as the first
		// entry of the room's private games map; an unlisted one is created and attached directly.
		if (listed) {
			room.handleRequest(from(userId, "newGame", 0), member);
			Field games = RoomHandler.class.getDeclaredField("games");
			games.setAccessible(true);
			game = (GameSession) ((SortMap) games.get(room)).value(0);
		} else {
			game = GameSession.createGame("chess", room, "g1.game", userId);
			game.attachUser(member);
		}
		// setOptions carries seq 1 and a game time of 300, with one empty option node.
		Packet options = from(userId, "setOptions", 1);
		options.setInteger("gameTime", 300);
		options.getOrCreateNode().insertNode("option", null);
		game.handleRequest(options, game.getUser(userId));
		return game;
	}

	/**
	 * Records the command of each connection request, and the key on each tick, into a shared
	 * Vector; other requests are ignored.
	 */
	static class Recorder extends ServiceBase
	{
		final Vector calls;
		Recorder(JjtpServer s, String key, Vector calls) { super(s, "test", key); this.calls = calls; }
		public void handleRequest(Packet p, Member m) {}
		public void handleConnectionRequest(Packet p, ClientConnection c) { calls.addElement(p.command); }
		public void onUserRemoved(Member m) {}
		public void tick(long time) { calls.addElement(key); }
	}

	@Test
	public void eventQueueRunsQueuedRequestsThenTicksAsTheyFallDue() throws Exception
	{
		Vector calls = new Vector();
		Recorder late = new Recorder(server, "late", calls), early = new Recorder(server, "early", calls),
				due = new Recorder(server, "due", calls);
		// a request whose handler throws is logged, and the queue goes on
		new Recorder(server, "boom", calls) {
			public void handleConnectionRequest(Packet p, ClientConnection c) { throw new IllegalStateException(p.command); }
		};
		EventDispatcher queue = new EventDispatcher(server);
		queue.start();
		long now = System.currentTimeMillis();
		// All schedules and sends are added together under the queue's monitor.
		synchronized (queue) {
			queue.schedule(late, now + 600);
			queue.schedule(early, now + 300);
			queue.schedule(due, now - 1);
			queue.queueSend(new Packet("thrown", "boom"), null);
			queue.queueSend(new Packet("first", "due"), null);
			queue.queueSend(new Packet("second", "due"), null);
			queue.queueSend(new Packet("nobody", "unknown"), null);
		}
		for (int i = 0; i < 50 && calls.size() < 5; i++)
			Thread.sleep(100);
		// Requests run first in queue order: "thrown" raises and records nothing, and "nobody" has
		// no service. Then the ticks come by due time: due is already past, early at +300 ms, late
		// at +600 ms.
		assertEquals("[first, second, due, early, late]", calls.toString());
		// At least 600 ms have passed, so late did not run before it fell due.
		assertTrue(System.currentTimeMillis() >= now + 600);
		queue.stop();
	}

	@Test
	public void gameSessionDisconnectsAUserAfterThreeStaleRequests() throws Exception
	{
		GameSession game = enterAndSetUpGame(openRoom(), "ann@site", false);
		Member ann = game.getUser("ann@site");
		ClientConnection conn = (ClientConnection) connections.elementAt(0);
		// Three moves carry the same seq 9. After two, ann is still attached and connected; the
		// third detaches her and stops her connection.
		game.handleRequest(from("ann@site", "move", 9), ann);
		game.handleRequest(from("ann@site", "move", 9), ann);
		assertSame(ann, game.getUser("ann@site"));
		assertTrue(conn.isRunning());
		game.handleRequest(from("ann@site", "move", 9), ann);
		assertNull(game.getUser("ann@site"));
		assertFalse(conn.isRunning());
	}

	@Test
	public void roomStateListsBothUsersWithTheirScoresAndTheGame() throws Exception
	{
		RoomHandler room = openRoom();
		GameSession game = enterAndSetUpGame(room, "ann@site", true);
		ClientConnection[] bob = new ClientConnection[1];
		Peer bobPeer = connect("bob@site", bob);
		room.handleConnectionRequest(from("bob@site", "roomEnter", 0), bob[0]);
		// Bob's peer skips packets until it reads roomState. There is one game, so no game.2 entry
		// is present.
		Packet state = bobPeer.read("roomState");
		assertEquals("g1", state.channel);
		assertEquals("ann@site", state.getString("user.1.userId", null));
		assertEquals(1200, state.getInteger("user.1.score", 0));
		assertEquals("bob@site", state.getString("user.2.userId", null));
		assertEquals(1350, state.getInteger("user.2.score", 0));
		assertEquals(game.getKey(), state.getString("game.1.gameId", null));
		assertEquals("ann@site", state.getString("game.1.ownerId", null));
		assertNull(state.getString("game.2.gameId", null));
	}

	@Test
	public void aSeatLeftWhileItsClockIsStoppedKeepsItsQuitTime() throws Exception
	{
		RoomHandler room = openRoom();
		GameSession game = enterAndSetUpGame(room, "ann@site", false);
		ClientConnection[] bob = new ClientConnection[1];
		connect("bob@site", bob);
		room.handleConnectionRequest(from("bob@site", "roomEnter", 0), bob[0]);
		game.attachUser(room.getUser("bob@site"));
		String[] users = { "ann@site", "bob@site" };
		// Each user sits at seat i + 1, then both start, and the clocks are updated.
		for (int i = 0; i < 2; i++) {
			Packet down = from(users[i], "playerDown", 0);
			down.setInteger("player", i + 1);
			game.handleRequest(down, game.getUser(users[i]));
		}
		for (int i = 0; i < 2; i++)
			game.handleRequest(from(users[i], "start", 0), game.getUser(users[i]));
		game.game.updateClocks();
		// the seat not on move leaves; its quit time runs, its move clock is stopped
		int idle = game.game.players[0].clockDeadline == 0 ? 0 : 1;
		game.handleRequest(from(users[idle], "gameExit", 0), game.getUser(users[idle]));
		assertTrue(game.game.players[idle].bankDeadline > System.currentTimeMillis());
		game.tick(System.currentTimeMillis());
		// After a tick the seat still holds that user; findPlayerIndex counts from 1.
		assertEquals(idle + 1, game.game.findPlayerIndex(users[idle]));
	}

	static final String STATE =
		"gameId= g1.game\nownerId= ann\ngameState= 3\nhasMove= 2\ndraw= 1\ngameTime= 300\ngameKind= 1\n" +
		"player.1.userId= ann\nplayer.1.time= 250\nplayer.1.quitTime= 100\nplayer.1.flags= 10\nplayer.1.score= 1300\n" +
		"player.2.userId= ~bob\nplayer.2.lastUserId= bob\nplayer.2.time= 41\nplayer.2.quitTime= 120\nplayer.2.flags= 5\n" +
		"user.1= ann\nuser.2= carl\nuser.3= ~bob\n";

	/**
	 * The trees are compared as text written by PropTreeDocWriter, so the order and every field
	 * must match.
	 */
	static String text(PropTree tree)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new PropTreeDocWriter().save(os, tree);
		return os.toString();
	}

	@Test
	public void fullGameStateReadByTheModelIsWrittenBackTheSame() throws Exception
	{
		GameSession session = GameSession.createGame("chess", openRoom(), "g1.game", "ann");
		// the table's users, in order
		String[] users = { "ann", "~bob", "carl" };
		ClientConnection[] conn = new ClientConnection[1];
		for (int i = 0; i < users.length; i++) {
			connect(users[i], conn);
			new Member(conn[0], session);
		}

		PropTree in = new PropTreeDocReader().load(new ByteArrayInputStream(STATE.getBytes("ISO-8859-1")), null);
		session.game.loadState(in, false);
		// According to these assertions, the flags value 10 gives player 1 ready and flagged, and
		// the value 5 gives player 2 stopped and away.
		assertTrue(session.game.players[0].ready && session.game.players[0].flagged);
		assertTrue(session.game.players[1].stopped && session.game.players[1].away);
		assertEquals("bob", session.game.players[1].alias);
		PropTree out = new PropTree();
		session.writeState(out, true, false);
		// The state written back must equal the input text exactly.
		assertEquals(text(in), text(out));
	}
}
