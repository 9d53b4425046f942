/*
 * Activity that shows the shared downloads list and a notification stack list. onCreate registers
 * itself with the shared adapter as both host and row locator, then wires swipe handling, the list
 * listeners, and the notification list's context menu and click listeners. handleAction turns a
 * notification type into the matching action. Back presses first close the action mode, then go to
 * the first tab.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brute.torrentolite.R;

/**
 * Hosts the downloads list. As ViewLocator it finds a row by the URI tag set in
 * DownloadInfoAdapter.getView.
 */
public class DownloadsListActivity extends Activity implements ViewLocator {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no instance is alive.
	 */
	public static DownloadsListActivity instance;
	
	@Override
	public void onBackPressed() {
		// Closing the action mode comes first. Otherwise the first tab is selected, and the
		// default back handling runs only when MainView.instance is null.
		if (MainView.actionModeShown) {
			MainView.instance.setActionModeVisible(false);
		} else if (MainView.instance != null) { 
			MainView.instance.selectTab(0);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		instance = this;
		setContentView(R.layout.downloads_list_view);
		
		DownloadInfoAdapter adapter = MainView.getDownloadsAdapter();
		ListView listView = (ListView) findViewById(R.id.downloads_list);
		// Both the list and its container get MainView's swipe detector, so swipes are caught over
		// rows and over the container.
		listView.setOnTouchListener(MainView.instance.getSwipeDetector());
		((LinearLayout) findViewById(R.id.download_list_view)).setOnTouchListener(MainView.instance.getSwipeDetector());
		// Registering this activity lets the shared adapter's refreshes find rows in this list.
		adapter.setListActivity(this);
        DownloadInfoAdapter.setupListView(listView, adapter);
        ListView notifyStackListView = (ListView) findViewById(R.id.notification_stack);
        notifyStackListView.setAdapter(MainView.getInfoAdapter());
        notifyStackListView.setOnCreateContextMenuListener(new DownloadsContextMenuListener(this));
        notifyStackListView.setOnItemClickListener(new DownloadsItemClickListener(this));
	}
	
	void handleAction(NotifyType notifyType, View view) {
		switch (notifyType) {
		case NoExternalPower:
			startActivity(new Intent(this, PreferenceView.class));
			break;
		case PausedByUser:
			MainView.instance.toggleAllDownloads(1);
			break;
		case NoInternetConnection:
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			break;
		case NoWifiConnection:
			// Shows a context menu for the clicked view instead of acting directly.
			openContextMenu(view);
			break;
		case TeamMessage:
			{
				// The message text is used as the URL to open, and the message is cleared after
				// the view intent starts.
				String url = MainView.getInfoAdapter().getMessageText();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				MainView.getInfoAdapter().clearMessage();
			}
			break;
		}
	}
	
	@Override
	public View findView(Object key) {
		// Searches only this list's rows, and returns null when no attached row carries the key.
		return findViewById(R.id.downloads_list).findViewWithTag(key);
	}
	
}
