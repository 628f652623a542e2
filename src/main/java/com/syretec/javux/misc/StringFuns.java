/*
 * Null-tolerant string helpers: literal replacement, null to empty, null-safe equality and an
 * empty test.
 */
package com.syretec.javux.misc;

//=============================================================================
public class StringFuns
{
	//=============================================================================
	/**
	 * Replaces every occurrence of 'find' (literal text) with 'repl'; a null 'repl' counts as "".
	 */
	public static String replaceAll(String s, String find, String repl)
	{
		if (repl == null) repl = "";
		int p = s.indexOf(find);
		if (p == -1) return s;
		// Example: replaceAll("a.b.c", ".", "-") copies "a", "b" and "c" around two "-" to give
		// "a-b-c".
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (p != -1) {
			sb.append(s.substring(start, p));
			sb.append(repl);
			// The search resumes after the match, so replaced text is not rescanned: "aaa" with
			// find "aa" and repl "b" gives "ba".
			start = p + find.length();
			p = s.indexOf(find, start);
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	//=============================================================================
	public static String notNull(String s)
	{
		return s == null ? "" : s;
	}

	//=============================================================================
	public static boolean equal(String a, String b)
	{
		// Two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}

	//=============================================================================
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
