/*
 * Writes 3000 lines through a JavuRandomAccessLog into a temp file and reads them back by index in
 * random order.
 */
package com.syretec.javux.util.log;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Test;

public class JavuRandomAccessLogTest
{
	@Test
	public void getLineOnLogSpanningManyBlocks() throws Exception
	{
		File f = File.createTempFile("javulog", ".log");
		f.deleteOnExit();
		JavuRandomAccessLog log = new JavuRandomAccessLog(f.getPath(), JavuLog.NORMAL);
		int n = 3000;
		String[] lines = new String[n];
		Random rnd = new Random(7);
		for (int i=0; i<n; i++) {
			StringBuffer sb = new StringBuffer("line " + i + " ");
			// Every 97th line may be up to 2500 chars long and the others stay under 60, so line
			// lengths vary widely; the fixed seed makes each run the same.
			int len = rnd.nextInt(i % 97 == 0 ? 2500 : 60);
			while (sb.length() < len) sb.append((char)('a' + sb.length() % 26));
			lines[i] = sb.toString();
			log.println(lines[i]);
		}
		assertEquals(n, log.getLineCount());
		for (int k=0; k<5000; k++) {
			int i = rnd.nextInt(n);
			assertEquals("line " + i, lines[i], log.getLine(i));
			// Every tenth line is read a second time to check that repeated access returns the
			// same text.
			if (k % 10 == 0) assertEquals("again " + i, lines[i], log.getLine(i));
		}
		assertNull(log.getLine(n));
	}
}
