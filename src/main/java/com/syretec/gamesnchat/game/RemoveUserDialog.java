package com.syretec.gamesnchat.game;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingDialog;
import com.syretec.javux.wings.WingList;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * Prompts the player to select a user to remove.
 *
 */
public class RemoveUserDialog extends WingDialog implements ActionListener
{
    /** The controlling session. */
    private final GameSessionBase controller;

    /** Removes the currently selected user. */
    private WingButton       removeButton;

    /** Closes the dialog. */
    private WingButton       closeButton;

    /** The user list. */
    private WingList         userList;

    /**
     * Prepares the dialog.
     * @param controller The controlling session.
     */
    public RemoveUserDialog(GameSessionBase controller)
    {
        // Run base implementation.
        super(controller.view.getParentFrame());

        // Set controller.
        this.controller = controller;

        // Get lang.
        Lang lang = this.controller.getLang();

        // Set title.
        setTitle(lang.get("Remove user"));

        // Create main panel.
        WingPanel mainPanel = new WingPanel(new GridBagLayout());

        // Create grid bag constraints.
        GridBagConstraints c = new GridBagConstraints();
        // Row 0 holds the list, which spans both columns and takes all spare space; row 1 holds
        // the two buttons, which share the width.
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;

        // Create user list.
        mainPanel.add(new WingScrollPane(userList = new WingList()), c);

        // Create remove and close buttons.
        c.gridwidth = 1;
        c.weightx = 1;
        // weighty 0 keeps the buttons at their preferred height so that the list absorbs any
        // vertical resizing.
        c.weighty = 0;
        ++c.gridy;
        mainPanel.add(removeButton = new WingButton(
                lang.get("Remove user")), c);
        mainPanel.add(closeButton = new WingButton(lang.get("Close")), c);

        // Initialize size.
        mainPanel.setPreferredSize(new Dimension(200, 250));

        // Set content pane.
        setContentPane(mainPanel);

        // Activate events.
        mainPanel.addActionListener(this);
        // Window events are enabled so that processWindowEvent sees WINDOW_CLOSING; that override
        // does not call the base method, so other window events stop there.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Overrides window event processing to handle window events generated.
     * @param e The event to process.
     */
    public void processWindowEvent(WindowEvent e)
    {
        // Check for close event.
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            // Hide window.
            setVisible(false);

            // Dispose window.
            dispose();
        }
    }

    /**
     * Called when an action is performed on the list.
     * @param e The event to process.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Get event source.
        Object source = e.getSource();

        // Check for close.
        if(source == closeButton)
        {
            // Hide window.
            setVisible(false);

            // Dispose window.
            dispose();
        }

        // Otherwise check for remove.
        else if(source == removeButton)
        {
            // Get selected item.
            LabelItem item = (LabelItem)userList.getSelectedItem();

            // Nothing selected.
            if(item == null)
                return;

            // Get item user name.
            String userName = (String)item.userData;

            // If user name is not my own.
            if(!userName.equals(this.controller.getUserId()))
            {
                // Send the request for the selected user.
                controller.requestRemoveUser(userName);

                // Hide window.
                setVisible(false);

                // Dispose window.
                dispose();
            }
        }
    }

    /**
     * Populates the dialog and shows it.
     */
    public void populateAndShow()
    {
        // Add table players first.
        for(int seat = 0; seat < controller.context.players.length; seat++)
        {
            // If the seat is occupied.
            if(controller.context.players[seat].isOccupied())
            {
                // Get user name.
                String userName = controller.context.players[seat].userName;

                // Add item for user.
                String[] d = {userName, String.valueOf(seat + 1)};
                // Seated players come first, labeled with their 1-based seat, as in "[2] name".
                // userData holds the bare user name that actionPerformed casts back to String.
                userList.addItem(new LabelItem("[" + (seat + 1) + "] "
                        + controller.context.players[seat].userName, null,
                        controller.context.players[seat].userName));
            }
        }

        // Go through each possible player.
        for(int index = 0; index < controller.users.size(); index++)
        {
            // Get user name.
            String userName = (String)controller.users.elementAt(index);

            // User must not already be playing.
            if(controller.context.findPlayerIndex(userName) == 0)
            {
                // Add the item.
                String[] d = {userName, null};
                // Only users for whom findPlayerIndex returns 0 are added here, so a seated user
                // is not listed a second time.
                userList.addItem(new LabelItem(userName, null, userName));
            }
        }

        // Pack dialog.
        pack();

        // Get dialog size.
        Dimension ds = getSize();

        // Get frame we belong to.
        Component frame = controller.view.getParentFrame();

        // Get frame position.
        Point framePos = frame.getLocationOnScreen();
        // The dialog is centered on the frame. For a frame at (100, 50) sized 800x600 and a
        // 200x250 dialog, this gives x = 100 + 400 - 100 = 400 and y = 50 + 300 - 125 = 225.
        // getLocationOnScreen requires the frame to be showing.
        Dimension frameSize = frame.getSize();

        // Calculate dialog x position.
        int x = framePos.x + frameSize.width / 2 - ds.width / 2;
        // Only the left and top edges are clamped to 0; nothing limits the right or bottom edge.
        if(x < 0)
            x = 0;

        // Calculate dialog y position.
        int y = framePos.y + frameSize.height / 2 - ds.height / 2;
        if(y < 0)
            y = 0;

        // Set dialog position.
        setLocation(x, y);

        // Show dialog.
        setVisible(true);
    }
}
