package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.WingSkin;

public class PrivRoom
{
	final String		privId;
	public final ChatRoom		room;
	public final ChatPanel		view;
	final ChatRoomHandler	handler;
	String				ownerId;

	public PrivRoom(ChatRoom room, String privId, String ownerId)
	{
		this.room = room;
		this.privId = privId;
		view = new ChatPanel(room, this);
		// The handler gets this PrivRoom, so member and owner packets for privId update this priv.
		view.setChatActions(handler = new ChatRoomHandler(room.app.getConnection(), privId, view, this));

		// add users of the main room that are not hidden
		String user = room.getUserId();
		for (int i = 0; i < room.usersByName.size(); i++)
		{
			UserItem userItem = (UserItem) room.usersByName.value(i);
			if (userItem.hidden)
				continue;
			view.updateUserEntry(userItem, false, user.equals(userItem.userId));
		}

		// setOwner runs last because it toggles buttons on the finished view. ownerId must be
		// non-null.
		setOwner(ownerId);
	}

	void setOwner(String ownerId)
	{
		this.ownerId = ownerId;
		boolean isOwner = ownerId.equals(room.getUserId());
		view.inviteButton.setVisible(isOwner);
		view.removeButton.setVisible(isOwner);
	}

	public void show()
	{
		room.app.addPlayerPanel(this, view, getTabName(), WingSkin.getImage(room.resources.getSpeciesName(), "sample", null));
		refreshStatus();
	}

	public String getTabName()
	{
		String name = room.getLang().get("Priv");

		// The tab name takes the segment between the last two dots. For example, "a.b.7.x" gives
		// "Priv" + "7". With fewer than two dots the name stays "Priv".
		int p = privId.lastIndexOf('.');
		if (p > 0)
		{
			int q = privId.lastIndexOf('.', p - 1);
			if (q != -1)
				name += privId.substring(q + 1, p);
		}

		return name;
	}

	public void refreshStatus()
	{
		view.commandBar.setBanner(room.app.getConnection().getBanner(-1));
	}

	/**
	 * Sends priv exit request and closes the priv.
	 */
	public void onClose()
	{
		// The exit is sent before close(), because close detaches the handler from the connection.
		handler.sendPrivExit();
		close();
	}

	/**
	 * Removes tab and remove reference on ChatRoom.
	 */
	public void close()
	{
		// The tab is removed first, then the ChatRoom drops the priv and its handler.
		room.app.addBottomBar(view);
		room.closePriv(this);
	}

	/**
	 * Called when member is added. Moves user from userList to inviteList
	 */
	public void addMember(String userId)
	{
		UserItem user = room.getUser(userId);
		if (user == null)
			return;

		// A user already in inviteList is left alone, so a repeated add makes no duplicate.
		if (view.inviteList.indexOf(user) == -1)
		{
			view.userList.removeItem(user);
			view.inviteList.addItem(user);
		}
	}

	/**
	 * Removes member from priv. Moves user from inviteList to userList. If the
	 * removed user is the local user then call onClose()
	 */
	public void removeMember(String userId)
	{
		UserItem user = room.getUser(userId);
		if (user == null)
			return;

		// Removing the local user closes the whole priv, which also sends privExit.
		if (userId.equals(room.getUserId()))
			onClose();
		else if (view.inviteList.indexOf(user) != -1)
		{
			view.inviteList.removeItem(user);
			view.userList.addItem(user);
		}
	}
}
