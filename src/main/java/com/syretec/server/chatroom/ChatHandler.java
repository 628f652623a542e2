/*
 * Relays chat messages among a channel's members and sends the configured admin notice. Each
 * incoming "msg" request is stamped with a sequence number and passed to every member but its
 * sender, and notices are built afresh from the server config on each send.
 */
package com.syretec.server.chatroom;

import com.syretec.jj.Packet;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

public class ChatHandler extends ServiceBase {
	private int messageSeq = 0;
	
	public ChatHandler(JjtpServer server, String key) {
		super(server, "chat", key);
	}

	//
	// client requests
	//
	
	public void handleConnectionRequest(Packet req, ClientConnection client) {
	}
	
	public void handleRequest(Packet req, Member sender) {
		if (req.command.equals("msg")) {
			// Numbers start at 0 and grow by one for each message relayed by this handler.
			req.setInteger("seq", nextSeq());
			broadcastExcept(req, sender);
		}
	}
	
	private int nextSeq() {
		return messageSeq++;
	}
	
	//
	// member event notification
	//

	public void onUserRemoved(Member rec) {
	}

	/**
	 * Returns null when no admin message is configured, and both senders then send nothing.
	 */
	protected Packet buildNotice() {
		String content = server.getJavuServer().getConfig().getString(JjtpConfigKeys.adminMessage);
		if (content == null)
			return null;

		String timestamp = server.getJavuServer().getConfig().getString(JjtpConfigKeys.adminMessageTime);
		Packet msg = new Packet("msg");
		msg.setString("text", content);
		msg.setString("time", timestamp);
		msg.setInteger("bold", 1);
		msg.setString("color", "#f00000");
		
		return msg;
	}

	public void sendNotice() {
		Packet msg = buildNotice();
		if (msg != null)
			broadcastExcept(msg, null);
	}
	
	public void sendNoticeTo(String userId) {
		Packet msg = buildNotice();
		Member rec = getUser(userId);
		if (rec != null && msg != null)
			rec.send(msg);		
	}

}
