/*
 * Keeps the server configuration as a property tree loaded from one file and records undo groups
 * of changed values. Each setString that really changes a value sets the modified flag and, for
 * every Undok listed on its key, keeps the value it had before the first change. save writes the
 * file only when something changed, first raising the flag key of each ConfigKey-based group that
 * still holds entries. undo restores a group's kept values, and clearUndo drops a group, lowers
 * its flag and saves.
 */
package com.syretec.server.config;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.SortMap;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handle Javu Server configuration file.
 *
 * Undo function combines several values to a group and undoing restores all values.
 */

public class JavuServerConfig
{
	private PropTree propTree;
	private String configFileName;

	private boolean modified; // tree modifications needs saving

	/**
	 * Maps each Undok to a SortMap from property key to its value before the group's first change.
	 */
	private Hashtable undos=new Hashtable(); // [undok] = SortMap

	private static boolean strEquals( String a, String b )
	{
		if (a==null)
			return (b==null);
		return a.equals( b );
	}

	/**
	 * Open configuration file.
	 */
	public JavuServerConfig( String file )
	{
		configFileName=file;

		PropTreeDocReader reader=new PropTreeDocReader();
		reader.setSkipComments( false );
		propTree=new PropTree();
		reader.load( file, propTree );
	}

	/**
	 * Save configuration file, if it is modified.
	 */
	public synchronized void save()
	{
		if (!modified)
			return;

		// enable undo node '1'
		Enumeration en=undos.keys();
		while (en.hasMoreElements())
		{
			Undok undok=(Undok)en.nextElement();
			// Groups built from a plain string have no flag key, so nothing is written for them
			// here.
			if (undok.key==null) // sub case
				continue;
			SortMap map=(SortMap)undos.get( undok );
			if (map.size()>0)
				setBoolean( undok.key, true );
		}

		PropTreeDocWriter writer=new PropTreeDocWriter();
		writer.setAssignment( "= " );
		writer.setLine( 80 );
		writer.save( configFileName, propTree );
	}

	public synchronized String getString( ConfigKey code )
	{
		return propTree.getString( code.key, code.defaultValue );
	}

	public synchronized void setString( ConfigKey code, String value )
	{
		// Read without the ConfigKey default, so the undo record keeps the stored value rather
		// than the default.
		String oldValue=propTree.getString( code.key );
		if (strEquals( value, oldValue )) return;

		for (int i=0; code.undos!=null && i<code.undos.length; i++)
			updateBackValue( code.undos[i], code.key, value, oldValue );
		modified=true;

		propTree.setString( code.key, value );
	}

	private void updateBackValue( Undok undok, String key, String value, String oldValue )
	{
		SortMap map=(SortMap)undos.get( undok );
		if (map==null)
		{
			map=new SortMap();
			undos.put( undok, map );
		}

		// The first change records the original, later changes keep it, and returning to it drops
		// the entry. Example: log.level at 3 is set to 5, so 3 is stored; set to 4, 3 is kept; set
		// back to 3, the entry is removed and isUndo turns false.
		int ix=map.find( key );
		if (ix!=-1) {
			// remove, if returning back to original value
			if (strEquals( value, (String)map.value( ix ) ))
				map.remove( ix );
		} else {
			map.set( key, oldValue );
		}
	}

	public boolean getBoolean( ConfigKey code )
	{
		String str=getString( code );
		// Only "1" or, in any case, "yes", "true" or "on" reads as true; a missing value or
		// anything else is false.
		return (str!=null &&
			(str.equals( "1" ) ||
			str.equalsIgnoreCase( "yes" ) ||
			str.equalsIgnoreCase( "true" ) ||
			str.equalsIgnoreCase( "on" )));
	}

	public void setBoolean( ConfigKey code, boolean value )
	{
		setString( code, (value)? "1":"0" );
	}

	public int getInteger( ConfigKey code )
	{
		try {
			String str=getString( code );
			// A missing or unparsable value yields 0; getString has already applied the ConfigKey
			// default.
			if (str==null) return 0;
			return Integer.parseInt( str );
		}
		catch( NumberFormatException e ) {}
		return 0; // error
	}

	public int getInteger( ConfigKey code, int defaultValue )
	{
		try {
			String str=getString( code );
			if (str==null) return defaultValue;
			return Integer.parseInt( str );
		}
		catch( NumberFormatException e ) {}
		return defaultValue; // error
	}

	public void setInteger( ConfigKey code, int i )
	{
		setString( code, String.valueOf( i ) );
	}

	/**
	 * Check if node is defined.
	 */
	public synchronized boolean isNode( ConfigKey code )
	{
		return (propTree.getLastNode( code.key )!=null);
	}

	/**
	 * Drop the undo list and save.
	 */
	public synchronized void clearUndo( Undok undok )
	{
		if (undok.key!=null)
			setBoolean( undok.key, false );
		undos.remove( undok );
		save();
	}

	/**
	 * Undo.
	 */
	public synchronized void undo( Undok undok )
	{
		SortMap map=(SortMap)undos.get( undok );
		if (map==null)
			return;

		// Nothing else shrinks this map, so the loop ends only because each restored key is
		// removed from every group, this one included.
		while (map.size()>0)
		{
			// set previous value
			String key=(String)map.key( 0 );
			String v=(String)map.value( 0 );
			propTree.setString( key, v);

			// remove from other undo groups
			Enumeration en=undos.elements();
			while (en.hasMoreElements())
				((SortMap)en.nextElement()).remove( key );
		}
	}

	/**
	 * Is item to undo.
	 */
	public synchronized boolean isUndo( Undok undok )
	{
		SortMap map=(SortMap)undos.get( undok );
		if (map==null)
			return false;
		return (map.size()>0);
	}
}
