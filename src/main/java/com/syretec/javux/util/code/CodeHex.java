/*
 * Converts between byte arrays and lowercase hex text; the byte-to-hex direction is Md5.toHex.
 */
package com.syretec.javux.util.code;

//=============================================================================
public class CodeHex
{
	//=============================================================================
	static public String bytesToHex(byte[] b)
	{
		return Md5.toHex(b);
	}

	//=============================================================================
	/**
	 * @return the bytes of a hex string, or null for null
	 */
	static public byte[] hexToBytes(String s)
	{
		if (s == null) return null;
		// Two characters make one byte, high nibble first, so "a5" gives 0xa5 and a trailing odd
		// character is not read.
		byte[] b = new byte[s.length()/2];
		for (int i=0; i<b.length; i++) {
			b[i] = (byte)((Character.digit(s.charAt(i*2), 16) << 4) | Character.digit(s.charAt(i*2+1), 16));
		}
		return b;
	}
}
