/*
 * Accepts an entry when its name ends with the file dialog's extensionFilter. The match is
 * case-sensitive and applies to directory names too.
 */
package com.torlatra.atorrent;

import java.io.File;
import java.io.FilenameFilter;

class FileDialogFilenameFilter implements FilenameFilter {
	final FileDialog dialog;
	FileDialogFilenameFilter(FileDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(dialog.extensionFilter);
	}
	
}
