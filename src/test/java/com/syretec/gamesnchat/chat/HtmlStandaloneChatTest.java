/*
 * Runs a full server for the class from a fresh copy of install/, with a generated ini that binds
 * HTTP to loopback, names two rooms and makes the chat room room9 the default. The http helper
 * keeps the admin session cookie in a static field, and admin uses it to log in, scrape the form
 * token and press a button, so admin calls depend on that shared cookie. One test installs and
 * uninstalls the standalone page through the admin pages and checks the served HTML and the
 * installed-files list. The other test connects two guests over JJTP through the applet classes,
 * which chat in the room and in a private room and both receive an admin broadcast. waitFor polls
 * a condition on the event thread.
 */
package com.syretec.gamesnchat.chat;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.util.code.Md5;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.StringCodec;
import com.syretec.server.TestServer;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTML standalone site of a running server (HTTP and JJTP on free loopback ports, a copy of
 * install/): its admin page installs and uninstalls the page, the page carries the applet and the
 * room list, and two guests chat through the applet's connection and room handler.
 */
public class HtmlStandaloneChatTest
{
	/**
	 * These fields are static because one server instance serves every test of the class.
	 */
	static File base;
	static JavuServerInstance server;
	static int httpPort, jjtpPort;
	/**
	 * Holds the name=value of the last Set-Cookie and is sent with every later request.
	 */
	static String cookie;

	@BeforeClass
	public static void start() throws Exception
	{
		// Each run works on its own copy, so installing and uninstalling never touch install/
		// itself.
		base = TestServer.copyInstall();
		httpPort = TestServer.freePort();
		jjtpPort = TestServer.freePort();
		FileOutputStream os = new FileOutputStream(new File(base, "javuserver.ini"));
		// The admin key is stored as the MD5 of "secret", the password that admin posts as
		// guif_auth. jwd.id is the server id that the page and the guests use, and room.default
		// picks room9 for a page requested without a roomId.
		os.write(("http.port= " + httpPort + "\nhttp.host= 127.0.0.1\njjtp.port= " + jjtpPort + "\nui.startGui= 0\nui.runWizard= 0\nserver.language= en\n"
			+ "admin.key= " + Md5.transform("secret") + "\njwd.id= games.test\n"
			+ "integration.type= html-standalone\nintegration.html.file= index.html\n"
			+ "room.room3.id= room3\nroom.room3.type= chess\nroom.room3.skin= olive\n"
			+ "room.room9.id= room9\nroom.room9.type= chat\nroom.room9.skin= olive\nroom.default= room9\n").getBytes("ISO-8859-1"));
		os.close();
		server = new JavuServerInstance(new String[] { "-base-path", base.getPath(), "-nogui" }, base.getPath(), "test");
		server.startServer();
		// startServer has returned, so the JJTP server must already accept guests.
		assertTrue(server.jjtpServer.isReady());
	}

	@AfterClass
	public static void stop()
	{
		server.fastShutdown();
	}

	/** GET (form null) or POST of a url-encoded form; keeps the admin session cookie. */
	static String http(String path, String form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		// Redirects are not followed, so the caller sees the status the server actually sent.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			// Setting doOutput and writing a body turns the request into a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Reading a header sends the request, so the cookie is taken after the form is written.
		String set = c.getHeaderField("Set-Cookie");
		// Only the part before the first ';' is kept, which drops attributes such as the path.
		if (set != null) cookie = set.substring(0, set.indexOf(';'));
		// Responses of 400 and above are read from the error stream, which can be null; the loop
		// below allows for that.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; in != null && (n = in.read()) != -1;)
			out.write(n);
		// The status code is put in front of the body, so "410\n…" lets callers test the code with
		// startsWith.
		return c.getResponseCode() + "\n" + out.toString("UTF-8");
	}

