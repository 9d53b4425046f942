/*
 * Activity that shows the active downloads list and a notification stack, both built from adapters
 * owned by MainView. It keeps a static instance from onCreate until onDestroy and hands MainView's
 * swipe detector to the list and its layout. Back first closes MainView's action mode, then
 * switches MainView to its first tab. handleNotificationAction maps a notification type to a
 * settings screen, a context menu or a MainView action.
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

public class ActivesListActivity extends Activity implements ViewLocator {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null outside that span.
	 */
	public static ActivesListActivity instance;

	@Override
	public void onBackPressed () {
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

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

		instance = this;

		setContentView(R.layout.actives_list_view);		
		
		DownloadInfoAdapter adapter = MainView.getActiveAdapter();

		ListView listView = (ListView)findViewById(R.id.downloads_list); 
		// Requires MainView.instance to exist; the shared swipe detector goes on both the list and
		// the surrounding layout, so touches on rows and on empty space both reach it.
		listView.setOnTouchListener(MainView.instance.getSwipeDetector());

		LinearLayout rl = (LinearLayout)findViewById(R.id.actives_list_view);
		rl.setOnTouchListener(MainView.instance.getSwipeDetector());
		// The adapter learns about this activity before the list is set up with it.
		adapter.setListActivity(this);
		DownloadInfoAdapter.setupListView(listView, adapter);

		listView = (ListView)findViewById(R.id.notification_stack);
		listView.setAdapter(MainView.getInfoAdapter());
		listView.setOnCreateContextMenuListener(new ActivesContextMenuListener(this));
		listView.setOnItemClickListener(new ActivesItemClickListener(this));
    }

    /**
     * Types not listed do nothing. For TeamMessage the message text is opened as a URI and then
     * cleared, so that notification is acted on once.
     */
    void handleNotificationAction (NotifyType type, View view)
    {
    	switch (type)
    	{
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
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    		MainView.getInfoAdapter().clearMessage();
    		break;
    	default:
    		break;
    	}    	
    }

	@Override
	public View findView(Object id) {
		// Finds a download row by its view tag inside the list; the result is null when no row
		// carries that tag.
		View list = findViewById(R.id.downloads_list);
		return list.findViewWithTag(id);
	}
}
