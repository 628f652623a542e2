/*
 * Shows a game room's chat as a read-only scrolling transcript above an input row with a Send
 * button. appendMessage writes each message under the sender's display name, with an optional
 * bold, italic or coloured style. Pressing Send echoes the typed text into the transcript and
 * forwards it through the GameChatHandler that openSession creates. The input row stays hidden
 * until openSession shows it, and it shows it only when readonly is false.
 */
package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFont;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTextField;
import com.syretec.javux.wings.WingTextPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

public class ChatPanel extends WingPanel {
	private WingTextField inputField;
	private WingTextPane outputPane;
	private WingButton sendButton;

	private final GamesManager owner;
	/**
	 * Stays null until openSession runs, and sendMessage dereferences it.
	 */
	public GameChatHandler session;

	public ChatPanel(GamesManager owner, int gap) {
		this.owner = owner;
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(); // general for reuse
		c.insets = new Insets(gap, gap, 0, gap);
		c.fill = GridBagConstraints.BOTH;

		// Row 0: the transcript spans both columns and, with weighty 1, takes all extra height.
		c.gridy = 0;
		c.weighty = 1;
		c.weightx = 1;
		c.gridwidth = 2;
		WingComponent w;
		add(w = new WingScrollPane(outputPane = new WingTextPane()), c);
		outputPane.setEditable(false);
		w.setPreferredSize(new Dimension(10, 50));

		c.insets.top = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 1;
		// Row 1: the text field takes the extra width (weightx 1) and the button keeps its natural
		// width (weightx 0); the insets leave 3 pixels above the row and between field and button.
		c.insets = new Insets(3, gap, gap, 0);
		add(inputField = new WingTextField(), c);
		c.insets = new Insets(3, 3, gap, gap);
		c.weightx = 0;
		add(sendButton = new WingButton(owner.getLang().get("Send")), c);
		inputField.setVisible(false);
		sendButton.setVisible(false);
		// Enter with no modifiers is bound to the Send button, so pressing it sends like a click.
		sendButton.setShortcut('\n', 0);
		addShortcut(sendButton);
	}

	public void appendMessage(int id, String fromId, String status,
			String text, String classId, boolean bold, boolean italic) {
		String uname;
		// A null sender is shown as "Admin"; any other id is mapped to the listed player's name,
		// or kept as-is for an unlisted player.
		if (fromId == null)
			uname = "Admin";
		else
			uname = owner.getPlayerName(fromId);
		if (status != null)
			uname += " " + status;
		// The style stays null for plain messages. For bold or italic, a new font is built from
		// the pane's font, keeping its name, size, underline and antialias flags and changing only
		// the style bits; bold plus italic gives Font.BOLD | Font.ITALIC.
		Style style = null;
		if (classId != null || bold || italic) {
			style = new Style();
			if (bold || italic) {
				style.font = outputPane.getWingFont();
				int fontStyle = 0;
				if (bold)
					fontStyle |= Font.BOLD;
				if (italic)
					fontStyle |= Font.ITALIC;
				style.font = new WingFont(style.font.getFont().getName(),
						fontStyle, style.font.getFont().getSize(), style.font
								.isUnderline(), style.font.isAntialias());
			}
			// The text after the first character of classId is parsed into the RGB value used as
			// the foreground colour.
			if (classId != null) {
				style.foreground = new Color(IntegerFuns.parseInt(classId
						.substring(1), 0, 16));
			}
		}
		outputPane.append(uname + ">\n" + text + "\n", style);
		// Moving the caret to the end and scrolling to it keeps the newest message in view.
		outputPane.setCaretPosition(outputPane.length());
		outputPane.scrollToCaret();
	}

	public void wingProcessActionEvent(ActionEvent e) {
		if (e.getSource() == sendButton) {
			sendMessage();
		}
	}

	private void sendMessage() {
		String output = inputField.getText();
		// The text is echoed locally under the user's own nick, and the field is cleared before
		// the text goes to the session.
		appendMessage(0, owner.getUserName(), null,
				output, null, false, false);
		inputField.setText("");
		session.sendText(output);
	}

	public void openSession(GamesChatConnection conn, String roomId,
			boolean readonly) {
		// Each call replaces the previous handler; readonly hides the input row, and the
		// revalidation lays out the panel again for the changed visibility.
		session = new GameChatHandler(conn, roomId, this);
		inputField.setVisible(!readonly);
		sendButton.setVisible(!readonly);
		revalidateAndRepaint();
	}
}
