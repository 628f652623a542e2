/*
 * Connects the chat and game server to a PHP web site. It reads the plug's .ini properties,
 * imports URL and database settings from the site's own PHP config file, copies web files into the
 * site and runs the site-side jj_install.php script over HTTP. Installing records the installed
 * type, path, URL and version in the server config, regenerates jj_config.php from the current
 * settings and checks the site page for a marker comment. Uninstalling undoes these steps in an
 * order that still needs the installed path and URL. At login, createSession authorizes a user
 * through the site's jj.php script or through one MySQL query. Methods share state through the
 * server config object and the cached plug properties.
 */
package com.syretec.server.plugs.php;

import com.syretec.javux.misc.FileFuns;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.util.code.CodeBase64;
import com.syretec.javux.util.code.CodeHtml;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.StringCodec;
import com.syretec.jj.server.ParsedToken;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.JavuServer;
import com.syretec.server.config.ConfigKey;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.DatabaseFuns;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.integration.IntegrationFiles;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.config.RoomConfigLoader;
import com.syretec.server.ui.PageSetWizRooms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static com.syretec.javux.misc.StringFuns.notNull;
import static com.syretec.javux.misc.StringFuns.replaceAll;

/**
 * This Javu server internal plug is responsible for integration of javu services and
 * php sites. After turning on the integration, this plug provide window in web table for accessing
 * chat and game services.
 * This class is also responible for creating configuration php file with parameters.
 */
public class IntegrationPlugPhp implements IntegrationPlug, PhpConfigKeys {
	/**
	 * no authorization - anonymous user
	 */
	public static final int AUTH_NONE = 0;
	/**
	 * authorization with script call
	 */
	public static final int AUTH_SCRIPT = 1;
	/**
	 * authorization with single database query. MySQL specific.
	 */
	public static final int AUTH_DB = 2;

	/**
	 * Plug type that has no product-specific title or install script; the plug's page comes from
	 * the server config instead of the plug properties.
	 */
	public static final String TYPE_UNIV = "php-universal";

	// info keys
	private static final String INFO_COMPATIBILITY_TEST = "compatibility.test";
	/**
	 * Keys below are looked up in the plug's .ini file (see getPlugProps), not in the server
	 * config.
	 */
	private static final String INFO_CONFIG_FILE = "config.file";
	private static final String INFO_CONFIG_SITE_URL = "config.site.url";
	/**
	 * Holds a literal database type, while the neighbouring config.* keys hold regular expressions
	 * that are matched against lines of the site's config file.
	 */
	private static final String INFO_CONFIG_DB_TYPE_FIXED = "config.db.type.fixed";
	private static final String INFO_CONFIG_DB_TYPE = "config.db.type";
	private static final String INFO_CONFIG_DB_HOST = "config.db.host";
	private static final String INFO_CONFIG_DB_USER = "config.db.user";
	private static final String INFO_CONFIG_DB_PASS = "config.db.pass";
	private static final String INFO_CONFIG_DB_NAME = "config.db.name";
	private static final String INFO_CONFIG_DB_PREFIX = "config.db.prefix";
	/**
	 * When false, a line of the site's config file can feed at most one pattern, because the scan
	 * stops at the first pattern that matches that line.
	 */
	private static final String INFO_CONFIG_PATTERN_REPEAT = "config.pattern.repeat";
	private static final String INFO_CONFIG_DB_TYPE_MAP = "config.db.type.map";
	private static final String INFO_MAIN_DIR = "main.dir";
	private static final String INFO_PLUGIN_PAGE = "plugin.page";

	/**
	 * Pattern whose match marks the site's values as encoded; a per-value key "<name>.encoded"
	 * then names the encoding, and only base64 is decoded.
	 */
	private static final String INFO_CONFIG_ENCODED = "config.encoded";
	private static final String INFO_ENCODED = "encoded";
	private static final String INFO_ENC_BASE64 = "base64";

	/**
	 * Template of the user query; "##PREFIX##" in it is replaced by the table prefix found in the
	 * site's config.
	 */
	private static final String INFO_DB_USER_QUERY = "db.user.query";
	protected static final String INFO_TEXT_ENC_SCRIPT = "text.enc.script";
	protected static final String INFO_TEXT_ENC_DB = "text.enc.db";
	private static final String INFO_TEXT_DEC_HTML = "text.dec.html";

	/**
	 * Lower-cased base name; used as the plug id and compared with TYPE_UNIV.
	 */
	private final String type;
	private final String shortTitle;
	private final String longTitle;
	/**
	 * Base name exactly as given, used as the directory under "webinst" in the install tree.
	 */
	private final String installDir;
	
	/**
	 * Loaded on the first call to getPlugProps and reused afterwards.
	 */
	private PropTree propTree;
	/**
	 * this is owner server
	 */
	private final JavuServerInstance javuServer;

