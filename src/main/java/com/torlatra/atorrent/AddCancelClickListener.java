/*
 * Cancel button handler: abandons the offer and closes without reopening MainView.
 */
package com.torlatra.atorrent;

import android.view.View;

class AddCancelClickListener implements View.OnClickListener {

	final AddDownloadView host;
	
	AddCancelClickListener(AddDownloadView host) {
		this.host = host;
	}
   	
	@Override
	public void onClick(View v) {
		host.finishWithResult(false);
	}
}
