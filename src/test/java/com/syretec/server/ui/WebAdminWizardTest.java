/*
 * Starts a server from a fresh copy of install/ with an ini that sets HTTP on a free loopback
 * port, no GUI and English, then talks to its /admin2/ pages through HttpURLConnection. http()
 * sends one request and keeps its status, Location header and session cookie in static fields that
 * later calls, and other test classes, rely on. post() first GETs the page to take its form token,
 * then submits the form. Tests run in name order: a_ completes the wizard and sets the password
 * the later tests log in with.
 */
package com.syretec.server.ui;

import static org.junit.Assert.*;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.util.code.Md5;
import com.syretec.server.TestServer;
import com.syretec.server.instance.JavuServerInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web admin over HTTP, as a browser drives it: the setup wizard from a fresh copy of install/
 * to its end, then the admin pages, on a free loopback port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebAdminWizardTest
{
	/**
	 * The copied install folder; ini() reads the javuserver.ini in it.
	 */
	static File base;
	static JavuServerInstance server;
	/**
	 * Public and static so ServerControlTest can aim these helpers at its own server's port and
	 * clear the cookie.
	 */
	public static int port;
	/**
	 * Only the name=value part of the last Set-Cookie seen. It is sent with every request until
	 * something sets it back to null.
	 */
	public static String cookie;
	/**
	 * The status code as text and the Location header of the last response, read by
	 * assertNextPage.
	 */
	public static String status, location;

	@BeforeClass
	public static void start() throws Exception
	{
		base = TestServer.copyInstall();
		port = TestServer.freePort();
		FileOutputStream os = new FileOutputStream(new File(base, "javuserver.ini"));
		os.write(("http.port= " + port + "\nhttp.host= 127.0.0.1\nui.startGui= 0\nserver.language= en\n").getBytes("ISO-8859-1"));
		os.close();
		server = new JavuServerInstance(new String[] { "-base-path", base.getPath(), "-nogui" }, base.getPath(), "test");
		server.startServer();
		assertTrue(server.httpServer.isReady());
	}

	@AfterClass
	public static void stop()
	{
		server.fastShutdown();
	}

	static PropTree ini()
	{
		PropTree t = new PropTree();
		// Read from disk again on each call, so assertions see what the last request saved.
		new PropTreeDocReader().load(new File(base, "javuserver.ini").getPath(), t);
		return t;
	}

	/** GET (form null) or POST of a url-encoded form ("a", "1", "b", "2") or of a multipart one; returns the body. */
	public static String http(String page, String[] form, boolean multipart) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/admin2/" + page).openConnection();
		// Redirects aren't followed, so a 302 and its Location stay visible to assertNextPage
		// instead of being replaced by the target page.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			StringBuffer b = new StringBuffer();
			// form must hold names and values in pairs. URL-encoded values are encoded as UTF-8
			// and joined with &, so {"a","1","b","x y"} gives a=1&b=x+y. Multipart parts carry
			// their values unencoded, between XyZ boundaries.
			for (int i = 0; i < form.length; i += 2)
				if (multipart)
					b.append("--XyZ\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n");
				else
					b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			if (multipart) b.append("--XyZ--\r\n");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=XyZ" : "application/x-www-form-urlencoded");
			c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		}
		status = "" + c.getResponseCode();
		location = c.getHeaderField("Location");
		String set = c.getHeaderField("Set-Cookie");
		// Keeps the part before the first ';', so "sid=ab12; Path=/" becomes "sid=ab12".
		if (set != null) cookie = set.substring(0, set.indexOf(';'));
		// Responses of 400 and up carry their body on the error stream. If that stream is null,
		// the loop below reads nothing and an empty string is returned.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n; in != null && (n = in.read()) != -1;)
			out.write(n);
		return out.toString("UTF-8");
	}

	/** Posts the page's own form with the given fields and the button; returns the answer. */
	public static String post(String page, String button, String... fields) throws Exception
	{
		String html = http(page, null, false);
		// Each admin form carries a guif_form_token hidden field; if none is found, the assertion
		// fails with the page's html as its message.
		Matcher m = Pattern.compile("name='guif_form_token' value='(\\w+)'").matcher(html);
		assertTrue(html, m.find());
		String[] form = new String[fields.length + 6];
		// The form starts with the page name, the token and the button set to "x", followed by the
		// caller's pairs. For example, post("p", "b", "f", "1") sends guif_post_page=p,
		// guif_form_token=T, b=x, f=1. It is sent as multipart when the fetched page mentions
		// multipart/form-data.
		System.arraycopy(new String[] { "guif_post_page", page, "guif_form_token", m.group(1), button, "x" }, 0, form, 0, 6);
		System.arraycopy(fields, 0, form, 6, fields.length);
		return http(page, form, html.indexOf("multipart/form-data") != -1);
	}

	static void assertNextPage(String page)
	{
		// The previous request must have answered 302 with a Location ending in that page's path.
		assertEquals("302", status);
		assertTrue(location, location.endsWith("/admin2/" + page));
	}

	@Test
	public void a_wizardRunsToItsEndAndSavesTheChosenValues() throws Exception
	{
		// The empty path lands on the wizard's first page, the one with the cwf_pwd1 field.
		String html = http("", null, false);
		assertTrue(html, html.indexOf("name='cwf_pwd1'") != -1);
		// Mismatched and then empty passwords each keep the page with its error, and no admin.key
		// is written.
		html = post("cwp_admin", "guif_next", "cwf_pwd1", "secret", "cwf_pwd2", "other");
		assertTrue(html, html.indexOf("Passwords don&#039;t match.") != -1);
		html = post("cwp_admin", "guif_next", "cwf_pwd1", "", "cwf_pwd2", "");
		assertTrue(html, html.indexOf("Empty password.") != -1);
		assertNull(ini().getString("admin.key"));

		post("cwp_admin", "guif_next", "cwf_pwd1", "secret", "cwf_pwd2", "secret");
		assertNextPage("cwp_integration");
		post("cwp_integration", "guif_next", "cwf_inst", "html-standalone");
		assertNextPage("cwp_integration_html_standalone");
		// installs the page (a long operation on its own thread), then the next request goes on
		post("cwp_integration_html_standalone", "guif_next", "cwf_file", "games.html");
		// Polls the page every 100 ms, for up to about 10 s, until a request answers 302 while the
		// install runs.
		for (int i = 0; i < 100 && !"302".equals(status); i++, Thread.sleep(100))
			http("cwp_integration_html_standalone", null, false);
		assertNextPage("cwp_rooms");
		assertTrue(new File(base, "webdocs/games.html").exists());
		// With no room ticked the page refuses, even though a default room is given.
		html = post("cwp_rooms", "guif_next", "uif_default", "room3");
		assertTrue(html, html.indexOf("Select at least one room.") != -1);
		// Boxes 0, 2 and 8 are ticked. The ini checked below then has room.room9 with skin olive
		// and no room.room2.id, so box f_roomN goes with roomN+1.
		post("cwp_rooms", "guif_next", "f_room0", "1", "f_skin0", "blue", "f_room2", "1", "f_skin2", "brown", "f_room8", "1",
			"f_skin8", "olive", "uif_default", "room3");
		assertNextPage("cwp_banner");
		// Back from the banner page leads to the rooms page; the next post fetches the banner page
		// again.
		post("cwp_banner", "guif_prev");
		assertNextPage("cwp_rooms");
		post("cwp_banner", "guif_next", "cwf_link", "127.0.0.1/games.html", "cwf_type", "0", "cwf_text", "Play here",
			"cwf_color", "#96807366", "cwf_foreground", "#00ffffff");
		assertNextPage("cwp_jwd");
		// With cwf_regorhave 2 an empty ID is refused; the accepted run leaves jwd.key unset.
		html = post("cwp_jwd", "guif_next", "cwf_regorhave", "2", "cwf_id", "");
		assertTrue(html, html.indexOf("Empty server ID.") != -1);
		post("cwp_jwd", "guif_next", "cwf_regorhave", "2", "cwf_id", "games.test", "cwf_title", "My games", "cwf_visibility", "test");
		assertNextPage("amp_server");

		// Reads the saved settings back from disk to check the wizard stored the values chosen
		// above.
		PropTree ini = ini();
		// The stored key equals Md5.transform of the password chosen above.
		assertEquals(Md5.transform("secret"), ini.getString("admin.key"));
		assertEquals("html-standalone", ini.getString("integration.installed.type"));
		assertEquals("games.html", ini.getString("integration.html.file"));
		assertEquals("battleships", ini.getString("room.room1.type"));
		assertEquals("olive", ini.getString("room.room9.skin"));
		assertNull(ini.getString("room.room2.id"));
		assertEquals("room3", ini.getString("room.default"));
		assertEquals("Play here", ini.getString("jwd.banner.text"));
		assertEquals("#96807366", ini.getString("jwd.banner.color"));
		assertTrue(http("amp_banner", null, false).indexOf("value='#96807366' name='cwf_color'") != -1);
		assertEquals("games.test", ini.getString("jwd.id"));
		assertNull(ini.getString("jwd.key"));
		assertEquals("0", ini.getString("ui.runWizard"));
		// a room left out stays out on the admin rooms page
		html = http("amp_rooms", null, false);
		// Room 1 (box 0) is ticked on the admin rooms page, while room 2 (box 1), left out in the
		// wizard, is shown unticked.
		assertTrue(html, html.indexOf("name='f_room0' value='1' CHECKED") != -1);
		assertTrue(html, html.indexOf("name='f_room1' value='1' />") != -1);
	}

	@Test
	public void b_adminPageAppliesAndTheUndoBarTakesItBack() throws Exception
	{
		// Apply saves the limits to the ini and shows the undo bar's restart-undo button; pressing
		// it removes the key again and the button disappears.
		String html = post("amp_jjtp", "guif_apply", "spf_port", "8051", "spf_user_con_limit", "30", "spf_con_limit", "1000",
			"spf_con_transfer", "200000", "spf_total_transfer", "1000000", "spf_request_limit", "100000");
		assertEquals("30", ini().getString("jjtp.limit.user.connections"));
		assertTrue(html, html.indexOf("name='ubar_undo_restart_server'") != -1);
		html = post("amp_jjtp", "ubar_undo_restart_server");
		assertNull(ini().getString("jjtp.limit.user.connections"));
		assertTrue(html, html.indexOf("name='ubar_undo_restart_server'") == -1);

		for (int i = 0; i < 120; i++)
			server.getLog().println("line " + i);
		html = http("amp_log?start_line=100", null, false);
		assertTrue(html, html.indexOf("<b>[2]</b>") != -1 && html.indexOf("?start_line=0&") != -1);
	}

	@Test
	public void c_requestWithoutAdminSessionGetsTheLoginPage() throws Exception
	{
		// Dropping the cookie drops the session. The language post then gets the login form and
		// server.language stays en; a wrong password gets the login form again, and the right one
		// gets the page.
		cookie = null;
		String html = http("stp_lang", new String[] { "guif_post_page", "stp_lang", "uif_lang", "pl", "guif_apply", "x" }, false);
		assertTrue(html, html.indexOf("name='guif_auth'") != -1);
		assertEquals("en", ini().getString("server.language"));
		html = http("stp_lang", new String[] { "guif_auth", "wrong" }, false);
		assertTrue(html, html.indexOf("name='guif_auth'") != -1);
		html = http("stp_lang", new String[] { "guif_auth", "secret" }, false);
		assertTrue(html, html.indexOf("name='uif_lang'") != -1);
	}

	@Test
	public void e_bannerPageTakesATextEndingInANewlineAndAnUntickedHighlight() throws Exception
	{
		http("amp_banner", new String[] { "guif_auth", "secret" }, false);
		// Runs after d_ in name order, so it logs in again. The highlight goes with its current
		// ini value and the four hilightN fields but no tick field, and the value saved must be
		// #00000000; the text must match once trimmed.
		post("amp_banner", "guif_apply", "cwf_link", "127.0.0.1/games.html", "cwf_type", "0", "cwf_text", "Play there\r\n",
			"cwf_color", "#96807366", "cwf_foreground", "#00ffffff", "cwf_hilight", ini().getString("jwd.banner.hilight"),
			"cwf_hilight0", "127", "cwf_hilight1", "59", "cwf_hilight2", "50", "cwf_hilight3", "40");
		assertEquals("Play there", ini().getString("jwd.banner.text").trim());
		assertEquals("#00000000", ini().getString("jwd.banner.hilight"));
	}

	@Test
	public void d_restartAnswersWithTheWholePageEachTime() throws Exception
	{
		// Ten restarts in a row. Each answer must be a whole page ending in </html>, and each
		// round waits up to 10 s for a new, ready HTTP server.
		for (int i = 0; i < 10; i++) {
			Object old = server.httpServer;
			// a restart starts a new HTTP server, without the sessions of the old one
			http("amp_server", new String[] { "guif_auth", "secret" }, false);
			String html = post("amp_server", "amf_restart");
			assertTrue(i + ": " + html, html.trim().endsWith("</html>"));
			for (int j = 0; j < 100 && (server.httpServer == old || !server.httpServer.isReady()); j++)
				Thread.sleep(100);
		}
	}
}
