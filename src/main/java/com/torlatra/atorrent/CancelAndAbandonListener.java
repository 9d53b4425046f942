/*
 * Dialog button handler that cancels the dialog and then ends AddDownloadView with a false result.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;

class CancelAndAbandonListener implements
DialogInterface.OnClickListener {
	final AddDownloadView addDownloadView;

	CancelAndAbandonListener(AddDownloadView addDownloadView) {
		this.addDownloadView = addDownloadView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		 // Failures while cancelling are swallowed, so the view is still finished.
		 try { dialog.cancel(); } catch (Exception ex) {}
		addDownloadView.finishWithResult(false);
	}
}
