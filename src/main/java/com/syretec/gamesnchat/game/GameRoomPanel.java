/*
 * Builds the game room screen as a stack of rows. An info row holds the game and room labels and a
 * web directory button, and a user row holds account and game buttons. Below them, the game list
 * and user list sit side by side above the room chat. Button clicks are passed to GamesManager.
 * refreshLabels fills the labels from the manager's language and state. updateEnterButton keeps
 * Enter Game tied to the selected list entry, and setInfoComponent swaps the info row between its
 * default buttons and an extra component.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSplitPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;

/**
 * A game room panel and game list.
 */
public class GameRoomPanel extends WingPanel {
	private WingLabel roomLabel, gameLabel, userLabel;
	protected RoomListPanel gameList;
	protected UserList userList;

	private WingButton logoutButton, newGameButton, enterGameButton, webDirectoryButton, longGamesButton;
	private final GamesManager room;
	private WingPanel infoPanel;
	private Component infoComponent;

	public GameRoomPanel(GamesManager room) {
		this.room = room;

		Lang lang = room.getLang();
		GameRoomPanel panel = this;
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.fill = GridBagConstraints.BOTH;

		// REMAINDER makes each component added to the panel start a new row, so the info row, the
		// user row and the split panes stack vertically.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		infoPanel = new WingPanel(new GridBagLayout());
		panel.add(infoPanel, gbc);

		// One constraints object is reused and changed between adds. GridBagLayout copies
		// constraints when a component is added, so each change affects only later components.
		GridBagConstraints infoGbc = new GridBagConstraints();

		// Labels take weightx 1 so they absorb spare width, while buttons added at weightx 0 keep
		// their natural size.
		infoGbc.weightx = 1;
		infoGbc.anchor = GridBagConstraints.WEST;
		infoPanel.add(gameLabel = new WingLabel(null), infoGbc);

		infoGbc.insets = new Insets(0, 3, 0, 0);
		infoPanel.add(roomLabel = new WingLabel(null), infoGbc);

		infoGbc.weightx = 0;
		infoPanel.add(webDirectoryButton = new WingButton(lang.get("Javu Web Directory")), infoGbc);
		webDirectoryButton.setStyleId("jwd.javugame.link.bar.tool");

		gbc.insets = new Insets(0, 3, 3, 3);
		Container userPanel = new WingPanel(new GridBagLayout());
		panel.add(userPanel, gbc);

		infoGbc.weightx = 1;
		infoGbc.insets = new Insets(0, 0, 0, 0);
		userPanel.add(userLabel = new WingLabel(), infoGbc);
		// The user label starts hidden; setInfoComponent shows it in place of the logout button.
		userLabel.setVisible(false);
		userPanel.add(logoutButton = new WingButton(), infoGbc);
		logoutButton.setStyleId("javugame.link.bar.tool");

		infoGbc.weightx = 0;
		infoGbc.insets = new Insets(0, 3, 0, 0);
		userPanel.add(newGameButton = new WingButton(lang.get("New Game")), infoGbc);
		userPanel.add(enterGameButton = new WingButton(lang.get("Enter Game")), infoGbc);
		enterGameButton.setShortcut(KeyEvent.VK_ENTER, 0);
		// The Enter key triggers this button, so pressing Enter follows the same checked path as a
		// click.
		panel.addShortcut(enterGameButton);
		userPanel.add(longGamesButton = new WingButton(lang.get("Long Games")), infoGbc);
		longGamesButton.setStyleId("javugame.longGames");

		WingSplitPane pane = new WingSplitPane(0);
		WingSplitPane pane2 = new WingSplitPane(1);
		pane.setResizeWeight(0.75);
		pane2.setResizeWeight(0.8);

		gameList = new RoomListPanel(room, 0);
		WingScrollPane scroll;
		pane.setLeftComponent(scroll = new WingScrollPane(gameList));
		scroll.setHorizontalScrollBarPolicy(1);
		pane.setRightComponent(scroll = new WingScrollPane(userList = new UserList()));
		scroll.setHorizontalScrollBarPolicy(1);

		pane2.setTopComponent(pane);
		// The room's chat sits below the list panes in the outer split.
		pane2.setBottomComponent(room.chat);
		// Only the split-pane row gets vertical weight, so it takes all the extra height and the
		// two rows above stay at their preferred height.
		gbc.weightx = 1;
		gbc.weighty = 1;
		panel.add(pane2, gbc);

	}

	public void setInfoComponent(Component component) {
		boolean noComponent = (component == null);
		// Passing null restores the default row, with the directory and logout buttons visible and
		// the user label hidden; passing a component does the reverse.
		webDirectoryButton.setVisible(noComponent);
		userLabel.setVisible(!noComponent);
		logoutButton.setVisible(noComponent);

		// Only one extra component is held, and the previous one is removed before a new one is
		// added, so repeated calls do not pile up.
		if (infoComponent != null) {
			infoPanel.remove(infoComponent);
			infoComponent = null;
		}
		if (!noComponent) {
			GridBagConstraints infoGbc = new GridBagConstraints();
			infoGbc.insets = new Insets(0, 3, 0, 0);
			infoGbc.anchor = GridBagConstraints.NORTHEAST;
			infoPanel.add(component, infoGbc);
			infoComponent = component;
		}
	}

	protected void wingProcessActionEvent(ActionEvent e) {
		Object source = e.getSource();
		if (source == newGameButton) {
			room.show();
		} else if (source == enterGameButton) {
			GameState2 item = (GameState2) gameList.getSelectedItem();
			// Joinability is checked again at click time, since it may have changed after the
			// button was enabled; -1 is passed as the seat.
			if (item != null && item.canJoinSeat(room)) {
				room.joinGame(item.gameId, -1);
			}
		} else if (source == longGamesButton) {
			showLongGames();
		} else if (source == webDirectoryButton) {
			room.client.leaveToSite();
		} else if (source == logoutButton) {
			room.client.logout();
		}
	}

	private void showLongGames() {
		room.showLongGames();
	}

	public void setNewGameEnabled(boolean f) {
		newGameButton.setEnabled(f);
	}

	protected void refreshLabels() {
		Lang lang = room.getLang();
		roomLabel.setLabel(lang.get("Room: ??1", room.getTitle()));
		gameLabel.setLabel(lang.get("Game: ??1", room.getDisplayName()));
		String s1 = room.getPlayerLabel(room.getUserName(), 27);
		logoutButton.setLabel(lang.get("Logout: ??1", s1));
		userLabel.setLabel(lang.get("User: ??1", s1));
		// New Game is re-enabled on every refresh, which overrides any earlier
		// setNewGameEnabled(false).
		newGameButton.setEnabled(true);
		longGamesButton.setEnabled(room.isLongGameEnabled());
		updateEnterButton();
	}

	public void updateEnterButton() {
		GameState2 item = (GameState2) gameList.getSelectedItem();
		// The button is disabled when nothing is selected or when canJoinSeat rejects the selected
		// game for this room.
		enterGameButton.setEnabled(item != null && item.canJoinSeat(room));
	}

	protected void wingProcessItemEvent(ItemEvent e) {
		// Any item event recomputes whether Enter Game is enabled.
		updateEnterButton();
	}

}
