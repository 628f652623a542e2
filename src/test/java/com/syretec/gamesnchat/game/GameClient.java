package com.syretec.gamesnchat.game;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.StringCodec;

import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One user's applet side without windows, for tests against a running server (TestServer): the
 * project's GamesChatConnection, a game room's GamesManager with its RoomMessageHandler, and the
 * table controller (GameSessionBase with its GameMessageHandler and model) the room opens. The
 * ChatHost is a stand-in for the applet: panels it is asked to show are only remembered.
 * Everything the controllers do runs on the event thread, as in the applet: use edt / waitFor.
 */
public class GameClient implements InvocationHandler
{
	/** Runs on the event thread. */
	public interface Step { void run() throws Exception; }
	/** Tested on the event thread. */
	public interface Check { boolean ok() throws Exception; }

	public final GamesChatConnection conn;
	public final ChatHost host;
	public GamesManager room;
	/** The table controller last shown (New Game or a joined table). */
	public GameSessionBase table;
	private final BlockingQueue logins = new LinkedBlockingQueue();

	/** Logs in with this jjsid; a name without '~' or '@' logs in as the guest "~name". */
	public GameClient(int jjtpPort, String jjsid) throws Exception
	{
		host = (ChatHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ChatHost.class }, this);
		conn = new GamesChatConnection(host, "127.0.0.1", jjtpPort, "games.test", "en");
		if (jjsid.length() < 20)
			jjsid = StringCodec.buildIToken("~" + jjsid);
		conn.login(jjsid, null, null, null, null);
		assertEquals(new Integer(0), logins.poll(10, TimeUnit.SECONDS));
	}

	public Object invoke(Object proxy, Method m, Object[] a)
	{
		String n = m.getName();
		if (n.equals("onLoginResult")) logins.add(a[0]);
		if (n.equals("getConnection")) return conn;
		if (n.equals("getNick")) return conn.userId;
		if (n.equals("getServerId")) return "games.test";
		if (n.equals("getLang")) return new Lang();
		if (n.equals("addPlayerPanel") && a[0] instanceof GameSessionBase) table = (GameSessionBase) a[0];
		if (n.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
		if (n.equals("equals")) return Boolean.valueOf(proxy == a[0]);
		return null;
	}

	public String userId() { return conn.userId; }

	/** Enters the game room of this species and waits until the lobby lists this user. */
	public void enter(final AbstractGameModule species, final String roomId) throws Exception
	{
		edt(new Step() { public void run() {
			room = new GamesManager(host, species, species.getSpeciesName(), roomId);
			room.sendRoomEnter();
		} });
		waitFor("lobby lists " + userId(), new Check() { public boolean ok() { return room.getPlayer(userId()) != null; } });
	}

	/** New Game: waits for the table's options panel. */
	public void newTable() throws Exception
	{
		edt(new Step() { public void run() { room.show(); } });
		waitFor("new table", new Check() { public boolean ok() { return table != null && table.view.getTopComponent() == table.waitingView; } });
	}

	/** Accept options (as the options panel's button does) and waits for the owner's seat. */
	public void accept(final int time, final int kind) throws Exception
	{
		edt(new Step() { public void run() { table.createGame(time, kind); } });
		waitFor("owner seated", new Check() { public boolean ok() { return table.context.currentSeat == 1 && !table.dirty; } });
	}

	/** Joins the table listed in the lobby at this seat (a seat's "play" in the game list). */
	public void join(final String gameId, final int seat) throws Exception
	{
		waitFor("lobby lists " + gameId, new Check() { public boolean ok() {
			for (int i = 0; room.layout.gameList.getItem(i) != null; i++)
				if (gameId.equals(((GameState2) room.layout.gameList.getItem(i)).gameId)) return true;
			return false;
		} });
		edt(new Step() { public void run() { room.joinGame(gameId, seat); } });
		waitFor("seat " + seat, new Check() { public boolean ok() { return table != null && table.context.currentSeat == seat && !table.dirty; } });
	}

	/** Start (the table's Start button). */
	public void start() throws Exception
	{
		edt(new Step() { public void run() { table.startGame(); } });
	}

	public void edt(final Step step) throws Exception
	{
		final Exception[] failed = new Exception[1];
		try {
			EventQueue.invokeAndWait(new Runnable() { public void run() {
				try { step.run(); } catch (Exception e) { failed[0] = e; }
			} });
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		if (failed[0] != null) throw failed[0];
	}

	public boolean test(final Check check) throws Exception
	{
		final boolean[] ok = new boolean[1];
		edt(new Step() { public void run() throws Exception { ok[0] = check.ok(); } });
		return ok[0];
	}

	public void waitFor(String what, Check check) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !test(check); Thread.sleep(20))
			assertTrue(userId() + ": no " + what, System.currentTimeMillis() < end);
	}

	public void close()
	{
		conn.stop();
	}
}
