package com.syretec.javux.wings.dialogs;

import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingDialog;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * A modal message with up to three buttons. showMessage waits for the answer and returns the
 * number of the pressed button (1..3), 0 when the window was closed; result holds it too.
 */
public class WingMessageBox extends WingDialog implements ActionListener
{
	public int result;

	private WingButton[] buttons;

	/**
	 * items: Strings, LabelItems or Components, one row each. A null button text leaves the
	 * button out.
	 */
	public WingMessageBox(Frame owner, String title, Object[] items, String b1, String b2, String b3)
	{
		super(owner, true);
		setTitle(title);
		WingPanel panel=new WingPanel(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(4, 8, 4, 8);
		for (int i=0; i<items.length; i++) {
			Component comp;
			if (items[i] instanceof Component) comp=(Component)items[i];
			else if (items[i] instanceof LabelItem) {
				WingLabel l=new WingLabel();
				l.setLabel((LabelItem)items[i]);
				comp=l;
			}
			else comp=new WingLabel(String.valueOf(items[i]));
			panel.add(comp, c);
		}
		WingPanel row=new WingPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
		String[] texts={b1, b2, b3};
		buttons=new WingButton[3];
		for (int i=0; i<3; i++) {
			if (texts[i]==null) continue;
			row.add(buttons[i]=new WingButton(texts[i]));
			buttons[i].addActionListener(this);
		}
		c.anchor=GridBagConstraints.CENTER;
		panel.add(row, c);
		setContentPane(panel);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	public WingMessageBox(Frame owner, String title, String message, String b1, String b2, String b3)
	{
		this(owner, title, new Object[]{message}, b1, b2, b3);
	}

	/**
	 * Shows the box centred over parent and waits until it is answered.
	 */
	public int showMessage(Component parent)
	{
		result=0;
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
		return result;
	}

	public void actionPerformed(ActionEvent e)
	{
		for (int i=0; i<buttons.length; i++)
			if (e.getSource()==buttons[i]) result=i+1;
		setVisible(false);
		dispose();
	}

	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if (e.getID()==WindowEvent.WINDOW_CLOSING) {
			result=0;
			setVisible(false);
			dispose();
		}
	}
}