	/** Logs in to the web admin and presses a button of its page with the given fields. */
	static void admin(String page, String button, String fields) throws Exception
	{
		// Posting the password logs in, and the page returned holds a fresh form token.
		String html = http("/admin2/" + page, "guif_auth=secret");
		Matcher m = Pattern.compile("name='guif_form_token' value='(\\w+)'").matcher(html);
		assertTrue(html, m.find());
		// The button is sent with any value, together with the page name and the token the form
		// requires.
		http("/admin2/" + page, "guif_post_page=" + page + "&guif_form_token=" + m.group(1) + "&" + button + "=x&" + fields);
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		final boolean[] ok = new boolean[1];
		// Tries up to 100 times, sleeping 100 ms between tries but not before the first, about ten
		// seconds in all.
		for (int i = 0; i < 100 && !ok[0]; i++) {
			if (i > 0) Thread.sleep(100);
			// Checked exceptions from the condition are wrapped so they escape the Runnable and
			// fail the test.
			EventQueue.invokeAndWait(() -> { try { ok[0] = done.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		}
		assertTrue(ok[0]);
	}

	static String installed() throws Exception
	{
		File f = new File(base, "webinst/installed.ini");
		// A missing file reads as empty, so no entry is found. Carriage returns are removed so the
		// "\n" in the searches matches on either line ending.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").replace("\r", "") : "";
	}

	@Test
	public void adminPageInstallsThePageWithAppletAndRoomListAndUninstallKeepsOnlyTheEditedPage() throws Exception
	{
		File page = new File(base, "webdocs/index.html"), emots = new File(base, "webdocs/emoticons/javu1/javugnc.ini");
		admin("stp_integration_html_standalone", "cwf_install", "cwf_file=index.html");
		// the list of installed files is written last
		waitFor(() -> installed().indexOf("file= webinst/html-standalone/webdocs/index.html\n.dest= index.html\n..flags= 258") != -1);
		// Installation also copies the emoticon set, which uninstall must remove again.
		assertTrue(emots.exists());
		assertEquals("html-standalone", server.getConfig().getString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE));

		String html = http("/index.html", null);
		assertTrue(html, html.startsWith("200"));
		// The default room is the chat room room9, so the applet is the chat applet with the chat
		// jars, served from this HTTP server.
		assertTrue(html, html.indexOf("code='com.syretec.gamesnchat.chat.ChatApplet'\n archive='/jars/javux4chat.jar,/jars/chat.jar'\n"
			+ " codebase='http://127.0.0.1:" + httpPort + "/'") != -1);
		assertTrue(html, html.indexOf("<param name='serverId' value='games.test' />\n <param name='roomId' value='room9' />\n"
			+ " <param name='type' value='chat' />\n <param name='skin' value='olive' />") != -1);
		// The applet is told which port to use for its JJTP connection.
		assertTrue(html, html.indexOf("<param name='jjtpPort' value='" + jjtpPort + "' />") != -1);
		// Other rooms appear as links carrying their roomId, and the current room appears as bold
		// text.
		assertTrue(html, html.indexOf("<A href='http://127.0.0.1:" + httpPort + "/index.html?roomId=room3'>Javu Chess</A>") != -1);
		assertTrue(html, html.indexOf("&nbsp;&nbsp;<B>Chat Room</B>") != -1);
		// The marker line of the page template must not reach the served page.
		assertEquals(html, -1, html.indexOf("-DO-NOT-MODIFY-THIS-LINE-"));
		html = http("/index.html?roomId=room3", null);
		// With a roomId of the chess room, the same page loads the game applet and its chess jar.
		assertTrue(html, html.indexOf("archive='/jars/javux4game.jar,/jars/game.jar,/jars/chess.jar'") != -1);
		assertTrue(html, html.indexOf("<param name='roomId' value='room3' />") != -1);
		// the room links keep the page's query
		html = http("/index.html?from=a/b", null);
		assertTrue(html, html.indexOf("archive='/jars/javux4chat.jar,/jars/chat.jar'") != -1);
		// The page's own query comes first, then roomId, joined by an escaped &amp;.
		assertTrue(html, html.indexOf("<A href='http://127.0.0.1:" + httpPort + "/index.html?from=a/b&amp;roomId=room3'>Javu Chess</A>") != -1);

		// the site owner edits the page: uninstall takes the other files away and keeps it
		Files.write(page.toPath(), "<p>mine</p>".getBytes("ISO-8859-1"), java.nio.file.StandardOpenOption.APPEND);
		admin("stp_integration_html_standalone", "cwf_uninstall", "cwf_file=index.html");
		waitFor(() -> installed().indexOf("file=") == -1);
		assertFalse(emots.exists());
		assertTrue(page.exists());
		assertNull(server.getConfig().getString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE));
		// After uninstall the page answers 410 even though the edited file is still there.
		assertTrue(http("/index.html", null).startsWith("410"));
	}

	/** A guest with the applet's connection and chat room; the host's calls are answered here. */
	static class Guest implements InvocationHandler
	{
		/**
		 * Login and room-entry results go into this one queue, so the constructor expects them in
		 * that order.
		 */
		final BlockingQueue results = new LinkedBlockingQueue();
		final ChatHost host = (ChatHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ChatHost.class }, this);
		/**
		 * Uses the static jjtpPort, so a Guest can only be built after start() has run.
		 */
		final GamesChatConnection conn = new GamesChatConnection(host, "127.0.0.1", jjtpPort, "games.test", "en");
		ChatRoom room;

		Guest(String name) throws Exception
		{
			conn.login(StringCodec.buildIToken(name), null, name, null, null);
			assertEquals(0, results.poll(10, TimeUnit.SECONDS));
			// The room is built on the event thread and connected there.
			EventQueue.invokeAndWait(() -> {
				room = new ChatRoom(host, new Species_chat(), "room9") {
					// answers the invitation as the dialog's Yes does
					public void askPrivInvite(String privId, String ownerId)
					{
						// Accepts with code 0 and records the private room under its id, which is
						// what priv() later reads.
						connection.sendPrivInviteAck(privId, 0);
						privRooms.set(privId, new PrivRoom(this, privId, ownerId));
					}
				};
				room.connect();
			});
			// The second result is the room-entry code.
			assertEquals(0, results.poll(10, TimeUnit.SECONDS));
		}

		public Object invoke(Object p, Method m, Object[] a)
		{
			String n = m.getName();
			if (n.equals("onLoginResult") || n.equals("onRoomResult")) results.add(a[0]);
			if (n.equals("getConnection")) return conn;
			if (n.equals("getNick")) return conn.userId;
			// Must match jwd.id in the generated ini.
			if (n.equals("getServerId")) return "games.test";
			if (n.equals("getLang")) return new Lang();
			return null;
		}

		PrivRoom priv()
		{
			// Returns the first private room of this guest, or null while there is none.
			return room.privRooms.size() == 0 ? null : (PrivRoom) room.privRooms.value(0);
		}
	}

