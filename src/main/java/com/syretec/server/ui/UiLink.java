/*
 * Renders text as an HTML link that opens in a new window; it has no desktop widget and no value.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;

public class UiLink extends UiField {
	// Value
	// No value

	// Gui
	// No Gui

	// Common
	private String text;
	private String url;
	
	public UiLink() {
		super(null);
	}
	
	public void setLabel(String text) {
		this.text = text;
	}

	public void setLink(String url) {
		this.url = url;
	}

	public WingComponent getComponent(boolean create) {
		return null;
	}

	public String getHtml() {
		// Without a URL nothing is rendered, not even the text; the URL sits in a quoted
		// attribute, so it is escaped with `value()`.
		if ( url != null ) {
			return "<a target='_blank' href='" + value(url) + "'>" + html(text) + "</a>";
		}
		return "";
	}

	public void setComponentValues() {
		// Nothing to update
	}

}
