/*
 * Parses a line-based text format into a PropTree. Lines hold key = value or key: value entries,
 * '#' comments and blank lines, and a line starting with a quote continues the value before it.
 * The current entry is kept in fields until the next key line, comment or end of input; procLine
 * then decodes the value with PropTreeDocCoder.decode and adds the node. The input is read as
 * Latin-1.
 */
package com.syretec.javux.proptree;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

//=============================================================================
public class PropTreeDocReader
{
	/**
	 * While true, '#' lines and blank lines are dropped; when false they are attached as comments
	 * to the node of the last entry, or to the root before any entry.
	 */
	boolean skipComments = true;

	//=============================================================================
	public void setSkipComments(boolean flag)
	{
		skipComments = flag;
	}

	//=============================================================================
	public PropTree load(String fileName)
	{
		return load(fileName, null);
	}

	//=============================================================================
	public PropTree load(String fileName, PropTree rootNode)
	{
		try {
			FileInputStream fis = new FileInputStream(fileName);
			PropTree pm=load(fis, rootNode);
			fis.close();
			return pm;
		}
		catch (IOException e) {
			// A file that cannot be opened, read or closed gives null rather than a tree.
			return null;
		}
	}

	//=============================================================================
	public PropTree load(InputStream is, PropTree rootNode)
	{
		if (rootNode == null) {
			rootNode = new PropTree();
		}
		else {
			// A supplied node loses its existing children first, so the result holds only what
			// this stream contains.
			rootNode.removeAllChilds();
		}
		// The target tree and the current entry live in fields, so one reader must not parse two
		// streams at the same time.
		this.rootNode = rootNode;
		load(is);

		return rootNode;
	}

	//-----------------------------------------------------------------------------
	// Protected/Private methods

	private PropTree rootNode; private PropTree lastNode;

	/**
	 * key is null while no entry is waiting to be stored; value collects that entry's text,
	 * including any quoted continuation lines.
	 */
	private String key; private StringBuffer value;
	private boolean valueQuoted;

	//=============================================================================
	private void load(InputStream is) {

		BufferedReader br;
		InputStreamReader r = null;
		try {
			// Falls back to the other spelling of the Latin-1 charset name, then to the platform
			// default.
			r = new InputStreamReader(is, "ISO8859_1");
		}
		catch (UnsupportedEncodingException e) {
			try {
				r = new InputStreamReader(is, "ISO-8859-1");
			}
			catch (UnsupportedEncodingException e2) {
				r = new InputStreamReader(is);
			}
		}
		br = new BufferedReader(r);
		value = new StringBuffer();
		valueQuoted = false;

		while (true) {
			String line;
			try {
				line = br.readLine();
				if (line == null) {
					// End of input stores the last entry; a read error breaks out of the loop
					// without storing it.
					procLine();
					break;
				}
			}
			catch (IOException e) {
				break;
			}

			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				// A blank or comment line stores the current entry before the comment is kept, so
				// a comment lands after the entry above it.
				procLine();
				procComment(line);
				continue;
			}

			// A line starting with a quote extends the current value: after k = "ab", a next line
			// "cd" gives k the value abcd.
			if (isQuoted(line)) {
				value.append(unquote(line));
				valueQuoted = true;
			}
			else {
				procLine();
				int p=line.indexOf('=');
				int p2=line.indexOf(':');
				// Whichever of '=' and ':' comes first splits the line, so a:b=c has key a and
				// value b=c; a line with neither, or starting with one, is skipped below.
				if (p2 != -1 && p2<p || p == -1) p=p2;
				if (p > 0) {
					key = line.substring(0,p).trim();
					line = line.substring(p+1).trim();
					// The flag lets procLine tell k = "", an empty string, from k =, which stores
					// a null value.
					if (isQuoted(line)) {
						valueQuoted = true;
					}
					value.append(unquote(line));
				}
			}
		}
		try {
			is.close();
		}
		catch (IOException e) {
		}
		return;
	}

	//=============================================================================
	private boolean isQuoted(String line)
	{
		if (line.length()<1) return false;
		if (line.charAt(0) == '"' || line.charAt(0) == '\'') return true;
		return false;
	}

	//=============================================================================
	private String unquote(String line)
	{
		// Strips at most one quote from each end, and the two ends need not use the same quote
		// character.
		if (line.length()>0 && (line.charAt(0) == '"' || line.charAt(0) == '\'')) {
			line = line.substring(1);
		}
		if (line.length()>0 && (line.charAt(line.length()-1) == '"' || line.charAt(line.length()-1) == '\'')) {
			line = line.substring(0,line.length()-1);
		}
		return line;
	}

	//=============================================================================
	private void procComment(String line)
	{
		if (skipComments) return;
		if (lastNode != null)
			lastNode.addComment(line);
		else
			rootNode.addComment(line);
	}

	//=============================================================================
	private void procLine()
	{
		if (key == null) return;
		if (value.length()==0 && !valueQuoted)
			procDataNode(key, null);
		else
			procDataNode(key, PropTreeDocCoder.decode(value.toString()));
		key = null;
		value.setLength(0);
		valueQuoted = false;
	}

	//=============================================================================
	public void procDataNode(String lkey, String lvalue)
	{
		// A key starting with '.' goes to continueNode of the previous entry's node instead of the
		// root's, and the node returned becomes the base for the next such key.
		if (lkey.startsWith(".") && lastNode!=null) {
			lastNode = lastNode.continueNode(lkey, lvalue);
		}
		else {
			lastNode = rootNode.continueNode(lkey, lvalue);
		}
	}
}
