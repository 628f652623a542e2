/*
 * Keeps a one-choice drop-down as three parallel vectors (item keys, display texts and optional
 * icon names) plus the selected key. It is shown either as a `WingCombo` built on first request or
 * as an HTML select of size 1. Items added after the widget exists are appended to it too.
 * `setValue` and `setComponentValues` convert between the key and the widget's selected index, so
 * the vectors' order must match the widget's item order.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingCombo;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.item.LabelItem;

import java.util.Vector;

public class UiCombo extends UiField {
	// Value
	private String value;

	// Gui
	private WingCombo guiCombo;

	// Common
	private Vector items;
	/**
	 * Indexed in step with `items`; `addItem` and `removeAllItems` change all three vectors
	 * together.
	 */
	private Vector text;
	private Vector icons;

	public UiCombo(String formName) {
		super(formName);
		items = new Vector();
		text = new Vector();
		icons = new Vector();
	}

	public WingComponent getComponent(boolean create) {
		if ( guiCombo == null && create ) {
			WingCombo gui = new WingCombo();

			for ( int i=0; i<text.size(); i++ ) {
				String s = (String) text.elementAt(i);
				String icon = (String) icons.elementAt(i);

				if ( icon == null ) {
					gui.addItem(s);
				} else {
					gui.addItem(new LabelItem(s,WingSkin.getImage(icon,null,null)));
				}
			}

			// A null value is looked up as the empty string, and a key not in the list gives -1.
			gui.setSelectedIndex(items.indexOf(nn(value)));
			gui.setEnabled(initialEnable);
			gui.setVisible(fixedVisible);

			guiCombo = gui;
		}
		return guiCombo;
	}

	public String getHtml() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<select class='ui_textfield' name='").append(formName).append("' size='1'>\n");
		for ( int i=0; i<items.size(); i++ ) {
			buffer.append("<option value='");
			String s = (String) items.elementAt(i);
			// The key goes into the option value, escaped by `value()`; the description is shown
			// through `html()`.
			buffer.append(value(s));
			// With a null value no option is marked selected.
			if ( s.equals(value) ) {
				buffer.append("' SELECTED >");
			} else {
				buffer.append("'>");
			}
			buffer.append(html((String) text.elementAt(i)));
			buffer.append("\n");
		}
		buffer.append("</select>\n");
		return buffer.toString();
	}

	public void addItem(String item,String description) {
		addItem(item,description,null);
	}

	public void addItem(String item,String description,String icon) {
		items.addElement(item);
		text.addElement(description);
		icons.addElement(icon);

		if ( guiCombo != null ) {
			if ( icon == null ) {
				guiCombo.addItem(description);
			} else {
				guiCombo.addItem(new LabelItem(description,WingSkin.getImage(icon,null,null)));
			}
		}
	}

	public void removeAllItems() {
		items.removeAllElements();
		text.removeAllElements();
		icons.removeAllElements();
		if ( guiCombo != null ) {
			guiCombo.removeAllItems();
		}
	}

	/**
	 * Both null and empty read as null.
	 */
	public String getValue() {
		return ne(value);
	}

	public void setValue(String value) {
		this.value = value;
		if ( guiCombo != null ) {
			guiCombo.setSelectedIndex(items.indexOf(nn(value)));
		}
	}

	public void setComponentValues() {
		// Needs the widget; index -1 (no selection) clears the value.
		int index = guiCombo.getSelectedIndex();
		if ( index != -1 ) {
			value = (String) items.elementAt(index);
		} else {
			value = null;
		}
	}

}
