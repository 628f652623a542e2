package com.syretec.javux.wings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import com.syretec.javux.proptree.PropTreeDocReader;

/**
 * The loaded skins. A skin is a directory (on the classpath, under a URL or on disk) holding
 * skin.ini, optionally one &lt;sheet&gt;.ini per registered style sheet, and the image files.
 * The .ini files are PropTree documents with the keys
 * <pre>
 * image.&lt;id&gt;=&lt;file relative to the .ini&gt;
 * color.&lt;group&gt;.&lt;name&gt;=#rrggbb (or #aarrggbb)
 * style.&lt;styleId&gt;.font=Dialog-BOLD-12, .foreground, .background,
 *     .border, .focus=#rrggbb, .margin=top,left,bottom,right, .gap=n
 * </pre>
 * Skins loaded later override what earlier ones declared. Ids are dot-joined, most specific
 * part first; a lookup tries the whole id, then drops leading segments. A widget's state
 * images are the image ids &lt;styleId&gt;.&lt;state&gt; (h.progress.normal).
 */
public class WingSkin
{
	private static final String[] STYLE_COLORS={"foreground", "background", "border", "focus"};

	private static Vector sheets=new Vector();
	private static Hashtable images=new Hashtable(); // id -> URL
	private static Vector imageIds=new Vector();
	private static Hashtable imageCache=new Hashtable(); // id -> WingImage
	private static Hashtable colors=new Hashtable(); // id -> Color
	private static Hashtable styleProps=new Hashtable(); // "<styleId>.<prop>" -> String

	public static synchronized void registerStyleSheet(String name)
	{
		if (!sheets.contains(name)) sheets.addElement(name);
	}

	/**
	 * Loads a skin: with a Class, path is a classpath resource path; else with url set it is a
	 * URL, else a local directory. Returns false when the skin's skin.ini can't be read.
	 */
	public static synchronized boolean loadSkin(String path, boolean url, Class cls)
	{
		URL base;
		try {
			if (cls!=null) base=cls.getResource(path+"/skin.ini");
			else if (url) base=new URL(path+"/skin.ini");
			else base=new File(path, "skin.ini").toURI().toURL();
		}
		catch (IOException e) {
			return false;
		}
		if (base==null || !readSheet(base)) return false;
		for (int i=0; i<sheets.size(); i++) {
			try {
				readSheet(new URL(base, sheets.elementAt(i)+".ini"));
			}
			catch (IOException e) {
			}
		}
		return true;
	}

	private static boolean readSheet(final URL u)
	{
		InputStream is;
		try {
			is=u.openStream();
		}
		catch (IOException e) {
			return false;
		}
		// The reader hands on every key as written; a key with leading dots continues from the
		// last one (one dot below it, each further dot one level up).
		new PropTreeDocReader() {
			String last;

			public void procDataNode(String key, String value)
			{
				if (key.startsWith(".") && last!=null) {
					int n=1;
					String base=last;
					while (n<key.length() && key.charAt(n)=='.') {
						int p=base.lastIndexOf('.');
						if (p>0) base=base.substring(0, p);
						n++;
					}
					key=base+"."+key.substring(n);
				}
				else while (key.startsWith(".")) key=key.substring(1);
				last=key;
				if (value!=null) declare(u, key, value.trim());
			}
		}.load(is, null);
		return true;
	}

	private static void declare(URL u, String key, String value)
	{
		if (key.startsWith("image.")) {
			String id=key.substring(6);
			try {
				images.put(id, new URL(u, value));
				if (!imageIds.contains(id)) imageIds.addElement(id);
				imageCache.remove(id);
			}
			catch (IOException e) {
			}
		}
		else if (key.startsWith("color.")) {
			Color c=parseColor(value);
			if (c!=null) colors.put(key.substring(6), c);
		}
		else if (key.startsWith("style.")) {
			styleProps.put(key.substring(6), value);
		}
	}

