/*
 * Turns room-level packets into calls on GamesManager and sends room commands. roomState carries a
 * full snapshot, so options, players and games are cleared and rebuilt from numbered entries.
 * updateUser, updateGame and removeGame change single entries. listLongGamesAck fills one page of
 * long games. Numbered entries are read from 1, or from the packet's first value for long games,
 * until the first missing index.
 */
package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.javux.proptree.PropTree;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

public class RoomMessageHandler extends ServiceHandler {
	private final GamesManager room;

	public RoomMessageHandler(GamesChatConnection connection, String serviceId, GamesManager manager) {
		super(connection, serviceId);
		room = manager;
	}

	public void handlePacket(Packet packet, SocketSessionBase session) {
		if (packet.command.equals("roomEnterAck")) {
			room.sendCommand(packet.getResult());
		} else if (packet.command.equals("roomInfo")) {
			room.applyConfig(packet.getOrCreateNode());
		} else if (packet.command.equals("roomState")) {
			int i = 1;
			room.clearOptions();
			// The loop stops at the first missing option.N, so entries after a gap in the
			// numbering are never read.
			for (PropTree node; (node = packet.findLastNode("option." + i)) != null; i++) {
				room.addOption(node.getString("id"), node.getString("info"), node.getChild("option"));
			}

			room.clearPlayers();
			for (i = 1; ; i++) {

				// A user entry exists only while its userId is present; score defaults to 0 and
				// uName to null.
				String id = packet.getString("user." + i + ".userId", null);
				if (id == null) {
					break;
				}
				int score = packet.getInteger("user." + i + ".score", 0);
				String uName = packet.getString("user." + i + ".uName", null);
				room.updatePlayer(id, uName, score);
			}
			room.clearGames();
			for (i = 1; ; i++) {
				PropTree node = packet.findLastNode("game." + i);
				if (node == null) {
					break;
				}
				// Snapshot entries pass false here, while a single updateGame passes true.
				room.updateGameInfo(node, false);
			}
			// The game list is refreshed once, after all the games are loaded.
			room.refreshGames();

		} else if (packet.command.equals("updateUser")) {
			// Unlike roomState, nothing is cleared first, so listed users are added or updated and
			// all others stay as they were.
			for (int i = 1; ; i++) {

				String id = packet.getString("user." + i + ".userId", null);
				if (id == null) {
					break;
				}
				int score = packet.getInteger("user." + i + ".score", 0);
				String uName = packet.getString("user." + i + ".uName", null);
				room.updatePlayer(id, uName, score);
			}

		} else if (packet.command.equals("roomExitEho")) {
			String id = packet.getString("userId", null);
			if (id != null){
				room.removePlayer(id);
			}
		} else if (packet.command.equals("updateGame")) {
			PropTree node = packet.findLastNode("game.1");
			if (node != null) {
				room.updateGameInfo(node, true);
			}
		} else if (packet.command.equals("removeGame")) {
			// A missing gameId becomes the empty string rather than null.
			String gameId = packet.getString("gameId", "");
			room.removeGameInfo(gameId);
		} else if (packet.command.equals("newGameAck")) {
			// When chat.readonly is absent, the chat is treated as read-only.
			room.openGame(packet.getResult(), packet.getString("gameId", null), packet.getString("chat", null), packet.getBoolean("chat.readonly", true));
		} else if (packet.command.equals("gameEnterAck")) {
			room.sendToGame(packet.getResult(), packet.getString("gameId", null), packet.getString("chat", null), packet.getBoolean("chat.readonly", true));
		} else if (packet.command.equals("listLongGamesAck")) {
			int startIndex;
			// The range is announced before any entries are applied. Entries are numbered from
			// first: with first 21, the loop reads game.21, game.22 and so on until a number is
			// missing.
			room.updateLongGames(startIndex = packet.getInteger("first", 0), packet.getInteger("longGameCount", 0));
			for (int j = startIndex; ; j++) {
				PropTree node = packet.findLastNode("game." + j);
				if (node == null) {
					break;
				}
				room.applyLongGames(node);
			}
			room.refreshLongGames();
		}
	}

	public void sendNewGame() {
		send(new Packet("newGame"));
	}

	public void sendRoomEnter() {
		send(new Packet("roomEnter"));
	}

	public void sendRoomExit() {
		send(new Packet("roomExit"));
	}

	public void sendListLongGames(int first, int page) {
		Packet packet = new Packet("listLongGames");
		packet.setInteger("first", first);
		packet.setInteger("page", page);
		send(packet);
	}

	public void sendGameEnter(String gameId) {
		send(new Packet("gameEnter", "gameId", gameId));
	}

}
