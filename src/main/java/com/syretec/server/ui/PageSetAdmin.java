/*
 * Admin settings page with two independent forms: one changes the admin password, the other edits
 * the admin IP and IP mask access restriction. prepareValues fills the labels and loads the stored
 * IP values, and apply handles whichever button was pressed and writes the config.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;

public class PageSetAdmin extends PageAbstract {

    /**
     * Both form buttons are registered as actions, and the two password fields are masked.
     */
    public PageSetAdmin(ServerUI ui) {
        super(ui, "stp_admin", "amp_settings");
        setContext(new UiPanel(new UiField[][] {
            {passwordPanel = new UiPanel(new UiField[][] {
                {passwordLabel = new UiLabel(), pwd1 = new UiTextField("uif_pwd1", 20) },
                {retypePasswordLabel = new UiLabel(), pwd2 = new UiTextField("uif_pwd2", 20) },
                {bPwd = new UiButton("uif_pwd") },
            }, 2, 4, 8) },
            {accessPanel = new UiPanel(new UiField[][] {
                {ipLabel = new UiLabel(), ip = new UiTextField("uif_ip", 40)},
                {ipMaskLabel = new UiLabel(), ipMaskField = new UiTextField("uif_mask", 20)},
                {bUpdate2 = new UiButton("uif_update2")}
            }, 2, 4, 8)}
        }, 0, 10, 10));

        pwd1.setPassword(true);
        pwd2.setPassword(true);
        addActionButton(bPwd);
        addActionButton(bUpdate2);
        bPwd.setAlignment(3);
        bUpdate2.setAlignment(3);
        passwordPanel.setLayout(3, 0, 2);
        accessPanel.setLayout(3, 0, 2);
    }

    public boolean hasApply() {
        return false;
    }

    /**
     * The password fields are not filled from config; only the IP and mask fields show stored
     * values.
     */
    public void prepareValues(JavuServerConfig config, Lang lang) {
        title = lang.get("Admin authorization.");
        passwordPanel.setLabel(lang.get("Admin password"));
        passwordLabel.setLabel(lang.get("Password:"));
        retypePasswordLabel.setLabel(lang.get("Re-type password:"));
        bPwd.setLabel(lang.get("Change password"));
        accessPanel.setLabel(lang.get("Admin panel access restrictions"));
        ipLabel.setLabel(lang.get("IP:"));
        ipMaskLabel.setLabel(lang.get("IP mask:"));
        bUpdate2.setLabel(lang.get("Apply"));

        ip.setValue(config.getString(ServerConfigKeys.ADMIN_IP));
        ipMaskField.setValue(config.getString(ServerConfigKeys.ADMIN_IP_MASK));
    }
    
    public String getShortTitle(Lang lang) {
        return lang.get("Admin");
    }

    @Override
    public ActionResult apply(JavuServerConfig config, Lang lang, UiButton pressed) {
        // The password is checked before anything is stored, empty first and then mismatch, so two
        // empty fields give "Empty password.". Only the TokenCodec.digestString result is saved
        // under ADMIN_KEY_A4, not the typed text.
        if (pressed == bPwd) {
            String password1 = PageAbstract.nn(pwd1.getValue());
            String password2 = PageAbstract.nn(pwd2.getValue());
            if (password1.length() == 0) {
                return new ActionResult(lang.get("Empty password."));
            }
            if (!password1.equals(password2)) {
                return new ActionResult(lang.get("Passwords don't match."));
            }
            
            config.setString(ServerConfigKeys.ADMIN_KEY_A4, TokenCodec.digestString(password1));
        }

        // The IP and mask are stored as typed, with no format check here; a successful save from
        // either form returns null.
        if (pressed == bUpdate2) {
            config.setString(ServerConfigKeys.ADMIN_IP, ip.getValue());
            config.setString(ServerConfigKeys.ADMIN_IP_MASK, ipMaskField.getValue());
        }
        return null;
    }
    
    private UiPanel passwordPanel;
    private UiLabel passwordLabel;
    private UiTextField pwd1;
    private UiLabel retypePasswordLabel;
    private UiTextField pwd2;

    private UiPanel accessPanel;

    private UiTextField ip;
    private UiTextField ipMaskField;
    private UiButton bPwd;
    private UiButton bUpdate2;

    private UiLabel ipLabel;
    private UiLabel ipMaskLabel;
}
