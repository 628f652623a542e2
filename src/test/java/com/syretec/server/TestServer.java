package com.syretec.server;

import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.jj.login.RequestSender;
import com.syretec.jj.server.TokenCodec;
import com.syretec.jwd.JwdStandIn;
import com.syretec.server.chatroom.JwdSessionClient;
import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * A whole server for tests, set up as after the wizard on a copy of install/: HTML standalone,
 * the embedded database, HTTP and JJTP on free loopback ports and one room of each type asked for,
 * named as the rooms page names them (room1 battleships ... room9 chat). Peer is a user's end of
 * a JJTP socket speaking the wire protocol. With the directory stand-in (stubs/) the server is
 * registered and logged in there, and share() makes a user of another domain who logs in as a
 * member, not a guest (needed for rated games and scores).
 */
public class TestServer
{
	/** The rooms page's order: room (i + 1) is of type TYPES[i]. */
	public static final String[] TYPES = { "battleships", "checkers", "chess", "gomoku", "ludo", "minesweeper", "reversi", "soccer", "chat" };

	public JavuServerInstance instance;
	public File base;
	public int httpPort, jjtpPort;
	public JwdStandIn directory;
	private String directoryHost;

	/** The room id the rooms page gives a room of this type. */
	public static String roomId(String type)
	{
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equals(type)) return "room" + (i + 1);
		throw new IllegalArgumentException(type);
	}

	public static int freePort() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	/** A new temporary base path holding a copy of install/. */
	public static File copyInstall() throws Exception
	{
		File base = Files.createTempDirectory("javutest").toFile();
		Path from = Paths.get("install");
		try (Stream<Path> s = Files.walk(from)) {
			for (Iterator<Path> i = s.iterator(); i.hasNext();) {
				Path p = i.next();
				Path to = base.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) to.toFile().mkdirs();
				else Files.copy(p, to);
			}
		}
		return base;
	}

	/** Starts a server with one room of each of these types; extraIni lines are added to javuserver.ini. */
	public static TestServer start(String[] roomTypes, String extraIni) throws Exception
	{
		return start(roomTypes, extraIni, false);
	}

	/** The same, registered with and logged in to a directory stand-in when withDirectory. */
	public static TestServer start(String[] roomTypes, String extraIni, boolean withDirectory) throws Exception
	{
		TestServer t = new TestServer();
		if (withDirectory) {
			t.directory = new JwdStandIn(0);
			t.directoryHost = System.getProperty(RequestSender.HOST_PROPERTY);
			System.setProperty(RequestSender.HOST_PROPERTY, "http://127.0.0.1:" + t.directory.getPort() + "/");
			extraIni = (extraIni == null ? "" : extraIni) + "jwd.key= " + TokenCodec.md5Hash("pw") + "\njwd.email= admin@games.test\n";
		}
		t.base = copyInstall();
		t.httpPort = freePort();
		t.jjtpPort = freePort();
		StringBuffer ini = new StringBuffer("http.port= " + t.httpPort + "\nhttp.host= 127.0.0.1\njjtp.port= " + t.jjtpPort
			+ "\nui.startGui= 0\nui.runWizard= 0\nserver.language= en\nintegration.installed.type= html-standalone\njwd.id= games.test\n");
		for (int i = 0; i < roomTypes.length; i++) {
			String id = roomId(roomTypes[i]);
			ini.append("room." + id + ".id= " + id + "\nroom." + id + ".type= " + roomTypes[i] + "\n");
		}
		if (extraIni != null) ini.append(extraIni);
		FileOutputStream os = new FileOutputStream(new File(t.base, "javuserver.ini"));
		os.write(ini.toString().getBytes("ISO-8859-1"));
		os.close();
		t.instance = new JavuServerInstance(new String[] { "-base-path", t.base.getPath(), "-nogui" }, t.base.getPath(), "test");
		if (withDirectory && t.instance.jjtpServer.getJwdConnector().register() != 0)
			throw new IllegalStateException("directory refused the registration");
		t.instance.startServer();
		for (int i = 0; i < 100 && !t.instance.jjtpServer.isReady(); i++)
			Thread.sleep(100);
		return t;
	}

	public void stop()
	{
		instance.fastShutdown();
		if (directory != null) {
			directory.stop();
			if (directoryHost == null) System.getProperties().remove(RequestSender.HOST_PROPERTY);
			else System.setProperty(RequestSender.HOST_PROPERTY, directoryHost);
		}
	}

	/** Shares user@domain (another domain than the server's) through the directory; returns the w token it logs in with. */
	public String share(String user) throws Exception
	{
		JwdSessionClient jwd = instance.jjtpServer.getJwdConnector();
		Field key = JwdSessionClient.class.getDeclaredField("sessionKey");
		key.setAccessible(true);
		if (!jwd.updateUser(TokenCodec.prefix16((String) key.get(jwd)), "a", "key-" + user, null, user, null))
			throw new IllegalStateException("directory did not take " + user);
		return directory.issueToken(user, "games.test");
	}

	/** A user's end of a JJTP socket. */
	public static class Peer extends SocketSessionBase
	{
		public String userId;

		public Peer(int port) throws Exception { Socket s = new Socket("127.0.0.1", port); attachSocket(s); s.setSoTimeout(10000); }
		public Packet ask(Packet p, String reply) { writeMessage(p); return read(reply); }
		/** Reads on to the next packet of this command (null when the socket ends or times out). */
		public Packet read(String command)
		{
			for (Packet p; (p = readMessage(null)) != null; )
				if (p.command.equals(command)) return p;
			return null;
		}

		/** Logs in as a guest named name ("~" + name); returns the authorize result. */
		public int loginGuest(String name)
		{
			Packet p = new Packet("serviceReq");
			p.setInteger("javugame", 2);
			ask(p, "serviceAck");
			p = new Packet("authorize");
			p.setString("jjsid", StringCodec.buildIToken("~" + name));
			Packet ack = ask(p, "authorizeAck");
			userId = ack.getString("userId", null);
			p = new Packet("userInfo");
			p.setString("lang", "en");
			send(p);
			return ack.getResult();
		}

		/** Enters a room; returns the roomEnterAck result. */
		public int enter(String roomId)
		{
			Packet p = new Packet("roomEnter");
			p.channel = roomId;
			return ask(p, "roomEnterAck").getResult();
		}
	}
}
