package com.syretec.javux.desktop;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URI;

/**
 * The desktop services: the web browser and the system tray.
 */
public class JavuDesktop
{
	/** A browser command given by the --browser option; it is run with the url as its argument. */
	public static String debugBrowser;

	private static JavuDesktop desktop;

	public static synchronized JavuDesktop the()
	{
		if (desktop==null) desktop=new JavuDesktop();
		return desktop;
	}

	/**
	 * Opens a url, or a local file when the text has no scheme. Without a browser it only says so
	 * on stderr.
	 */
	public void openBrowser(String url)
	{
		if (url.indexOf("://")<0) url=new File(url).toURI().toString();
		try {
			if (debugBrowser!=null) {
				Runtime.getRuntime().exec(new String[]{debugBrowser, url});
				return;
			}
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
		}
		System.err.println("Can't open a browser for: "+url);
	}

	/**
	 * The same as openBrowser, on a thread of its own, so the caller does not wait for the browser.
	 */
	public void openBrowserLater(final String url)
	{
		new Thread(new Runnable() {
			public void run() {
				openBrowser(url);
			}
		}).start();
	}

	/**
	 * Returns the icon, which is also the source of the mouse events. Throws when the desktop has
	 * no system tray.
	 */
	public Object createTrayIcon(Image image, String tooltip, MouseListener listener)
	{
		if (!SystemTray.isSupported()) throw new UnsupportedOperationException("no system tray");
		TrayIcon icon=new TrayIcon(image, tooltip);
		icon.setImageAutoSize(true);
		icon.addMouseListener(listener);
		return icon;
	}

	public void addTrayIcon(Object icon)
	{
		try {
			SystemTray.getSystemTray().add((TrayIcon)icon);
		} catch (AWTException e) {
		} catch (IllegalArgumentException e) {
			// already shown
		}
	}

	public void removeTrayIcon(Object icon)
	{
		SystemTray.getSystemTray().remove((TrayIcon)icon);
	}
}
