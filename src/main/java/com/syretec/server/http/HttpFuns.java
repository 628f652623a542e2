package com.syretec.server.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Misc Http functions.
 */

public class HttpFuns
{
	// used with parseDate()
	static SimpleDateFormat formats[];

	// SimpleDateFormat is not thread safe, only used in (static) synchronized methods
	static SimpleDateFormat outFormat;
	static SimpleDateFormat cookieFormat;

	/**
	 * Created on first use. Every caller is static synchronized, so creation and use share the
	 * class lock.
	 */
	private static synchronized void ensureFormats()
	{
		if ( formats != null ) return;
		formats = new SimpleDateFormat[3];
		formats[0] = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
		formats[1] = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz", Locale.US );
		formats[2] = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US );

		outFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
		cookieFormat = new SimpleDateFormat( "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US );
		outFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		cookieFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
	}

	/**
	 * Parse HTTP date strings.
	 *<pre>
	 *    Sun, 06 Nov 1994 08:49:37 GMT  ; RFC 822, updated by RFC 1123
	 *    Sunday, 06-Nov-94 08:49:37 GMT ; RFC 850, obsoleted by RFC 1036
	 *    Sun Nov  6 08:49:37 1994       ; ANSI C's asctime() format
	 *</pre>
	 */
	public static synchronized long parseDate(String dateString) {
		ensureFormats();
		// Formats are tried in order and the first that parses wins. If none match,
		// IllegalArgumentException is thrown.
		for (int i = 0; i < formats.length; i++) {
			try {
				return formats[i].parse(dateString).getTime();
			} catch (Exception e) { }
		}
		throw new IllegalArgumentException("Couldn't parse HttpDate: " + dateString);
	}

	/**
	 * Format http date.
	 */
	public static synchronized String formatDate( long date )
	{
		ensureFormats();
		return outFormat.format( new Date( date ) );
	}

	/**
	 * Format http cookie "Expires" header date.
	 */
	public static synchronized String formatCookieDate( long date )
	{
		ensureFormats();
		return cookieFormat.format( new Date( date ) );
	}

	public static String decodeURI( String s )
	{
		StringBuffer buf=new StringBuffer();
		for (int i=0, l=s.length(); i<l; i++)
		{
			char c=s.charAt( i );
			// Each '%' must be followed by two hex digits, or substring or parseInt throws.
			// Example: "a+b%2Fc" gives "a b/c". Each escape becomes one char, so multi-byte
			// sequences need the charset overload.
			if (c=='+')
				c=' ';
			else if (c=='%') {
				c=(char)Integer.parseInt( s.substring( i+1, i+3 ), 16);
				i+=2;
			}
			buf.append( c );
		}
		return buf.toString();
	}


