package com.syretec.javux.wings;

import java.util.Vector;

/**
 * Radio buttons of which at most one is selected.
 */
public class RadioGroup
{
	private Vector boxes=new Vector();

	public void add(WingCheckBox box)
	{
		boxes.addElement(box);
		box.group=this;
		if (box.isSelected()) select(box);
	}

	/**
	 * Deselects the others; fires no event.
	 */
	void select(WingCheckBox box)
	{
		for (int i=0; i<boxes.size(); i++) {
			WingCheckBox b=(WingCheckBox)boxes.elementAt(i);
			if (b!=box && b.isSelected()) b.setSelected(false);
		}
	}
}
