package com.syretec.javusql;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for "javusql", the maker's embedded SQL engine that Database uses by default and that
 * can't be had. It hands every connection on to H2 (com.h2database:h2):
 * jdbc:javusql:FILE?fmode=o opens the existing database FILE (H2 keeps it in FILE.mv.db) and fails
 * when there is none; jdbc:javusql:FILE?fmode=cv creates it, emptied if it was there ("create new
 * database - destroy old"). NON_KEYWORDS=VALUE lets the code's column "value" stand unquoted.
 * A query ending in "AND rownum>A AND rownum<=B" (a page of long games) gets rows A+1 to B: H2
 * numbers only the rows that pass its WHERE, so there it ends in OFFSET A ROWS FETCH NEXT B-A.
 */
public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:javusql:";
	private static final String MODE   = "?fmode=";
	private static final Pattern PAGE  = Pattern.compile("(?i)\\s+AND\\s+rownum\\s*>\\s*(\\d+)\\s+AND\\s+rownum\\s*<=\\s*(\\d+)\\s*$");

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
		return (Connection) pass(connection, Connection.class);
	}

	/** Hands calls on to the H2 object; statements made by it pass their SQL through page(). */
	private static Object pass(final Object target, Class type) {
		return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String && target instanceof Statement) {
					args[0] = page((String) args[0]);
				}
				try {
					Object result = method.invoke(target, args);
					if (method.getName().equals("createStatement")) {
						result = pass(result, Statement.class);
					}
					return result;
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
		});
	}

	private static String page(String sql) {
		Matcher m = PAGE.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		int first = Integer.parseInt(m.group(1));
		int last = Integer.parseInt(m.group(2));
		return sql.substring(0, m.start()) + " OFFSET " + first + " ROWS FETCH NEXT " + Math.max(last - first, 0) + " ROWS ONLY";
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
