package com.syretec.javux.wings.table;

import java.util.Vector;

/**
 * Rows of a WingTable. A row is an Object[] (e.g. a String[]) with one value per column; any
 * other object is a row with that one value. Subclasses that keep their own data override
 * getRowCount, getValueAt and setValueAt.
 */
public class DefaultTableModel
{
	protected Vector rows=new Vector();

	public int getRowCount()
	{
		return rows.size();
	}

	public Object getValueAt(int row, int col)
	{
		Object r=rows.elementAt(row);
		if (r instanceof Object[])
		{
			Object[] a=(Object[])r;
			return col<a.length ? a[col] : null;
		}
		return col==0 ? r : null;
	}

	/**
	 * Called by the table when an edit is committed.
	 */
	public void setValueAt(Object value, int row, int col)
	{
		Object r=rows.elementAt(row);
		if (r instanceof Object[])
		{
			Object[] a=(Object[])r;
			if (col<a.length) a[col]=value;
		}
		else if (col==0) rows.setElementAt(value, row);
	}

	public void addRow(Object row)
	{
		rows.addElement(row);
	}

	public void removeAllRows()
	{
		rows.removeAllElements();
	}
}
