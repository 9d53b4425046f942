/*
 * Keeps the action bar in step when the tab host changes tab. The up arrow shows on every tab
 * except "all". Outside action mode, the drop-down navigation moves to the tab's index. While
 * action mode is shown, only MainView's currentAdapter is switched and the navigation stays as it
 * is.
 */
package com.torlatra.atorrent;

import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
	
	final MainView mainView;
	
	TabChangeListener(MainView mainView)
	{
		this.mainView = mainView;
	}

	@Override
	public void onTabChanged(String tabId) {
		
		if("all".equals(tabId)) {
			mainView.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			mainView.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if(MainView.actionModeShown){
			switch(this.getTabIndex(tabId)){
	        case 0:{MainView.instance.currentAdapter = MainView.getAllAdapter();break;}
	        case 1:{MainView.instance.currentAdapter = MainView.getDownloadsAdapter();break;}
	        case 2:{MainView.instance.currentAdapter = MainView.getCompleteAdapter();break;}
	        case 3:{MainView.instance.currentAdapter = MainView.getSeedingAdapter();break;}
	        case 4:{MainView.instance.currentAdapter = MainView.getActiveAdapter();break;}
	        case 5:{MainView.instance.currentAdapter = MainView.getInactiveAdapter();break;}
	        }
		}else if(mainView.getSupportActionBar().getSelectedNavigationIndex() != this.getTabIndex(tabId))
			// Only a change is passed on, so that the two listeners do not call each other for ever
			// where a host reports every selection.
			mainView.getSupportActionBar().setSelectedNavigationItem(this.getTabIndex(tabId));
	}
	
	/**
	 * Maps tab ids to the positions NavigationListener uses. Unknown ids fall back to 0, the same
	 * as "all".
	 */
	private int getTabIndex(String tabId) {
		if("all".equals(tabId)) {
			return 0;
		}else if("downloads".equals(tabId)) {
			return 1;
		}else if("complete".equals(tabId)) {
			return 2;
		}else if("seeding".equals(tabId)) {
			return 3;
		}else if("active".equals(tabId)){
			return 4;
		}else if("inactive".equals(tabId)){
			return 5;
		}
		else {
			return 0;			
		}
	}
	
	
}
