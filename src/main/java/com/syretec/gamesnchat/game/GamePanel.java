package com.syretec.gamesnchat.game;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

/**
 * Contains the control buttons and player list used during a game.
 *
 */
public class GamePanel extends WingPanel
{
    /** The controlling session. */
    private GameSessionBase      controller;

    /** The panels for each seat. */
    private WingPanel[]          seatPanels;

    /** Shows the names of seated players. */
    private WingLabel[]          nickLabels;

    /** Shows the clock remaining for seated players. */
    private WingLabel[]          timeLabels;

    /** Play buttons for each seat. */
    private WingButton[]         playButtons;

    /** Labels for each seated player that show the current score. */
    private WingLabel[]          scoreLabels;

    /** Shows info in a stylized box. */
    private WingLabel            infoLabel;

    /** Defined buttons. */
    private WingButton           scratchButton, startButton, drawButton,
                                 quitButton, swapButton, optionsButton,
                                 inviteButton, removeButton, exitButton;

    /** The last info text set. */
    private String               lastInfoText;

    /** Images used for time controls. */
    private WingImage            timeOnImage, timeEndImage, timeQuitImage;

    /**
     * Creates the game panel.
     * @param controller The controlling game session.
     */
    public GamePanel(GameSessionBase controller)
    {
        // Set controller.
        this.controller = controller;

        // Initialize player controls.
        nickLabels = new WingLabel[controller.context.players.length];
        // All five per-seat arrays share one length and one order: index i is seat number i + 1
        // wherever seats are numbered for style ids or controller calls.
        timeLabels = new WingLabel[controller.context.players.length];
        playButtons = new WingButton[controller.context.players.length];
        scoreLabels = new WingLabel[controller.context.players.length];
        seatPanels = new WingPanel[controller.context.players.length];

        // Get the language.
        Lang lang = this.controller.getLang();

        // Initialize user panel used for scrolled contents.
        WingPanel userPanel;

        // Initialize content panel.
        WingPanel contentPanel = new WingPanel();

        // Setup a border layout.
        setLayout(new BorderLayout());

        // Add scroll pane for contents.
        WingScrollPane scrollPane;
        // Only contentPanel, which holds the seat grid and the action buttons, scrolls; the info
        // label and options button are added to NORTH and stay above it.
        add(scrollPane = new WingScrollPane(contentPanel, false),
                BorderLayout.CENTER);
        scrollPane.setHorizontalScrollBarPolicy(1);

        // Prepare a grid bag layout.
        GridBagConstraints c = new GridBagConstraints();
        contentPanel.setLayout(new GridBagLayout());

        // Set default insets.
        c.insets = new Insets(2, 4, 2, 4);

        // Default to horizontal fill.
        c.fill = GridBagConstraints.HORIZONTAL;

        // Default to a single cell width.
        c.gridwidth = 1;

        // Default to first line.
        c.gridy = 0;

        // Default to favor vertical growth.
        c.weighty = 1;

        // Anchor at top.
        c.anchor = GridBagConstraints.NORTH;

        // Create general control panel.
        WingPanel controlPanel;

        // Get skin style base.
        String styleBase = controller.session.factory.getSpeciesName();

        // Setup a grid bag layout.
        controlPanel = new WingPanel(new GridBagLayout());
        // The control panel has its own constraints; REMAINDER puts the info label and the options
        // button on separate full-width rows.
        GridBagConstraints cp = new GridBagConstraints();

        // Default to horizontal fill.
        cp.fill = GridBagConstraints.HORIZONTAL;

        // Default to one control per line.
        cp.gridwidth = GridBagConstraints.REMAINDER;

        // Favor horizontal growth.
        cp.weightx = 1;

        // Add info label.
        infoLabel = new WingLabel(null, 0);
        // The style id is built from the session's style name, so the info box follows whichever
        // skin the session reports at construction time.
        infoLabel.setStyleId(styleBase + ".javugame.info");
        controlPanel.add(infoLabel, cp);

        // Add options button.
        controlPanel.add(optionsButton = new WingButton(
                lang.get("Options")), cp);

        // Add top controls.
        add(controlPanel, BorderLayout.NORTH);

        // Create player panel.
        WingPanel playerPanel;

        // Setup a grid layout.
        playerPanel = new WingPanel(new GridLayout(0, 2, 3, 3));
        // REMAINDER on pc stacks the nick, time, score and play controls vertically, one per row,
        // inside each seat panel.
        GridBagConstraints pc = new GridBagConstraints();
        pc.fill = GridBagConstraints.HORIZONTAL;
        pc.gridwidth = GridBagConstraints.REMAINDER;
        // These set c, not pc, so the player and user panels added to contentPanel get horizontal
        // weight 1; weighty was already 1.
        c.weightx = 1;
        c.weighty = 1;

        // Go through each seat.
        for(int seat = 0; seat < controller.context.players.length; seat++)
        {
            // Set padding for controls.
            pc.insets = new Insets(2, 1, 2, 1);

            // Create seat panel.
            seatPanels[seat] = new WingPanel(new GridBagLayout());
            // Seat numbers in style ids are 1-based; with style name "x", index 0 gives
            // "x.1.sp.javugame" and a nick style of "nick.x.1.sp.javugame". refreshSeats later
            // gives the seat panel a different style id.
            String sp = styleBase + "." + (seat + 1) + ".sp.javugame";
            seatPanels[seat].setStyleId(sp);

            // Add player label.
            nickLabels[seat] = new WingLabel(null, 1);
            seatPanels[seat].add(nickLabels[seat], pc);
            nickLabels[seat].setStyleId("nick." + sp);
            // After the nick label the top inset drops to 0 for the rows below it; the loop resets
            // pc.insets at the start of every seat.
            pc.insets = new Insets(0, 1, 2, 1);

            // Add clock label.
            timeLabels[seat] = new WingLabel(null, 1);
            seatPanels[seat].add(timeLabels[seat], pc);
            timeLabels[seat].setStyleId("time." + sp);

            // Add score labels.
            scoreLabels[seat] = new WingLabel("0", 1);
            seatPanels[seat].add(scoreLabels[seat], pc);
            scoreLabels[seat].setStyleId("score." + sp);

            // Add join button on next line.
            playButtons[seat] = new WingButton(lang.get("Play"));
            seatPanels[seat].add(playButtons[seat], pc);
            playButtons[seat].setStyleId("play." + sp);

            // Add seat panel.
            playerPanel.add(seatPanels[seat]);
        }

        // Add player panel to content.
        c.anchor = GridBagConstraints.CENTER;
        contentPanel.add(playerPanel, c);
        // The next row of contentPanel holds the action buttons.
        ++c.gridy;

        // Create "user" panel.
        userPanel = new WingPanel(new GridBagLayout());
        GridBagConstraints rc = new GridBagConstraints();
        rc.fill = GridBagConstraints.HORIZONTAL;
        // Buttons are placed two per row from left to right: Start/Scratch, Draw/Quit, Swap alone,
        // Invite/Remove, then Exit.
        rc.gridy = 0;
        rc.insets = new Insets(1, 1, 1, 1);

        // Add control buttons.
        userPanel.add(startButton = new WingButton(lang.get("Start")), rc);
        userPanel.add(scratchButton = new WingButton(lang.get("Scratch")), rc);
        ++rc.gridy;
        userPanel.add(drawButton = new WingButton(lang.get("Draw")), rc);
        userPanel.add(quitButton = new WingButton(lang.get("Quit")), rc);
        ++rc.gridy;
        userPanel.add(swapButton = new WingButton(lang.get("Swap players")), rc);
        ++rc.gridy;
        userPanel.add(inviteButton = new WingButton(lang.get("Invite")), rc);
        userPanel.add(removeButton = new WingButton(lang.get("Remove")), rc);
        ++rc.gridy;
        // Exit spans both columns of the last row.
        rc.gridwidth = 2;
        userPanel.add(exitButton = new WingButton(lang.get("Exit")), rc);

        // Add button panel.
        c.anchor = GridBagConstraints.SOUTH;
        contentPanel.add(userPanel, c);
    }

