/*
 * Runs ServerControlTest's flows on a MySQL-protocol database instead of the embedded one. The
 * class setup starts ServerControlTest's server and logs in to the web admin. It then chooses
 * MySQL on the database page with a database name of this run's own, restarts, waits for the new
 * JJTP server, and checks that the schema version row reads 1. Tests run in name order, so b_
 * relies on the score a_ saved. The class teardown stops the server and drops the database.
 */
package com.syretec.server.ui;

import static org.junit.Assert.*;

import com.syretec.server.chatroom.Database;
import com.syretec.server.instance.JavuServerInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MySQL option on MariaDB: chosen on the database page, created by the restart, ServerControlTest's
 * chat, SQL console and long-game flows and a score on it, kept by a second start, made anew by
 * "recreate database". Needs a MariaDB on loopback whose user may create databases named jstest%:
 * JS_MYSQL_HOST (host:port), JS_MYSQL_USER, JS_MYSQL_PWD (or -Djs.mysql.host/user/pwd); skipped without.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MysqlDatabaseTest
{
	/**
	 * Each value is read from a js.mysql.* system property, falling back to the JS_MYSQL_*
	 * environment variable; a null host makes the whole class skip.
	 */
	static String host = setting("host"), user = setting("user"), pwd = setting("pwd");
	/**
	 * The hex of System.nanoTime gives each run its own database name within the jstest% pattern
	 * the database user may create.
	 */
	static String dbName = "jstest_" + Long.toHexString(System.nanoTime());
	/**
	 * An instance kept only to call ServerControlTest's test methods, which work on that class's
	 * static server.
	 */
	static ServerControlTest flows = new ServerControlTest();

	static String setting(String name)
	{
		return System.getProperty("js.mysql." + name, System.getenv("JS_MYSQL_" + name.toUpperCase()));
	}

	static String dbVersion() throws Exception
	{
		// Reads js_params over plain JDBC, apart from the server, and returns null when there is
		// no dbVersion row.
		Connection c = DriverManager.getConnection("jdbc:mysql://" + host + "/" + dbName, user, pwd);
		ResultSet rs = c.createStatement().executeQuery("SELECT value FROM js_params WHERE name='dbVersion'");
		String v = rs.next() ? rs.getString(1) : null;
		c.close();
		return v;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// A failed assumption in @BeforeClass marks every test of the class as skipped instead of
		// failed.
		Assume.assumeTrue("MysqlDatabaseTest skipped: no MariaDB, set JS_MYSQL_HOST (host:port), JS_MYSQL_USER, JS_MYSQL_PWD", host != null);
		ServerControlTest.start();
		JavuServerInstance server = ServerControlTest.server;
		WebAdminWizardTest.http("amp_server", new String[] { "guif_auth", "secret" }, false);
		String html = WebAdminWizardTest.http("stp_database", null, false);
		assertTrue(html, html.indexOf("name='uif_type' value='1' />MySQL") != -1);
		WebAdminWizardTest.post("stp_database", "guif_apply", "uif_type", "1", "uif_my_host", host, "uif_my_db", dbName,
			"uif_my_user", user, "uif_my_pwd", pwd);
		// The old JJTP server object is kept so the loop can wait until the restart has put in a
		// new one that is ready, up to 200 × 100 ms = 20 s.
		Object old = server.jjtpServer;
		WebAdminWizardTest.post("stp_database", "ubar_restart_server");
		for (int i = 0; i < 200 && (server.jjtpServer == old || !server.jjtpServer.isReady()); i++)
			Thread.sleep(100);
		assertEquals("1", dbVersion());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// When setup was skipped nothing was started, so there is nothing to stop or drop.
		if (host == null) return;
		ServerControlTest.stop();
		Connection c = DriverManager.getConnection("jdbc:mysql://" + host + "/", user, pwd);
		// The URL names no database, so the run's database can be dropped from this connection.
		c.createStatement().execute("DROP DATABASE IF EXISTS " + dbName);
		c.close();
	}

	@Test
	public void a_chatSqlConsoleScoreAndLongGames() throws Exception
	{
		flows.a_guestEntersTheChatRoomAndHearsTheAdminMessage();
		flows.b_sqlConsoleListsTheParams();
		Database db = ServerControlTest.server.jjtpServer.database;
		// Two saves for the same room and user: the second must replace the first, so 1350 is read
		// back.
		db.saveUserScore("room9", "ann@site", 1200);
		db.saveUserScore("room9", "ann@site", 1350);
		assertEquals(1350, db.getUserScore("room9", "ann@site", 0));
		flows.b_longGamesComeInPagesOnTheEmbeddedDatabase();
	}

	@Test
	public void b_secondStartKeepsTheSchemaAndRecreateEmptiesIt() throws Exception
	{
		// The restart opens the same MySQL database again, and the score saved by a_ must still be
		// there.
		ServerControlTest.server.fastRestart();
		assertTrue(ServerControlTest.server.jjtpServer.isReady());
		assertEquals(1350, ServerControlTest.server.jjtpServer.database.getUserScore("room9", "ann@site", 0));

		WebAdminWizardTest.http("amp_server", new String[] { "guif_auth", "secret" }, false);
		// The SQL console's recreate action with target "database" and the confirmation set.
		// Afterwards the score is gone (the default -1 comes back) while dbVersion reads 1, so the
		// schema was made again.
		WebAdminWizardTest.post("amp_sql", "amf_xexec", "amf_xquery", "database", "amf_sure", "1");
		assertEquals(-1, ServerControlTest.server.jjtpServer.database.getUserScore("room9", "ann@site", -1));
		assertEquals("1", dbVersion());
	}
}
