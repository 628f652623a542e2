/*
 * Models a check box, or one radio button of a `UiRadioGroup`, holding a boolean that is kept in
 * step with its GUI widget and exchanged with HTML forms. A grouped box takes the group's name as
 * its form name and registers itself with the group when constructed. It then reports each
 * selection change to the group through `setBooleanValue`. In HTML, its radio value is its index
 * in the group.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingComponent;

public class UiCheckBox extends UiField {
	// Value
	private boolean value;

	// Gui
	private WingCheckBox guiCheckBox;

	// Common
	private String text;

	// Add-ons
	private final UiRadioGroup group;

	public UiCheckBox(String formName) {
		super(formName);
		this.group = null;
	}

	/**
	 * `group` must be non-null; its name becomes the form name shared by all boxes of that group.
	 */
	public UiCheckBox(UiRadioGroup group) {
		super(group.name);
		this.group = group;
		group.addCheckBox(this);
	}

	public void setLabel(String text) {
		this.text = text;
		if ( guiCheckBox != null ) {
			guiCheckBox.setLabel(text);
		}
	}

	public WingComponent getComponent(boolean create) {
		if ( guiCheckBox == null && create ) {
			// style 2 for a plain check box, 3 for a radio button
			WingCheckBox wingCheckBox = new WingCheckBox(
					(group == null) ? 2 : 3);

			wingCheckBox.setLabel(text);
			wingCheckBox.setSelected(value);

			if ( group != null ) {
				// The radio widget is also placed in the group's component before being returned.
				group.getComponent().add(wingCheckBox);
			}

			wingCheckBox.setEnabled(initialEnable);
			wingCheckBox.setVisible(fixedVisible);

			guiCheckBox = wingCheckBox;
		}
		return guiCheckBox;
	}

	public String getHtml() {
		StringBuffer buffer = new StringBuffer();
		if ( group == null ) {
			buffer.append("<input type='checkbox' name='").append(formName)
				.append("' value='1' ");
			if ( value ) {
				buffer.append("CHECKED ");
			}
			buffer.append("/>");
		} else {
			// The option value is this box's group index, which `setHtmlValues` later compares
			// against the posted value.
			buffer.append("<input type='radio' name='").append(formName).append("' value='")
				.append(group.indexOf(this))
				.append("' ");
			if ( value ) {
				buffer.append("CHECKED ");
			}
			buffer.append("/>");
		}
		buffer.append(html(text));
		return buffer.toString();
	}

	public void setHtmlValues(SortMap values,SortMap files) {
		if ( group == null ) {
			// This overrides the base class, so a missing entry is not ignored: null goes to
			// `setValue` and becomes false.
			setValue((String) values.get(formName));
		} else {
			String compare = "" + group.indexOf(this);
			// Only the box whose index string equals the posted radio value becomes true; the
			// others are set false.
			setBooleanValue(compare.equals(values.get(formName)));
		}
	}

	public String getValue() {
		return value ? "1" : "0";
	}

	public void setValue(String value) {
		setBooleanValue("1".equals(value));
	}

	public void setComponentValues() {
		// Reads the widget directly, so `getComponent(true)` must have run first.
		value = guiCheckBox.isSelected();
	}

	public boolean getBooleanValue() {
		return value;
	}

	public void setBooleanValue(boolean set) {
		this.value = set;
		if ( group != null ) {
			group.setSelected(this,set);
		}
		if ( guiCheckBox != null ) {
			guiCheckBox.setSelected(set);
		}
	}
}
