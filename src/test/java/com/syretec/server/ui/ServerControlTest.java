/*
 * Starts one whole server with the chat service and an admin key through TestServer. It points
 * WebAdminWizardTest's static HTTP helpers at that server's HTTP port, with no session cookie.
 * Tests run in name order on the shared server: a JJTP guest joins a room and receives a message
 * posted on the admin page, the SQL console runs queries, long games are listed in pages, and the
 * admin command finally shuts the server down. MysqlDatabaseTest reuses start, stop and the a_ and
 * b_ methods on its own database.
 */
package com.syretec.server.ui;

import static org.junit.Assert.*;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.code.Md5;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.server.TestServer;
import com.syretec.server.chatroom.AdminCommandSender;
import com.syretec.server.chatroom.Database;
import com.syretec.server.instance.JavuServerInstance;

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
	/**
	 * Shared by all tests here and by MysqlDatabaseTest, which reads it after calling start().
	 */
	static JavuServerInstance server;
	static int jjtpPort;

	@BeforeClass
	public static void start() throws Exception
	{
		// The ini text sets admin.key to Md5.transform of "secret", the password every login here
		// uses.
		TestServer t = TestServer.start(new String[] { "chat" }, "admin.key= " + Md5.transform("secret") + "\n");
		server = t.instance;
		WebAdminWizardTest.port = t.httpPort;
		// With no cookie, the first request opens a new session instead of carrying one over from
		// an earlier class.
		WebAdminWizardTest.cookie = null;
		jjtpPort = t.jjtpPort;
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
		// The status page must show "state: READY" exactly twice; splitting on it gives one more
		// piece than there are matches, so two matches give three pieces.
		assertEquals(html, 2, html.split("state: READY").length - 1);

		TestServer.Peer guest = new TestServer.Peer(jjtpPort);
		Packet p = new Packet("serviceReq");
		// The guest goes through serviceReq, authorize with a token built for ~ann, userInfo, then
		// roomEnter. Each ask waits for the named reply, whose result must be 0.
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
		// Entering a room is followed by a roomState packet in which ann is listed as user 1.
		Packet state = guest.read("roomState");
		assertEquals("room9", state.channel);
		assertEquals(userId, state.getString("user.1.userId", null));

		// A message with a CRLF inside: the guest must get it on channel chat.room9 with the text
		// unchanged.
		WebAdminWizardTest.post("amp_message", "guif_apply", "uif_message", "Server going\r\ndown");
		Packet msg = guest.read("msg");
		assertEquals("chat.room9", msg.channel);
		assertEquals("Server going\r\ndown", msg.getString("text", null));
		// the page shows the two lines in its box as they are, so applying it as shown keeps them
		html = WebAdminWizardTest.http("amp_message", null, false);
		assertTrue(html, html.indexOf(">Server going\r\ndown</textarea>") != -1);
		guest.stop();
	}

	@Test
	public void b_sqlConsoleListsTheParams() throws Exception
	{
		String html = WebAdminWizardTest.post("amp_sql", "amf_exec", "amf_query", "SELECT * FROM js_params", "amf_rows", "30");
		// (?s) lets .* cross line ends, so the html only has to contain a dbVersion cell followed
		// somewhere by a cell holding 1.
		assertTrue(html, html.matches("(?s).*>dbVersion<.*>1<.*"));
		// a cleaning action that the database refuses shows its error instead of success
		Database db = server.jjtpServer.database;
		// Renaming js_options away makes the options cleaning fail. The table gets its name back
		// before the assertion, so a failing check doesn't leave it renamed for later tests.
		db.update("ALTER TABLE js_options RENAME TO js_options_kept");
		html = WebAdminWizardTest.post("amp_sql", "amf_xexec", "amf_xquery", "options", "amf_sure", "1");
		db.update("ALTER TABLE js_options_kept RENAME TO js_options");
		assertTrue(html, html.indexOf("class='ui_error'>error: ") != -1);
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
		// The game on the second page must differ from both games on the first, so the pages don't
		// overlap.
		assertFalse(last.equals(first[0].getString("gameId")) || last.equals(first[1].getString("gameId")));
		assertEquals("ann@site", next[0].getString("player.1.userId"));
	}

	@Test
	public void c_adminCommandShutsBothServersDownWithTheAdminKeyOnly() throws Exception
	{
		// A shutdown sent with the wrong key must be ignored, so the server is still ready 300 ms
		// later.
		new AdminCommandSender(server.getLog(), Md5.transform("wrong"), jjtpPort, "shutdown").run();
		Thread.sleep(300);
		assertTrue(server.isReady());
		new AdminCommandSender(server.getLog(), Md5.transform("secret"), jjtpPort, "shutdown").run();
		// Waits up to 100 × 100 ms = 10 s for the right key to close the instance, then checks
		// that both the JJTP and HTTP servers are closed. This test has to sort last because
		// nothing runs after the shutdown.
		for (int i = 0; i < 100 && !server.isClosed(); i++)
			Thread.sleep(100);
		assertTrue(server.jjtpServer.isClosed());
		assertTrue(server.httpServer.isClosed());
	}
}
