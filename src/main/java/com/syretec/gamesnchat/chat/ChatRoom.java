/*
 * Keeps the main chat room: users by id, private rooms by priv id, lazily loaded emoticons and the
 * main panel. Server callbacks such as addUser, removeUser, openPriv, askPrivInvite and
 * updateUserRole change usersByName or privRooms, then push the change to the main panel and to
 * the lists of every open PrivRoom. configure applies settings from a PropTree and refreshes the
 * labels, banner and priv button. The priv button stays enabled only while the local user owns
 * fewer privs than privLimit, so openPriv and closePriv recount after each change.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.Species;
import com.syretec.gamesnchat.emots.Emoticon;
import com.syretec.gamesnchat.emots.EmoticonPicker;
import com.syretec.gamesnchat.emots.EmoticonSet;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingTextPane;
import com.syretec.javux.wings.dialogs.WingMessageBox;
import com.syretec.jj.StringCodec;

/**
 * Main chat room: keeps its users, emoticons and priv rooms.
 */
public class ChatRoom
{
	public final ChatHost		app;
	public final ChatRoomHandler2	connection;
	public final ChatPanel			mainPanel;
	protected EmoticonSet			emoticons;
	protected EmoticonPicker		emoticonPopup;
	/**
	 * Keyed by user id with UserItem values; PrivRoom also reads it directly to fill a new priv's
	 * user list.
	 */
	SortMap							usersByName					= new SortMap();
	private String					title;
	/**
	 * While it is zero, updatePrivButton disables the priv button, because 0 > privMy never holds.
	 */
	private int						privLimit;
	protected SortMap				privRooms;
	public final Species			resources;

	protected ChatRoom(ChatHost app, Species resources, String module)
	{
		this.app = app;
		this.resources = resources;
		privRooms = new SortMap();
		// The null second argument marks this panel as belonging to no PrivRoom.
		mainPanel = new ChatPanel(this, null);
		this.connection = new ChatRoomHandler2(app.getConnection(), module, this);
	}

	public void connect()
	{
		connection.sendRoomEnter();
	}

