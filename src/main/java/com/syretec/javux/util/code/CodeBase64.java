/*
 * Decodes Base64 text into bytes. Trailing '=' padding and any character outside the standard
 * alphabet are skipped, and a four-state cycle spreads each 6-bit value over the output bytes.
 */
package com.syretec.javux.util.code;

//=============================================================================
public class CodeBase64
{
	//=============================================================================
	static public byte[] decode(String str)
	{
		// The output size comes from the length without padding: TWE= leaves 3 characters, and
		// 3*3/4 gives 2 bytes.
		int len=str.length();
		//remove ending ='s
		while (len>0 && str.charAt(len-1) == '=') len--;
		//calc. decoded size
		int outLen=len*3/4;
		//create ret. value buffer
		byte[] ret=new byte[outLen]; int outPos=0;

		//scan the string for valid characters
		int pos=0;
		for (int ix=0; ix<len; ix++) {

			if (outPos == outLen) break;

			//extract single 6-bit code char
			char ch=str.charAt(ix); int bits;
			if (ch >= 'A' && ch <= 'Z')
				bits = ch - 'A';
			else if (ch >= 'a' && ch <= 'z')
				bits = ch - 'a' + 26;
			else if (ch >= '0' && ch <= '9')
				bits = ch - '0' + 52;
			else if (ch=='+')
				bits = 62;
			else if (ch=='/')
				bits = 63;
			else
				continue;

			//pack single code char into 8 bits
			if (pos == 0) {

				// State 0 fills the top 6 bits of a byte; states 1 to 3 finish that byte with 2, 4
				// or 6 bits and begin the next one.
				ret[outPos] = (byte)(bits << 2);
				pos = 1;
			}
			else if (pos == 1) {

				ret[outPos] |= (byte)(bits >> 4);
				outPos++; if (outPos == outLen) break;
				ret[outPos] = (byte)(bits << 4);
				pos = 2;
			}
			else if (pos == 2) {

				ret[outPos] |= (byte)(bits >> 2);
				outPos++; if (outPos == outLen) break;
				ret[outPos] = (byte)(bits << 6);
				pos = 3;
			}
			else if (pos == 3) {

				ret[outPos] |= (byte)(bits);
				outPos++;
				pos = 0;
			}
		}

		// Skipped characters still counted toward outLen, so the buffer is cut to the bytes
		// actually written.
		if (outPos<outLen) {
			byte[] trimmed=new byte[outPos];
			System.arraycopy(ret, 0, trimmed, 0, outPos);
			ret=trimmed;
		}

		return ret;
	}
}
