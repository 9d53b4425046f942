/*
 * Peers tab of a download's details. It builds a peer list adapter from the "downloadInfo" extra
 * and registers itself with the client service so that updateInfo can pass newer DownloadInfo to
 * the adapter. A new intent rebuilds the adapter, and back closes the whole details screen.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;

public class PeersTabActivity extends Activity {

	private PeerListAdapter peersAdapter;
	private int torrentId;
    ListView listView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the tab so updates stop reaching it.
        MainView.instance.clientService.setPeersTab(null);
    }

	@Override
	public void onBackPressed() {
		DownloadDetailsActivity.instance.finishWithResult(false);
	}
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadDownload(intent);
	}
	
	public int getTorrentId()
	{
		return torrentId;
	}
	
	private void loadDownload(Intent intent) {
		DownloadInfo info = intent.getParcelableExtra("downloadInfo");
			torrentId = info.getTorrentId();
		listView = (ListView) findViewById(R.id.peerList);
		// Unlike the files tab, nothing is added to the list here. The adapter only receives the
		// DownloadInfo, both now and through later updateInfo calls.
		peersAdapter = new PeerListAdapter(this, R.layout.download_tab_peers,
				R.id.peerIp, new ArrayList<>(), info);
		listView.setAdapter(peersAdapter);
		listView.setOnItemClickListener(new PeersTabItemClickListener(this));
	}
	
	public void updateInfo(DownloadInfo info)
	{
		peersAdapter.setDownloadInfo(info);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_tab_peers);
		// Sets the swipe detector on the same list view that loadDownload assigns to the field.
		MainView.instance.clientService.setPeersTab(this);
        ListView listView = (ListView)findViewById(R.id.peerList);
        listView.setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		loadDownload(getIntent());
	}

}
