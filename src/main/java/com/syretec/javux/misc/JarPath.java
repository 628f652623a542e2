package com.syretec.javux.misc;

import com.syretec.javux.util.code.CodeUrl;

import java.io.File;
import java.net.URL;

public class JarPath {

	/**
	 * Returns the directory containing the jar archive this class was loaded from, or null if it can't be determined.
	 */
	public static String getJarPath() {
		// Passing this class locates the jar holding JavuServer's own package.
		return getJarPath(new JarPath().getClass());
	}

	public static String getJarPath(Class c) {
		// Class name as an absolute resource path, e.g. com.x.Foo becomes "/com/x/Foo.class".
		String clPn = "/"+c.getName().replace('.', '/')+".class";
		URL url = c.getResource(clPn);
		if (url == null) return null;
		String s = url.toString();
		if(s != null && s.endsWith(clPn)) {
			s = s.substring(0, s.length()-clPn.length());
		} else return null;
		int i;
		if ((i = s.indexOf("file:/")) != -1) {	// for jar
			s = s.substring(i+6);
			// Only a jar URL leaves "!" after the class path, so classes loaded from a plain
			// directory give null.
			if (!s.endsWith("!")) return null;
			if ( (i = s.lastIndexOf('/')) == -1) return null;
			s = s.substring(0, i);
		} else if ((i = s.indexOf(":/ZIP")) != -1) {	// for ":/ZIP" style resource urls
			s = s.substring(i+5);
			if (!s.endsWith("+")) return null;
			if ( (i = s.lastIndexOf('\\')) == -1) return null;
			s = s.substring(0, i);
		} else return null;
		s = CodeUrl.urlDecode(s);
		// Cutting "file:/" also drops the leading slash of a Unix path, so it is restored unless
		// the path starts with a drive like "C:".
		if ( (s.charAt(1) != ':') && (s.charAt(0) != '/'))    // for linux etc
			s = "/"+s;
		File f = new File(s);
		if ( (!f.exists()) || (!f.isDirectory()) ) return null;
		s = f.getAbsolutePath();
		// No trailing separator, so callers can append one themselves.
		if (s.endsWith(File.separator)) s = s.substring(0, s.length()-1);
		return s;
	}

}
