/*
 * Reads each *.del file in startRoot's update directory as a list of '/'-separated paths relative
 * to startRoot, deletes the named files and empty directories, then deletes the list and finally
 * the update directory once it is empty.
 */
package com.syretec.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Update {
	
	public static void update(String startRoot) {
		// update if need
		File updateDir = new File(startRoot + "update");
		String updates[] = updateDir.list();
		for (int i=0; updates != null && i < updates.length; i++) {
			if (updates[i].endsWith(".del")) {
				try {
					String listPath = startRoot+"update" + File.separator + updates[i];
					BufferedReader br = new BufferedReader(new FileReader(listPath));
					String line;
					while ( (line = br.readLine()) != null) {
						File fdel = new File(startRoot+line.replace('/', File.separatorChar));
						if (fdel.isFile()) {
							fdel.delete();
						} else if (fdel.isDirectory()) {
							String files[] = fdel.list();
							// Non-empty directories are skipped, so children must be listed first:
							// "a/b.txt" then "a" removes both, the reverse leaves "a".
							if (files!= null && files.length != 0) continue;
							fdel.delete();
						}
					}
					br.close();
					new File(listPath).delete();
				} catch (IOException e) {}
			}	// if *.del
		}	// for .update
		String updates2[] = updateDir.list();
		if ( updates2 == null || updates2.length == 0 ) updateDir.delete();
	} // update
	
}
