package com.torlatra.atorrent;

import android.content.DialogInterface;
import android.util.Log;

class DeleteConfirmListener2 implements DialogInterface.OnClickListener {
	/* maintain ref */
	final DownloadDetailsActivity activity;
	final FlagHolder options;

	DeleteConfirmListener2(DownloadDetailsActivity activity, FlagHolder options) {
		this.activity = activity;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the current download is deleted. The flag is sent as 1 or 0 and is also passed to
		// removeDownload.
		final int[] ids = { MainView.instance.clientService.getTorrentManager().selectedId };
		MainView.instance.clientService.sendDeleteIds(ids, options.flag ? 1 : 0);
		MainView.instance.removeDownload(ids[0], options.flag);
		Log.i("delete", "ids: " + ids + "; and data? " + options.flag);
		activity.finishWithResult(true);
	}
}