    /**
     * Loads skin resources.
     */
    public void loadSkin()
    {
        // Run base implementation.
        super.loadSkin();

        // Load images.
        timeOnImage = WingSkin.getImage(styleId, "javugame.time.on", null);
        // refreshSeats reads these images, so until loadSkin has run they are null and the clocks
        // are drawn without an icon.
        timeEndImage = WingSkin.getImage(styleId, "javugame.time.end", null);
        timeQuitImage = WingSkin.getImage(styleId, "javugame.time.quit", null);
    }

    /**
     * Updates desired button state.
     */
    public void updateButtons()
    {
        // Get local context.
        TableGame context = controller.context;

        // Get activity status.
        boolean unseated = context.currentSeat == TableGame.SEAT_NONE;
        // Any currentSeat value other than the unseated one is used as a 1-based index, so it must
        // lie in 1..seats.length. The && stops the seat lookup when unseated.
        boolean active = context.isPlaying();
        boolean engaged = !unseated
                && context.players[context.currentSeat - 1].ready;

        // Check player's seats.
        for(int seat = 0; seat < context.players.length; seat++)
        {
            // Set join visibility.
            playButtons[seat].setVisible(!active && unseated);

            // Set time visibility.
            timeLabels[seat].setVisible(!context.hasNoTimeLimit());

            // Set score visibility.
            scoreLabels[seat].setVisible(controller.isLocked());
        }

        // Set start visibility.
        startButton.setVisible(!unseated && !active);

        // Set scratch visibility.
        scratchButton.setVisible(!unseated && (!active || !engaged));

        // Set draw visibility.
        drawButton.setVisible(!unseated && active && engaged);

        // Set quit visibility.
        quitButton.setVisible(!unseated && active && engaged);

        // Set swap visibility.
        boolean owned = controller.getUserId().equals(context.ownerId);
        // getUserId() must be non-null here, because equals is called on it.
        swapButton.setVisible(!active && owned);

        // Set remove visibility.
        removeButton.setVisible(owned);

        // Set invite visibility.
        inviteButton.setVisible(owned);

        // Revalidate and repaint.
        revalidateAndRepaint();
    }

