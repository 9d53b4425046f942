/*
 * Dialog button handler that cancels the dialog and then finishes AddDownloadView without setting
 * a result.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class CancelAndCloseListener implements
		DialogInterface.OnClickListener {
	final AddDownloadView addDownloadView;

	CancelAndCloseListener(AddDownloadView addDownloadView) {
		this.addDownloadView = addDownloadView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any exception from cancel is dropped, so finish() is reached either way.
		try {
			dialog.cancel();
		} catch (Exception ex) {
		}

		addDownloadView.finish();
	}
}
