/*
 * Cancels the dialog whose negative button was pressed, for the unsupported-file prompt built by
 * UnsupportedFileDialog.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final UnsupportedFileDialog owner;
	
	CancelClickListener(UnsupportedFileDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
		
	}
}
