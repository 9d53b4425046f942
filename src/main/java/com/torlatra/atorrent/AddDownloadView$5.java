package com.torlatra.atorrent;

import android.view.View;

class AddDownloadView$5 implements View.OnClickListener {

	final AddDownloadView host;
	
	AddDownloadView$5(AddDownloadView host) {
		this.host = host;
	}
   	
	/**
	 * Cancel: abandons the offered download and closes without bringing MainView forward.
	 */
	@Override
	public void onClick(View arg0) {
		host.finishWithResult(false);
	}
}
