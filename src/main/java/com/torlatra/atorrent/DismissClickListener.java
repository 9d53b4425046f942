/*
 * Cancels the dialog whose button was pressed; closing that dialog is all this listener does.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final MainView mainView;

	DismissClickListener(MainView mainView) {
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		dialog.cancel();
	}
}
