/*
 * Coordinates one game room: it owns the room's chat panel, room panel and room message handler,
 * and keeps keyed tables of game options, listed game states, players and open sessions. Calls
 * such as updateGameInfo, updatePlayer and applyConfig update those tables and push the changes
 * into the lists held by layout. show, joinGame and openGame create GameSessionBase controllers
 * through the factory and keep them in sessions until removeGame drops them. show sets an active
 * flag that blocks further new-game requests until openGame clears it. Guests, marked by a tilde
 * prefix on the nick, get a guest icon and are not shown games without a time limit.
 */
package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;
import com.syretec.jj.StringCodec;

public class GamesManager {
	public final ChatHost client;
	
	/**
	 * Ascending thresholds for the belt images; applyConfig passes the working copy in beltScores
	 * to getIntegers, so this constant keeps its values.
	 */
	public final static int[] BELT_SCORES = { 1210, 1300, 1400, 1500, 1600,
			1700 };
	public final static int INITIAL_SCORE = 1200;

	/**
	 * Open game sessions keyed by game id; removeGame deletes entries, and closeAll relies on that
	 * to empty the map.
	 */
	protected SortMap sessions = new SortMap();

	public final RoomMessageHandler view;
	public final GameRoomPanel layout;
	public final ChatPanel chat;
	public GameListPanel longGames;

	private boolean active;

	private SortMap options = new SortMap();
	private SortMap games = new SortMap();
	private SortMap players = new SortMap();
	private int[] beltScores = BELT_SCORES.clone();

	private WingImage[] beltImages;
	private WingImage guestImage;
	private String title;
	private int longLimit;

	public final AbstractGameModule factory;

	protected GamesManager(ChatHost client, AbstractGameModule fact,
			String name, String roomName) {
		this.client = client;
		factory = fact;
		
		chat = new ChatPanel(this, 0);
		layout = new GameRoomPanel(this);
		// There are seven belt images for six thresholds: index i is the number of thresholds a
		// score reaches, from 0 to 6.
		beltImages = new WingImage[7];
		for (int i = 0; i < beltImages.length; i++) {
			beltImages[i] = WingSkin
					.getImage("javugame.belt" + (i + 1), null);
		}
		guestImage = WingSkin.getImage("javugame.beltguest", null);

		view = new RoomMessageHandler(client.getConnection(), roomName, this);
	}

	public void sendRoomEnter() {
		view.sendRoomEnter();
	}

	public Lang getLang() {
		return client.getLang(factory.getSpeciesName());
	}

	public String getTitle() {
		// Falls back to the server id when no title is configured or the configured title is
		// empty.
		return title == null || title.length() == 0 ? client.getServerId()
				: title;
	}

	public String getDisplayName() {
		return factory.getSpeciesTitle(getLang());
	}

	public String getUserName() {
		return client.getNick();
	}

	public boolean isGuest() {
		return StringCodec.hasTildePrefix(getUserName());
	}

	public String formatName(String name, String title, int flag) {
		StringBuffer buf = new StringBuffer();
		String uname;
		// Names that do not start with a letter become serverid-name: the name loses everything up
		// to its last '.', and a server id longer than 18 characters is cut to 18 and then back to
		// its last '.' within them. Names starting with a letter only get each '.' replaced by
		// '-'. An empty name throws at charAt(0).
		if (!Character.isLetter(name.charAt(0))) {
			int index = name.lastIndexOf('.');
			if (index != -1)
				name = name.substring(index + 1);
			String hostname = client.getServerId();
			int maxLen = 18;
			if (hostname.length() > maxLen) {
				hostname = hostname.substring(0, maxLen);
				index = hostname.lastIndexOf('.');
				if (index != -1)
					hostname = hostname.substring(0, index);
			}
			uname = hostname + "-" + name;
		} else {
			uname = name.replace('.', '-');
		}
		// With a title, flag 2 gives "title, uname" and any other flag gives the title alone;
		// without a title, a positive flag puts two spaces and the localized "custom" label before
		// uname.
		if (title != null) {
			buf.append(title);
			if (flag == 2) {
				buf.append(", ");
				buf.append(uname);
			}
		} else {
			if (flag > 0) {
				buf.append("  ");
				buf.append(getLang().get("custom"));
				buf.append(", ");
			}
			buf.append(uname);
		}
		return buf.toString();
	}

	public boolean isLongGameEnabled() {
		// Long games need a positive longLimit from the config and a user who is not a guest.
		return longLimit > 0 && !isGuest();
	}

	public void sendCommand(int id) {
		client.onRoomResult(id);
	}

	public void applyConfig(PropTree config) {
		// The chat opens only when a chat node with a room name exists. readonly defaults to true,
		// so the input row stays hidden unless the config sets it false. A missing title or
		// longLimit keeps its previous value.
		if (config.getLastNode("chat") != null) {
			String roomName = config.getString("chat", null);
			boolean readonly = config.getBoolean("chat.readonly", true);
			if (roomName != null)
				chat.openSession(client.getConnection(), roomName, readonly);
		}

		config.getIntegers("beltScore", beltScores);
		title = config.getString("title", title);
		longLimit = config.getInteger("longLimit", longLimit);
		layout.refreshLabels();
	}

