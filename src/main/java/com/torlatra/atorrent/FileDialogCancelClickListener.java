/*
 * Cancel-button handler for the new-folder dialog. onClick does nothing, so the dialog closes and
 * no folder is created.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class FileDialogCancelClickListener implements DialogInterface.OnClickListener {
	final FileDialogNewFolderListener outer;

	FileDialogCancelClickListener(FileDialogNewFolderListener outer)
	{
		this.outer = outer;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
}
