/*
 * Hashes strings with MD5 and renders bytes as lowercase hex; transform feeds the digest straight
 * into toHex.
 */
package com.syretec.javux.util.code;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//=============================================================================
public class Md5
{
	//=============================================================================
	/**
	 * @return the MD5 of the string's UTF-8 bytes as 32 lowercase hex chars
	 */
	static public String transform(String s)
	{
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		}
		catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
			// rethrown unchecked.
			throw new RuntimeException(e.toString());
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	//=============================================================================
	/**
	 * @return lowercase hex, 2 chars per byte
	 */
	static public String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer(b.length*2);
		for (int i=0; i<b.length; i++) {
			// The mask drops the sign bits the shift copies in for negative bytes: byte 0xff (-1)
			// gives nibbles 15 and 15, written "ff".
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