	public void closeAll() {
		// Each close must lead to the session leaving sessions, as removeGame does; otherwise
		// index 0 keeps the same session and the loop does not end.
		while (sessions.size() > 0)
			((GameSessionBase) sessions.value(0)).close();
		hideLongGames();
	}

	public void show() {
		// The active flag makes repeated calls send only one new-game request until openGame
		// resets it and re-enables the button.
		if (active)
			return;
		active = true;
		layout.setNewGameEnabled(false);
		view.sendNewGame();
	}

	public void openGame(int group, String gameId, String roomId,
			boolean readonly) {
		active = false;
		layout.setNewGameEnabled(true);
		// Only group 0 creates a session; other groups only reset the flag and the button.
		if (group == 0) {
			GameSessionBase game = factory.createGameController(this, gameId,
					client.getNick(), true);
			game.timer.start(); // before protocol creation
			game.createProtocol(client.getConnection());
			game.showDialog();
			sessions.set(gameId, game);
			if (roomId != null) {
				game.view.logArea.openSession(client.getConnection(), roomId,
						readonly);
			}
		}
	}

	public void joinGame(String gameId, int id) {
		// A session that is already open is not recreated; its dialog is hidden and nothing is
		// sent.
		GameSessionBase game = (GameSessionBase) sessions.get(gameId);
		if (game != null) {
			game.hideDialog();
			return;
		}
		game = factory.createGameController(this, gameId, client.getNick(),
				false);
		game.pendingMove = id;
		game.timer.start(); // before protocol creation
		game.createProtocol(client.getConnection());
		view.sendGameEnter(gameId);
		sessions.set(gameId, game);
	}

	public void sendToGame(int id, String gameId, String roomId,
			boolean readonly) {
		if (gameId != null) {
			GameSessionBase game = (GameSessionBase) sessions.get(gameId);
			if (game != null)
				game.handleStart(id, roomId, readonly);
		}
	}

	public void removeGame(GameSessionBase game) {
		// The game's message handler is unregistered from the shared connection, and so is the
		// chat handler if the game's log area opened one.
		sessions.remove(game.context.gameId);
		client.getConnection().unregisterHandler(game.messageHandler);
		GameChatHandler proto = game.view.logArea.session;
		if (proto != null)
			client.getConnection().unregisterHandler(proto);
	}

	public void updateGameInfo(PropTree info, boolean full) {
		// A missing gameId looks up the empty key. For a known game, loadState changes the stored
		// state in place, even when the guest check below then returns.
		GameState2 ostate = (GameState2) games.get(info.getString("gameId", ""));
		GameState2 state = ostate;
		if (state == null) {
			state = factory.createGameInfo();
		}
		state.loadState(info, full);
		if (isGuest() && state.hasNoTimeLimit())
			return;
		// Option fields are refreshed on partial updates, and on full ones only when an option.id
		// node is present; the title comes from getOrCreateOption, so an unknown id adds a record
		// with no title.
		if (!full || info.getLastNode("option.id") != null) {
			state.optionId = info.getString("option.id");
			if (state.optionId != null)
				state.optionValue = getOrCreateOption(state.optionId).title;
		}
		// A full update of a known game only re-sorts its row; any other case inserts the row and
		// stores the state, with the second argument true for partial updates.
		if (full && ostate != null)
			layout.gameList.resortRoom(state);
		else {
			layout.gameList.insertSorted(state, !full);
			games.set(state.gameId, state);
		}
	}

	public void clearGames() {
		layout.gameList.resetRooms();
		games.removeAllElements();
	}

	public void refreshGames() {
		layout.gameList.refreshRooms();
	}

	public void removeGameInfo(String gameId) {
		GameState2 state = (GameState2) games.remove(gameId);
		layout.gameList.removeRoom(state);
	}

	public void listLongGames(int startIndex, int limit) {
		view.sendListLongGames(startIndex, limit);
	}

	public void showLongGames() {
		if (longGames == null)
			longGames = new GameListPanel(this);
		client.addPlayerPanel(this, longGames, getLang().get("Long Games"),
				WingSkin.getImage(factory.getSpeciesName(), "sample", null));
		longGames.showFirstPage();
	}

	public void hideLongGames() {
		if (longGames != null)
			client.addBottomBar(longGames);
	}

	public void updateLongGames(int startIndex, int countTotal) {
		if (longGames != null)
			longGames.setRange(startIndex, countTotal);
	}

	public void applyLongGames(PropTree info) {
		if (longGames != null)
			longGames.addGame(info);
	}

	public void refreshLongGames() {
		if (longGames != null)
			longGames.refreshList();
	}

	public GameRecord[] getOptions() {
		// Returns a new array of the option records in the map's order.
		GameRecord[] list = new GameRecord[options.size()];
		options.getValues().copyInto(list);
		return list;
	}

