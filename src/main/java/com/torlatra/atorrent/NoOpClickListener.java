/*
 * Dialog button handler with an empty click method; its button adds no action of its own.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

	final MainView mainView;

	NoOpClickListener(MainView mainView) {
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
