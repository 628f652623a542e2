package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import com.syretec.javux.wings.text.ImageNode;

/**
 * Multi-line text with styled runs and inline images (ImageNode), wrapped at the width. The
 * editing is a JDK text pane inside, drawn over this component's style; its key events reach
 * this component's key listeners first. An image stands for its text in getText and length.
 */
public class WingTextPane extends WingComponent implements Scrollable
{
	protected JTextPane pane;
	/** Overlay style (font and colours of the input) for the states in its state bits. */
	protected Style topStyle;

	public WingTextPane()
	{
		setLayout(new BorderLayout());
		pane=new JTextPane();
		pane.setOpaque(false);
		pane.addKeyListener(new WingTextField.KeyForward(this));
		add(pane, BorderLayout.CENTER);
		applyStyle();
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	/**
	 * Appends text in the style st (its font and foreground; null for the pane's own).
	 */
	public void append(String text, Style st)
	{
		insert(length(), text, attributes(st));
	}

	public void append(ImageNode node)
	{
		insert(length(), node.getText(), attributes(node));
	}

	/**
	 * Puts the image in place of the selection, or at the caret.
	 */
	public void replaceSelection(ImageNode node)
	{
		int p0=pane.getSelectionStart(), p1=pane.getSelectionEnd();
		try {
			if (p1>p0) pane.getDocument().remove(p0, p1-p0);
		}
		catch (BadLocationException e) {
		}
		insert(p0, node.getText(), attributes(node));
		pane.setCaretPosition(p0+node.getText().length());
	}

	private void insert(int pos, String text, SimpleAttributeSet a)
	{
		try {
			pane.getDocument().insertString(pos, text, a);
		}
		catch (BadLocationException e) {
		}
	}

	private SimpleAttributeSet attributes(Style st)
	{
		SimpleAttributeSet a=new SimpleAttributeSet();
		if (st==null) return a;
		if (st.font!=null) {
			Font f=st.font.getFont();
			StyleConstants.setFontFamily(a, f.getFamily());
			StyleConstants.setFontSize(a, f.getSize());
			StyleConstants.setBold(a, f.isBold());
			StyleConstants.setItalic(a, f.isItalic());
			StyleConstants.setUnderline(a, st.font.isUnderline());
		}
		if (st.foreground!=null) StyleConstants.setForeground(a, st.foreground);
		return a;
	}

	private SimpleAttributeSet attributes(final ImageNode node)
	{
		SimpleAttributeSet a=attributes(node.style);
		if (node.image!=null) StyleConstants.setIcon(a, new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				node.image.drawImage(g, x, y, c);
			}

			public int getIconWidth()
			{
				return node.image.getWidth();
			}

			public int getIconHeight()
			{
				return node.image.getHeight();
			}
		});
		return a;
	}

	public String getText()
	{
		return pane.getText();
	}

	public void setText(String text)
	{
		Document doc=pane.getDocument();
		try {
			doc.remove(0, doc.getLength());
		}
		catch (BadLocationException e) {
		}
		if (text!=null) insert(0, text, new SimpleAttributeSet());
	}

	public int length()
	{
		return pane.getDocument().getLength();
	}

	public void setCaretPosition(int pos)
	{
		pane.setCaretPosition(pos);
	}

	/**
	 * Scrolls the enclosing scroll pane to the caret, once the new text is laid out.
	 */
	public void scrollToCaret()
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				try {
					Rectangle r=pane.modelToView(pane.getCaretPosition());
					if (r!=null) pane.scrollRectToVisible(r);
				}
				catch (BadLocationException e) {
				}
			}
		});
	}

	public void setEditable(boolean b)
	{
		pane.setEditable(b);
	}

	public void setTopStyle(Style st)
	{
		topStyle=st;
		applyStyle();
		repaint();
	}

	public void loadSkin()
	{
		super.loadSkin();
		if (pane!=null) applyStyle();
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		pane.setEnabled(b);
		applyStyle();
	}

	public void requestFocus()
	{
		pane.requestFocus();
	}

	public Insets getInsets()
	{
		return getStyle().border!=null ? new Insets(1, 1, 1, 1) : new Insets(0, 0, 0, 0);
	}

	protected Style getEffectiveStyle()
	{
		return WingTextField.overlay(getStyle(), topStyle, isEnabled());
	}

	/**
	 * The effective style is the pane's own: text appended without a style and typed text use it.
	 */
	private void applyStyle()
	{
		Style st=getEffectiveStyle();
		WingTextField.applyStyle(pane, st);
		StyleConstants.setUnderline(pane.getStyle(StyleContext.DEFAULT_STYLE), st.font.isUnderline());
	}

	protected void wingPaintBackground(Graphics g)
	{
		WingToolkit.drawBackground(g, 0, 0, getWidth(), getHeight(), getEffectiveStyle(), this);
	}

	// ---- Scrollable: in a scroll pane the text wraps at the visible width

	/**
	 * In a scroll pane the text asks for at most 5 lines.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		Dimension d=getPreferredSize();
		d.height=Math.min(d.height, 5*getStyle().font.getHeight());
		return d;
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
	{
		return getStyle().font.getHeight();
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
	{
		return orientation==javax.swing.SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		Container p=getParent();
		return p instanceof JViewport && p.getHeight()>getPreferredSize().height;
	}
}
