/*
 * Base for form fields that can appear either as a desktop Wing component or as an HTML fragment
 * carrying the same value. A subclass builds its widget on request through `getComponent(true)`,
 * writes markup with `getHtml`, takes posted data in `setHtmlValues`, and pulls edits back from
 * its widget with `setComponentValues`. The enable and visibility settings kept here are applied
 * when a widget is built, or at once if it already exists. The static helpers guard against null
 * and escape text for HTML.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingComponent;

import java.awt.Component;

public abstract class UiField implements UiConst {
	// Quick static methods
	public static String nn(String text) {
		return ( text == null ) ? "" : text;
	}

	/**
	 * Maps both null and empty to null, e.g. `ne("")` is null and `ne("a")` is "a".
	 */
	public static String ne(String text) {
		return ( text == null || text.length() == 0 ) ? null : text;
	}

	/**
	 * For element text: also turns each newline into a <br> tag, e.g. "a<b\n" becomes
	 * "a&lt;b<br>\r\n".
	 */
	public static String html(String text) {
		String safe = nn(text);
		StringBuffer buffer = new StringBuffer();
		for ( int i=0; i<safe.length(); i++ ) {
			char ch = safe.charAt(i);
			if ( ch == '\n' ) {
				buffer.append("<br>\r\n");
			} else if ( ch == '&' ) {
				buffer.append("&amp;");
			} else if ( ch == '"' ) {
				buffer.append("&quot;");
			} else if ( ch == '\'' ) {
				buffer.append("&#039;");
			} else if ( ch == '<' ) {
				buffer.append("&lt;");
			} else if ( ch == '>' ) {
				buffer.append("&gt;");
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * For single-quoted attribute values: the same escaping as `html()`, except that newlines stay
	 * as they are, e.g. "it's" becomes "it&#039;s".
	 */
	public static String value(String htmlValue) {
		String safe = nn(htmlValue);
		StringBuffer buffer = new StringBuffer();
		for ( int i=0; i<safe.length(); i++ ) {
			char ch = safe.charAt(i);
			if ( ch == '\'' ) {
				buffer.append("&#039;");
			} else if ( ch == '&' ) {
				buffer.append("&amp;");
			} else if ( ch == '"' ) {
				buffer.append("&quot;");
			} else if ( ch == '<' ) {
				buffer.append("&lt;");
			} else if ( ch == '>' ) {
				buffer.append("&gt;");
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	// name of the html form field
	protected final String formName;

	// how it is laid out in its cell
	protected int alignment;
	protected int fill;
	protected int fillWeight;
	// if it does not need to be visible at all
	protected boolean fixedVisible;
	// initially enabled ?
	protected boolean initialEnable;

	/**
	 * The name may be null for display-only fields, which then take nothing from a post in
	 * `setHtmlValues`.
	 */
	public UiField(String name) {
		// Alignment, fill and weight all start at `DEFAULT` (0); fields start visible and enabled.
		this.alignment = UiConst.DEFAULT;
		this.fill = UiConst.DEFAULT;
		this.fillWeight = UiConst.DEFAULT;
		this.fixedVisible = true;
		this.initialEnable = true;
		formName = name;
	}

	public void setAlignment(int align) {
		this.alignment = align;
	}

	public void setFillWeight(int weight) {
		this.fillWeight = weight;
	}

	public void setFill(int fill) {
		this.fill = fill;
	}

	public void setLayout(int align,int weight,int fill) {
		this.alignment = align;
		this.fillWeight = weight;
		this.fill = fill;
	}

	public String getId() {
		return formName;
	}

	public abstract WingComponent getComponent(boolean create);
	public abstract String getHtml();
	public String getValue() { return null; }
	public void setValue(String value) {}

	/**
	 * A missing entry leaves the current value unchanged, so a field absent from a post keeps what
	 * it had.
	 */
	public void setHtmlValues(SortMap postVars,SortMap files) {
		if ( formName != null ) {
			String v = (String) postVars.get(formName);
			if ( v != null ) {
				setValue(v);
			}
		}
	}

	public abstract void setComponentValues();

	public void setInitialEnable(boolean enable) {
		this.initialEnable = enable;
		// With false, `getComponent` returns only a widget that already exists, so the flag takes
		// effect now if one is built and otherwise when it is created.
		WingComponent comp = getComponent(false);
		if ( comp != null ) {
			comp.setEnabled(enable);
		}
	}

	/**
	 * Unlike `setInitialEnable`, this does not record the state, so a widget built later still
	 * starts from `initialEnable`.
	 */
	public void setDynmicEnable(boolean enable) {
		WingComponent comp = getComponent(false);
		if ( comp != null ) {
			comp.setEnabled(enable);
		}
	}

	public boolean isFixedVisible() {
		return fixedVisible;
	}

	public void setFixedVisible(boolean visible) {
		this.fixedVisible = visible;
		// Also hides or shows an existing widget; a field built later reads `fixedVisible` when
		// created.
		Component c = getComponent(false);
		if ( c != null ) {
			c.setVisible(visible);
		}
	}
}
