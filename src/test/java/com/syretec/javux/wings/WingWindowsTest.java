/*
 * Drives real AWT windows. A frame's root pane maps F5 to a button, a message box is answered from
 * another thread, and a spinner is stepped by synthetic clicks and typed keys. The helper press
 * dispatches a click on the event thread, and sources returns a Vector that fills with the source
 * of each ActionEvent. The assertions read these counts, so each action has to finish dispatching
 * before the next assertion.
 */
package com.syretec.javux.wings;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

import com.syretec.javux.wings.dialogs.WingMessageBox;

/**
 * Windows, shortcuts, message box and spinner; needs a display (Xvfb).
 */
public class WingWindowsTest
{
	/**
	 * invokeAndWait returns only after both the press and the release have been dispatched, so the
	 * caller can assert straight away. Both events use button 1, the same time and position, and a
	 * click count of 1.
	 */
	private static void press(final Component c, final int x, final int y) throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				long t=System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_MASK, x, y, 1, false));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, MouseEvent.BUTTON1_MASK, x, y, 1, false));
			}
		});
	}

	/**
	 * Vector is synchronized, so listeners that run on the event thread can add to it while the
	 * test thread reads it.
	 */
	private static Vector sources(WingComponent c)
	{
		final Vector got=new Vector();
		c.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				got.addElement(e.getSource());
			}
		});
		return got;
	}

	@Test
	public void shortcutKeyRegisteredThroughTheRootPaneFiresTheButton() throws Exception
	{
		WingFrame frame=new WingFrame();
		WingPanel panel=new WingPanel();
		WingButton button=new WingButton("Go");
		button.setShortcut(KeyEvent.VK_F5, 0);
		panel.add(button);
		frame.setContentPane(panel);
		Vector got=sources(panel);
		frame.getRootPane().addShortcuts(frame.getRootPane());
		frame.setBounds(50, 50, 200, 100);
		frame.setVisible(true);
		try {
			Robot robot=new Robot();
			// Waits at most 50 × 100 ms = 5 s for focus, because Robot key presses go to the
			// focused window.
			for (int i=0; i<50 && !frame.isFocused(); i++) Thread.sleep(100);
			robot.setAutoDelay(20);
			robot.keyPress(KeyEvent.VK_F5);
			robot.keyRelease(KeyEvent.VK_F5);
			// waitForIdle lets the queued key events be handled before the count is checked.
			robot.waitForIdle();
			assertEquals(1, got.size());
			assertSame(button, got.elementAt(0));

			// unregistered, the key does nothing
			frame.getRootPane().removeShortcuts(panel);
			robot.keyPress(KeyEvent.VK_F5);
			robot.keyRelease(KeyEvent.VK_F5);
			robot.waitForIdle();
			assertEquals(1, got.size());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void messageBoxReturnsTheNumberOfThePressedButton() throws Exception
	{
		final WingMessageBox mb=new WingMessageBox(null, "t", "Accept?", "Yes", "No", null);
		final int[] answer={-1};
		Thread t=new Thread() {
			public void run()
			{
				// showMessage blocks until a button is pressed, so it runs on its own thread and
				// stores the answer in a shared array.
				answer[0]=mb.showMessage(null);
			}
		};
		t.start();
		for (int i=0; i<50 && !mb.isShowing(); i++) Thread.sleep(100);
		WingButton no=null;
		// The buttons are in the last component of the root pane's first panel; the loop picks the
		// one labelled No.
		Component[] row=((WingPanel)mb.getRootPane().getComponent(0)).getComponents();
		Component[] bs=((WingPanel)row[row.length-1]).getComponents();
		for (int i=0; i<bs.length; i++)
			if ("No".equals(((WingButton)bs[i]).getLabel())) no=(WingButton)bs[i];
		press(no, 3, 3);
		t.join(5000);
		// No is the second button, so the answer is 2.
		assertEquals(2, answer[0]);
		assertEquals(2, mb.result);
		assertFalse(mb.isShowing());
	}

	@Test
	public void spinnerStepsWithinItsRangesAndFiresOnlyOnUserChange() throws Exception
	{
		WingSpinner sp=new WingSpinner();
		Vector got=sources(sp);
		sp.addEnum(0, "none");
		sp.addRange(7, 11, 2);
		sp.setSize(60, 20);
		// Setting the value in code fires nothing. Together, addEnum and addRange allow the values
		// 0, 7, 9 and 11.
		sp.setValue(0);
		assertEquals(0, got.size());

		// A click at (57,2), near the top-right corner of the 60×20 spinner, steps up: 0→7→9→11,
		// and then 11 stays. That gives three changes and three events.
		int[] upSteps={7, 9, 11, 11};
		for (int i=0; i<upSteps.length; i++) {
			press(sp, 57, 2);
			assertEquals(upSteps[i], sp.getValue());
		}
		// the step at the end changes nothing and fires nothing
		assertEquals(3, got.size());
		assertSame(sp, got.elementAt(0));

		// Clicking at (57,18) steps down: 11→9→7→0, and then 0 stays, which brings the total to 6
		// events.
		int[] downSteps={9, 7, 0, 0};
		for (int i=0; i<downSteps.length; i++) {
			press(sp, 57, 18);
			assertEquals(downSteps[i], sp.getValue());
		}
		assertEquals(6, got.size());

		// a value between the steps goes to the next allowed one
		sp.setValue(8);
		press(sp, 57, 2);
		assertEquals(9, sp.getValue());

		// typed: Backspace and digits edit the shown number; when focus leaves, an allowed number is the value and
		// fires, any other (even with an allowed one on the way) leaves the value from before; getValue ends it too
		String[] keys={"\b111", "\b11", "\b\b7"};
		int[] ends={9, 11, 7};
		int[] fired={7, 8, 8};
		for (int i=0; i<keys.length; i++) {
			for (int k=0; k<keys[i].length(); k++)
				sp.processKeyEvent(new KeyEvent(sp, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, keys[i].charAt(k)));
			if (i<2) sp.processFocusEvent(new FocusEvent(sp, FocusEvent.FOCUS_LOST));
			assertEquals(ends[i], sp.getValue());
			assertEquals(fired[i], got.size());
		}
	}
}
