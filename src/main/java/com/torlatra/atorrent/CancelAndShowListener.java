package com.torlatra.atorrent;

import android.content.DialogInterface;

class CancelAndShowListener implements
DialogInterface.OnClickListener {
	final AddDownloadView addDownloadView;

	CancelAndShowListener(AddDownloadView addDownloadView) {
		this.addDownloadView = addDownloadView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		 // A failure while cancelling is ignored, so finishWithResult(true) always runs
		 // afterwards.
		 try { dialog.cancel(); } catch (Exception ex) {}
		addDownloadView.finishWithResult(true);
	}
}
