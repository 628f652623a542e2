/*
 * Starts only the HTTP part of a server instance on a temporary base path that has its own ini,
 * mime types and web documents, and speaks raw HTTP/1.1 to it. exchange sends several requests on
 * one socket and splits each answer into a head and a body, sized by Content-Length. get builds
 * the text of a request and header reads one header from an answer. The tests cover static files,
 * the default page, missing files, folder redirects, HEAD, If-Modified-Since and the admin session
 * cookie, all against one server that start() and stop() share.
 */
package com.syretec.server.http;

import static org.junit.Assert.*;

import com.syretec.javux.util.code.Md5;
import com.syretec.server.TestServer;
import com.syretec.server.instance.JavuServerInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP server on a free loopback port over a temporary base path: container, request and
 * response as a browser meets them.
 */
public class HttpServerTest
{
	static File base;
	static JavuServerInstance server;
	static int port;

	static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(f);
		os.write(text.getBytes("ISO-8859-1"));
		os.close();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		base = Files.createTempDirectory("httptest").toFile();
		port = TestServer.freePort();
		// DefaultPage home.html is what both / and an absolute URI without a path return; the
		// admin key is the MD5 of "secret", which the admin test posts.
		write(new File(base, "javuserver.ini"), "http.port= " + port + "\nhttp.host= 127.0.0.1\nhttp.DefaultPage= home.html\nui.startGui= 0\nui.runWizard= 0\n"
			+ "admin.key= " + Md5.transform("secret") + "\n");
		// Only html and txt are mapped, which gives the Content-Type text/plain checked for a.txt.
		write(new File(base, "mimetypes.ini"), "html= text/html\ntxt= text/plain\n");
		write(new File(base, "webdocs/home.html"), "<html>home</html>");
		write(new File(base, "webdocs/a.txt"), "hello");
		// sub/ holds a file but no home.html, which makes it the folder the first test expects to
		// be refused.
		write(new File(base, "webdocs/sub/b.txt"), "b");
		server = new JavuServerInstance(new String[] { "-base-path", base.getPath() }, base.getPath(), "test");
		server.httpServer.startServer();
		assertTrue(server.httpServer.isReady());
	}

	@AfterClass
	public static void stop()
	{
		server.httpServer.fastShutdown();
	}

	/** Sends the requests on one connection and returns each answer as head + "\n\n" + body. */
	static String[] exchange(String[] requests) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		String[] answers = new String[requests.length];
		InputStream in = s.getInputStream();
		for (int i = 0; i < requests.length; i++) {
			s.getOutputStream().write(requests[i].getBytes("ISO-8859-1"));
			StringBuffer head = new StringBuffer();
			int c = 0;
			// Reads one byte at a time until the head ends with the blank line, so no body byte is
			// consumed; at end of stream read returns -1 and the loop stops.
			while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1)
				head.append((char) c);
			String h = head.toString().trim();
			int len = 0;
			// Searches the lower-cased head but takes the substring from the original; both have
			// the same length, so at + 16 skips the 16 characters of "content-length: " in either.
			int at = h.toLowerCase().indexOf("content-length: ");
			if (at != -1)
				len = Integer.parseInt(h.substring(at + 16).split("\r\n")[0].trim());
			// A HEAD answer carries a Content-Length but no body, so no body bytes are read for
			// it; otherwise the loop would wait for bytes that never come.
			boolean isHead = requests[i].startsWith("HEAD");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int n = 0; !isHead && n < len && (c = in.read()) != -1; n++)
				body.write(c);
			// For example, "hello" with Content-Length 5 gives the head, "\n\n" and "hello", which
			// the tests match with endsWith.
			answers[i] = h + "\n\n" + body.toString("ISO-8859-1");
		}
		s.close();
		return answers;
	}

	static String get(String path, String extra)
	{
		// Any extra header text must end in \r\n itself; the final \r\n ends the head.
		return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + extra + "\r\n";
	}

	static String header(String answer, String name)
	{
		// Only the part before the first "\n\n" is scanned, and names are compared without case,
		// so "Last-modified" matches however the server capitalises it.
		for (String line : answer.substring(0, answer.indexOf("\n\n")).split("\r\n"))
			if (line.toLowerCase().startsWith(name.toLowerCase() + ": "))
				return line.substring(name.length() + 2);
		return null;
	}

	@Test
	public void staticFilesDefaultPageAndMissingFileOnOneConnection() throws Exception
	{
		// Four requests on one connection; the last one names the same file by an absolute URI.
		String[] a = exchange(new String[] { get("/a.txt", ""), get("/", ""), get("/nope.txt", ""),
			get("http://127.0.0.1:" + port + "/a.txt", "") });
		assertTrue(a[0], a[0].startsWith("HTTP/1.1 200"));
		assertEquals("text/plain", header(a[0], "Content-Type"));
		assertTrue(a[0], a[0].endsWith("\n\nhello"));
		assertTrue(a[1], a[1].endsWith("\n\n<html>home</html>"));
		assertTrue(a[2], a[2].startsWith("HTTP/1.1 404"));
		assertTrue(a[3], a[3].endsWith("\n\nhello"));

		// an absolute URI without a path asks for the default page; a folder without one is
		// redirected to its slash once, and is then refused
		a = exchange(new String[] { "GET http://127.0.0.1:" + port + " HTTP/1.1\r\nHost: x\r\n\r\n", get("/sub", ""),
			get("/sub/", "") });
		assertTrue(a[0], a[0].endsWith("\n\n<html>home</html>"));
		assertEquals("http://127.0.0.1:" + port + "/sub/", header(a[1], "Location"));
		assertTrue(a[2], a[2].startsWith("HTTP/1.1 403"));
	}

	@Test
	public void headAndIfModifiedSince() throws Exception
	{
		String[] a = exchange(new String[] { "HEAD /a.txt HTTP/1.1\r\nHost: x\r\n\r\n", get("/a.txt", "") });
		// The HEAD answer gives the length of "hello", 5, and an empty body.
		assertEquals("5", header(a[0], "Content-Length"));
		assertTrue(a[0], a[0].endsWith("\n\n"));
		String modified = header(a[1], "Last-modified");
		// Sending back the server's own Last-modified value is expected to give 304, while the
		// 1970 date gives the full 200.
		a = exchange(new String[] { get("/a.txt", "If-Modified-Since: " + modified + "\r\n") });
		assertTrue(a[0], a[0].startsWith("HTTP/1.1 304"));
		a = exchange(new String[] { get("/a.txt", "If-Modified-Since: Thu, 01 Jan 1970 00:00:00 GMT\r\n") });
		assertTrue(a[0], a[0].startsWith("HTTP/1.1 200"));
	}

	@Test
	public void adminLoginFormPostStartsSessionKeptByCookie() throws Exception
	{
		// The admin password as an urlencoded form; Content-Length is its character count, which
		// equals its byte count because the text is ASCII.
		String form = "guif_auth=secret";
		String[] a = exchange(new String[] {
			"POST /admin2/amp_server HTTP/1.1\r\nHost: 127.0.0.1:" + port
				+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
				+ "\r\n\r\n" + form,
			get("/admin2/amp_server", "") });
		// The POST answer must set a JSESSIONID cookie and show a page with a form token, while
		// the GET on the same connection without the cookie shows the login field again.
		String cookie = header(a[0], "Set-Cookie");
		assertTrue(a[0], cookie != null && cookie.startsWith("JSESSIONID="));
		assertTrue(a[0], a[0].indexOf("guif_form_token") != -1);
		assertTrue(a[1], a[1].indexOf("name='guif_auth'") != -1);

		// Keeps only name=value up to the first ';'; a request carrying it gets the logged-in page
		// and no new Set-Cookie.
		String id = cookie.substring(0, cookie.indexOf(';'));
		a = exchange(new String[] { get("/admin2/amp_server", "Cookie: " + id + "\r\n") });
		assertTrue(a[0], a[0].indexOf("guif_form_token") != -1);
		assertNull(header(a[0], "Set-Cookie"));
	}
}
