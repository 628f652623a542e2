package com.syretec.jwd;

import com.syretec.javux.proptree.PropTreeDocCoder;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.code.CodeHex;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.server.TokenCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the maker's online server directory and sign-in service ("JWD") that the server
 * registers with and logs in to (JwdSessionClient, through jj.login.RequestSender). That service
 * can't be had; this is a small HTTP server on the loopback address that answers the requests
 * RequestSender posts (form fields jj_KEY, dots written as '_') from what they carry, with the
 * reply packet RequestSender reads:
 * svrRegister (server ID, password hash, e-mail), svrLoginBegin (a login tag for the server ID),
 * svrLogin (checks the password hash against the tag, hands out a session key), and the requests
 * signed with the session key and sequence: svrUpdateConfig (page info, rooms, banner),
 * svrPingPong (room counts), svrUserUpdate (a server's user, shared with the other servers),
 * svrUserAuthorize (a shared user's token), svrClose. Replies to a logged-in server carry the
 * banners of all servers that sent one. Everything is kept in memory; every request received is
 * kept in {@link #requests}. issueToken makes the token a shared user brings to a server; a plain
 * GET /token?user=USER@DOMAIN&server=ID answers it as text (404 when there is none).
 * <p>
 * Run: java -cp "target/javuserver/lib/*" com.syretec.jwd.JwdStandIn [port, default 8099]
 * and point the server at it with the system property jj.login.host (RequestSender.HOST_PROPERTY):
 * java -Djj.login.host=http://127.0.0.1:8099/ -jar target/javuserver/JavuServer.jar -nogui
 */
public class JwdStandIn implements HttpHandler
{
	/** A registered server. */
	static class Site
	{
		String key, email, tag, session;
		int sequence;
		Packet config;
	}

	/** All requests received, as packets, oldest first. */
	public final Vector requests = new Vector();

	private final Hashtable sites = new Hashtable();  // server ID -> Site
	private final Hashtable users = new Hashtable();  // user@domain -> {type, account key}
	private final HttpServer http;

	public JwdStandIn(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	/** The last request received with this command, or null. */
	public Packet last(String command)
	{
		for (int i = requests.size() - 1; i >= 0; i--)
		{
			Packet p = (Packet)requests.elementAt(i);
			if (command.equals(p.command)) return p;
		}
		return null;
	}

	/**
	 * The w token for a shared user to log in with at a logged-in server, as ClientConnection reads
	 * it: signed with the account signature the directory answers that server's svrUserAuthorize with.
	 */
	public synchronized String issueToken(String user, String serverId)
	{
		Site site = (Site)sites.get(serverId);
		String[] account = (String[])users.get(user);
		if (site == null || site.session == null || account == null) return null;
		String key = TokenCodec.dropFirst16(site.session);
		String salt = TokenCodec.dropFirst16(StringCodec.newRandomHash());
		return "w" + salt + StringCodec.encodeWithKey(TokenCodec.digestCredentials(key, StringCodec.md5OfPair(account[1], serverId)) + user, key + salt);
	}

	public synchronized void handle(HttpExchange ex) throws IOException
	{
		if ("/token".equals(ex.getRequestURI().getPath()))
		{
			Hashtable q = fields(String.valueOf(ex.getRequestURI().getRawQuery()));
			String token = issueToken(String.valueOf(q.get("user")), String.valueOf(q.get("server")));
			byte[] b = String.valueOf(token).getBytes("ISO-8859-1");
			ex.sendResponseHeaders(token == null ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			return;
		}
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) body.write(c);
		Packet p = new Packet();
		Hashtable form = fields(body.toString("ISO-8859-1"));
		for (Enumeration e = form.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if (key.startsWith("jj_"))
				p.props.setString(key.substring(3).replace('_', '.'), PropTreeDocCoder.decode((String)form.get(key)));
		}
		p.loadHeaders(null, null);
		requests.addElement(p);

		Packet r = new Packet(p.command);
		r.setResult(answer(p, r));
		r.syncHeaders(null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new PropTreeDocWriter().save(os, r.props);
		os.write('\r');
		os.write('\n');
		for (int i = 0; r.binaries != null && i < r.binaries.size(); i++)
		{
			byte[] b = (byte[])r.binaries.elementAt(i);
			os.write(new byte[] { (byte)(b.length >> 24), (byte)(b.length >> 16), (byte)(b.length >> 8), (byte)b.length });
			os.write(b);
		}
		ex.sendResponseHeaders(200, os.size());
		OutputStream out = ex.getResponseBody();
		os.writeTo(out);
		out.close();
	}

	/** The fields of a url-encoded form or query (a=1&b=2), names and values decoded. */
	private static Hashtable fields(String s) throws IOException
	{
		Hashtable fields = new Hashtable();
		String[] pairs = s.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	/** Fills the reply and returns its result code. */
	private int answer(Packet p, Packet r)
	{
		if ("svrRegister".equals(p.command))
		{
			// "a", salt, the password hash under salt+ID, then "ID/e-mail" under salt+"bbb"
			String f = p.getString("keyBR", "");
			if (f.length() <= 65) return 5300;
			String salt = f.substring(1, 33);
			String idMail = StringCodec.decodeWithKey(f.substring(65), salt + "bbb");
			int slash = idMail.indexOf('/');
			String id = slash > 0 ? idMail.substring(0, slash) : "";
			String key = StringCodec.decodeWithKey(f.substring(33, 65), salt + id);
			if (!TokenCodec.encodeLimited(id, null) || !StringCodec.isEmailAddress(idMail.substring(slash + 1)) ||
				!StringCodec.isAlphanumericMin(key, 32)) return 5300;
			Site site = (Site)sites.get(id);
			if (site != null && !site.key.equals(key)) return 5501;  // ID reserved
			if (site == null) sites.put(id, site = new Site());
			site.key = key;
			site.email = idMail.substring(slash + 1);
			return 0;
		}
		if ("svrLoginBegin".equals(p.command))
		{
			String f = p.getString("keyBF", "");
			Site site = f.length() > 32 ? (Site)sites.get(StringCodec.decodeWithKey(f.substring(32), f.substring(0, 32))) : null;
			if (site == null) return 5503;  // not registered
			site.tag = StringCodec.newRandomHash();
			r.setString("keyB20", site.tag);
			return 0;
		}
		if ("svrLogin".equals(p.command))
		{
			// "a", the tag, md5(tag + password hash)
			String f = p.getString("keyB7", "");
			for (Enumeration e = sites.elements(); e.hasMoreElements(); )
			{
				Site site = (Site)e.nextElement();
				if (site.tag == null || !f.startsWith("a" + site.tag)) continue;
				if (!f.equals(TokenCodec.buildHashedTag("a", site.tag, site.key))) return 5504;  // wrong password
				site.session = StringCodec.newRandomHash();
				site.sequence = 1;
				r.setString("keyB6", StringCodec.encodeWithKey(site.session, site.tag + site.key.substring(0, 16)));
				site.tag = null;
				addBanners(r);
				return 0;
			}
			return 5503;
		}

		// signed requests: salt, md5(salt + session key + sequence), the server ID under salt
		String f = p.getString("keyBA", "");
		String id = f.length() > 64 ? StringCodec.decodeWithKey(f.substring(64), f.substring(0, 32)) : "";
		Site site = (Site)sites.get(id);
		if (site == null || site.session == null) return 5506;  // not logged in
		if (!f.substring(32, 64).equals(StringCodec.md5OfConcat(f.substring(0, 32), site.session + site.sequence))) return 5505;
		int seq = site.sequence++;
		String secret = TokenCodec.prefix16(site.session);

		if ("svrUpdateConfig".equals(p.command))
			site.config = p;
		else if ("svrUserUpdate".equals(p.command))
		{
			// user@domain under secret+salt+sequence; type, salt, then the account key
			String e73 = p.getString("keyE73", ""), e7 = p.getString("keyE7", "");
			if (e73.length() <= 32 || e7.length() <= 33) return 5300;
			String user = StringCodec.decodeWithKey(e73.substring(32), secret + e73.substring(0, 32) + seq);
			String payload = StringCodec.decodeWithKey(e7.substring(33), secret + e7.substring(1, 33) + seq);
			if (!StringCodec.isEmailAddress(user)) return 5300;
			users.put(user, new String[] { e7.substring(0, 1), payload });
		}
		else if ("svrUserAuthorize".equals(p.command))
		{
			// w token: salt, then md5(signature + salt) and user@domain; c token: type, challenge,
			// then signature and user@domain
			String e4 = p.getString("keyE4", ""), e6 = p.getString("keyE6", ""), plain = "";
			if (e4.length() > 32)
				plain = StringCodec.decodeWithKey(e4.substring(32), secret + e4.substring(0, 32) + seq);
			else if (e6.length() > 33)
				plain = StringCodec.decodeWithKey(e6.substring(33), secret + e6.substring(1, 33) + seq);
			String[] account = plain.length() > 32 ? (String[])users.get(plain.substring(32)) : null;
			if (account == null) return 5001;
			// signed as the asking server signs its own users: md5(account key + server ID)
			String salt = StringCodec.newRandomHash();
			r.setString("keyE5", account[0] + salt + StringCodec.encodeWithKey(StringCodec.md5OfPair(account[1], id), secret + salt + seq));
		}
		else if ("svrClose".equals(p.command))
		{
			site.session = null;
			return 0;
		}
		else if (!"svrPingPong".equals(p.command))
			return 5300;
		addBanners(r);
		return 0;
	}

	/** banner.N.*: the banner of every server that sent a link with a text or an image. */
	private void addBanners(Packet r)
	{
		int n = 0;
		for (Enumeration e = sites.elements(); e.hasMoreElements(); )
		{
			Packet c = ((Site)e.nextElement()).config;
			String link = c == null ? null : c.getString("jwd.banner.link", null);
			if (link == null) continue;
			String b = "banner." + (++n) + ".";
			r.setString(b + "link", link);
			String text = c.getString("jwd.banner.text", null);
			if (text == null)
				r.addBinary(b + "image", CodeHex.hexToBytes(c.getString("jwd.banner.image", "")));
			else
			{
				r.setString(b + "text", text);
				r.setInteger(b + "color", c.getInteger("jwd.banner.color", 0));
				r.setInteger(b + "foreground", c.getInteger("jwd.banner.foreground", 0));
				r.setInteger(b + "shadow", c.getInteger("jwd.banner.shadow", 0));
				r.setInteger(b + "hilight", c.getInteger("jwd.banner.hilight", 0));
			}
		}
		r.setInteger("banner.count", n);
	}

	public static void main(String[] args) throws IOException
	{
		JwdStandIn s = new JwdStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("JWD stand-in on http://127.0.0.1:" + s.getPort() + "/");
	}
}
