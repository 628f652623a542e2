/*
 * Holds a 32-bit colour shown as "#" plus 8 hex digits, in a lazily built GUI text field whose
 * background takes that colour, or in an HTML input tinted with the colour. Every change goes
 * through setIntValue, which refreshes the text and the background of a field that already exists.
 */
package com.syretec.server.ui;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.code.CodeUrl;
import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingTextField;
import com.syretec.javux.wings.WingToolkit;

/**
 * A text field that also displays the selected value as a color.
 * Format string is "#" followed by 8 hex digits.
 */
public class UixColorField extends UiField {
    /**
     * All 32 bits are kept and printed, but only the low 24 set the tint in HTML.
     */
    private int value;
    private WingTextField guiField;

    public UixColorField (String formName) {
        super(formName);
    }

    public WingComponent getComponent (boolean now) {
        if (guiField == null && now) {
            guiField = new WingTextField(9);
            // Fills in the new field's text and background from the stored value.
            setIntValue(value);
            guiField.setEnabled(initialEnable);
            guiField.setVisible(fixedVisible);
        }
        return guiField;
    }

    public String getHtml () {
        String scolor = "#" +CodeUrl.toHexString(value &0xffffff,6);
        return "<input type='text' class='ui_textfield' value='"
            +getValue()
            +"' name='"
            +formName
            +"' size='9'"
            +" style='background-color:" +scolor +"' />";
    }

    public String getValue () {
        return "#" +CodeUrl.toHexString(value,8);
    }

    public void setValue (String text) {
        // The leading "#" is optional; the rest is parsed as hex.
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        setIntValue(IntegerFuns.parseInt(text,value,16));
    }

    public int getIntValue () {
        return value;
    }

    protected void setIntValue (int newValue) {
        value = newValue;
        if (guiField != null) {
            guiField.setText(getValue());
            Style st = new Style();
            st.state = 0xffffffbf;
            st.background = WingToolkit.the().createColor(newValue);
            guiField.setTopStyle(st);
        }
    }

    public void setComponentValues () {
        // Sends the edited text back through hex parsing; this needs the field to be built
        // already, since guiField is not checked for null.
        setValue(guiField.getText());
    }
}
