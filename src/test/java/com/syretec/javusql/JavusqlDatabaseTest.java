package com.syretec.javusql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped base scripts on the default database URLs, run the way Database runs them. */
public class JavusqlDatabaseTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// Database.runSqlScript: trimmed lines joined with spaces; a line ending in ';' ends a statement.
	private static void runScript(Connection c, String name) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("install/data/sql/" + name), "UTF8"));
		Statement st = c.createStatement();
		StringBuffer sb = new StringBuffer();
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			if (line.length() > 0) sb.append(" ").append(line);
			if (sb.toString().endsWith(";")) {
				st.executeUpdate(sb.substring(0, sb.length() - 1).trim());
				sb.setLength(0);
			}
		}
		r.close();
		st.close();
	}

	private static void assertFails(Statement st, String sql) {
		try {
			st.execute(sql);
			fail(sql);
		} catch (SQLException expected) {
		}
	}

	@Test
	public void createRunScriptsReopenRecreate() throws Exception {
		Class.forName("com.syretec.javusql.Driver");
		String url = "jdbc:javusql:" + new File(tmp.getRoot(), "data" + File.separator + "srv.data.dbs");
		try {
			DriverManager.getConnection(url + "?fmode=o");
			fail("fmode=o opened a database that is not there");
		} catch (SQLException expected) {
		}
		Connection c = DriverManager.getConnection(url + "?fmode=cv");
		runScript(c, "jsbase.1.create.javusql.sql");
		runScript(c, "jsbase.1.data.sql");
		c.close();

		c = DriverManager.getConnection(url + "?fmode=o");
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("SELECT value FROM js_params WHERE name='dbVersion'");
		assertTrue(rs.next());
		assertEquals("1", rs.getString(1));
		// Database writes with INSERT first and falls back to UPDATE when the key clashes.
		String insert = "INSERT INTO js_users (fullUserId, userId, userServerId, keyC1, keyC4, keyC5, keyC6, uName, created, lastUsed, sent)"
			+ " VALUES('ann@srv','ann','srv','g',null,null,null,'Ann', now(), now(), 0)";
		st.executeUpdate(insert);
		assertFails(st, insert);
		c.close();

		c = DriverManager.getConnection(url + "?fmode=cv");
		assertFails(c.createStatement(), "SELECT * FROM js_params");
		c.close();
	}
}
