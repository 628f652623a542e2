package com.syretec.javusql;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for "javusql", the maker's embedded SQL engine that Database uses by default and that
 * can't be had. It hands every connection on to H2 (com.h2database:h2):
 * jdbc:javusql:FILE?fmode=o opens the existing database FILE (H2 keeps it in FILE.mv.db) and fails
 * when there is none; jdbc:javusql:FILE?fmode=cv creates it, emptied if it was there ("create new
 * database - destroy old"). NON_KEYWORDS=VALUE lets the code's column "value" stand unquoted.
 */
public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:javusql:";
	private static final String MODE   = "?fmode=";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException ex) {
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String file = url.substring(PREFIX.length());
		String mode = "o";
		int i = file.indexOf(MODE);
		if (i != -1) {
			mode = file.substring(i + MODE.length());
			file = file.substring(0, i);
		}
		boolean create = mode.equals("cv");
		String h2url = "jdbc:h2:file:" + new File(file).getAbsolutePath() + ";NON_KEYWORDS=VALUE";
		if (!create) {
			h2url += ";IFEXISTS=TRUE";
		}
		Connection connection = new org.h2.Driver().connect(h2url, info);
		if (create) {
			Statement statement = connection.createStatement();
			statement.execute("DROP ALL OBJECTS");
			statement.close();
		}
		return connection;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
