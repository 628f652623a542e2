/*
 * Loads the shipped emoticon set after registering the emots style sheet and loading the startup
 * and common skins. It then checks parseText on two inputs: text whose colons are followed by
 * spaces or digits stays one string, and adjacent emoticons split into Emoticon parts around the
 * text between them.
 */
package com.syretec.gamesnchat.emots;

import static org.junit.Assert.*;

import com.syretec.javux.wings.WingSkin;

import java.io.FileInputStream;

import org.junit.Test;

public class EmoticonSetTest
{
	/** The shipped set on the classpath skins: text with colons stays text, emoticons become Emoticons. */
	@Test(timeout=10000)
	public void colonsStayTextAndEmoticonsAreFound() throws Exception
	{
		WingSkin.registerStyleSheet("emots");
		assertTrue(WingSkin.loadSkin("/skin/_startup", true, EmoticonSetTest.class));
		assertTrue(WingSkin.loadSkin("/skin/_common", true, EmoticonSetTest.class));
		// The path is relative to the working directory, which must be the project root.
		FileInputStream in=new FileInputStream("install/emoticons/javu1/javugnc.ini");
		EmoticonSet set=new EmoticonSet(in);
		in.close();
		// Nothing here matches an emoticon, so the result is the input as its only part.
		assertArrayEquals(new Object[] {"Admin notice: at 10:30 x: y a:"},
			set.parseText("Admin notice: at 10:30 x: y a:"));
		// Splits into "hi ", :), " ", :D, ;) and the last emoticon. The input ":-(" yields an
		// Emoticon whose text is ":(".
		Object[] parts=set.parseText("hi :) :D;):-(");
		assertEquals(6, parts.length);
		assertEquals("hi ", parts[0]);
		assertEquals(" ", parts[2]);
		int[] at={1, 3, 4, 5};
		String[] texts={":)", ":D", ";)", ":("};
		for (int i=0; i<texts.length; i++) assertEquals(texts[i], ((Emoticon)parts[at[i]]).getText());
	}
}
