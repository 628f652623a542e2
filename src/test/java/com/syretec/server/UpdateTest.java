/*
 * Sets up files and folders plus an update/x.del list, runs Update.update on the base path, and
 * checks the result. The listed file and the empty folder are gone, the unlisted jar and the
 * listed non-empty folder remain, the missing path causes no failure, and the update folder is
 * removed.
 */
package com.syretec.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders and an empty file, then returns the file.
	 */
	static File touch(File f) throws Exception
	{
		f.getParentFile().mkdirs();
		new FileWriter(f).close();
		return f;
	}

	@Test
	public void updateDeletesListedPaths() throws Exception
	{
		File root = tmp.getRoot();
		File oldJar = touch(new File(root, "lib/old.jar"));
		File keep = touch(new File(root, "lib/keep.jar"));
		File full = touch(new File(root, "skin/full/a.png")).getParentFile();
		File empty = new File(root, "skin/empty");
		empty.mkdirs();
		FileWriter w = new FileWriter(touch(new File(root, "update/x.del")));
		w.write("lib/old.jar\nskin/full\nskin/empty\nmissing/file\n");
		w.close();

		// The base path is passed with a trailing separator.
		Update.update(root.getPath() + File.separator);

		assertFalse(oldJar.exists());
		assertTrue(keep.exists());
		assertTrue(full.isDirectory());
		assertFalse(empty.exists());
		assertFalse(new File(root, "update").exists());
	}
}
