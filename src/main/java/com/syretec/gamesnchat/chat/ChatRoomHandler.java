/*
 * Receives packets for one server id and sends chat requests to it. A "msg" packet goes to the
 * panel on every handler. The membership commands "chatInfo", "userAdd", "userRemove" and
 * "setOwner" are applied only when a PrivRoom is attached, so a main-room handler ignores them.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.gamesnchat.ServiceHandler;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;

/**
 * Handles chat packets of one room and sends chat requests for it.
 */
public class ChatRoomHandler extends ServiceHandler
{
	private ChatPanel		panel;
	private final PrivRoom	privRoom;

	public ChatRoomHandler(GamesChatConnection conn, String serverId, ChatPanel panel, PrivRoom privRoom)
	{
		super(conn, serverId);
		this.panel = panel;
		this.privRoom = privRoom;
	}

	public void handlePacket(Packet p, SocketSessionBase source)
	{
		if (p.command.equals("msg"))
		{
			// Missing fields fall back to seq 0, empty text, null time and color, and no styling.
			int seq = p.getInteger("seq", 0);
			String text = p.getString("text", "");
			String time = p.getString("time", null);
			boolean bold = p.getBoolean("bold", false);
			boolean italic = p.getBoolean("italic", false);
			boolean underline = p.getBoolean("underline", false);
			String color = p.getString("color", null);

			panel.appendMessage(seq, p.sender, time, text, color, bold, italic, underline);
		}
		else if (privRoom != null)
		{
			if (p.command.equals("chatInfo"))
			{
				String userId;
				// Reads user.1, user.2 and onward until the first missing index, so a gap ends the
				// list.
				for (int i = 1; (userId = p.getString("user." + i, null)) != null; i++)
					privRoom.addMember(userId);
			}
			else if (p.command.equals("userAdd"))
			{
				String userId = p.getString("user.1", null);
				if (userId != null)
					privRoom.addMember(userId);
			}
			else if (p.command.equals("userRemove"))
			{
				String userId = p.getString("user.1", null);
				if (userId != null)
					privRoom.removeMember(userId);
			}
			else if (p.command.equals("setOwner"))
			{
				String userId = p.getString("ownerId", null);
				if (userId != null)
					privRoom.setOwner(userId);
			}
		}
	}

	public void sendMessage(String text, String categoryName, boolean isBold, boolean isItalic, boolean isUnderline)
	{
		Packet msg = new Packet("msg");
		msg.setString("text", text);
		// Style flags are sent as 1 only when set; a receiver reading them with a false default
		// treats their absence as off.
		if (isBold)
			msg.setInteger("bold", 1);
		if (isItalic)
			msg.setInteger("italic", 1);
		if (isUnderline)
			msg.setInteger("underline", 1);
		if (categoryName != null)
			msg.setString("color", categoryName);
		send(msg);
	}

	public void sendPrivExit()
	{
		send(new Packet("privExit"));
	}

	public void onBannerChanged()
	{
		// The banner is only pushed to priv panels; the main room's handler leaves it alone.
		if (privRoom != null)
			panel.commandBar.setBanner(client.getBanner(-1));
	}

	public void sendUserRemove(String userId)
	{
		Packet p = new Packet("userRemove");
		// Outgoing removals use the key "userId", while incoming ones carry the id in "user.1".
		p.setString("userId", userId);
		send(p);
	}
}
