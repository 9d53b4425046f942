/*
 * Shows the completed downloads with a notification stack below them, and both lists are fed by
 * adapters held in MainView. While alive, the activity publishes itself in a static instance field
 * and hands itself to the completed-downloads adapter. It attaches MainView's swipe detector to
 * the list and its layout so that swipes there reach the main view. Taps on notification rows go
 * through onListAction, which opens settings, resumes downloads or opens a link depending on the
 * notification's type.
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

public class CompleteListActivity extends Activity implements ViewLocator {
	public static CompleteListActivity instance;

	/**
	 * Back first hides MainView's action mode if it is shown, and otherwise switches the main view
	 * to its first tab. The activity itself closes only when MainView has no instance.
	 */
	@Override
	public void onBackPressed() {
		if (MainView.actionModeShown) {
			MainView.instance.setActionModeVisible(false);
		} else {
			if (MainView.instance != null) {
				MainView.instance.selectTab(0);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.complete_list_view);

		DownloadInfoAdapter adapter = MainView.getCompleteAdapter();
		adapter.setListActivity(this);

		ListView lv = (ListView) this.findViewById(R.id.downloads_list);
		lv.setAdapter(adapter);
		lv.setOnTouchListener(MainView.instance.getSwipeDetector());
		((LinearLayout) this.findViewById(R.id.complete_list_view)).setOnTouchListener(MainView.instance.getSwipeDetector());
		DownloadInfoAdapter.setupListView(lv, adapter);

		ListView lvStack = (ListView) findViewById(R.id.notification_stack);
		lvStack.setAdapter(MainView.getInfoAdapter());
		lvStack.setOnCreateContextMenuListener(new CompleteListContextMenuListener(this));
		lvStack.setOnItemClickListener(new CompleteListItemClickListener(this));
	}

	/**
	 * For a team message, the adapter's text is parsed as a URI and opened with ACTION_VIEW, and
	 * the message is cleared only after startActivity returns. NoWifiConnection opens the stack's
	 * context menu for the tapped view, and types not listed here do nothing.
	 */
	void onListAction(NotifyType type, View v) {
		switch (type) {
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
			openContextMenu(v);
			break;
		case TeamMessage:
			String url = MainView.getInfoAdapter().getMessageText();
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			MainView.getInfoAdapter().clearMessage();
			break;
		}
	}

	/**
	 * Finds the row view of the completed list that carries the given tag, or null if no current
	 * row view has it.
	 */
	@Override
	public View findView(Object tag) {
		return ((ListView) findViewById(R.id.downloads_list)).findViewWithTag(tag);
	}
}
