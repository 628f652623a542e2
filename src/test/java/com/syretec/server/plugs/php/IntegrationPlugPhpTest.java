/*
 * Checks the universal PHP plug in two parts. configFile builds a server on a temporary base
 * without starting it and has IntegrationPlugPhp write jj_config.php, whose lines the first test
 * searches for. The other tests share one TestServer that site() starts the first time it is
 * called, with php-cgi running the pages and the page users listed in jj_users.php. They drive the
 * web admin through WebAdminWizardTest's static helpers and log applet users in through SiteUser.
 * They run in name order because b_ installs the plug that c_ to e_ use, and f_ uninstalls it.
 */
package com.syretec.server.plugs.php;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.javux.util.code.Md5;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.server.TestServer;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.ui.WebAdminWizardTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * jj_config.php from the settings; then the universal PHP plug on this server's own web root as
 * the PHP site (its pages run by php-cgi): installed from the settings page, its users logging in
 * to the applets through jj.php and playing an untimed game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntegrationPlugPhpTest
{
	static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(text.getBytes("ISO-8859-1"));
		os.close();
	}

	static String read(File f) throws Exception
	{
		// Reads the file as UTF-8 while write stores ISO-8859-1; the compared texts are ASCII,
		// where both encodings agree.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String configFile(String ini) throws Exception
	{
		File base = Files.createTempDirectory("phptest").toFile();
		File site = new File(base, "site");
		site.mkdirs();
		// The PHP base path ends with the separator, and room2 comes before room9, which is why
		// room2 is the fallback default expected below.
		write(new File(base, "javuserver.ini"), "http.port= 8089\nhttp.host= 127.0.0.1\nintegration.installed.php.base.path= " + site.getPath() + File.separator + "\n"
			+ "room.room2.id= room2\nroom.room2.type= checkers\nroom.room2.skin= olive\n"
			+ "room.room9.id= room9\nroom.room9.type= chat\n" + ini);
		JavuServerInstance server = new JavuServerInstance(new String[] { "-base-path", base.getPath() }, base.getPath(), "test");
		// resetConfig writes jj_config.php from the config; the server itself is never started.
		new IntegrationPlugPhp(server, IntegrationPlugPhp.TYPE_UNIV).resetConfig();
		return read(new File(site, "jj_config.php"));
	}

	@Test
	public void configFileHoldsBothRoomsAndTheDefaultRoom() throws Exception
	{
		String php = configFile("room.default= room9\n");
		assertTrue(php, php.indexOf("$c['room_room2_id']= 'room2';") != -1);
		assertTrue(php, php.indexOf("$c['room_room2_type']= 'checkers';") != -1);
		assertTrue(php, php.indexOf("$c['room_room2_skin']= 'olive';") != -1);
		assertTrue(php, php.indexOf("$c['room_room9_type']= 'chat';") != -1);
		assertTrue(php, php.indexOf("$c['room_default']= 'room9';") != -1);
		assertTrue(php, php.indexOf("$c['PAGE_JWD_MARK']= '<!-- -JAVU-WEB-DIRECTORY-PAGE- -->';") != -1);

		// a default room that is not configured gives way to the first configured one
		php = configFile("room.default= room5\n");
		assertTrue(php, php.indexOf("$c['room_default']= 'room2';") != -1);
	}

	// the PHP site

	static final String PHP_CGI = "/usr/bin/php-cgi";
	/**
	 * Shared by all site tests; status holds the HTTP code of the last http() call.
	 */
	static TestServer site;
	static File webdocs;
	static int status;

	/** The server with a chat and a chess room, php-cgi and the site's own users, started once. */
	static void site() throws Exception
	{
		// The assumption is checked before the null check, so every site test is skipped rather
		// than failed when php-cgi is missing.
		Assume.assumeTrue("php-cgi is not installed (" + PHP_CGI + "): the PHP site tests are skipped", new File(PHP_CGI).canExecute());
		if (site != null) return;
		// Besides the chat and chess rooms, the ini sets the admin key to the MD5 of "secret", the
		// php-cgi path and integration.php.import.name 1.
		site = TestServer.start(new String[] { "chat", "chess" }, "admin.key= " + Md5.transform("secret") + "\nhttp.PhpcgiPath= "
			+ PHP_CGI + "\nintegration.php.import.name= 1\n");
		PhpIntegrationPlug.initPlugin(site.instance);
		// WebAdminWizardTest's statics now point at this server, and the null cookie makes admin()
		// log in before its first post.
		WebAdminWizardTest.port = site.httpPort;
		WebAdminWizardTest.cookie = null;
		webdocs = new File(site.base, "webdocs");
		// Each user maps to the MD5 of the password and a display name; e_ expects the first
		// user's display name in roomState.
		write(new File(webdocs, "jj_users.php"), "<?php\n$jj_users['ann']= array('" + Md5.transform("annpass") + "', 'Ann Smith');\n"
			+ "$jj_users['bob']= array('" + Md5.transform("bobpass") + "', 'Bob');\n?>\n");
	}

	@AfterClass
	public static void stop()
	{
		if (site != null) site.stop();
	}

	/** GET of a page of the site; returns the body, keeps the status. */
	static String http(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + site.httpPort + path).openConnection();
		status = c.getResponseCode();
		// For codes of 400 and above the body is read from the error stream; a null stream leaves
		// the body empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; in != null && (n = in.read()) != -1;)
			out.write(n);
		return out.toString("UTF-8");
	}

	/** Posts the admin page's form with the button and fields (WebAdminWizardTest's helpers) and waits for its action to end. */
	static String admin(String page, String button, String... fields) throws Exception
	{
		if (WebAdminWizardTest.cookie == null) WebAdminWizardTest.http(page, new String[] { "guif_auth", "secret" }, false);
		String html = WebAdminWizardTest.post(page, button, fields);
		// Re-reads the page up to 100 times, 100 ms apart (about 10 seconds), while the last
		// status was 302 or the page still shows progress.gif, and returns the last page.
		for (int i = 0; i < 100 && ("302".equals(WebAdminWizardTest.status) || html.indexOf("progress.gif") != -1); i++, Thread.sleep(100))
			html = WebAdminWizardTest.http(page, null, false);
		return html;
	}

	static String installPage(String button) throws Exception
	{
		// The same fields are sent each time: games.php in webdocs, its URL on this server and the
		// charset UTF-8; only the button changes.
		return admin("stp_integration_php_universal", button, "cwf_file", "games.php", "cwf_path", webdocs.getPath() + File.separator,
			"cwf_url", "http://127.0.0.1:" + site.httpPort + "/games.php", "uif_charset", "UTF-8");
	}

	@Test
	public void a_phpPageRunsThroughPhpCgiWhichSetsTheStatus() throws Exception
	{
		site();
		// The script sets its own status through a Status header, and the test expects that code
		// on the HTTP answer.
		write(new File(webdocs, "status.php"), "<?php header('Status: 404 Not Found'); echo 'no page for '.$_GET['name']; ?>");
		assertEquals("no page for ann", http("/status.php?name=ann"));
		assertEquals(404, status);
	}

	@Test
	public void b_settingsPageInstallsAndRefreshesTheUniversalPlugOnTheSite() throws Exception
	{
		site();
		// Selects php-universal on the integration page before the plug's own page is used.
		admin("amp_integration", "guif_apply", "cwf_inst", "php-universal");
		String html = installPage("uif_install");
		assertTrue(html, html.indexOf("name='uif_install' value='Install plugin' DISABLED") != -1);
		String php = read(new File(webdocs, "jj_config.php"));
		// The written config must list the chess room as room3 and must not contain a null keyB92
		// line.
		assertTrue(php, php.indexOf("$c['room_room3_type']= 'chess';") != -1 && php.indexOf("$c['keyB92']= null") == -1);

		// The generated page for room9 must carry the directory mark, the chat applet, authLocal
		// 1, this server's JJTP port and a link to room3.
		String page = http("/games.php?room=room9");
		assertTrue(page, page.indexOf("<!-- -JAVU-WEB-DIRECTORY-PAGE- -->") != -1);
		assertTrue(page, page.indexOf("code='com.syretec.gamesnchat.chat.ChatApplet'") != -1);
		assertTrue(page, page.indexOf("<param name='authLocal' value='1' />") != -1);
		assertTrue(page, page.indexOf("<param name='jjtpPort' value='" + site.jjtpPort + "' />") != -1);
		assertTrue(page, page.indexOf("<a href='?room=room3'>") != -1);

		// After jj.php is deleted, the refresh button must write it again.
		new File(webdocs, "jj.php").delete();
		installPage("uif_refresh");
		assertTrue(new File(webdocs, "jj.php").exists());

		// the page charset chosen there is kept
		admin("stp_integration_php_universal", "guif_apply", "cwf_file", "games.php", "cwf_path", webdocs.getPath() + File.separator,
			"cwf_url", "http://127.0.0.1:" + site.httpPort + "/games.php", "uif_charset", "ISO-8859-2");
		assertEquals("ISO-8859-2", site.instance.getConfig().getString(PhpConfigKeys.INTEGRATION_PHP_CHARSET));
		installPage("guif_apply");
	}

	/** A site user's applet connection: the login of the applet's form, then the packets of each channel. */
	static class SiteUser
	{
		/**
		 * Receives the result of each onLoginResult; the constructor waits up to 10 seconds for
		 * the first one.
		 */
		final BlockingQueue logins = new LinkedBlockingQueue();
		/**
		 * Maps a channel key to the queue of packets received on it, filled by a ServiceHandler
		 * made the first time the key is used.
		 */
		final Hashtable channels = new Hashtable();
		final GamesChatConnection conn;
		final int result;

		SiteUser(String name, String password) throws Exception
		{
			ChatHost host = (ChatHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ChatHost.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a)
					{
						if (m.getName().equals("onLoginResult")) logins.add(a[0]);
						return m.getName().equals("getLang") ? new Lang() : null;
					}
				});
			conn = new GamesChatConnection(host, "127.0.0.1", site.jjtpPort, "games.test", "en");
			conn.login(null, password, name, "games.test", null);
			// The result is read in the constructor, so each SiteUser is logged in or refused once
			// built; these tests expect 0 when the login succeeds and 5001 when the password is
			// refused.
			result = ((Integer) logins.poll(10, TimeUnit.SECONDS)).intValue();
		}

		BlockingQueue channel(final String key)
		{
			// The queue is put in the map before the handler is made, so every packet the handler
			// gets finds it; later calls with the same key make no second handler.
			if (channels.get(key) == null) {
				channels.put(key, new LinkedBlockingQueue());
				new ServiceHandler(conn, key) {
					public void handlePacket(Packet p, SocketSessionBase s) { ((BlockingQueue) channels.get(key)).add(p); }
				};
			}
			return (BlockingQueue) channels.get(key);
		}

		void send(String key, Packet p)
		{
			// Makes sure the channel has a queue before the packet goes out, so answers to it are
			// kept.
			channel(key);
			p.channel = key;
			conn.send(p);
		}

		Packet enterGame(String game) throws Exception
		{
			channel(game);
			// The enter request goes to room3's channel, and the answer is expected as gameState
			// on the game's own channel.
			send("room3", new Packet("gameEnter", "gameId", game));
			return expect(game, "gameState");
		}

		Packet expect(String key, String command) throws Exception
		{
			// Packets with other commands are dropped; the test fails after 5 seconds without any
			// packet.
			for (Packet p; (p = (Packet) channel(key).poll(5, TimeUnit.SECONDS)) != null;)
				if (p.command.equals(command)) return p;
			fail("no " + command + " on " + key);
			return null;
		}
	}

	@Test
	public void c_siteUserLogsInThroughJjPhpAndAWrongPasswordIsRefused() throws Exception
	{
		site();
		SiteUser ann = new SiteUser("ann", "annpass");
		assertEquals(0, ann.result);
		assertEquals("ann@games.test", ann.conn.userId);
		ann.conn.stop();
		// A refused login is expected as 5001 both for a known user with another user's password
		// and for a name missing from jj_users.php.
		assertEquals(5001, new SiteUser("bob", "annpass").result);
		assertEquals(5001, new SiteUser("eve", "evepass").result);
	}

	@Test
	public void d_siteUserLogsInFromTheSitesMysqlDatabase() throws Exception
	{
		site();
		String host = System.getenv("JS_MYSQL_HOST"), user = System.getenv("JS_MYSQL_USER"), pwd = System.getenv("JS_MYSQL_PWD");
		// Skipped unless JS_MYSQL_HOST is set; the user and password come from the environment as
		// well.
		Assume.assumeTrue("no MariaDB (JS_MYSQL_HOST, JS_MYSQL_USER, JS_MYSQL_PWD): the database login test is skipped", host != null);
		// The database name is unique for each run: the nano time in hex.
		String db = "jstest_site_" + Long.toHexString(System.nanoTime());
		Connection c = DriverManager.getConnection("jdbc:mysql://" + host + "/", user, pwd);
		c.createStatement().execute("CREATE DATABASE " + db);
		try {
			// The columns hold the user id, the MD5 password and the display name, matching the
			// query given to the settings page below.
			c.createStatement().execute("CREATE TABLE " + db + ".users (user_id VARCHAR(40), md5_password CHAR(32), user_name VARCHAR(80))");
			PreparedStatement insert = c.prepareStatement("INSERT INTO " + db + ".users VALUES (?, ?, ?)");
			insert.setString(1, "carl");
			insert.setString(2, Md5.transform("carlpass"));
			insert.setString(3, "Carl");
			insert.execute();
			admin("stp_integration_php_auth", "guif_apply", "uif_auth", "1", "uif_my_host", host, "uif_my_db", db, "uif_my_user", user,
				"uif_my_pwd", pwd, "uif_my_query", "SELECT md5_password, user_name FROM users WHERE user_id=?", "uif_import_name", "1");
			// After the form sets uif_auth to 1, the config must read AUTH_DB.
			assertEquals(IntegrationPlugPhp.AUTH_DB, site.instance.getConfig().getInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH));
			SiteUser carl = new SiteUser("carl", "carlpass");
			assertEquals(0, carl.result);
			carl.conn.stop();
			assertEquals(5001, new SiteUser("carl", "annpass").result);
		} finally {
			// Restores AUTH_SCRIPT so the later tests log in through jj_users.php again, then
			// drops the database.
			site.instance.getConfig().setInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH, IntegrationPlugPhp.AUTH_SCRIPT);
			c.createStatement().execute("DROP DATABASE " + db);
			c.close();
		}
	}

	@Test
	public void e_untimedGameIsStoredWhenThePlayersLeaveListedAndFinishedOnReturn() throws Exception
	{
		site();
		SiteUser ann = new SiteUser("ann", "annpass"), bob = new SiteUser("bob", "bobpass");
		// Both users enter room3, the chess room; roomState is expected to show the first user's
		// display name from jj_users.php.
		ann.send("room3", new Packet("roomEnter"));
		assertEquals("Ann Smith", ann.expect("room3", "roomState").getString("user.1.uName", null));
		bob.send("room3", new Packet("roomEnter"));
		bob.expect("room3", "roomState");
		ann.send("room3", new Packet("newGame"));
		// The game id returned here is also the channel key for all of the game's packets.
		String game = ann.expect("room3", "newGameAck").getString("gameId", null);
		Packet options = new Packet("setOptions");
		options.getOrCreateNode().insertNode("option", null); // no gameTime: untimed
		ann.send(game, options);
		ann.expect(game, "setOptionAck");
		// Seat 1 is taken by the first user and seat 2 by the second, after that user enters the
		// game; once both send start, the second user's startAck is awaited.
		ann.send(game, new Packet("playerDown", "player", 1));
		ann.expect(game, "playerDownAck");
		bob.enterGame(game);
		bob.send(game, new Packet("playerDown", "player", 2));
		bob.expect(game, "playerDownAck");
		ann.send(game, new Packet("start"));
		bob.send(game, new Packet("start"));
		bob.expect(game, "startAck");
		String[] moves = { "F2-F3", "E7-E5", "G2-G4" };
		// Even moves go to seat 1 and odd moves to seat 2, so three moves start and end with seat
		// 1.
		for (int i = 0; i < moves.length; i++) {
			SiteUser player = i % 2 == 0 ? ann : bob;
			player.send(game, new Packet("move", "move", moves[i]));
			player.expect(game, "moveAck");
		}
		// Both users leave; the loop waits up to 5 seconds (50 times 100 ms) for the server to
		// store the game content.
		ann.conn.stop();
		bob.conn.stop();
		for (int i = 0; i < 50 && site.instance.jjtpServer.database.getGameContent(game) == null; i++)
			Thread.sleep(100);

		ann = new SiteUser("ann", "annpass");
		bob = new SiteUser("bob", "bobpass");
		bob.send("room3", new Packet("roomEnter"));
		bob.expect("room3", "roomState");
		Packet list = new Packet("listLongGames");
		// With page set to 10, the list must hold exactly this stored game, with the first user in
		// seat 1.
		list.setInteger("page", 10);
		bob.send("room3", list);
		list = bob.expect("room3", "listLongGamesAck");
		assertEquals(1, list.getInteger("longGameCount", 0));
		assertEquals(game, list.getString("game.0.gameId", null));
		assertEquals("ann@games.test", list.getString("game.0.player.1.userId", null));

		ann.send("room3", new Packet("roomEnter"));
		ann.expect("room3", "roomState");
		// Both users re-enter the game; the second user expects gameState 3 and then plays the
		// fourth move.
		ann.enterGame(game);
		assertEquals(3, bob.enterGame(game).getInteger("gameState", 0));
		bob.send(game, new Packet("move", "move", "D8-H4")); // mate
		bob.expect(game, "moveAck");
		ann.send(game, new Packet("gameStateReq"));
		Packet state = ann.expect(game, "gameState");
		// The first user's fresh gameState request must show state 5 after the mate.
		assertEquals(5, state.getInteger("gameState", 0));
		assertEquals(302, state.getInteger("hasMove", 0)); // won by seat 2
		ann.conn.stop();
		bob.conn.stop();
	}

	@Test
	public void f_settingsPageUninstallsThePlugAndLeavesTheSiteOwnFiles() throws Exception
	{
		site();
		// jj_users.php was written by site() rather than by the plug, so uninstalling must leave
		// it while removing games.php and jj.php and clearing the installed type.
		installPage("uif_uninstall");
		assertFalse(new File(webdocs, "games.php").exists());
		assertFalse(new File(webdocs, "jj.php").exists());
		assertTrue(new File(webdocs, "jj_users.php").exists());
		assertNull(site.instance.getConfig().getString(PhpConfigKeys.INTEGRATION_INSTALLED_TYPE));
	}
}
