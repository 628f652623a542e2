/*
 * AppletHost: the one short applet host of this project. Browsers no longer run applets and
 * JDK 17 has no appletviewer, so this does the browser's part and no more: it fetches a page the
 * server serves, reads its <APPLET> tags and <PARAM>s, loads the archives from the codebase URL
 * in a URLClassLoader, creates the chosen applet in a Frame with an AppletStub/AppletContext, and
 * calls init and start. Another applet of the page is created (and started) when the code asks
 * for it by name through getApplet; showDocument and showStatus are only printed.
 *
 * usage: java -cp <classes> AppletHost <page URL> [applet index (0 = first) or name or code]
 * e.g.   java -cp target/classes AppletHost http://127.0.0.1:8081/index.html
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletContext
{
	static final Pattern TAG = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s>]+))");

	URL page;
	Vector tags = new Vector(); // one Hashtable of attributes per <APPLET>; "#params" holds its <PARAM>s, "#applet" the applet once made
	Hashtable streams = new Hashtable();

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("usage: AppletHost <page URL> [applet index, name or code]");
			System.exit(2);
		}
		final AppletHost host = new AppletHost(new URL(args[0]));
		Hashtable tag = host.find(args.length > 1 ? args[1] : "0");
		if (tag == null) {
			System.err.println("no such applet on " + args[0] + " (the page has " + host.tags.size() + ")");
			System.exit(1);
		}
		final Frame frame = new Frame(tag.get("code") + " - " + args[0]);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (Enumeration en = host.getApplets(); en.hasMoreElements(); ) {
					Applet applet = (Applet)en.nextElement();
					applet.stop();
					applet.destroy();
				}
				System.exit(0);
			}
		});
		host.create(tag, frame);
		frame.setVisible(true);
	}

	AppletHost(URL page) throws IOException
	{
		this.page = page;
		InputStream in = page.openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
		in.close();
		Matcher m = TAG.matcher(bytes.toString("UTF-8"));
		while (m.find()) {
			Hashtable tag = attributes(m.group(1));
			Hashtable params = new Hashtable();
			Matcher p = PARAM.matcher(m.group(2));
			while (p.find()) {
				Hashtable a = attributes(p.group(1));
				if (a.get("name") != null) params.put(((String)a.get("name")).toLowerCase(), a.get("value") != null ? a.get("value") : "");
			}
			tag.put("#params", params);
			tags.addElement(tag);
		}
	}

	static Hashtable attributes(String text)
	{
		Hashtable a = new Hashtable();
		Matcher m = ATTR.matcher(text);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			a.put(m.group(1).toLowerCase(), v.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&#39;", "'")
					.replaceAll("&quot;", "\"").replaceAll("&amp;", "&"));
		}
		return a;
	}

	/** the tag by index, name or code */
	Hashtable find(String which)
	{
		for (int i = 0; i < tags.size(); i++) {
			Hashtable tag = (Hashtable)tags.elementAt(i);
			if (which.equals(String.valueOf(i)) || which.equalsIgnoreCase((String)tag.get("name")) || which.equals(tag.get("code"))) return tag;
		}
		return null;
	}

	/**
	 * Creates the applet of a tag in its own class loader (the archives, then the codebase), puts it
	 * in the frame if one is given, then calls init and start.
	 */
	Applet create(final Hashtable tag, Frame frame) throws Exception
	{
		String cb = (String)tag.get("codebase");
		final URL codeBase = new URL(page, cb == null ? "." : cb.endsWith("/") ? cb : cb + "/");
		Vector urls = new Vector();
		String archive = (String)tag.get("archive");
		String[] names = archive == null ? new String[0] : archive.split(",");
		for (int i = 0; i < names.length; i++) if (names[i].trim().length() > 0) urls.addElement(new URL(codeBase, names[i].trim()));
		urls.addElement(codeBase);
		URL[] path = new URL[urls.size()];
		urls.copyInto(path);
		// the parent sees the JDK only, so the applet's classes come from its archives as in a browser
		ClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent());
		String code = (String)tag.get("code");
		if (code.endsWith(".class")) code = code.substring(0, code.length() - 6);
		final Applet applet = (Applet)loader.loadClass(code.replace('/', '.')).newInstance();
		final Hashtable params = (Hashtable)tag.get("#params");
		applet.setStub(new AppletStub() {
			public boolean isActive() { return tag.get("#started") == applet; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
			public AppletContext getAppletContext() { return AppletHost.this; }
			public void appletResize(int width, int height) { applet.setSize(width, height); }
		});
		applet.setPreferredSize(new Dimension(size(tag, "width", 640), size(tag, "height", 480)));
		if (frame != null) {
			frame.add(applet);
			frame.pack();
		}
		tag.put("#applet", applet);
		applet.init();
		tag.put("#started", applet);
		applet.start();
		return applet;
	}

	static int size(Hashtable tag, String key, int dflt)
	{
		try {
			return Integer.parseInt(((String)tag.get(key)).trim());
		}
		catch (Exception e) {
			return dflt;
		}
	}

	// AppletContext

	public synchronized Applet getApplet(String name)
	{
		Hashtable tag = null;
		for (int i = 0; tag == null && i < tags.size(); i++) {
			if (name.equalsIgnoreCase((String)((Hashtable)tags.elementAt(i)).get("name"))) tag = (Hashtable)tags.elementAt(i);
		}
		if (tag == null) return null;
		Applet applet = (Applet)tag.get("#applet");
		try {
			return applet != null ? applet : create(tag, null);
		}
		catch (Exception e) {
			System.out.println("applet " + name + ": " + e);
			return null;
		}
	}

	public Enumeration getApplets()
	{
		Vector v = new Vector();
		for (int i = 0; i < tags.size(); i++) {
			Object applet = ((Hashtable)tags.elementAt(i)).get("#applet");
			if (applet != null) v.addElement(applet);
		}
		return v.elements();
	}

	public AudioClip getAudioClip(URL url)
	{
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status)
	{
		System.out.println("status " + status);
	}

	public void setStream(String key, InputStream stream)
	{
		if (stream == null) streams.remove(key); else streams.put(key, stream);
	}

	public InputStream getStream(String key)
	{
		return (InputStream)streams.get(key);
	}

	public Iterator getStreamKeys()
	{
		return streams.keySet().iterator();
	}
}
