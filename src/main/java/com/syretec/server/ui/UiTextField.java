/*
 * Holds a single line of text and shows it either as a lazily built GUI text field or as an HTML
 * input. Password mode and the text listener take effect only when the GUI field is built, so they
 * must be set before getComponent(true).
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingTextField;

import java.awt.event.TextListener;

/**
 * Text input field.
 */
public class UiTextField extends UiField {
    private final int cols;
    /**
     * In password mode the GUI field echoes "x" and the HTML input never contains the stored
     * value.
     */
    private boolean isPassword;
    private String value;
    private WingTextField guiField;
    /**
     * The listener is attached only while the GUI field is being built; setting it afterwards
     * leaves an existing field without it.
     */
    private TextListener textListener;

    public UiTextField (String formName, int _cols) {
        super(formName);
        cols = _cols;
    }

    public void setPassword (boolean _isPassword) {
        isPassword = _isPassword;
    }

    public WingComponent getComponent (boolean now) {
        if (guiField == null && now) {
            // cols is passed straight to the GUI field, just as it becomes the size attribute in
            // the HTML.
            WingTextField field = new WingTextField(cols);
            if (isPassword) {
                field.setEcho("x");
            }
            field.setText(value);
            guiField = field;
            field.setEnabled(initialEnable);
            field.setVisible(fixedVisible);
            if (textListener != null) {
                field.addTextListener(textListener);
            }
        }
        return guiField;
    }

    public String getHtml () {
        if (isPassword) {
            // The password input is always rendered with an empty value.
            return "<input type='password' class='ui_textfield' value='' name='"
                +formName
                +"' size='" +cols +"'/>";
        } else {
            return "<input type='text' class='ui_textfield' value='"
                +value(value)
                +"' name='"
                +formName
                +"' size='" +cols +"'/>";
        }
    }

    public String getValue () {
        return ne(value);
    }

    public void setValue (String newValue) {
        value = newValue;
        if (guiField != null) {
            guiField.setText(value);
        }
    }

    public void setComponentValues () {
        // Reads guiField without a null check, so the field must already have been built.
        value = guiField.getText();
    }

    public void setTextListener (TextListener textListener) {
        // Has an effect only when called before getComponent(true) builds the field.
        this.textListener = textListener;
    }
}
