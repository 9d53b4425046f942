/*
 * Handles the keyboard Done action in the new-folder name field. It creates the folder under the
 * file dialog's current directory and switches into it only when mkdir succeeds. The dialog is
 * cancelled either way.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

class FileDialogEditorActionListener implements TextView.OnEditorActionListener {
	final FileDialogNewFolderListener outer;
	final EditText nameEditText;
	final AlertDialog dialog;

	FileDialogEditorActionListener(FileDialogNewFolderListener outer, 
			EditText nameEditText, AlertDialog dialog)
	{
		this.outer = outer;
		this.nameEditText = nameEditText;
		this.dialog = dialog;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent arg) {
		if( actionId == EditorInfo.IME_ACTION_DONE){
			String newFileName = nameEditText.getText().toString();
			File newFile = new File(outer.fileDialog.currentPath, newFileName);
			// mkdir returns false when the name already exists or the folder cannot be made. In
			// that case the dialog stays on the current directory.
			if (newFile.mkdir())
			{
				outer.fileDialog.showDirectory(newFile.getPath());
			}
			dialog.cancel();
		}
		// Returning false reports the action as not consumed, even for Done.
		return false;
	}
	
}
