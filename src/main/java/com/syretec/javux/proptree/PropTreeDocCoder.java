package com.syretec.javux.proptree;

//=============================================================================
/**
 * Escapes values for the line based ISO 8859-1 document format: backslash and
 * line breaks get a backslash, quotes and characters above U+00FF become \\uXXXX.
 * A backslash before any other character is kept as it is.
 */
public class PropTreeDocCoder
{
	//=============================================================================
	public static String encode(String value, boolean flag)
	{
		StringBuffer sb = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					// Quotes are written as numbers too, since the reader strips a quote at
					// either end of a line.
					if (ch > 0xff || ch == '"' || ch == '\'') {
						String hex = Integer.toHexString(ch);
						sb.append("\\u");
						for (int j=hex.length(); j<4; j++) sb.append('0');
						sb.append(hex);
					}
					else
						sb.append(ch);
			}
		}
		return sb.toString();
	}

	//=============================================================================
	public static String decode(String raw)
	{
		if (raw.indexOf('\\') == -1) return raw;
		StringBuffer sb = new StringBuffer(raw.length());
		for (int i=0; i<raw.length(); i++) {
			char ch = raw.charAt(i);
			if (ch != '\\' || i+1 == raw.length()) {
				sb.append(ch);
				continue;
			}
			ch = raw.charAt(++i);
			if (ch == 'n') sb.append('\n');
			else if (ch == 'r') sb.append('\r');
			else if (ch == 'u' && i+4 < raw.length()) {
				try {
					sb.append((char)Integer.parseInt(raw.substring(i+1, i+5), 16));
					i += 4;
				}
				catch (NumberFormatException e) {
					sb.append('\\').append(ch);
				}
			}
			else if (ch == '\\') sb.append(ch);
			// other backslashes, as in hand-written paths, stay
			else sb.append('\\').append(ch);
		}
		return sb.toString();
	}
}
