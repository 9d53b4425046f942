/*
 * Builds the long-press menu for rows of the notices list, reading each row from MainView's shared
 * info adapter. A no-Wi-Fi notice gets a titled two-item menu leading to Wi-Fi or app settings.
 * Any other notice is passed straight to the activity's handleNotificationAction, and the menu is
 * closed with no items.
 */
package com.torlatra.atorrent;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.brute.torrentolite.R;

class ActivesContextMenuListener implements View.OnCreateContextMenuListener {
    final ActivesListActivity activity;
    ActivesContextMenuListener(ActivesListActivity activity)
    {
        this.activity = activity;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row is read from MainView's info adapter rather than the view's own adapter, so
        // info.position must index that adapter.
        NotifyType notify = (NotifyType) MainView.getInfoAdapter().getItem(info.position);

        if (notify == NotifyType.NoWifiConnection)
        {
            menu.setHeaderTitle(R.string.wizards_menu_title);
            menu.setHeaderIcon(R.drawable.ic_menu_wizard);
            menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
            menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
        }else
        {
            activity.handleNotificationAction(notify, v);
            // This branch adds no items; the menu is closed right after the action runs.
            menu.close();
        }
	}
}
