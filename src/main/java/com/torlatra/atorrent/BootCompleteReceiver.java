/*
 * Runs on a broadcast and reads the "autorun" preference, which defaults to false. Only when it is
 * set does it clear the force-exit flag and then start TorrentService, in that order; otherwise
 * nothing happens.
 */
package com.torlatra.atorrent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatra.atorrent.ClientService.TorrentService;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = MainView.getPrefs(context);
		boolean autorun = sp.getBoolean("autorun", false);
		if (autorun) {
			Log.i("BOOT_COMPLETE", "boot is complete, starting service, set forceExit to false");
			MainView.setForceExit(context, false);
			context.startService(new Intent(context, TorrentService.class));
		}
	}

}
