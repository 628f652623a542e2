/*
 * Holds an integer that is always clamped to [min, max] and shows it either as a lazily built GUI
 * spinner or as a plain HTML text input. Every change goes through setIntValue, which clamps the
 * value and updates a spinner that already exists.
 */
package com.syretec.server.ui;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingSpinner;

/**
 * Integer spinner limited to a range.
 */
public class UiSpinner extends UiField {
    private int value;
    private WingSpinner guiSpinner;
    /**
     * cols is the character width of the longer bound, minus sign included; for example, -10..100
     * gives 3.
     */
    private final int min, max, cols;

    public UiSpinner (String formName, int _min, int _max) {
        super(formName);
        min = _min;
        max = _max;
        // The value starts at the lower bound.
        value = min;
        cols = Math.max(String.valueOf(min).length(),String.valueOf(max).length());
    }

    // gui impl.

    public WingComponent getComponent (boolean now) {
        if (guiSpinner == null && now) {
            WingSpinner spinner = new WingSpinner();
            spinner.setRange(min,max);
            spinner.setValue(value);
            spinner.setEnabled(initialEnable);
            spinner.setVisible(fixedVisible);
            guiSpinner = spinner;
        }
        return guiSpinner;
    }

    // html impl.

    public String getHtml () {
        // The HTML input is free text, so the range is enforced only when the posted text comes
        // back through setValue.
        return "<input type='text' class='ui_textfield' value='"
            +value
            +"' name='"
            +formName
            +"' size='" +cols +"'/>";
    }

    // values

    public String getValue () {
        return ""+value;
    }

    public void setValue (String text) {
        // The parsed number goes through setIntValue, so text out of range is clamped too.
        setIntValue(IntegerFuns.parseInt(text,value));
    }

    public void setComponentValues () {
        // Reads guiSpinner without a null check, so this may only be called after
        // getComponent(true) has built the spinner.
        value = guiSpinner.getValue();
    }

    // int values

    public int getIntValue () {
        return value;
    }

    public void setIntValue (int newValue) {
        // Clamping example: with min 1 and max 10, an input of 15 stores 10 and an input of -3
        // stores 1.
        if (newValue < min) newValue = min;
        if (newValue > max) newValue = max;
        value = newValue;
        if (guiSpinner != null) {
            guiSpinner.setValue(newValue);
        }
    }
}
