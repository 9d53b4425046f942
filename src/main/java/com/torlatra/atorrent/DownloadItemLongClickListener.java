/*
 * Turns on multi-select with a long press. It sets the shared selection-mode flag, vibrates for 25
 * ms and toggles the pressed download's checked state. Then it refreshes MainView's selection
 * display and the list.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;

import com.torlatra.bitTorrent.DownloadInfo;

final class DownloadItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final DownloadInfoAdapter adapter;

	DownloadItemLongClickListener(DownloadInfoAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		/* Switch selection mode */
		DownloadInfoAdapter.selectionMode = true; 

		Vibrator vibrator = (Vibrator) MainView.instance.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(25);

		// A long press toggles the item's checked flag.
		DownloadInfo dl = (DownloadInfo) adapter.getItem(pos);
		if (!dl.isChecked()) {
			dl.setChecked(true);
		} else {
			dl.setChecked(false);
		}

		/* update screen */
		MainView.instance.refreshSelection();
		adapter.notifyDataSetChanged();

		// Returning false leaves the long press unconsumed by this listener.
		return false;
	}
}
