/*
 * Runs one room: admits users up to a configured limit, dispatches their game requests, and keeps
 * the room's games, game options, long-game listing and score cache. Requests arrive through
 * handleConnectionRequest and handleRequest, which dispatch on the command name and then call
 * updateState, so the shared ClientInfo and the server are refreshed once the stateChanged flag
 * has been set. Games are held in a SortMap keyed by game ID, loaded from the database on demand
 * and dropped through removeGame. Options are reference-counted records shared between games and
 * deduplicated by the hash of their serialized text.
 */
package com.syretec.server.chatroom;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.SortMap;
import com.syretec.jj.Packet;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.game.GameSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class RoomHandler extends ServiceBase {
	/**
	 * Upper bound on rows kept in longGameCache; loaded rows beyond it are sent but not cached.
	 */
	private static final int MAX_CACHED_LONG_GAMES = 40;

	private final RoomInfo config;
	private final int maxPlayers; // limit on number of users in room
	private final int longGameLimit;

	private ChatHandler chat;
	/**
	 * Live game sessions keyed by game ID, walked by index in sendRoomState and notifyUserExit.
	 */
	private SortMap games = new SortMap();

	/**
	 * Option records keyed by option key; optionsByHash holds the same records keyed by their text
	 * hash, and cacheOption and releaseOption update both maps together.
	 */
	private SortMap options = new SortMap();
	private Hashtable optionsByHash = new Hashtable();

	/**
	 * Element i holds row i of the room's long-game listing, so the cache is a prefix of the
	 * listing; it is cleared whenever a long game is saved or deleted.
	 */
	private Vector longGameCache = new Vector();
	/**
	 * Refreshed from the database only while the cache is empty.
	 */
	private int longGameCount = 0;

	private final ClientInfo state;
	/**
	 * Set wherever membership changes; updateState does nothing unless it is set.
	 */
	private boolean stateChanged;

	/**
	 * Score cache keyed by user ID, capped at 100 entries by getScore.
	 */
	private SortMap scores = new SortMap();
	private int scoreCacheCursor = 0;
	/**
	 * Ascending thresholds on the score difference; adjustScores counts how many of them the
	 * difference reaches, giving a step from 0 to 16.
	 */
	private static final int[] SCORE_STEPS = { 11, 33, 55, 78, 101, 125, 150, 176, 205, 238, 274, 315, 365, 429, 524, 720 };

	public RoomHandler(JjtpServer server, RoomInfo config, ClientInfo info) {
		super(server, "room", config.roomId);
		this.config = config;

		JavuServerConfig jc = server.getJavuServer().getConfig();
		maxPlayers = jc.getInteger(JjtpConfigKeys.roomGameUsersLimit);
		longGameLimit = jc.getInteger(JjtpConfigKeys.roomGameLongLimit);

		chat = new ChatHandler(server, "chat." + config.roomId);
		loadOptions();

		state = info;
		// Forces the first updateState to publish the initial user and long-game counts.
		stateChanged = true;
		updateState();
	}

	//
	// client requests
	//

	public void handleConnectionRequest(Packet req, ClientConnection client) {
		if (req.command.equals("roomEnter"))
			handleRoomEnter(req, client);

		// Runs after every request but only acts if the handler set stateChanged.
		updateState();
	}

	/**
	 * The member is cast to PairedConnection for every command; missing paging fields for
	 * listLongGames default to first 0 and page size 10.
	 */
	public void handleRequest(Packet req, Member member) {
		if (req.command.equals("newGame"))
			handleNewGame(req, (PairedConnection) member);
		
		if (req.command.equals("gameEnter"))
			handleGameEnter(req, (PairedConnection) member);
		else if (req.command.equals("roomStateReq"))
			sendRoomState((PairedConnection) member);
		else if (req.command.equals("roomExit"))
			removeUser((PairedConnection) member, req.sender);
		else if (req.command.equals("listLongGames")) 
			sendLongGames((PairedConnection) member, req.getInteger("first", 0), req.getInteger("page", 10));

		updateState();
	}

	public void onUserRemoved(Member member) {
		notifyUserExit((PairedConnection) member, member.getUserId());

		updateState();
	}

	//
	// handle client requests
	//

	private void handleRoomEnter(Packet req, ClientConnection client) {
		PairedConnection conn = null;
		
		// disconnect another user with same user ID
		Member m = getUser(req.sender);
		if (m != null)
			m.disconnect();
		
		int err = 0;
		// The old session for the same user ID is disconnected before the capacity check; a full
		// room still gets the ack, carrying 5005, but no room info.
		if (getUserCount() < maxPlayers) {
			// create a connection
			conn = new PairedConnection(client, this, chat);
		
			// mark room state as changed
			stateChanged = true;
		}
		else
			// flag error: room is full
			err = 5005;

		Packet res = new Packet("roomEnterAck");
		res.setResult(err);
		res.channel = key;
		client.send(res);

		// if the room was not full, send room info
		if (err != 5005) {
			// Reached only when a connection was created, so conn is non-null; the newcomer
			// receives info and the full state before the others hear of the arrival.
			Packet info = new Packet("roomInfo");
			info.setString("type", config.roomType);
			info.setString("title", server.getJavuServer().getConfig().getString(JjtpConfigKeys.jwdTitle));
			info.setInteger("longLimit", longGameLimit);
			if (err == 0)
				addChatInfo(info, chat, conn);
			conn.send(info);
		
			// send complete room state
			sendRoomState(conn);
			
			// announce the new user to the others
			if (err == 0) {
				Packet announce = new Packet("updateUser");
				announce.setString("user.1.userId", conn.getUserId());
				if (!conn.isGuest()) {
					announce.setInteger("user.1.score", getScore(conn.getUserId()));
					String uName = conn.getUserName();
					if (uName != null)
						announce.setString("user.1.uName", uName);
				}
				broadcastExcept(announce, conn);			
				
				// The admin notice goes only to the newcomer, after the announcement.
				chat.sendNoticeTo(conn.getUserId());
			}

			// preload user's games
			loadUserGames(conn.getUserId());
		}
	}

	/**
	 * Calls leave on the connection, then runs the same exit notification used when the server
	 * removes a member.
	 */
	private void removeUser(PairedConnection conn, String userId) {
		conn.leave();
		notifyUserExit(conn, userId);
	}

	private void notifyUserExit(PairedConnection conn, String userId) {
		// Marks the state changed so the caller's updateState republishes the user count.
		stateChanged = true;
		Packet ev = new Packet("roomExitEho");
		ev.setString("userId", userId);
		broadcastExcept(ev, conn);

		// notify the games that the user is leaving; a game may remove itself meanwhile
		int n = games.size();
		for (int i = 0; i < n; i++) {
			((GameSession) games.value(i)).onUserLeft(userId);
			// A game may remove itself from onUserLeft; when the map shrinks, n is reduced and i
			// stepped back so the game that slid into slot i is still visited. Example: with games
			// A, B, C, if A removes itself at i=0, n becomes 2, i returns to 0 and B is visited.
			if (games.size() < n) {
				n = games.size();
				i--;
			}
		}
	}

	private void sendRoomState(PairedConnection conn) {
		Packet reply = new Packet("roomState", key);

		// Option text is chosen by the receiver's language; rules data is attached only to enabled
		// options that have a rules object.
		String locale = conn.connection.getLanguage();
		for (int i = 0; i < options.size(); i++) {
			LocalizedText opt = (LocalizedText) options.value(i);
			PropTree node;
			reply.addNode(node = new PropTree("option." + (i+1), null));
			node.setString("id", opt.key);
			node.setString("info", opt.lookup(locale));
			if (opt.enabled && opt.owner != null) {
				PropTree data = node.insertNode("option", null);
				opt.owner.load(data);
			}
		}

		// User entries are numbered from 1 in member order; score and name are sent only for
		// non-guests, and a name only when known.
		for (int i = 0; i < getUserCount(); i++) {
			PairedConnection p = (PairedConnection) getUser(i);			
			reply.setString("user." + (i+1) + ".userId", p.getUserId());
			if (!p.isGuest()) {
				reply.setInteger("user." + (i+1) + ".score", getScore(p.getUserId()));
				String uName = p.getUserName();
				if (uName != null)
					reply.setString("user." + (i+1) + ".uName", uName);
			}
		}

		// Idle games are skipped and count keeps numbering contiguous: with games idle, active,
		// active, the entries are game.1 and game.2.
		int count = 0;
		for (int i = 0; i < games.size(); i++) {
			GameSession game = (GameSession) games.value(i);
			if (game.game.isIdle())
				continue;
			PropTree node = new PropTree("game." + (count + 1), null);
			game.writeState(node, false, false);
			reply.addNode(node);
			count++;
		}
		conn.send(reply);
	}

	public void sendGameUpdate(GameSession game) {
		PropTree node = new PropTree("game.1", null);
		game.writeState(node, false, true);
		// Nothing is broadcast when writeState added no children.
		if (node.childCount() > 0) {
			Packet req = new Packet("updateGame");
			req.addNode(node);
			broadcastExcept(req, null);
		}
	}

	private void handleNewGame(Packet req, PairedConnection conn) {
		// A null ID from the database yields result 5000 and no game; otherwise the creator is
		// attached before the ack and gets the game chat's notice after it.
		String gameId = server.database.nextGameId(key);
		GameSession game = null;

		Packet res = new Packet("newGameAck");
		if (gameId != null) {
			game = GameSession.createGame(config.roomType, this, gameId, conn.getUserId());
			games.set(gameId, game);
			res.setResult(0);
			res.setString("gameId", gameId);
			addChatInfo(res, game.chat, conn);
			game.attachUser(conn);
		} else
			res.setResult(5000);
		conn.send(res);

		if (game != null)
			game.chat.sendNoticeTo(conn.getUserId());
	}

	private void addChatInfo(Packet info, ChatHandler container, PairedConnection conn) {
		info.setString("chat", container.getKey());
		// Read-only is 1 only for a guest when the config does not allow guests to chat, and 0
		// otherwise.
		info.setInteger("chat.readonly", conn.isGuest() && !server.getJavuServer().getConfig().getBoolean(JjtpConfigKeys.roomGameChatGuests)
				? 1 : 0);
	}

	private void handleGameEnter(Packet req, PairedConnection conn) {
		String gameId = req.getString("gameId", null);
		GameSession game = null;
		int err = 0;

		if (gameId != null) {
			game = (GameSession) games.get(gameId);
			boolean isGuest = conn.isGuest();
			// Only non-guests may pull a game from the database; a guest also gets 5000 when the
			// game has no free seats.
			if (game == null && !isGuest) {
				loadGame(gameId);
				game = (GameSession) games.get(gameId);
			}
			if ((game != null) && isGuest && game.game.countFreeSeats() == 0)
				game = null;
		}

		// A user the game reports as removed gets the same 5000 result as for a missing game.
		if (game == null)
			err = 5000;
		else if (game.isRemoved(conn.getUserId()))
			err = 5000;

		Packet res = new Packet("gameEnterAck");
		res.setResult(err);
		res.setString("gameId", gameId);
		if (err == 0)
			addChatInfo(res, game.chat, conn);
		conn.send(res);

		if (err == 0) {
			// The user joins and gets the game chat's notice only after the ack is sent.
			game.enterGame(conn.getUserId(), conn);
			game.chat.sendNoticeTo(conn.getUserId());
		}
	}

	private void broadcastOptionInfo(LocalizedText option) {
		Packet p = null;
		String lastLocale = null;
		// A packet is rebuilt only when the language differs from the previous member's, so
		// consecutive members with one language share a packet; members marked left are skipped.
		for (int i = 0; i < getUserCount(); i++) {
			Member u = getUser(i);
			if (u.left)
				continue;
			String locale = u.connection.getLanguage();
			if (!locale.equals(lastLocale)) {
				p = new Packet("optionInfo");
				p.setString("id", option.key);
				p.setString("info", option.lookup(locale));
				p.channel = key;
				lastLocale = locale;
			}
			u.send(p);
		}
	}

	public void removeGame(String gameId, String optionId, boolean andOption) {
		games.remove(gameId);
		// When andOption is false the game leaves the map silently: its option reference stays
		// held and clients get no removeGame event.
		if (andOption) {
			releaseOption(optionId);
			Packet p = new Packet("removeGame");
			p.setString("gameId", gameId);
			broadcastExcept(p, null);
		}
	}

	//
	// game persistence
	//

	private void loadUserGames(String userId) {
		// Games already in memory are not reloaded, so their live state is kept.
		String[] ids = server.database.listUserGameIds(key, userId);
		for (int i = 0; i < ids.length; i++)
			if (games.get(ids[i]) == null)
				loadGame(ids[i]);
	}
	
	private void loadGame(String gameId) {
		String text = server.database.getGameContent(gameId);
		if (text == null)
			return;

		GameSession game = GameSession.createGame(config.roomType, this, gameId, "reload");
		// Content that fails to load is deleted from the long-game store.
		if (game.loadFromText(text)) {
			games.set(gameId, game);
			sendGameUpdate(game);
		} else
			server.database.deleteLongGame(gameId);
	}

	//
	// long game persistence
	//

	public void createLongGame(String gameId, String name, int limit, String password, int minScore, String userId, String[] extra,
			int gameIndex) {
		server.database.saveLongGame(key, gameId, name, limit, password, minScore, userId, extra, gameIndex);
		// Clearing the cache also makes the next getLongGameCount query the database again.
		longGameCache.removeAllElements();
	}
	
	public void removeLongGame(String gameId) {
		server.database.deleteLongGame(gameId);
		longGameCache.removeAllElements();
	}
	
	private int getLongGameCount() {
		if (longGameCache.size() == 0)
			longGameCount = server.database.countRoomGames(key);
		return longGameCount;
	}

	private void sendLongGames(PairedConnection to, int first, int pageSize) {
		int count = getLongGameCount();
		// Clamps first to 0..count and pageSize to 0..count-first; with count 25, first 30 and
		// page 10, the reply has first 25 and no rows.
		if (first < 0)
			first = 0;
		if (first > count)
			first = count;
		if (pageSize < 0)
			pageSize = 0;
		if (pageSize > count - first)
			pageSize = count - first;

		Packet reply = new Packet("listLongGamesAck");
		reply.setInteger("longGameCount", count);
		reply.setInteger("first", first);
		// Served from the cache only when it covers the whole page; a null entry ends the page
		// early.
		if (longGameCache.size() >= first + pageSize) {
			for (int i = first; i < first + pageSize; i++) {
				PropTree tree = (PropTree) longGameCache.elementAt(i);
				if (tree == null)
					break;
				reply.addNode(tree);
			}
		} else {
			PropTree[] load = server.database.listRoomGames(key, first, pageSize);
			if (load != null) {
				for (int i = 0; i < load.length && load[i] != null; i++)
					reply.addNode(load[i]);
				// Loaded rows extend the cache only when the page starts inside it or at its end,
				// and only rows past its current end are added, up to 40. Example: with 10 cached
				// rows and a page from 5 of size 10, load[5] to load[9], listing rows 10 to 14,
				// are appended.
				if (first <= longGameCache.size())
					for (int i = longGameCache.size() - first; i < load.length &&
						longGameCache.size() < MAX_CACHED_LONG_GAMES; i++)
						longGameCache.addElement(load[i]);
			}
		}
		to.send(reply);
	}

	//
	// game options
	//

	private void loadOptions() {
		String[] ids = server.database.listVisibleOptionIds(config.roomType);
		for (int i = 0; i < ids.length; i++)
			loadOption(ids[i]);
	}

	private LocalizedText loadOption(String id) {
		LocalizedText option = server.database.loadOption(config.roomType, id);
		PropTree tree;
		// An option is cached only if its stored text parses as a property tree; otherwise the
		// database record is returned uncached.
		if (option != null && (tree = (new PropTreeDocReader()).load(new ByteArrayInputStream(option.text.getBytes()), null)) != null) {
			option.owner = GameSession.createGameRules(config.roomType);
			// The rules object is filled from the parsed tree and tagged with the option ID.
			option.owner.save(tree);
			option.owner.gameId = id;
			cacheOption(option);
		}
		return option;
	}
	
	private void cacheOption(LocalizedText option) {
		options.set(option.key, option);
		// The hash key lets storeOption find an existing record with identical rules text.
		optionsByHash.put(new Integer(option.index), option);
	}

	public void releaseOption(String id) {
		if (id == null)
			return;
		LocalizedText option = (LocalizedText) options.get(id);
		if (option == null)
			return;
		option.refCount--;
		// The record leaves both maps only once no game references it and it is not enabled; the
		// database is updated in either case.
		if (option.refCount == 0 && !option.enabled) {
			options.remove(option.key);
			optionsByHash.remove(new Integer(option.index));
		}
		server.database.updateExisting(config.roomType, option, true);
	}

	private String treeToText(GameState gs) {
		PropTree tree = new PropTree();
		gs.load(tree);
		ByteArrayOutputStream bytes = (new ByteArrayOutputStream());
		PropTreeDocWriter writer = new PropTreeDocWriter();
		// Fixed writer settings and the trimmed final newline make equal rules produce identical
		// text, which storeOption hashes.
		writer.setRelativeDots(1000);
		writer.setAssignment("=");
		writer.setSeparator("\n");
		writer.setIndent("");
		writer.save(bytes, tree);
		String text = bytes.toString();
		if (text.endsWith("\n"))
			text = text.substring(0, text.length() - "\n".length());
		return text;
	}

	private LocalizedText storeOption(PropTree option) {
		LocalizedText rec = new LocalizedText();

		rec.owner = GameSession.createGameRules(config.roomType);
		rec.owner.save(option);
		rec.text = treeToText(rec.owner);
		rec.index = rec.text.hashCode();

		// A hash match returns the cached record without touching the database or the counters.
		LocalizedText existing = (LocalizedText) optionsByHash.get(new Integer(rec.index));
		if (existing != null)
			return existing;

		rec.priority = 0;
		rec.refCount = 0;

		// rec.key is read only after resolveOption has been given the new record.
		server.database.resolveOption(config.roomType, rec);
		rec.owner.gameId = rec.key;
		cacheOption(rec);

		// Only records with translations trigger an optionInfo broadcast.
		if (rec.hasTranslations())
			broadcastOptionInfo(rec);

		return rec;
	}

	public LocalizedText acquireOption(PropTree option) {
		String id = option.getString("id");
		LocalizedText rec = null;

		// Lookup order: cache by ID, database by ID, then by content through storeOption.
		if (id != null) {
			rec = (LocalizedText) options.get(id);
			if (rec == null)
				rec = loadOption(id);
		}
		
		// cannot find by ID; create anew
		if (rec == null)
			rec = storeOption(option);

		// Each acquire adds one reference that releaseOption later gives back; priority only grows
		// here.
		rec.priority++;
		rec.refCount++;

		return rec;
	}

	private void updateState() {
		if (!stateChanged)
			return;
		// Cleared first, so later calls do nothing until the flag is set again.
		stateChanged = false;

		int newUserCount = getUserCount();
		int oldUserCount = state.onlineUsers;
		
		state.onlineUsers = newUserCount;
		state.userName = getKey();
		state.maxRetries = getLongGameCount();

		// Notifies the server only when the count crosses between 0 and 1 or across maxPlayers.
		// Example: with maxPlayers 10, going from 9 to 10 or 10 to 9 calls resetJwd, while 4 to 5
		// does not.
		if (((newUserCount == 1) && (oldUserCount == 0)) ||
				((newUserCount == 0) && (oldUserCount == 1)) ||
				((newUserCount < maxPlayers) && (oldUserCount >= maxPlayers)) ||
				((newUserCount >= maxPlayers) && (oldUserCount < maxPlayers)))
			server.resetJwd();
	}

	private int getScore(String userId) {
		Integer sc = (Integer) scores.get(userId);
		if (sc == null) {
			// With 100 entries cached, one is evicted at a cursor that advances 13 places modulo
			// the map size, before the new score is read from the database.
			if (scores.size() >= 100) {
				scoreCacheCursor = (scoreCacheCursor + 13) % scores.size();
				scores.remove(scoreCacheCursor);
			}
			sc = new Integer(server.database.getUserScore(key, userId, 1200));
			scores.set(userId, sc);
		}
		return sc.intValue();
	}

	private void setScore(String userId, int value) {
		scores.set(userId, new Integer(value));
	}

	private void saveScore(String userId) {
		Integer sc = (Integer) scores.get(userId);
		if (sc != null)
			server.database.saveUserScore(key, userId, sc.intValue());
	}

	public void adjustScores(String winnerId, String loserId, boolean ranked) {

		int winnerScore = getScore(winnerId);
		int loserScore = getScore(loserId);

		// find the step matching the score difference
		int diff = loserScore - winnerScore;
		int sgn = 1;
		if (diff < 0) {
			diff = -diff;
			sgn = -1;
		}
		int stage;
		for (stage = 0; stage < SCORE_STEPS.length && diff >= SCORE_STEPS[stage]; stage++)
			;

		// Unranked results add a flat 16 to the winner and take 16 from the loser before the step.
		if (!ranked) {
			winnerScore += 16;
			loserScore -= 16;
		}

		winnerScore += sgn * stage;
		loserScore -= sgn * stage;

		if (winnerScore < 0)
			winnerScore = 0;
		if (loserScore < 0)
			loserScore = 0;

		// Only the cache changes here; the values reach the database when updateScores calls
		// saveScore.
		setScore(winnerId, winnerScore);
		setScore(loserId, loserScore);
	}

	public void updateScores(Vector players) {
		// Fewer than two players means nothing is saved or sent.
		if (players.size() < 2)
			return;
		Packet req = new Packet("updateUser");
		for (int i = 0; i < players.size(); i++) {
			String userId = (String) players.elementAt(i);
			req.setString("user." + (i+1) + ".userId", userId);
			req.setInteger("user." + (i+1) + ".score", getScore(userId));
			// Each listed player's cached score is saved, and all of them go out in one updateUser
			// broadcast.
			saveScore(userId);
		}
		broadcastExcept(req, null);
	}

}
