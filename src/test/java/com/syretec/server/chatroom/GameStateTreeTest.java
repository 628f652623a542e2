package com.syretec.server.chatroom;

import static org.junit.Assert.*;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.game.GameSession;
import com.syretec.server.misc.TransferLimit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The gameState tree both sides share: the game model (GameState2.loadState) reads what the
 * server's GameSession.writeState writes, seat by seat and flag by flag.
 */
public class GameStateTreeTest
{
	static final String STATE =
		"gameId= g1.game\nownerId= ann\ngameState= 3\nhasMove= 2\ndraw= 1\ngameTime= 300\ngameKind= 1\n" +
		"player.1.userId= ann\nplayer.1.time= 250\nplayer.1.quitTime= 100\nplayer.1.flags= 10\nplayer.1.score= 1300\n" +
		"player.2.userId= ~bob\nplayer.2.lastUserId= bob\nplayer.2.time= 41\nplayer.2.quitTime= 120\nplayer.2.flags= 5\n" +
		"user.1= ann\nuser.2= carl\nuser.3= ~bob\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	JjtpServer server;
	ServerSocket listener;

	@After
	public void tearDown() throws Exception
	{
		if (listener != null) listener.close();
		if (server != null && server.database != null) server.database.close();
	}

	static String text(PropTree tree)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new PropTreeDocWriter().save(os, tree);
		return os.toString();
	}

	@Test
	public void fullStateReadByTheModelIsWrittenBackTheSame() throws Exception
	{
		File base = tmp.getRoot();
		Files.write(new File(base, "javuserver.ini").toPath(), "jwd.id= testserver\n".getBytes("ISO-8859-1"));
		new File(base, "data/sql").mkdirs();
		String[] scripts = { "jsbase.1.create.javusql.sql", "jsbase.1.data.sql" };
		for (int i = 0; i < scripts.length; i++)
			Files.copy(new File("install/data/sql", scripts[i]).toPath(), new File(base, "data/sql/" + scripts[i]).toPath());
		server = new JjtpServer(new JavuServerInstance(new String[0], base.getPath(), "test"));
		server.transferLimit = new TransferLimit(1000000, null);
		server.database = new Database(server.getLog(), server.getJavuServer().getConfig(), base.getPath() + File.separator);
		assertTrue(server.database.open());
		RoomInfo info = new RoomInfo();
		info.roomId = "g1";
		info.roomType = "chess";
		GameSession session = GameSession.createGame("chess", new RoomHandler(server, info, new ClientInfo()), "g1.game", "ann");

		// the table's users, in order
		listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String[] users = { "ann", "~bob", "carl" };
		for (int i = 0; i < users.length; i++) {
			Socket mine = new Socket(listener.getInetAddress(), listener.getLocalPort());
			ClientConnection conn = new ClientConnection(listener.accept(), server);
			conn.user = server.getOrCreateUser(users[i]);
			new Member(conn, session);
			mine.close();
		}

		PropTree in = new PropTreeDocReader().load(new ByteArrayInputStream(STATE.getBytes("ISO-8859-1")), null);
		session.game.loadState(in, false);
		assertTrue(session.game.players[0].ready && session.game.players[0].flagged);
		assertTrue(session.game.players[1].stopped && session.game.players[1].away);
		assertEquals("bob", session.game.players[1].alias);
		PropTree out = new PropTree();
		session.writeState(out, true, false);
		assertEquals(text(in), text(out));
	}
}
