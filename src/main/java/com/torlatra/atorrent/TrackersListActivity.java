/*
 * Lists the trackers of one download, whose DownloadInfo arrives as the downloadInfo parcelable
 * extra. onCreate registers the activity with MainView's clientService through setTrackersList,
 * and onDestroy clears it by passing null. A new intent rebuilds the adapter for the new download.
 * Back presses go to DownloadDetailsActivity.finishWithResult(false), and touches on the list go
 * to that activity's swipe detector.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;

public class TrackersListActivity extends Activity {
	
	ListView trackerListView;
	private TrackerInfoAdapter trackersAdapter;
	private int downloadId;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainView.instance.clientService.setTrackersList(null);

    }
	
	@Override
	public void onBackPressed() {
		// super is not called, so this activity does not finish itself; DownloadDetailsActivity
		// decides what happens.
		DownloadDetailsActivity.instance.finishWithResult(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadIntent(intent);
	}
	
	public int getDownloadId() {
		return downloadId;
	}

	private void loadIntent(Intent intent) {
		// A missing extra leaves downloadInfo null and the next line throws, so every intent must
		// carry downloadInfo.
		DownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");
		downloadId = downloadInfo.getTorrentId();
		trackerListView = (ListView) findViewById(R.id.trackerList);
		// Each load creates a fresh adapter over an empty list. The adapter receives the
		// DownloadInfo directly.
		trackersAdapter = new TrackerInfoAdapter(this,
				R.layout.download_tab_trackers, R.id.name,
				new ArrayList<>(), downloadInfo);
		trackerListView.setAdapter(trackersAdapter);
		trackerListView.setOnItemClickListener(new TrackersItemClickListener(this));

	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		// Works only after loadIntent has created the adapter, that is, after onCreate.
		trackersAdapter.setDownloadInfo(downloadInfo);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_tab_trackers);
		MainView.instance.clientService.setTrackersList(TrackersListActivity.this);
		ListView trackerList = (ListView)findViewById(R.id.trackerList);
		// DownloadDetailsActivity.instance must already exist when this activity is created.
		trackerList.setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		loadIntent(getIntent());
	}

}
