/*
 * Keeps String keys in two parallel Vectors that share indices, so keys.elementAt(i) belongs to
 * values.elementAt(i); keys stay ascending by compareTo with no duplicates. Every lookup and
 * change goes through the binary search, and a negative search result becomes the insertion point
 * that keeps that order.
 */
package com.syretec.javux.util;

import java.util.Vector;

//=============================================================================
/**
 * A map of String keys to values, kept sorted by key (String.compareTo).
 * Null values are stored.
 */
public class SortMap
{
	private Vector keys = new Vector();
	private Vector values = new Vector();

	//=============================================================================
	public SortMap()
	{
	}

	//=============================================================================
	public void set(String key, Object value)
	{
		// For keys [b, d] and key c the search returns -2, so both vectors get the new entry at
		// index 1.
		int p = search(key);
		if (p >= 0) {
			values.setElementAt(value, p);
		}
		else {
			// Both vectors are inserted at the same index, or the pairing of keys and values would
			// shift.
			keys.insertElementAt(key, -p-1);
			values.insertElementAt(value, -p-1);
		}
	}

	//=============================================================================
	public Object get(String key)
	{
		int p = search(key);
		// A missing key and a key stored with a null value both give null; find tells the two
		// apart.
		return p >= 0 ? values.elementAt(p) : null;
	}

	//=============================================================================
	/**
	 * @return index of the key, or -1
	 */
	public int find(String key)
	{
		int p = search(key);
		return p >= 0 ? p : -1;
	}

	//=============================================================================
	public String key(int i)
	{
		return (String)keys.elementAt(i);
	}

	//=============================================================================
	public Object value(int i)
	{
		return values.elementAt(i);
	}

	//=============================================================================
	public int size()
	{
		return keys.size();
	}

	//=============================================================================
	public void removeAllElements()
	{
		keys.removeAllElements();
		values.removeAllElements();
	}

	//=============================================================================
	public Object remove(String key)
	{
		int p = search(key);
		return p >= 0 ? remove(p) : null;
	}

	//=============================================================================
	public Object remove(int i)
	{
		Object o = values.elementAt(i);
		keys.removeElementAt(i);
		values.removeElementAt(i);
		return o;
	}

	//=============================================================================
	public Vector getKeys()
	{
		// Vector.clone is a shallow copy, so changes to the returned Vector do not reach the map,
		// though the elements themselves are shared.
		return (Vector)keys.clone();
	}

	//=============================================================================
	public Vector getValues()
	{
		return (Vector)values.clone();
	}

	//-----------------------------------------------------------------------------
	// Protected/Private methods

	//=============================================================================
	/**
	 * binary search: index of the key, or -(insertion point)-1
	 */
	private int search(String key)
	{
		int lo = 0, hi = keys.size()-1;
		while (lo <= hi) {
			// The unsigned shift halves the sum correctly even when lo+hi passes
			// Integer.MAX_VALUE.
			int mid = (lo+hi) >>> 1;
			int c = ((String)keys.elementAt(mid)).compareTo(key);
			if (c < 0) lo = mid+1;
			else if (c > 0) hi = mid-1;
			else return mid;
		}
		// lo is where the key would go: every key before it compares lower, every key from it on
		// compares higher.
		return -lo-1;
	}
}
