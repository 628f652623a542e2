/*
 * Checks MainParams: the first list names switches and the second names options that take the next
 * argument, with both - and / accepted as prefixes.
 */
package com.syretec.javux.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainParamsTest
{
	@Test
	public void mainParamsSwitchesAndRepeatedOptions()
	{
		MainParams mp = new MainParams("nogui;v", "port;log-file");
		// log-file is given twice, once with / and once with -. getOption returns the last value,
		// getOptions returns both in order, and -x is not among the params.
		mp.procArgs(new String[] { "-nogui", "-port", "8080", "/log-file", "a.log", "-log-file", "b.log", "name", "-x" });
		assertTrue(mp.isSet("nogui"));
		assertFalse(mp.isSet("v"));
		assertEquals(8080, mp.getOptionInt("port", 0));
		assertEquals("b.log", mp.getOption("log-file", null));
		assertArrayEquals(new String[] { "a.log", "b.log" }, mp.getOptions("log-file"));
		assertEquals(0, mp.getOptions("none").length);
		assertArrayEquals(new String[] { "name" }, mp.getParams());

		// an empty argument, as a script's unset variable gives, is a plain param
		mp = new MainParams("nogui", "port");
		mp.procArgs(new String[] { "", "-nogui" });
		assertTrue(mp.isSet("nogui"));
		assertArrayEquals(new String[] { "" }, mp.getParams());
	}
}
