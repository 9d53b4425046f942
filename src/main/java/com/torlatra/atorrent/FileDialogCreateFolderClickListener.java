/*
 * Creates a folder inside the file dialog's current directory, using the name typed in the
 * dialog's text field. The dialog then switches to that folder.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class FileDialogCreateFolderClickListener implements DialogInterface.OnClickListener {
	final FileDialogNewFolderListener outer;
	final EditText nameEditText;
	
	FileDialogCreateFolderClickListener(FileDialogNewFolderListener outer, EditText nameEditText)
	{
		this.outer = outer;
		this.nameEditText = nameEditText;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String newFileName = nameEditText.getText().toString();
		File newFile = new File(outer.fileDialog.currentPath, newFileName);
		// The boolean from mkdir is ignored. showDirectory is called on the new path whether or
		// not the folder was actually created.
		newFile.mkdir();
		outer.fileDialog.showDirectory(newFile.getPath());
	}
	
}
