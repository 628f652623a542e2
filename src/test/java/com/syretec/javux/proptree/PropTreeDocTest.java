/*
 * Reads a text config document with PropTreeDocReader and writes it back with PropTreeDocWriter,
 * once in the default style and once with relative keys, another assignment, indent, separator and
 * line width. Values, repeated keys and comments are expected to survive the round trip.
 */
package com.syretec.javux.proptree;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PropTreeDocTest
{
	static PropTree read(String text) throws Exception
	{
		PropTreeDocReader r = new PropTreeDocReader();
		r.setSkipComments(false);
		// ISO-8859-1 maps each byte to one char and back, so passing text through read and write
		// keeps the exact bytes the writer made; comments are not skipped, so they can be written
		// out again.
		return r.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), null);
	}

	static String write(PropTreeDocWriter w, PropTree t) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		w.save(os, t);
		return os.toString("ISO-8859-1");
	}

	/**
	 * Leading dots make a key relative to the one before: after room.lobby.name, ..type gives
	 * room.lobby.type, ...skin gives room.skin, and .alpha gives room.skin.alpha.
	 */
	static final String DOC =
		"# server settings\r\n" +
		"http.port= 8080\r\n" +
		"\r\n" +
		"room.lobby.name= Lobby\r\n" +
		"..type= chat\r\n" +
		"...skin= olive\r\n" +
		".alpha= 1\r\n" +
		"file= a.txt\r\n" +
		"# second file\r\n" +
		"file= b.txt\r\n" +
		"motd= \"Hello \"\r\n" +
		"\t\"World\"\r\n" +
		"off=\r\n";

	@Test
	public void configDocumentReadAndWrittenBack() throws Exception
	{
		PropTree t = read(DOC);
		assertEquals(8080, t.getInteger("http.port"));
		assertEquals("chat", t.getString("room.lobby.type"));
		assertEquals("olive", t.getString("room.skin"));
		assertTrue(t.getBoolean("room.skin.alpha"));
		assertEquals(2, t.getChilds("file").length);
		assertEquals("b.txt", t.getString("file"));
		assertEquals("Hello World", t.getString("motd"));
		assertNotNull(t.getLastNode("off"));
		// off has a node but an empty value, so getString falls back to the given default.
		assertEquals("dflt", t.getString("off", "dflt"));

		String out = write(new PropTreeDocWriter(), t);
		assertTrue(out, out.startsWith("# server settings\r\nhttp.port= 8080\r\n\r\n"));
		assertTrue(out, out.indexOf("file= a.txt\r\n# second file\r\nfile= b.txt\r\n") != -1);
		// Writing the re-read output again must give the same text, so the written form is stable.
		assertEquals(out, write(new PropTreeDocWriter(), read(out)));
	}

	@Test
	public void specialValuesSurviveProtocolStyleWriter() throws Exception
	{
		String[] values = { "two\nlines\r\nend", "\"quoted'", "say \"hi\" ", "  \\n stays", "\u20ac \u0416 caf\u00e9", "" };
		PropTree t = new PropTree();
		for (int i=0; i<values.length; i++) {
			t.setString("c.a.v" + i, values[i]);
			t.addString("c.b.rep", "r" + i);
		}
		// This value is longer than the line width of 20 set below, and it must still come back
		// unchanged.
		t.setString("c.a.long", "0123456789 \"0123456789\" 0123456789 ");

		PropTreeDocWriter w = new PropTreeDocWriter();
		w.setRelativeDots(3);
		w.setAssignment(": ");
		w.setIndent(" ");
		w.setSeparator("\n");
		w.setLine(20);
		String out = write(w, t);
		assertTrue(out, out.indexOf("\n.v1: ") != -1 || out.indexOf("\n..v1: ") != -1);
		assertEquals(-1, out.indexOf("\n\n"));

		PropTree r = read(out);
		for (int i=0; i<values.length; i++) {
			assertEquals(values[i], r.getString("c.a.v" + i));
		}
		assertEquals(values.length, r.getLastNode("c.b").getChilds("rep").length);
		assertEquals("0123456789 \"0123456789\" 0123456789 ", r.getString("c.a.long"));
	}
}
