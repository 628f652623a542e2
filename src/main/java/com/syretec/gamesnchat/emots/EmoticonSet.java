/*
 * Loads emoticon definitions from a property-tree stream and splits chat lines into plain text and
 * emoticons. The constructor fills emoticons with every entry that has an image and at least one
 * text, and maps each of those texts to its emoticon in index. parseText walks the line and uses
 * findFirstMatch and findLastMatch to narrow the range of index keys matching a growing prefix, so
 * at each position the longest matching text wins. The searches rely on index keys being in
 * ascending order.
 */
package com.syretec.gamesnchat.emots;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingSkin;

import java.io.InputStream;
import java.util.Vector;

/** 
* A set of emoticons.
*/
public class EmoticonSet {
	SortMap		index;
	
	protected final Emoticon[] emoticons;
	
	public EmoticonSet(InputStream rcFile) {
		PropTree tree = new PropTree();
		// A missing stream or a read error leaves the tree empty, giving a set with no emoticons.
		try {
			if (rcFile != null) {
				new PropTreeDocReader().load(rcFile, tree);
			}
		} catch (Exception e) {
			// Ignored.
		}

		index =	new SortMap();
		
		Vector vector = new Vector();

		PropTree[] emots = tree.getChilds("emot");
		for (
			int i = 0;
			emots != null && i < emots.length;
			i++
		) {
			Emoticon emot = new Emoticon();
			
			String imageSyntax
			= emots[i].getString();
			// The first and last characters are stripped to get the image name, so at least three
			// are needed to leave one.
			if (imageSyntax == null || imageSyntax.length() < 3) continue;
			
			emot.image
			= WingSkin.getImage(
				null,
				imageSyntax.substring(1, imageSyntax.length() - 1),
				null
			);
			if (emot.image == null) continue;

			PropTree[] texts = emots[i].getChilds("text");
			if (texts.length == 0) continue;
			
			// The first text is the one inserted with the image; every text, the first included,
			// maps to the same emoticon.
			emot.text = texts[0].getString();
			for (int j = 0; j < texts.length; j++) {
				index.set(texts[j].getString(),emot);
			}
			
			vector.addElement(emot);
		}

		emoticons = new Emoticon[vector.size()];
		vector.copyInto(emoticons);
	}
	
	public Emoticon[] getEmoticons() {
		return	emoticons;
	}
	
	/** @return array of Object's of type 'String' and 'Emoticon' */
	public Object[] parseText(String line) {
		int start = 0;
		int curPos = 0;
		Vector parts = new Vector();
		while (curPos < line.length()) {
			int prefixLength = 1;
			int chosen = -1;

			int firstMatch = findFirstMatch(
								line,
								curPos,
								prefixLength,
								0,
								index.size()
							);
			if (firstMatch != -1) {
				int lastMatch = findLastMatch(
								line,
								curPos,
								prefixLength,
								firstMatch,
								index.size()
							);
				// Each pass lengthens the prefix and narrows the range; a key exactly as long as
				// the prefix matches in full, and any later choice is longer. For keys ":(", ":)",
				// ":-)" at "hi :-)", the prefix ":" spans all three and ":-" leaves only ":-)",
				// which then matches in full and is chosen.
				while (firstMatch != -1) {
					if (index.key(firstMatch).length() == prefixLength) {
						chosen = firstMatch;
					}
					if (firstMatch != lastMatch) {
						++prefixLength;
						firstMatch = findFirstMatch(
										line,
										curPos,
										prefixLength,
										firstMatch,
										lastMatch + 1
									);
						if (firstMatch == -1) break;
						lastMatch = findLastMatch(
										line,
										curPos,
										prefixLength,
										firstMatch,
										lastMatch + 1
									);
					} else {
						// single candidate left: take it if it matches in full.
						if (compareAt(line,curPos,index.key(firstMatch),index.key(firstMatch).length()) == 0) {
							chosen = firstMatch;
						}
						break;
					}
				}
			}

			// With no match the scan moves one character on, and the skipped text stays in the
			// pending run that begins at start.
			if (chosen != -1) {
				// push some text first.
				if (curPos > start) {
			 		parts.addElement(line.substring(start,curPos));
				}
		 		parts.addElement(index.value(chosen));
				curPos += index.key(chosen).length();
				start = curPos;
			} else {
				curPos++;
			}
		}
		if (start < line.length()) {
		 	parts.addElement(line.substring(start));
		}
		Object[] result = new Object[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Compares up to 'chars' characters of text at offset with key.
	private int compareAt(String text, int offset, String key, int chars) {
		int textLength = text.length()-offset;
		int keyLength = key.length();
		for (int i = 0; i < chars; i++) {
			// Text that ends first ranks lower, a key that ends first ranks higher, and both
			// ending together count as equal.
			if (textLength <= i) {
				return (keyLength <= i ? 0 : -1);
			}
			if (keyLength <= i) {
				return 1;
			}
			int result = text.charAt(i+offset) - key.charAt(i);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
	private int findFirstMatch(String text, int offset, int chars, int from, int to) {
		// Returns the lowest index in [from, to) whose key matches the prefix, or -1 when none
		// does.
		int l = from;
		int r = to;
		while (l < r) {
			int m = (l + r) / 2;
			int result = compareAt(text,offset,index.key(m),chars);
			if (result == 0) {
				// First found.
				if (m <= from) {
					return m;
				}
				// if prev is smaller (no longer matches)
				if (compareAt(text,offset,index.key(m-1),chars) > 0) {
					return m;
				}
				r = m;
			} else if (result > 0) {
				l = m+1;
			} else {
				r = m;
			}
		}
		return -1;
	}
	private int findLastMatch(String text, int offset, int chars, int from, int to) {
		int l = from;
		int r = to;
		while (l < r) {
			int m = (l + r) / 2;
			int result = compareAt(text,offset,index.key(m),chars);
			if (result == 0) {
				// Last found.
				if (m >= to-1) {
					return m;
				}
				// if next is larger (no longer matches)
				if (compareAt(text,offset,index.key(m+1),chars) < 0) {
					return m;
				}
				l = m+1;
			} else if (result > 0) {
				l = m+1;
			} else {
				r = m;
			}
		}
		return -1;
	}
}
