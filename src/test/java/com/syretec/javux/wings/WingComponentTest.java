/*
 * Checks that action and item events processed by a nested WingComponent reach an ancestor panel's
 * listeners with the child still as source. A panel overriding the handler without calling super
 * stops the event there.
 */
package com.syretec.javux.wings;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import org.junit.Test;

public class WingComponentTest
{
	@Test
	public void eventsBubbleToAncestorsWithTheOriginalSource()
	{
		final Vector got=new Vector();
		WingPanel top=new WingPanel();
		WingPanel middle=new WingPanel(null);
		WingComponent child=new WingComponent();
		top.add(middle);
		middle.add(child);
		top.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				got.addElement(e.getSource());
			}
		});
		top.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				got.addElement(e.getSource());
			}
		});
		// Child sits two levels below top, with middle in between, and middle has no listener of
		// its own.
		child.wingProcessActionEvent(new ActionEvent(child, ActionEvent.ACTION_PERFORMED, "x"));
		child.wingProcessItemEvent(new ItemEvent(child, ItemEvent.ITEM_STATE_CHANGED, child, ItemEvent.SELECTED));
		assertEquals(2, got.size());
		assertSame(child, got.elementAt(0));
		assertSame(child, got.elementAt(1));

		// a panel that handles the event itself without super keeps it from its ancestors
		WingPanel handler=new WingPanel() {
			protected void wingProcessActionEvent(ActionEvent e)
			{
			}
		};
		top.add(handler);
		WingComponent inner=new WingComponent();
		handler.add(inner);
		// handler swallows the action, so got keeps only the two earlier events.
		inner.wingProcessActionEvent(new ActionEvent(inner, ActionEvent.ACTION_PERFORMED, "y"));
		assertEquals(2, got.size());
	}
}
