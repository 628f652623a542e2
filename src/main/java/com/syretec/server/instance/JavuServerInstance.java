/*
 * Builds and drives one server process. The constructor parses command-line options, resolves the
 * base path, loads the configuration, chains the log wrappers, and creates the UI, the HTTP
 * server, the JJTP server and a standalone HTML integration plug. runServer then does one of three
 * things: it forwards an admin command to a running instance, it opens a browser page, or it loads
 * plugins, shows the GUI or tray and calls startServer. startServer puts fresh server objects into
 * the public fields on every call, which is why fastRestart is simply fastShutdown followed by
 * startServer.
 */
package com.syretec.server.instance;

import com.syretec.javux.desktop.JavuDesktop;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.util.MainParams;
import com.syretec.javux.util.log.JavuCountLog;
import com.syretec.javux.util.log.JavuLog;
import com.syretec.javux.util.log.JavuLogMulticaster;
import com.syretec.javux.util.log.JavuRandomAccessLog;
import com.syretec.javux.util.log.JavuTimeLog;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.http.HttpServer;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.integration.IntegrationPlugHtmlStandalone;
import com.syretec.server.chatroom.AdminCommandSender;
import com.syretec.server.chatroom.JjtpServer;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.ui.ServerUI;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class JavuServerInstance implements JjtpConfigKeys
{
private ServerUI ui;
private String logFile;
/**
 * Integration plugs in insertion order; getIntegrator(String) returns the first with a matching
 * id.
 */
private Vector installPlugs;
private final MainParams params;
private final String basePath;
private final JavuLog log;
private final JavuRandomAccessLog serverLog;
private final JavuServerConfig config;
public static final String CONFIG_FILE_NAME="javuserver.ini";

/**
 * Replaced on every startServer call, so a reference kept across a restart points at a stopped
 * server.
 */
public JjtpServer jjtpServer;
public HttpServer httpServer;

public ServerUI getUi() { return ui; }
public JavuServerConfig getConfig() { return config; }
public String getBasePath() { return basePath; }
public String getStartPath() { return basePath; }
public MainParams getParams() { return params; }
public JavuLog getLog() { return log; }
public JavuRandomAccessLog getServerLog() { return serverLog; }
public String getLogFile() { return logFile; }

public JavuServerInstance(String[] args,String defBasePath,String startMsg)
{
String basePath;


// Flag options come first and options that take a value second, each list separated by semicolons.
MainParams params=new MainParams(
	"debug;gui;nogui;action-shutdown;action-webadmin;action-webpage;action-gui",
	"base-path;config;log-file;log-level;log-file-level;debug-version;browser");

params.procArgs(args);
JavuDesktop.debugBrowser=params.getOption("browser",null);

basePath=params.getOption("base-path",defBasePath);
if (basePath==null) basePath=defBasePath;
// A trailing separator is needed because file names are appended directly, e.g. "/opt/srv" becomes
// "/opt/srv/" and the config path becomes "/opt/srv/javuserver.ini".
if (!basePath.endsWith(File.separator))
	basePath=basePath+File.separator;

JavuServerConfig config=new JavuServerConfig(
	params.getOption("config",basePath+CONFIG_FILE_NAME));

// A command-line log-level overrides the configured one, and --debug later forces level 10 over
// both.
int logLevel=params.getOptionInt("log-level",
	config.getInteger(ServerConfigKeys.LOG_LEVEL));

String logFile=null;
// Any of the four action flags selects LOG_FILE_ACTION instead of LOG_FILE, and --log-file
// overrides either; the name is resolved under basePath.
if (params.isSet("action-shutdown") || params.isSet("action-gui")
	|| params.isSet("action-webadmin") || params.isSet("action-webpage"))
{
	logFile=config.getString(ServerConfigKeys.LOG_FILE_ACTION);
} else
{
	logFile=config.getString(ServerConfigKeys.LOG_FILE);
}
logFile=params.getOption("log-file",logFile);
JavuLog log;
if (params.isSet("debug")) logLevel=10;

log=new JavuLog(logLevel);
JavuRandomAccessLog serverLog=null;
// If the log file cannot be opened, logging continues through the plain JavuLog only and serverLog
// stays null.
try
{
	serverLog=new JavuRandomAccessLog(basePath+logFile,logLevel);
	log=new JavuLogMulticaster(serverLog,log);
} catch(IOException e)
{ }
// Wrapping order is file-plus-base multicast, then counting, then optional time stamps, so every
// println goes through the outermost wrapper.
log=new JavuCountLog(log);
int timeStamp=config.getInteger(ServerConfigKeys.LOG_TIME_STAMP);
if (timeStamp>0) log=new JavuTimeLog(log,timeStamp);

log.println(startMsg);
log.debugPrintln("base path "+basePath);

// Fields are set before ServerUI and the servers are built, because those receive this and read it
// through the getters.
this.config=config;
this.log=log;
this.serverLog=serverLog;
this.basePath=basePath;
this.params=params;
this.logFile=logFile;
ui=new ServerUI(this);
if (serverLog!=null) serverLog.setListener(ui);
	
// These first instances let isReady and isClosed work before startServer replaces them.
httpServer=new HttpServer(this);
jjtpServer=new JjtpServer(this);

installPlugs=new Vector();
addIntegrationPlug(new IntegrationPlugHtmlStandalone(this));
}

public void runServer()
{
boolean shutdownAction=getParams().isSet("action-shutdown");
boolean guiAction=getParams().isSet("action-gui");
boolean webAdminAction=getParams().isSet("action-webadmin");
boolean webpageAction=getParams().isSet("action-webpage");

// Plugins load for a normal start and for action-webpage, but not for the shutdown, gui or
// webadmin actions.
if (!shutdownAction && !guiAction && !webAdminAction)
{
	// load plugins declared in javuserver.plugin.ini resources
	ClassLoader cl=JavuServerInstance.class.getClassLoader();
	
    try
	{
		// Each javuserver.plugin.ini found by the class loader names a class whose static
		// initPlugin(JavuServerInstance) is called; an IOException while listing them stops the
		// scan.
		Enumeration e=cl.getResources("javuserver.plugin.ini");
		while(e.hasMoreElements())
		{
			URL u=(URL) e.nextElement();
			PropTreeDocReader r=new PropTreeDocReader();
			String cli=r.load(u.openStream(),null).getString("javuserver.plugin");
			if (cli==null) continue;
			try
			{
				Class clz=cl.loadClass(cli);
				if (clz==null) continue;
				Method m=clz.getMethod("initPlugin",
					new Class[] { JavuServerInstance.class });
				if (m==null) continue;
				// The null target requires a static initPlugin, and any failure to load or invoke
				// a plugin skips only that plugin.
				m.invoke(null,new Object[] {this});
			} catch(Exception e2)
			{
				
			}
		}
	} catch(IOException e)
	{
		
	}
}
// The shutdown hook is registered only for a plain server start.
if (!shutdownAction && !guiAction && !webAdminAction && !webpageAction)
	Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
if (shutdownAction)
{
	// Sends the named admin command together with ADMIN_KEY_A4 to the configured JJTP port.
	new AdminCommandSender(log,
		config.getString(ServerConfigKeys.ADMIN_KEY_A4),
		config.getInteger(JjtpConfigKeys.jjtpPort),"shutdown").run();
} else if (guiAction)
{
	new AdminCommandSender(log,
		config.getString(ServerConfigKeys.ADMIN_KEY_A4),
		config.getInteger(JjtpConfigKeys.jjtpPort),"gui").run();
} else if (webAdminAction)
{
	openWebAdmin();
} else if (webpageAction)
{
	openWebpage();
} else
{
	boolean runConfig=config.getBoolean(ServerConfigKeys.UI_RUN_WIZARD);
	// && binds tighter than ||, so --gui always forces the GUI while --nogui only cancels the
	// configured default.
	boolean runGui=config.getBoolean(ServerConfigKeys.UI_START_GUI) &&
		!getParams().isSet("nogui") || getParams().isSet("gui");
	// If showGUI fails, runGui becomes false and the tray is shown instead.
	if (runGui) runGui=ui.showGUI();
	if (!runGui) ui.showTray();
	// The server is not started here only when the wizard is enabled and the GUI is up.
	if (runConfig==false || runGui==false)
	{
		startServer();
	}
}
}

public void startServer()
{
// Clears the pending-restart undo entry and saves the config before the servers start.
config.clearUndo(ServerConfigKeys.U_RESTART);
config.save();
HttpServer httpServer=new HttpServer(this);
JjtpServer jjtpServer=new JjtpServer(this);
this.httpServer=httpServer;
this.jjtpServer=jjtpServer;

boolean runConfig=config.getBoolean(ServerConfigKeys.UI_RUN_WIZARD);
// With HTTP enabled, an HTTP start failure returns at once and JJTP is never started.
if (config.getBoolean(ServerConfigKeys.HTTP_ON))
{
	httpServer.startServer();
	if (!httpServer.isReady()) return;
}
// Without an admin key, or while the wizard is enabled, JJTP stays stopped and only HTTP serves.
if (!jjtpServer.isAdminKeySet())
{
	getLog().println();
	getLog().println();
	getLog().println("configure server and restart");
} else if (!runConfig)
{
	jjtpServer.startServer(this);
	if (!jjtpServer.isReady())
	{
		// A JJTP failure also stops HTTP, so neither server is left running alone.
		httpServer.fastShutdown();
		return;
	}
}
if (httpServer.isReady())
{
	int httpPort=httpServer.serverSocket.getLocalPort();
	// The port suffix is omitted for 80; for example, 8080 gives ":8080".
	String httpPortStr=httpPort!=80?":"+httpPort:"";
	String startStr=" open one of the following addresses:";
	if (runConfig)
		getLog().println("To run config wizard"+startStr);
	else
		getLog().println("To open admin panel"+startStr);
	try
	{
		Enumeration ifaces=NetworkInterface.getNetworkInterfaces();
		while(ifaces.hasMoreElements())
		{
			NetworkInterface iface=(NetworkInterface) ifaces.nextElement();
			Enumeration addrs=iface.getInetAddresses();
			while(addrs.hasMoreElements())
			{
				InetAddress addr=(InetAddress) addrs.nextElement();
				// Only IPv4 addresses are listed, each printed twice: by host name and by numeric
				// address.
				if (addr instanceof Inet6Address) continue;
				getLog().println("   http://"+addr.getHostName()+httpPortStr+"/admin2/");
				getLog().println("   http://"+addr.getHostAddress()+httpPortStr+"/admin2/");
			}
		}
	} catch(SocketException e) { }
}
getLog().println("press Ctrl+C to fast shutdown.");
}

/**
 * Stops JJTP and then HTTP, clears the restart undo entry and saves the config, then calls
 * showWarningLogin(0).
 */
public void fastShutdown()
{
jjtpServer.fastShutdown();
httpServer.fastShutdown();
config.clearUndo(ServerConfigKeys.U_RESTART);
config.save();
getUi().showWarningLogin(0);
}

public void fastRestart()
{
fastShutdown();
startServer();
}

/**
 * True only when both servers are CLOSED.
 */
public boolean isClosed()
{
return jjtpServer.isClosed() && httpServer.isClosed();
}
            
/**
 * Each server must be READY or CLOSED, and at least one must be READY; for example, HTTP ready
 * with JJTP closed gives true, while both closed gives false.
 */
public boolean isReady()
{
return (jjtpServer.isReady() || jjtpServer.isClosed()) &&
	(httpServer.isReady() || httpServer.isClosed()) &&
	(jjtpServer.isReady() || httpServer.isReady());
}

/**
 * Returns the site URL of the installed integration plug, or null when no plug matches.
 */
public String getWebpage()
{
IntegrationPlug pl=getIntegrator(true);
if (pl!=null) return pl.getSiteURL();
return null;
}

public void openWebpage()
{
String url=getWebpage();
if (url!=null) JavuDesktop.the().openBrowserLater(url);
}

public void openWebAdmin()
{
String url="http://127.0.0.1";
int httpPort=config.getInteger(ServerConfigKeys.HTTP_PORT);
if (httpPort!=80) url+=":"+httpPort;
JavuDesktop.the().openBrowserLater(url+"/admin2/"+"amp_server");
}

/**
 * Unlike openWebAdmin, takes the host and port from the current HttpServer.
 */
public String getWebAdminURL()
{
String url="http://"+httpServer.findHttpHostOrLoopback();
int httpPort=httpServer.findHttpPort();
if (httpPort!=80) url+=":"+httpPort;
return url+"/admin2/"+"amp_server";
}

/**
 * Picks instrukcja.html for a Polish default locale and manual.html otherwise, both under the base
 * path; topic does not change the result.
 */
public String getHelpPath(String topic)
{
String base=getBasePath();
String path;
if (Locale.getDefault().getLanguage().equals("pl"))
	path=base+"instrukcja.html";
else
	path=base+"manual.html";
return path;	
}

public void showHelp(String topic)
{
String path=getHelpPath(topic);
JavuDesktop.the().openBrowserLater(path);
}


public void addIntegrationPlug(IntegrationPlug plug)
{ installPlugs.addElement(plug); }

public Vector getIntegrationPlugs()
{ return installPlugs; }

public IntegrationPlug getIntegrator(String plugId)
{
int i;
// A null id, or an id that matches no plug, returns null.
if (plugId==null) return null;
for(i=0;i<installPlugs.size();i++)
{
	IntegrationPlug pl=(IntegrationPlug) installPlugs.elementAt(i);
	if (plugId.equals(pl.getPlugId())) return pl;
}
return null;
}

public IntegrationPlug getIntegrator(boolean installed)
{
// true looks up INTEGRATION_INSTALLED_TYPE, while false looks up INTEGRATION_TYPE.
return getIntegrator(getConfig().getString(installed?ServerConfigKeys.INTEGRATION_INSTALLED_TYPE:ServerConfigKeys.INTEGRATION_TYPE));
}

public void updateIntegration()
{
// The backup runs on every call; the plug reset and the undo clearing happen only when the servers
// are ready and INTEGRATION_CONFIG_UPDATE is set.
jjtpServer.backupIfEnabled();
if (isReady() && getConfig().getBoolean(ServerConfigKeys.INTEGRATION_CONFIG_UPDATE))
{
	IntegrationPlug pl=getIntegrator(true);
	if (pl!=null) pl.resetConfig();
	getConfig().clearUndo(ServerConfigKeys.U_INTEGRATION_CONFIG_UPDATE);
}
}

/**
 * Runs fastShutdown between two log lines when the JVM exits, for example on Ctrl+C.
 */
class ShutdownHook implements Runnable
{
public void run()
{
	log.println("Shutdown hook begin");
	fastShutdown();
	log.println("Shutdown hook end");
}
}


}
