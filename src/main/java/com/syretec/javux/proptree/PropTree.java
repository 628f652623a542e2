package com.syretec.javux.proptree;

import java.util.Vector;

//=============================================================================
/**
 * An ordered tree of nodes. Each node has a key, a value, child nodes and
 * comment lines. Paths are keys joined by '.', relative to the node called on;
 * lookups take the last child with a matching key at each level.
 */
public class PropTree
{
	String key;
	String value;
	/** child nodes, or null */
	Vector data;
	/** child nodes and comment Strings in document order, or null if there are no comments */
	Vector all;
	PropTree parent;

	//=============================================================================
	public PropTree()
	{
	}

	//=============================================================================
	public PropTree(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	//=============================================================================
	public String getString()
	{
		return value;
	}

	//=============================================================================
	public void setString(String value)
	{
		this.value = value;
	}

	//=============================================================================
	public String getString(String path)
	{
		PropTree node = getLastNode(path);
		return node == null ? null : node.value;
	}

	//=============================================================================
	public String getString(String path, String def)
	{
		String s = getString(path);
		return s == null ? def : s;
	}

	//=============================================================================
	public void setString(String path, String value)
	{
		lastOrCreate(path).value = value;
	}

	//=============================================================================
	public void addString(String path, String value)
	{
		insertNode(path, value);
	}

	//=============================================================================
	public int getInteger(String path)
	{
		return getInteger(path, 0);
	}

	//=============================================================================
	public int getInteger(String path, int def)
	{
		String s = getString(path);
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	//=============================================================================
	public void setInteger(String path, int value)
	{
		setString(path, String.valueOf(value));
	}

	//=============================================================================
	public boolean getBoolean(String path)
	{
		return getBoolean(path, false);
	}

	//=============================================================================
	public boolean getBoolean(String path, boolean def)
	{
		String s = getString(path);
		if (s == null) return def;
		s = s.trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}

	//=============================================================================
	public void setBoolean(String path, boolean value)
	{
		setString(path, value ? "1" : "0");
	}

	//=============================================================================
	public void addBoolean(String path, boolean value)
	{
		addString(path, value ? "1" : "0");
	}

	//=============================================================================
	/**
	 * Reads a comma separated list into 'into'; entries not given keep their value.
	 */
	public void getIntegers(String path, int[] into)
	{
		String s = getString(path);
		if (s == null) return;
		int start = 0;
		for (int i=0; i<into.length && start <= s.length(); i++) {
			int end = s.indexOf(',', start);
			if (end == -1) end = s.length();
			try {
				into[i] = Integer.parseInt(s.substring(start, end).trim());
			}
			catch (NumberFormatException e) {
			}
			start = end+1;
		}
	}

	//=============================================================================
	public void setIntegers(String path, int[] values)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<values.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(values[i]);
		}
		setString(path, sb.toString());
	}

	//=============================================================================
	public PropTree getLastNode(String path)
	{
		PropTree node = this;
		int start = 0;
		while (node != null) {
			int end = path.indexOf('.', start);
			if (end == -1) return node.getChild(path.substring(start));
			node = node.getChild(path.substring(start, end));
			start = end+1;
		}
		return null;
	}

	//=============================================================================
	/**
	 * @return the last direct child with the key, or null
	 */
	public PropTree getChild(String key)
	{
		if (data == null) return null;
		for (int i=data.size(); i-- > 0; ) {
			PropTree node = (PropTree)data.elementAt(i);
			if (key.equals(node.key)) return node;
		}
		return null;
	}

	//=============================================================================
	public PropTree getChild(int index)
	{
		return (PropTree)data.elementAt(index);
	}

	//=============================================================================
	public int childCount()
	{
		return data == null ? 0 : data.size();
	}

	//=============================================================================
	/**
	 * @return the direct children with the key, in order; never null
	 */
	public PropTree[] getChilds(String key)
	{
		Vector v = new Vector();
		for (int i=0; i<childCount(); i++) {
			PropTree node = (PropTree)data.elementAt(i);
			if (key.equals(node.key)) v.addElement(node);
		}
		PropTree[] nodes = new PropTree[v.size()];
		v.copyInto(nodes);
		return nodes;
	}

	//=============================================================================
	/**
	 * Appends a new node for the last segment of the path; earlier segments are
	 * looked up or created.
	 */
	public PropTree insertNode(String path, String value)
	{
		PropTree node = this;
		int p = path.lastIndexOf('.');
		if (p != -1) {
			node = lastOrCreate(path.substring(0, p));
			path = path.substring(p+1);
		}
		PropTree child = new PropTree(path, value);
		node.addChild(child);
		return child;
	}

	//=============================================================================
	public void addChild(PropTree node)
	{
		if (data == null) data = new Vector();
		data.addElement(node);
		if (all != null) all.addElement(node);
		if (node.parent == null) node.parent = this;
	}

	//=============================================================================
	/**
	 * Adds a comment line, or "" for a blank line, after the children added so far.
	 */
	public void addComment(String line)
	{
		if (all == null) {
			all = new Vector();
			for (int i=0; i<childCount(); i++) all.addElement(data.elementAt(i));
		}
		all.addElement(line);
	}

	//=============================================================================
	/**
	 * Inserts a node as the document reader reads it. A key starting with dots is
	 * relative: one dot goes below this node, each further dot climbs one parent
	 * first. The last segment is always a new node.
	 */
	public PropTree continueNode(String key, String value)
	{
		PropTree node = this;
		if (key.startsWith(".")) {
			int n = 1;
			while (n < key.length() && key.charAt(n) == '.') {
				if (node.parent != null) node = node.parent;
				n++;
			}
			key = key.substring(n);
		}
		return node.insertNode(key, value);
	}

	//=============================================================================
	public void removeAllChilds()
	{
		data = null;
		all = null;
	}

	//=============================================================================
	public void removeFirstNode(String path)
	{
		PropTree node = this;
		int p = path.lastIndexOf('.');
		if (p != -1) {
			node = getLastNode(path.substring(0, p));
			path = path.substring(p+1);
		}
		if (node == null || node.data == null) return;
		for (int i=0; i<node.data.size(); i++) {
			PropTree child = (PropTree)node.data.elementAt(i);
			if (path.equals(child.key)) {
				node.data.removeElementAt(i);
				if (node.all != null) node.all.removeElement(child);
				if (node.data.size() == 0) node.data = null;
				return;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Protected/Private methods

	//=============================================================================
	private PropTree lastOrCreate(String path)
	{
		PropTree node = this;
		int start = 0;
		while (true) {
			int end = path.indexOf('.', start);
			String k = (end == -1 ? path.substring(start) : path.substring(start, end));
			PropTree child = node.getChild(k);
			if (child == null) {
				child = new PropTree(k, null);
				node.addChild(child);
			}
			node = child;
			if (end == -1) return node;
			start = end+1;
		}
	}
}