	public Lang getLang()
	{
		return app.getLang("chat");
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Settings
	// ---------------------------------------------------------------------------------------------------------------

	public String getTitle()
	{
		// A missing or empty title falls back to the server id.
		if (title == null || title.length() == 0)
			return app.getServerId();

		return title;
	}

	public String getChatName()
	{
		return resources.getSpeciesTitle(getLang());
	}

	public String getUserId()
	{
		return app.getNick();
	}

	public boolean isValidUser()
	{
		return StringCodec.hasTildePrefix(getUserId());
	}

	public void setWindowMode(int rwin)
	{
		app.onRoomResult(rwin);
	}

	public void configure(PropTree root)
	{
		// Only when a "chat" node exists and holds a string does the main panel get a separate
		// ChatRoomHandler for that name; its null PrivRoom means it handles only "msg" packets.
		if (root.getLastNode("chat") != null)
		{
			String chatName = root.getString("chat", null);
			if (chatName != null)
				mainPanel.setChatActions(new ChatRoomHandler(app.getConnection(), chatName, mainPanel, null));
		}

		// Keys absent from the tree keep the current title and limit.
		title = root.getString("title", title);
		privLimit = root.getInteger("privLimit", privLimit);

		// update gui
		mainPanel.refreshLabels();
		app.addBanner(mainPanel, getTitle(), WingSkin.getImage(resources.getSpeciesName(), "sample", null));
		updatePrivButton();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Internal
	// ---------------------------------------------------------------------------------------------------------------

	public void closeAllPrivs()
	{
		// Index 0 is read again on each pass because PrivRoom.close calls closePriv, which removes
		// the entry; the loop ends only through that removal.
		while (privRooms.size() > 0)
			((PrivRoom) privRooms.value(0)).close();
	}

	public void clearUsers()
	{
		usersByName.removeAllElements();
		mainPanel.userList.removeAllItems();
	}

	public void addUser(String userId, String name, String emoticon)
	{
		UserItem user = (UserItem) usersByName.get(userId);
		// Passed on so updateUserEntry knows whether the user was already listed.
		boolean exists = user != null;
		if (!exists)
		{
			user = new UserItem(userId);
			usersByName.set(userId, user);
		}

		WingImage image = null;
		// Only the first parsed part counts, and only if it is an Emoticon. Otherwise image stays
		// null, and updateLabel then clears any earlier icon.
		if (emoticon != null)
		{
			Object[] parts = getEmoticons().parseText(emoticon);
			if (parts.length > 0 && parts[0] instanceof Emoticon)
				image = ((Emoticon) parts[0]).getImage();
		}
		user.updateLabel(name, image);

		refreshUser(user, exists);
	}

	/**
	 * Refreshes user item on mainPanel's list and on any open priv's user list.
	 */
	public void refreshUser(UserItem user, boolean exists)
	{
		// The local user's own entry is flagged as owner in every list.
		boolean isOwner = user.userId.equals(app.getNick());
		mainPanel.updateUserEntry(user, exists, isOwner);
		for (int i = 0; i < privRooms.size(); i++)
			((PrivRoom) privRooms.value(i)).view.updateUserEntry(user, exists, isOwner);
	}

	public void removeUser(String userId)
	{
		UserItem user = (UserItem) usersByName.get(userId);
		if (user == null)
			return;

		// The user leaves both lists of every priv as well as the main list before leaving the
		// map.
		mainPanel.userList.removeItem(user);
		for (int i = 0; i < privRooms.size(); i++)
		{
			PrivRoom privRoom = (PrivRoom) privRooms.value(i);
			privRoom.view.userList.removeItem(user);
			privRoom.view.inviteList.removeItem(user);
		}
		usersByName.remove(userId);
	}

	/**
	 * Returns UserItem for given userId in list of users in main room
	 */
	public UserItem getUser(String userId)
	{
		return (UserItem) usersByName.get(userId);
	}

	/**
	 * Abbreviates given user identifier. Returned string may be reduced to fit
	 * given length.
	 */
	public String getShortName(String userId, int userLength)
	{
		UserItem user = getUser(userId);
		// Unknown ids are shortened from the raw id; known users from their nickname, or their id
		// when they have none.
		return user == null ? UserItem.abbreviate(userId, userLength) : user.abbreviate(userLength);
	}

	/**
	 * Returns user's name or id if there is no name defined.
	 */
	public String getUserName(String userId)
	{
		UserItem user = getUser(userId);
		return user == null ? userId : user.getName();
	}

	/**
	 * Returns true if another priv room can be opened.
	 */
	public boolean canOpenPriv()
	{
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Emoticons
	// ---------------------------------------------------------------------------------------------------------------

	public EmoticonSet getEmoticons()
	{
		if (emoticons == null)
			emoticons = new EmoticonSet(app.openEmoticonsStream());
		return emoticons;
	}

	/**
	 * Shows popup with emoticons that inserts the selected emoticon into the
	 * given text pane.
	 */
	public void showEmoticonPopup(WingComponent caller, int dx, int dy, WingTextPane dest)
	{
		if (emoticonPopup == null)
			emoticonPopup = new EmoticonPicker(getEmoticons());
		emoticonPopup.show(caller.getParentFrame(), caller, dx, dy, getLang(), dest);
	}

	public void insertEmoticon(int emotNo)
	{
		EmoticonSet emotSet = getEmoticons();
		String emot = null;
		// An out-of-range number leaves emot null, which clears the local user's icon locally and
		// in the update sent; the null name keeps the current nickname.
		if (emotNo >= 0 && emotNo < emotSet.getEmoticons().length)
			emot = emotSet.getEmoticons()[emotNo].getText();
		addUser(getUserId(), null, emot);
		connection.sendUserUpdate(emot);
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Network
	// ---------------------------------------------------------------------------------------------------------------

	public void disconnect()
	{
		connection.sendPrivNew();
	}

	/**
	 * Opens a new priv room if the result is ok.
	 * 
	 * @param ok
	 *            0 if succeeded, other else
	 * @param privId
	 *            identifier of the priv
	 */
	public void openPriv(int ok, String privId)
	{
		// Any non-zero result is dropped without notice; on success the local user becomes the
		// priv's owner.
		if (ok != 0)
			return;

		PrivRoom priv = new PrivRoom(this, privId, getUserId());
		privRooms.set(privId, priv);
		priv.show();
		updatePrivButton();
	}

	public void closePriv(PrivRoom priv)
	{
		// Unregistering the handler stops further packets for this priv from reaching its panel.
		privRooms.remove(priv.privId);
		app.getConnection().unregisterHandler(priv.handler);
		updatePrivButton();
	}

	private void updatePrivButton()
	{
		// count number of user's priv rooms
		int privMy = 0;
		// Only privs owned by the local user count: with privLimit 2, owning 1 leaves the button
		// enabled and owning 2 disables it.
		String userId = getUserId();
		for (int i = 0; i < privRooms.size(); i++)
			if (((PrivRoom) privRooms.value(i)).ownerId.equals(userId))
				privMy++;

		mainPanel.privButton.setEnabled(privLimit > privMy);
	}

	/**
	 * Asks user whether to accept invitation to priv and responds.
	 */
	public void askPrivInvite(String privId, String ownerId)
	{
		UserItem owner = (UserItem) usersByName.get(ownerId);
		Lang lang = getLang();

		WingMessageBox dlg = new WingMessageBox(mainPanel.getParentFrame(),
				lang.get("Priv invitation"),
				lang.get("Do you accept invitation to priv from ??1?", owner.getName()),
				lang.get("Yes"), lang.get("Never"), lang.get("Not now"));
		int i = dlg.showMessage(mainPanel);
		// Dialog result 1 sends 0, result 3 sends 1, and any other result sends 2.
		int userResp = i == 1 ? 0 : i == 3 ? 1 : 2;

		connection.sendPrivInviteAck(privId, userResp);

		// Only response 0 opens the priv, with the inviter as owner; the priv button is not
		// recounted since the local user does not own it.
		if (userResp == 0)
		{
			PrivRoom priv = new PrivRoom(this, privId, ownerId);
			privRooms.set(privId, priv);
			priv.show();
		}
	}

	public void updateUserRole(String privId, int role, String userId)
	{
		// A null priv id, role 0 or an unknown user is ignored; roles other than 1 and 2 also
		// change nothing.
		UserItem user = userId == null ? null : (UserItem) usersByName.get(userId);

		if (privId == null || role == 0 || user == null)
			return;

		if (role == 1)
		{
			PrivRoom priv = (PrivRoom) privRooms.get(privId);
			priv.view.userList.addItem(user);
		}
		else if (role == 2)
		{
			// Hidden users are skipped when later PrivRooms fill their user lists, while
			// refreshUser updates the entries already shown.
			user.hidden = true;
			refreshUser(user, true);
		}
	}
}
