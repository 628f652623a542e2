/*
 * Tracks the single selected check box among the boxes registered with a group and unchecks the
 * others when the selection moves; it also hands out one shared GUI RadioGroup. Boxes call
 * addCheckBox when they join and setSelected when their state changes.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.RadioGroup;

import java.util.Vector;

/**
 * Used for groups of check boxes, where only one checkbox can be
 * selected at a time.
 */
public class UiRadioGroup {
    private Vector items = new Vector();
    private UiCheckBox selected;
    protected final String name;
    private RadioGroup guiGroup;

    public UiRadioGroup (String _name) {
        name = _name;
    }

    /**
     * The first box added in the checked state becomes the selection; any later box that arrives
     * checked is unchecked.
     */
    protected void addCheckBox (UiCheckBox check) {
        items.addElement(check);
        if (check.getBooleanValue()) {
            if (selected == null) {
                selected = check;
            } else {
                check.setBooleanValue(false);
            }
        }
    }

    /**
     * Selecting a box unchecks the one selected before it; deselecting clears the selection only
     * if this box held it.
     */
    protected void setSelected (UiCheckBox check, boolean _selected) {
        UiCheckBox prevSelection = selected;
        if (_selected) {
            selected = check;
            if (prevSelection != null && prevSelection != check) {
                prevSelection.setBooleanValue(false);
            }
        } else if (selected == check) {
            selected = null;
        }
    }

    // gui impl.

    protected RadioGroup getComponent () {
        if (guiGroup == null) {
            guiGroup = new RadioGroup();
        }
        return guiGroup;
    }

    /**
     * Gives the box's position in the order it was added, or -1 if it was never added.
     */
    protected int indexOf (UiCheckBox box) {
        return items.indexOf(box);
    }
}
