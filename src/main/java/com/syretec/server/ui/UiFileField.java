/*
 * Holds a path, or for uploads the bytes of a chosen file. On the desktop, a button opens a
 * `WingFileDialog`; the chosen path becomes the value and, when `isUpload` is set, the file is
 * read from disk into `uploadBytes`. In the browser the field is a text input, or a file input
 * whose posted bytes come from the files map. The button label must be set before
 * `getComponent(true)`, or afterwards through `setButtonTitle`. The dialog title and filters are
 * read each time the dialog opens.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingTextField;
import com.syretec.javux.wings.extra.WingFileDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// This combines a text field and a button that opens a file chooser.
// In the browser it is a plain text or file input.
public class UiFileField extends UiField implements ActionListener {
	// Properties
	private final boolean isFile;// for file chooser
	private final boolean isUpload; // for web upload
	private final boolean existing;
	private final int cols;
	/**
	 * `buttonLabel` is read when the panel is built, and `dialogLabel` each time the dialog opens.
	 */
	private String buttonLabel;
	private String dialogLabel;

	// Value
	private String value;
	/**
	 * Filled only for uploads, from the posted files map or from the file read after choosing.
	 */
	private byte[] uploadBytes;

	// Gui
	private WingPanel guiPanel;
	private WingTextField guiField;
	private WingButton guiButton;

	// Common
	private Object[][] filters;

	/**
	 * isFile selects a file rather than a directory chooser; isUpload uploads the file bytes;
	 * existing requires the chosen path to exist.
	 */
	public UiFileField(String id, int cols,
			boolean isFile,boolean isUpload, boolean existing) {
		super(id);
		this.cols = cols;
		this.isFile = isFile;
		this.isUpload = isUpload;
		this.existing = existing;
	}

	public WingComponent getComponent(boolean create) {
		if ( guiPanel == null && create ) {
			// The text field fills the centre with the button to its east; the panel is what gets
			// returned, and this object listens for the button's clicks.
			WingPanel gui = new WingPanel(new BorderLayout());
			WingTextField wingField = new WingTextField(cols);
			wingField.setText(value);
			gui.add(wingField, BorderLayout.CENTER);
			WingButton wingButton = new WingButton(buttonLabel);
			gui.add(wingButton, BorderLayout.EAST);
			wingButton.addActionListener(this);

			guiField = wingField;
			guiButton = wingButton;
			guiPanel = gui;

			guiField.setEnabled(initialEnable);
			guiButton.setEnabled(initialEnable);
			guiField.setVisible(fixedVisible);
			guiButton.setVisible(fixedVisible);
		}
		return guiPanel;
	}

	public String getHtml() {
		if ( isUpload ) {
			return "<input type='file' class='ui_textfield' value='"
					+ value(value)+ "' name='" + formName+ "' size='" + cols + "'/>";
		}
		return "<input type='text' class='ui_textfield' value='" + value(value)
		+ "' name='" + formName + "' size='" + cols + "'/>";

	}

	public void setHtmlValues(SortMap values,SortMap files) {
		if ( isUpload ) {
			if ( files != null ) {
				// For uploads the path is not taken from the values map, and a null files map
				// keeps the previous bytes.
				uploadBytes = (byte[]) files.get(formName);
			}
		} else {
			super.setHtmlValues(values,files);
		}
	}

	public String getValue() {
		return ne(value);
	}

	public void setValue(String value) {
		this.value = value;
		if ( guiField != null ) {
			guiField.setText(value);
		}
	}

	/**
	 * Switches the text field and the button themselves rather than the panel and, like the base
	 * version, leaves `initialEnable` unchanged.
	 */
	public void setDynmicEnable(boolean enable) {
		if ( guiField != null ) {
			guiField.setEnabled(enable);
		}
		if ( guiButton != null ) {
			guiButton.setEnabled(enable);
		}
	}

	public void setComponentValues() {
		// Reads the text field, so `getComponent(true)` must have run first.
		value = guiField.getText();
	}

	public void setDialogTitle(String title) {
		this.dialogLabel = title;
	}

	public void setButtonTitle(String title) {
		this.buttonLabel = title;
		if ( guiButton != null ) {
			guiButton.setLabel(title);
		}
	}

	public void setFilters(Object[][] filters) {
		this.filters = filters;
	}

	public void actionPerformed(ActionEvent e) {
		// Only clicks from this field's own button open the dialog.
		if ( e.getSource() == guiButton ) {
			// Choose file/dir: 1 = file, 2 = directory, 4 = must exist
			Frame parent = guiButton.getParentFrame();
			WingFileDialog dlg = new WingFileDialog(parent);
			// The flags combine 1 or 2 with 4, e.g. an existing file gives 1 | 4 = 5 and a
			// directory that may be new gives 2.
			int flags = isFile ? 1 : 2;
			if ( existing ) {
				flags |= 4;
			}
			// The dialog starts at the current path; if `showDialog` returns false, nothing
			// changes.
			dlg.setPath(value);
			if ( dlg.showDialog(parent, flags, filters, dialogLabel) ) {
				// `setValue` updates both the stored path and the text field, and the read below
				// uses this new path.
				setValue(dlg.getPath());
				if ( isUpload ) {
					byte[] bytes = null;
					try {
						File f = new File(value);
						FileInputStream in = new FileInputStream(value);
						// long -> int
						bytes = new byte[(int) f.length()];
						in.read(bytes);
						in.close();
					} catch ( IOException x ) {
					}
					// Any IOException leaves bytes null, so the stored upload becomes null.
					uploadBytes = bytes;
				}
			}
		}
	}

	// Special functions

	public byte[] getBytes() {
		// Null if nothing was uploaded or the last read failed.
		return uploadBytes;
	}

	public void setBytes(byte[] bytes) {
		this.uploadBytes = bytes;
	}
}
