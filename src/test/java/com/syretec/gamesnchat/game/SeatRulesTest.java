/*
 * Checks the seat rules of the lobby without a server. lobby builds a GamesManager whose proxy
 * host reports the given nick. table loads a two-seat GameState2 from a PropTree shaped like the
 * server's table data, and the canJoin checks vary the nick, the time, the kind and the seats
 * taken. A bare TableGame shows that seats are filled in order and that a third player is refused.
 * The last test checks how PlayerListItem and UserItem shorten long names.
 */
package com.syretec.gamesnchat.game;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.chat.UserItem;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.lang.Lang;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Who may take a seat at a table of the lobby.
 */
public class SeatRulesTest
{
	/** A lobby whose user is nick. */
	static GamesManager lobby(final String nick)
	{
		// The array lets the proxy return the connection built after the proxy itself.
		final GamesChatConnection[] conn = new GamesChatConnection[1];
		ChatHost host = (ChatHost) Proxy.newProxyInstance(SeatRulesTest.class.getClassLoader(),
				new Class[] { ChatHost.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a)
					{
						String n = m.getName();
						if (n.equals("getNick")) return nick;
						if (n.equals("getConnection")) return conn[0];
						if (n.equals("getLang")) return new Lang();
						return null;
					}
				});
		// No test here logs this connection in, so the port is never used for a session.
		conn[0] = new GamesChatConnection(host, "127.0.0.1", 1, "srv", "en");
		return new GamesManager(host, new AbstractGameModule() {
			public String getSpeciesName() { return "chess"; }
			public String getSpeciesTitle(Lang lang) { return "Chess"; }
			public GameSessionBase createGameController(GamesManager m, String id, String nick, boolean p) { return null; }
			// Gives the lobby two-seat table infos, matching those built by table.
			public GameState2 createGameInfo() { return new GameState2(2); }
			public GameState createGameState() { return null; }
		}, "chess", "room1");
	}

	/** A two-seat table as the lobby reads it from the server; player2 may be null. */
	static GameState2 table(int gameTime, int gameKind, String player2)
	{
		PropTree t = new PropTree();
		t.setString("gameId", "g1");
		t.setString("ownerId", "ann");
		// The table is waiting, with ann in seat 1.
		t.setInteger("gameState", GameState2.STATE_WAITING);
		t.setInteger("gameTime", gameTime);
		t.setInteger("gameKind", gameKind);
		t.insertNode("player.1", null).setString("userId", "ann");
		if (player2 != null)
			t.insertNode("player.2", null).setString("userId", player2);
		GameState2 state = new GameState2(2);
		// Goes through the same loadState that reads the server's table data.
		state.loadState(t, false);
		return state;
	}

	@Test
	public void guestMaySitOnlyAtATimedTrainingGame()
	{
		GamesManager guest = lobby("~guest");
		// A guest ("~" nick) may sit only when the time is non-zero and the kind is 0. With
		// gameTime 0 or kind 1 it is refused, while a member may sit at an untimed rated table.
		assertTrue(table(480, 0, null).canJoin(guest, 2));
		assertFalse("untimed", table(0, 0, null).canJoin(guest, 2));
		assertFalse("rated", table(480, 1, null).canJoin(guest, 2));
		assertTrue("members sit anywhere", table(0, 1, null).canJoin(lobby("bob"), 2));
	}

	@Test
	public void takenSeatsAndAFullTableRefuse() throws Exception
	{
		GamesManager bob = lobby("bob");
		GameState2 half = table(480, 0, null);
		assertFalse("taken seat", half.canJoin(bob, 1));
		// Seat 1 is taken and seat 3 does not exist on a two-seat table.
		assertFalse("no such seat", half.canJoin(bob, 3));
		GameState2 full = table(480, 0, "carl");
		assertFalse(full.canJoin(bob, 1) || full.canJoin(bob, 2));
		// The owner ann, already in seat 1, may not take seat 2 as well.
		assertFalse("already seated", table(480, 0, null).canJoin(lobby("ann"), 2));

		TableGame game = new TableGame(2, "g1", "ann", true, false) {
			public GameState saveState() { return null; }
			protected void applyState(GameState source) {}
			protected void notifyChanged() {}
			public void receiveMove(String move, String user) {}
			public String getMoveText() { return "test"; }
			protected void loadBoard(PropTree source) {}
		};
		// Seat -1 takes the first free seat: 1 for ann, then 2 for bob.
		assertEquals(1, game.seatNewPlayer(-1, "ann", "bob"));
		assertEquals(2, game.seatNewPlayer(-1, "bob", "bob"));
		// Bob, named in both arguments, now has seat 2, and currentSeat records it.
		assertEquals(2, game.currentSeat);
		try {
			// With both seats taken, a third player makes seatNewPlayer throw
			// SeqMismatchException.
			game.seatNewPlayer(-1, "carl", "bob");
			fail("a full table seated a third player");
		} catch (SeqMismatchException e) {
		}
	}

	@Test
	public void longNamesAreShortenedAroundTheirTilde()
	{
		// The part before the tilde is cut and "..." goes in before the "~2" suffix.
		assertEquals("verylonguser...~2", PlayerListItem.abbreviate("verylongusername~2", 16));
		// With the tilde near the start, the tail is cut and "..." is put at the end.
		assertEquals("ab~cdefghijklm...", PlayerListItem.abbreviate("ab~cdefghijklmnopqrstuvwxyz0123", 16));
		// UserItem shortens the same name exactly as PlayerListItem does.
		assertEquals("ab~cdefghijklm...", UserItem.abbreviate("ab~cdefghijklmnopqrstuvwxyz0123", 16));
	}
}
