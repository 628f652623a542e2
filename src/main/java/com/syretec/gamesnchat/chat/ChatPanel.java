/*
 * Builds and drives the chat view for one room: a toolbar, a read-only log above an input pane
 * with send and format controls, and a user list, plus invite and remove controls when a private
 * room is given. Format changes update both the input pane's style and the bold, italic, underline
 * and color fields that sendMessage reads. Sending echoes the text into the local log through
 * appendMessage and then passes it to the ChatRoomHandler. Incoming messages use the same
 * appendMessage path, which resolves the sender through the ChatRoom and turns emoticon text into
 * images.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.gamesnchat.BannerPanel;
import com.syretec.gamesnchat.emots.Emoticon;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingCombo;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFont;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSplitPane;
import com.syretec.javux.wings.WingTextPane;
import com.syretec.javux.wings.extra.ColorItemBox;
import com.syretec.javux.wings.extra.ShortcutLink;
import com.syretec.javux.wings.text.ImageNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;

public class ChatPanel extends WingPanel {
	// general
	final ChatRoom host;
	/**
	 * Used by the send, invite and remove actions without a null check, so it must be set before
	 * any of them runs.
	 */
	public ChatRoomHandler chatActions; // may be set externally

	// chat section
	private WingTextPane chatLog;
	private WingTextPane inputPane;
	private WingButton sendButton;
	private WingCheckBox sendOnEnterBox;
	private WingButton emoticonButton;

	// toolbar buttons
	WingButton privButton;
	private WingButton logoutButton;
	private WingButton webDirButton;

	// top toolbar section
	private WingPanel toolBar;
	private WingLabel userLabel;

	// current user and right side
	private WingCombo setCombo;
	/**
	 * Lists the room's users; hidden users are never added (see updateUserEntry).
	 */
	UserList userList;

	// text format section
	private WingCombo colorCombo;
	private WingCheckBox boldBox;
	private WingCheckBox italicBox;
	private WingCheckBox underlineBox;

	// private control
	WingButton inviteButton;
	/**
	 * This field and the invite and remove buttons exist only in a private room and stay null
	 * otherwise.
	 */
	UserList inviteList;
	WingButton removeButton;

	/**
	 * Null for a public room; the constructor uses this to choose between the two layouts.
	 */
	private PrivRoom privRoom;

	// state info
	private boolean bold, italic, underline;
	private int color;

	/**
	 * Created only for a private room, where it wraps the GridBag content; its action commands
	 * open banners.
	 */
	public BannerPanel commandBar;

	public Component toolComponent;

	/**
	 * Links plain Enter to the send button, but it is attached to the input pane as a key listener
	 * only while sendOnEnterBox is checked.
	 */
	private ShortcutLink enterShortcut;

	public ChatPanel(ChatRoom host, PrivRoom privRoom) {
		this.host = host;
		this.privRoom = privRoom;
		boolean isPriv = privRoom != null;

		Lang lang = host.getLang();
		WingPanel main;
		// In a private room the GridBag content is built in a separate panel wrapped by a
		// BannerPanel; otherwise this panel itself holds it.
		if (isPriv) {
			main = new WingPanel(new GridBagLayout());
			this.setLayout(new BorderLayout());
			this.add(commandBar = new BannerPanel(main, 3));
		} else {
			main = this;
			main.setLayout(new GridBagLayout());
		}

		GridBagConstraints con = new GridBagConstraints();
		con.fill = GridBagConstraints.BOTH;

		// toolbar
		con.gridwidth = GridBagConstraints.REMAINDER;
		toolBar = new WingPanel(new GridBagLayout());
		main.add(toolBar, con);

		GridBagConstraints toolCon = new GridBagConstraints();
		toolCon.insets = new Insets(3, 3, 3, 0);
		if (!isPriv) {
			toolBar.add(privButton = new WingButton(lang.get("Priv")), toolCon);
			privButton.setStyleId("javugnc.chat.priv.tool"); //$NON-NLS-1$
		}
		toolCon.weightx = 1;
		toolCon.anchor = GridBagConstraints.EAST;
		// The logout button appears only in a public room where private rooms can be opened; in
		// every other case a user label takes its place. refreshLabels fills in whichever of the
		// two exists.
		if (host.canOpenPriv() && !isPriv) {
			toolBar.add(logoutButton = new WingButton(), toolCon);
			logoutButton.setStyleId("javugnc.link.bar.tool"); //$NON-NLS-1$
		} else {
			toolBar.add(userLabel = new WingLabel(), toolCon);
		}
		toolCon.insets = new Insets(0, 3, 1, 3);
		toolCon.anchor = GridBagConstraints.WEST;
		// Picture chooser: a blank entry at index 0, then the emoticons (filled at the end of the
		// constructor).
		toolBar.add(setCombo = new WingCombo(), toolCon);

		toolCon.insets = new Insets(3, 0, 3, 3);
		toolCon.weightx = 0;
		if (host.canOpenPriv() && !isPriv) {
			toolBar.add(webDirButton = new WingButton(lang.get("Javu Web Directory")), toolCon);
			webDirButton.setStyleId("jwd.javugnc.link.bar.tool"); //$NON-NLS-1$
		}

		// split panes
		con = new GridBagConstraints();
		con.insets = new Insets(0, 3, 3, 3);
		con.fill = GridBagConstraints.BOTH;
		con.weightx = 1;
		con.weighty = 1;
		WingSplitPane splitPane;
		main.add(splitPane = new WingSplitPane(0), con);
		// The left chat column grows with the window while the right user column keeps its size.
		splitPane.setResizeWeight(1);
		WingSplitPane leftPane;
		splitPane.setLeftComponent(leftPane = new WingSplitPane(1));
		leftPane.setResizeWeight(1);
		leftPane.setTopComponent(new WingScrollPane(chatLog = new WingTextPane()));
		chatLog.setEditable(false);

		// send panel below the chat log
		Container sendPanel = new WingPanel(new GridBagLayout());
		leftPane.setBottomComponent(sendPanel);

		con = new GridBagConstraints();
		con.fill = GridBagConstraints.HORIZONTAL;
		con.weightx = 1;
		con.weighty = 1;
		con.gridwidth = GridBagConstraints.REMAINDER;
		WingComponent pane = new WingScrollPane(inputPane = new WingTextPane());
		sendPanel.add(pane, con);
		// A small preferred height keeps the input area compact, so the chat log gets most of the
		// left column.
		pane.setPreferredSize(new Dimension(50, 50));

		con.weighty = 0;
		con.gridwidth = 1;
		con.ipadx = 40;
		con.weightx = 1;
		con.insets = new Insets(2, 2, 2, 0);
		sendPanel.add(sendButton = new WingButton(lang.get("Send")), con); //$NON-NLS-1$
		sendButton.setShortcut(KeyEvent.VK_ENTER, 0);
		addShortcut(sendButton);
		sendButton.setStyleId("javugnc.chat.send.tool"); //$NON-NLS-1$

		con.fill = GridBagConstraints.NONE;
		con.ipadx = 0;
		con.weightx = 0;
		con.insets = new Insets(2, 0, 2, 2);
		sendPanel.add(sendOnEnterBox = new WingCheckBox(4), con);
		sendOnEnterBox.setStyleId("javugnc.chat.enter.tool"); //$NON-NLS-1$

		sendPanel.add(colorCombo = new WingCombo(), con);
		sendPanel.add(boldBox = new WingCheckBox(4), con);
		boldBox.setStyleId("javugnc.chat.bold.tool"); //$NON-NLS-1$
		sendPanel.add(italicBox = new WingCheckBox(4), con);
		italicBox.setStyleId("javugnc.chat.italic.tool"); //$NON-NLS-1$
		sendPanel.add(underlineBox = new WingCheckBox(4), con);
		underlineBox.setStyleId("javugnc.chat.underline.tool"); //$NON-NLS-1$

		con.weightx = 1;
		con.anchor = GridBagConstraints.WEST;
		sendPanel.add(emoticonButton = new WingButton(), con);
		emoticonButton.setStyleId("javugnc.chat.emots.tool"); //$NON-NLS-1$
		emoticonButton.setFastAction(true);

		// users pane on the right
		WingScrollPane userListPane = new WingScrollPane(userList = new UserList());
		// In a private room the right column splits evenly between the invite list with its Invite
		// and Remove buttons on top and the room's user list below.
		if (isPriv) {
			WingSplitPane rightPane;
			splitPane.setRightComponent(rightPane = new WingSplitPane(1));
			Container topPanel = new WingPanel(new GridBagLayout());
			rightPane.setTopComponent(topPanel);
			rightPane.setResizeWeight(0.5);

			con = new GridBagConstraints();
			con.weightx = 1;
			con.weighty = 1;
			con.fill = GridBagConstraints.BOTH;
			con.gridwidth = GridBagConstraints.REMAINDER;
			WingScrollPane scrollPane = new WingScrollPane(inviteList = new UserList());
			topPanel.add(scrollPane, con);
			con.weighty = 0;
			con.gridwidth = 1;
			con.insets = new Insets(0, 0, 0, 0);
			topPanel.add(inviteButton = new WingButton(lang.get("Invite")), con); //$NON-NLS-1$
			inviteButton.setStyleId("javugnc.chat.add.tool"); //$NON-NLS-1$

			topPanel.add(removeButton = new WingButton(lang.get("Remove")), con); //$NON-NLS-1$
			removeButton.setStyleId("javugnc.chat.remove.tool"); //$NON-NLS-1$

			rightPane.setBottomComponent(userListPane);
		} else {
			splitPane.setRightComponent(userListPane);
		}

		// shortcuts
		sendButton.setShortcut(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);
		// Plain Enter sends only when the check box adds this listener to the input pane (see
		// wingProcessItemEvent).
		enterShortcut = new ShortcutLink(sendButton, KeyEvent.VK_ENTER, 0);
		addShortcut(sendButton);

		// Each value becomes one ColorItemBox in the colour combo, in this order.
		int[] colorValues = new int[] {
			0x000000, 0x808080, 0xA9A9A9, 0xD3D3D3, 0xDA9C07, 0xFF0000, 0xFF9800, 0xEECA00, 0xC8C600, 0x32CD32, 0x4CCCA0,
			0x35CDC8, 0x48A9E7, 0x90A7C8, 0x1688F3, 0x9543E1, 0xB03FCC, 0xDA14D8, 0xCF2591, 0xA52A2A, 0x8B4513, 0x228B22,
			0x483D8B, 0x800080
		};
		for (int i = 0; i < colorValues.length; i++) {
			colorCombo.addItem(new ColorItemBox(new Color(colorValues[i])));
		}

		// Emoticon i sits at combo index i + 1 because of the blank first entry;
		// wingProcessItemEvent undoes this offset.
		Emoticon[] images = host.getEmoticons().getEmoticons();
		setCombo.addItem(""); //$NON-NLS-1$
		for (int i = 0; i < images.length; i++) {
			setCombo.addItem(images[i].getImage());
		}
		setCombo.setSelectedIndex(0);
	}

	/**
	 * Appends one message: the sender's picture if known, a name line ending in '>', the text with
	 * emoticons as images, then a newline, and scrolls to the end. A null name is shown as Admin.
	 * A name the host knows is replaced by that user's display name and picture; an unknown name
	 * is shown as given. kWord, when present, follows the name after a space.
	 */
	public void appendMessage(int index, String name, String kWord, String textMessage, String colorString, boolean bold,
			boolean italic, boolean underline) {
		WingImage image = null;
		if (name == null) {
			name = "Admin";
		} else {
			UserItem user = host.getUser(name);
			if (user != null) {
				name = user.getName();
				image = user.image;
			}
		}
		if (kWord != null)
			name += " " + kWord;

		Style style = null;
		// A style is built only when formatting is requested; a null style leaves the log's
		// default look. The font keeps the log font's name, size and antialias setting and changes
		// only weight, slant and underline.
		if (colorString != null || bold || italic || underline) {
			style = new Style();
			if (bold || italic || underline) {
				style.font = chatLog.getWingFont();
				int mod = 0;
				if (bold)
					mod |= Font.BOLD;
				if (italic)
					mod |= Font.ITALIC;
				style.font = new WingFont(style.font.getFont().getName(), mod, style.font.getFont().getSize(), underline,
						style.font.isAntialias());
			}

			// The first character (the '#' that sendMessage prefixes) is dropped and the rest is
			// passed to IntegerFuns.parseInt with 16, mirroring the '#' plus hex string that
			// sendMessage builds.
			if (colorString != null)
				style.foreground = new Color(IntegerFuns.parseInt(colorString.substring(1), 0, 16));
		}

		// append image and name
		if (image != null)
			chatLog.append(new ImageNode(image, null, style));
		chatLog.append(name + ">\n", style);

		// process emoticons
		Object[] pieces = host.getEmoticons().parseText(textMessage);

		// append processed elements
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] instanceof String) { // append text
				chatLog.append((String) pieces[i], style);
			} else { // append image as shortcut
				Emoticon emoticon = (Emoticon) pieces[i];
				// The image node keeps the emoticon's text alongside its image.
				chatLog.append(new ImageNode(emoticon.getImage(), emoticon.getText(), style));
			}
		}
		chatLog.append("\n", style);
		// The caret is moved to the end first so that scrollToCaret brings the newest message into
		// view.
		chatLog.setCaretPosition(chatLog.length());
		chatLog.scrollToCaret();
	}

	/**
	 * A null component is ignored. Each call adds its component at the end of the toolbar,
	 * anchored top-right, but toolComponent remembers only the last one. ChatTab uses this to put
	 * its dock button into the toolbar.
	 */
	public void addToolComponent(Component component) {
		if (component != null) {
			toolComponent = component;
			GridBagConstraints con = new GridBagConstraints();
			con.anchor = GridBagConstraints.NORTHEAST;
			toolBar.add(component, con);
			revalidateAndRepaint();
		}
	}

	@Override
	protected void wingProcessItemEvent(ItemEvent event) {
		Object source = event.getSource();
		if (source == boldBox || source == italicBox || source == underlineBox || source == colorCombo) {
			applyInputStyle();
		}
		if (source == sendOnEnterBox) {
			if (sendOnEnterBox.isSelected()) {
				inputPane.addKeyListener(enterShortcut);
			} else {
				inputPane.removeKeyListener(enterShortcut);
			}
		}
		if (source == setCombo) {
			int index = setCombo.getSelectedIndex();
			host.insertEmoticon(index - 1);
		}
	}

	/**
	 * Each source maps to one branch; the invite, remove and command-bar sources exist only in a
	 * private room.
	 */
	@Override
	protected void wingProcessActionEvent(ActionEvent event) {
		Object source = event.getSource();
		if (source == webDirButton) {
			host.app.leaveToSite();
		} else if (source == logoutButton) {
			host.app.logout();
		} else if (source == sendButton) {
			sendMessage();
		} else if (source == emoticonButton) {
			host.showEmoticonPopup(emoticonButton, 3, 3, inputPane);
		} else if (source == privButton) {
			host.disconnect();
		} else if (source == inviteButton) {
			// An invite takes its user from the room's user list, removes that user from the list
			// and sends the invite under chatActions' room key; hidden users are skipped.
			UserItem item = (UserItem) userList.getSelectedItem();
			if (item != null && !item.hidden) {
				userList.removeItem(item);
				host.connection.sendPrivInvite(chatActions.getKey(), item.userId);
			}
		} else if (source == removeButton) {
			UserItem item = (UserItem) inviteList.getSelectedItem();
			// A removal takes its user from the invite list and is refused for the own user id.
			if (item != null && !item.userId.equals(host.getUserId())) {
				chatActions.sendUserRemove(item.userId);
			}
		} else if (source == commandBar) {
			String cmd = event.getActionCommand();
			// Null or empty commands are ignored.
			if (cmd != null && cmd.length() > 0)
				host.app.openBanner(cmd);
		}
	}

	/**
	 * Nothing runs unless the input pane has a style with a font, so the format fields then keep
	 * their earlier values for sendMessage. The size is clamped to at least 1. When the colour
	 * combo has no selection, color keeps its previous value, and 0 leaves the foreground unset.
	 */
	private void applyInputStyle() {
		Style style = inputPane.getStyle();
		if (style != null && style.font != null) {

			// get font size
			int size = style.font.getFont().getSize();
			boolean antialias = style.font.isAntialias();
			if (size < 1) {
				size = 1;
			}
			String fontName = style.font.getFont().getName();
			int mod = 0;

			// bold, italic and underline
			bold = boldBox.isSelected();
			if (bold)
				mod |= Font.BOLD;
			italic = italicBox.isSelected();
			if (italic)
				mod |= Font.ITALIC;
			underline = underlineBox.isSelected();

			// use style to apply changes to active input
			Style newStyle = new Style();
			newStyle.state = -1;

			ColorItemBox ctx = (ColorItemBox) colorCombo.getSelectedItem();
			if (ctx != null) {
				color = ctx.color.getRGB();
			}

			if (color != 0) {
				newStyle.foreground = new Color(color);
			}
			newStyle.font = new WingFont(fontName, mod, size, underline, antialias);
			inputPane.setTopStyle(newStyle);
		}
	}

	/**
	 * Updates whichever of logoutButton or userLabel the constructor created; the other is null.
	 * The shortened user id fills the ??1 placeholder in the language string.
	 */
	protected void refreshLabels() {
		Lang lang = host.getLang();
		String userId = host.getShortName(host.getUserId(), 27);

		if (logoutButton != null) {
			logoutButton.setLabel(lang.get("Logout: ??1", userId)); //$NON-NLS-1$
		}
		if (userLabel != null) {
			userLabel.setLabel(lang.get("User: ??1", userId)); //$NON-NLS-1$
		}
	}

	// message entry and colors
	private void sendMessage() {
		// Echoes the message into the local log under the own user id, clears the input, and then
		// sends the same text and formatting through chatActions.
		String text = inputPane.getText();
		String colorStr = null;

		if (color != 0) {
			colorStr = "#" + Integer.toString(color, 16); //$NON-NLS-1$
		}

		appendMessage(0, host.getUserId(), null, text, colorStr, bold, italic, underline);
		inputPane.setText(""); //$NON-NLS-1$
		chatActions.sendMessage(text, colorStr, bold, italic, underline);
	}

	// bind to connection
	public void setChatActions(ChatRoomHandler chatActions) {
		this.chatActions = chatActions;
	}

	// set user entries
	public void updateUserEntry(UserItem user, boolean removeOld, boolean refresh) {
		if (user.hidden) {
			if (removeOld) {
				userList.removeItem(user);
			}
			return;
		}
		if (!removeOld) {
			userList.addItem(user);
		} else {
			userList.invalidateItemSize();
			if (privRoom != null) {
				inviteList.invalidateItemSize();
			}
		}
		if (refresh) {
			if (user.image != null) {
				setCombo.setSelectedItem(user.image);
			} else {
				setCombo.setSelectedIndex(0);
			}
			refreshLabels();
		}
	}

}
