/*
 * Files tab of a download's details. It lists the torrent's files from the "downloadInfo" extra,
 * and it registers itself with the client service so that updateInfo can push fresh DownloadInfo
 * into the list. A new intent rebuilds the list for the new download. Back closes the whole
 * details screen through DownloadDetailsActivity.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

import java.util.ArrayList;

public class FilesTabActivity extends Activity{

	private FileListAdapter filesAdapter;
	private int torrentId;
    ListView listView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the tab so updates stop reaching it.
        MainView.instance.clientService.setFilesTab(null);
    }

	public void onBackPressed() {
		// Passes false to DownloadDetailsActivity instead of doing the default back handling.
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
	
	private void loadDownload(Intent intent)
	{
		DownloadInfo info = intent.getParcelableExtra("downloadInfo");
		torrentId = info.getTorrentId();
		FileInfoStack files =  info.getFiles();	
		listView = (ListView)findViewById(R.id.list);
		// A fresh adapter is built on every load, so a new intent replaces the old list contents
		// rather than adding to them.
		filesAdapter = new FileListAdapter(this, R.layout.download_tab_files, R.id.filePath, new ArrayList<>(), info);
		listView.setAdapter(filesAdapter);

		listView.setOnItemClickListener(new FilesTabItemClickListener(this));
		filesAdapter.addFiles(files);
	}
	
	public void updateInfo(DownloadInfo info)
	{
		filesAdapter.setDownloadInfo(info);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_tab_files);
        // The swipe detector below goes on the same list view that loadDownload later stores in
        // the field.
        MainView.instance.clientService.setFilesTab(this);
        ListView listView = (ListView)findViewById(R.id.list);
    	listView.setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		loadDownload(getIntent());
	}

}
