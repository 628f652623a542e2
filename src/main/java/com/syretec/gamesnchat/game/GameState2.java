package com.syretec.gamesnchat.game;

import com.syretec.javux.proptree.PropTree;

/**
 * Box class holding the board state and player info.
 */
public class GameState2 {
	/**
	 * Values of state. Only these codes are tested by the is... methods below.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_RESULT = 5;

	public static final int STATE_PENDING = 9;

	public static final int FLAG_ACTIVE = 1;
	public static final int FLAG_FIRST = 2;
	public static final int FLAG_DRAW_OFFERED = 4;
	public static final int FLAG_SPECTATOR = 8;

	public static final int MODE_NORMAL = 0;

	public static final int MODE_ALTERNATE = 1;

	/**
	 * Game ID in server
	 */
	public String gameId;

	/**
	 * Maximum time allocated to each match.
	 */
	public int gameTime;

	/**
	 * Game states indicating how the game will be played.
	 */
	public int gameKind;

	/**
	 * Id of owner.
	 */
	public String ownerId;

	/**
	 * List of players.
	 */
	public PlayerSlot[] players;

	/**
	 * Game progress.
	 */
	public int state;

	/**
	 * The last move of game.
	 */
	public int lastMove;

	/**
	 * Draw status.
	 */
	public int drawOffered;

	/**
	 * Last option id, for combo box.
	 */
	public String optionId;

	/**
	 * Title of the last option.
	 */
	public String optionValue;

	public final boolean isPlaying() {
		return state == STATE_PLAYING;
	}

	public final boolean isWaiting() {
		return state == STATE_WAITING;
	}

	public final boolean isResult() {
		return state == STATE_RESULT;
	}

	public final boolean hasNoTimeLimit() {
		return gameTime == 0;
	}

	/**
	 * Every slot is created up front, so players[i] is never null.
	 */
	public GameState2(int players0) {
		players = new PlayerSlot[players0];
		for (int i = 0; i < players0; i++) {
			players[i] = new PlayerSlot();
		}
	}

	/**
	 * Store game time and game kind in configuration.
	 */
	public void saveSettings(PropTree state) {
		// Zero values are the defaults and are left out of the tree.
		if (gameTime != 0) {
			state.setInteger("gameTime", gameTime);
		}
		if (gameKind != 0) {
			state.setInteger("gameKind", gameKind);
		}
	}

	/**
	 * Load game options from configuration.
	 */
	public void loadSettings(PropTree state, boolean incremental) {
		// override basic settings
		if (!incremental || state.getLastNode("gameTime") != null) {
			gameTime = state.getInteger("gameTime");
		}
		if (!incremental || state.getLastNode("gameKind") != null) {
			gameKind = state.getInteger("gameKind");
		}

		// override player's clock
		for (int i = 0; i < players.length; i++) {
			// Every seat clock is reset to gameTime. loadState then overrides it for seats present
			// in the tree.
			players[i].clockSeconds = this.gameTime;
		}
	}

	/**
	 * Load board state from the tree node(or root).
	 */
	public void loadState(PropTree state, boolean incremental) {
		loadSettings(state, incremental);

		if (!incremental || state.getLastNode("gameId") != null) {
			gameId = state.getString("gameId");
		}
		if (!incremental || state.getLastNode("ownerId") != null) {
			ownerId = state.getString("ownerId");
		}
		if (!incremental || state.getLastNode("gameState") != null) {
			this.state = state.getInteger("gameState");
		}
		// lastMove and drawOffered are read even in incremental mode.
		lastMove = state.getInteger("hasMove");
		drawOffered = state.getInteger("draw");

		// load players
		for (int i = 0; i < players.length; i++) {
			// reset the player unless loading incrementally
			if (!incremental) {
				// On a full load, seats without a "player.N" node (N is 1-based) stay reset.
				players[i].reset();
			}

			// read data
			PropTree player = state.getLastNode("player." + (i + 1));
			if (player == null) {
				// player not changed
				continue;
			}

			// copy the user's name
			players[i].userName = player.getString("userId");
			if (player.getLastNode("lastUserId") != null) {
				// The alias falls back to userName when lastUserId is absent.
				players[i].alias = player.getString("lastUserId");
			} else {
				players[i].alias = players[i].userName;
			}
			players[i].userName = player.getString("userId");
			players[i].clockSeconds = player.getInteger("time");
			players[i].bankSeconds = player.getInteger("quitTime");
			int flags = player.getInteger("flags");
			// Flag bits: 1 stopped, 2 ready, 4 away, 8 flagged.
			players[i].stopped = (flags & 1) != 0;
			players[i].ready = (flags & 2) != 0;
			players[i].away = (flags & 4) != 0;
			players[i].flagged = (flags & 8) != 0;

			players[i].rank = player.getInteger("score");
		}
	}

	/**
	 * Returns the 1-based seat of a user, or 0 if the user has no seat.
	 */
	public int findPlayerIndex(String name) {
		if (name == null) {
			return 0;
		}

		for (int i = 0; i < players.length; i++) {
			if (name.equals(players[i].userName)) {
				return (i + 1);
			}
		}
		return 0;
	}

	/**
	 * Determines if a user is the owner or has a seat.
	 */
	public boolean isPlayer(String name) {
		// name must be non-null here. Unlike findPlayerIndex, this calls equals on it.
		if (name.equals(ownerId)) {
			return true;
		}
		return findPlayerIndex(name) > 0;
	}

	/**
	 * Determines if a user can join a seat.
	 */
	public boolean canJoin(GamesManager session, int seat) {
		// The seat range is checked before indexing, and a user already seated cannot take a
		// second seat.
		if (isPlaying() || seat <= 0 || seat > players.length || players[seat - 1].isOccupied() || findPlayerIndex(session.getUserName()) > 0) {
			return false;
		} else {
			return canJoinSeat(session);
		}

	}

	public boolean canJoinSeat(GamesManager session) {
		// A guest may join only a timed standard game.
		return !session.isGuest() || (!hasNoTimeLimit() && isStandard());
	}

	public int countFreeSeats() {
		int c = 0;
		for (int i = 0; i < players.length; i++) {
			if (!players[i].isOccupied()) {
				c++;
			}
		}
		return c;
	}

	/**
	 * Determines if this game is a standard game or not.
	 */
	public boolean isStandard() {
		return gameKind == 0;
	}
}