	public GameRecord findOption(GameState state) {
		for (int i = 0; i < options.size(); i++) {
			GameRecord option = (GameRecord) options.value(i);
			// Records made by getOrCreateOption have no state and so never match.
			if (option.state == null)
				continue;
			if (option.state.isSameKind(state))
				return option;
		}
		return null;
	}

	public void clearOptions() {
		options.removeAllElements();
	}

	public void addOption(String optionId, String optionName, PropTree opt) {
		GameRecord record = new GameRecord();
		record.gameId = optionId;
		record.title = optionName;
		if (opt != null) {
			record.state = factory.createGameState();
			record.state.save(opt);
			record.state.gameId = optionId;
		}
		options.set(record.gameId, record);
	}

	public GameRecord getOrCreateOption(String optionId) {
		GameRecord record = (GameRecord) options.get(optionId);
		if (record == null) {
			record = new GameRecord();
			record.gameId = optionId;
			options.set(record.gameId, record);
		}
		return record;
	}

	public GameState parseOption(PropTree info) throws SeqMismatchException {
		// Without an option node the message is rejected with SeqMismatchException. A record and
		// its state are created on the first sight of an id and then kept, so later calls with
		// that id ignore the tree. Callers get the result of copy() rather than the cached state.
		PropTree tree = info.getLastNode("option");
		if (tree == null)
			throw new SeqMismatchException();
		String gameId = tree.getString("id");
		GameRecord record = (GameRecord) options.get(gameId);
		if (record == null) {
			record = new GameRecord();
			record.gameId = gameId;
			options.set(record.gameId, record);
		}
		if (record.state == null) {
			record.state = factory.createGameState();
			record.state.save(tree);
			record.state.gameId = gameId;
		}
		return record.state.copy();
	}

	public void registerOption(GameState state) {
		// States without an id are ignored, and an existing record is never replaced, so the first
		// state registered for an id stays.
		if (state.gameId == null)
			return;
		GameRecord record = (GameRecord) options.get(state.gameId);
		if (record == null) {
			record = new GameRecord();
			record.gameId = state.gameId;
			record.state = state;
			options.set(record.gameId, record);
		}
	}

	public void clearPlayers() {
		players.removeAllElements();
		layout.userList.removeAllItems();
	}

	public void updatePlayer(String userId, String userName, int score) {
		PlayerListItem dat = (PlayerListItem) players.get(userId);
		boolean existed = true;
		if (dat == null) {
			dat = new PlayerListItem(userId);
			players.set(userId, dat);
			// .. not existed yet
			existed = false;
		}
		// Tilde-prefixed ids are guests and get the guest icon and "--" instead of a score.
		// Otherwise i counts the thresholds reached: a score of 1450 passes 1210, 1300 and 1400
		// and stops at 1500, so i is 3 and the image is belt4. The initial 1200 gives belt1, and
		// 1700 or more gives belt7.
		if (StringCodec.hasTildePrefix(userId)) {
			dat.setContent(userName, guestImage, "--");
		} else {
			int i = 0;
			while (i < beltScores.length && score >= beltScores[i])
				i++;
			dat.setContent(userName, beltImages[i], String.valueOf(score));
		}
		// New entries are added to the list; for an existing entry the list's preferred size is
		// recomputed so the changed text shows.
		if (!existed)
			layout.userList.addItem(dat);
		else
			layout.userList.resetPreferredSize(); // .. refresh screen
		// A change to the user's own entry refreshes the room labels.
		if (userId.equals(client.getNick()))
			layout.refreshLabels();
		// refresh the boards of all sessions this player takes part in
		for (int i = 0; i < sessions.size(); i++) {
			GameSessionBase game = (GameSessionBase) sessions.value(i);
			if (game.context.isPlayer(userId)) {
				game.boardView.refreshSeats();
			}
		}
	}

	public void removePlayer(String userId) {
		PlayerListItem dat = (PlayerListItem) players.get(userId);
		// Ids that are not listed are ignored.
		if (dat == null)
			return;
		layout.userList.removeItem(dat);
		players.remove(userId);
	}

	public WingImage getPlayerImage(String userId) {
		PlayerListItem dat = getPlayer(userId);
		if (dat == null)
			return null;
		return dat.icon;
	}

	public PlayerListItem getPlayer(String userId) {
		return (PlayerListItem) players.get(userId);
	}

	public String getPlayerLabel(String userId, int format) {
		PlayerListItem item = getPlayer(userId);
		// A player who is not listed falls back to an abbreviation of the raw id.
		if (item == null) {
			return PlayerListItem.abbreviate(userId, format); // player not listed
		} else {
			return item.abbreviateName(format);
		}
	}

	public String getPlayerName(String userId) {
		PlayerListItem item = getPlayer(userId);
		// A player who is not listed is shown by the raw id.
		if (item == null) {
			return userId;
		} else {
			return item.getName();
		}
	}
}
