/*
 * Builds the long-press menu for an info-list row. The NoWifiConnection row gets a wizard menu
 * with WiFi and app settings entries. Any other type is passed straight to the activity's status
 * handler, and the menu, left empty, is closed.
 */
package com.torlatra.atorrent;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.brute.torrentolite.R;

/**
 * shows context menu on long click
 */
class SeedingContextMenuListener implements View.OnCreateContextMenuListener {
    final SeedingListActivity activity;

    SeedingContextMenuListener(SeedingListActivity seedingListActivity) {
        activity = seedingListActivity;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The position is looked up in MainView's info adapter, so the pressed list must show that
        // same adapter.
        NotifyType item = (NotifyType) MainView.getInfoAdapter().getItem(adapterMenuInfo.position);

        if (item == NotifyType.NoWifiConnection) {
            menu.setHeaderTitle(R.string.wizards_menu_title);
            menu.setHeaderIcon(R.drawable.ic_menu_wizard);
            menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
            menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
        } else {
            // The click is handled right away, as it would be for a tap, instead of through menu
            // entries.
            activity.handleStatusClick(item, v);
            menu.close();
        }
    }
}
