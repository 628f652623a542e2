/*
 * Keeps a one-choice list as parallel vectors of item keys, display texts and optional icon names,
 * plus the selected key. It is shown either as a `WingList` built on first request or as an HTML
 * select listing the items at once. `addItem` and `removeAllItems` change all three vectors and
 * any existing widget together. This keeps widget index i matched to `items.elementAt(i)` for
 * `setValue` and `setComponentValues`.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingList;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.item.LabelItem;

import java.util.Vector;

public class UiList extends UiField {
	// Value
	private String value;

	// Gui
	private WingList guiList;

	// Common
	private Vector items;
	/**
	 * Indexed in step with `items`; each entry is the text shown for the key at the same position.
	 */
	private Vector text;
	private Vector icons;

	public UiList(String formName) {
		super(formName);
		items = new Vector();
		text = new Vector();
		icons = new Vector();
	}

	public WingComponent getComponent(boolean create) {
		if ( guiList == null && create ) {
			WingList gui = new WingList();

			for ( int i=0; i<text.size(); i++ ) {
				String s = (String) text.elementAt(i);
				String icon = (String) icons.elementAt(i);

				if ( icon == null ) {
					gui.addItem(s);
				} else {
					gui.addItem(new LabelItem(s,WingSkin.getImage(icon,null,null)));
				}
			}
			// `indexOf` returns the first equal key, so with duplicate keys the first wins; null
			// is looked up as the empty string, and an unknown key gives -1.
			gui.setSelectedIndex(items.indexOf(nn(value)));
			gui.setEnabled(initialEnable);
			gui.setVisible(fixedVisible);

			guiList = gui;
		}
		return guiList;
	}

	public String getHtml() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<select class='ui_textfield' name='").append(formName)
			.append("' size='").append(items.size()).append("'>\n");
		for ( int i=0; i<items.size(); i++ ) {
			buffer.append("<option value='");
			String s = (String) items.elementAt(i);
			buffer.append(value(s));
			// Keys are compared, not descriptions; a null value marks no option as selected.
			if ( s.equals(value) ) {
				buffer.append("' SELECTED >");
			} else {
				buffer.append("'>");
			}
			buffer.append(html((String)text.elementAt(i)));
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

		if ( guiList != null ) {
			if ( icon == null ) {
				guiList.addItem(description);
			} else {
				guiList.addItem(new LabelItem(description,WingSkin.getImage(icon,null,null)));
			}
		}
	}

	public void removeAllItems() {
		items.removeAllElements();
		text.removeAllElements();
		icons.removeAllElements();

		if ( guiList != null ) {
			guiList.removeAllItems();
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
		if ( guiList != null ) {
			guiList.setSelectedIndex(items.indexOf(nn(value)));
		}
	}

	public void setComponentValues() {
		int index = guiList.getSelectedIndex();
		// A negative index (no selection) clears the value; the widget must already exist.
		value = index < 0 ? null : (String) items.elementAt(index);
	}

}
