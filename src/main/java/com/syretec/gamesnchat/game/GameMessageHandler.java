/*
 * Routes the packets of one game session to a GameSessionBase by their command string, and builds
 * the outgoing game commands. A sequence number orders the incoming stream. A numbered packet must
 * advance it by exactly one, unless it is a full gameState. Some outgoing packets are stamped with
 * the current value. A break in the order drops the packet and asks the server for the whole game
 * state instead.
 */
package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.javux.proptree.PropTree;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

public class GameMessageHandler extends ServiceHandler {
	private GameSessionBase game;
	/**
	 * This holds the last accepted sequence number. It is replaced, not incremented, when a packet
	 * is accepted.
	 */
	private int sequence;

	public GameMessageHandler(GamesChatConnection connection, String serviceId, GameSessionBase game) {
		super(connection, serviceId);
		this.game = game;
		// Because the counter starts at 1, the first numbered packet that is not a gameState must
		// carry seq 2.
		sequence = 1;
	}

	private void addSequence(Packet packet) {
		// This stamps the last received number without incrementing it; the counter moves only on
		// incoming packets.
		packet.setInteger("seq", sequence);
	}

	public void handlePacket(Packet packet, SocketSessionBase session) {
		try {
			// a gap in the sequence makes us request the full game state
			int seq = packet.getInteger("seq", -1);
			// Packets without seq, which read as the default -1, skip the check entirely.
			if (seq != -1) {
				// Example: with sequence at 4, seq 5 is accepted and the counter becomes 5, while
				// seq 7 throws and the packet is dropped. A gameState is accepted at any number
				// and resyncs the counter to it.
				if (seq == sequence + 1 || packet.command.equals("gameState")) {
					sequence = seq;
				} else {
					throw new SeqMismatchException();
				}
			}

			if (packet.command.equals("gameState")) {
				game.loadGame(packet.getOrCreateNode());
			} else if (packet.command.equals("setOptionAck")) {
				game.applyOption(packet.getOrCreateNode());
			} else if (packet.command.equals("setOptionEho")) {
				game.applySettings(packet.getOrCreateNode());
			} else if (packet.command.equals("gameEnterEho")) {
				game.addUser(packet.sender, packet.getInteger("quitTime", -1));
			} else if (packet.command.equals("gameExitEho")) {
				game.dropUser(packet.sender);
			} else if (packet.command.equals("playerDownAck")) {
				game.takeSeat(packet.getResult(), packet.getInteger("player", 0));
			} else if (packet.command.equals("playerDownEho")) {
				game.assignSeat(packet.sender, packet.getInteger("player", 0));
			} else if (packet.command.equals("playerUpAck")) {
				game.leaveSeat();
			} else if (packet.command.equals("playerUpEho")) {
				game.setSeat(packet.getInteger("player", 0));
			} else if (packet.command.equals("playerQuitAck")) {
				// The Ack forms of quit and start pass -1, while the Eho forms pass the packet's
				// player number, which defaults to 0.
				game.onPlayerQuit(-1);
			} else if (packet.command.equals("playerQuitEho")) {
				game.onPlayerQuit(packet.getInteger("player", 0));
			} else if (packet.command.equals("removeUserAck")) {
				game.kickUser(packet.getString("userId", null));
			} else if (packet.command.equals("removeUserEho")) {
				game.kickUser(packet.getString("userId", null));
			} else if (packet.command.equals("swapPlayersAck")) {
				game.onPlayersSwapped();
			} else if (packet.command.equals("swapPlayersEho")) {
				game.onPlayersSwapped();
			} else if (packet.command.equals("startAck")) {
				game.onPlayerStarted(-1);
			} else if (packet.command.equals("startEho")) {
				game.onPlayerStarted(packet.getInteger("player", 0));
			} else if (packet.command.equals("moveAck")) {
				game.onMoveAccepted(packet.getString("move", null));
			} else if (packet.command.equals("moveEho")) {
				game.receiveMove(packet.getString("move", null), packet.sender);
			} else if (packet.command.equals("moveX")) {
				game.onPlayerInfo(packet.getString("move", null), packet.getInteger("type", 0));
			} else if (packet.command.equals("drawAck")) {
				game.setPlayerRating(packet.getInteger("draw", 0));
			} else if (packet.command.equals("drawEho")) {
				game.setUserRating(packet.getInteger("draw", 0), packet.sender);
			} else if (packet.command.equals("setOwner")) {
				game.setOwner(packet.getString("ownerId", null));

			} else if (packet.command.equals("timeout")) {
				game.resetSeats(packet.getInteger("players", 0));
			} else if (packet.command.equals("timer")) {
				// Player keys are numbered from 1, so index i reads player.(i+1).time. Only
				// positive times are applied, so a missing key (-1) or a zero leaves that player's
				// clock unchanged.
				for (int i = 0; i < game.context.players.length; i++) {
					int n;
					if ((n = packet.getInteger("player." + (i + 1) + ".time", -1)) > 0) {
						game.setPlayerTime(i + 1, n);
					}
				}
				// Views are refreshed once, after all the times are set.
				game.updateViews();
			}
		} catch (SeqMismatchException e) {
			// The out-of-order packet is never dispatched; the full-state reply rebuilds the game
			// and resets the sequence.
			requestGameState();
		}
	}

	public void requestGameState() {
		send(new Packet("gameStateReq"));
	}

	public void sendSetOptions(PropTree newOptions) {
		Packet packet = new Packet("setOptions");
		packet.addSubtree(newOptions);
		send(packet);
	}

	public void sendGameExit() {
		send(new Packet("gameExit"));
	}

	public void sendStart() {
		Packet packet = new Packet("start");
		addSequence(packet);
		send(packet);
	}

	public void sendPlayerDown(int playerId) {
		Packet packet = new Packet("playerDown");
		packet.setInteger("player", playerId);
		send(packet);
	}

	public void sendPlayerUp() {
		send(new Packet("playerUp"));
	}

	public void sendPlayerQuit() {
		send(new Packet("playerQuit"));
	}

	public void sendMove(String move, boolean b) {
		Packet packet = new Packet("move");
		packet.setString("move", move);
		// The move carries the sequence number only when this flag is set.
		if (b) {
			addSequence(packet);
		}
		send(packet);
	}

	public void sendDraw(int rating, boolean h) {
		Packet packet = new Packet("draw");
		packet.setInteger("draw", rating);
		if (h) {
			addSequence(packet);
		}
		send(packet);
	}

	public void sendSwapPlayers() {
		send(new Packet("swapPlayers"));
	}

	public void sendRemoveUser(String userId) {
		Packet packet = new Packet("removeUser");
		packet.setString("userId", userId);
		send(packet);
	}

	public PropTree createOptionsTree() {
		// Options are built in a fresh root node so that sendSetOptions can attach it as a
		// subtree.
		return Packet.newRootNode();
	}

	public void onBannerChanged() {
		game.updateTitle();
	}
}
