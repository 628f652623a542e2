/*
 * Starts the server in two stages: it finds a start directory, applies pending deletions under it
 * through Update, and builds a class loader over the jars in its lib subdirectory. It then loads
 * com.syretec.server.instance.JavuServerInstance through that loader, constructs it reflectively
 * and calls its runServer method, handing it the startup messages collected in memory.
 */
package com.syretec.server;

import com.syretec.javux.misc.JarPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

public class JavuServer {

	public static final String APP_NAME    = "JavuServer";
	public static String APP_VERSION       = "2.0.2";
	public static String HTTP_VERSION      = "JavuServer HTTP server/2.00";

	private static void log(PrintWriter out, String str) {
		System.out.println(str);
		out.println(str);
	}

	public static void main(String[] args) {

		String startRoot = JarPath.getJarPath();
		// The directory holding the jar is preferred; when it can't be found, the canonical
		// current directory is used instead.
		if (startRoot == null) {
			try     { startRoot = new File(".").getCanonicalPath(); }
			catch (IOException e) {};
		}
		// Update and makeLibClassLoader append "update" and "lib" straight onto the root, so it
		// has to end with a separator.
		if (!startRoot.endsWith(File.separator)) startRoot += File.separator;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(baos);

		log(out, APP_NAME + " " + APP_VERSION);
		log(out, "");
		log(out, "start path "  + startRoot);
		log(out, "");

		Update.update(startRoot);
		ClassLoader libcl = makeLibClassLoader(startRoot, out);
		Class serverClass = null;
		// Closing flushes the PrintWriter into baos, so ret holds the whole startup log written so
		// far.
		out.close();
		String ret = baos.toString();
		Object server = null;
		try {
			serverClass = libcl.loadClass("com.syretec.server.instance.JavuServerInstance");
			if (serverClass == null) {
				System.out.println("Class com.syretec.server.instance.JavuServerInstance not found");
				return;
			}
			// The class references are cached lazily in static fields; the constructor must take
			// (String[], String, String), filled with the program arguments, the start root and
			// the startup log.
			Constructor constr = serverClass.getConstructor(
					(stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass),
					(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
					(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass) );
			server = constr.newInstance(new Object[]{args, startRoot, ret});
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (server == null) {
			System.out.println("Can't create com.syretec.server.instance.JavuServerInstance");
			return;
		}
		try {
			Method runm = server.getClass().getMethod("runServer");
			runm.invoke(server, null);
		} catch (Exception e) {
			System.out.println("Can't run com.syretec.server.instance.JavuServerInstance");
			e.printStackTrace();
		}
	} // main()

	private static ClassLoader makeLibClassLoader(String startRoot, PrintWriter out) {
		// The parent is JavuServer's own loader; with no lib directory it is returned unchanged,
		// so the instance class must then be reachable from it.
		ClassLoader libcl = (javuServerClass == null ? (javuServerClass = classForName("com.syretec.server.JavuServer")) : javuServerClass).getClassLoader();
		String libdirname = startRoot+"lib";
		log(out, "loading libs from: " + libdirname );
		File libdir = new File(libdirname);
		if (libdir.exists() && libdir.isDirectory()) {
			Vector libph = new Vector();
			File libs[] = libdir.listFiles();
			for (int i=0; i<libs.length; i++) {
				if (libs[i].getName().endsWith(".jar")) {
					try {
						libph.addElement(libs[i].toURL());
						log(out, "loading: "+libs[i].getName());
					} catch (MalformedURLException e) {}
				}
			}
			URL[] libph2 = new URL[libph.size()];
			libph.copyInto(libph2);
			libcl = new URLClassLoader(libph2, libcl);
		} //if libdir
		return libcl;
	} 

	static Class stringArrayClass;
	static Class stringClass;
	static Class javuServerClass;
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new java.lang.NoClassDefFoundError(ex.getMessage());
		}
	}
} // JavuServer class
