package com.syretec.javux.util.code;

//=============================================================================
public class CodeBase64
{
	//=============================================================================
	static public byte[] decode(String str)
	{
		int len=str.length();
		//remove ending ='s
		while (len>0 && str.charAt(len-1) == '=') len--;
		//calc. decoded size
		int len2=len*3/4;
		//create ret. value buffer
		byte[] ret=new byte[len2]; int p2=0;

		//scan the string for valid characters
		int pos=0;
		// Characters outside the alphabet, such as line breaks, are skipped but were counted in
		// len. The buffer is therefore an upper bound and is trimmed at the end.
		for (int ix=0; ix<len; ix++) {

			if (p2 == len2) break;

			//extract single 6-bit code char
			char ch=str.charAt(ix); int ch2;
			if (ch >= 'A' && ch <= 'Z')
				ch2 = ch - 'A';
			else if (ch >= 'a' && ch <= 'z')
				ch2 = ch - 'a' + 26;
			else if (ch >= '0' && ch <= '9')
				ch2 = ch - '0' + 52;
			else if (ch=='+')
				ch2 = 62;
			else if (ch=='/')
				ch2 = 63;
			else
				continue;

			//pack single code char into 8 bits
			if (pos == 0) {

				// Each 4-char group fills 3 bytes as 6+2, 4+4 and 2+6 bits.
				ret[p2] = (byte)(ch2 << 2);
				pos = 1;
			}
			else if (pos == 1) {

				ret[p2] |= (byte)(ch2 >> 4);
				// Stop once the buffer is full, so leftover low bits of the last char are dropped.
				p2++; if (p2 == len2) break;
				ret[p2] = (byte)(ch2 << 4);
				pos = 2;
			}
			else if (pos == 2) {

				ret[p2] |= (byte)(ch2 >> 2);
				p2++; if (p2 == len2) break;
				ret[p2] = (byte)(ch2 << 6);
				pos = 3;
			}
			else if (pos == 3) {

				ret[p2] |= (byte)(ch2);
				p2++;
				pos = 0;
			}
		}

		if (p2<len2) {
			byte[] ret2=new byte[p2];
			System.arraycopy(ret, 0, ret2, 0, p2);
			ret=ret2;
		}

		return ret;
	}
}
