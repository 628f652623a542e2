package com.syretec.server.ui;

import static org.junit.Assert.*;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.code.Md5;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.server.chatroom.AdminCommandSender;
import com.syretec.server.chatroom.Database;
import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A whole server after the wizard on a copy of install/: JJTP on the embedded database, a guest
 * in the chat room, the status, message and SQL pages over HTTP (through WebAdminWizardTest's
 * helpers) and the admin command on the JJTP port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerControlTest
{
	static JavuServerInstance server;
	static int jjtpPort;

	/** The client's end of the JJTP socket. */
	static class Peer extends SocketSessionBase
	{
		Peer(int port) throws Exception { Socket s = new Socket("127.0.0.1", port); attachSocket(s); s.setSoTimeout(5000); }
		Packet ask(Packet p, String reply) { writeMessage(p); return read(reply); }
		Packet read(String command)
		{
			for (Packet p; (p = readMessage(null)) != null; )
				if (p.command.equals(command)) return p;
			return null;
		}
	}

	static int freePort() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		File base = Files.createTempDirectory("ctltest").toFile();
		Path from = Paths.get("install");
		try (Stream<Path> s = Files.walk(from)) {
			for (Iterator<Path> i = s.iterator(); i.hasNext();) {
				Path p = i.next();
				Path to = base.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) to.toFile().mkdirs();
				else Files.copy(p, to);
			}
		}
		WebAdminWizardTest.port = freePort();
		WebAdminWizardTest.cookie = null;
		jjtpPort = freePort();
		FileOutputStream os = new FileOutputStream(new File(base, "javuserver.ini"));
		os.write(("http.port= " + WebAdminWizardTest.port + "\nhttp.host= 127.0.0.1\njjtp.port= " + jjtpPort
			+ "\nui.startGui= 0\nui.runWizard= 0\nserver.language= en\nadmin.key= " + Md5.transform("secret")
			+ "\nintegration.installed.type= html-standalone\nroom.room9.id= room9\nroom.room9.type= chat\njwd.id= games.test\n")
			.getBytes("ISO-8859-1"));
		os.close();
		server = new JavuServerInstance(new String[] { "-base-path", base.getPath(), "-nogui" }, base.getPath(), "test");
		server.startServer();
	}

	@AfterClass
	public static void stop()
	{
		server.fastShutdown();
		WebAdminWizardTest.cookie = null;
	}

	@Test
	public void a_guestEntersTheChatRoomAndHearsTheAdminMessage() throws Exception
	{
		assertTrue(server.jjtpServer.isReady());
		assertEquals(jjtpPort, server.jjtpServer.getStats().port);
		WebAdminWizardTest.http("amp_server", new String[] { "guif_auth", "secret" }, false);
		String html = WebAdminWizardTest.http("amp_server", null, false);
		assertEquals(html, 2, html.split("state: READY").length - 1);

		Peer guest = new Peer(jjtpPort);
		Packet p = new Packet("serviceReq");
		p.setInteger("javugame", 2);
		assertEquals(0, guest.ask(p, "serviceAck").getResult());
		p = new Packet("authorize");
		p.setString("jjsid", StringCodec.buildIToken("~ann"));
		Packet ack = guest.ask(p, "authorizeAck");
		assertEquals(0, ack.getResult());
		String userId = ack.getString("userId", null);
		assertEquals("~ann", userId);
		p = new Packet("userInfo");
		p.setString("lang", "en");
		guest.send(p);
		p = new Packet("roomEnter");
		p.channel = "room9";
		assertEquals(0, guest.ask(p, "roomEnterAck").getResult());
		Packet state = guest.read("roomState");
		assertEquals("room9", state.channel);
		assertEquals(userId, state.getString("user.1.userId", null));

		WebAdminWizardTest.post("amp_message", "guif_apply", "uif_message", "Server going down");
		Packet msg = guest.read("msg");
		assertEquals("chat.room9", msg.channel);
		assertEquals("Server going down", msg.getString("text", null));
		guest.stop();
	}

	@Test
	public void b_sqlConsoleListsTheParams() throws Exception
	{
		String html = WebAdminWizardTest.post("amp_sql", "amf_exec", "amf_query", "SELECT * FROM js_params", "amf_rows", "30");
		assertTrue(html, html.matches("(?s).*>dbVersion<.*>1<.*"));
	}

	@Test
	public void b_longGamesComeInPagesOnTheEmbeddedDatabase() throws Exception
	{
		Database db = server.jjtpServer.database;
		for (int i = 1; i <= 3; i++)
			db.saveLongGame("room3", "room3.g" + i, "ann@site", 1, null, 1, "board", new String[] { "ann@site" }, 1);
		PropTree[] first = db.listRoomGames("room3", 0, 2), next = db.listRoomGames("room3", 2, 2);
		assertNotNull(first[1]);
		assertNull(next[1]);
		String last = next[0].getString("gameId");
		assertFalse(last.equals(first[0].getString("gameId")) || last.equals(first[1].getString("gameId")));
		assertEquals("ann@site", next[0].getString("player.1.userId"));
	}

	@Test
	public void c_adminCommandShutsBothServersDownWithTheAdminKeyOnly() throws Exception
	{
		new AdminCommandSender(server.getLog(), Md5.transform("wrong"), jjtpPort, "shutdown").run();
		Thread.sleep(300);
		assertTrue(server.isReady());
		new AdminCommandSender(server.getLog(), Md5.transform("secret"), jjtpPort, "shutdown").run();
		for (int i = 0; i < 100 && !server.isClosed(); i++)
			Thread.sleep(100);
		assertTrue(server.jjtpServer.isClosed());
		assertTrue(server.httpServer.isClosed());
	}
}
