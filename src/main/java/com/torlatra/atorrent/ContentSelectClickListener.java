/*
 * Opens FilesListActivity in selection mode with the host's current selection, using request code
 * 1, which AddDownloadView.onActivityResult applies.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brute.torrentolite.R;

class ContentSelectClickListener implements View.OnClickListener {

	final AddDownloadView host;
	
	ContentSelectClickListener(AddDownloadView host) {
		this.host = host;
	}
   	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(host, FilesListActivity.class);
		intent.putExtra("files", host.selectedFiles);
		intent.putExtra("isSelecting", true);
		// Folder /sdcard/Download with name Album gives /sdcard/Download/Album/; a null name
		// leaves the folder plus a slash.
		intent.putExtra("destinationFolder", ((TextView)host.findViewById(R.id.destinationValue)).getText() + "/" 
														+ (host.downloadInfo.getName() == null ? "" : host.downloadInfo.getName() + "/"));
		host.startActivityForResult(intent, 1);
	}
}
