/*
 * Turns chat-room packets from the server into calls on one ChatRoom, and builds the packets the
 * client sends back through the inherited send method. handlePacket picks the action by exact
 * command string. Each send method wraps one command and its fields. The room's user list is
 * filled from numbered user entries inside a packet.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

public class ChatRoomHandler2 extends ServiceHandler {
	private final ChatRoom	chatRoom;
	
	public ChatRoomHandler2(GamesChatConnection connection, String charset, ChatRoom room) {
		super(connection, charset);
		this.chatRoom = room;
	}
	@Override
	public void handlePacket(Packet p, SocketSessionBase sender) {
		if(p.command.equals("roomEnterAck")) {
			chatRoom.setWindowMode(p.getResult());
		} else if(p.command.equals("roomInfo")) {
			chatRoom.configure(p.getOrCreateNode());
		} else if(p.command.equals("roomState")) {
			// A full room state replaces the user list, so it is cleared first; updateUser only
			// adds users and does not clear.
			chatRoom.clearUsers();
			updateUsers(p);
		} else if(p.command.equals("updateUser")) {
			updateUsers(p);
		} else if(p.command.equals("roomExitEho")) {
			String userId = p.getString("userId", null);
			if(userId!=null) {
				chatRoom.removeUser(userId);
			}
		} else if(p.command.equals("privNewAck")) {
			chatRoom.openPriv(p.getResult(), p.getString("chat", null));
		} else if(p.command.equals("privInvite")) {
			chatRoom.askPrivInvite(p.getString("chat", null), p.getString("ownerId", null));
		} else if(p.command.equals("privInviteAck")) {
			// If the packet has no ack field, the value 3 is used.
			chatRoom.updateUserRole(p.getString("chat", null), p.getInteger("ack", 3), p.sender);
		} //else unknown command 
	}
	
	/**
	 * Reads user.1, user.2 and so on, stopping at the first index with no userId. A gap stops the
	 * loop early: with user.1 and user.3 present, only user.1 is added. A packet with no
	 * user.1.userId adds nothing.
	 */
	private void updateUsers(Packet p) {
		int i=1;
		while(true) {
			String userId = p.getString("user."+i+".userId", null);
			if(userId==null)
				break;
			String uName = p.getString("user."+i+".uName", null);
			String icon = p.getString("user."+i+".emot", null);	
			chatRoom.addUser(userId, uName, icon);
			i++;
		}
	}
	
	public void sendRoomEnter() {
		send(new Packet("roomEnter"));
	}
	
	public void sendRoomExit() {
		send(new Packet("roomExit"));
	}
	
	public void sendUserUpdate(String icon) {
		Packet p = new Packet("userUpdate");
		p.setString("emot", icon);
		send(p);
	}
	
	public void sendPrivNew() {
		send(new Packet("privNew"));
	}
	
	public void sendPrivInvite(String privChatId, String userId) {
		Packet p = new Packet("privInvite");
		p.setString("chat", privChatId);
		p.setString("userId",userId);
		send(p);
	}
	
	public void sendPrivInviteAck(String privChatId, int ack) {
		Packet p = new Packet("privInviteAck");
		p.setString("chat", privChatId);
		p.setInteger("ack", ack);
		send(p);
	}
}
