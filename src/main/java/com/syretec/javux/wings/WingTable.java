/*
 * Shows a DefaultTableModel as a header row of titles over rows of equal height. The titles and
 * widths vectors run in parallel by column index, and getColumnEdges turns the widths into x
 * positions that painting, mouse hit testing, getCellRect and editor placement all share.
 * Selection is just a row and a column index. editCellAt adds the column editor's component as a
 * child over the cell and records its row and column; doLayout keeps it on that cell. stopEditing
 * removes it and, on commit, writes its value into the model, and each mouse press or new edit
 * first commits any open editor.
 */
package com.syretec.javux.wings;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import com.syretec.javux.wings.item.DefaultItemEditor;
import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.ItemOwner;
import com.syretec.javux.wings.item.ItemRenderer;
import com.syretec.javux.wings.table.DefaultTableModel;

/**
 * Rows of a DefaultTableModel under a row of column titles. Column width 0 means automatic: the
 * automatic columns share what the fixed ones leave. Cells are drawn by the cell renderer with
 * the cell as Point(column,row) for context. A column with an editor is edited on a double click
 * or editCellAt: Enter commits through the model's setValueAt, Escape cancels.
 */
public class WingTable extends WingComponent implements ItemOwner
{
	protected DefaultTableModel model;
	protected Vector titles=new Vector();
	/**
	 * Same indexes as titles.
	 */
	protected Vector widths=new Vector(); // Integer, 0 = automatic
	protected ItemRenderer cellRenderer=new DefaultItemRenderer();
	protected Hashtable editors=new Hashtable(); // Integer column -> DefaultItemEditor
	protected boolean editable;
	protected int rowHeight=-1;
	protected int selectionMode;
	protected int selectedRow=-1;
	protected int selectedColumn=-1;

	protected DefaultItemEditor editor;
	protected WingComponent editorComponent;
	protected int editRow;
	protected int editColumn;

	public WingTable()
	{
		this(new DefaultTableModel());
	}

	public WingTable(DefaultTableModel model)
	{
		this.model=model;
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	// ---- columns and rows

	public void addColumn(String title)
	{
		titles.addElement(title);
		widths.addElement(new Integer(0));
		itemsChanged();
	}

	public void setColumnCount(int n)
	{
		// Growing pads titles with null and widths with automatic zeros; shrinking cuts both.
		titles.setSize(n);
		while (widths.size()<n) widths.addElement(new Integer(0));
		widths.setSize(n);
		itemsChanged();
	}

	public void setColumnTitle(String title, int col)
	{
		titles.setElementAt(title, col);
		repaint();
	}

	/**
	 * width 0 makes the column automatic.
	 */
	public void setColumnWidth(int width, int col)
	{
		widths.setElementAt(new Integer(width), col);
		itemsChanged();
	}

	public void addRow(Object row)
	{
		model.addRow(row);
		itemsChanged();
	}

	public void removeAllRows()
	{
		stopEditing(false);
		model.removeAllRows();
		selectedRow=-1;
		itemsChanged();
	}

	public int getRowCount()
	{
		return model.getRowCount();
	}

	public void setCellRenderer(ItemRenderer r)
	{
		cellRenderer=r;
		repaint();
	}

	public void setColumnEditor(DefaultItemEditor e, int col)
	{
		editors.put(new Integer(col), e);
	}

	public void setEditable(boolean b)
	{
		editable=b;
	}

	/**
	 * A height below 1 leaves it to the font.
	 */
	public void setRowHeight(int h)
	{
		rowHeight=h;
		itemsChanged();
	}

	public void setSelectionMode(int mode)
	{
		selectionMode=mode;
	}

	// ---- selection

	public int getSelectedRow()
	{
		return selectedRow;
	}

	public void changeSelection(int row, int col, boolean toggle, boolean extend)
	{
		selectedRow=row;
		selectedColumn=col;
		repaint();
	}

	// ---- geometry

	protected int getRowHeight()
	{
		if (rowHeight>0) return rowHeight;
		Style st=getStyle();
		// Without a set height a row is one font line plus the style's top and bottom margins.
		return st.font.getHeight()+st.margin.top+st.margin.bottom;
	}

	protected int getHeaderHeight()
	{
		// The header uses exactly one row height, so row r starts at
		// getHeaderHeight()+r*getRowHeight().
		return getRowHeight();
	}

	/**
	 * The x of each column and, last, the right end.
	 */
	protected int[] getColumnEdges()
	{
		int n=widths.size();
		int fixed=0, auto=0;
		for (int i=0; i<n; i++) {
			int w=((Integer)widths.elementAt(i)).intValue();
			if (w>0) fixed+=w;
			else auto++;
		}
		// The width that fixed columns leave, never negative.
		int rest=Math.max(0, getWidth()-fixed);
		int[] x=new int[n+1];
		for (int i=0; i<n; i++) {
			int w=((Integer)widths.elementAt(i)).intValue();
			// Example: width 400 with widths {100,0,0} gives rest 300, 150 per automatic column,
			// edges {0,100,250,400}. At width 150, rest 50 gives 25 each, raised to 50, so edges
			// {0,100,150,200} run past the component.
			if (w<=0) w=Math.max(50, rest/auto);
			// the last column takes what is left over
			else if (i==n-1 && auto==0) w=Math.max(w, rest+w);
			// Example: all fixed {100,100} at width 300 gives rest 100, so the last column becomes
			// 200 and the edges are {0,100,300}.
			x[i+1]=x[i]+w;
		}
		return x;
	}

	public Rectangle getCellRect(int row, int col)
	{
		int[] x=getColumnEdges();
		int rh=getRowHeight();
		// col must lie in 0..column count-1, since the edge array has one entry more than there
		// are columns.
		return new Rectangle(x[col], getHeaderHeight()+row*rh, x[col+1]-x[col], rh);
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		int w=0;
		for (int i=0; i<widths.size(); i++) {
			int cw=((Integer)widths.elementAt(i)).intValue();
			// Automatic columns count as 50, the least getColumnEdges gives them.
			w+=cw>0 ? cw : 50;
		}
		return new Dimension(w, getHeaderHeight()+getRowCount()*getRowHeight());
	}

	/**
	 * Scrolls the scroll pane around the table so that r is shown.
	 */
	public void scrollRectToVisible(Rectangle r)
	{
		WingScrollPane sp=WingScrollPane.getScrollPane(this);
		if (sp!=null) sp.scrollRectToVisible(this, r);
	}

	// ---- painting

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Style header=WingSkin.getStyle(null, "button");
		Style sel=WingSkin.getStyle(null, "selected");
		// Cells copy the table style without background and border, so each cell is not framed
		// like the whole field; selected cells then take the colours of the skin's selected style.
		Style cell=new Style();
		cell.copyFrom(st);
		cell.background=null;
		cell.border=null;
		Style selCell=new Style();
		selCell.copyFrom(cell);
		selCell.background=sel.background;
		selCell.foreground=sel.foreground;
		selCell.state=Style.SELECTED;

		int[] x=getColumnEdges();
		int rh=getRowHeight(), hh=getHeaderHeight();
		for (int c=0; c<x.length-1; c++) {
			WingToolkit.drawBackground(g, x[c], 0, x[c+1]-x[c], hh, header, this);
			String t=(String)titles.elementAt(c);
			WingToolkit.drawLabel(g, x[c], 0, x[c+1]-x[c], hh, null, t, header.font, header.foreground, null, header.margin, header.gap, 0, 2, this);
		}
		Rectangle clip=g.getClipBounds();
		int first=0, last=getRowCount()-1;
		if (clip!=null) {
			// Only rows the clip touches are painted. With header and row height 20, a clip at
			// y=100 of height 50 paints rows (100-20)/20=4 through (150-20)/20=6. A clip above the
			// first row gives a negative index, which is raised to 0.
			first=Math.max(0, (clip.y-hh)/rh);
			last=Math.min(last, (clip.y+clip.height-hh)/rh);
		}
		for (int r=first; r<=last; r++) {
			int y=hh+r*rh;
			for (int c=0; c<x.length-1; c++) {
				// A clipped copy keeps the renderer inside its cell; it is disposed right after.
				Graphics cg=g.create();
				cg.clipRect(x[c], y, x[c+1]-x[c], rh);
				Style cs=r==selectedRow ? selCell : cell;
				cellRenderer.drawItem(cg, x[c], y, x[c+1]-x[c], rh, model.getValueAt(r, c), this, cs, cs.margin, 0, 2, new Point(c, r));
				cg.dispose();
			}
			// A row separator is drawn only when the style has a border colour.
			if (st.border!=null) {
				g.setColor(st.border);
				g.drawLine(0, y+rh-1, x[x.length-1], y+rh-1);
			}
		}
	}

