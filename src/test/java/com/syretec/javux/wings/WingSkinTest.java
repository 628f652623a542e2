/*
 * Tests the skin registry. The first test registers style sheet names and loads three classpath
 * skins in turn, so a later skin's colours replace an earlier one's. It then checks colour
 * lookups, and requires every listed image to load at 32 pixels wide. The second test loads skins
 * that do not exist, and then loads a folder skin written to the temp directory, once as a path
 * and once as a file URL.
 */
package com.syretec.javux.wings;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WingSkinTest
{
	@Test
	public void classpathSkinsDeclareEveryPreloadedImageAndOverrideColours()
	{
		String[] sheets={"javuserver", "skinsamples", "javugame", "javugame.applet", "emots", "chat", "chess",
			"checkers", "reversi", "gomoku", "soccer", "battleships", "minesweeper", "ludo"};
		for (int i=0; i<sheets.length; i++) WingSkin.registerStyleSheet(sheets[i]);
		// Skins load in the order _startup, _common, olive. In this file the true flag goes with a
		// class or URL argument, and false goes with a plain folder path.
		assertTrue(WingSkin.loadSkin("/skin/_startup", true, WingSkinTest.class));
		assertTrue(WingSkin.loadSkin("/skin/_common", true, WingSkinTest.class));
		assertEquals(new Color(0x0000ff), WingSkin.getColor(null, "item.link"));
		assertTrue(WingSkin.loadSkin("/skin/olive", true, WingSkinTest.class));
		// olive's colour replaces _common's; a scoped lookup falls back to the plain id
		assertEquals(new Color(0x556b2f), WingSkin.getColor("a.javugame.rooms", "item.link", Color.red));
		// None of the loaded skins gives light2 for minesweeper, so the two-argument form returns
		// null.
		assertNull(WingSkin.getColor("minesweeper", "light2"));

		List ids=Arrays.asList(WingSkin.listImages());
		String[] expected={"h.progress.normal", "h.progress.bar.normal", "js.icon32", "sample.vista-red",
			"javugame.beltguest", "chess.black.topking", "ludo.safeblock4", "battleships.hitStern3", "soccer.goal2mr"};
		for (int i=0; i<expected.length; i++) assertTrue(expected[i], ids.contains(expected[i]));
		// Every id that listImages returns must resolve with no scope and no default, and must be
		// 32 pixels wide.
		for (int i=0; i<ids.size(); i++) {
			WingImage img=WingSkin.getImage((String)ids.get(i), null, null);
			assertNotNull((String)ids.get(i), img);
			assertEquals(32, img.getWidth());
		}
		// The unknown scope x.y still finds the image under its full id.
		assertNotNull(WingSkin.getImage("x.y", "javugame.status.off", null));
		assertNotNull(WingSkin.getImage("chess.white", "pawn"));
		WingImage dflt=WingSkin.getImage("gomoku", "player1");
		// An id that no skin defines returns the passed default, and assertSame checks it is the
		// same object; the two-argument form returns null for it.
		assertSame(dflt, WingSkin.getImage("gomoku", "new1", dflt));
		assertNull(WingSkin.getImage("gomoku", "new1"));
	}

	@Test
	public void unknownSkinFailsAndFolderOrUrlSkinLoads() throws Exception
	{
		assertFalse(WingSkin.loadSkin("/skin/no-such-skin", true, WingSkinTest.class));
		File dir=new File(System.getProperty("java.io.tmpdir"), "wingskintest"+System.nanoTime());
		// The folder does not exist yet, so both the path form and the URL form must fail.
		assertFalse(WingSkin.loadSkin(dir.getPath(), false, null));
		assertFalse(WingSkin.loadSkin(dir.toURI().toString(), true, null));
		dir.mkdirs();
		FileOutputStream out=new FileOutputStream(new File(dir, "skin.ini"));
		out.write("color.test.a=#102030\n.b=#405060\n".getBytes("ISO-8859-1"));
		out.close();
		assertTrue(WingSkin.loadSkin(dir.getPath(), false, null));
		assertEquals(new Color(0x102030), WingSkin.getColor("test", "a"));
		assertEquals(new Color(0x405060), WingSkin.getColor("test.a", "b"));
		// The same folder, given as a file: URL with the flag set to true, also loads.
		assertTrue(WingSkin.loadSkin(dir.toURI().toString(), true, null));
		new File(dir, "skin.ini").delete();
		dir.delete();
	}
}