    /**
     * Update the player list.
     */
    public void refreshSeats()
    {
        // Set max chars to be used in player names.
        int maxNameChars = 12;

        // Set max chars to be used in the owner name display.
        int maxOwnerChars = 20;

        // Create a string buffer to use.
        StringBuffer buf = new StringBuffer();

        // Get local context.
        TableGame context = controller.context;

        // Build prefix for skin style names.
        String skinPrefix = controller.session.factory.getSpeciesName()
                + ".javugame.p";

        // Get game status.
        boolean started = context.isPlaying();

        // Show seats.
        for(int index = 0; index < context.players.length; index++)
        {
            // Get next seat.
            PlayerSlot slot = context.players[index];

            // Check if it is the current seat.
            boolean current = context.drawOffered != 1
                    && context.isCurrentSeat(index + 1)
                    || context.drawOffered == 1
                    && !context.players[index].away;

            // Set seat style.
            String skinSuffix = (index + 1) + (current ? "m" : "");
            // With turnMode 1, every seat whose player is not away counts as current; otherwise
            // only the seat that isCurrentSeat reports does. For example, seat index 1 when
            // current gets prefix + "2m", and otherwise prefix + "2".
            seatPanels[index].setStyleId(skinPrefix + skinSuffix);

            // Make sure some one is seated.
            if(!slot.isOccupied())
            {
                // Indicate player is not present.
                nickLabels[index].setLabel("--");
                timeLabels[index].setLabel("--:--");
            }

            // Otherwise if a player is seated.
            else
            {
                // Show username.
                nickLabels[index].setLabel(new LabelItem(
                        controller.session.getPlayerLabel(
                        slot.userName, maxNameChars),
                        controller.session.getPlayerImage(slot.userName)));

                // Find player item.
                PlayerListItem item = controller.session.getPlayer(
                        slot.userName);

                // If player is present in list.
                if(item != null)
                {
                    // Set tool tip to label.
                    seatPanels[index].setTooltip(item.label);
                    nickLabels[index].setTooltip(item.label);
                    timeLabels[index].setTooltip(item.label);
                }

                // Check for regular time limit.
                if(!context.hasNoTimeLimit())
                {
                    // Show time on clock or bank.
                    int inSecs = !slot.stopped
                            && (slot.clockSeconds >= slot.bankSeconds) ?
                            slot.bankSeconds : slot.clockSeconds;

                    // Build time label.
                    buf.setLength(0);
                    // The shown value is the bank while the timer runs and the clock is at least
                    // the bank; otherwise it is the clock. It is formatted as m:ss with minutes
                    // uncapped: 125 gives "2:05" and 600 gives "10:00".
                    buf.append(inSecs / 60);
                    buf.append(':');
                    if(inSecs % 60 < 10)
                        buf.append('0');
                    // For the icon, a started game with a running timer gets timeQuitImage.
                    // Otherwise, if this is the viewer's own current seat, it gets timeEndImage
                    // under 60 seconds and timeOnImage from 60 up. Every other case gets no icon.
                    buf.append(inSecs % 60);

                    // Show clock.
                    timeLabels[index].setLabel(new LabelItem(buf.toString(),
                            started && !slot.stopped ? timeQuitImage :
                            started && current
                            && index + 1 == context.currentSeat ?
                            inSecs < 60 ? timeEndImage : timeOnImage : null,
                            1, 0));
                }
            }

            // If there are locked players.
            if(controller.isLocked())
            {
                // Update score displays.
                scoreLabels[index].setLabel(
                        controller.getPlayerName(index + 1));
            }
        }

        // Get lang.
        Lang lang = controller.getLang();

        // Set info text.
        StringBuffer buff = new StringBuffer();
        // The info text is rebuilt on every refresh, but it reaches the label only when it differs
        // from the last text set.
        buff.append(lang.get("Owner: ??1", controller.session.getPlayerLabel(
                controller.context.ownerId, maxOwnerChars)));
        buff.append('\n');
        buff.append(controller.context.isStandard() ?
                lang.get("training") : lang.get("rated"));
        buff.append('\n');
        // optionId takes precedence over the saved state's gameId; when both are null, the text
        // ends after the trailing newline with no variant line.
        if(controller.context.optionId != null)
        {
            buff.append(lang.get("Variant: ??1",
                    controller.session.formatName(
                    controller.context.optionId, controller.context.optionValue,
                    0)));
        }
        else if(controller.context.saveState().gameId != null)
        {
            buff.append(lang.get("Variant: ??1",
                    controller.session.formatName(
                    controller.context.saveState().gameId,
                    controller.context.optionValue, 0)));
        }

        // Get label.
        String label = buff.toString();

        // Update info if necessary.
        if(!label.equals(lastInfoText))
        {
            // Skipping identical text avoids resetting the label on every seat refresh.
            infoLabel.setLabel(label);
            lastInfoText = label;
        }
    }

