package com.syretec.javux.misc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syretec.javux.util.MainParams;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.CodeUrl;
import com.syretec.javux.util.code.Md5;

public class FoundationRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainParamsSwitchesAndRepeatedOptions()
	{
		MainParams mp = new MainParams("nogui;v", "port;log-file");
		mp.procArgs(new String[] { "-nogui", "-port", "8080", "/log-file", "a.log", "-log-file", "b.log", "name", "-x" });
		assertTrue(mp.isSet("nogui"));
		assertFalse(mp.isSet("v"));
		assertEquals(8080, mp.getOptionInt("port", 0));
		assertEquals("b.log", mp.getOption("log-file", null));
		assertArrayEquals(new String[] { "a.log", "b.log" }, mp.getOptions("log-file"));
		assertEquals(0, mp.getOptions("none").length);
		assertArrayEquals(new String[] { "name" }, mp.getParams());
	}

	@Test
	public void sortMapKeepsKeysSortedAndNullValues()
	{
		SortMap m = new SortMap();
		m.set("b", "2"); m.set("ab", null); m.set("B", "1"); m.set("a", "0"); m.set("b", "3");
		assertEquals("B a ab b", m.key(0) + " " + m.key(1) + " " + m.key(2) + " " + m.key(3));
		assertEquals(2, m.find("ab"));
		assertNull(m.value(2));
		assertEquals(-1, m.find("c"));
		assertEquals("3", m.remove("b"));
		assertEquals(3, m.size());
	}

	@Test
	public void textAndNumberRules()
	{
		assertEquals(0x80FF0000, IntegerFuns.parseInt("80FF0000", -1, 16));
		assertEquals(-1, IntegerFuns.parseInt("12x", -1));
		assertEquals("a\\\\b", StringFuns.replaceAll("a\\b", "\\", "\\\\"));
		assertEquals("x  y", StringFuns.replaceAll("x ??1 y", "??1", null));
		assertEquals("/opt/a+b c/\u00e9", CodeUrl.urlDecode("/opt/a+b%20c/%C3%A9"));
		assertEquals("a_b%3D%26+c", CodeUrl.urlEncode("a_b=& c"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.transform("abc"));
	}

	@Test
	public void copyFileKeepsTimeAndReportsFailure() throws Exception
	{
		File src = tmp.newFile("a.txt");
		FileWriter w = new FileWriter(src);
		w.write("data");
		w.close();
		src.setLastModified(1000000000000L);
		File dest = new File(tmp.getRoot(), "b.txt");
		assertTrue(FileFuns.copyFile(src.getPath(), dest.getPath()));
		assertEquals(4, dest.length());
		assertEquals(src.lastModified(), dest.lastModified());
		assertFalse(FileFuns.copyFile(new File(tmp.getRoot(), "none").getPath(), dest.getPath()));
	}
}
