/*
 * Seeding tab of the main screen. It shows MainView's shared seeding adapter above a list of
 * status notifications, whose taps go to handleStatusClick. The static instance is set in onCreate
 * and cleared in onDestroy. findView locates a download's row by its tag for callers working
 * through ViewLocator.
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

public class SeedingListActivity extends Activity implements ViewLocator {
	
	public static SeedingListActivity instance;

	public void onBackPressed (){
		// The action mode is closed first; otherwise back goes to tab 0, and the default back
		// handling runs only when MainView has no instance.
		if(MainView.actionModeShown)
			MainView.instance.setActionModeVisible(false);
		else if(MainView.instance!= null)
			MainView.instance.selectTab(0);
		else
			super.onBackPressed();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		/*set content view*/
		setContentView(R.layout.seeding_list_view);

		DownloadInfoAdapter adapter = MainView.getSeedingAdapter();
		// The adapter is shared through MainView, and each creation of this activity links it to
		// the current instance.
		adapter.setListActivity(this);

		ListView listView = (ListView)findViewById(R.id.downloads_list);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(MainView.instance.getSwipeDetector());

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.seeding_list_view);
		// Swipes are detected on the container as well as on the list.
		linearLayout.setOnTouchListener(MainView.instance.getSwipeDetector());

	   	DownloadInfoAdapter.setupListView(listView, adapter);

		ListView notificationList = (ListView)findViewById(R.id.notification_stack);
		notificationList.setAdapter(MainView.getInfoAdapter());
		notificationList.setOnCreateContextMenuListener(new SeedingContextMenuListener(this));
        notificationList.setOnItemClickListener(new SeedingItemClickListener(this));
	}
	
    void handleStatusClick(NotifyType type, View view) {
        // Each status type triggers one action, and types not listed do nothing.
        switch (type) {
            case NoInternetConnection:
                Intent wifiSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(wifiSettings);
                break;
            case NoExternalPower:
                Intent appSettings = new Intent(this, PreferenceView.class);
                startActivity(appSettings);
                break;
            case PausedByUser:
                MainView.instance.toggleAllDownloads(1);
                break;
            case TeamMessage:
                // The message text is opened as a URL and then cleared, so it is shown only once.
                String url = MainView.getInfoAdapter().getMessageText();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                MainView.getInfoAdapter().clearMessage();
                break;
            case NoWifiConnection:
                openContextMenu(view);
                break;
        }
	}
	
	@Override
	public View findView(Object reference) {
		ListView listView = (ListView)findViewById(R.id.downloads_list);
		// Matches the tag by equality; returns null when no visible row carries it.
		return listView.findViewWithTag(reference);
	}
}