	// ---- mouse and editing

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()!=MouseEvent.MOUSE_PRESSED) return;
		requestFocus();
		int hh=getHeaderHeight();
		// Presses on the header take focus but select nothing.
		if (e.getY()<hh) return;
		int row=(e.getY()-hh)/getRowHeight();
		if (row>=getRowCount()) return;
		int[] x=getColumnEdges();
		int col=-1;
		// col stays -1 when the press lies right of the last column.
		for (int c=0; c<x.length-1; c++) if (e.getX()>=x[c] && e.getX()<x[c+1]) col=c;
		// Any open edit is committed before the selection moves.
		stopEditing(true);
		changeSelection(row, col, false, false);
		// The first press of a double click has already selected the cell, and the second opens
		// its editor.
		if (e.getClickCount()==2) editCellAt(row, col);
	}

	/**
	 * Opens the column's editor on the cell; false when the cell is not editable.
	 */
	public boolean editCellAt(int row, int col)
	{
		// A previous edit is committed first, even when this cell then turns out not to be
		// editable.
		stopEditing(true);
		DefaultItemEditor ed=(DefaultItemEditor)editors.get(new Integer(col));
		if (!editable || ed==null || row<0 || row>=getRowCount()) return false;
		WingComponent c=ed.getComponent(this, model.getValueAt(row, col), new Point(col, row));
		if (c==null) return false;
		editor=ed;
		editorComponent=c;
		editRow=row;
		editColumn=col;
		// Enter commits and Escape cancels; consuming the key keeps the editor component from
		// acting on it.
		c.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_ESCAPE) {
					e.consume();
					stopEditing(e.getKeyCode()==KeyEvent.VK_ENTER);
				}
			}
		});
		add(c);
		// Placed over the cell; doLayout repeats this on each relayout.
		c.setBounds(getCellRect(row, col));
		c.validate();
		c.requestFocus();
		return true;
	}

	/**
	 * Closes the editor, if one is open; with commit its value goes to the model's setValueAt.
	 */
	public void stopEditing(boolean commit)
	{
		WingComponent c=editorComponent;
		if (c==null) return;
		// Clearing the field first makes any nested call return early while the component is being
		// removed.
		editorComponent=null;
		// The value is read before the component is removed.
		Object value=editor.getValue();
		remove(c);
		if (commit) model.setValueAt(value, editRow, editColumn);
		repaint();
		// Focus returns to the table once the editor is gone.
		requestFocus();
	}

	public void doLayout()
	{
		// The editor is the only child to place; cells themselves are painted, not laid out.
		if (editorComponent!=null) editorComponent.setBounds(getCellRect(editRow, editColumn));
	}
}
