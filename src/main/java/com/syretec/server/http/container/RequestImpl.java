/*
 * Turns one HTTP request read from a socket into a servlet request object. getRequest reads the
 * request line and headers byte by byte, then parseURI splits the target into scheme, authority,
 * path, query and fragment and takes a jsessionid path parameter as the session id. Parameters,
 * uploaded files, cookies and locales are built lazily on first access and cached in fields;
 * makeParams reads a POST body only if nothing has been read from the stream yet. checkSession
 * looks up a session from the URL id, then a JSESSIONID cookie, and can create one through the
 * connection's server container. flushRequestDone drains the body and clears the connection's
 * keepAlive flag when the body's end can't be confirmed.
 */
package com.syretec.server.http.container;

import com.syretec.javux.util.SortMap;
import com.syretec.server.http.HttpConnection;
import com.syretec.server.http.HttpFuns;
import com.syretec.server.http.LinkSortMap;
import com.syretec.server.misc.TransferLimit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Fields are package-visible and filled by getRequest and parseURI; params, files, cookies and
 * locales stay null until their first accessor runs.
 */
public class RequestImpl
	implements HttpServletRequest
{
	/**
	 * Owning connection: its keepAlive flag is cleared on a bad request line or an unread body,
	 * and its server supplies the session container.
	 */
	HttpConnection cn;
	Socket socket;

	String method;
	String protocol;
	String scheme;
	String authority;
	String path;
	String query;
	String fragment;
	/**
	 * Path exactly as received, path parameters included; getRequestURI returns it.
	 */
	String uri;
	/**
	 * Set from a jsessionid path parameter, then possibly replaced by checkSession with a cookie
	 * value or a new session's id.
	 */
	String sessionId;
	/**
	 * These three hold HttpFuns.decodeURI applied to scheme, authority and the path after path
	 * parameters are cut off.
	 */
	String decScheme;
	String decAuthority;
	String decPath;
	String servletPath;
	String pathInfo;
	LinkSortMap headers;
	Cookie[] cookies;
	/**
	 * params maps each name to one String; files gets multipart parts that carried a filename, as
	 * byte arrays, and stays null when there are none.
	 */
	SortMap params;
	SortMap files;

	Vector locales;
	SessionImpl session;
	/**
	 * Once true, later session getters reuse the result of checkSession instead of repeating the
	 * lookup.
	 */
	boolean sessionChecked;
	boolean sessionFromCookie;

	/**
	 * Created in getRequest with the header size limit; its limit is then updated from
	 * Content-Length.
	 */
	ServletInputStreamImpl requestStream;
	BufferedReader br;

	/**
	 * Charset for multipart text parts and for decoding form values.
	 */
	private static final String encoding = "UTF-8";


	public RequestImpl(HttpConnection connection)
	{
		this.cn = connection;

		sessionChecked = false;
		sessionFromCookie = false;
	}


	/**
	 * Must run before the other accessors, since it creates headers and requestStream. Throws
	 * RequestException(400) when the first line is empty or holds no space.
	 */
	public void getRequest(Socket sock, TransferLimit limiter,
		int maxHeaderSize)
		throws IOException, RequestException
	{
		this.socket = sock;

		requestStream = new ServletInputStreamImpl(sock.getInputStream(),
			limiter, maxHeaderSize);

		// Reused by every readLineISO8859_1 call to avoid a new buffer per line.
		StringBuffer tmpLine = new StringBuffer();


		headers = new LinkSortMap();
		protocol = "HTTP/1.0";

		String line = readLineISO8859_1(requestStream, tmpLine);

		if (line==null || line.length()==0) {
			throw new RequestException(400, "Empty request");
		}

		String target = null;
		method = "";

		// Example: "GET /a?b=1 HTTP/1.1" gives method "GET", target "/a?b=1" and protocol
		// "HTTP/1.1"; lastIndexOf keeps any inner spaces in the target.
		int idx = line.indexOf(' ');
		if (idx > 0) {
			method = line.substring(0, idx).toUpperCase();
			target = line.substring(idx+1);

			idx = target.lastIndexOf(' ');
			if (idx > 0) {
				protocol = target.substring(idx + 1).toUpperCase();
				target = target.substring(0, idx);
			} else {
				// A line with only method and target returns here: no headers are read and
				// parseURI is not called, so path and uri stay null.
				protocol = "0.9";
				return;
			}
		} else {
			cn.keepAlive = false;
			throw new RequestException(400, "Bad request: " + line);
		}

		// The inner loop reads one line ahead, so when the outer loop repeats, line already holds
		// the next header. Continuation lines starting with space or tab are appended as-is: "X:
		// a" then " b" gives key "X", value "a b".
		line = readLineISO8859_1(requestStream, tmpLine);
		while (line != null && line.length() > 0) {
			String key;
			String val = line;
			while ( (line = readLineISO8859_1(requestStream, tmpLine)) != null &&
				line.length() > 0 &&
				(line.charAt(0) == ' ' || line.charAt(0) == '\t') )
			{
				val = val + line;
			}

			idx = val.indexOf(':');
			// Lines with no colon, or a colon in first position, are dropped.
			if (idx > 0) {
				key = val.substring(0, idx).trim();
				val = val.substring(idx+1).trim();

				headers.add(key, val);
			}
		}

		// Called after the headers are read, because parseURI falls back to the Host header for
		// the authority.
		parseURI(target);

		requestStream.updateRequestLimit(getContentLength());
	}

	/**
	 * Maps each byte straight to a char. A CR is dropped wherever it appears and LF ends the line.
	 * Returns null only at end of stream with nothing read; a last line without LF is still
	 * returned.
	 */
	private String readLineISO8859_1(InputStream is, StringBuffer sb)
		throws IOException
	{
		if (sb == null)
			sb = new StringBuffer();
		else
			sb.setLength(0);

		int b;
		while (true) {
			b = is.read();
			if (b == -1) {
				if (sb.length() == 0)
					return null;
				return sb.toString();
			}

			if (b == '\r') {
				continue;
			}
			if (b == '\n') {
				return sb.toString();
			}

			sb.append((char) b);
		}
	}


	void parseURI(String thestring)
	{
		int idx = 0;
		int tlen = thestring.length();
		// The ' ' start value makes an empty target fail the ':' test below, so scheme stays null.
		char delim = ' ';     // dummy

		fragment = query = path = authority = scheme = null;

		while (idx < tlen) {
			delim = thestring.charAt(idx++);
			if (delim == ':' || delim == '/' ||
				delim == '?' || delim == '#') break;
			if (scheme == null) scheme = "";
			scheme = scheme  +  delim;
		}

		// A scheme counts only if the scan stopped on ':' after at least one char; otherwise every
		// char read is re-parsed as path.
		if (delim != ':' || scheme == null) {
			scheme = null;
			idx = 0;
		}

		if (thestring.substring(idx).startsWith("//")) {
			idx += 2;

			while (idx < tlen) {
				delim = thestring.charAt(idx++);

				// Stepping back leaves the delimiter for the next loop: for "//h?x" the path loop
				// reads '?' at once, path stays null and becomes "/".
				if (delim == '/' || delim == '?' ||
					delim == '#') { idx--; break; } // the path begins with it

				if (authority == null) authority = "";
				authority = authority  +  delim;
			}
		}

		while (idx < tlen) {
			delim = thestring.charAt(idx++);

			if (delim == '?' || delim == '#') break;

			if (path == null) path = "";
			path = path  +  delim;
		}

		if (delim == '?') {
			while (idx < tlen) {
				delim = thestring.charAt(idx++);

				if (delim == '#') break;

				if (query == null) query = "";
				query = query  +  delim;
			}
		}

		// Reached after a '#' ended either the path or the query loop, so the fragment is
		// everything after the first '#'.
		if (idx < tlen) {
			fragment = thestring.substring(idx);
		}

		if (scheme == null) {
			scheme = "http";
		}

		if (authority == null) {
			// Depends on headers already being filled by getRequest.
			authority = getHeader("host");
		}

		if (path == null) {
			path = "/";
		}

		uri = path;

		// strip path parameters, taking the session id from "jsessionid="

		String knownPrefix = "jsessionid=";

		// Everything after the first ';' is cut from the path. Example: "/p;jsessionid=AB;x=1"
		// gives rest "jsessionid=AB;x=1", then "AB;x=1", cut at ';' to "AB". The prefix match is
		// case-sensitive.
		if ( (idx = path.indexOf(';')) != -1 ) {
			String rest = path.substring(idx+1);
			path = path.substring(0, idx);

			if ( (idx = rest.indexOf(knownPrefix)) != -1 ) {
				rest = rest.substring( idx + knownPrefix.length() );

				if ( (idx = rest.indexOf(';')) != -1 )
					rest = rest.substring(0, idx);
				if ( (idx = rest.indexOf(',')) != -1 )
					rest = rest.substring(0, idx);
				if ( (idx = rest.indexOf('=')) != -1 )
					rest = rest.substring(0, idx);
				if ( (idx = rest.indexOf('&')) != -1 )
					rest = rest.substring(0, idx);

				sessionId = rest;
			}
		}

		decScheme = HttpFuns.decodeURI(scheme);
		decAuthority = HttpFuns.decodeURI(authority);
		decPath = HttpFuns.decodeURI(path);
	}


	/**
	 * Runs once per request; later calls return at the null check. A break out of the parse block
	 * goes on to query-string parsing, while a plain return ends the method with params possibly
	 * empty.
	 */
	private void makeParams() {

		if (params != null) return;

		params = new SortMap();

		String qs = getQueryString();

		parse:
		{
			// The taken() check keeps the body from being read here once a servlet has started
			// reading it through getInputStream.
			if (getMethod().equalsIgnoreCase("POST") &&
				(requestStream == null ||
				requestStream.taken() == 0) )
			{
				String ct = getContentType();
				int cl = getContentLength();

				try {
					if (cl > 0 && ct != null &&
						ct.equalsIgnoreCase(
						"application/x-www-form-urlencoded")) {

						ByteArrayOutputStream pbuf = new ByteArrayOutputStream();
						// Reads exactly cl bytes in chunks of at most 4096: cl 10000 reads 4096,
						// 4096, then 1808. End of stream leaves the partial body out of qs.
						byte[] chunk = new byte[Math.min(cl, 4096)];
						InputStream is = getInputStream();
						int b, read = 0;
						while (read < cl) {
							b = is.read(chunk, 0, Math.min(chunk.length, cl-read));
							if (b == -1) break parse; // eos

							pbuf.write(chunk, 0, b);
							read += b;
						}
						// Uses the platform default charset; the combined string is split into
						// pairs and URL-decoded further down.
						String body = new String(pbuf.toByteArray());
						if (qs == null) qs = body;
						else qs = qs + "&" + body;

					} else if (cl != 0 && ct != null && ct.startsWith("multipart/form-data")) {

						// extract boundary
						String[] ss = HttpFuns.splitParams(ct);
						String bdr = null;
						// Reads ss from index 1 as name, value pairs; the boundary as written in
						// the body gets a "--" prefix, and a later boundary parameter overrides an
						// earlier one.
						for (int i = 1; i < ss.length-1; i+=2) {
							if (ss[i].equals("boundary")) {
								bdr = "--" + ss[i+1];
							}
						}
						// Without a boundary the method returns here, so the query string is not
						// parsed either.
						if (bdr == null) {
							return;
						}

						// read boundary string
						InputStream in = getInputStream();

						int b;
						int ii = 0;
						// The body must start with the exact boundary bytes; the first mismatching
						// byte ends parsing.
						while (true) {
							b = in.read();
							if (b == -1) break parse;
							if (b != bdr.charAt(ii)) return;

							ii++;
							if (ii == bdr.length()) break;
						}

						StringBuffer sb = new StringBuffer();
						String line = readLineISO8859_1(in, sb);

						// Only an empty rest of line, meaning CRLF right after the boundary, lets
						// part parsing begin.
						if (line == null || line.length() > 0) return;

						// Part data ends with CRLF plus the boundary, so that CRLF is not kept in
						// the value.
						String eoMark = "\r\n" + bdr;

						ByteArrayOutputStream boas = new ByteArrayOutputStream();

						parts:
						while (true) {

							// read params and filenames
							String tname = null;
							// A filename parameter in Content-Disposition sends the part to files
							// instead of params.
							boolean tfilename = false;

							while (true) {
								line = readLineISO8859_1(in, sb);
								if (line == null) break parse; // premature eos

								if (line.length() == 0) { // CRLF

									// data part, ends with CRLF and the boundary
									ii = 0;
									boas.reset();
									// ii counts how many bytes of eoMark have matched. On a
									// mismatch the matched prefix is written back as data, then
									// the current byte either starts a new match, if it equals the
									// first char of eoMark, or is written as data.
									while (true) {
										b = in.read();
										if (b == -1) break parse; // eos

										if (b == eoMark.charAt(ii)) {
											ii++;
											if (ii == eoMark.length()) {

												// Parts without a name are read but kept nowhere.
												if (tname != null && !tfilename) {
													try {
														params.set(tname, boas.toString(encoding));
													} catch (UnsupportedEncodingException uee) {
														params.set(tname, boas.toString());
													}
												} else if (tname != null) {
													if (files == null) files = new SortMap();
													files.set(tname, boas.toByteArray());
												}

												// CRLF after the boundary means another part
												// follows; any other pair of bytes ends multipart
												// parsing and moves on to the query string.
												b = in.read();
												int b2 = in.read();
												if (b == '\r' && b2 == '\n') continue parts; // another part

												break parse;
											}
										} else {
											if (ii > 0) {
												for (int i = 0; i < ii; i++) {
													boas.write(eoMark.charAt(i));
												}
												ii = 0;
											}

											if (b == eoMark.charAt(0)) {
												ii = 1;
											} else {
												boas.write(b);
											}
										}
									}
								}

								// A part header line without a colon ends parsing with a plain
								// return.
								int idx = line.indexOf(':');
								if (idx == -1) {
									return;
								}

								String key = line.substring(0, idx).trim();
								String value = line.substring(idx+1).trim();

								if (key.equalsIgnoreCase("content-disposition")) {
									String[] ss2 = HttpFuns.splitParams(value);
									// Parameter names are compared case-sensitively, so only
									// "name" and "filename" match.
									for (int i = 1; i < ss2.length-1; i+=2) {
										if (ss2[i].equals("name")) {
											tname = ss2[i+1];
										} else if (ss2[i].equals("filename")) {
											tfilename = true;
										}
									}
								}

							} // headers

						} // parts

					} // multipart/form-data

				} catch (IOException ioe) {
				}
			}
		}


		if (qs == null) return;

		// Example: "a=1&b&c=%41" sets a to "1", b to "" and c to the decoded value.
		// StringTokenizer skips empty tokens, so "&&" adds no entry.
		StringTokenizer st = new StringTokenizer(qs, "&");
		while (st.hasMoreElements()) {
			String ts = (String) st.nextElement();

			int idx2 = ts.indexOf('=');

			String key, val;

			if (idx2==-1) {
				key = ts;
				val = "";
			} else {
				key = ts.substring(0, idx2);
				val = ts.substring(idx2+1);
			}

			try {
				params.set(key, HttpFuns.decodeURI(val, encoding));
			} catch (UnsupportedEncodingException uee) {
				params.set(key, HttpFuns.decodeURI(val));
			}

		}

	}



	// parse cookies

	private void parseCookies()
	{
		// Values of every Cookie header, then every Cookie2 header, are parsed in order into one
		// array cached in cookies.
		Vector vc = new Vector();

		String[] en = headers.getAll("Cookie");

		for (int i = 0; i < en.length; i++) {
			parseCookie( vc, en[i] );
		}

		en = headers.getAll("Cookie2");

		for (int i = 0; i < en.length; i++) {
			parseCookie( vc, en[i] );
		}

		cookies = new Cookie[vc.size()];
		vc.copyInto(cookies);
	}

	/**
	 * Pairs are split on ';' or ','. $Version is skipped, $Path and $Domain set the most recently
	 * started cookie, $Port is ignored, and values go through HttpFuns.decodeURI. Example: a=1;
	 * $Path=/x, b="q\"r" gives cookie a with value 1 and path /x, then cookie b with raw value
	 * q"r.
	 */
	private void parseCookie(Vector vc, String tmpc)
	{
		StringReader cstr = new StringReader(tmpc);

		StringBuffer b1 = new StringBuffer(),
					 b2 = new StringBuffer();

		// The empty name marks "no cookie yet": it is never added, and a $Path or $Domain before
		// any real cookie goes nowhere.
		Cookie tmp = new Cookie("", ""); //dummy

		try {
			int b;

			while ( (b=cstr.read()) != -1 ) {

				if (b==' ')
					continue;

				b1.setLength(0);
				b2.setLength(0);

				// read ident
				b1.append((char)b);

				while ( (b=cstr.read()) != '=' && b != ';' && b != ',' && b != -1 )
					b1.append((char)b);

				boolean quoted = false;

				if (b=='=') { // has val

					// read value
					if ((b=cstr.read()) == '"') {
						quoted = true;
						b = cstr.read();
					}
					boolean quotedPair = false;
					while (b != ';' && b != ',' && b != -1) {

						// Inside quotes a backslash makes the next char literal, so an escaped
						// quote doesn't end the value.
						if (quoted && (! quotedPair) && b == '\\') {
							quotedPair = true;
							b = cstr.read();
							continue;
						}

						if (quoted && (! quotedPair) && b == '"') {
							// Consumes the separator after the closing quote so the next pass
							// starts at the following pair.
							cstr.read(); // skip that ';',','
							break;
						}

						b2.append((char)b);
						quotedPair = false;

						b = cstr.read();
					}

				}

				String k = b1.toString();
				if (k.equalsIgnoreCase("$Version"))
					continue;

				String v = HttpFuns.decodeURI(b2.toString());

				// set cookie

				if (k.equalsIgnoreCase("$Path")) {
					tmp.setPath(v);
				} else if (k.equalsIgnoreCase("$Domain")) {
					tmp.setDomain(v);
				} else if (k.equalsIgnoreCase("$Port")) {
					// discard
				} else {
					// A cookie is added only when the next one starts or input ends, so $Path or
					// $Domain that follow it still apply.
					if (tmp.getName().length() > 0) {
						vc.addElement(tmp);
					}
					tmp = new Cookie(k, v);
				}
			}

		} catch (IOException ioe) {
		}

		if (tmp.getName().length() > 0) {
			vc.addElement(tmp);
		}
	}




	// consumes the rest of the request body; drops keep-alive if that fails

	public void flushRequestDone()
	{
		// getContentLength gives -1 when the header is absent.
		int cl = getContentLength();
		if (cl == -1) {
			// no Content-Length: body end unknown once anything was read
			if (requestStream.taken() > 0) {
				cn.keepAlive = false;
			}
			return;
		}

		try {
			// With a known length, skipLimit reads the rest of the body; fewer bytes taken than
			// Content-Length, or an IOException, clears keepAlive.
			requestStream.skipLimit();
			if (cl != requestStream.taken()) {
				cn.keepAlive = false;
			}
		} catch (IOException ioe) {
			cn.keepAlive = false;
		}
	}



	// HttpServletRequest implementations


	/**
	 * BASIC / .... / CLIENT_CERT /null 
	 */
	public String getAuthType()
	{
		return null;
	}

	public Cookie[] getCookies()
	{
		if (cookies == null)
			parseCookies();

		return cookies;
	}

	public long getDateHeader(String name)
	{
		// Returns -1 when the header is absent; otherwise HttpFuns.parseDate does the parsing.
		String s = headers.get(name);
		if (s == null) return -1;

		return HttpFuns.parseDate(s);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public Enumeration getHeaders(String name)
	{
		String[] tmp = headers.getAll(name);
		// Returns null, not an empty enumeration, when the header is absent.
		if (tmp.length == 0)
			return null;
		return Collections.enumeration(Arrays.asList(tmp));
	}

	public Enumeration getHeaderNames()
	{
		return headers.getMapKeys();
	}

	public int getIntHeader(String name)
	{
		String str = headers.get(name);
		if (str == null) return -1;
		// Integer.parseInt throws NumberFormatException for a non-numeric value.
		return Integer.parseInt(str);
	}

	public String getMethod()
	{
		return method;
	}

	public String getPathInfo()
	{
		return pathInfo;
	}

	public String getPathTranslated()
	{
		if (pathInfo == null) return null;

		// Resolved through the servlet context of the connection's servlet.
		return cn.servlet.getServletContext()
			.getRealPath(pathInfo);
	}

	public String getContextPath()
	{
		return "";
	}

	public String getQueryString()
	{
		return query;
	}

	public String getRemoteUser()
	{
		return null;
	}

	public boolean isUserInRole(String role)
	{
		return false;
	}

	public Principal getUserPrincipal()
	{
		return null;
	}

	public String getRequestedSessionId()
	{
		return sessionId;
	}

	public String getRequestURI()
	{
		return uri;
	}

	public StringBuffer getRequestURL()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( getScheme() ).append("://").append( getServerName() );
		sb.append( getRequestURI() );

		return sb;
	}

	public String getServletPath()
	{
		return servletPath;
	}


	public HttpSession getSession(boolean create)
	{
		// Reuses the earlier result when a session exists or none is to be created; after
		// getSession(false) found nothing, getSession(true) runs checkSession again to create one.
		if (sessionChecked && (session != null || (! create)) ) {
			return session;
		}

		checkSession(create);

		return session;
	}

	public HttpSession getSession()
	{
		return getSession(true);
	}

	public boolean isRequestedSessionIdValid()
	{
		if (! sessionChecked) {
			checkSession(false);
		}

		return session != null;
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		if (! sessionChecked) {
			checkSession(false);
		}

		return sessionFromCookie;
	}

	public boolean isRequestedSessionIdFromURL()
	{
		if (! sessionChecked) {
			checkSession(false);
		}

		return sessionId != null && ! sessionFromCookie;
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		return isRequestedSessionIdFromURL();
	}


	// Servlet Implementations




	public Object getAttribute(String arg0)
	{
		return null;
	}


	public Enumeration getAttributeNames()
	{
		return null;
	}


	public String getCharacterEncoding()
	{
		return null;
	}


	public void setCharacterEncoding(String arg0)
		throws UnsupportedEncodingException
	{
	}


	public int getContentLength()
	{
		// -1 when the header is absent.
		return headers.getInteger("Content-Length", -1);
	}


	public String getContentType()
	{
		return headers.get("Content-Type");
	}

	public ServletInputStream getInputStream() throws IOException
	{
		return requestStream;
	}


	public SortMap getFiles()
	{
		makeParams();
		return files;
	}

	public SortMap getParameters()
	{
		makeParams();
		return params;
	}

	public String getParameter(String k)
	{
		makeParams();
		return (String) params.get(k);
	}


	public Enumeration getParameterNames()
	{
		makeParams();

		return params.getKeys().elements();
	}


	public String[] getParameterValues(String arg0)
	{
		String tmp = getParameter(arg0);
		if (tmp==null) return null;

		// params keeps one String per name, so the array has at most one element.
		String[] x = new String[1];
		x[0] = tmp;

		return x;
	}


	public Map getParameterMap()
	{
		makeParams();

		// Builds a new Hashtable on each call, each value wrapped in a one-element array.
		Hashtable ht = new Hashtable();
		for (int i = 0; i < params.size(); i++) {
			ht.put(params.key(i), new String[] { (String) params.value(i) });
		}

		return ht;
	}


	public String getProtocol()
	{
		return protocol;
	}


	public String getScheme()
	{
		return scheme;
	}


	public String getServerName()
	{
		return authority;
	}


	public int getServerPort()
	{
		// Local socket port, not the port named in the Host header.
		return socket.getLocalPort();
	}


	public BufferedReader getReader() throws IOException
	{
		if (br == null) {
			// Cached so repeated calls share one reader; InputStreamReader without a charset uses
			// the platform default and reads from the same stream as getInputStream.
			br = new BufferedReader(new InputStreamReader(getInputStream()));
		}

		return br;
	}


	public String getRemoteAddr()
	{
		return socket.getInetAddress().getHostAddress();
	}


	public String getRemoteHost()
	{
		// InetAddress.getHostName may need a reverse name lookup.
		return socket.getInetAddress().getHostName();
	}


	public void setAttribute(String arg0, Object arg1)
	{
	}


	public void removeAttribute(String arg0)
	{
	}


	public Locale getLocale()
	{
		if (locales == null) {
			parseAcceptLanguage();
		}

		// With no Accept-Language header, or one holding no entries, the default locale is
		// returned.
		if (locales.size() == 0) {
			return Locale.getDefault();
		}

		return (Locale) locales.firstElement();
	}


	/**
	 * Keeps the header's order and drops q-values without sorting by them. Example:
	 * "en-US,fr;q=0.8" gives Locale("en","US") then Locale("fr").
	 */
	private void parseAcceptLanguage()
	{
		locales = new Vector();

		String tmp = getHeader("Accept-Language");
		if (tmp == null) return;

		Locale locale;
		int idx;

		StringTokenizer st = new StringTokenizer(tmp, ",");

		while (st.hasMoreElements()) {
			tmp = (String) st.nextElement();

			if ((idx = tmp.indexOf(';')) != -1) {
				tmp = tmp.substring(0, idx);
			}

			tmp = tmp.trim();

			if ((idx = tmp.indexOf('-')) != -1) {
				String country = tmp.substring(idx+1);
				String lang = tmp.substring(0, idx);
				locale = new Locale(lang, country);
			} else {
				locale = new Locale(tmp);
			}

			locales.add(locale);
		}
	}


	public Enumeration getLocales()
	{
		if (locales == null) {
			parseAcceptLanguage();
		}

		return locales.elements();
	}


	public boolean isSecure()
	{
		return false;
	}


	public RequestDispatcher getRequestDispatcher(String arg0)
	{
		return null;
	}


	public String getRealPath(String arg0)
	{
		return null;
	}


	public int getRemotePort()
	{
		return socket.getPort();
	}


	public String getLocalName()
	{
		return socket.getLocalAddress().getHostName();
	}


	public String getLocalAddr()
	{
		return socket.getLocalAddress().getHostAddress();
	}


	public int getLocalPort()
	{
		return socket.getLocalPort();
	}


	/**
	 * Order: session id from the URL, then the first cookie named JSESSIONID in any case, then a
	 * new session if create is true. A cookie id replaces a URL id that matched no session.
	 */
	void checkSession(boolean create)
	{
		sessionChecked = true;
		sessionFromCookie = false;

		if (sessionId != null) {
			if ( (session = cn.server.container.getSession(sessionId)) != null ) {
				return;
			}
		}

		getCookies();

		for (int i = 0; i < cookies.length; i++) {
			if ( cookies[i].getName().equalsIgnoreCase("JSESSIONID") ) {
				sessionFromCookie = true;
				sessionId = cookies[i].getValue();
				break;
			}
		}

		if (sessionId != null) {
			if ( (session = cn.server.container.getSession(sessionId)) != null ) {
				return;
			}
		}

		if (session == null && create) {
			// The new session is registered in the server container and its id becomes this
			// request's sessionId.
			session = new SessionImpl(cn.server.container,
				cn.server.getSessionInterval());

			cn.server.container.addSession(session);

			sessionId = session.sessionId;
		}
	}


}
