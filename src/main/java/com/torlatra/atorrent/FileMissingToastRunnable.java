/*
 * Shows a long toast with the file_missing text over the stored activity each time run is called.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.widget.Toast;

import com.brute.torrentolite.R;

final class FileMissingToastRunnable implements Runnable {
	final Activity activity;

	FileMissingToastRunnable(Activity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Toast toast = Toast.makeText(activity,
				activity.getString(R.string.file_missing),
				Toast.LENGTH_LONG);
		toast.show();
	}

}
