/*
 * Runs an app store search for apps that open the owner's file extension, then closes the dialog.
 */
package com.torlatra.atorrent;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketSearchClickListener implements DialogInterface.OnClickListener {

	final UnsupportedFileDialog owner;
	
	MarketSearchClickListener(UnsupportedFileDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// For the extension "pdf" the query is "open pdf"; the text is concatenated into the URI
		// without encoding.
		Uri marketUri = Uri.parse("market://search?q=open " + owner.fileExtension);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            owner.context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No app store here: nothing to open.
            e.printStackTrace();
        }
        // The dialog is cancelled whether or not the store could be opened.
        dialog.cancel();
	}
		
	
}
