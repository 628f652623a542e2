/*
 * Asks for the server admin password twice and stores `TokenCodec.digestString` of it, not the
 * password itself, under `ADMIN_KEY_A4` in the server config. The page is enabled only while that
 * key is unset. `prepareValues` fills the title, description and labels through `Lang`. `apply`
 * checks the two entries and returns null on success or an `ActionResult` holding the error text.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;

public class PageWizAdmin extends PageAbstract {
	private UiTextField password;
	private UiTextField passwordRetype;
	private UiLabel passwordLabel;
	private UiLabel retypeLabel;

	public PageWizAdmin(ServerUI ui) {
		super(ui, "cwp_admin");

		// A two-row grid, each row a label followed by a 20-column field; the labels stay blank
		// until `prepareValues` sets their text.
		UiField[][] fields = { { passwordLabel = new UiLabel(), password = new UiTextField("cwf_pwd1", 20) },
			{ retypeLabel = new UiLabel(),passwordRetype = new UiTextField("cwf_pwd2", 20) }, };

		password.setPassword(true);
		passwordRetype.setPassword(true);
		setContext(new UiPanel(fields));
	}

	public boolean isEnabled() {
		// Once `apply` has stored the key, this turns false, so the page is offered only until a
		// password exists.
		return (ui.getJavuServer().getConfig().getString(ServerConfigKeys.ADMIN_KEY_A4) == null);
	}

	public void prepareValues(JavuServerConfig config,Lang lang) {
		title = lang.get("Server admin password.");
		description = lang.get("Set admin password for your server.");
		passwordLabel.setLabel(lang.get("Password:"));
		retypeLabel.setLabel(lang.get("Re-type password:"));
	}

	public ActionResult apply(JavuServerConfig config,Lang lang, UiButton button) {
		// Validate
		String pwd1 = password.getValue();
		String pwd2 = passwordRetype.getValue();

		if ( pwd1 == null ) {
			return new ActionResult(lang.get("Empty password."));
		}

		if ( ! pwd1.equals(pwd2) ) {
			return new ActionResult(lang.get("Passwords don't match."));
		}

		// Accept
		ui.getJavuServer().getConfig().setString(ServerConfigKeys.ADMIN_KEY_A4,TokenCodec.digestString(pwd1));

		// Null here means the input was accepted.
		return null;
	}
}
