package com.syretec.javux.wings;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * One-line text input. The editing is a JDK text field inside, drawn over this component's
 * style; its key events reach this component's key listeners first, and every change of the
 * text fires a TextEvent from this component.
 */
public class WingTextField extends WingComponent implements DocumentListener
{
	protected JTextField field;
	/** Overlay style (e.g. a colour sample as background) for the states in its state bits. */
	protected Style topStyle;
	private transient TextListener textListener;

	public WingTextField()
	{
		this(0);
	}

	public WingTextField(int columns)
	{
		setLayout(new BorderLayout());
		setField(new JTextField(columns));
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	protected void setField(JTextField f)
	{
		if (field!=null) {
			f.setText(field.getText());
			field.getDocument().removeDocumentListener(this);
			remove(field);
		}
		field=f;
		f.setOpaque(false);
		f.setEnabled(isEnabled());
		f.getDocument().addDocumentListener(this);
		f.addKeyListener(new KeyForward(this));
		add(f, BorderLayout.CENTER);
		applyStyle(field, getEffectiveStyle());
	}

	/**
	 * Shows every typed character as the first character of echo (a password field).
	 */
	public void setEcho(String echo)
	{
		JPasswordField pf=new JPasswordField(field.getColumns());
		pf.setEchoChar(echo.charAt(0));
		setField(pf);
	}

	public String getText()
	{
		return field.getText();
	}

	public void setText(String text)
	{
		field.setText(text!=null ? text : "");
	}

	public void setTopStyle(Style st)
	{
		topStyle=st;
		applyStyle(field, getEffectiveStyle());
		repaint();
	}

	public void loadSkin()
	{
		super.loadSkin();
		if (field!=null) applyStyle(field, getEffectiveStyle());
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		field.setEnabled(b);
		applyStyle(field, getEffectiveStyle());
		repaint();
	}

	public void requestFocus()
	{
		field.requestFocus();
	}

	/**
	 * Never narrower than its columns, as the other widgets never go below their preferred size.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Insets getInsets()
	{
		Style st=getStyle();
		return st.border!=null ? new Insets(1, 1, 1, 1) : new Insets(0, 0, 0, 0);
	}

	/**
	 * The style with the top style laid over it, when the top style applies to the current state.
	 */
	protected Style getEffectiveStyle()
	{
		return overlay(getStyle(), topStyle, isEnabled());
	}

	static Style overlay(Style st, Style top, boolean enabled)
	{
		if (top==null || (top.state & (enabled ? Style.NORMAL : Style.DISABLED))==0) return st;
		Style s=new Style();
		s.copyFrom(st);
		s.mergeFrom(top);
		return s;
	}

	protected void wingPaintBackground(Graphics g)
	{
		WingToolkit.drawBackground(g, 0, 0, getWidth(), getHeight(), getEffectiveStyle(), this);
	}

	/**
	 * Font, colours and margin of st onto the text component c.
	 */
	static void applyStyle(JTextComponent c, Style st)
	{
		c.setFont(st.font.getFont());
		if (st.foreground!=null) {
			c.setForeground(st.foreground);
			c.setCaretColor(st.foreground);
		}
		if (st.margin!=null) c.setBorder(BorderFactory.createEmptyBorder(st.margin.top, st.margin.left, st.margin.bottom, st.margin.right));
	}

	// ---- text listeners

	public synchronized void addTextListener(TextListener l)
	{
		textListener=AWTEventMulticaster.add(textListener, l);
	}

	protected void fireTextChanged()
	{
		TextListener l=textListener;
		if (l!=null) l.textValueChanged(new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED));
	}

	public void insertUpdate(DocumentEvent e)
	{
		fireTextChanged();
	}

	public void removeUpdate(DocumentEvent e)
	{
		fireTextChanged();
	}

	public void changedUpdate(DocumentEvent e)
	{
	}

	/**
	 * Hands the key events of an inner JDK component to the key listeners of its wing component
	 * first; what they consume the inner component does not get.
	 */
	static class KeyForward implements KeyListener
	{
		private final WingComponent target;

		KeyForward(WingComponent target)
		{
			this.target=target;
		}

		private void forward(KeyEvent e)
		{
			KeyListener[] ls=target.getKeyListeners();
			if (ls.length==0) return;
			KeyEvent k=new KeyEvent(target, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
			for (int i=0; i<ls.length && !k.isConsumed(); i++) {
				if (e.getID()==KeyEvent.KEY_PRESSED) ls[i].keyPressed(k);
				else if (e.getID()==KeyEvent.KEY_RELEASED) ls[i].keyReleased(k);
				else ls[i].keyTyped(k);
			}
			if (k.isConsumed()) e.consume();
		}

		public void keyPressed(KeyEvent e)
		{
			forward(e);
		}

		public void keyReleased(KeyEvent e)
		{
			forward(e);
		}

		public void keyTyped(KeyEvent e)
		{
			forward(e);
		}
	}
}
