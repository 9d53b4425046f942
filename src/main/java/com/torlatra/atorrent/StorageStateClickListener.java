/*
 * When the dialog is confirmed, the main screen closes if external storage is still not mounted,
 * and is rebuilt through initMainUi if it is.
 */
package com.torlatra.atorrent;

import android.content.DialogInterface;
import android.os.Environment;

class StorageStateClickListener implements DialogInterface.OnClickListener {

	final MainView mainView;
	
	StorageStateClickListener(MainView mainView)
	{
		this.mainView = mainView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			mainView.finish();
		} else {
			mainView.initMainUi();
		}

	}

}
