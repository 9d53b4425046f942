/*
 * Keeps the tab host in step with the action bar's drop-down navigation. The chosen position
 * selects the tab of the same index, points MainView's currentAdapter at that tab's list, scrolls
 * the tab strip and refreshes the navigation adapter. TabChangeListener maps the other way.
 */
package com.torlatra.atorrent;

import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.brute.torrentolite.R;

class NavigationListener implements ActionBar.OnNavigationListener {

	final MainView mainView;

	NavigationListener(MainView mainView) {
		this.mainView = mainView;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		int currentPos = 0;
		System.out.println("Position " + itemPosition);
		final TabHost tabHost = (TabHost) mainView.findViewById(R.id.tabhost);
		HorizontalScrollView hsc = (HorizontalScrollView) mainView.findViewById(R.id.tabscroll);
        // A position outside 0 to 5 changes no tab and leaves currentPos at 0, so the strip
        // scrolls as if for the first tab.
        switch(itemPosition) {
        case 0:{tabHost.setCurrentTab(0); MainView.instance.currentAdapter = MainView.getAllAdapter(); currentPos = 0; break;}
        case 1:{tabHost.setCurrentTab(1); MainView.instance.currentAdapter = MainView.getDownloadsAdapter(); currentPos = 1; break;}
        case 2:{tabHost.setCurrentTab(2); MainView.instance.currentAdapter = MainView.getCompleteAdapter(); currentPos = 2;break;}
        case 3:{tabHost.setCurrentTab(3); MainView.instance.currentAdapter = MainView.getSeedingAdapter(); currentPos = 3;break;}
        case 4:{tabHost.setCurrentTab(4); MainView.instance.currentAdapter = MainView.getActiveAdapter(); currentPos = 4;break;}
        case 5:{tabHost.setCurrentTab(5); currentPos = 5; MainView.instance.currentAdapter = MainView.getInactiveAdapter(); break;}
        }
        // Scroll the tab strip so that the selected tab is centred.
        int w = tabHost.getTabWidget().getWidth();
        // Treats the strip as six tabs of equal width. A strip 600 wide in a host 300 wide gives w
        // = 100, so tab 3 scrolls to 300 - 150 + 50 = 200, which centres it.
        w = w / 6;
        hsc.scrollTo(w*currentPos-(tabHost.getWidth()/2) + (w/2), 0);
		mainView.navAdapter.notifyDataSetChanged();
		return true;
	}

}
