/*
 * Opens FileDialog to pick a destination folder, starting at the host's current path, under
 * destinationRequestCode; onActivityResult then reads the returned path extra.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.view.View;

import com.brute.torrentolite.R;

class DestinationChangeClickListener implements View.OnClickListener {

	final AddDownloadView host;
	
	DestinationChangeClickListener(AddDownloadView host) {
		this.host = host;
	}
   	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(host, FileDialog.class);
		intent.putExtra("action", host.getResources().getString(R.string.select_destination_folder));
		intent.putExtra("path", host.destinationPath);
		intent.putExtra("rememberRequired", true);
		host.startActivityForResult(intent, AddDownloadView.destinationRequestCode);
	}
}