	@Test
	public void twoGuestsChatTalkInAPrivAfterAnInvitationAndGetTheAdminMessage() throws Exception
	{
		Guest alice = new Guest("~alice"), bob = new Guest("~bob");
		try {
			// Each guest must see the other in the room's user list before anyone talks.
			waitFor(() -> alice.room.getUser("~bob") != null && bob.room.getUser("~alice") != null);
			// The chat actions are created asynchronously after the room connects.
			waitFor(() -> alice.room.mainPanel.chatActions != null);
			alice.room.mainPanel.chatActions.sendMessage("hello bob", null, true, false, false);
			waitFor(() -> ChatConnectionTest.find(bob.room.mainPanel, "hello bob"));

			alice.room.connection.sendPrivNew();
			waitFor(() -> alice.priv() != null);
			alice.room.connection.sendPrivInvite(alice.priv().privId, "~bob");
			// Bob's override has accepted the invite, and Alice's view lists Bob as invited.
			waitFor(() -> bob.priv() != null && alice.priv().view.inviteList.indexOf(alice.room.getUser("~bob")) != -1);
			assertEquals(alice.priv().privId, bob.priv().privId);
			assertEquals("~alice", bob.priv().ownerId);
			alice.priv().handler.sendMessage("just us", null, false, false, false);
			waitFor(() -> ChatConnectionTest.find(bob.priv().view, "just us"));

			// The admin message page broadcasts the URL-encoded text to every connected user.
			admin("amp_message", "guif_apply", "uif_message=" + URLEncoder.encode("Closing at noon", "UTF-8"));
			waitFor(() -> ChatConnectionTest.find(alice.room.mainPanel, "Closing at noon")
				&& ChatConnectionTest.find(bob.room.mainPanel, "Closing at noon"));
		} finally {
			// Both connections are stopped even when an assertion fails, so the server is not left
			// with live guests.
			alice.conn.stop();
			bob.conn.stop();
		}
	}
}