	/**
	 * Decode using the given charset.
	 * Bytes must form string using utf8, etc charset.
	 * For example
	 * %C3%A9%C3%A6%C3%A5%C3%B8%C3%B6%C3%BC%C3%84%C3%85%C3%93%3F%2F%26
	 */
	public static String decodeURI( String s, String charset ) throws UnsupportedEncodingException
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		for (int i=0, l=s.length(); i<l; i++)
		{
			char c=s.charAt( i );
			if (c=='+')
				c=' ';
			else if (c=='%') {
				// Every char, literal or decoded, is written as one byte, so the input should be
				// ASCII apart from % escapes. Example: "%C3%A9" gives two bytes, which decode to
				// one char in UTF-8.
				c=(char)Integer.parseInt( s.substring( i+1, i+3 ), 16);
				i+=2;
			}
			baos.write( (byte)c );
		}
		return new String( baos.toByteArray(), charset );
	}

	/**
	 * Encode space, " # % + , ; and ? in url params.
	 */
	public static String encodeURI( String param )
	{
		StringBuffer buf=new StringBuffer();
		for (int i=0; i<param.length(); i++)
		{
			char c=param.charAt( i );
			// Only these eight characters are escaped; all others pass through unchanged. Escaping
			// '%' and '+' lets decodeURI restore the original.
			switch( c )
			{
			case '"': // %22	"
				buf.append( "%22" );
				break;
			case '%': // %25	%
				buf.append( "%25" );
				break;
			case '+': // %2B	+
				buf.append( "%2B" );
				break;
			case ' ': // %20	 	" " for +
				buf.append( "%20" );
				break;
			case '?': // %3F	?
				buf.append( "%3F" );
				break;
			case '#': // %23	#
				buf.append( "%23" );
				break;
			case ';': // %3B	;
				buf.append( "%3B" );
				break;
			case ',': // %2C	,
				buf.append( "%2C" );
				break;
			default:
				buf.append( c );
			}
		}
		return buf.toString();
	}

	/**
	 * Quote cookie or param.
	 */
	public static String quote( String s, String method )
	{
		// Null stays null. Empty gives a pair of quotes. Only double quotes are escaped, so a"b
		// becomes "a\"b".
		if (s==null) return null;
		if (s.length()==0) return "\"\"";
		StringBuffer buf=new StringBuffer();
		buf.append('"');
		for (int i=0; i<s.length(); i++)
		{
			char c=s.charAt( i );
			if (c=='"')
				buf.append( "\\\"" );
			else
				buf.append( c );
		}
		buf.append('"');
		return buf.toString();
	}

	/**
	 * Split and fetch cookie param, allowing quoted strings.
	 * @param str String being parsed.
	 * @param delim1 delimiter character.
	 * @param delim2 alternative delimiter character.
	 * @param result vector where string tokens stored. Store also empty tokens; empty ("") or empty quoted ("\"\"");
	 * @return Rest of str, not decoded yet.
	 */
	private static String fetchToken( String str, char delim1, char delim2, Vector result )
	{
		str=str.trim();
		if (str.length()==0) return str;

		int i;
		// A backslash takes the next character literally, and an unmatched quote takes the rest of
		// the string. Text between the closing quote and the next delimiter is dropped.
		if (str.charAt( 0 )=='"') // quoted string
		{
			StringBuffer buf=new StringBuffer();
			boolean escape=false;
			for (i=1; i<str.length(); i++)
			{
				char c=str.charAt( i );
				if (!escape && c=='\\') // backslash escapes the next character
					escape=true;
				else if (!escape && c=='"') {
					i++;
					break;
				} else {
					buf.append( c );
					escape=false;
				}
			}
			result.addElement( buf.toString() );

			if (i<str.length())
			{
				int endIx1=str.indexOf( delim1, i );
				int endIx2=str.indexOf( delim2, i );
				if (endIx2!=-1 && (endIx1==-1 || endIx2<endIx1))
					endIx1=endIx2;
				if (endIx1!=-1)
					return str.substring( endIx1+1 );
			}
			return "";
		}
		else // ordinary string
		{
			// Splits at whichever delimiter comes first; with no delimiter, the whole rest is one
			// token and "" is returned.
			int endIx1=str.indexOf( delim1 );
			int endIx2=str.indexOf( delim2 );
			if (endIx2!=-1 && (endIx1==-1 || endIx2<endIx1))
				endIx1=endIx2;
			if (endIx1!=-1) {
				result.addElement( str.substring( 0, endIx1 ).trim() );
				return str.substring( endIx1+1 );
			} else {
				result.addElement( str );
				return "";
			}
		}
	}

	public static String[] splitParams( String str )
	{
		Vector v=new Vector();
		// Delimiters alternate between ';' or ',' and '='. The loop stops when the rest is empty,
		// so blank input gives an empty array.
		for (;;)
		{
			str=fetchToken( str, ';', ',', v );
			if (str.length()==0)
				break;
			str=fetchToken( str, '=', '=', v );
		}
		String[] strs=new String[ v.size() ];
		v.copyInto( strs );
		return strs;
	}
}
