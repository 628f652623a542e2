/*
 * Decodes HTML character references in a string: decimal &#NN;, hexadecimal &#xNN; and the named
 * entities in tags. One pass over the string is driven by mode, which records whether the scan is
 * after '&', reading digits or matching a name. While matching a name, mode also gives the tags
 * index. A reference that breaks off emits '&' and rescans from the next character, so malformed
 * text passes through as written.
 */
package com.syretec.javux.util.code;

//=============================================================================
public class CodeHtml {

	//=============================================================================
	public static String decode(String str)
	{
		// Without '&' there is nothing to decode, and the same string is returned.
		if (str.indexOf('&') == -1)
			return str;

		// mode values from mode_name up are mode_name plus an index into tags. 5000 marks a failed
		// entity.
		int mode_none=0;
		int mode_and=100;
		int mode_dec=200;
		int mode_dec2=300;
		int mode_hex=400;
		int mode_name=1000;

		int rep=0;
		int mode=0;

		int len=str.length();
		int leftSide=0;
		StringBuffer sb = new StringBuffer(len);
		for (int ix=0; ix<len; ix++) {

			char ch=str.charAt(ix);

			if (mode == mode_none) {

				if (ch == '&') {
					mode = mode_and;
					// leftSide marks where the reference starts, for the rescan on failure and the
					// length check at ';'.
					leftSide = ix;
				}
				else
					sb.append(ch);
			}
			else

			if (mode == mode_and) {

				// After '&#' the next character decides between decimal and hex; anything else
				// becomes a named-entity lookup.
				if (ch == '#') {
					mode = mode_dec;
				}
				else {

					mode = 5000;
					for (int tx=0; tx<tags.length; tx++) {
						if (ch != tags[tx].charAt(1)) continue;
						mode = mode_name + tx;
						// Each tags entry is the replacement character followed by the entity
						// name, so charAt(0) is the output and charAt(1) the name's first letter.
						// For &lt; the 'l' first selects lArr, the earliest name starting with l.
						rep = tags[tx].charAt(0);
						break;
					}
				}
			}
			else

			if (mode == mode_dec) {

				if (ch >= '0' && ch <= '9') {
					mode = mode_dec2;
					// Decimal digits build rep in base 10 until ';': for &#233; rep goes 2, 23,
					// 233.
					rep = ch - '0';
				}
				else

				if (ch == 'x' || ch == 'X') {
					mode = mode_hex;
					rep = 0;
				}
				else {
					// '&#' followed by anything but a digit or 'x' is not a reference.
					mode = 5000;
				}
			}
			else

			// ';' terminates numeric and named entities
			if (ch == ';') {
				// rep is either the number built so far or the tag's replacement char. For
				// "&#x41;" it is 0x41 = 65. Code points above 0xFFFF become a surrogate pair;
				// values outside the Unicode range keep only their low 16 bits. A name that
				// is only a prefix of its tag fails.
				if (mode >= mode_name && ix-leftSide != tags[mode-mode_name].length())
					mode = 5000;
				else {
					if (Character.isValidCodePoint(rep))
						sb.appendCodePoint(rep);
					else
						sb.append((char)rep);
					mode = mode_none;
				}
			}
			else

			if (mode == mode_dec2) {

				if (ch >= '0' && ch <= '9')
					rep = rep*10 + ch - '0';
				else
					mode = 5000;
			}
			else

			if (mode == mode_hex) {

				// Hex digits of either case build rep in base 16, starting from 0 after the 'x'.
				if (ch >= '0' && ch <= '9')
					rep = rep*16 + ch - '0';
				else

				if (ch >= 'a' && ch <= 'f')
					rep = rep*16 + ch - 'a' + 10;
				else

				if (ch >= 'A' && ch <= 'F')
					rep = rep*16 + ch - 'A' + 10;
				else

					mode = 5000;
			}
			else {

				// off counts chars since '&', which is also the index in the tag string, because
				// the replacement char takes the place of '&'. In "&lt" the 't' has off 2, and
				// "<lt".charAt(2) is 't'.
				int off=ix-leftSide;
				// When the next character does not fit the current entry, only later entries are
				// tried. This works because tags keeps names that share a prefix next to each
				// other in ascending order. For &lt, 't' moves on from lArr past lambda and the
				// others to lt.
				if (off >= tags[mode-mode_name].length() || ch != tags[mode-mode_name].charAt(off)) {

					// look for a later tag sharing the prefix read so far
					int tx=(mode-mode_name)+1;
					mode = 5000;
					for (; tx<tags.length && off<tags[tx].length(); tx++) {

						int p=leftSide+1;
						while (p < ix) {
							if (str.charAt(p) != tags[tx].charAt(p-leftSide))
								break;
							p++;
						}
						// Once a later entry differs in the part already read, no entry after it
						// can match, and the search stops.
						if (p < ix)
							break;

						if (ch != tags[tx].charAt(off))
							continue;

						mode = mode_name + tx;
						rep = tags[tx].charAt(0);
						break;
					}
				}

			}

			if (mode == 5000) {

				sb.append('&');
				// ix goes back to leftSide, so after the loop's increment the scan resumes right
				// after the '&'. The rest is then read again as text or as a new reference.
				ix = leftSide;
				mode = mode_none;
			}
		}

		// keep an entity left unterminated at the end as plain text
		if (mode != mode_none)
			sb.append(str.substring(leftSide));

		return sb.toString();
	}

