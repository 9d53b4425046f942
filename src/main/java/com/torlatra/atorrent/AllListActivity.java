/*
 * Activity for the list of all downloads, using MainView's all-downloads adapter and its info
 * adapter for the notification stack. It registers itself with the adapter as list activity and
 * view locator, and keeps a static instance until onDestroy. selectUri schedules an AutoSelectTask
 * on a private Timer to run after 100 ms, and onDestroy cancels that timer. Back closes action
 * mode, otherwise sends MainView's task to the background.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brute.torrentolite.R;

import java.util.Timer;
import java.util.TimerTask;

public class AllListActivity extends Activity implements ViewLocator {
	
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static AllListActivity instance;

	/**
	 * URI saved by selectUri before its task is scheduled.
	 */
	String uriToSelect;
	int indexToSelect;
	/**
	 * One timer per activity; its thread runs the auto-select tasks until onDestroy cancels it.
	 */
	Timer timer = new Timer();	
	TimerTask autoSelectTask;
	ListView listView;
	/**
	 * Taken from MainView when the activity object is constructed, before onCreate runs.
	 */
	final DownloadInfoAdapter adapter = MainView.getAllAdapter();
	
	
	@Override
	public void onBackPressed () {
		if (MainView.actionModeShown) {
			MainView.instance.setActionModeVisible(false);
		} else {
			if (MainView.instance != null) {
				// With MainView present, back keeps this activity and moves the whole task to the
				// background.
				MainView.instance.moveTaskToBack(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		// Cancelling drops any pending auto-select task; the timer cannot schedule again
		// afterwards.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		adapter.setListActivity(this);
		instance = this;

        setContentView(R.layout.all_list_view);
		listView = (ListView)findViewById(R.id.downloads_list);

		// Registers this activity's findView lookup with the adapter.
		adapter.setViewLocator(this);

		// Requires MainView.instance to exist; the list and its layout share one swipe detector.
		listView.setOnTouchListener(MainView.instance.getSwipeDetector());
		LinearLayout rl = (LinearLayout)findViewById(R.id.all_list_view);
		rl.setOnTouchListener(MainView.instance.getSwipeDetector());
		DownloadInfoAdapter.setupListView(listView, adapter);

		ListView notificationList = (ListView)findViewById(R.id.notification_stack);
		notificationList.setAdapter(MainView.getInfoAdapter());
		notificationList.setOnCreateContextMenuListener(new AllListContextMenuListener(this));
		notificationList.setOnItemClickListener(new AllListItemClickListener(this));
    }

	/**
	 * Each call makes a fresh task because a TimerTask can be scheduled only once. A second call
	 * within 100 ms schedules a second task while uriToSelect already holds the newer URI.
	 */
	public void selectUri(String uri) {
		uriToSelect = uri;
		createAutoSelectTask();
		timer.schedule(autoSelectTask, 100);
	}
	
	private void createAutoSelectTask() {
		autoSelectTask = new AutoSelectTask(this);		
	}
	
    /**
     * Same mapping as the active list, plus WiFiOnDuringSleep opening Wi-Fi IP settings; unlisted
     * types do nothing.
     */
    void handleNotificationAction (NotifyType type, View view)
    {
    	switch (type)
    	{
    	case WiFiOnDuringSleep:
    		startActivity (new Intent (android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
    		break;
    	case NoWifiConnection:
    		this.openContextMenu(view);
    		break;
    	case NoInternetConnection:
    		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    		break;
    	case PausedByUser:
    		MainView.instance.toggleAllDownloads(1);
    		break;
    	case NoExternalPower:
    		startActivity(new Intent(this, PreferenceView.class));
    		break;
    	case TeamMessage:
    		String link = MainView.getInfoAdapter().getMessageText();
    		// The message text must parse as a URI for ACTION_VIEW, and it is cleared after the
    		// activity is started.
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    		MainView.getInfoAdapter().clearMessage();
    		break;
    	default:
    		break;
    	}
    }

	@Override
	public View findView(Object id) {
		// Finds a download row by view tag; null when no row carries that tag.
		View list = findViewById(R.id.downloads_list);
		return list.findViewWithTag(id);
	}
}
