/*
 * Checks how a server deals with the online directory over loopback HTTP. A JwdStandIn listens
 * locally and RequestSender.HOST_PROPERTY points the server's requests at it, so each request can
 * be read back through directory.last(command) or directory.requests. start() registers the server
 * ID through the settings page and starts one server that the tests share. The tests run in name
 * order because b_ and c_ build on the state a_ leaves, d_ shuts the shared server down, and e_
 * and f_ then start their own servers. f_ repoints the host property at another port, and stop()
 * leaves it at port 9.
 */
package com.syretec.server.chatroom;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.Md5;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.login.RequestSender;
import com.syretec.jj.server.TokenCodec;
import com.syretec.jwd.JwdStandIn;
import com.syretec.server.TestServer;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.ui.ActionResult;
import com.syretec.server.ui.PageAbstract;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server's dealings with the online directory, against its loopback stand-in (stubs/):
 * registering from the settings page, login at JJTP start, config update, ping, a shared user,
 * the directory's banners, logout; and the two ways login fails without stopping the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JwdDirectoryTest
{
	/**
	 * Created with 0, and its actual port is read back through getPort() when the host property is
	 * set.
	 */
	static JwdStandIn directory;
	static JavuServerInstance server;
	/**
	 * JJTP port of the server that newServer built last; each call overwrites it, so formLogin
	 * always connects to that server.
	 */
	static int jjtpPort;

	/** A server on a copy of install/ with this ini, not started. */
	static JavuServerInstance newServer(String ini) throws Exception
	{
		File base = TestServer.copyInstall();
		jjtpPort = TestServer.freePort();
		// The ini puts HTTP on a second free port on loopback, turns off the GUI and wizard, sets
		// the admin key to the MD5 of "secret" and configures one chat room with the id lobby; the
		// caller's ini text is appended last.
		FileOutputStream os = new FileOutputStream(new File(base, "javuserver.ini"));
		os.write(("http.port= " + TestServer.freePort() + "\nhttp.host= 127.0.0.1\njjtp.port= " + jjtpPort + "\nui.startGui= 0\nui.runWizard= 0\n"
			+ "server.language= en\nadmin.key= " + Md5.transform("secret") + "\nintegration.installed.type= html-standalone\n"
			+ "integration.html.file= games.html\nroom.room1.id= lobby\nroom.room1.type= chat\n" + ini).getBytes("ISO-8859-1"));
		os.close();
		// The server is only constructed here; callers must call startServer() themselves.
		return new JavuServerInstance(new String[] { "-base-path", base.getPath(), "-nogui" }, base.getPath(), "test");
	}

	/** Registers the server ID from the JWD settings page, as the web admin posts it, and runs the long operation. */
	static String register(JavuServerInstance server, String id, String pwd) throws Exception
	{
		PageAbstract page = server.getUi().getPage("stp_jwd");
		// Fills the page's fields from the current config before the form values replace some of
		// them.
		page.prepareValues(server.getConfig(), server.getUi().getLang());
		SortMap form = new SortMap();
		// Alternating field names and values, read two at a time by the loop below; both password
		// fields carry the same value.
		String[] values = { "cwf_regorhave", "0", "cwf_id", id, "cwf_email", "admin@games.test", "cwf_pwd1", pwd, "cwf_pwd2", pwd };
		for (int i = 0; i < values.length; i += 2)
			form.set(values[i], values[i + 1]);
		page.setHtmlValues(form, null);
		// apply returns an ActionResult whose long operation is run here, before its error is
		// read; start() expects null, meaning success.
		ActionResult lop = page.apply(server.getConfig(), server.getUi().getLang(), null);
		lop.runLop();
		return lop.error;
	}

	/** The applet form's login at this server as name@domain with a password; returns its result. */
	static int formLogin(String name, String domain, String password) throws Exception
	{
		// Filled by the proxy's handler with the first argument of each onLoginResult call, then
		// polled for up to 10 seconds.
		final BlockingQueue results = new LinkedBlockingQueue();
		// A dynamic proxy implements ChatHost without a class: it records onLoginResult, returns a
		// new Lang for getLang, and returns null for every other method.
		ChatHost host = (ChatHost) Proxy.newProxyInstance(JwdDirectoryTest.class.getClassLoader(), new Class[] { ChatHost.class },
			new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a)
				{
					if (m.getName().equals("onLoginResult")) results.add(a[0]);
					return m.getName().equals("getLang") ? new Lang() : null;
				}
			});
		GamesChatConnection conn = new GamesChatConnection(host, "127.0.0.1", jjtpPort, "games.test", "en");
		conn.login(null, password, name, domain, null);
		Object result = results.poll(10, TimeUnit.SECONDS);
		// Each call opens and stops its own connection.
		conn.stop();
		return ((Integer) result).intValue();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		directory = new JwdStandIn(0);
		// Set before the server is built and started, so its directory requests go to the local
		// listener.
		System.setProperty(RequestSender.HOST_PROPERTY, "http://127.0.0.1:" + directory.getPort() + "/");
		// The title, banner link and banner text set here are what b_ and c_ expect the directory
		// to receive and the clients to see.
		server = newServer("jwd.title= My games\njwd.banner.link= 127.0.0.1/games.html\njwd.banner.text= Play here\n");
		// Registering before startServer stores the directory key in the config, so the server
		// logs in to the directory when it starts.
		assertNull(register(server, "games.test", "pw"));
		server.startServer();
		assertTrue(server.jjtpServer.isReady());
	}

	@AfterClass
	public static void stop()
	{
		server.fastShutdown();
		directory.stop();
		// Leaves the host property at port 9 on loopback instead of at the stopped listener.
		System.setProperty(RequestSender.HOST_PROPERTY, "http://127.0.0.1:9/");
	}

	@Test
	public void a_registeredServerLogsInAtStartWithItsPortAndSite() throws Exception
	{
		// The stored key is the MD5 of the registration password, not the password itself.
		assertEquals(Md5.transform("pw"), server.getConfig().getString(JjtpConfigKeys.jwdKey));
		Packet login = directory.last("svrLogin");
		assertEquals(jjtpPort, login.getInteger("jjtpPort", 0));
		assertTrue(login.getString("siteURL", ""), login.getString("siteURL", "").endsWith("/games.html"));
		assertEquals("html-standalone", login.getString("it", null));
		assertNotNull(server.jjtpServer.getJwdHost());
	}

	@Test
	public void b_configUpdateAndPingCarryPageRoomsAndBannerWhichReachesClients() throws Exception
	{
		// last returns the most recent request with that command, so these values come from the
		// config update sent at start.
		Packet update = directory.last("svrUpdateConfig");
		assertEquals("My games", update.getString("jwd.title", null));
		assertEquals("lobby", update.getString("room.room1.id", null));
		assertEquals("Play here", update.getString("jwd.banner.text", null));
		Packet ping = directory.last("svrPingPong");
		// No user has entered the lobby yet, so the ping reports the count as the string "0".
		assertEquals("0", ping.getString("room.lobby.onlineUsers", null));

		// a changed banner is sent when the admin applies it, and the directory's answer shows it
		JavuServerConfig config = server.getConfig();
		config.setString(JjtpConfigKeys.jwdBannerText, "Join us");
		config.save();
		// After the save, updateIntegration sends a new svrUpdateConfig; the test then expects the
		// update flag to be cleared and banner 0 to carry the text from the directory's answer.
		server.updateIntegration();
		assertEquals("Join us", directory.last("svrUpdateConfig").getString("jwd.banner.text", null));
		assertFalse(config.getBoolean(JjtpConfigKeys.jwdUpdateKey));
		assertEquals("Join us", server.jjtpServer.getBannerService().getBanner(0).text);
	}

	@Test
	public void c_sharedUserIsAuthorizedThroughTheDirectoryAndGetsItsBanner() throws Exception
	{
		// a user of another domain, shared through the directory, logs in with the directory's token
		JwdSessionClient jwd = server.jjtpServer.getJwdConnector();
		// updateUser takes TokenCodec.prefix16 of the session key and returns true when the
		// directory accepts the shared user.
		assertTrue(jwd.updateUser(TokenCodec.prefix16(jwd.sessionKey), "a", "key1", null, "ann@other.example", null));
		TestServer.Peer peer = new TestServer.Peer(jjtpPort);
		Packet auth = new Packet("authorize", "ctrl");
		// The directory issues a token for the shared user at this server's ID; the peer sends it
		// in an authorize packet on the ctrl channel and waits for authorizeAck.
		auth.setString("jjsid", directory.issueToken("ann@other.example", "games.test"));
		Packet ack = peer.ask(auth, "authorizeAck");
		assertEquals(0, ack.getResult());
		assertEquals("ann@other.example", ack.getString("userId", null));
		assertNotNull(directory.last("svrUserAuthorize"));

		Packet banner = peer.ask(new Packet("bannerReq", "banner"), "bannerUpdate");
		// The text is the one b_ applied, so this test depends on b_ having run first.
		assertEquals("Join us", banner.getString("text", null));
		assertEquals("127.0.0.1/games.html", banner.getString("link", null));

		// a user of another server, reported with the account key his own server signs him with, logs in here by password
		assertTrue(jwd.updateUser(TokenCodec.prefix16(jwd.sessionKey), "a", StringCodec.md5OfConcat(Md5.transform("pw2"), "other.example"),
			null, "dave@other.example", null));
		assertEquals(5001, formLogin("dave", "other.example", "wrong"));
		assertEquals(0, formLogin("dave", "other.example", "pw2"));
	}

	@Test
	public void d_shutdownLogsOut() throws Exception
	{
		server.fastShutdown();
		// The last request the directory recorded must be the logout, svrClose.
		assertEquals("svrClose", ((Packet) directory.requests.lastElement()).command);
	}

	@Test
	public void e_withoutDirectoryKeyNothingIsSentAndClientsGetTheFallbackBanner() throws Exception
	{
		// A config with jwd.id but no jwd.key must add no request to this count.
		int before = directory.requests.size();
		JavuServerInstance local = newServer("jwd.id= local.test\n");
		local.startServer();
		try {
			assertTrue(local.jjtpServer.isReady());
			assertEquals(before, directory.requests.size());
			// Without the directory, exactly one banner with a text is offered to clients.
			assertEquals(1, local.jjtpServer.getBannerService().getBannerCount());
			assertNotNull(local.jjtpServer.getBannerService().getBanner(0).text);
		} finally {
			local.fastShutdown();
		}
	}

	@Test
	public void f_directoryNotAnsweringLeavesTheServerRunningWithTheFallbackBanner() throws Exception
	{
		// Points the directory host at a different free port, one the local listener is not on, so
		// the login at start gets no answer.
		System.setProperty(RequestSender.HOST_PROPERTY, "http://127.0.0.1:" + TestServer.freePort() + "/");
		// Unlike e_, this config has a key, so the server tries to log in, and it must still
		// become ready.
		JavuServerInstance cut = newServer("jwd.id= games.test\njwd.key= " + Md5.transform("pw") + "\n");
		cut.startServer();
		try {
			assertTrue(cut.jjtpServer.isReady());
			assertEquals(1, cut.jjtpServer.getBannerService().getBannerCount());
			assertNotNull(cut.jjtpServer.getBannerService().getBanner(0).text);
		} finally {
			cut.fastShutdown();
		}
	}
}
