package com.syretec.javux.wings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A push button: text and/or the image of its style (&lt;styleId&gt;.normal). A click, the space
 * key or its shortcut key fires an ActionEvent; with fast action it fires on the press.
 */
public class WingButton extends WingComponent
{
	private String label;
	private WingImage icon;
	private boolean pressed;
	private boolean fastAction;
	/** The shortcut key code, 0 for none, and its modifiers (InputEvent masks). */
	int shortcutKey;
	int shortcutModifiers;

	public WingButton()
	{
		this(null);
	}

	public WingButton(String label)
	{
		this.label=label;
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
	}

	protected String getBaseStyleId()
	{
		return "button";
	}

	public void loadSkin()
	{
		super.loadSkin();
		icon=styleId!=null ? WingSkin.getImage(styleId, "normal", null) : null;
	}

	public void setLabel(String label)
	{
		this.label=label;
		if (isShowing()) revalidateAndRepaint();
		else invalidate();
	}

	public String getLabel()
	{
		return label;
	}

	public void setShortcut(int keyCode, int modifiers)
	{
		shortcutKey=keyCode;
		shortcutModifiers=modifiers;
	}

	public void setFastAction(boolean fast)
	{
		fastAction=fast;
	}

	public void setWingFocusable(boolean focusable)
	{
		setFocusable(focusable);
	}

	/**
	 * Fires the button's ActionEvent, as a click does.
	 */
	public void click()
	{
		wingProcessActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (!isEnabled()) return;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			if (isFocusable()) requestFocus();
			pressed=true;
			repaint();
			if (fastAction) click();
			break;
		case MouseEvent.MOUSE_RELEASED:
			boolean fire=pressed && !fastAction && contains(e.getX(), e.getY());
			pressed=false;
			repaint();
			if (fire) click();
			break;
		}
	}

	protected void processKeyEvent(KeyEvent e)
	{
		if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_SPACE && isEnabled()) {
			e.consume();
			click();
		}
		super.processKeyEvent(e);
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=getStyle();
		Dimension d=WingToolkit.calcLabelSize(icon, label, st.font, st.margin, st.gap, this);
		// room for the border, and a clickable size when there is no image art
		return new Dimension(Math.max(d.width+8, 16), Math.max(d.height+4, 16));
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	protected void wingPaintBackground(Graphics g)
	{
		paintBackground(g, pressed);
	}

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Dimension d=getSize();
		Color fg=isEnabled() ? st.foreground : Color.gray;
		Color focus=hasFocus() ? (st.focus!=null ? st.focus : Color.gray) : null;
		int p=pressed ? 1 : 0;
		WingToolkit.drawLabel(g, 4+p, 2+p, d.width-8, d.height-4, icon, label, st.font, fg, focus,
			st.margin, st.gap, 1, 2, this);
	}
}
