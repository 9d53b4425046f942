/*
 * Handles the open-details button for an already added download, and acts only while MainView
 * exists. From MainView it returns result 302 with proceed, the tab to show (1 if complete, else
 * 0) and the existing URI. Otherwise it starts MainView single-top with that URI as an extra and,
 * when present, as data. Both paths close through closeDialog, skipping the relaunch in finish.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenDetailsClickListener implements View.OnClickListener {

	final AddDownloadView host;
	
	OpenDetailsClickListener(AddDownloadView host) {
		this.host = host;
	}
   	
	@Override
	public void onClick(View v) {
		if(MainView.instance != null) {
			boolean complete = host.downloadInfo.isComplete();
			if(host.fromMain) {
				Intent intent = new Intent();
				intent.putExtra("proceed", true);
				intent.putExtra("show_tab", complete ? 1 : 0);
				intent.putExtra("existing_uri", host.existingUri);
				host.setResult(302, intent);
				host.closeDialog();
			} else {
				Intent intent = new Intent(host, MainView.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("existing_uri", host.existingUri);
				if (host.existingUri != null) {
					intent.setData(Uri.parse(host.existingUri));
				}
				host.startActivity(intent);
				host.closeDialog();
			}
		}
	}
}