    /**
     * Updates desired button states.
     */
    public void updateEnabled()
    {
        // Get local context.
        TableGame context = controller.context;

        // Get status.
        boolean unseated = context.currentSeat == TableGame.SEAT_NONE;
        // The same seat rules apply as in updateButtons. In addition, a dirty controller disables
        // everything except invite, which is always disabled. Start also needs an untimed game or
        // more than one occupied seat.
        boolean active = context.isPlaying();
        boolean engaged = !unseated
                && context.players[context.currentSeat - 1].ready;

        // Check player's seats.
        for(int seat = 0; seat < context.players.length; seat++)
        {
            // If the player panel has this seat.
            if(playButtons[seat] != null)
            {
                // Set join enabled.
                playButtons[seat].setEnabled(!controller.dirty
                        && !context.players[seat].isOccupied() && unseated);
            }
        }

        // Set scratch enabled.
        scratchButton.setEnabled(!controller.dirty && !unseated && (!active
                || !engaged));

        // Set start enabled.
        startButton.setEnabled(!controller.dirty && !unseated && !active
                && !engaged && (context.hasNoTimeLimit()
                || context.countOccupiedSeats() > 1));

        // Set draw enabled.
        drawButton.setEnabled(!controller.dirty && active && !unseated
                && context.isMyTurn() && context.drawOffered == 0
                && context.countEligibleSeats() > 1);

        // Set quit enabled.
        quitButton.setEnabled(!controller.dirty && !unseated && active
                && engaged);

        // Set swap enabled.
        swapButton.setEnabled(!controller.dirty);

        // Set invite enabled.
        inviteButton.setEnabled(false);

        // Set remove enabled.
        removeButton.setEnabled(!controller.dirty
                && context.isStandard());
    }

    /**
     * Processes player actions on the game panel.
     * @param e The event generated.
     */
    public void wingProcessActionEvent(ActionEvent e)
    {
        // Get event source.
        Object source = e.getSource();

        // Check for start.
        if(source == startButton)
            controller.startGame();

        // Check for draw.
        else if(source == drawButton)
            controller.offerDraw();

        // Check for scratch.
        else if(source == scratchButton)
            controller.standUp();

        // Check for quit.
        else if(source == quitButton)
            controller.quitGame();

        // Check for swap.
        else if(source == swapButton)
            controller.requestSwap();

        // Check for user removal.
        else if(source == removeButton)
            controller.showGameMenu();

        // Check for options.
        else if(source == optionsButton)
            controller.onReconnect();

        // Check for exiting.
        else if(source == exitButton)
            controller.onClose();

        // Otherwise go through each seat.
        else
        {
            // Each play button maps to the 1-based seat number: index 0 calls sitDown(1).
            for(int seat = 0; seat < controller.context.players.length; seat++)
            {
                // If the source is this seat.
                if(source == playButtons[seat])
                    controller.sitDown(seat + 1);
            }
        }
    }
}
