package com.syretec.javux.wings;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.ItemRenderer;
import com.syretec.javux.wings.tree.TreeNode;

/**
 * A tree of TreeNodes, one row per shown node, drawn by the item's toString() (or the item
 * itself when it is an ItemRenderer). A node with children has a +/- box that opens and closes
 * it. A click on a row selects its node and fires an ItemEvent from the tree; setSelected fires
 * none.
 */
public class WingTree extends WingComponent
{
	private static final int INDENT=16;

	protected TreeNode root;
	protected boolean rootVisible=true;
	protected TreeNode selected;
	protected ItemRenderer renderer=new DefaultItemRenderer();

	protected String getBaseStyleId()
	{
		return "field";
	}

	public void setRoot(TreeNode root)
	{
		this.root=root;
		selected=null;
		itemsChanged();
	}

	public void setRootVisible(boolean b)
	{
		rootVisible=b;
		itemsChanged();
	}

	/**
	 * Adds node as the last child of parent (null for the root), taking it first from a parent
	 * it had before.
	 */
	public void addNode(TreeNode node, TreeNode parent)
	{
		if (parent==null) parent=root;
		if (node.getParent()!=null) node.getParent().remove(node);
		parent.insert(node, -1);
		itemsChanged();
	}

	public void removeNode(TreeNode node)
	{
		if (node.getParent()!=null) node.getParent().remove(node);
		if (selected!=null && (selected==node || selected.isChildOf(node))) selected=null;
		itemsChanged();
	}

	public TreeNode getSelected()
	{
		return selected;
	}

	/**
	 * Selects node (null for none) and opens its parents.
	 */
	public void setSelected(TreeNode node)
	{
		selected=node;
		for (TreeNode p=node!=null ? node.getParent() : null; p!=null; p=p.getParent()) p.setExpanded(true);
		itemsChanged();
	}

	public Object[] getSelectedObjects()
	{
		return selected!=null ? new Object[] {selected} : null;
	}

	// ---- rows

	/**
	 * The shown nodes, top to bottom.
	 */
	protected Vector getRows()
	{
		Vector rows=new Vector();
		if (root!=null) {
			if (rootVisible) addRows(rows, root);
			else for (int i=0; i<root.getChildCount(); i++) addRows(rows, root.childAt(i));
		}
		return rows;
	}

	private void addRows(Vector rows, TreeNode node)
	{
		rows.addElement(node);
		if (node.isExpanded())
			for (int i=0; i<node.getChildCount(); i++) addRows(rows, node.childAt(i));
	}

	private int indent(TreeNode node)
	{
		return (node.getLevel()-(rootVisible ? 0 : 1))*INDENT;
	}

	protected ItemRenderer getRenderer(Object item)
	{
		return item instanceof ItemRenderer ? (ItemRenderer)item : renderer;
	}

	private Style itemStyle(boolean sel)
	{
		Style st=new Style();
		st.copyFrom(getStyle());
		st.background=null;
		st.border=null;
		st.state=sel ? Style.SELECTED : Style.NORMAL;
		if (sel) {
			Style s=WingSkin.getStyle(null, "selected");
			st.background=s.background;
			st.foreground=s.foreground;
		}
		return st;
	}

	protected int getRowHeight()
	{
		Style st=getStyle();
		return st.font.getHeight()+st.margin.top+st.margin.bottom;
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Vector rows=getRows();
		Style st=itemStyle(false);
		int w=0;
		for (int i=0; i<rows.size(); i++) {
			TreeNode n=(TreeNode)rows.elementAt(i);
			Object item=n.getItem();
			w=Math.max(w, indent(n)+INDENT+getRenderer(item).getItemSize(item, this, st, n).width);
		}
		return new Dimension(w+2, rows.size()*getRowHeight()+2);
	}

	public void wingPaint(Graphics g)
	{
		Vector rows=getRows();
		int rh=getRowHeight();
		for (int i=0; i<rows.size(); i++) {
			TreeNode n=(TreeNode)rows.elementAt(i);
			int x=indent(n)+1, y=i*rh+1;
			Style st=itemStyle(n==selected);
			g.setColor(getStyle().getForeground(getForeground()));
			if (!n.isLeaf()) {
				// the +/- box
				int bx=x+3, by=y+(rh-9)/2;
				g.drawRect(bx, by, 8, 8);
				g.drawLine(bx+2, by+4, bx+6, by+4);
				if (!n.isExpanded()) g.drawLine(bx+4, by+2, bx+4, by+6);
			}
			Object item=n.getItem();
			int iw=getRenderer(item).getItemSize(item, this, st, n).width;
			getRenderer(item).drawItem(g, x+INDENT, y, iw, rh, item, this, st, st.margin, 0, 2, n);
		}
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()!=MouseEvent.MOUSE_PRESSED || !isEnabled()) return;
		requestFocus();
		Vector rows=getRows();
		int i=(e.getY()-1)/getRowHeight();
		if (e.getY()<1 || i>=rows.size()) return;
		TreeNode n=(TreeNode)rows.elementAt(i);
		int x=indent(n)+1;
		if (!n.isLeaf() && (e.getClickCount()==2 || e.getX()>=x && e.getX()<x+INDENT)) {
			n.setExpanded(!n.isExpanded());
			itemsChanged();
		}
		else if (e.getX()>=x+INDENT && n!=selected) {
			selected=n;
			repaint();
			wingProcessItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, n, ItemEvent.SELECTED));
		}
	}
}
