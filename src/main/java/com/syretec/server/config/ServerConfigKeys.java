/*
 * Declares the configuration keys the server reads, each with its property name, its default value
 * and, for many, the undo group its changes are recorded in. Keys tied to U_RESTART all feed one
 * shared group, so isUndo(U_RESTART) tells whether any of them differs from its value before the
 * first change, and undo(U_RESTART) puts them all back.
 */
package com.syretec.server.config;

import java.util.Locale;

/**
 * Java server configuration keys
 */

public interface ServerConfigKeys
{
	/**
	 * Built from a plain string, so JavuServerConfig.save writes no flag key for this group.
	 */
	public static final Undok U_RESTART=new Undok( "restart" );

	// Log
	public static final ConfigKey LOG_LEVEL=new ConfigKey( "log.level", "3", U_RESTART );
	/**
	 * This key and the log keys around it share U_RESTART, so a change to any of them is undone
	 * together.
	 */
	public static final ConfigKey LOG_FILE=new ConfigKey( "log.file", "javuserver.log", U_RESTART );
	public static final ConfigKey LOG_FILE_ACTION=new ConfigKey( "log.action.file", "javuserver.action.log", U_RESTART );
	public static final ConfigKey LOG_TIME_STAMP=new ConfigKey( "log.timeStamp", "3600", U_RESTART );

	// User interface
	public static final ConfigKey UI_RUN_WIZARD=new ConfigKey( "ui.runWizard", "1" );
	/**
	 * The UI keys carry no undo group: changing them marks the file modified but records nothing
	 * to undo. Boolean keys hold "1" or "0", as setBoolean writes them.
	 */
	public static final ConfigKey UI_START_GUI=new ConfigKey( "ui.startGui", "1" );
	public static final ConfigKey UI_CLOSE_DONT_ASK=new ConfigKey( "ui.closeGuiDontAsk", "0" );
	public static final ConfigKey UI_SHOW_TRAY_ICON=new ConfigKey( "ui.showGuiTrayIcon", "1" );

	public static final ConfigKey ADMIN_KEY_A4=new ConfigKey( "admin.key" );
	public static final ConfigKey ADMIN_IP=new ConfigKey( "admin.IP" ); // IP a.b.c.d
	public static final ConfigKey ADMIN_IP_MASK=new ConfigKey( "admin.IP.mask", "255.255.255.255" ); // IP mask a.b.c.d

	/**
	 * The default is taken once, from the JVM's default locale, when this interface is
	 * initialized.
	 */
	public static final ConfigKey SERVER_LANGUAGE=new ConfigKey( "server.language", Locale.getDefault().getLanguage() ); // language two chars

	// Http server
	public static final ConfigKey HTTP_ON=new ConfigKey( "http.on", "1" );
	public static final ConfigKey HTTP_HOST=new ConfigKey( "http.host" );
	/**
	 * Null default: getInteger(HTTP_PORT) yields 0 for a missing port unless a default is passed.
	 */
	public static final ConfigKey HTTP_PORT=new ConfigKey( "http.port", null, U_RESTART );
	public static final ConfigKey HTTP_TIMEOUT=new ConfigKey( "http.timeout", "30", U_RESTART );  // seconds
	public static final ConfigKey HTTP_WEBROOT=new ConfigKey( "http.webroot", "webdocs", U_RESTART );
	public static final ConfigKey HTTP_DEFAULT_PAGE=new ConfigKey( "http.DefaultPage", "index.html", U_RESTART );
	public static final ConfigKey HTTP_SERVLET_DIR=new ConfigKey( "http.ServletDir", "servlets", U_RESTART );
	public static final ConfigKey HTTP_PHP_CGI_PATH=new ConfigKey( "http.PhpcgiPath", null, U_RESTART );
	public static final ConfigKey HTTP_SESSION_INTERVAL=new ConfigKey( "http.SessionInterval", "1800", U_RESTART );
	public static final ConfigKey HTTP_LIMIT_TRANSFER_CONNECTION=new ConfigKey( "http.limit.transfer.connection", "200000", U_RESTART );
	public static final ConfigKey HTTP_LIMIT_TRANSFER_TOTAL=new ConfigKey( "http.limit.transfer.total", "1000000", U_RESTART );
	public static final ConfigKey HTTP_LIMIT_REQUEST_LENGTH=new ConfigKey( "http.limit.request.length", "100000", U_RESTART );
	public static final ConfigKey HTTP_LIMIT_CONNECTIONS=new ConfigKey( "http.limit.connections", "1000", U_RESTART );

	// Mysql
	public static final ConfigKey DATA_DATABASE=new ConfigKey( "data.database", "javusql", U_RESTART );
	public static final ConfigKey DATA_DIR=new ConfigKey( "data.dir", "data", U_RESTART );
	public static final ConfigKey DATA_MYSQL_DRIVER=new ConfigKey( "data.mysql.driver", "com.mysql.jdbc.Driver", U_RESTART );
	public static final ConfigKey DATA_MYSQL_HOST=new ConfigKey( "data.mysql.host", "127.0.0.1", U_RESTART );
	public static final ConfigKey DATA_MYSQL_DBNAME=new ConfigKey( "data.mysql.dbname", "", U_RESTART );
	public static final ConfigKey DATA_MYSQL_USER=new ConfigKey( "data.mysql.user", "", U_RESTART );
	public static final ConfigKey DATA_MYSQL_PWD=new ConfigKey( "data.mysql.pwd", "", U_RESTART );

	// Client integration
	public static final ConfigKey INTEGRATION_TYPE=new ConfigKey( "integration.type", "html-standalone" ); // html-standalone
	public static final ConfigKey INTEGRATION_INSTALLED_TYPE=new ConfigKey( "integration.installed.type", null, U_RESTART );
	public static final ConfigKey INTEGRATION_INSTALLED_VERSION=new ConfigKey( "integration.installed.version" );
	public static final ConfigKey INTEGRATION_HTML_FILE=new ConfigKey( "integration.html.file", "index.html" );
	public static final ConfigKey INTEGRATION_CONFIG_UPDATE=new ConfigKey( "integration.config.update" );
	/**
	 * Built from a ConfigKey, so save writes "1" to integration.config.update whenever this group
	 * holds entries, and clearUndo writes "0".
	 */
	public static final Undok U_INTEGRATION_CONFIG_UPDATE=new Undok( INTEGRATION_CONFIG_UPDATE );
}