	static Color parseColor(String s)
	{
		if (s.startsWith("#")) s=s.substring(1);
		try {
			long v=Long.parseLong(s, 16);
			if (s.length()<=6) v|=0xff000000L;
			return WingToolkit.the().createColor((int)v);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private static String join(String a, String b)
	{
		if (b==null) return a;
		if (a==null) return b;
		return a+"."+b;
	}

	private static String dropFirst(String id)
	{
		int p=id.indexOf('.');
		return p<0 ? null : id.substring(p+1);
	}

	public static WingImage getImage(String a, String b)
	{
		return getImage(a, b, null);
	}

	/**
	 * The image a.b (a alone when b is null, b alone when a is null), loaded completely, or dflt.
	 */
	public static synchronized WingImage getImage(String a, String b, WingImage dflt)
	{
		for (String id=join(a, b); id!=null; id=dropFirst(id)) {
			WingImage img=(WingImage)imageCache.get(id);
			if (img!=null) return img;
			URL u=(URL)images.get(id);
			if (u!=null) {
				img=loadImage(u);
				if (img==null) return dflt;
				imageCache.put(id, img);
				return img;
			}
		}
		return dflt;
	}

	private static WingImage loadImage(URL u)
	{
		try {
			InputStream is=u.openStream();
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			byte[] buf=new byte[4096];
			int n;
			try {
				while ((n=is.read(buf))>0) bos.write(buf, 0, n);
			}
			finally {
				is.close();
			}
			Image img=WingImage.loadImage(bos.toByteArray());
			return img!=null ? new WingImage(img) : null;
		}
		catch (IOException e) {
			return null;
		}
	}

	public static Color getColor(String a, String b)
	{
		return getColor(a, b, null);
	}

	public static synchronized Color getColor(String a, String b, Color dflt)
	{
		for (String id=join(a, b); id!=null; id=dropFirst(id)) {
			Color c=(Color)colors.get(id);
			if (c!=null) return c;
		}
		return dflt;
	}

	/**
	 * Every image id the loaded skins declare.
	 */
	public static synchronized String[] listImages()
	{
		String[] ids=new String[imageIds.size()];
		imageIds.copyInto(ids);
		return ids;
	}

	/**
	 * The effective style of a widget: built-in defaults, then the style "component", then the
	 * widget's base style baseId, then styleId from its last segment up to the whole id, each
	 * part overriding what it sets. The shipped skins set the base styles component, panel,
	 * button, field (text, list, tree, table), selected (selected items) and tooltip.
	 */
	public static synchronized Style getStyle(String styleId, String baseId)
	{
		Style st=new Style();
		st.font=WingToolkit.DEFAULT_FONT;
		st.foreground=Color.black;
		st.margin=new Insets(2, 2, 2, 2);
		st.gap=4;
		st.state=Style.NORMAL;
		applyStyle(st, "component");
		if (baseId!=null) applyStyle(st, baseId);
		if (styleId!=null) {
			Vector ids=new Vector();
			for (String id=styleId; id!=null; id=dropFirst(id)) ids.insertElementAt(id, 0);
			for (int i=0; i<ids.size(); i++) applyStyle(st, (String)ids.elementAt(i));
		}
		return st;
	}

	private static void applyStyle(Style st, String id)
	{
		String s=(String)styleProps.get(id+".font");
		if (s!=null) st.font=new WingFont(Font.decode(s), st.font.isUnderline(), st.font.isAntialias());
		for (int i=0; i<STYLE_COLORS.length; i++) {
			s=(String)styleProps.get(id+"."+STYLE_COLORS[i]);
			Color c=s!=null ? parseColor(s) : null;
			if (c==null) continue;
			if (i==0) st.foreground=c;
			else if (i==1) st.background=c;
			else if (i==2) st.border=c;
			else st.focus=c;
		}
		s=(String)styleProps.get(id+".margin");
		if (s!=null) {
			int[] m=new int[4];
			StringTokenizer t=new StringTokenizer(s, ", ");
			int n=0;
			try {
				while (t.hasMoreTokens() && n<4) m[n++]=Integer.parseInt(t.nextToken());
				st.margin=new Insets(m[0], m[1], m[2], m[3]);
			}
			catch (NumberFormatException e) {
			}
		}
		s=(String)styleProps.get(id+".gap");
		if (s!=null) {
			try {
				st.gap=Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e) {
			}
		}
	}
}
