/*
 * Carries a string through an HTML form as a hidden input; there is no desktop widget, so
 * `getComponent` returns null and the value changes only through `setValue` or a post.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;

public class UiHidden extends UiField {
	// Value
	private String value;

	// Gui
	// No Gui

	public UiHidden(String formName) {
		super(formName);
	}

	public WingComponent getComponent(boolean create) {
		return null;
	}

	/**
	 * A null value is written as an empty attribute and reads back as null through `ne`.
	 */
	public String getHtml() {
		return "<input type='hidden' value='"
			+ value(value)
			+ "' name='"
			+ formName + "' />";
	}

	public String getValue() {
		return ne(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setComponentValues() {
		// No values can change here
	}
}
