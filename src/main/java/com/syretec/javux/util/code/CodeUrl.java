package com.syretec.javux.util.code;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

//=============================================================================
public class CodeUrl
{
	//=============================================================================
	/**
	 * Form encoding (application/x-www-form-urlencoded) of the UTF-8 bytes; '.' stays.
	 */
	static public String urlEncode(String s)
	{
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	//=============================================================================
	/**
	 * Decodes %XX sequences as UTF-8 bytes; '+' stays a '+', as in file URLs.
	 */
	static public String urlDecode(String s)
	{
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	//=============================================================================
	/**
	 * @return hex of the value, left-padded with '0' to 'digits'
	 */
	static public String toHexString(int value, int digits)
	{
		String s = Integer.toHexString(value);
		while (s.length() < digits) s = "0" + s;
		return s;
	}
}
