/*
 * Login form that ChatApplet shows. One bordered box holds the user name, an @ server combo, the
 * password, a guest checkbox, the login button and an error label; a second box holds the register
 * and lost-password buttons. The constructor flags decide which controls are enabled or visible.
 * Action and item events validate the input and call back into the applet's connect, openRegister
 * or openLostPassword, while the guest checkbox toggles the tilde prefix on the name and turns the
 * password and server controls on or off.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingCombo;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingTextField;
import com.syretec.jj.StringCodec;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

public class LoginPanel extends WingPanel {
    private WingTextField nameField;
    private WingTextField passwordField;
    private WingButton loginButton;
    private WingButton registerButton;
    private WingButton lostPasswordButton;
    private WingLabel errorLabel;
    private ChatApplet app;

    private WingCheckBox guestCheck;
    private WingCombo serverCombo;

    private WingLabel passwordLabel;
    private WingLabel atLabel;

    public LoginPanel(ChatApplet app, boolean guestAllowed, boolean shareAllowed, boolean localAuth, String serverId) {
        this.app = app;
        Container $this = this;

        Lang lang = app.getLang();

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER gives each of the two boxes its own row in this panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;

        WingPanel box = new WingPanel(new GridBagLayout());
        box.setStyleId("border1");
        $this.add(box, c);

        GridBagConstraints d = new GridBagConstraints();
        d.fill = GridBagConstraints.HORIZONTAL;
        d.insets = new Insets(10, 10, 10, 0);

        box.add(new WingLabel(lang.get("User:"), 2), d);
        d.insets = new Insets(10, 6, 10, 0);
        box.add(nameField = new WingTextField(20), d);
        d.insets = new Insets(10, 0, 10, 0);
        box.add(atLabel = new WingLabel("@"), d);
        // REMAINDER ends the first row at the server combo, and gridwidth is reset to 1 so the
        // password label starts row two.
        d.gridwidth = GridBagConstraints.REMAINDER;
        d.insets = new Insets(10, 0, 10, 10);
        box.add(serverCombo = new WingCombo(shareAllowed), d);
        d.insets = new Insets(0, 10, 10, 0);
        d.gridwidth = 1;

        box.add(passwordLabel = new WingLabel(lang.get("Password:"), 2), d);
        d.insets = new Insets(0, 6, 10, 0);

        box.add(passwordField = new WingTextField(20), d);
        passwordField.setEcho("x");
        d.gridwidth = GridBagConstraints.REMAINDER;
        d.fill = GridBagConstraints.NONE;
        d.anchor = GridBagConstraints.CENTER;

        d.insets = new Insets(0, 6, 10, 10);
        box.add(guestCheck = new WingCheckBox(lang.get("enter as guest")), d);

        d.insets = new Insets(0, 10, 10, 10);
        // Only the login button gets 30 extra pixels of width; the padding is reset so the error
        // label is not widened.
        d.ipadx = 30;
        box.add(loginButton = new WingButton(lang.get("Login")), d);
        d.ipadx = 0;
        box.add(errorLabel = new WingLabel("", 1), d);
        // Stays hidden until setErrorText receives non-null text.
        errorLabel.setVisible(false);

        GridBagConstraints e = new GridBagConstraints();
        WingPanel boxi = new WingPanel(new GridBagLayout());
        boxi.setStyleId("border1");

        $this.add(boxi, c);
        e.fill = GridBagConstraints.HORIZONTAL;
        e.anchor = GridBagConstraints.WEST;
        e.insets = new Insets(10, 10, 10, 10);
        e.gridwidth = GridBagConstraints.REMAINDER;

        boxi.add(registerButton = new WingButton(lang.get("Register new user at JWD")), e);
        e.insets = new Insets(0, 10, 10, 10);
        boxi.add(lostPasswordButton = new WingButton(lang.get("Lost JWD user password")), e);
        registerButton.setStyleId("jwd.javugame.link.bar.tool");
        lostPasswordButton.setStyleId("jwd.javugame.link.bar.tool");

        guestCheck.setEnabled(guestAllowed);
        if (localAuth) {
            // With local auth, the local server is listed ahead of the fixed host.
            serverCombo.addItem(serverId);
        }
        serverCombo.addItem("login.host.example");

        // The register and lost-password box is hidden when sharing is off or local auth is on.
        if (!shareAllowed || localAuth) {
            boxi.setVisible(false);
        }
        registerButton.setEnabled(shareAllowed);
        lostPasswordButton.setEnabled(shareAllowed);

        // Guest mode is forced only when local auth and sharing are both off. In that case the
        // checkbox is ticked and disabled whatever guestAllowed says (overriding the setting
        // above), the name is prefilled with "~" and the translated guest word, and the password
        // and server controls are disabled.
        boolean thisGuestAuth = !localAuth && !shareAllowed;
        guestCheck.setSelected(thisGuestAuth);
        guestCheck.setEnabled(!thisGuestAuth && guestAllowed);
        if (thisGuestAuth) {
            nameField.setText("~" + app.getLang().get("^5guest"));
        }
        passwordField.setEnabled(!thisGuestAuth);
        passwordLabel.setEnabled(!thisGuestAuth);
        atLabel.setEnabled(!thisGuestAuth);
        serverCombo.setEnabled(!thisGuestAuth);
    }

    public void wingProcessActionEvent(ActionEvent e) {
        Object src = e.getSource();
        boolean guest = guestCheck.isSelected();
        // Every action event, including register and lost password, rewrites the name field so its
        // tilde prefix matches the checkbox.
        String name = StringCodec.toggleTildePrefix(nameField.getText(), guest);
        nameField.setText(name);
        if (src == loginButton) {
            String pass = passwordField.getText();
            String serv = (String) serverCombo.getSelectedItem();

            Lang lang = app.getLang();

            // Checks run in order: an empty name, then a missing server for non-guests, then
            // whether the name is valid.
            if (StringFuns.isEmpty(name)) {
                setErrorText(lang.get("enter user ID"));
                return;
            }
            if (!guest && StringFuns.isEmpty(serv)) {
                setErrorText(lang.get("enter user server"));
                return;
            }

            StringBuffer outName = new StringBuffer();
            // Guests are checked with the prefix-aware variant. On failure the field shows the
            // text written to outName, and the error quotes the name as entered.
            if (!guest && StringCodec.toSafeName(name, outName) ||
                    guest && StringCodec.toSafeNameWithPrefix(name, outName)) {
                // connect receives the name as typed, not outName.
                app.connect(name, serv, guest, pass);
            } else {
                nameField.setText(outName.toString());
                setErrorText(lang.get("invalid user id ??1", name));
            }
        } else if (src == lostPasswordButton) {
            app.openLostPassword();
        } else if (src == registerButton) {
            app.openRegister();
        }
    }

    public void wingProcessItemEvent(ItemEvent e) {
        Object src = e.getSource();
        if (src == guestCheck) {
            // Toggling lowercases the name, and an empty name becomes the translated guest word
            // before the prefix is set.
            String name = nameField.getText().toLowerCase();
            if (name.length() == 0) {
                name = app.getLang().get("^5guest");
            }
            boolean guest = guestCheck.isSelected();
            name = StringCodec.toggleTildePrefix(name, guest);
            nameField.setText(name);
            passwordField.setEnabled(!guest);
            passwordLabel.setEnabled(!guest);
            atLabel.setEnabled(!guest);
            serverCombo.setEnabled(!guest);
        }
        if (src == serverCombo) {
            // Lost password is enabled only while the fixed host is selected.
            lostPasswordButton.setEnabled("login.host.example".equals(serverCombo.getSelectedItem()));
        }
    }

    /**
     * Null text hides the label; invalidate and validate lay the panel out again so it resizes
     * around the label.
     */
    public void setErrorText(String text) {
        errorLabel.setVisible(text != null);
        errorLabel.setLabel(text);
        invalidate();
        validate();
    }
}
