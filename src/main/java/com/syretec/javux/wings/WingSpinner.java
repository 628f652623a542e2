package com.syretec.javux.wings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An int value stepped with its arrows or the up/down keys through its ranges (min..max by step)
 * and enum values (shown by their labels), or typed: digits and Backspace edit the shown number
 * while the field has focus. When focus leaves or getValue is called, the typed number becomes the
 * value if it is allowed, else the value from before the typing stays. A user step or typed value
 * fires an ActionEvent (getValue fires nothing); steps stop at the ends of the ranges. setValue
 * takes any value and fires nothing.
 */
public class WingSpinner extends WingComponent
{
	private static final int ARROWS=14;

	private Vector ranges=new Vector(); // int[]{min, max, step}
	private Hashtable enums=new Hashtable(); // Integer -> label
	private int value;
	private String typed; // the text being typed, null when not typing

	public WingSpinner()
	{
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	public void setRange(int min, int max)
	{
		removeAllRanges();
		addRange(min, max, 1);
	}

	public void addRange(int min, int max, int step)
	{
		for (int i=0; i<ranges.size(); i++) {
			int[] r=(int[])ranges.elementAt(i);
			if (r[0]==min && r[1]==max && r[2]==step) return;
		}
		ranges.addElement(new int[]{min, max, step});
		changed();
	}

	public void addEnum(int value, String label)
	{
		enums.put(new Integer(value), label);
		changed();
	}

	public void removeAllRanges()
	{
		ranges.removeAllElements();
		enums.clear();
	}

	public int getValue()
	{
		if (typed!=null) setValue(typedValue());
		return value;
	}

	public void setValue(int value)
	{
		this.value=value;
		typed=null;
		repaint();
	}

	private void changed()
	{
		if (isShowing()) revalidateAndRepaint();
		else invalidate();
	}

	/**
	 * The nearest allowed value above (dir 1) or below (dir -1) v; v itself when there is none.
	 * Without ranges and enums every value is allowed.
	 */
	int next(int v, int dir)
	{
		if (ranges.size()==0 && enums.size()==0) return v+dir;
		boolean found=false;
		int best=v;
		for (int i=0; i<ranges.size(); i++) {
			int[] r=(int[])ranges.elementAt(i);
			if (r[1]<r[0]) continue;
			int last=r[0]+(r[1]-r[0])/r[2]*r[2];
			int c;
			if (dir>0) {
				if (v>=last) continue;
				c=v<r[0] ? r[0] : r[0]+((v-r[0])/r[2]+1)*r[2];
			}
			else {
				if (v<=r[0]) continue;
				c=v>last ? last : r[0]+(v-r[0]-1)/r[2]*r[2];
			}
			if (!found || (dir>0 ? c<best : c>best)) best=c;
			found=true;
		}
		for (Enumeration e=enums.keys(); e.hasMoreElements();) {
			int c=((Integer)e.nextElement()).intValue();
			if (dir>0 ? c<=v : c>=v) continue;
			if (!found || (dir>0 ? c<best : c>best)) best=c;
			found=true;
		}
		return best;
	}

	private void userStep(int dir)
	{
		userSet(next(getValue(), dir));
	}

	private void userSet(int n)
	{
		repaint();
		if (n==value) return;
		value=n;
		wingProcessActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(n)));
	}

	private void type(String t)
	{
		typed=t;
		repaint();
	}

	/** The typed number when it is an allowed value, else the value from before the typing. */
	private int typedValue()
	{
		int n=typed.length()>0 ? Integer.parseInt(typed) : value;
		return next(n-1, 1)==n ? n : value;
	}

	private String text(int v)
	{
		String s=(String)enums.get(new Integer(v));
		return s!=null ? s : String.valueOf(v);
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()!=MouseEvent.MOUSE_PRESSED || !isEnabled()) return;
		if (isFocusable()) requestFocus();
		if (e.getX()>=getSize().width-ARROWS) userStep(e.getY()<getSize().height/2 ? 1 : -1);
	}

	protected void processKeyEvent(KeyEvent e)
	{
		if (e.getID()==KeyEvent.KEY_PRESSED && isEnabled()) {
			if (e.getKeyCode()==KeyEvent.VK_UP) userStep(1);
			else if (e.getKeyCode()==KeyEvent.VK_DOWN) userStep(-1);
		}
		else if (e.getID()==KeyEvent.KEY_TYPED && isEnabled()) {
			String t=typed!=null ? typed : enums.get(new Integer(value))!=null ? "" : String.valueOf(Math.max(value, 0));
			char c=e.getKeyChar();
			if (c>='0' && c<='9' && t.length()<9) type(t+c);
			else if (c=='\b' && t.length()>0) type(t.substring(0, t.length()-1));
		}
		super.processKeyEvent(e);
	}

	protected void processFocusEvent(FocusEvent e)
	{
		if (e.getID()==FocusEvent.FOCUS_LOST && typed!=null) {
			int n=typedValue();
			typed=null;
			userSet(n);
		}
		super.processFocusEvent(e);
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=getStyle();
		String widest="00";
		for (int i=0; i<ranges.size(); i++) {
			int[] r=(int[])ranges.elementAt(i);
			widest=wider(st, widest, text(r[0]));
			widest=wider(st, widest, text(r[1]));
		}
		for (Enumeration e=enums.elements(); e.hasMoreElements();) widest=wider(st, widest, (String)e.nextElement());
		Dimension d=WingToolkit.calcLabelSize(null, widest, st.font, st.margin, st.gap, this);
		return new Dimension(d.width+ARROWS+4, Math.max(d.height+2, 16));
	}

	private static String wider(Style st, String a, String b)
	{
		return st.font.stringWidth(b)>st.font.stringWidth(a) ? b : a;
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Dimension d=getSize();
		Color fg=isEnabled() ? st.foreground : Color.gray;
		Color focus=hasFocus() ? (st.focus!=null ? st.focus : Color.gray) : null;
		WingToolkit.drawLabel(g, 2, 0, d.width-ARROWS-2, d.height, null, typed!=null ? typed : text(value), st.font, fg, focus,
			st.margin, st.gap, 0, 2, this);
		int x=d.width-ARROWS, h=d.height/2;
		g.setColor(Color.lightGray);
		g.fillRect(x, 1, ARROWS-1, d.height-2);
		g.setColor(Color.gray);
		g.drawLine(x, 0, x, d.height-1);
		g.drawLine(x, h, d.width-1, h);
		g.setColor(fg);
		int cx=x+ARROWS/2, uy=h/2-1, dy=h+(d.height-h)/2-1;
		g.fillPolygon(new int[]{cx-4, cx+4, cx}, new int[]{uy+3, uy+3, uy-1}, 3);
		g.fillPolygon(new int[]{cx-4, cx+4, cx}, new int[]{dy-1, dy-1, dy+3}, 3);
	}
}
