/*
 * Collapses the search action item when its search view closes. Returning false lets the search
 * view run its own close handling as well.
 */
package com.torlatra.atorrent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.brute.torrentolite.R;

class SearchCloseListener implements SearchView.OnCloseListener
{

	final MainView mainView;
	final Menu menu;

	SearchCloseListener(MainView mainView, Menu menu)
	{
		this.mainView = mainView;
		this.menu = menu;
	}

	@Override
	public boolean onClose()
	{
		menu.findItem(R.id.search).collapseActionView();
		return false;
	}
}
