/*
 * Lets the desktop GUI and the web form show different fields in one slot: component calls go to
 * `forGui`, and HTML and posted-value calls go to `forWeb`. A null side yields null or does
 * nothing.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingComponent;

// Use different components for Gui and Web
public class UiAlternative extends UiField {
	private final UiField forGui;
	private final UiField forWeb;

	public UiAlternative(UiField forGui,UiField forWeb) {
		// Has no form name of its own; the wrapped fields keep theirs.
		super(null);
		this.forGui = forGui;
		this.forWeb = forWeb;
	}

	public WingComponent getComponent(boolean create) {
		return (forGui == null) ? null : forGui.getComponent(create);
	}

	public String getHtml() {
		return (forWeb == null) ? null : forWeb.getHtml();
	}

	public void setComponentValues() {
		if ( forGui != null ) {
			forGui.setComponentValues();
		}
	}

	public void setHtmlValues(SortMap values,SortMap files) {
		if ( forWeb != null ) {
			forWeb.setHtmlValues(values,files);
		}
	}
}
