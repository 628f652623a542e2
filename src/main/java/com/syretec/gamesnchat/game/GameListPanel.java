/*
 * Shows one page of the service's game list, with paging buttons, a page label and a button to
 * join the selected game. A page is requested through requestPage, which disables both page
 * buttons and asks the lobby for the games. setRange records the range and clears the list,
 * addGame inserts each received game, and refreshList re-enables whichever page buttons still have
 * games in their direction and updates the page label. startIndex and totalCount are shared by
 * setRange, refreshList and the button handler, so a new range must be set before refreshList
 * reads it.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A panel for browsing the service's game list.
 */
public class GameListPanel extends WingPanel implements ActionListener {

    /**
     * Number of games per page; also the step for paging and the divisor for the page label.
     */
    private static final int PAGE_SIZE = 10;

    private final GamesManager lobby;

    private RoomListPanel gameList;

    private WingLabel roomLabel;

    private WingLabel gameLabel;

    private WingLabel userLabel;

    private WingButton prevButton;

    private WingLabel pageLabel;

    private WingButton nextButton;

    private WingButton enterButton;

    /**
     * Index of the first game on the current page, as given to setRange; the next and previous
     * requests step from it.
     */
    private int startIndex;

    /**
     * Total number of games, as given to setRange; bounds the next button and the page count.
     */
    private int totalCount;

    private WingPanel topPanel;

    public GameListPanel(GamesManager lobby) {
        this.lobby = lobby;
        Lang lang = lobby.getLang();
        setLayout(new BorderLayout());

        // Top panel has the game and room names on the first row, and the
        // user name and the buttons on the second.

        GridBagConstraints costraints = new GridBagConstraints();
        costraints.insets = new Insets(2, 2, 2, 2);
        costraints.fill = GridBagConstraints.NONE;
        topPanel = new WingPanel(new GridBagLayout());
        costraints.anchor = GridBagConstraints.NORTHWEST;
        costraints.gridy = 0;
        // Row 0 holds the game label in the first column and the room label across the three
        // columns after it.
        topPanel.add(gameLabel = new WingLabel(null), costraints);
        costraints.gridwidth = 3;
        topPanel.add(roomLabel = new WingLabel(null), costraints);
        costraints.gridwidth = 1;
        costraints.anchor = GridBagConstraints.NORTHEAST;
        costraints.gridy++;
        costraints.anchor = GridBagConstraints.NORTHWEST;
        topPanel.add(userLabel = new WingLabel(null), costraints);
        // With weightx 1.0 the previous-page cell takes all spare width and NORTHEAST puts the
        // button at its right edge, so the page controls stay grouped on the right; weightx goes
        // back to 0.0 so the later cells keep their preferred width.
        costraints.weightx = 1.0;
        costraints.anchor = GridBagConstraints.NORTHEAST;
        topPanel.add(prevButton = new WingButton(lang.get("Prev Page")), costraints);
        costraints.weightx = 0.0;
        topPanel.add(pageLabel = new WingLabel(null), costraints);
        topPanel.add(nextButton = new WingButton(lang.get("Next Page")), costraints);
        topPanel.add(enterButton = new WingButton(lang.get("Enter Game")), costraints);
        add(topPanel, BorderLayout.NORTH);

        gameList = new RoomListPanel(lobby, 2);
        add(new WingScrollPane(gameList), BorderLayout.CENTER);

        nextButton.addActionListener(this);
        prevButton.addActionListener(this);
        enterButton.addActionListener(this);

        // initialize displays
        gameLabel.setLabel(lang.get("Game: ") + lobby.getDisplayName());
        userLabel.setLabel(lang.get("User: ") + lobby.getUserName());
        pageLabel.setLabel("-");
    }

    /**
     * Null components are ignored, and each call uses the same cell on the first row, so
     * components added by repeated calls overlap there.
     */
    public void addToolbarComponent(Component comp) {
        if (comp != null) {
            GridBagConstraints costraints = new GridBagConstraints();
            costraints.insets = new Insets(2, 2, 2, 2);
            costraints.fill = GridBagConstraints.NONE;
            costraints.gridy = 0;
            // column 4 lies right after the room label, which spans three
            // columns
            costraints.gridx = 4;
            costraints.gridwidth = 1;
            costraints.anchor = GridBagConstraints.NORTHEAST;
            topPanel.add(comp, costraints);
        }
    }

    /**
     * Sets the range of games being displayed now. Does not request a refresh.
     * 
     * @param startIndex -
     *            the index of the first game
     * @param totalCount -
     *            the total count of games available
     */
    public void setRange(int startIndex, int totalCount) {
        // Clearing the list here lets the following addGame calls build the new page from empty.
        this.startIndex = startIndex;
        this.totalCount = totalCount;
        gameList.resetRooms();
    }

    public void refreshList() {
        gameList.refreshRooms();
        // reset buttons
        if (startIndex - PAGE_SIZE >= 0) {
            prevButton.setEnabled(true);
        }
        if (startIndex + PAGE_SIZE < totalCount) {
            nextButton.setEnabled(true);
        }
        // Rounds the page count up: startIndex 10 and totalCount 25 give "2/3", while totalCount 0
        // gives "1/0".
        pageLabel.setLabel("" + (startIndex / PAGE_SIZE + 1) + "/" + ((totalCount + PAGE_SIZE - 1) / PAGE_SIZE));
    }

    public void addGame(PropTree body) {
        // Builds the game entry from the received message body and, when it names an option id,
        // shows the title of that option from the lobby.
        GameState2 game = lobby.factory.createGameInfo();
        game.loadState(body, false);
        game.optionId = body.getString("option.id");
        if (game.optionId != null) {
            game.optionValue = lobby.getOrCreateOption(game.optionId).title;
        }
        gameList.insertSorted(game, true);
    }

    /**
     * Changes only the room name.
     */
    public void setRoomName(String name) {
        roomLabel.setLabel(lobby.getLang().get("Room: ") + name);
    }

    /**
     * Disabling both buttons blocks further page requests until refreshList runs for the answer.
     */
    private void requestPage(int index, int count) {
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        lobby.listLongGames(index, count);
    }

    /**
     * React to the next, previous and enter buttons. The page buttons stay
     * disabled until the list is refreshed.
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == nextButton) {
            requestPage(startIndex + PAGE_SIZE, PAGE_SIZE);
        } else if (src == prevButton) {
            // The previous button is only enabled when this index is at least 0, so the request
            // never starts before the first game.
            requestPage(startIndex - PAGE_SIZE, PAGE_SIZE);
        } else if (src == enterButton) {
            GameState2 game = (GameState2) gameList.getSelectedItem();
            if (game != null) {
                lobby.joinGame(game.gameId, -1);
            }
        }
    }

    public void showFirstPage() {
        requestPage(0, PAGE_SIZE);
    }

}
