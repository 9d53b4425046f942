/*
 * Builds the long-press menu for rows of the status list. A NoWifiConnection row gets a menu with
 * shortcuts to Wi-Fi settings and app settings. Any other row is handed to handleStatusClick as if
 * tapped, and the menu is closed.
 */
package com.torlatra.atorrent;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.brute.torrentolite.R;

class InactivesContextMenuListener implements View.OnCreateContextMenuListener
{
	final InactivesListActivity activity;
	
	InactivesContextMenuListener(InactivesListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row item is looked up in MainView's info adapter by position, so that adapter has to
		// be the one backing this list.
		NotifyType nt = (NotifyType)MainView.getInfoAdapter().getItem(info.position);
		
		if (nt == NotifyType.NoWifiConnection)
		{
			menu.setHeaderTitle(R.string.wizards_menu_title);
			menu.setHeaderIcon(R.drawable.ic_menu_wizard);
			menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
			menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
		}
		else
		{
			activity.handleStatusClick(nt, v);
			menu.close();
		}
	}

}
