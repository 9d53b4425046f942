/*
 * Builds the long-press menu for AllListActivity's notification list, reading the pressed entry
 * from MainView's info adapter. A missing Wi-Fi entry gets a titled menu offering Wi-Fi settings
 * and app settings. Any other entry goes straight to the activity's notification handler.
 */
package com.torlatra.atorrent;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.brute.torrentolite.R;

class AllListContextMenuListener implements View.OnCreateContextMenuListener{
	final AllListActivity activity;
	
	AllListContextMenuListener(AllListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		NotifyType type = (NotifyType) MainView.getInfoAdapter().getItem(info.position);
		if (type == NotifyType.NoWifiConnection) {
			menu.setHeaderTitle(R.string.wizards_menu_title);
			menu.setHeaderIcon(R.drawable.ic_menu_wizard);
			menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
			menu.add(0,	R.id.app_settings, 0, R.string.wizard_menu_app_settings);
		} else {
			activity.handleNotificationAction(type, v);
			// The menu is closed at once, so no menu shows for entries that are handled directly.
			menu.close();
		}
	}	
}
