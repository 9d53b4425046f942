package com.torlatra.atorrent;

import android.content.DialogInterface;

/**
 * Button handler that adds nothing to the dialog's own dismissal. The owner is only stored.
 */
class SilentClickListener implements DialogInterface.OnClickListener {
	final Object owner;

	SilentClickListener(Object owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		/* Do Nothing */
	}
}
