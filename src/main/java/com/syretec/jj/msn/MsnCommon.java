/*
 * Static helpers that build a registration credential and split an account name of the form
 * user@domain.
 */
package com.syretec.jj.msn;

import com.syretec.jj.StringCodec;

import java.io.UnsupportedEncodingException;

public class MsnCommon extends StringCodec
{
	private static String charset = "UTF8";

	public static byte[] toUtf8Bytes(String s)
	{
		try
		{
			return s.getBytes(charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// If the charset name is rejected, the call is retried once with UTF-8, which is kept
			// for later calls; if that also fails, StringCodec.toBytes is used.
			if (!charset.equals("UTF-8"))
			{
				charset = "UTF-8";
				return toUtf8Bytes(s);
			}
			else
			{
				return StringCodec.toBytes(s);
			}
		}
	}

	public static final String APP_ID = "a";

	public static String buildKeyCredential(String appid, String originalPassword, String userAtDomain, String region, String locale)
	{
		// A fresh random prefix is made for each call; it feeds both encoding keys and appears
		// unencoded right after appid in the result.
		String keycredtkprefix = StringCodec.newRandomHash();
		
		String keypass = StringCodec.encodeWithKey(originalPassword, keycredtkprefix+userAtDomain);
		String keyUserInfo = userAtDomain+"/"+region+"/"+locale;
		
		String keyUserInfoEnc = StringCodec.encodeBytesWithKey(toUtf8Bytes(keyUserInfo), keycredtkprefix+"ccc");
		
		return appid+keycredtkprefix+keypass+keyUserInfoEnc;
	}

	public static String getDomain(String userAtDomain)
	{
		if (userAtDomain == null)
		{
			return null;
		}

        if (StringCodec.hasTildePrefix(userAtDomain))
		{
			return null;
		}

        int i = userAtDomain.indexOf('@');
        // A name without @ gets the fixed default domain, while a tilde-prefixed name has no
        // domain.
        if (i == -1)
		{
			return "users.example";
		}

        return userAtDomain.substring(i+1);
	}

	public static String getUserName(String userAtDomain)
	{
		if (userAtDomain == null)
		{
			return null;
		}

        // Tilde-prefixed names and names without @ are returned whole.
        if (StringCodec.hasTildePrefix(userAtDomain))
		{
			return userAtDomain;
		}

        int i = userAtDomain.indexOf('@');

        if (i == -1)
		{
			return userAtDomain;
		}

        return userAtDomain.substring(0, i);
	}	
}
