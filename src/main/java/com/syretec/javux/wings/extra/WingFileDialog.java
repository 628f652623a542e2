package com.syretec.javux.wings.extra;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Chooses a file or a directory with the JDK's file chooser.
 */
public class WingFileDialog
{
	private Frame owner;
	private String path;

	public WingFileDialog(Frame owner)
	{
		this.owner=owner;
	}

	public void setPath(String path)
	{
		this.path=path;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * flags: 1 = file, 2 = directory, 4 = must exist. filters: rows of {description, String[]
	 * extensions}, or null. Returns true when a path was chosen; getPath then gives it.
	 */
	public boolean showDialog(Component parent, int flags, Object[][] filters, String title)
	{
		JFileChooser fc=new JFileChooser();
		fc.setDialogTitle(title);
		fc.setFileSelectionMode((flags&2)!=0 ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		for (int i=0; filters!=null && i<filters.length; i++)
		{
			final String desc=(String)filters[i][0];
			final String[] exts=(String[])filters[i][1];
			fc.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory()) return true;
					String name=f.getName().toLowerCase();
					for (int j=0; j<exts.length; j++)
						if (name.endsWith(exts[j].toLowerCase())) return true;
					return false;
				}
				public String getDescription() {
					return desc;
				}
			});
		}
		if (filters!=null && filters.length>0) fc.setFileFilter(fc.getChoosableFileFilters()[1]);
		if (path!=null && path.length()>0) fc.setSelectedFile(new File(path).getAbsoluteFile());
		if (parent==null) parent=owner;
		boolean mustExist=(flags&4)!=0;
		while (true)
		{
			int r=mustExist ? fc.showOpenDialog(parent) : fc.showSaveDialog(parent);
			if (r!=JFileChooser.APPROVE_OPTION || fc.getSelectedFile()==null) return false;
			File f=fc.getSelectedFile();
			// An existing path is asked for again until one is chosen or the dialog is cancelled.
			if (!mustExist || f.exists()) {
				path=f.getPath();
				return true;
			}
		}
	}
}
