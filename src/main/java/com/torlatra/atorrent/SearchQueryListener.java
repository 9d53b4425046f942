/*
 * Turns a submitted search into a web search for torrent files and collapses the search item.
 * Typing without submitting does nothing.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.brute.torrentolite.R;

class SearchQueryListener implements SearchView.OnQueryTextListener {

	final MainView mainView;
	final Menu menu;
	
	SearchQueryListener(MainView mainView, Menu menu)
	{
		this.mainView = mainView;
		this.menu = menu;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// For "ubuntu iso" the URL ends in "q=ubuntu%20iso+.torrent". An empty query opens nothing
		// but still collapses the search item.
		String url = "http://google.com/search?q="+Uri.encode(query)+"+.torrent";
		if(query.length() != 0)
			mainView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		menu.findItem(R.id.search).collapseActionView();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	
}
