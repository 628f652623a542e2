/*
 * Drives the applet's GamesChatConnection against a server end played by the test on a loopback
 * ServerSocket. A dynamic proxy stands in for ChatHost: it hands back the connection, reports the
 * connection's userId as the nick, and queues each onLoginResult code so a test can wait for it
 * with a timeout. Each test calls login first and then acceptLogin, which accepts the socket and
 * answers the serviceReq and authorize requests. The tests then check that a room message is
 * shown, that the banner list survives shrinking, and that a refused login is reported.
 */
package com.syretec.gamesnchat.chat;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingTextPane;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;
import com.syretec.jj.base.SocketSessionBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet's connection against a loopback server speaking the login exchange.
 */
public class ChatConnectionTest
{
	/** The server end of the socket, speaking the same wire format. */
	static class Peer extends SocketSessionBase
	{
		/**
		 * Wraps the accepted socket so the test reads and writes Packets in the connection's own
		 * framing.
		 */
		Peer(Socket s) throws Exception { attachSocket(s); }
		Packet read() { return readMessage(null); }
		void write(Packet p) { writeMessage(p); }
	}

	ServerSocket server;
	GamesChatConnection conn;
	Peer peer;
	ChatHost host;
	/**
	 * Filled from the connection's callback thread; tests poll it with a timeout instead of
	 * reading it directly.
	 */
	final BlockingQueue logins = new LinkedBlockingQueue();

	@Before
	public void setUp() throws Exception
	{
		// Port 0 picks a free port, the backlog is one, and only loopback can connect.
		server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		host = (ChatHost) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ChatHost.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a)
					{
						String n = m.getName();
						// The login result code is the first argument and goes into the queue a
						// test polls.
						if (n.equals("onLoginResult")) logins.add(a[0]);
						// The conn field is read on each call, so the proxy works even though conn
						// is assigned after the proxy is built.
						if (n.equals("getConnection")) return conn;
						// The nick follows conn.userId: null before a successful authorizeAck,
						// then the userId the ack carried.
						if (n.equals("getNick")) return conn.userId;
						if (n.equals("getLang")) return new Lang();
						return null;
					}
				});
		// The language given here is what the client later sends as "lang" in userInfo.
		conn = new GamesChatConnection(host, "127.0.0.1", server.getLocalPort(), "srv", "en");
	}

	@After
	public void tearDown() throws Exception
	{
		// The client is stopped before the listening socket is closed.
		conn.stop();
		server.close();
	}

	/** Accepts the connection and answers serviceReq and authorize; returns the authorize request. */
	Packet acceptLogin(int authResult) throws Exception
	{
		// accept blocks until the connection started by login reaches the server.
		peer = new Peer(server.accept());
		Packet req = peer.read();
		assertEquals("serviceReq", req.command);
		// The default 0 makes a missing "javugame" field fail the check as well as a wrong value.
		assertEquals(2, req.getInteger("javugame", 0));
		Packet ack = new Packet("serviceReqAck");
		ack.setResult(0);
		peer.write(ack);
		Packet auth = peer.read();
		assertEquals("authorize", auth.command);
		ack = new Packet("authorizeAck");
		// The caller's code goes out unchanged: 0 lets the login succeed, 5001 refuses it.
		ack.setResult(authResult);
		ack.setString("userId", "~guest");
		ack.setString("jjsid", "g123");
		peer.write(ack);
		// The authorize request is returned so a caller can check the jjsid it carried.
		return auth;
	}

	@Test
	public void guestLoginThenChatMessageReachesTheRoomsHandler() throws Exception
	{
		String token = StringCodec.buildIToken("~guest");
		conn.login(token, null, null, null, null);
		// The token passed to login must come back as the jjsid of the authorize request.
		assertEquals(token, acceptLogin(0).getString("jjsid", null));
		// After a successful authorizeAck the client sends userInfo before anything else.
		Packet info = peer.read();
		assertEquals("userInfo", info.command);
		assertEquals("en", info.getString("lang", null));
		assertEquals(0, logins.poll(5, TimeUnit.SECONDS));
		// The userId is taken from the ack, not from the token.
		assertEquals("~guest", conn.userId);

		final ChatRoom[] room = new ChatRoom[1];
		// The room is built and connected on the event thread, since it creates Swing panels.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { room[0] = new ChatRoom(host, new Species_chat(), "lobby"); room[0].connect(); }
		});
		Packet enter = peer.read();
		assertEquals("roomEnter", enter.command);
		assertEquals("lobby", enter.channel);
		// roomInfo names "lobby.chat" as the room's chat channel, so the msg that follows must
		// arrive on that channel to reach the room.
		Packet p = new Packet("roomInfo", "lobby");
		p.setString("chat", "lobby.chat");
		peer.write(p);
		p = new Packet("msg", "lobby.chat");
		p.sender = "~other";
		p.setString("text", "hello there");
		peer.write(p);

		long end = System.currentTimeMillis() + 5000;
		// The text reaches the panel asynchronously, so the search is retried every 50 ms for up
		// to 5 seconds.
		while (!logContains(room[0].mainPanel, "hello there"))
		{
			assertTrue("message not shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void bannerListShrinkingBelowTheShownBannerGivesItsFirstBanner() throws Exception
	{
		conn.login(StringCodec.buildIToken("~guest"), null, null, null, null);
		acceptLogin(0);
		// Skips the userInfo request.
		peer.read();
		assertEquals(0, logins.poll(5, TimeUnit.SECONDS));
		Packet p = new Packet("bannerUpdate", "banner");
		p.setInteger("count", 3);
		p.setString("text", "first");
		peer.write(p);
		peer.write(new Packet("msg", "nowhere")); // the first packet after it turns to banner 2
		p = new Packet("bannerUpdate", "banner");
		// The list shrinks to one banner while banner 2 is the one shown.
		p.setInteger("count", 1);
		p.setString("text", "only");
		peer.write(p);
		long end = System.currentTimeMillis() + 5000;
		while (conn.getBanner(0) == null || !"only".equals(conn.getBanner(0).text))
		{
			assertTrue("banner not received", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// Asking with -1 after the shrink must give the single remaining banner.
		assertEquals("only", conn.getBanner(-1).text);
	}

	@Test
	public void refusedAuthorizationReachesTheListenerWithItsCode() throws Exception
	{
		conn.login("itoken", null, null, null, null);
		acceptLogin(5001);
		assertEquals(5001, logins.poll(5, TimeUnit.SECONDS));
		// A refused authorization leaves userId unset.
		assertNull(conn.userId);
	}

	/**
	 * Runs the search on the event thread and brings the result out through a one-element array.
	 */
	static boolean logContains(final Component c, final String text) throws Exception
	{
		final boolean[] found = new boolean[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { found[0] = find(c, text); }
		});
		return found[0];
	}

	/**
	 * Walks the component tree depth first and stops at the first WingTextPane whose text contains
	 * the string. A component that is neither such a pane nor a Container gives false.
	 */
	static boolean find(Component c, String text)
	{
		if (c instanceof WingTextPane && ((WingTextPane) c).getText().indexOf(text) != -1)
			return true;
		if (c instanceof Container)
			for (int i = 0; i < ((Container) c).getComponentCount(); i++)
				if (find(((Container) c).getComponent(i), text))
					return true;
		return false;
	}
}