	/**
	 * Reads the page at phpUrl line by line and returns the charset from the first line that
	 * matches, as a whole, the meta content-type pattern. It returns null when no line matches or
	 * when the URL is malformed or unreadable (MalformedURLException is an IOException). The
	 * charset may be an empty string when nothing follows "charset=".
	 */
	public static String getSiteEncoding(String phpUrl) {
		String encoding= null;
		BufferedReader reader= null;
		Matcher findMatcher;
		String linedoc;
		try {
			final URL url= new URL(phpUrl);
			reader= new BufferedReader(new InputStreamReader(
					url.openStream()));
			// <meta http-equiv="content-type" content="text/html; charset=iso-8859-2" />
			findMatcher= Pattern.compile(".*<meta\\s.*http-equiv.*content-type.*charset=\\s*([a-zA-Z0-9\\-]*).*", 
							Pattern.CASE_INSENSITIVE).matcher("aaa");
			// The line is read before encoding is tested, so one more line is consumed after a
			// match, and the first match is kept.
			while((linedoc= reader.readLine())!=null && encoding==null) {
				findMatcher.reset(linedoc);
				if ( findMatcher.matches() ) {
					encoding= findMatcher.group(1);
				}
			}
			reader.close();
		} catch (IOException ex) {
			encoding= null;
		} finally {
			if (reader!=null) try { reader.close(); } catch (IOException ex) { }
		}
		return encoding;
	}

