/*
 * Writes a PropTree as text in the key = value format, Latin-1 encoded. saveNode walks the tree
 * depth first and builds dotted keys from the parent path; String entries among a node's children
 * become comment lines in place. dataNode prints one entry. It can shorten a key to leading dots
 * relative to the key before it, quotes values with edge blanks and folds long values into quoted
 * continuation lines. open sets the writer and lastKey, so comment and dataNode only work after
 * save has started.
 */
package com.syretec.javux.proptree;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

//=============================================================================
public class PropTreeDocWriter
{
	/**
	 * Highest number of leading dots a relative key may use; 0 writes every key in full.
	 */
	private int dots = 0;

	//=============================================================================
	public void setRelativeDots(int n)
	{
		dots = n;
	}

	private String assign = "= ";

	//=============================================================================
	public void setAssignment(String s)
	{
		assign = s;
	}

	private String indent = "\t";

	//=============================================================================
	public void setIndent(String s)
	{
		indent = s;
	}

	private String separator = "\r\n";

	//=============================================================================
	public void setSeparator(String s)
	{
		separator = s;
	}

	/**
	 * Target line width; longer values are folded into several quoted lines.
	 */
	private int line = 1000;

	//=============================================================================
	public void setLine(int n)
	{
		line = n;
	}

	//=============================================================================
	public void save(String fileName, PropTree procTree)
	{
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			save(fos, procTree);
			// I/O errors are swallowed, so the caller gets no sign of a failed save.
			fos.close();
		}
		catch (IOException e) {
		}
	}

	//=============================================================================
	public void save(OutputStream os, PropTree procTree)
	{
		open(os);
		// The root starts with an empty prefix; each keyed node adds its key and a '.' for its
		// children.
		saveNode(procTree, "", false);
		flush();
	}

	//-----------------------------------------------------------------------------
	// Protected/Private methods

	protected PrintWriter pw;

	//=============================================================================
	private void saveNode(PropTree node, String parentKey, boolean isDoubleKey)
	{
		// A keyed node gets its own line when it has a value, has no children, or repeats its
		// previous sibling's key; a keyed node with children but no value only adds its key to its
		// children's paths.
		if (node.key != null && (node.value != null || isDoubleKey || node.childCount()==0))
			dataNode(parentKey+node.key, node.value);

		String lastKey = null;
		PropTree subNode;
		// all is read in preference to data; it may also hold String entries, which are written as
		// comments in place.
		Vector v = node.all;
		if (v == null) v = node.data;
		if (v == null) return;
		if (node.key != null) parentKey = parentKey+node.key+".";

		for (int i=0; i<v.size(); i++) {
			Object o = v.elementAt(i);
			if (o instanceof String) {
				comment((String)o);
				continue;
			}
			subNode = (PropTree)o;
			// Each child needs a non-null key, and comparing it with the previous child's key
			// marks a repeat.
			saveNode(subNode, parentKey, subNode.key.equals(lastKey));
			lastKey = subNode.key;
		}
	}

	//=============================================================================
	private void open(OutputStream os) {

		OutputStreamWriter ow;

		try {
			ow = new OutputStreamWriter(os, "ISO8859_1");
		}
		catch (UnsupportedEncodingException e) {
			try {
				ow = new OutputStreamWriter(os, "ISO-8859-1");
			}
			catch (UnsupportedEncodingException e2) {
				ow = new OutputStreamWriter(os);
			}
		}
		pw = new PrintWriter(ow);
		// Reset so that the first key of each save shares no prefix and is written in full.
		lastKey = "";
	}

	//=============================================================================
	public void flush()
	{
		if (pw != null) pw.flush();
	}

	//=============================================================================
	public void comment(String text)
	{
		if (text == null || text.length()==0) {
			println("");
		}
		else {
			// A '#' is added unless the text already starts with one; null or empty text writes a
			// blank line.
			if (text.charAt(0) != '#') pw.print('#');
			println(text);
		}
	}

	private String lastKey;

	//=============================================================================
	public void dataNode(String key, String procData)
	{
		String writtenKey = key;

		// abbreviate the prefix shared with the previous key using relative dots
		if (dots > 0) {
			// Sibling case: key a.b.d after a.b.c matches up to a.b., so p=4 and nDots=2. Then
			// ndp=2, since lastKey has no dots after p. With a one-tab indent, pre=2-2=0, and the
			// key is written as ..d.
			int slen=key.length(), lkey=lastKey.length();
			int p=0, nDots=0;
			int cmp=Math.min(slen, lkey);
			int ix;
			for (ix=0; ix<cmp; ix++) {
				char ch = key.charAt(ix);
				if (ch != lastKey.charAt(ix)) break;
				if (ch == '.') {p=ix+1; nDots++;}
			}
			int ndp=2;
			// Child case: key a.b.c after a.b matches all of lastKey and the next char is '.', so
			// p=4, ndp=1 and nDots=2. pre is then 1, and the key is written as a tab, '.' and c.
			if (ix == cmp && slen > cmp && key.charAt(ix)=='.') {
				p=ix+1; ndp=1; nDots++;
			}
			if (p>0) {
				for (int dp=p; dp<lkey; dp++) {
					if (lastKey.charAt(dp) == '.') ndp++;
				}

				if (ndp<=dots) {
					int n=indent.length(); int pre=0;
					// pre is how many indent copies go before the dots; with a one-character
					// indent it is nDots minus ndp.
					if (n>0) pre = nDots - (ndp+n-1)/n;

					StringBuffer sb = new StringBuffer();
					for (int i=0; i<pre; i++) {
						sb.append(indent);
					}
					for (int i=0; i<ndp; i++) {
						sb.append('.');
					}

					// The short form is used only when it is shorter than the prefix it replaces.
					if (sb.length() < p) {
						sb.append(key.substring(p));
						writtenKey=sb.toString();
					}

				}
			}
		}

		pw.print(writtenKey);
		pw.print(assign);
		int m = writtenKey.length() + assign.length();

		// lastKey keeps the full key, not the shortened one, for the next comparison.
		lastKey = key;
		if (procData == null) {
			println("");
		}
		else {
			int dlen=procData.length();
			if (dlen == 0) {
				// An empty value is written as "" so it stays distinct from null, which leaves the
				// value blank.
				println("\"\"");
			}
			else {
				String transData=PropTreeDocCoder.encode(procData, false);
				dlen = transData.length();
				// Folding example with line=20, m=7, a one-tab indent and 40 chars: the first
				// piece takes 20-7-2=11 chars. The middle piece takes chars 11 to 28, and the last
				// piece takes 28 to 40. Each piece is quoted, and each continuation line starts
				// with the indent.
				if (dlen + m > line) {
					int start=0, end=0;
					int n=indent.length();
					if (m+4 < line) {
						//fold at 'assign'
						end = line - m - 2;
						pw.print('"');
						pw.print(transData.substring(start, end));
						println("\"");
					}
					start = end;
					//middle folds
					while (dlen-start+2+n > line) {
						end = start+line-2-n;
						pw.print(indent);
						pw.print('"');
						pw.print(transData.substring(start, end));
						println("\"");
						start = end;
					}
					//last fold
					if (start < dlen) {
						pw.print(indent);
						pw.print('"');
						pw.print(transData.substring(start));
						println("\"");
					}

				}
				else {
					// Values with leading or trailing blanks are quoted because the reader trims
					// every line.
					if (transData.charAt(0) == ' ' || transData.charAt(0) == '\t' ||
						transData.charAt(dlen-1) == ' ' || transData.charAt(dlen-1) == '\t') {
							pw.print("\"");
							pw.print(transData);
							println("\"");
					}
					else
						println(transData);
				}
			}
		}

	}

	//=============================================================================
	private void println(String s)
	{
		// Lines end with the configured separator, not the platform line ending.
		pw.print(s);
		pw.print(separator);
	}

}
