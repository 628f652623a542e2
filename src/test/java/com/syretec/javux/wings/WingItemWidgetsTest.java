/*
 * Exercises WingList, WingTree, WingTable and WingTextPane. Selections made in code must fire no
 * ItemEvent, while a mouse press does. A tree rebuilt from reused nodes moves them rather than
 * copying them. A table edit reaches the model only through setValueAt on Enter. Image nodes count
 * in the pane's text and length. Input is dispatched on the AWT event thread through
 * invokeAndWait, so each assertion sees the finished handling.
 */
package com.syretec.javux.wings;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

import com.syretec.javux.wings.item.DefaultItemEditor;
import com.syretec.javux.wings.item.ItemOwner;
import com.syretec.javux.wings.table.DefaultTableModel;
import com.syretec.javux.wings.text.ImageNode;
import com.syretec.javux.wings.tree.TreeNode;

/**
 * List, tree, table and text pane; the list and table run in a shown frame (Xvfb).
 */
public class WingItemWidgetsTest
{
	/**
	 * Sends a left-button press at x, y straight to the component and waits until the event thread
	 * has handled it.
	 */
	private static void press(final Component c, final int x, final int y) throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, x, y, 1, false));
			}
		});
	}

	/**
	 * Registers a listener that adds each ItemEvent to the returned vector, so the vector fills as
	 * events arrive.
	 */
	private static Vector items(WingComponent c)
	{
		final Vector got=new Vector();
		c.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				got.addElement(e);
			}
		});
		return got;
	}

	/**
	 * Shows the component in a visible frame inside a scroll pane, so it is laid out and item
	 * bounds are real; each caller disposes the frame in finally.
	 */
	private static WingFrame show(Component c)
	{
		WingFrame frame=new WingFrame();
		frame.setContentPane(new WingScrollPane(c));
		frame.setBounds(40, 40, 300, 200);
		frame.setVisible(true);
		return frame;
	}

	@Test
	public void listSelectionInCodeFiresNoEventAClickDoes() throws Exception
	{
		WingList list=new WingList();
		list.addItem("one");
		list.addItem("two");
		list.addItem("three");
		Vector got=items(list);
		WingFrame frame=show(list);
		try {
			list.setSelectedIndex(0);
			list.setSelectedItem("three");
			assertEquals(2, list.getSelectedIndex());
			assertEquals(0, got.size());

			// The press lands 2 pixels inside item 1's bounds, so it hits index 1.
			Rectangle r=list.getItemBounds(1);
			assertEquals(1, list.locationToIndex(r.getLocation()));
			press(list, r.x+2, r.y+2);
			assertEquals(1, got.size());
			ItemEvent e=(ItemEvent)got.elementAt(0);
			assertSame(list, e.getSource());
			assertEquals("two", e.getItem());
			assertEquals("two", list.getSelectedItem());
			// the selected item again is no change
			press(list, r.x+2, r.y+2);
			assertEquals(1, got.size());
			// below the last item there is none
			assertEquals(-1, list.locationToIndex(new java.awt.Point(2, list.getItemBounds(2).y+r.height)));

			// Removing item 0 shifts the indices but keeps two selected; removing two itself
			// leaves nothing selected.
			list.removeItem(0);
			assertEquals("two", list.getSelectedItem());
			list.removeItem("two");
			assertNull(list.getSelectedItem());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void treeRebuiltFromTheSameNodesHasNoDuplicates()
	{
		WingTree tree=new WingTree();
		Vector got=items(tree);
		TreeNode a=new TreeNode("a"), b=new TreeNode("b"), c=new TreeNode("c");
		TreeNode first=null;
		// Both passes attach the same a, b and c to a new root; the first root is expected to end
		// with no children, and a with only b.
		for (int i=0; i<2; i++) {
			TreeNode root=new TreeNode("root");
			if (first==null) first=root;
			tree.setRoot(root);
			tree.addNode(a, null);
			tree.addNode(b, a);
			tree.addNode(c, null);
			tree.setSelected(b);
			assertEquals(2, root.getChildCount());
			assertEquals(1, a.getChildCount());
		}
		assertEquals(0, first.getChildCount());
		assertSame(b, tree.getSelected());
		assertTrue(a.isExpanded());
		assertEquals(0, got.size());
		// removing the selected node's parent drops the selection
		tree.removeNode(a);
		assertNull(tree.getSelected());
		assertNull(a.getParent());
	}

	@Test
	public void tableEditCommitsThroughSetValueAtAndEscapeCancels() throws Exception
	{
		final Vector set=new Vector();
		// Records each value that reaches the model as value@row,col before storing it.
		DefaultTableModel model=new DefaultTableModel() {
			public void setValueAt(Object value, int row, int col)
			{
				set.addElement(value+"@"+row+","+col);
				super.setValueAt(value, row, col);
			}
		};
		final WingTable table=new WingTable(model);
		table.addColumn("key");
		table.addColumn("value");
		table.addRow(new String[] {"k1", "v1"});
		table.addRow(new String[] {"k2", "v2"});
		// The editor is set on column 1 only; its context is a Point whose y is the row, so
		// returning null refuses row 0.
		table.setColumnEditor(new DefaultItemEditor() {
			public WingComponent getComponent(ItemOwner owner, Object value, Object context)
			{
				// row 0 is not editable
				if (((java.awt.Point)context).y==0) return null;
				return super.getComponent(owner, value, context);
			}
		}, 1);
		// Before setEditable(true), no cell opens, even one the editor accepts.
		assertFalse(table.editCellAt(1, 1));
		table.setEditable(true);
		WingFrame frame=show(table);
		try {
			assertFalse(table.editCellAt(0, 1));
			assertFalse(table.editCellAt(1, 0));
			assertTrue(table.editCellAt(1, 1));
			WingTextField field=(WingTextField)table.editorComponent;
			assertEquals("v2", field.getText());
			field.setText("new");
			// Enter on the inner text field commits: the editor closes and setValueAt runs once
			// with the new text.
			key(field.field, KeyEvent.VK_ENTER);
			assertNull(table.editorComponent);
			assertEquals(1, set.size());
			assertEquals("new@1,1", set.elementAt(0));
			assertEquals("new", model.getValueAt(1, 1));

			assertTrue(table.editCellAt(1, 1));
			((WingTextField)table.editorComponent).setText("dropped");
			// Escape closes the editor without calling setValueAt, so the model still holds new.
			key(((WingTextField)table.editorComponent).field, KeyEvent.VK_ESCAPE);
			assertNull(table.editorComponent);
			assertEquals(1, set.size());
			assertEquals("new", model.getValueAt(1, 1));
		}
		finally {
			frame.dispose();
		}
	}

	/**
	 * Sends a key press with no char to the component and waits until the event thread has handled
	 * it.
	 */
	private static void key(final Component c, final int code) throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	@Test
	public void textPaneStyledTextAndImagesKeepLengthAndText()
	{
		WingTextPane pane=new WingTextPane();
		WingImage img=new WingImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
		Style st=new Style();
		st.foreground=Color.red;
		st.font=new WingFont("Dialog", java.awt.Font.BOLD, 12, true, false);
		pane.append(new ImageNode(img, null, st));
		pane.append("bob>\n", st);
		pane.append("hi ", null);
		pane.append(new ImageNode(img, ":-)", null));
		// An image node without text reads as one space, and one with text reads as that text,
		// giving space, bob>, newline, hi and :-).
		assertEquals(" bob>\nhi :-)", pane.getText());
		assertEquals(pane.getText().length(), pane.length());

		pane.setCaretPosition(1);
		// Caret 1 is just after the first image, so the image node with ;) goes in before bob>.
		pane.replaceSelection(new ImageNode(img, ";)", null));
		assertEquals(" ;)bob>\nhi :-)", pane.getText());
		assertEquals(pane.getText().length(), pane.length());

		pane.setText(null);
		assertEquals(0, pane.length());
		assertEquals("", pane.getText());
	}
}