	/**
	 * Returns null when some line of the page contains the marker comment that resetConfig also
	 * writes as PAGE_JWD_MARK. Otherwise it returns a localized message for a missing marker, a
	 * malformed URL or an unreadable page.
	 */
	public static String checkSite(String phpUrl, Lang lang) {
		String err= null;
		try {
			final URL url= new URL(phpUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String linedoc;
			boolean match= false;
			while((linedoc= reader.readLine())!=null && !match) {
				if (linedoc.indexOf("<!-- -JAVU-WEB-DIRECTORY-PAGE- -->")!=-1 ) match= true;
			}
			reader.close();
			if (!match) err= lang.get("Wrong page content\n ??1", phpUrl);
		} catch (MalformedURLException ex) {
			err= lang.get("Malformed URL ??1", phpUrl);
		} catch (IOException ex) {
			err= lang.get("Can't open site ??1\nCorrect paths and check if your site is running now.", phpUrl);
		}
		return err;
	}

	/**
	 * Titles come from the base name without its first four characters. "--" turns into a space in
	 * the long title and ends the short title. For example, "php-Foo--Bar" gives a long title of
	 * "Foo Bar" and a short title of "Foo". Because the type is lower-cased before isUniversal
	 * runs, the universal type is recognised in any letter case.
	 */
	public IntegrationPlugPhp(JavuServerInstance javuServer, String baseName) {
		this.javuServer= javuServer;
		this.installDir= baseName;
		type= baseName.toLowerCase();
		if ( isUniversal() ) {
			longTitle= "";
			shortTitle= "";
		} else {
		longTitle= replaceAll(baseName.substring(4),"--"," ");
		int doubleDash= baseName.indexOf("--");
		shortTitle= (doubleDash== -1)? baseName.substring(4): baseName.substring(4, doubleDash);
		}
	}

	public String getPlugId() {
		return type;
	}

	public String getTypeTitle(Lang lang) {
		return isUniversal()? lang.get("Integration with PHP site") :
						lang.get("Integration with ??1", getLongName());
	}

	public boolean isUniversal() {
		return type.equals(TYPE_UNIV);
	}

	public String getShortTitle() {
		return shortTitle;
	}
	
	public String getLongName() {
		return longTitle;
	}

	/**
	 * Path is <start path>webinst/<installDir>/php-plugin-<type without its first four
	 * characters>.ini. For example, type "php-foo--bar" loads "php-plugin-foo--bar.ini".
	 */
	PropTree getPlugProps() {
		if (propTree == null) {
			String propPath = javuServer.getStartPath() + "webinst" + File.separator
					+ installDir + File.separator + "php-plugin-" + type.substring(4) +
					".ini";
			final PropTree tree= new PropTree();
			new PropTreeDocReader().load(propPath, tree);
			propTree= tree;
		}
		return propTree;
	}

	public boolean isUrlInConfig() {
		return getPlugProps().getString(INFO_CONFIG_SITE_URL)!=null; 
	}

	public String getDefaultConfigPath() {
		return getPlugProps().getString(INFO_CONFIG_FILE);
	}

	/**
	 * Joins the configured base path and the relative config path, turning '/' into the platform
	 * separator. It returns null if either setting is missing, and importConfig then returns
	 * false.
	 */
	public String getFullConfigPath() {
		final JavuServerConfig config= javuServer.getConfig();
		final String configBase= config.getString(INTEGRATION_PHP_BASE_PATH);
		final String configPath= config.getString(INTEGRATION_PHP_CONFIG);
		if ( configBase==null || configPath==null ) return null;
		return configBase + configPath.replace('/', File.separatorChar);
	}

	/**
	 * Fills server config keys from the site's PHP config file. Pattern nodes are compiled from
	 * the plug properties, and each line is then matched against every node that has no value yet.
	 * The last non-null capture group of a match becomes that node's value. Afterwards the values
	 * are cleaned and written to the config, and the user query is built with the table prefix. It
	 * returns false when no config path is set or the file can't be read.
	 */
	public boolean importConfig() {
		final JavuServerConfig config= javuServer.getConfig();
		// These two settings are written before the config file is opened, so they are set even
		// when the method returns false.
		config.setString(INTEGRATION_PHP_TEXT_DEC_HTML, getPlugProps().getString(INFO_TEXT_DEC_HTML));
		config.setString(INTEGRATION_PHP_TEXT_ENC, getPlugProps().getString(
					config.getInteger(INTEGRATION_PHP_AUTH)==AUTH_DB?
						INFO_TEXT_ENC_DB:
						INFO_TEXT_ENC_SCRIPT));
		// config name, JJ key name, is a pattern, compiled pattern, matcher, found value
		final ConfigNode[] conf= {
			new ConfigNode(INFO_CONFIG_SITE_URL, INTEGRATION_PHP_BASE_URL, true),
			new ConfigNode(INFO_CONFIG_DB_TYPE_FIXED, INTEGRATION_PHP_DB_TYPE, false),
			new ConfigNode(INFO_CONFIG_DB_TYPE, INTEGRATION_PHP_DB_TYPE, true),
			new ConfigNode(INFO_CONFIG_DB_HOST, INTEGRATION_PHP_DB_HOST, true),
			new ConfigNode(INFO_CONFIG_DB_USER, INTEGRATION_PHP_DB_USER, true),
			new ConfigNode(INFO_CONFIG_DB_PASS, INTEGRATION_PHP_DB_PASS, true),
			new ConfigNode(INFO_CONFIG_DB_NAME, INTEGRATION_PHP_DB_NAME, true),
			new ConfigNode(INFO_CONFIG_ENCODED, null, true),
			new ConfigNode(INFO_CONFIG_DB_PREFIX, null, true)
		};
		String linedoc;
		BufferedReader inFile= null;

		try {
			String configFile= getFullConfigPath();
			if ( configFile==null ) return false;
			inFile= new BufferedReader(
				new FileReader(configFile)
			);
			final boolean repeatPattern= getPlugProps().getBoolean(INFO_CONFIG_PATTERN_REPEAT);
			String patternOrValue;
			for(int i= 0; i<conf.length; ++i) {
				patternOrValue= getPlugProps().getString(conf[i].name);
				if ( patternOrValue!=null ) {
					// An invalid pattern leaves the matcher null, so that node never matches and
					// keeps a null value.
					if ( conf[i].isPattern ) {
						try {
							conf[i].pattern= Pattern.compile(patternOrValue, Pattern.CASE_INSENSITIVE);
							conf[i].matcher= conf[i].pattern.matcher("aaa");
						} catch( PatternSyntaxException ex) {
						}
					} else {
						// The fixed database type needs no file scan; once its value is set, the
						// scan skips it.
						conf[i].value= patternOrValue;
					}
				}
			}

			while( (linedoc= inFile.readLine())!=null ) {
				for(int i= 0; i<conf.length; ++i) {
					// A node stops matching once it has a value, so the first matching line in the
					// file wins for each node.
					if (conf[i].matcher!=null && conf[i].value==null) {
						conf[i].matcher.reset(linedoc);
						if ( conf[i].matcher.matches() ) {
							for(int group= 1; group<=conf[i].matcher.groupCount(); ++group) {
								if (conf[i].matcher.group(group)!=null) conf[i].value= conf[i].matcher.group(group);
							}
							if (!repeatPattern) break;
						}
					}
				}
			}
			inFile.close();

			// These positions depend on the array order above. The encoded and prefix nodes have
			// no config key, so they are only read here and never written to the config.
			ConfigNode encodedNode= conf[conf.length-2];
			ConfigNode prefixNode= conf[conf.length-1];
			// set found values in server config
			for(int i= 0; i<conf.length; ++i) {
				// Nodes are written in array order, so when two nodes share a key (both database
				// type nodes do), the later one sets the final value.
				if (conf[i].key==null) continue;
				if ( conf[i].value!=null ) {
					// if encoding is marked
					if ( encodedNode.value!=null ) {
						String enc;
						if ( (enc=getPlugProps().getString(conf[i].name+'.'+INFO_ENCODED))!=null ) {
							// values with an unknown encoding are not stored
							if (!enc.equals(INFO_ENC_BASE64)) continue;
							// The decoded bytes become a string in the platform default charset.
							conf[i].value= new String(CodeBase64.decode(conf[i].value));
						}
					}
					// Keys are compared by identity against the constant key objects.
					if (conf[i].key== INTEGRATION_PHP_BASE_URL) {
						if ( !conf[i].value.startsWith("http://") && !conf[i].value.startsWith("https://") ) conf[i].value= "http://"+conf[i].value;
						if ( !conf[i].value.endsWith("/") ) conf[i].value= conf[i].value+'/';
					} else if (conf[i].key==INTEGRATION_PHP_DB_TYPE) {
						conf[i].value= conf[i].value.toLowerCase();
						// The lower-cased type is looked up under "config.db.type.map.<type>" and
						// is kept when no mapping exists.
						conf[i].value= getPlugProps().getString(INFO_CONFIG_DB_TYPE_MAP+"."+conf[i].value, conf[i].value);
					}
				}
				config.setString(conf[i].key, conf[i].value);
			}

			String prefix= prefixNode.value;
			String dbQuery= getPlugProps().getString(INFO_DB_USER_QUERY, "");
			// Without a found prefix, the placeholder is removed from the query.
			if ( prefix==null ) prefix= "";
			dbQuery= replaceAll(dbQuery, "##PREFIX##", prefix);
			config.setString(INTEGRATION_PHP_DB_QUERY, dbQuery);
		} catch(IOException ex) {
			return false;
		} finally {
			if (inFile!=null) try { inFile.close(); } catch (IOException ex) { }
		}
		return true;
	}

	/**
	 * Web subdirectory inside the site that receives the common files; it is empty for the
	 * universal type or when the plug sets none.
	 */
	protected String getMainDir() {
		return isUniversal() ? "" : notNull(getPlugProps().getString(INFO_MAIN_DIR, ""));

	}
	public String getComptibility() {
		return isUniversal() ? null : getPlugProps().getString(INFO_COMPATIBILITY_TEST, null);
	}
	
	/**
	 * Returns null on success or an error message.
	 */
	public String updatePlugFiles() {
		return updatePlugFiles(false);
	}

	/**
	 * update all plug files responsible for displaying web table games and chat
	 * @param forUninstall is true when this call is made for uninstalling
	 * @return null or error message
	 */
	public String updatePlugFiles(boolean forUninstall) {
		final JavuServerConfig config= javuServer.getConfig();
		final String installedPhpBase= config.getString(INTEGRATION_INSTALLED_PHP_BASE_PATH);
		// With no recorded installed path this returns "", which installPlug treats as an error
		// because it is not null.
		if (installedPhpBase == null) return "";
		String err;
		final String startPath = javuServer.getStartPath();
		final String mainDir= getMainDir();
		final String webSubdir= mainDir.length()>0? mainDir+"/": mainDir;
		IntegrationFiles plugFiles= new IntegrationFiles();
		plugFiles.setSrcBase(startPath);
		plugFiles.setDestBase(installedPhpBase, false);
		// Applet resources are left out when uninstalling.
		if (!forUninstall) plugFiles.addAppletResources(javuServer, webSubdir);
		plugFiles.add("webinst/php-common/webdocs", mainDir, IntegrationFiles.NORMAL); // root
		// NOT_OVERWRITE keeps existing jj_config.php and jj_config2.php files. resetConfig
		// rewrites both after a successful update.
		plugFiles.add("webinst/php-common/webdocs/jj_config.php", webSubdir+"jj_config.php", IntegrationFiles.NOT_OVERWRITE);
		plugFiles.add("webinst/php-common/webdocs/jj_config2.php", webSubdir+"jj_config2.php", IntegrationFiles.NOT_OVERWRITE);
		plugFiles.add("webinst/"+installDir+"/webdocs", "", IntegrationFiles.NORMAL); // root
		if (isUniversal()) {
			final String page=config.getString(INTEGRATION_PHP_FILE);
			// The universal page is copied to the configured file name and, as the flags say, is
			// not overwritten and is kept if modified.
			plugFiles.add("webinst/"+installDir+"/webdocs/index.php", page, IntegrationFiles.NOT_OVERWRITE | IntegrationFiles.KEEP_MODIFIED);
		}
		// jj_install.php is left out of the installed set. callInstallScript copies it in only
		// while the script runs and then deletes it.
		plugFiles.remove("webinst/"+installDir+"/webdocs/"+webSubdir+"jj_install.php");
		err= plugFiles.updateJS(startPath);
		// Config is regenerated only when all files were updated.
		if (err==null) resetConfig();
		return err;
	}

	/**
	 * A missing installed version makes the plug reinstall itself. Because installPlug already
	 * updates the files, they are updated twice in that case.
	 */
	public void onStartServer() {
		if (javuServer.getConfig().getString(ServerConfigKeys.INTEGRATION_INSTALLED_VERSION)==null) {
			uninstallPlug();
			installPlug(javuServer.getUi().getLang());
		}
		updatePlugFiles();
	}

	public String getSiteURL() {
		JavuServerConfig config= javuServer.getConfig();
		return notNull(config.getString(INTEGRATION_PHP_BASE_URL)) + getPage();
	}

	/**
	 * For non-universal plugs the page name comes from the "plugin.page" property, or "" when it
	 * is missing.
	 */
	private String getPage() {
		return isUniversal() ? javuServer.getConfig().getString(INTEGRATION_PHP_FILE) :
			notNull(getPlugProps().getString(INFO_PLUGIN_PAGE));
	}

	/**
	 * Order matters here. The installed path and URL must be saved before updatePlugFiles,
	 * resetConfig and callInstallScript, because those read the installed keys. Each failure rolls
	 * back. When the file update or the install script fails, no uninstall script is run. A failed
	 * site check does run the uninstall script, because installation has already completed on the
	 * site by then.
	 */
	public String installPlug(Lang lang) {
		final JavuServerConfig config= javuServer.getConfig();
		config.setString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE, type);
		config.setString(INTEGRATION_INSTALLED_PHP_BASE_PATH,
							config.getString(INTEGRATION_PHP_BASE_PATH));
		config.setString(INTEGRATION_INSTALLED_PHP_BASE_URL,
							config.getString(INTEGRATION_PHP_BASE_URL));
		config.setString(ServerConfigKeys.INTEGRATION_INSTALLED_VERSION, JavuServer.APP_VERSION);
		config.save();
		String err;
		if ((err= updatePlugFiles())!=null) {
			uninstallPlug(false);
			return lang.get("Can't save file:\n??1", err);
		}
		// use the site's own encoding when it can be detected
		String charset= getSiteEncoding(notNull(config.getString(INTEGRATION_PHP_BASE_URL)));
		// Falls back to the plug's page when the base URL gives no charset.
		if (charset==null) charset= getSiteEncoding(getSiteURL());
		if (charset!=null) {
			config.setString(INTEGRATION_PHP_CHARSET, charset.toUpperCase());
			config.save();
		}
		// Called again so jj_config.php is written in the charset just detected; the call inside
		// updatePlugFiles ran before it was known.
		resetConfig();
		if ((err= callInstallScript(lang, true))!=null) {
			uninstallPlug(false);
			return err;
		}
		// check the site once more if the first check failed
		if ((err=checkSite(getSiteURL(), lang)) !=null ) err=checkSite(getSiteURL(), lang);
		if (err!=null) {
			uninstallPlug(true);
			return err;
		}
		return null;
	}
	
