/*
 * Shows a labelled button either as a `WingButton` built on first request or as an HTML submit
 * input named after the form name, so a click posts that name.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingComponent;

public class UiButton extends UiField {
	private String text;
	private WingButton guiButton;

	public UiButton(String id) {
		super(id);
	}

	public void setLabel(String text) {
		this.text = text;
		if ( guiButton != null ) {
			guiButton.setLabel(text);
		}
	}

	/**
	 * Built once, on the first call with create true; later label changes reach it through
	 * `setLabel`.
	 */
	public WingComponent getComponent(boolean create) {
		if ( guiButton == null && create ) {
			guiButton = new WingButton(text);
			guiButton.setEnabled(initialEnable);
			guiButton.setVisible(fixedVisible);
		}
		return guiButton;
	}

	public String getHtml() {
		return "<input type='submit' class='ui_button' name='" + formName
				+ "' value='" + html(text) + "'"
				+ (initialEnable ? "" : " DISABLED") + " />";
	}

	/**
	 * A button holds no value to read back.
	 */
	public void setComponentValues() {
	}

}
