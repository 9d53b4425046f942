/*
 * Opens details for a tapped download and clears any selection. In selection mode the tap only
 * switches that mode off.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

import com.torlatra.bitTorrent.DownloadInfo;

final class DownloadItemClickListener implements AdapterView.OnItemClickListener {
	DownloadItemClickListener() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		/* Normal mode */
		if(DownloadInfoAdapter.selectionMode == false) {
			MainView.instance.openDetails((DownloadInfo) parent.getItemAtPosition(pos));
			MainView.instance.unselectAll();
		} else {
			DownloadInfoAdapter.selectionMode = false;
		}
	}
}
