package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

/**
 * Passes chat service packets to the chat panel. Only "msg" is handled, and other commands are
 * ignored.
 */
public class GameChatHandler extends ServiceHandler {
	private ChatPanel listener;

	/**
	 * Constructor for chat service protocol.
	 */
	public GameChatHandler(GamesChatConnection connection, String id, ChatPanel listener) {
		super(connection, id);
		this.listener = listener;
	}

	/**
	 * Dispatch packets by the command. All message packets are handled
	 * by listener
	 */
	public void handlePacket(Packet packet, SocketSessionBase session) {
		// determine packet type
		if (packet.command.equals("msg")) {
			// common message
			int seq = packet.getInteger("seq", 0);
			// Missing fields default to seq 0, empty text, null time and color, and no bold or
			// italic.
			String text = packet.getString("text", "");
			String time = packet.getString("time", null);
			boolean bold = packet.getBoolean("bold", false);
			boolean italic = packet.getBoolean("italic", false);
			String color = packet.getString("color", null);
			listener.appendMessage(seq, packet.sender, time, text, color, bold, italic);
		}
	}

	/**
	 * Send a text message to the driver.
	 */
	public void sendText(String text) {
		// construct packet
		Packet packet = new Packet("msg");
		// Only the text is sent; no styling fields are set.
		packet.setString("text", text);

		// send it to owner
		send(packet);
	}
}
