/*
 * No-button handler for the unsupported-file-type dialog. It only cancels the dialog and never
 * reads the stored parent.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class FileTypeCancelClickListener implements DialogInterface.OnClickListener {
	final UnsupportedFileTypeRunnable parent;

	FileTypeCancelClickListener(UnsupportedFileTypeRunnable parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
