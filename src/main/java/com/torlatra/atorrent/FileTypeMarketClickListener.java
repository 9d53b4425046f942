/*
 * Yes-button handler for the unsupported-file-type dialog. It opens an app-store search for apps
 * that can open the parent's fileType, then cancels the dialog.
 */
package com.torlatra.atorrent;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class FileTypeMarketClickListener implements DialogInterface.OnClickListener {
	final UnsupportedFileTypeRunnable parent;

	FileTypeMarketClickListener(UnsupportedFileTypeRunnable parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri marketUri = Uri
				.parse("market://search?q=open " + parent.fileType);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				marketUri);
		try {
			// The activity is reached through the MediaScanOpener. If no app handles market links,
			// the exception is only logged and the dialog still closes.
			parent.parent.activity.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// No app store here: nothing to open.
			e.printStackTrace();
		}
		dialog.cancel();
	}

}
