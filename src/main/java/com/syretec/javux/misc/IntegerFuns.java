package com.syretec.javux.misc;

//=============================================================================
public class IntegerFuns
{
	//=============================================================================
	public static int parseInt(String s, int def)
	{
		return parseInt(s, def, 10);
	}

	//=============================================================================
	/**
	 * @return the value, or 'def' for null or unparsable text; 8 hex digits from
	 * 80000000 up wrap to negative values
	 */
	public static int parseInt(String s, int def, int radix)
	{
		if (s == null) return def;
		try {
			long v = Long.parseLong(s.trim(), radix);
			if (v > 0xffffffffL || v < Integer.MIN_VALUE) return def;
			if (radix == 10 && v > Integer.MAX_VALUE) return def;
			return (int)v;
		}
		catch (NumberFormatException e) {
			return def;
		}
	}
}
