package com.syretec.server.plugs.php;

import com.syretec.server.config.ConfigKey;
import com.syretec.server.config.ServerConfigKeys;

/**
 * List of keys for configuration file
 */
public interface PhpConfigKeys extends ServerConfigKeys {

    /**
     * The settings page always stores this with a trailing file separator.
     */
    public static final ConfigKey INTEGRATION_PHP_BASE_PATH =
            new ConfigKey("integration.php.base.path"); // path to create site files
    /**
     * Stored without the file name, which the page strips from the entered URL.
     */
    public static final ConfigKey INTEGRATION_PHP_BASE_URL =
            new ConfigKey("integration.php.base.url"); // URL of created site files
    /**
     * These copies keep the values in force at installation, so editing the keys above does not
     * change them.
     */
    public static final ConfigKey INTEGRATION_INSTALLED_PHP_BASE_PATH =
            new ConfigKey("integration.installed.php.base.path", null, U_RESTART); // integration.php.base.path at the moment of plug installation
    public static final ConfigKey INTEGRATION_INSTALLED_PHP_BASE_URL =
            new ConfigKey("integration.installed.php.base.url", null, U_RESTART); // integration.php.base.url -- " --
    public static final ConfigKey INTEGRATION_PHP_CONFIG =
            new ConfigKey("integration.php.config"); // configuration for PHP

    /**
     * The page requires the entered URL to end with this name.
     */
    public static final ConfigKey INTEGRATION_PHP_FILE =
            new ConfigKey("integration.php.file", "javugames.php"); // file to create in base path

    /**
     * The page's charset combo also offers an empty entry.
     */
    public static final ConfigKey INTEGRATION_PHP_CHARSET =
            new ConfigKey("integration.php.charset", "UTF-8"); // charset for code page

    /**
     * A string default, which the setup wizard replaces with 0.
     */
    public static final ConfigKey INTEGRATION_PHP_AUTH =
            new ConfigKey("integration.php.auth", "1"); // authentication mode

    public static final ConfigKey INTEGRATION_PHP_DB_TYPE =
            new ConfigKey("integration.php.db.type"); // database type

    public static final ConfigKey INTEGRATION_PHP_DB_HOST =
            new ConfigKey("integration.php.db.host"); // address:port

    public static final ConfigKey INTEGRATION_PHP_DB_USER =
            new ConfigKey("integration.php.db.user"); // user

    public static final ConfigKey INTEGRATION_PHP_DB_PASS =
            new ConfigKey("integration.php.db.pass"); // password

    public static final ConfigKey INTEGRATION_PHP_DB_NAME =
            new ConfigKey("integration.php.db.name"); // database name

    /**
     * The single "?" takes the user id. The default query selects the password column before the
     * name column.
     */
    public static final ConfigKey INTEGRATION_PHP_DB_QUERY =
            new ConfigKey("integration.php.db.query",
            "SELECT md5_password, user_name FROM users WHERE user_id=?"); // query that returns true password and nick name

    public static final ConfigKey INTEGRATION_PHP_IMPORT_NAME =
            new ConfigKey("integration.php.import.name", "0"); // import user name from DB? 0=no, 1=yes

    public static final ConfigKey INTEGRATION_PHP_TEXT_ENC =
            new ConfigKey("integration.php.text.enc");

    public static final ConfigKey INTEGRATION_PHP_TEXT_DEC_HTML =
            new ConfigKey("integration.php.text.dec.html");

}
