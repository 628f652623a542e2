package com.syretec.gamesnchat.store;

import java.applet.Applet;

/**
 * The page's 1x3 "jjStaticSession" applet. It only keeps a session id in a static field, so the
 * applets of the page (and the next pages using the same store.jar) can share it; ChatApplet
 * reaches getStoredSid and setStoredSid by reflection.
 */
public class StaticApplet extends Applet {
	private static String storedSid;

	public static String getStoredSid() {
		return storedSid;
	}

	public static void setStoredSid(String sid) {
		storedSid = sid;
	}
}
