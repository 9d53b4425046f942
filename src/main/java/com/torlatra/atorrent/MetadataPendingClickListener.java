/*
 * Click handler used while the file list is unknown; it shows a dialog built from the
 * getting-metadata and changing-content strings with one OK button, and leaves the summary
 * untouched.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.view.View;

import com.brute.torrentolite.R;

class MetadataPendingClickListener implements View.OnClickListener {

	final AddDownloadView host;
	
	MetadataPendingClickListener(AddDownloadView host) {
		this.host = host;
	}
   	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setMessage(host.getString(R.string.getting_metadata))
		       .setTitle(host.getString(R.string.changing_content))
		       .setPositiveButton("OK", new NeutralClickListener(this));
		builder.create().show();
	}
}