	//=============================================================================
	private static final String[] tags={
		"\u00c6AElig",
		"\u00c1Aacute",
		"\u00c2Acirc",
		"\u00c0Agrave",
		"\u0391Alpha",
		"\u00c5Aring",
		"\u00c3Atilde",
		"\u00c4Auml",
		"\u0392Beta",
		"\u00c7Ccedil",
		"\u03a7Chi",
		"\u2021Dagger",
		"\u0394Delta",
		"\u00d0ETH",
		"\u00c9Eacute",
		"\u00caEcirc",
		"\u00c8Egrave",
		"\u0395Epsilon",
		"\u0397Eta",
		"\u00cbEuml",
		"\u0393Gamma",
		"\u00cdIacute",
		"\u00ceIcirc",
		"\u00ccIgrave",
		"\u0399Iota",
		"\u00cfIuml",
		"\u039aKappa",
		"\u039bLambda",
		"\u039cMu",
		"\u00d1Ntilde",
		"\u039dNu",
		"\u0152OElig",
		"\u00d3Oacute",
		"\u00d4Ocirc",
		"\u00d2Ograve",
		"\u03a9Omega",
		"\u039fOmicron",
		"\u00d8Oslash",
		"\u00d5Otilde",
		"\u00d6Ouml",
		"\u03a6Phi",
		"\u03a0Pi",
		"\u2033Prime",
		"\u03a8Psi",
		"\u03a1Rho",
		"\u0160Scaron",
		"\u03a3Sigma",
		"\u00deTHORN",
		"\u03a4Tau",
		"\u0398Theta",
		"\u00daUacute",
		"\u00dbUcirc",
		"\u00d9Ugrave",
		"\u03a5Upsilon",
		"\u00dcUuml",
		"\u039eXi",
		"\u00ddYacute",
		"\u0178Yuml",
		"\u0396Zeta",
		"\u00e1aacute",
		"\u00e2acirc",
		"\u00b4acute",
		"\u00e6aelig",
		"\u00e0agrave",
		"\u2135alefsym",
		"\u03b1alpha",
		"&amp",
		"\u2227and",
		"\u2220ang",
		"\u00e5aring",
		"\u2248asymp",
		"\u00e3atilde",
		"\u00e4auml",
		"\u201ebdquo",
		"\u03b2beta",
		"\u00a6brvbar",
		"\u2022bull",
		"\u2229cap",
		"\u00e7ccedil",
		"\u00b8cedil",
		"\u00a2cent",
		"\u03c7chi",
		"\u02c6circ",
		"\u2663clubs",
		"\u2245cong",
		"\u00a9copy",
		"\u21b5crarr",
		"\u222acup",
		"\u00a4curren",
		"\u21d3dArr",
		"\u2020dagger",
		"\u2193darr",
		"\u00b0deg",
		"\u03b4delta",
		"\u2666diams",
		"\u00f7divide",
		"\u00e9eacute",
		"\u00eaecirc",
		"\u00e8egrave",
		"\u2205empty",
		"\u2003emsp",
		"\u2002ensp",
		"\u03b5epsilon",
		"\u2261equiv",
		"\u03b7eta",
		"\u00f0eth",
		"\u00ebeuml",
		"\u20aceuro",
		"\u2203exist",
		"\u0192fnof",
		"\u2200forall",
		"\u00bdfrac12",
		"\u00bcfrac14",
		"\u00befrac34",
		"\u2044frasl",
		"\u03b3gamma",
		"\u2265ge",
		">gt",
		"\u21d4hArr",
		"\u2194harr",
		"\u2665hearts",
		"\u2026hellip",
		"\u00ediacute",
		"\u00eeicirc",
		"\u00a1iexcl",
		"\u00ecigrave",
		"\u2111image",
		"\u221einfin",
		"\u222bint",
		"\u03b9iota",
		"\u00bfiquest",
		"\u2208isin",
		"\u00efiuml",
		"\u03bakappa",
		"\u21d0lArr",
		"\u03bblambda",
		"\u2329lang",
		"\u00ablaquo",
		"\u2190larr",
		"\u2308lceil",
		"\u201cldquo",
		"\u2264le",
		"\u230alfloor",
		"\u2217lowast",
		"\u25caloz",
		"\u200elrm",
		"\u2039lsaquo",
		"\u2018lsquo",
		"<lt",
		"\u00afmacr",
		"\u2014mdash",
		"\u00b5micro",
		"\u00b7middot",
		"\u2212minus",
		"\u03bcmu",
		"\u2207nabla",
		"\u00a0nbsp",
		"\u2013ndash",
		"\u2260ne",
		"\u220bni",
		"\u00acnot",
		"\u2209notin",
		"\u2284nsub",
		"\u00f1ntilde",
		"\u03bdnu",
		"\u00f3oacute",
		"\u00f4ocirc",
		"\u0153oelig",
		"\u00f2ograve",
		"\u203eoline",
		"\u03c9omega",
		"\u03bfomicron",
		"\u2295oplus",
		"\u2228or",
		"\u00aaordf",
		"\u00baordm",
		"\u00f8oslash",
		"\u00f5otilde",
		"\u2297otimes",
		"\u00f6ouml",
		"\u00b6para",
		"\u2202part",
		"\u2030permil",
		"\u22a5perp",
		"\u03c6phi",
		"\u03c0pi",
		"\u03d6piv",
		"\u00b1plusmn",
		"\u00a3pound",
		"\u2032prime",
		"\u220fprod",
		"\u221dprop",
		"\u03c8psi",
		"\"quot",
		"\u21d2rArr",
		"\u221aradic",
		"\u232arang",
		"\u00bbraquo",
		"\u2192rarr",
		"\u2309rceil",
		"\u201drdquo",
		"\u211creal",
		"\u00aereg",
		"\u230brfloor",
		"\u03c1rho",
		"\u200frlm",
		"\u203arsaquo",
		"\u2019rsquo",
		"\u201asbquo",
		"\u0161scaron",
		"\u22c5sdot",
		"\u00a7sect",
		"\u00adshy",
		"\u03c3sigma",
		"\u03c2sigmaf",
		"\u223csim",
		"\u2660spades",
		"\u2282sub",
		"\u2286sube",
		"\u2211sum",
		"\u2283sup",
		"\u00b9sup1",
		"\u00b2sup2",
		"\u00b3sup3",
		"\u2287supe",
		"\u00dfszlig",
		"\u03c4tau",
		"\u2234there4",
		"\u03b8theta",
		"\u03d1thetasym",
		"\u2009thinsp",
		"\u00fethorn",
		"\u02dctilde",
		"\u00d7times",
		"\u2122trade",
		"\u21d1uArr",
		"\u00fauacute",
		"\u2191uarr",
		"\u00fbucirc",
		"\u00f9ugrave",
		"\u00a8uml",
		"\u03d2upsih",
		"\u03c5upsilon",
		"\u00fcuuml",
		"\u2118weierp",
		"\u03bexi",
		"\u00fdyacute",
		"\u00a5yen",
		"\u00ffyuml",
		"\u03b6zeta",
		"\u200dzwj",
		"\u200czwnj"
	};
}
