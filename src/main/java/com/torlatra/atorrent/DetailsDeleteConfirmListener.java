package com.torlatra.atorrent;

import android.content.DialogInterface;
import android.util.Log;

class DetailsDeleteConfirmListener implements DialogInterface.OnClickListener {
	/* maintain ref */
	final DownloadDetailsActivity activity;
	final FlagHolder deleteData;

	DetailsDeleteConfirmListener(DownloadDetailsActivity activity, FlagHolder deleteData) {
		this.activity = activity;
		this.deleteData = deleteData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the current download is deleted. The flag is sent as 1 or 0 and is also passed to
		// removeDownload.
		final int[] ids = { MainView.instance.clientService.getTorrentManager().selectedId };
		MainView.instance.clientService.sendDeleteIds(ids, deleteData.flag ? 1 : 0);
		MainView.instance.removeDownload(ids[0], deleteData.flag);
		Log.i("delete", "ids: " + ids + "; and data? " + deleteData.flag);
		activity.finishWithResult(true);
	}
}
