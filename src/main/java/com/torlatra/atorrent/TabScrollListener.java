/*
 * Scrolls the details tab strip so the selected tab's slot sits at the middle of the tab host.
 */
package com.torlatra.atorrent;

import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import com.brute.torrentolite.R;

class TabScrollListener implements TabHost.OnTabChangeListener {
	final DownloadDetailsActivity activity;
	
	TabScrollListener(DownloadDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		final HorizontalScrollView hsTab=(HorizontalScrollView)activity.findViewById(R.id.detailsTabScroll);
		int i = 0;
		if ("details".compareTo(tabId) == 0) {
			i = 0;
		}

		if ("files".compareTo(tabId) == 0) {
			i = 1;
		}

		if ("peers".compareTo(tabId) == 0) {
			i = 2;
		}

		if ("trackers".compareTo(tabId) == 0) {
			i = 3;
		}

		TabHost host = (TabHost) activity.findViewById(R.id.tabhostDetails);
		// Splits the strip into four equal slots. For a strip 800 wide and a host 400 wide, each
		// slot is 200. The files tab gives 200 + (-200 + 100), which is scrollTo(100). An
		// unmatched tab id stays at slot 0.
		int sectionWidth = host.getTabWidget().getWidth() / 4;
		int off = i * sectionWidth;
		int subOff =  -1 * host.getWidth() / 2 + sectionWidth / 2;

		hsTab.scrollTo(off + subOff, 0);
	}
}
