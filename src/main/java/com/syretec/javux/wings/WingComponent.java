package com.syretec.javux.wings;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import com.syretec.javux.wings.item.LabelItem;

/**
 * Base of every widget: a lightweight AWT container with a skin style.
 * Action and item events bubble: wingProcessActionEvent/wingProcessItemEvent tell this
 * component's listeners and then hand the event, source unchanged, to the nearest ancestor
 * WingComponent. An override that does not call super keeps the event from going further up.
 */
public class WingComponent extends Container implements ItemSelectable
{
	/** The style id set by setStyleId, null for the widget's default style. */
	protected String styleId;
	/** The effective style, resolved by loadSkin. */
	protected Style style;
	protected Object tooltip;

	private transient ActionListener actionListener;
	private transient ItemListener itemListener;

	public WingComponent()
	{
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * The style every instance starts from, below styleId.
	 */
	protected String getBaseStyleId()
	{
		return "component";
	}

	public void setStyleId(String styleId)
	{
		this.styleId=styleId;
		// Not from a constructor: subclasses load their images in loadSkin.
		if (isDisplayable()) {
			loadSkin();
			revalidateAndRepaint();
		}
	}

	/**
	 * Resolves the style (and font and colours) from the loaded skins. Subclasses load their
	 * images here. Runs on addNotify and for every component under updateSkin.
	 */
	public void loadSkin()
	{
		style=WingSkin.getStyle(styleId, getBaseStyleId());
		if (style.foreground!=null) setForeground(style.foreground);
		if (style.background!=null) setBackground(style.background);
		setFont(style.font.getFont());
	}

	public Style getStyle()
	{
		if (style==null) loadSkin();
		return style;
	}

	public WingFont getWingFont()
	{
		return getStyle().font;
	}

	/**
	 * Calls loadSkin on every WingComponent under root (root included) and lays the tree out
	 * again.
	 */
	public static void updateSkin(Component root)
	{
		loadSkinTree(root);
		root.invalidate();
		if (root instanceof Container) ((Container)root).validate();
		root.repaint();
	}

	private static void loadSkinTree(Component c)
	{
		if (c instanceof WingComponent) ((WingComponent)c).loadSkin();
		if (c instanceof Container) {
			Component[] cs=((Container)c).getComponents();
			for (int i=0; i<cs.length; i++) loadSkinTree(cs[i]);
		}
	}

	public void addNotify()
	{
		super.addNotify();
		loadSkin();
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		repaint();
	}

	/**
	 * Measures the content again and lays the component out again (through its scroll pane).
	 */
	protected void itemsChanged()
	{
		invalidate();
		Container p=getParent();
		if (p instanceof JComponent) ((JComponent)p).revalidate();
		repaint();
	}

	public void revalidateAndRepaint()
	{
		invalidate();
		Container top=this;
		while (top.getParent()!=null) top=top.getParent();
		top.validate();
		repaint();
	}

	public Frame getParentFrame()
	{
		for (Container c=getParent(); c!=null; c=c.getParent())
			if (c instanceof Frame) return (Frame)c;
		return null;
	}

	WingComponent getParentWing()
	{
		for (Container c=getParent(); c!=null; c=c.getParent())
			if (c instanceof WingComponent) return (WingComponent)c;
		return null;
	}

	// ---- listeners and event bubbling

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener=AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void addItemListener(ItemListener l)
	{
		itemListener=AWTEventMulticaster.add(itemListener, l);
	}

	public synchronized void removeItemListener(ItemListener l)
	{
		itemListener=AWTEventMulticaster.remove(itemListener, l);
	}

	/**
	 * Widgets that fire item events report their selection here.
	 */
	public Object[] getSelectedObjects()
	{
		return null;
	}

	/**
	 * Fires e: this component's listeners, then the ancestors'.
	 */
	protected void wingProcessActionEvent(ActionEvent e)
	{
		ActionListener l=actionListener;
		if (l!=null) l.actionPerformed(e);
		WingComponent p=getParentWing();
		if (p!=null) p.wingProcessActionEvent(e);
	}

	protected void wingProcessItemEvent(ItemEvent e)
	{
		ItemListener l=itemListener;
		if (l!=null) l.itemStateChanged(e);
		WingComponent p=getParentWing();
		if (p!=null) p.wingProcessItemEvent(e);
	}

	/**
	 * Mouse and mouse motion events of this component, before its mouse listeners get them.
	 */
	protected void wingProcessMouseEvent(MouseEvent e)
	{
	}

	protected void processFocusEvent(FocusEvent e)
	{
		repaint();
		super.processFocusEvent(e);
	}

	protected void processMouseEvent(MouseEvent e)
	{
		wingProcessMouseEvent(e);
		Tooltip.mouseEvent(this, e);
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e)
	{
		wingProcessMouseEvent(e);
		Tooltip.mouseEvent(this, e);
		super.processMouseMotionEvent(e);
	}

	// ---- painting

	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Background from the style, then wingPaint, then the children.
	 */
	public void paint(Graphics g)
	{
		wingPaintBackground(g);
		wingPaint(g);
		super.paint(g);
	}

	protected void wingPaintBackground(Graphics g)
	{
		paintBackground(g, false);
	}

	/**
	 * The style's background, darker when down (a pressed button, a checked tool button).
	 */
	void paintBackground(Graphics g, boolean down)
	{
		Style st=getStyle();
		if (down && st.background!=null) {
			Style s=new Style();
			s.copyFrom(st);
			s.background=st.background.darker();
			st=s;
		}
		Dimension d=getSize();
		WingToolkit.drawBackground(g, 0, 0, d.width, d.height, st, this);
	}

	/**
	 * Draws the component itself; the children are drawn after it.
	 */
	public void wingPaint(Graphics g)
	{
	}

	// ---- tooltips

	public void setTooltip(String text)
	{
		tooltip=text;
	}

	public void setTooltip(LabelItem item)
	{
		tooltip=item;
	}

	/**
	 * The tooltip at (x,y): a String (may hold '\n'), a LabelItem, or null for none.
	 */
	public Object getTooltipAt(int x, int y)
	{
		return tooltip;
	}

	/**
	 * The one tooltip window: shown after the mouse rests on a component with a tooltip, hidden
	 * when it leaves or presses.
	 */
	static class Tooltip extends Window
	{
		private static Tooltip shown;
		private static javax.swing.Timer timer;
		private static WingComponent over;
		private static Point at;

		private Object value;
		private Style tipStyle;

		Tooltip(Window owner, Object value)
		{
			super(owner);
			this.value=value;
			tipStyle=WingSkin.getStyle(null, "tooltip");
			if (tipStyle.background==null) tipStyle.background=new Color(0xffffe1);
			if (tipStyle.border==null) tipStyle.border=Color.gray;
			Dimension d=size(value, tipStyle);
			setSize(d.width+2, d.height+2);
		}

		private static Dimension size(Object v, Style st)
		{
			if (v instanceof LabelItem)
				return WingToolkit.calcLabelSize(((LabelItem)v).icon, ((LabelItem)v).text, st.font, st.margin, st.gap, null);
			return WingToolkit.calcLabelSize(null, v.toString(), st.font, st.margin, st.gap, null);
		}

		public void paint(Graphics g)
		{
			Dimension d=getSize();
			WingToolkit.drawBackground(g, 0, 0, d.width, d.height, tipStyle, this);
			WingImage icon=value instanceof LabelItem ? ((LabelItem)value).icon : null;
			String text=value instanceof LabelItem ? ((LabelItem)value).text : value.toString();
			WingToolkit.drawLabel(g, 1, 1, d.width-2, d.height-2, icon, text, tipStyle.font, tipStyle.foreground, null,
				tipStyle.margin, tipStyle.gap, 0, 2, this);
		}

		static synchronized void mouseEvent(WingComponent c, MouseEvent e)
		{
			int id=e.getID();
			if (id==MouseEvent.MOUSE_MOVED || id==MouseEvent.MOUSE_ENTERED) {
				Object v=c.getTooltipAt(e.getX(), e.getY());
				if (v==null) {
					close();
					return;
				}
				if (shown!=null && over==c && v.equals(shown.value)) return;
				close();
				over=c;
				at=e.getPoint();
				if (timer==null) {
					timer=new javax.swing.Timer(700, new java.awt.event.ActionListener() {
						public void actionPerformed(ActionEvent ev)
						{
							open();
						}
					});
					timer.setRepeats(false);
				}
				timer.restart();
			}
			else if (id==MouseEvent.MOUSE_EXITED || id==MouseEvent.MOUSE_PRESSED || id==MouseEvent.MOUSE_DRAGGED) {
				close();
			}
		}

		static synchronized void close()
		{
			if (timer!=null) timer.stop();
			over=null;
			if (shown!=null) {
				shown.dispose();
				shown=null;
			}
		}

		static synchronized void open()
		{
			WingComponent c=over;
			if (c==null || !c.isShowing()) return;
			Object v=c.getTooltipAt(at.x, at.y);
			if (v==null) return;
			Component w=c;
			while (w!=null && !(w instanceof Window)) w=w.getParent();
			if (w==null) return;
			Tooltip t=new Tooltip((Window)w, v);
			Point p=c.getLocationOnScreen();
			t.setLocation(p.x+at.x+8, p.y+at.y+18);
			t.setVisible(true);
			shown=t;
			over=c;
		}
	}
}
