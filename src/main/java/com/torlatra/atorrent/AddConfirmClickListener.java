/*
 * Confirm button handler for the add summary, holding the low-space flag and selected byte count
 * fixed at the time the summary was drawn.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.view.View;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.utils.ByteSize;

class AddConfirmClickListener implements View.OnClickListener {

	final AddDownloadView host;
	final boolean lowSpace;
	final long selectedSize;

	AddConfirmClickListener(AddDownloadView host, boolean lowSpace, long selectedSize) {
		this.host = host;
		this.lowSpace = lowSpace;
		this.selectedSize = selectedSize;
	}
   	
	/**
	 * Low space shows a warning, and a selection with zero files a notice, instead of adding;
	 * otherwise the add goes ahead.
	 */
	@Override
	public void onClick(View v) {
		if(lowSpace) {
			// The warning text states the free space and the selection size, each formatted with
			// ByteSize.of at 4.
			host.showLowSpaceWarning(selectedSize, host.freeSpace, host.getString(R.string.not_enough_free_space, ByteSize.of(host.freeSpace, 4), ByteSize.of(selectedSize, 4)));
			return;
		}
		// A null selection counts as the whole torrent and proceeds; only an explicit selection of
		// zero files is blocked.
		if(host.selectedFiles != null && host.selectedFiles.countSelected() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(host);
			builder.setMessage(host.getString(R.string.select_at_least_one_file))
			       .setTitle(host.getString(R.string.no_files_selected))
			       .setPositiveButton("OK", new NeutralClickListener(this));
			builder.create().show();
		} else {
			host.finishWithResult(true);
		}
	}
}
