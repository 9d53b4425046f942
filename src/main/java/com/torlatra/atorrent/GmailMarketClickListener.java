/*
 * Opens the app store page for the Gmail app from a dialog button. If no activity handles market
 * links, the exception is only printed.
 */
package com.torlatra.atorrent;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class GmailMarketClickListener implements DialogInterface.OnClickListener
{

	final MainView mainView;

	GmailMarketClickListener(MainView mainView)
	{
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{

		Uri marketUri = Uri.parse("market://details?id=com.google.android.gm");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			mainView.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// No app store here: nothing to open.
			e.printStackTrace();
		}
	}

}
