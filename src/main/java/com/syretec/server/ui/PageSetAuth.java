/*
 * User authorization page with three checkboxes (guests, local users, JWD user sharing) that
 * mirror three JjtpConfigKeys values. prepareValues loads each box from config as a string, and
 * apply writes all three back.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

public class PageSetAuth extends PageAbstract {

    public PageSetAuth(ServerUI ui) {
        super(ui, "stp_auth", "stp_jwd");
        UiField authPanel;
        setContext(new UiPanel(new UiField[][] {
            {authPanel = new UiPanel (new UiField[][] {
                {cbGuests = new UiCheckBox("uif_guests")},
                {cbAuthLocal = new UiCheckBox("uif_local")},
                {cbAuthShare = new UiCheckBox("uif_share")},
            }, 1, 4, 8)}
        }, 0, 10, 8));
        authPanel.setLayout(3, 2, 2);
    }

    public String getShortTitle(Lang lang) {
        return lang.get("User authorization");
    }

    /**
     * Checkbox state moves through config as strings via setValue and getValue, so the stored form
     * is whatever the checkbox produces.
     */
    public void prepareValues(JavuServerConfig config, Lang lang) {
        title = lang.get("Games & chat user authorization");
        description = lang.get("JWD user sharing allows users of other sites registered in JWD\n" +
                "to access your games & chat page\n and users of this page to access other games & chat sites.");

        cbAuthShare.setLabel(lang.get("Enable JWD user sharing"));
        cbGuests.setLabel(lang.get("Enable guests"));
        cbAuthLocal.setLabel(lang.get("Enable local user system"));

        cbAuthShare.setValue(config.getString(JjtpConfigKeys.jwdAuthShare));
        cbGuests.setValue(config.getString(JjtpConfigKeys.jwdAuthGuests));
        cbAuthLocal.setValue(config.getString(JjtpConfigKeys.jwdAuthLocal));
    }

    /**
     * Writes all three checkbox values regardless of which button was pressed, and returns null.
     */
    public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button) {
        config.setString(JjtpConfigKeys.jwdAuthShare, cbAuthShare.getValue());
        config.setString(JjtpConfigKeys.jwdAuthGuests, cbGuests.getValue());
        config.setString(JjtpConfigKeys.jwdAuthLocal, cbAuthLocal.getValue());
        return null;
    }

    private UiCheckBox cbAuthShare;
    private UiCheckBox cbGuests;
    private UiCheckBox cbAuthLocal;
}
