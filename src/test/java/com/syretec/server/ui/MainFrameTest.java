/*
 * Drives the server window of a fresh instance on the AWT event thread. open() builds an instance
 * on a JUnit temporary folder, shows its UI, and picks the showing MainFrame out of all frames for
 * the tests to inspect. find() walks the container tree to locate components, and next() clicks
 * the wizard's forward button by its label. Each UI action goes through EventQueue.invokeAndWait,
 * so every check runs after that action has finished, and close() disposes the frame after each
 * test.
 */
package com.syretec.server.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTextField;
import com.syretec.javux.wings.WingTextPane;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;

/**
 * The server window of a fresh instance (Xvfb): the wizard starts on the admin password page,
 * Next without a password stays there, Next with one moves to the second page; an admin page at the
 * window's default size.
 */
public class MainFrameTest
{
	/**
	 * Each test gets a new empty folder, so the instance starts without a javuserver.ini unless
	 * the test writes one first.
	 */
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Set by open(); it stays null if a test fails before a showing MainFrame is found, and
	 * close() allows for that.
	 */
	private MainFrame frame;

	@After
	public void close()
	{
		if (frame!=null) frame.dispose();
	}

	/**
	 * A depth-first walk that collects components of the given type that are showing. It still
	 * descends into containers that aren't showing, but their children fail isShowing and are left
	 * out, so counts such as the two text fields below cover only what is on screen.
	 */
	private static void find(Component c, Class type, Vector found)
	{
		if (type.isInstance(c) && c.isShowing()) found.addElement(c);
		if (c instanceof Container) {
			Component[] cs=((Container)c).getComponents();
			for (int i=0; i<cs.length; i++) find(cs[i], type, found);
		}
	}

	/**
	 * Clicks every showing button whose label is exactly "Next >>" and returns once the click
	 * calls have run. It does nothing if no such button is showing.
	 */
	private void next() throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				Vector buttons=new Vector();
				find(frame, WingButton.class, buttons);
				for (int i=0; i<buttons.size(); i++)
					if ("Next >>".equals(((WingButton)buttons.elementAt(i)).getLabel())) ((WingButton)buttons.elementAt(i)).click();
			}
		});
	}

	/** Shows the window of an instance on the temporary folder. */
	private JavuServerInstance open() throws Exception
	{
		final JavuServerInstance jsi=new JavuServerInstance(new String[0], tmp.getRoot().getPath(), "");
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				// If this assertion fails inside invokeAndWait, the AssertionError reaches the
				// test wrapped in an InvocationTargetException.
				assertTrue(jsi.getUi().showGUI());
			}
		});
		// Frame.getFrames can still list frames from earlier tests, so only a showing MainFrame is
		// taken; if several are showing, the last one listed wins.
		Frame[] frames=Frame.getFrames();
		for (int i=0; i<frames.length; i++)
			if (frames[i] instanceof MainFrame && frames[i].isShowing()) frame=(MainFrame)frames[i];
		assertNotNull(frame);
		return jsi;
	}

	@Test
	public void wizardStartsOnPasswordPageAndNextMovesToTheSecond() throws Exception
	{
		JavuServerInstance jsi=open();
		assertTrue(frame.getCurrentPage() instanceof PageWizAdmin);
		assertEquals("JavuServer Quick start wizard", frame.getTitle());

		// Next with both password fields empty must leave the wizard on the password page and
		// store no admin key.
		next();
		assertTrue(frame.getCurrentPage() instanceof PageWizAdmin);
		assertNull(jsi.getConfig().getString(ServerConfigKeys.ADMIN_KEY_A4));

		// Exactly two showing text fields are expected on the password page, and both get the same
		// text so they match.
		Vector fields=new Vector();
		find(frame, WingTextField.class, fields);
		assertEquals(2, fields.size());
		((WingTextField)fields.elementAt(0)).setText("secret");
		((WingTextField)fields.elementAt(1)).setText("secret");
		next();
		// After a matching pair, the stored key equals TokenCodec.digestString of the password,
		// and the wizard has moved on to a page that still reports itself as a wizard page.
		assertEquals(TokenCodec.digestString("secret"), jsi.getConfig().getString(ServerConfigKeys.ADMIN_KEY_A4));
		assertTrue(frame.getCurrentPage() instanceof PageSetWizIntegration);
		assertTrue(frame.getCurrentPage().isWizardPage());
	}

	@Test
	public void adminMessageBoxTakesTheRoomOfThePageAtTheDefaultSize() throws Exception
	{
		// Writing the ini before open() makes the instance start with ui.runWizard 0, English and
		// an admin key already set.
		FileOutputStream os=new FileOutputStream(new File(tmp.getRoot(), "javuserver.ini"));
		os.write(("ui.runWizard= 0\nserver.language= en\nadmin.key= "+TokenCodec.digestString("secret")+"\n").getBytes("ISO-8859-1"));
		os.close();
		final JavuServerInstance jsi=open();
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				// Runs on the event thread so the message page is shown before its text pane is
				// searched for.
				frame.showPage(jsi.getUi().getPage("amp_message"));
			}
		});
		Vector panes=new Vector();
		find(frame, WingTextPane.class, panes);
		// The scroll pane around the first showing text pane must be over 300 pixels wide yet
		// leave more than 150 of the frame's width; for example, a frame 800 wide needs 300 <
		// width < 650.
		int width=WingScrollPane.getScrollPane((Component)panes.elementAt(0)).getWidth();
		assertTrue(String.valueOf(width), width>300 && width<frame.getWidth()-150);
	}
}