	public String uninstallPlug() {
		return uninstallPlug(true);
	}
	/**
	 * When removeScript is true, files are updated in uninstall mode and the uninstall script is
	 * run, with its result ignored. Both need the installed path and URL, so they run before those
	 * keys are cleared. This method always returns null.
	 */
	protected String uninstallPlug(boolean removeScript) {
		if (removeScript) {
			updatePlugFiles(true);
			callInstallScript(javuServer.getUi().getLang(), false);
		}
		IntegrationFiles.removeInstalledFiles(javuServer.getStartPath());
		final JavuServerConfig config= javuServer.getConfig();
		config.setString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE, null);
		config.setString(ServerConfigKeys.INTEGRATION_INSTALLED_VERSION, null);
		config.setString(INTEGRATION_INSTALLED_PHP_BASE_PATH, null);
		config.setString(INTEGRATION_INSTALLED_PHP_BASE_URL, null);
		config.save();
		return null;
	}

	/**
	 * Clears the site connection and database settings in memory only; nothing here saves the
	 * config.
	 */
	public void cleanConfig() {
		final JavuServerConfig config= javuServer.getConfig();
		config.setString(INTEGRATION_PHP_CONFIG, null);
		config.setString(INTEGRATION_PHP_BASE_URL, null);
		config.setString(INTEGRATION_PHP_CHARSET, null);
		config.setString(INTEGRATION_PHP_AUTH, null);
		config.setString(INTEGRATION_PHP_DB_HOST, null);
		config.setString(INTEGRATION_PHP_DB_NAME, null);
		config.setString(INTEGRATION_PHP_DB_PASS, null);
		config.setString(INTEGRATION_PHP_DB_TYPE, null);
		config.setString(INTEGRATION_PHP_DB_USER, null);
	}

	/**
	 * Copies jj_install.php from the install tree into the installed site, requests it with
	 * action=install or action=uninstall, and reads the whole reply with lines joined by '\n'. The
	 * call succeeds only if the reply starts with "done". An empty reply reads as "no server
	 * response". The copied script is deleted after the call whatever the outcome, but not when
	 * the copy itself fails. It returns null for the universal type or on success.
	 */
	private String callInstallScript(Lang lang, boolean install) {
		if (isUniversal()) return null;
		final JavuServerConfig config= javuServer.getConfig();
		final String mainDir= getMainDir();
		final String webSubdir= mainDir.length()>0? mainDir+"/": mainDir;
		final String sourceName= javuServer.getStartPath()+"webinst/"+installDir+"/webdocs/"+
					webSubdir+"jj_install.php";
		final String removedName= notNull(config.getString(INTEGRATION_INSTALLED_PHP_BASE_PATH)) +
					webSubdir+"jj_install.php";
		final String localPath= sourceName.replace('/', File.separatorChar);
		final String localRemoved= removedName.replace('/', File.separatorChar);
		final String absPath= notNull(config.getString(INTEGRATION_INSTALLED_PHP_BASE_URL)) + webSubdir +
					"jj_install.php?action=" + (install? "install": "uninstall");
		if (!FileFuns.copyFile(localPath, localRemoved)) return lang.get("Can't create file:\n??1",
				localRemoved);
		String imsg= null; // install message, reply from install script
		try {
			final URL url= new URL(absPath);
			final BufferedReader reader= new BufferedReader(new InputStreamReader(
					url.openStream()));
			String memo, linedoc= null;
			boolean first= true;
			while((memo=reader.readLine())!=null) {
				linedoc= (first)? memo: linedoc+ '\n' + memo;
				first= false;
			}
			reader.close();
			linedoc= linedoc!=null? linedoc: "no server response";
			if (!linedoc.startsWith("done")) {
				imsg= lang.get("Install script jj_install.php for ??1 failed with code:\n??2", getShortTitle(), linedoc);
			}
		} catch (MalformedURLException ex) {
			imsg= lang.get("Malformed script URL:\n??1", absPath);
		} catch (IOException ex) {
			imsg= lang.get("Can't open script:\n??1\nCorrect paths and check if your ??2 site is running now.", absPath, getShortTitle());
		}
		new File(localRemoved).delete();
		return imsg;
	}

	/* writes jj_config.php with the current server settings */
	public void resetConfig() {
		final JavuServerConfig config= javuServer.getConfig();
		final String mainDir= getMainDir();
		String webDir= notNull(config.getString(INTEGRATION_INSTALLED_PHP_BASE_PATH));
		if (mainDir.length()>0) webDir= webDir+mainDir+File.separator;
		final String nameNew= webDir+"jj_config2.php";
		String nameReplace= webDir+"jj_config3.php";
		final String nameConfig= webDir+"jj_config.php";

		FileOutputStream fos;
		try {
			fos= new FileOutputStream(nameReplace);
		} catch(FileNotFoundException ex) {
			return;
		}
		OutputStreamWriter osw;
		try {
			// An unsupported charset name falls back to the platform default encoding.
			osw= new OutputStreamWriter(fos, config.getString(INTEGRATION_PHP_CHARSET));
		} catch (UnsupportedEncodingException ex) {
			osw= new OutputStreamWriter(fos);
		}
		PrintWriter pw= new PrintWriter(osw);
		Lang lang= javuServer.getUi().getLang();
		pw.println("<?php");
			pw.println("function jj_getConfigImpl()");
			pw.println("{");
			pw.println("   $c= array();");
			addConfLine(pw, "conf_begin", "1");
			addConfLine(pw, "text_10", lang.get("Games & Chat"));
			addConfLine(pw, "text_30", lang.get("Games & Chat server is currently turned off."));
			addConfLine(pw, "text_50", lang.get("Open web admin"));

			addConfLine(pw, "PAGE_JWD_MARK", "<!-- -JAVU-WEB-DIRECTORY-PAGE- -->");
			addConfLine(pw, "serverId", javuServer.jjtpServer.getServerSecret());
			addConfLine(pw, "keyB92", javuServer.jjtpServer.getJwdHost());
			addConfLine(pw, "adminLink", javuServer.getWebAdminURL());

			String dirslash= mainDir;
			if (dirslash.length()>0) dirslash+= "/";
			// dirslash is used to generate other values
			String baseUrl= notNull(config.getString(INTEGRATION_INSTALLED_PHP_BASE_URL))+dirslash;
			int rootUrlAt= baseUrl.indexOf('/', 8);
			String rootUrl= rootUrlAt==-1? baseUrl: baseUrl.substring(0, rootUrlAt+1);
			String fullRootPath= rootUrlAt==-1 ? "/jars/" : baseUrl.substring(rootUrlAt)+"jars/";
			addConfLine(pw, "docBase", getSiteURL());
			addConfLine(pw, "codeBase", rootUrl);
			addConfLine(pw, "javuBase", baseUrl);
			addConfLine(pw, "jarpath", fullRootPath);

			addConfLine(pw, config, ServerConfigKeys.SERVER_LANGUAGE);
			addConfLine(pw, config, JjtpConfigKeys.jwdAuthShare);
			addConfLine(pw, config, JjtpConfigKeys.jwdAuthGuests);
			addConfLine(pw, config, JjtpConfigKeys.jwdAuthLocal);
			addConfLine(pw, config, JjtpConfigKeys.roomGameChatGuests);
			addConfLine(pw, config, JjtpConfigKeys.roomAppletWidth);
			addConfLine(pw, config, JjtpConfigKeys.roomAppletHeight);
			addConfLine(pw, config, JjtpConfigKeys.roomAppletTabs);
			addConfLine(pw, config, JjtpConfigKeys.roomAppletEmots);
			// the page hands the port on to the applets, as the HTML page does
			addConfLine(pw, config, JjtpConfigKeys.jjtpPort);

			String defaultRoom= config.getString(JjtpConfigKeys.roomDefault);
			// A configured default room whose id key is not set is dropped, so the first
			// configured room below takes its place.
			if (defaultRoom!=null && config.getString(RoomConfigLoader.roomIdKey(defaultRoom))==null ) defaultRoom= null;
			// Only room1 to room10 are written; rooms without an id key are skipped.
			for(int i= 0; i<10; ++i) {
				String cr, // current room in config
					roomNr= String.valueOf(i+1);
				cr= "room"+roomNr;
				if (config.getString(RoomConfigLoader.roomIdKey(cr))==null ) continue;
				if ( defaultRoom==null ) defaultRoom= cr;
				addConfLine(pw, config, RoomConfigLoader.roomIdKey(cr));
				addConfLine(pw, config, RoomConfigLoader.roomTypeKey(cr));
				addConfLine(pw, config, RoomConfigLoader.roomSkinKey(cr));
				addConfLine(pw, "room_"+cr+"_desc", PageSetWizRooms.getRoomDesc(lang, config.getString(RoomConfigLoader.roomTypeKey(cr))));
			}
			addConfLine(pw, "room_default", defaultRoom);
			addConfLine(pw, "conf_end", "1");

			pw.println("   return $c;");
			pw.println("}");
		pw.println("?>");
		pw.close();
		File file= new File(nameConfig);
		File fileConfig2= new File(nameNew);
		File fileConfig3= new File(nameReplace);
		fileConfig2.delete();
		FileFuns.copyFile(nameReplace, nameNew);
		// Up to ten attempts, 200 ms apart, to delete jj_config.php and rename the new file onto
		// it; an interrupt ends the attempts early.
		for(int i= 0; i<10; ++i) {
			file.delete();
			if (!file.exists() && fileConfig3.renameTo(file) ) return;
			try {
				synchronized(this) {
					this.wait(200);
				}
			} catch(InterruptedException ex) {
				return;
			}
		}
		// can't write config
	}

	/**
	 * The config key's dots become underscores in the PHP array key, so "a.b.c" becomes "a_b_c".
	 */
	private void addConfLine(PrintWriter pw, JavuServerConfig config, ConfigKey key) {
		addConfLine(pw, key.key.replace('.','_'), config.getString(key));
	}

	private static void addConfLine(PrintWriter pw, String key, String value) {
		if (value!= null) {
			// Backslashes and single quotes are escaped, so the value stays inside a PHP single-quoted
			// literal. A null value is written as PHP null rather than an empty string.
			pw.println("   $c['"+key+"']= '"+replaceAll(replaceAll(value,"\\","\\\\"),"'","\\'")+"';");
		} else {
			pw.println("   $c['"+key+"']= null;");
		}
	}

	/**
	 * Returns a ParsedToken for the user, or null when authorization is off, fails or finds no
	 * row. The script mode asks the site's jj.php with a nonce-linked field and decodes its keyF5
	 * reply. The database mode runs the imported query and builds the token from its first row.
	 * Afterwards the name is dropped or HTML-decoded according to the config.
	 */
	public ParsedToken createSession(String userName, String password, boolean siteAuthorized) {
		final JavuServerConfig config= javuServer.getConfig();
		ParsedToken user= null;
		String encoding= config.getString(INTEGRATION_PHP_TEXT_ENC);
		// "[page]" uses the site charset. "[page-iso]" uses it only when it starts with "ISO", and
		// otherwise no re-encoding is done.
		if ("[page]".equals(encoding)) {
			encoding= config.getString(INTEGRATION_PHP_CHARSET);
		}
		if ("[page-iso]".equals(encoding)) {
			encoding= config.getString(INTEGRATION_PHP_CHARSET);
			if ( encoding==null || !encoding.startsWith("ISO") ) {
				encoding= null;
			}
		}
		final int authType= config.getInteger(INTEGRATION_PHP_AUTH);
		if (authType==AUTH_NONE) return null;
		if (authType==AUTH_SCRIPT) {
			final String nonce= TokenCodec.randomNonce();
			final String keyF4= TokenCodec.buildLinkedField(userName, nonce, password);
			final String mainDir= getMainDir();
			final String webSubdir= mainDir.length()>0? mainDir+"/": mainDir;
			final String resultUrl= notNull(config.getString(INTEGRATION_INSTALLED_PHP_BASE_URL)) +
					webSubdir+"jj.php?keyF4="+keyF4;
			final String siteAuthUrl= siteAuthorized? resultUrl+"&siteAuthorized=1": resultUrl;

			try {
				final URL url= new URL(siteAuthUrl);
				// The reply is parsed as a property tree; keyF5, keyF51 and keyF52 are handed to
				// parseCompositeToken together with the same nonce.
				final PropTree tree= new PropTreeDocReader().load(url.openStream(), null);
				if (tree!=null) user= TokenCodec.parseCompositeToken(userName, nonce, tree.getString("keyF5", ""),
						tree.getString("keyF51"), tree.getString("keyF52"), encoding);
			} catch(IOException ex) {
				javuServer.getLog().errorPrintln("Can't authorize PHP user "+ex.getMessage());
			}
		} else {
			Connection conn= null; PreparedStatement stmt= null;
			final String strConnectMin= "jdbc:mysql://"+
					config.getString(INTEGRATION_PHP_DB_HOST)+'/'+
					config.getString(INTEGRATION_PHP_DB_NAME)+
					"?user="+config.getString(INTEGRATION_PHP_DB_USER)+
					"&useUnicode=true&characterEncoding=UTF8";
			// The password is appended only to the complete connection string.
			final String strConnectComplete= strConnectMin +
					"&password="+config.getString(INTEGRATION_PHP_DB_PASS);
			try {
				DatabaseFuns.isDriver(config.getString(ServerConfigKeys.DATA_MYSQL_DRIVER));
				conn= DriverManager.getConnection(strConnectComplete);
				final String qu= config.getString(INTEGRATION_PHP_DB_QUERY);
				stmt= conn.prepareStatement(qu);
				// every ? placeholder in the query is bound to the site's user id, which the
				// server passes as the second argument (the first is the shared key)
				int paramCount= 0;
				// The count includes every '?' in the query text.
				for (int at= qu.indexOf('?'); at!=-1; at= qu.indexOf('?', at+1)) ++paramCount;
				if (paramCount>0) stmt.setString(1, password);
				for (int p= 2; p<=paramCount; ++p) stmt.setString(p, password);
				ResultSet rs= stmt.executeQuery();
				// Only the first row is used. Column 1 is the site id. An optional column 2 is the
				// name, re-read from StringCodec.toBytes in the text encoding. Columns 3 and 4 are
				// read only when at least four columns exist.
				while( rs.next() ) {
					String sql_id= rs.getString(1);
					String sql_userName= null;
					int colCount= rs.getMetaData().getColumnCount();
					if ( colCount>1 ) {
						sql_userName= rs.getString(2);
						if ( sql_userName!=null && encoding!=null ) {
							try {
								sql_userName= new String(StringCodec.toBytes(sql_userName), encoding);
							} catch(UnsupportedEncodingException ex) { }
						}
					}
					user= new ParsedToken();
					user.type= "a";
					// The payload is derived from the site id and the server secret, not stored as
					// given.
					user.payload= StringCodec.md5OfConcat(sql_id, javuServer.jjtpServer.getServerSecret());
					user.plainText= sql_userName;
					if ( colCount>3 ) {
						user.type= rs.getString(3);
						user.extra= rs.getString(4);
					}
					break;
				}
				stmt.close();
				conn.close();
			} catch(SQLException ex) {
				javuServer.getLog().errorPrintln("Can't authorize PHP user "+ex.getMessage());
			} finally {
				try { if (stmt!=null) stmt.close(); } catch(SQLException ex) { }
				try { if (conn!=null) conn.close(); } catch(SQLException ex) { }
			}
		}
		if ( user!=null && !config.getBoolean(INTEGRATION_PHP_IMPORT_NAME) ) {
			user.plainText= null; // un-set this field
		}
		if ( user!=null && user.plainText!=null ) {
			// Decoding runs the configured number of times. For example, 2 turns "&amp;amp;" into
			// "&".
			final int loops= config.getInteger(INTEGRATION_PHP_TEXT_DEC_HTML);
			for(int i= 0; i<loops; ++i) user.plainText= CodeHtml.decode(user.plainText);
			// an empty name counts as no name
			if (user.plainText.length()==0) user.plainText= null;
		}
		return user;
	}

	/**
	 * One value to import from the site's config file. The name is its plug-property key and the
	 * key is the server config key, which is null for read-only nodes. The value stays null until
	 * a fixed value or the first matching line provides one.
	 */
	protected class ConfigNode {
		String name;
		ConfigKey key;
		boolean isPattern;
		Pattern pattern;
		Matcher matcher;
		String value;
		public ConfigNode(String name, ConfigKey key,
							boolean isPattern) {
			this.name= name;
			this.key= key;
			this.isPattern= isPattern;
		}
	}
}
