/*
 * Shows fixed text with an optional icon, either through a `WingLabel` built on first request or
 * as escaped HTML with an img tag. `setLabel` and `setIcon` keep the text and icon names and
 * refresh any existing widget, so they can be called before or after `getComponent`.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.item.LabelItem;

public class UiLabel extends UiField {
	// Common
	private String text;
	private String guiIcon;
	private String webIcon;

	// Gui
	private WingLabel guiLabel;

	public UiLabel() {
		super(null);
	}

	public void setLabel(String label) {
		this.text = label;
		if ( guiLabel != null ) {
			if ( guiIcon == null ) {
				guiLabel.setLabel(text);
			} else {
				// With a GUI icon, the label becomes a `LabelItem` pairing the text with an image
				// loaded through `WingSkin`.
				guiLabel.setLabel(new LabelItem(text,WingSkin.getImage(guiIcon,null,null)));
			}
		}
	}

	public void setIcon(String gui,String web) {
		this.guiIcon = gui;
		this.webIcon = web;
		// Re-applies the current text so that a new icon reaches a widget that already exists.
		setLabel(text);
	}

	public WingComponent getComponent(boolean create) {
		if ( guiLabel == null && create ) {
			guiLabel = new WingLabel();

			setLabel(text);

			guiLabel.setEnabled(initialEnable);
			guiLabel.setVisible(fixedVisible);
		}
		return guiLabel;
	}

	public String getHtml() {
		String result = "";
		if ( webIcon != null ) {
			result += "<img src='res/" + webIcon + "' />";
		}
		if ( text != null ) {
			result += html(text);
		}
		return result;
	}

	public void setComponentValues() {
	}

}
