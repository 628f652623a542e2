package com.syretec.javux.wings;

import java.awt.EventQueue;

public class ThreadUtils
{
	/**
	 * Runs r later on the AWT event thread.
	 */
	public static void invokeLater(Runnable r)
	{
		EventQueue.invokeLater(r);
	}
}
