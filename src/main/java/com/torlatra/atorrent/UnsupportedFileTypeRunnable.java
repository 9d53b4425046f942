/*
 * Shows a yes/no dialog over the MediaScanOpener's activity, saying that files of fileType cannot
 * be opened. Yes starts an app-store search through FileTypeMarketClickListener, and No only
 * cancels the dialog.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;

import com.brute.torrentolite.R;

class UnsupportedFileTypeRunnable implements Runnable{
	final MediaScanOpener parent;
	final String fileType;

	UnsupportedFileTypeRunnable(MediaScanOpener parent, String fileType)
	{
		this.parent = parent;
		this.fileType = fileType;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				parent.activity);
		builder.setMessage(parent.activity.getString(
				R.string.can_not_open_file_of_this_type, fileType))
				.setPositiveButton("Yes", new FileTypeMarketClickListener(this))
				.setNegativeButton(parent.activity.getString(R.string.no), new FileTypeCancelClickListener(this));
		AlertDialog fileTypeDialog = builder.create();
		// Any Throwable from show, such as when the activity can no longer host a window, is
		// printed and then dropped.
		try {
			fileTypeDialog.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
