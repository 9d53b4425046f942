/*
 * Hosts the details screen for one download: an action-bar title with its name and state icon, a
 * copy of its list row, and a tab host of child activities for details, files, peers and trackers,
 * each given the same parcelled DownloadInfo. The row and title are bound to the torrent manager
 * so it can refresh them. Back, up and row taps go through finishWithResult, which unbinds them
 * and reports either the row checkbox state and URI or a deleted flag to MainView. The activity
 * publishes itself in a static field so child tabs can reach its swipe detector and close it, and
 * swipes step through the tabs. The options menu pauses or resumes, shares or deletes the
 * download, looking it up by URI in the all-downloads adapter.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivityGroup;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brute.torrentolite.R;
import com.google.code.dvsrc.FeatureCheck;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.common.util.SwipeGestureDetector;
import com.torlatra.common.util.SwipeListener;

public class DownloadDetailsActivity extends SherlockActivityGroup implements SwipeListener {
	/**
	 * Set in onCreate and cleared in finishWithResult; child tabs such as DetailsTabActivity
	 * dereference it during their own lifecycle.
	 */
	static DownloadDetailsActivity instance;
	/**
	 * Number of tabs actually added to the host. switchTab keeps indices within 0 to tabCount-1,
	 * so this must change together with the tabs added in onCreate.
	 */
	static int tabCount = 4;
    SwipeGestureDetector swipeDetector;
	/**
	 * Key for finding the download again in the all-downloads adapter, since the parcelled info
	 * from the intent is a copy.
	 */
	String uri;
	/**
	 * Custom action-bar view holding the download name and state icon, bound to the torrent
	 * manager together with itemView.
	 */
	View titleView;
	View itemView;
	private Menu optionsMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dark theme needs both theme mode 1 and the feature check. setTheme has to run before
		// super.onCreate to take effect.
		if (MainView.themeMode == 1 && FeatureCheck.isFeatureEnabled(this)) {
			setTheme(R.style.Theme_aTorrent_Dark);
		} else {
			setTheme(R.style.Theme_aTorrent_Light);
		}
		super.onCreate(savedInstanceState);
        instance = this;
		swipeDetector = new SwipeGestureDetector(this);
		DownloadInfo downloadInfo = getIntent().getExtras().getParcelable("download_info");
		// Closes at once when the extra is missing or when the main view, its client service or
		// its torrent manager is unavailable, since the code below dereferences all of them.
		if (downloadInfo == null || MainView.instance == null || MainView.instance.clientService == null || MainView.instance.clientService.getTorrentManager() == null) {
			finish();
			return;
		}
		uri = downloadInfo.getUri();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		titleView = inflater.inflate(R.layout.title_info_item, null);
		((TextView) titleView.findViewById(R.id.downloadName)).setText(downloadInfo.toString());
		((ImageView) titleView.findViewById(R.id.torrent_state_image)).setImageResource(getStateIcon(downloadInfo.getState()));

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(titleView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.download_details_main_view);

		// fake list detail view
		LinearLayout stack = (LinearLayout) findViewById(R.id.download_details_stack);
		// The row is inflated without a parent and added with the stack's own layout params. Its
		// selection checkbox is hidden, but finishWithResult still reads its checked state.
		itemView = getLayoutInflater().inflate(R.layout.download_info_item, null);
		LayoutParams lp = (LayoutParams) stack.getLayoutParams();
		stack.addView(itemView, lp);
		stack.findViewById(R.id.selectionCheckbox).setVisibility(View.GONE);
		// Lets the torrent manager keep the row and title current; finishWithResult binds nulls to
		// release them.
		MainView.instance.clientService.getTorrentManager().bindDetailViews(itemView, downloadInfo, titleView);
		
		// Setup tabs
		TabHost mTabHost = (TabHost) findViewById(R.id.tabhostDetails);
		// Setup with the local activity manager is needed before tabs whose content is an activity
		// intent can be added.
		mTabHost.setup(getLocalActivityManager());
		getResources();

		// Tab for Summary (built but not added to the tab host)
		{
			Intent intent = new Intent().setClass(this, SummaryTabActivity.class);
			intent.putExtra("downloadInfo", downloadInfo);
			TabSpec spec = mTabHost.newTabSpec("summary").setIndicator(getString(R.string.tab_summary)).setContent(intent);
		}

		// Tab for Details
		{
			Intent intent = new Intent().setClass(this, DetailsTabActivity.class);
			intent.putExtra("downloadInfo", downloadInfo);
			TabSpec spec = mTabHost.newTabSpec("details").setIndicator(getString(R.string.tab_details)).setContent(intent);
			mTabHost.addTab(spec);
		}

		// Tab for Files
		{
			Intent intent = new Intent().setClass(this, FilesTabActivity.class);
			intent.putExtra("downloadInfo", downloadInfo);
			TabSpec spec = mTabHost.newTabSpec("files").setIndicator(getString(R.string.tab_files)).setContent(intent);
			mTabHost.addTab(spec);
		}

		// Tab for Peers
		{
			Intent intent = new Intent().setClass(this, PeersTabActivity.class);
			intent.putExtra("downloadInfo", downloadInfo);
			TabSpec spec = mTabHost.newTabSpec("peers").setIndicator(getString(R.string.tab_peers)).setContent(intent);
			mTabHost.addTab(spec);
		}

		// Tab for Trackers
		{
			Intent intent = new Intent().setClass(this, TrackersListActivity.class);
			intent.putExtra("downloadInfo", downloadInfo);
			TabSpec spec = mTabHost.newTabSpec("trackers").setIndicator(getString(R.string.tab_trackers)).setContent(intent);
			mTabHost.addTab(spec);
		}

        mTabHost.setOnTabChangedListener(new TabScrollListener(this));

        // Swipes over the tab content reach this activity's onSwipeLeft and onSwipeRight.
        this.findViewById(android.R.id.tabcontent).setOnTouchListener(swipeDetector);

		// Index 1 is the second tab actually added, the files tab, because the summary spec is
		// never added.
		if (downloadInfo.isComplete()) {
			mTabHost.setCurrentTab(1);
		}
		// Below API 14, each tab title gets the theme's main text colour (black if the attribute
		// is unset) and the tab background drawable. Below API 11 it also gets a 10px bottom
		// padding. The current tab's title is coloured again after the loop, and the TypedArray is
		// recycled once done.
		if (MainView.instance.sdkVersion < 14){
			TypedArray a = getTheme().obtainStyledAttributes(new int[] {R.attr.main_text_color});
			for (int i=0;i<mTabHost.getTabWidget().getChildCount();i++){
				TextView tabTitleText = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
				if (tabTitleText != null){
					tabTitleText.setTextColor(a.getColor(0, Color.BLACK));
					if (MainView.instance.sdkVersion < 11){
						tabTitleText.setPadding(0, 0, 0, 10);
					}
				}
				mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
			}
			TextView tabTitleText = (TextView) mTabHost.getCurrentTabView().findViewById(android.R.id.title);
			if (tabTitleText != null) tabTitleText.setTextColor(a.getColor(0, Color.BLACK));
			a.recycle();
		}
		setupRowClick();
	}

	/**
	 * Saving the selected index lets onRestoreInstanceState reselect it, overriding the tab chosen
	 * in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TabHost mTabHost = (TabHost) findViewById(R.id.tabhostDetails);
		outState.putInt("current_tab", mTabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TabHost mTabHost = (TabHost) findViewById(R.id.tabhostDetails);
		mTabHost.setCurrentTab(savedInstanceState.getInt("current_tab"));
	}

	/**
	 * Tapping the copied row closes the screen the same way as back.
	 */
	private void setupRowClick() {
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 finishWithResult(false);
			}
		});
	}

	/**
	 * The menu is stored before updateStartStopItem runs, because that method reads optionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.details_item_menu, menu);
		optionsMenu = menu;
		updateStartStopItem();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult(false);
			return true;
		case R.id.start_stop_item:
			toggleStartStop();
			return true;
		case R.id.share_item:
			MainView.instance.shareDownload(MainView.getAllAdapter().findByKey(uri));
			return true;
		case R.id.delete_item:
			confirmDelete();
			return true;
		default:
			return false;
		}
	}

	/**
	 * setResult receives MainView.requestCodeDetails as its result code. A deleted result carries
	 * only "deleted"; otherwise the extras are "checked" and "uri". The static instance is cleared
	 * before finish.
	 */
	public void finishWithResult(boolean deleted) {
		MainView.instance.clientService.getTorrentManager().bindDetailViews(null, null, null);
		Intent i = new Intent();
		if (deleted) {
			i.putExtra("deleted", deleted);
		} else {
			i.putExtra("checked", ((CheckBox) itemView.findViewById(R.id.selectionCheckbox)).isChecked());
			i.putExtra("uri", uri);
		}
		setResult(MainView.requestCodeDetails, i);
		instance = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * State 8 maps to the pause icon, 4 and 5 to the finished icon, and any other value to the
	 * download icon; for example, state 5 shows the finished icon.
	 */
	private int getStateIcon(int state) {
		int drawable;
		switch (state) {
		case 8:
			drawable = R.drawable.torrent_state_pause;
			break;
		case 4:
		case 5:
			drawable = R.drawable.torrent_state_finished;
			break;
		default:
			drawable = R.drawable.torrent_state_download;
		}
		return drawable;
	}

	/**
	 * Does nothing if the download is no longer in the all-downloads adapter. Request 4 is sent
	 * when pausing and 5 otherwise. The local paused flag and the row are updated at once,
	 * without waiting for the service.
	 */
	void toggleStartStop() {
		DownloadInfo info = MainView.getAllAdapter().findByKey(uri);
		if (info == null) {
			return;
		}
		boolean state = !info.isPaused();
		int[] mDownloadIds = new int[] { info.getTorrentId() };
		MainView.instance.clientService.sendIdsCommand(state ? 4 : 5, mDownloadIds);
		info.setPaused(state);
		MainView.instance.clientService.getTorrentManager().refreshInfo(info.getTorrentId());
		updateStartStopItem();
	}

	/**
	 * Icon and title show the action a tap would take: a running download shows pause and a paused
	 * one shows play. The icon comes from a theme attribute so it follows the current theme.
	 * Nothing changes if the download is no longer in the adapter.
	 */
	void updateStartStopItem() {
		DownloadInfo info = MainView.getAllAdapter().findByKey(uri);
		if (info == null) {
			return;
		}
		TypedArray a = getTheme().obtainStyledAttributes(new int[] { !info.isPaused() ? R.attr.menu_single_pause_icon : R.attr.menu_single_play_icon });
		optionsMenu.findItem(R.id.start_stop_item).setIcon(a.getResourceId(0, 0));
		a.recycle();
		optionsMenu.findItem(R.id.start_stop_item).setTitle(!info.isPaused() ? R.string.menu_item_pause : R.string.menu_item_play);
	}

	/**
	 * The same FlagHolder, starting false, goes to the dialog built by MainView and to the OK
	 * listener, so both work on one flag.
	 */
	void confirmDelete() {
		FlagHolder deleteData = new FlagHolder(false);
		AlertDialog.Builder builder = MainView.buildDeleteDialog(this, deleteData);

		builder.setPositiveButton("OK", new DetailsDeleteConfirmListener(this, deleteData));
		builder.create().show();
	}

    /**
     * Moves by dt tabs and ignores moves outside 0 to tabCount-1. For example, on tab 3 a left
     * swipe gives 4, which is out of range, so the tab stays.
     */
    public void switchTab(int dt){
        TabHost mTabHost = (TabHost) findViewById(R.id.tabhostDetails);
        int newTab = mTabHost.getCurrentTab()+dt;
        if (newTab>=0 && newTab<tabCount){
            mTabHost.setCurrentTab(newTab);
        }
    }

    public SwipeGestureDetector getSwipeDetector(){
        return swipeDetector;
    }

	/**
	 * A left swipe moves to the next tab and a right swipe to the previous one.
	 */
	@Override
	public void onSwipeLeft() {
       switchTab(1);
	}

	@Override
	public void onSwipeRight() {
        switchTab(-1);
	}
}
