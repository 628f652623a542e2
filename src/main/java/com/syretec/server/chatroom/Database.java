/*
 * Stores chat-room server data in a relational database reached over JDBC: users, per-room scores,
 * game options with translations, long-running games with their players, and id counters. The
 * database is either an embedded JavuSQL file or a MySQL server, chosen by configuration. open
 * must run first: it loads the driver, opens the database or builds it from SQL scripts, and
 * creates one shared Statement that the private executeQuery and executeUpdate helpers use. Every
 * public method that touches the connection is synchronized on the instance, so the shared
 * connection and statement serve one caller at a time. Most writes try an INSERT and fall back to
 * an UPDATE (or the reverse) and then commit.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.log.JavuLog;
import com.syretec.javux.util.log.JavuSubLog;
import com.syretec.jj.server.ParsedToken;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Database implements JjtpConfigKeys {
	/**
	 * Set by open and released by close; every private helper runs its SQL through this shared
	 * statement.
	 */
	private Connection       connection;
	/**
	 * Executing a new query on this statement closes any ResultSet it returned before (standard
	 * JDBC behaviour). Callers must therefore finish reading one result before they issue the next
	 * query through executeQuery or executeUpdate.
	 */
	private Statement        statement;
	private JavuLog       log;
	private final int        dbType;
	private final String     mysqlDriver, baseDir, dataDir;
	private final String     javusqlName, mysqlPwd, mysqlUser, mysqlDbName, mysqlHost;

	private final static int MAX_USER_ID_LENGTH = 32;
	private final static int MAX_ROOM_ID_LENGTH = 64;
	private final static int MAX_GAME_ID_LENGTH = 64;
	/**
	 * Sized for the "userId@serverId" form built in saveUser: 32 for the user id, 1 for the "@",
	 * 64 for the server id, giving 97.
	 */
	private final static int MAX_FULL_USER_ID_LENGTH = MAX_USER_ID_LENGTH + 1 + 64;
	private final static int KEY_C1_LENGTH = 1;
	private final static int MAX_KEY_C4_LENGTH = 32;
	private final static int MAX_KEY_C5_LENGTH = 32;
	private final static int MAX_KEY_C6_LENGTH = 255;
	private final static int MAX_UNAME_LENGTH = 64;
	private final static int MAX_OPTION_ID_LENGTH = 64;
	private final static int MAX_OWNER_ID_LENGTH = 64;
	private final static int MAX_GAME_CONTENT_LENGTH = 50000;
	private final static int MAX_OPTION_TEXT_LENGTH = 50000;
	private final static int MAX_NAME_LENGTH = 64;
	private final static int MAX_VALUE_LENGTH = 255;
	private final static int MAX_PARAM_NAME_LENGTH = 64;

	private final static int DB_TYPE_JAVUSQL = 1;
	private final static int DB_TYPE_MYSQL   = 2;

	/**
	 * Reads every setting once, so later config changes have no effect on this instance. The value
	 * "mysql", in any letter case, selects MySQL; any other value selects JavuSQL.
	 */
	public Database (JavuLog log, JavuServerConfig config, String baseDir) {
		this.baseDir = baseDir;
		this.log     = new JavuSubLog(log, "data");
		String dbt = config.getString(ServerConfigKeys.DATA_DATABASE);
		if (dbt.equalsIgnoreCase("mysql")) {
			dbType = DB_TYPE_MYSQL;
		}
		else {
			dbType = DB_TYPE_JAVUSQL;
		}

		mysqlDriver = config.getString(ServerConfigKeys.DATA_MYSQL_DRIVER);
		mysqlHost   = config.getString(ServerConfigKeys.DATA_MYSQL_HOST);
		mysqlDbName = config.getString(ServerConfigKeys.DATA_MYSQL_DBNAME);
		mysqlUser   = config.getString(ServerConfigKeys.DATA_MYSQL_USER);
		mysqlPwd    = config.getString(ServerConfigKeys.DATA_MYSQL_PWD);

		dataDir = config.getString(ServerConfigKeys.DATA_DIR);

		// jwdIdKey comes from the implemented JjtpConfigKeys and names the JavuSQL database file.
		javusqlName = config.getString(jwdIdKey);
	}

	public synchronized boolean open () {
		return open(false);
	}

	/**
	 * When recreate is true, an existing database is never reused: the MySQL database is dropped
	 * and created again, and the JavuSQL file is opened in create mode. Either way the schema and
	 * data scripts are then run again. Returns false if the driver class can't be loaded, no
	 * connection is obtained, or the shared statement can't be created.
	 */
	private boolean open (boolean recreate) {
		if (dbType == DB_TYPE_JAVUSQL) {
			String driverClass = "com.syretec.javusql.Driver";
			try {
				// Loading the class by name lets the driver register itself with DriverManager
				// before getConnection is called.
				Class.forName(driverClass);
			} catch (ClassNotFoundException ex) {
				log.errorPrintln("JDBC driver not found, " + driverClass);
				return false;
			}
		}
		else {
			String driverClass = mysqlDriver;
			try {
				Class.forName(driverClass);
			} catch (ClassNotFoundException ex) {
				log.errorPrintln("JDBC driver not found, " + driverClass);
				return false;
			}
		}

		// baseDir and dataDir are joined with no separator, so baseDir must end with one if
		// dataDir doesn't start with one.
		String filePath = baseDir + dataDir;
		if (dbType == DB_TYPE_JAVUSQL) {
			// The JDBC URL points to "<name>.data.dbs" inside the data directory. The SQL scripts
			// are read from its "sql/" subdirectory.
			connection = openOrCreateJavuSql("jdbc:javusql:" + filePath + "/" + javusqlName + ".data.dbs", filePath + "/sql/", recreate);
			if (connection == null) {
				return false;
			}

			log.debugPrintln("connection class " + connection.getClass().getName());
			try {
				statement = connection.createStatement();
			} catch(SQLException ex) {
				return false;
			}
		}
		else {
			connection = openOrCreateMysql(filePath + "/" + "sql/", recreate);

			if (connection == null) {
				return false;
			}

			try {
				statement = connection.createStatement();
			} catch(SQLException ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike open(), this forces recreation, so all stored data is replaced by the contents of the
	 * scripts.
	 */
	public synchronized void reopen () {
		close();
		open(true);
	}

	/**
	 * First tries fmode=o to open an existing file. Any failure, or forceCreate, falls through to
	 * fmode=cv, which creates the database and loads the base schema and data. Returns null only
	 * if creating the database fails.
	 */
	private Connection openOrCreateJavuSql (String dbPath, String sqlPath, boolean forceCreate) {
		if (!forceCreate) {
			try {
				log.println("Opening database " + dbPath);
				return DriverManager.getConnection(dbPath + "?fmode=o");
			} catch (SQLException ex) {
			}
		}

		try {
			log.println("Creating new database " + dbPath);
			Connection connection = DriverManager.getConnection(dbPath + "?fmode=cv");
			runSqlScript(connection, sqlPath + "jsbase.1.create.javusql.sql", false);
			// The data script runs with replaceNewline true, so each literal backslash-n in it
			// becomes a real newline before execution.
			runSqlScript(connection, sqlPath + "jsbase.1.data.sql", true);
			return connection;
		} catch (SQLException ex) {
			log.println("Couldn't create database " + dbPath);
			log.println(ex.getMessage());
		}
		return null;
	}	

	/**
	 * Three stages: connect to the named database; if that fails or forceCreate is set, connect to
	 * the server alone and create the database; then check js_params for dbVersion "1". If that
	 * row is absent or the check throws, the schema and data scripts run on the connection. The
	 * password goes only into dbPathPwd, and the log lines print dbPath.
	 */
	private Connection openOrCreateMysql (String sqlPath, boolean forceCreate) {
		Connection connection   = null;
		Statement  tempStmt     = null;
		String dbPath           = "jdbc:mysql://" + mysqlHost + "/" + mysqlDbName +
			"?user=" + mysqlUser + 
			"&useUnicode=true&characterEncoding=UTF8";		
		String dbPathPwd        = dbPath + "&password=" + mysqlPwd; 
		if (!forceCreate) {
			try {
				log.println("Opening database " + dbPath);
				connection = DriverManager.getConnection(dbPathPwd);
			} catch (SQLException ex) {
				log.println("Can't open database " + dbPath);
				log.println(ex.getMessage());
			}
		}
		if (connection == null) {
			try {
				// The URL leaves the database name out, because that database doesn't exist yet,
				// or is about to be dropped.
				dbPath    = "jdbc:mysql://" + mysqlHost + "/"  +
					"?user=" + mysqlUser + 
					"&useUnicode=true&characterEncoding=UTF8";		
				dbPathPwd = dbPath + "&password=" + mysqlPwd; 
				log.println("Creating database " + dbPath);
				connection = DriverManager.getConnection(dbPathPwd);
				Statement createStmt = connection.createStatement();
				if (forceCreate) {
					createStmt.execute("DROP DATABASE " + mysqlDbName);
				}
				createStmt.execute("CREATE DATABASE " + mysqlDbName + 
								 " DEFAULT CHARACTER SET utf8 " +
								 "COLLATE utf8_unicode_ci");
				createStmt.close();
				// Switches the server-level connection to the newly created database, so the
				// scripts below run inside it.
				connection.setCatalog(mysqlDbName);
			} catch (SQLException ex) {
				log.println("Can't create database " + dbPath);
				log.println(ex.getMessage());
				return null;
			}
		}
		try {
			tempStmt             = connection.createStatement();
			ResultSet results    = tempStmt.executeQuery("SELECT value FROM js_params WHERE name='dbVersion'");
			String    dbVersion  = null;
			if (results.next()) {
				dbVersion = results.getString(1);
			}
			results.close();
			tempStmt.close();
			// Any other version value, including a missing row, leads to the scripts being run on
			// this connection.
			if (StringFuns.equal(dbVersion, "1")) {
				return connection;
			}
		} catch (SQLException ex) {
			if (tempStmt != null) {
				try {
					tempStmt.close();
				} catch (SQLException ex1) {
				}
			}
		}
		log.println("Creating new database " + dbPath);
		runSqlScript(connection, sqlPath + "jsbase.1.create.mysql.sql", false);
		runSqlScript(connection, sqlPath + "jsbase.1.data.sql", false);
		return connection;
	}


	/**
	 * Splits the file into statements in a simple way. Each trimmed, non-empty line is appended
	 * after a space, and a statement ends when the accumulated text ends with ";". That semicolon
	 * is removed before execution. For example, the lines "INSERT INTO t" and "VALUES (1);" run as
	 * "INSERT INTO t VALUES (1)". Text left without a final ";" runs after the last line. The
	 * first SQL or IO error stops the script and returns false; statements already run stay
	 * applied.
	 */
	private boolean runSqlScript (Connection connection, 
								  String path, 
								  boolean replaceNewline) {
		FileInputStream     fis = null;
		Statement           tmpStmt = null;
		InputStreamReader   isr;
		StringBuffer        sb;
		String              line, text;
		int                 lineno = 0;

		try {
			fis = new FileInputStream(path);
			isr = new InputStreamReader(fis, "UTF8");
			BufferedReader reader = new BufferedReader(isr);
			tmpStmt = connection.createStatement();
			sb        = new StringBuffer();
			text      = "";
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				lineno++;
				line = line.trim();
				if (line.length() > 0) {
					sb.append(" ");
					sb.append(line);
				}
				text = sb.toString();
				// Only a semicolon at the very end of a line ends a statement, so a semicolon
				// inside a string literal in the middle of a line doesn't split it.
				if (text.endsWith(";")) {
					text = text.substring(0, text.length() - 1).trim();
					if (replaceNewline) {
						text = StringFuns.replaceAll(text, "\\n", "\n");
					}
					if (text.length() > 0) {
						tmpStmt.executeUpdate(text);
					}
					sb   = new StringBuffer();
					text = "";
				}
			}
			text = text.trim();
			if (text.length() > 0) {
				tmpStmt.executeUpdate(text);
			}
			tmpStmt.close();
		} catch (SQLException ex) {
			log.println("Couldn't execute sql (line " + lineno + ") " + path);
			log.println(ex.getMessage());
			return false;
		} catch (IOException ex) {
			log.println("Couldn't read sql " + path);
			log.println(ex.getMessage());
			return false;
		} finally {
			if (tmpStmt != null) {
				try {
					tmpStmt.close();
				} catch (SQLException ex) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
			}
		}
		try {
			// Commit errors are ignored, so a true result means only that every statement ran.
			connection.commit();
		} catch (SQLException ex) {
		}
		return true;
	}

	/**
	 * Logs the query and its outcome when debugging. The ResultSet belongs to the shared statement
	 * and becomes invalid at the next query on it.
	 */
	private ResultSet executeQuery (String query) throws SQLException {
		if (log.debug) {
			log.debugPrintln(query);
		}
		try {
			ResultSet results = statement.executeQuery(query);
			log.debugPrintln("ok");
			return results;
		} catch (SQLException ex) {
			log.debugPrintln(ex.toString());
			throw ex;
		}
	}

	/**
	 * Swallows the SQLException and reports it as false, which the insert-or-update fallbacks
	 * below rely on to choose their second query.
	 */
	private boolean executeUpdate (String query) {
		if (log.debug) {
			log.debugPrintln(query);
		}
		try {
			int n = statement.executeUpdate(query);
			if (log.debug) {
				log.debugPrintln("rows done " + n);
			}
			return true;
		} catch (SQLException ex) {
			log.debugPrintln(ex.toString());
			return false;
		}
	}

	/**
	 * Only JavuSQL connections are committed here. This class never changes a MySQL connection's
	 * JDBC auto-commit mode.
	 */
	private void commit () {
		if (dbType == DB_TYPE_JAVUSQL) {
			try {
				connection.commit();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Rejects null and any string containing an apostrophe. Callers return early instead of
	 * passing such ids to quote.
	 */
	private boolean isSafeString (String s) {
		if (s == null) {
			return false;
		}
		if (s.indexOf('\'') != -1) {
			return false;
		}
		return true;
	}

	public synchronized void close () {
		log.println("closing databases");
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Uses a fresh Statement rather than the shared one, so later internal queries don't close the
	 * returned ResultSet. Returns null when no connection has been opened.
	 */
	public synchronized ResultSet rawQuery (String query) throws SQLException {
		if (connection == null) {
			return null;
		}
		try {
			Statement  statement = connection.createStatement();
			if (statement == null) {
				return null;
			}
			return statement.executeQuery(query);
		} catch (SQLException ex) {
			log.debugPrintln(ex.toString());
			throw ex;
		}
	}

	/**
	 * Runs on its own Statement and returns the driver's affected-row count, or 0 when no
	 * connection is open. Nothing here commits the change.
	 */
	public synchronized int update (String query) throws SQLException {
		if (connection == null) {
			return 0;
		}
		try {
			Statement  statement = connection.createStatement();
			if (statement == null) {
				return 0;
			}
			int ret = statement.executeUpdate(query);
			statement.close();
			return ret;
		} catch (SQLException ex) {
			log.debugPrintln(ex.toString());
			throw ex;
		}
	}

	/**
	 * Truncates to maxLength first and then escapes, so the quoted result can be longer than
	 * maxLength. For example, "O'k" becomes 'O''k'. Backslashes are doubled only for MySQL. A null
	 * string becomes the bare SQL keyword null, not a quoted text.
	 */
	public String quote (String s, int maxLength) {
		if (s == null) {
			return "null";
		}
		if (s.length() > maxLength) {
			s = s.substring(0, maxLength);
		}
		s = StringFuns.replaceAll(s, "'", "''");
		if (dbType == DB_TYPE_MYSQL) {
			s = StringFuns.replaceAll(s, "\\", "\\\\");
		}
		return "'" + s + "'";
	}

	public String quote (String s) {
		return quote(s, Integer.MAX_VALUE);
	}

	/**
	 * Builds a six-character stamp from today's date in the default time zone: the two-digit year,
	 * month and day, each zero-padded to two digits.
	 */
	private String todayStamp () {
		Calendar  cal = new GregorianCalendar();

		int year  = cal.get(Calendar.YEAR) % 100;
		// GregorianCalendar.JANUARY == 0
		int month = cal.get(Calendar.MONTH) + 1;
		int day   = cal.get(Calendar.DAY_OF_MONTH);
		StringBuffer buf = new StringBuffer(30);
		if (year < 10) {
			buf.append("0");
		}
		buf.append(year);
		if (month < 10) {
			buf.append("0");
		} 
		buf.append(month);
		if (day < 10) {
			buf.append("0");
		}
		buf.append(day);
		return buf.toString();
	}


	public synchronized String nextGameId (String gameType) {
		// Appends the type to the id, so for game type "x" the result looks like "<stamp>.8.x".
		// Each game type keeps its own counter, which restarts every day.
		return nextId("game_" + gameType, true) + "." + gameType;
	}

	public synchronized String nextOptionId () {
		return nextId("option", false);
	}

	// maxVal == 0x7fffffff
	public synchronized String nextId (String parameterName, boolean restartPerDay) {
		String      s;
		boolean     found   = false;
		int         n       = 0;
		String      sdate   = todayStamp();
		
		s = quote("id_" + parameterName, MAX_PARAM_NAME_LENGTH);
		ResultSet r;
		try {
			r = executeQuery("SELECT value FROM js_params WHERE name=" + s);
			if (r.next()) {
				found   = true;
				s       = r.getString(1);
				// Skips the six-character stamp and the dot. A value that doesn't parse as a
				// number yields 0.
				n       = IntegerFuns.parseInt(s.substring(sdate.length() + 1), 0);

				if (!s.startsWith(sdate)) {
					// hit new day, reset sequence
					if (restartPerDay) {
						n = 0;
					}
				}
			}
			r.close();
		} catch (SQLException ex) {
			// A failed read of the counter terminates the whole process instead of returning an id
			// that might repeat.
			log.println("Critical error 51");
			System.exit(0);
			return null;
		}
		// Masking with 0x7fffffff wraps the counter to 0 rather than going negative. Numbers whose
		// decimal text holds a 7 or "666" are skipped: from n=6 the next id is 8, and from 665 the
		// next is 668.
		do {
			n = (n + 1) & 0x7fffffff;
			s = "." + n;
		} while (s.indexOf("666") != -1 || s.indexOf("7") != -1);

		s = sdate + s;
			 
		String nparameterName = quote(("id_" + parameterName), MAX_PARAM_NAME_LENGTH);

		String nval    = quote(s, MAX_VALUE_LENGTH);
		String query1  = null;
		String query2  = null;

		query1 = "INSERT INTO js_params (name,value) VALUES (" +
			nparameterName + "," + nval + ")";
		query2 = "UPDATE js_params SET value=" + nval +
			" WHERE name=" + nparameterName;
		
		// When the row was found, UPDATE is tried first. Otherwise INSERT is tried first, and the
		// other query is the fallback if the first one fails.
		if (found) {
			if (!executeUpdate(query2)) {
				executeUpdate(query1);
			}
		}
		else {
			if (!executeUpdate(query1)) {
				executeUpdate(query2);
			}
		}
			
		commit();
		return s;
	}

	/**
	 * Returns null for an unsafe id, a missing row or a query error. On a hit, the user's lastUsed
	 * time is also updated and committed.
	 */
	public synchronized ParsedToken findUser (String userId) {
		if (!isSafeString(userId)) {
			return null;
		}
		userId = quote(userId);

		ResultSet         results;
		String            query;
		ParsedToken       user = null;

		try {
			query = "SELECT keyC1, keyC4, keyC5, keyC6, uName FROM js_users " +
				"WHERE fullUserId=" + userId;
			results = executeQuery(query);
			if (results.next()) {
				user           = new ParsedToken();
				// raw receives the quoted form of the id, including its surrounding apostrophes.
				user.raw       = userId;
				user.type      = results.getString(1);
				user.payload   = results.getString(2);
				user.signature = results.getString(3);
				user.extra     = results.getString(4);
				user.plainText = results.getString(5);
			}
			results.close();
		} catch (SQLException ex) {
		}

		if (user != null) {
			query = "UPDATE js_users SET lastUsed=now() WHERE fullUserId=" + userId;
			executeUpdate(query);
			commit();
		}

		return user;
	}


	/**
	 * Ids longer than the column limits are silently not stored. On an update the stored created
	 * time is kept, while lastUsed is refreshed and sent is reset to 0.
	 */
	public synchronized void saveUser (String userId, String serverId, ParsedToken user) {
		if (userId.length() > MAX_USER_ID_LENGTH ||
			serverId.length() > MAX_ROOM_ID_LENGTH) {
			return;  // Too long - do not save
		}

		String fullUserId      = quote(userId + "@" + serverId, MAX_FULL_USER_ID_LENGTH);
		String qUserId         = quote(userId, MAX_USER_ID_LENGTH);
		String qUserServerId   = quote(serverId, MAX_ROOM_ID_LENGTH);
		String c1              = quote(user.type, KEY_C1_LENGTH);
		String c4              = quote(user.payload, MAX_KEY_C4_LENGTH);
		String c5              = quote(user.signature, MAX_KEY_C5_LENGTH);
		String c6              = quote(user.extra, MAX_KEY_C6_LENGTH);
		String c7              = quote(user.plainText, MAX_UNAME_LENGTH);
		String query;
	
		query = "INSERT INTO js_users (fullUserId, userId, userServerId, " +
			"keyC1, keyC4, keyC5, keyC6, uName, created, lastUsed, sent) VALUES(" +
			fullUserId + "," +
			qUserId + "," +
			qUserServerId + "," +
			c1 + "," +
			c4 + "," +
			c5 + "," +
			c6 + "," +
			c7 + ", now(), now(), 0)";
		
		String queryB =
			"UPDATE js_users SET " + 
			"keyC1=" + c1 + ", keyC4=" + c4 + ", keyC5=" + c5 + ", " +
			"keyC6=" + c6 + ", " +
			"uName=" + c7 + "," +
			"lastUsed=now(), sent=0" +
			" WHERE fullUserId=" + fullUserId;
		if (!executeUpdate(query)) {
			executeUpdate(queryB);
		}
		commit();
	}

	/**
	 * Changes only keyC1 and keyC6. If no row matches "userId@serverId", nothing changes and
	 * nothing is reported.
	 */
	public synchronized void updateUserKeys (String userId, String serverId, String keyC1, String keyC6) {
		String fullUserId      = quote(userId + "@" + serverId);
		String c1              = quote(keyC1,KEY_C1_LENGTH);
		String c6              = quote(keyC6, MAX_KEY_C6_LENGTH);
		String query           = "UPDATE js_users SET keyC1=" + c1 + ", keyC6=" + c6 + " WHERE fullUserId=" +
			fullUserId;
		executeUpdate(query);
		commit();
	}

	public synchronized void markUserSent (String fullUserId) {
		fullUserId = quote(fullUserId);
		String query = "UPDATE js_users SET sent=1 WHERE fullUserId=" + fullUserId;
		executeUpdate(query);
		commit();
	}

	/**
	 * Unsafe ids return 0, not defaultScore. defaultScore is returned only when no row matches or
	 * the query fails.
	 */
	public synchronized int getUserScore (String fullRoomId, String fullUserId, int defaultScore) {
		ResultSet         results;
		String            query;
		int               score = defaultScore;
		if (!isSafeString(fullUserId) || !isSafeString(fullRoomId)) {
			return 0;
		}
		try {
			query = "SELECT score FROM js_user_score WHERE roomId=" + quote(fullRoomId) +
				" AND fullUserId=" + quote(fullUserId);
			results = executeQuery(query);
			if (results.next()) {
				score = results.getInt(1);
			}
			results.close();
		}
		catch (SQLException ex) {
		}
		return score;
	}

	/**
	 * The INSERT is tried first. When it fails, the score of the existing (roomId, fullUserId) row
	 * is overwritten instead.
	 */
	public synchronized void saveUserScore (String fullRoomId, String fullUserId, int score) {
		if (!isSafeString(fullUserId)  ||
			!isSafeString(fullRoomId) ||
			fullUserId.length() > MAX_FULL_USER_ID_LENGTH) {
			return;
		}

		String qFullRoomId     = quote(fullRoomId, MAX_ROOM_ID_LENGTH);
		String qFullUserId     = quote(fullUserId, MAX_FULL_USER_ID_LENGTH);
		String query;
	
		query = "INSERT INTO js_user_score (roomId, fullUserId, score) VALUES(" +
			qFullRoomId + "," +
			qFullUserId + ", " +
			score + ")";
		
		String queryB =
			"UPDATE js_user_score SET " +
			"score=" + score + 
			" WHERE roomId=" + qFullRoomId + " AND fullUserId=" + qFullUserId;
		if (!executeUpdate(query)) {
			executeUpdate(queryB);
		}
		commit();
	}

	/**
	 * Options are looked up by hash (option.index) and then by exact text, because several texts
	 * can share a hash. The first row whose text matches supplies the key, use count and shown
	 * flag, and its translations are loaded. If no row matches, the option gets a fresh id from
	 * nextOptionId and is inserted with use count 1 and showFlag 'N'.
	 */
	public synchronized void resolveOption (String gameType, LocalizedText option) {
		try {
			String query =
				"SELECT optionId,optionText,useCount,showFlag FROM js_options " + 
				"WHERE gameType=" + quote(gameType) +
				" AND optionHash='" + option.index + "'";
			ResultSet results = executeQuery(query);
			while (results.next()) {
				if (!option.text.equals(results.getString(2))) {
					continue;
				}
				option.key  = results.getString(1);
				option.priority = results.getInt(3);
				String eflag    = results.getString(4);
				// Only a flag of "T", in any letter case, enables the option. Null or any other
				// value disables it.
				option.enabled  = eflag != null && eflag.equalsIgnoreCase("T");
				break;
			}
			results.close();
		} catch (SQLException ex) {
		}
		if (option.key != null) {
			loadOptionInfo(gameType, option);
			return;
		}
		option.key = nextOptionId();
		updateExisting(gameType, option, false);
	}

	/**
	 * update chooses which query runs first: true tries the UPDATE, false tries the INSERT, and
	 * the other query is the fallback. The UPDATE only refreshes lastUsed and sets useCount to
	 * option.priority. gameVersion is taken from option.owner.getStatus(), so owner must be set
	 * whenever the INSERT is reached.
	 */
	public synchronized void updateExisting(String gameType, LocalizedText option, boolean update) {
		String query      = null;
		String queryB     = null;
		query = "INSERT INTO js_options " +
			"(gameType, optionId, optionHash, optionText," +
			"created, lastUsed, useCount, showFlag, gameVersion) " +
			"VALUES (" +
			quote(gameType, MAX_GAME_ID_LENGTH) + "," +
			quote(option.key, MAX_OPTION_ID_LENGTH) + "," +
			option.index + "," +
			quote(option.text, MAX_OPTION_TEXT_LENGTH) + "," +
			"now(),now(),1,'N'," +
			option.owner.getStatus() + ")";
		queryB = "UPDATE js_options" + 
			" SET lastUsed=now(),useCount=" + option.priority +
			" WHERE optionId=" + quote(option.key);
		if (update) {
			if (!executeUpdate(queryB)) {
				executeUpdate(query);
			}
		}
		else {
			if (!executeUpdate(query)) {
				executeUpdate(queryB);
			}
		}
		commit();
	}

	/**
	 * Only options with showFlag 'T' are listed. A query error yields whatever ids were read so
	 * far, which can be an empty array.
	 */
	public synchronized String[] listVisibleOptionIds (String gameType) {
		String      query;
		ResultSet   results;
		String      ret[];
		Vector      vec = new Vector();

		query = "SELECT optionId, optionHash, optionText FROM js_options" +
			" WHERE gameType=" + quote(gameType) +
			" AND showFlag='T'";
		try {
			results = executeQuery(query);
			while (results.next()) {
				vec.addElement(results.getString(1));
			}
			results.close();
		} catch (SQLException ex) {
		}
		ret = new String[vec.size()];
		vec.copyInto(ret);
		return ret;
	}

	/**
	 * Always returns an object. When no row matches, its fields keep the values set by the
	 * LocalizedText constructor. A stored hash that differs from text.hashCode() is logged but
	 * still used.
	 */
	public synchronized LocalizedText loadOption (String gameType, String optionId) {
		LocalizedText option = new LocalizedText();
		try {
			String query =
				"SELECT optionText,optionHash,useCount,showFlag FROM js_options " +
				"WHERE gameType=" + quote(gameType) +
				" AND optionId=" + quote(optionId);
			ResultSet results = executeQuery(query);
			if (results.next()) {
				option.key = optionId;
				option.text  = results.getString(1);
				option.index = results.getInt(2);
				option.priority = results.getInt(3);
				String eflag    = results.getString(4);
				option.enabled  = eflag != null && eflag.equalsIgnoreCase("T");
				if (option.index != option.text.hashCode()) {
					log.println("Wrong option hash " +
									   "gameType " + gameType + " " +
									   "optionId " + optionId + " " +
									   "optionHash " + option.index + " " +
									   "correctHash " + option.text.hashCode());
				}
			}
			results.close();
		} catch (SQLException ex) {
		}
		loadOptionInfo(gameType, option);
		return option;
	}

	/**
	 * Each (lang, info) row is added to option.translations, so several languages can be loaded
	 * into one option. Errors leave whatever was already loaded.
	 */
	private void loadOptionInfo (String gameType, LocalizedText option) {
		try {
			String query =
				"SELECT lang, info FROM js_option_info " +
				"WHERE gameType=" + quote(gameType) +
				" AND optionId=" + quote(option.key);
			ResultSet results = executeQuery(query);
			while (results.next()) {
				String  lang = results.getString(1);
				String  info = results.getString(2);
				option.translations.set(lang, info);
			}
			results.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * The existence check decides whether UPDATE or INSERT runs first. The player list is then
	 * replaced completely: old rows are deleted, and each non-null entry is inserted with its
	 * 1-based position. For players {"a", null, "c"}, rows with player numbers 1 and 3 are
	 * written.
	 */
	public synchronized void saveLongGame (
		String roomId, 
		String gameId, String ownerFullUserId, int gameKind, String option, 
		int gameOrder, 
		String content, 
		String players[],
		int version) {
		String     query;
		String      qGameId = quote(gameId, MAX_GAME_ID_LENGTH);
		String      qRoomId = quote(roomId, MAX_ROOM_ID_LENGTH);
		String      qOwnerFullUserId = quote(ownerFullUserId, MAX_FULL_USER_ID_LENGTH);
		String      qOption = quote(option, MAX_OPTION_ID_LENGTH);
		String      qContent = quote(content, MAX_GAME_CONTENT_LENGTH);
		int         i;

		query = "SELECT 1 FROM js_long_games WHERE gameId=" + qGameId;
		boolean existing = false;
		try {
			ResultSet results = executeQuery(query);
			existing          = results.next();
			results.close();
		} catch (SQLException ex) {
		}


		// The UPDATE keeps the stored roomId and created time. Only the INSERT sets them.
		query = "UPDATE js_long_games SET " +
			"ownerFullUserId=" + qOwnerFullUserId + "," +
			"gameKind=" + gameKind + "," +
			"optionId=" + qOption + "," +
			"gameOrder=" + gameOrder + "," +
			"gameContent=" + qContent + "," +
			"lastUsed=now()" + "," +
			"gameVersion=" + version + " " +
			"WHERE gameId=" + qGameId;

		String queryB;
		
		queryB = "INSERT INTO js_long_games " +
			"(roomId,gameId,ownerFullUserId,gameOrder,gameKind,optionId," +
			"gameContent,created,lastUsed,gameVersion)" +
			"VALUES(" +
			qRoomId + "," +
			qGameId + "," +
			qOwnerFullUserId + "," +
			gameOrder + "," +
			gameKind + "," +
			qOption + "," + 
			qContent + "," +
			"now(),now()," +
			version + 
			")";

		if (existing) {
			if (!executeUpdate(query)) {
				executeUpdate(queryB);
			}
		}
		else {
			if (!executeUpdate(queryB)) {
				executeUpdate(query);
			}
		}
		executeUpdate("DELETE FROM js_long_game_players" + 
			" WHERE gameId=" + qGameId);
		for (i=0; i<players.length; i++) {
			if (players[i] != null) {
				executeUpdate("INSERT INTO js_long_game_players " + 
									 "(roomId,gameId,fullUserId,player) VALUES (" +
									 qRoomId + "," +
									 qGameId + "," +
									 quote(players[i],MAX_FULL_USER_ID_LENGTH) + "," +
									 (i+1) + ")");
			}
		}
		commit();
		return;
	}

	/**
	 * Removes the game row and its player rows. A missing game id makes both deletes match
	 * nothing.
	 */
	public synchronized void deleteLongGame (String gameId) {
		String qGameId = quote(gameId, MAX_GAME_ID_LENGTH);

		String query = "DELETE FROM js_long_games " +
			" WHERE gameId=" + qGameId;
		String query2 = "DELETE FROM js_long_game_players " +
			" WHERE gameId=" + qGameId;
		executeUpdate(query);
		executeUpdate(query2);
		commit();
		return;
	}

	/**
	 * Merges games in which the user is a player with games the user owns in the same room. Using
	 * the game ids as SortMap keys removes duplicates. Any SQL error returns an empty array,
	 * dropping ids already collected.
	 */
	public synchronized String[] listUserGameIds (String roomId, String fullUserId) {
		try {
			SortMap         ids = new SortMap();
		
			String qUserId       = quote(fullUserId,MAX_FULL_USER_ID_LENGTH);
			String qRoomId       = quote(roomId,MAX_ROOM_ID_LENGTH);
			String query         = "SELECT gameId FROM js_long_game_players " + 
				" WHERE fullUserId=" + qUserId + " AND roomId=" + qRoomId;
			ResultSet results    = executeQuery(query);
			while (results.next()) {
				ids.set(results.getString(1), query);
			}
			results.close();

			query   = "SELECT gameId FROM js_long_games " +
				" WHERE roomId=" + qRoomId + 
				" AND ownerFullUserId=" + qUserId;
			results = executeQuery(query);
			while (results.next()) {
				String gameId = results.getString(1);
				ids.set(gameId, gameId);
			}
			results.close();

			String[] ret = new String[ids.size()];
			ids.getKeys().copyInto(ret);
			return ret;
		}
		catch (SQLException ex) {
		}
		return new String[0];
	}

	/**
	 * Returns null both when the game doesn't exist and when the query fails.
	 */
	public synchronized String getGameContent (String gameId) {
		try {
			gameId = quote(gameId, MAX_GAME_ID_LENGTH);
			String query       = "SELECT gameContent FROM js_long_games " + 
				" WHERE gameId=" + gameId;
			ResultSet results  = executeQuery(query);
			String    content  = null;
			if (results.next()) {
				content = results.getString(1);
			}
			results.close();
			return content;
		}
		catch (SQLException ex) {
		}
		return null;
	}

	/**
	 * Returns 0 on a query error as well as for a room with no games.
	 */
	public synchronized int countRoomGames (String roomId) {
		String query;
		int    nGames = 0;
		try {
			query = "SELECT count(*) FROM js_long_games " +
				" WHERE roomId=" + quote(roomId, MAX_ROOM_ID_LENGTH);
			ResultSet results = executeQuery(query);
			if (results.next()) {
				nGames = results.getInt(1);
			}
			results.close();
		}
		catch (SQLException ex) {
		}
		return nGames;
	}

	/**
	 * Returns an array of exactly nMax slots. Slots past the number of games found stay null, and
	 * null is returned instead of an array on a SQL error. For first=20 and nMax=10, the trees are
	 * named game.20 to game.29: JavuSQL selects rows with rownum 21 to 30 without ordering, while
	 * MySQL sorts by gameOrder and then newest lastUsed and skips 20 rows.
	 */
	public synchronized PropTree[] listRoomGames (String roomId, int first, int nMax) {
		PropTree[]  trees = new PropTree[nMax];
		try {
			String query = "SELECT gameId, ownerFullUserId, gameKind," +
				"optionId, gameOrder FROM js_long_games" +
				" WHERE roomId=" + quote(roomId, MAX_ROOM_ID_LENGTH);
			if (dbType == DB_TYPE_JAVUSQL) {
				query += " AND gameOrder>=-9999 AND rownum>" + first + " AND rownum<=" + (first+nMax);
			}
			else {
				query += " ORDER BY gameOrder, lastUsed DESC LIMIT " + first + "," + nMax;
			}
			ResultSet results = executeQuery(query);
			PropTree  tree;
			int       i = 0, no, state;

			while (results.next() && i < nMax) {
				tree = new PropTree("game." + (first + i), null);
				tree.setString("gameId", results.getString(1));
				tree.setString("ownerId", results.getString(2));
				tree.setInteger("gameKind", results.getInt(3));
				tree.setString("option.id",results.getString(4));
				// the game state is derived from gameOrder
				no    = results.getInt(5);
				state = 1;
				if (no > 200) {
					state = 3;
				}
				else {
					if (no > 100) {
						no -= 100;
					}
					if (no > 40) {
						state = 5;
					}
				}
				tree.setInteger("gameState", state);
				trees[i]  = tree;
				i++;
			}
			results.close();

			// Players are fetched only after the game rows are fully read, because each new query
			// on the shared statement would close the game ResultSet.
			i = 0;
			while (i < nMax && trees[i] != null) {
				String gameId = trees[i].getString("gameId");
				query = "SELECT fullUserId, player FROM js_long_game_players " +
					" WHERE gameId=" + quote(gameId);
				results = executeQuery(query);
				while (results.next()) {
					// Each player is stored under "player.<n>.userId", where n is the 1-based
					// position written by saveLongGame.
					trees[i].setString("player." + results.getInt(2) + ".userId", results.getString(1));
				}
				results.close();
				i++;
			}
			return trees;
		} catch (SQLException ex) {
		}
		return null;
	}

}
