/*
 * Copies a file byte for byte in 8 KB chunks and reports failure as false rather than as an
 * exception.
 */
package com.syretec.javux.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//=============================================================================
public class FileFuns
{
	//=============================================================================
	/**
	 * Copies a file, overwriting 'dest', and gives the copy the source's time.
	 * @return false on any failure
	 */
	public static boolean copyFile(String src, String dest)
	{
		// The streams stay null until opened, so the finally block closes only those still open.
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			// Closing before setting the time ensures the last write is done; the null marks each
			// stream closed for the finally block.
			in.close(); in = null;
			out.close(); out = null;
			new File(dest).setLastModified(new File(src).lastModified());
			return true;
		}
		catch (IOException e) {
			return false;
		}
		finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			}
			catch (IOException e) {
			}
		}
	}
}
