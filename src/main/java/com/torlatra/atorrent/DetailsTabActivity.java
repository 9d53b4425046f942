/*
 * Fills the Details tab of one download with its size, progress, transfer totals, ratio, seed and
 * peer counts, speeds and ETA. On creation it registers itself with the client service as the
 * details tab, and on destruction it unregisters, so the service can push updates through the
 * public setters while the tab exists. Each intent, first or new, reloads the view from a
 * parcelled DownloadInfo and subscribes the service to that download's torrent id. Swipes on the
 * scroll view go to the enclosing details activity's detector.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.bitTorrent.DownloadInfo;

public class DetailsTabActivity extends Activity {

	public int getDownloadId() {
		return downloadId;
	}

	/**
	 * Torrent id of the download last loaded from an intent.
	 */
	private int downloadId;

	/**
	 * Back is handed to the parent details activity so the whole screen closes with a not-deleted
	 * result, rather than finishing only this tab.
	 */
	@Override
	public void onBackPressed() {
		DownloadDetailsActivity.instance.finishWithResult(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainView.instance.clientService.setDetailsTab(null);
	}

	/**
	 * Seed, peer and speed fields are reset to zero first. updateDetails then fills in the real
	 * counts and totals, and only after that is the service subscribed to this download's id.
	 */
	private void updateFromIntent(Intent intent) {
		DownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");

		downloadId = downloadInfo.getTorrentId();
		((TextView) findViewById(R.id.download_details_size)).setText(ByteSize.of(downloadInfo.getTotalSize(), 3).format());
		setSeedsAndPeers(0, 0, -1);
		onStateChanged(downloadInfo.getPriority());
		setSpeeds(0, 0);
		updateDetails(downloadInfo);
		MainView.instance.clientService.subscribeDownload(downloadId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateFromIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme mode 1 selects the dark layout; any other value uses the light one.
		if (MainView.themeMode == 1) {
			setContentView(R.layout.download_tab_details_dark);
		} else {
			setContentView(R.layout.download_tab_details);
		}

		// Registered before the first load, and cleared again in onDestroy.
		MainView.instance.clientService.setDetailsTab(this);
        ((ScrollView)findViewById(R.id.downloadDetailsScroll)).setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		updateFromIntent(getIntent());
	}

	public void setCompletedAndDownloaded(long downloaded, int completedValue) {
		((TextView) findViewById(R.id.download_details_completed)).setText(completedValue + "%");
		((TextView) findViewById(R.id.download_details_downloaded)).setText(ByteSize.of(downloaded, 3).format());
	}

	public void setUploaded(long uploaded) {
		((TextView) findViewById(R.id.download_details_uploaded)).setText(ByteSize.of(uploaded, 3).format());
	}

	/**
	 * The ratio is rounded to three decimals. For example, 1000 uploaded against 3000 downloaded
	 * gives 0.3333…, ×1000 = 333.33, rounded to 333, /1000 = 0.333. With nothing uploaded it shows
	 * "0".
	 */
	public void setRatio(long uploaded, long downloaded) {
		if (uploaded > 0){
			double ratio = (double)Math.round((double)uploaded/downloaded*1000)/1000;
			((TextView) findViewById(R.id.download_details_ratio)).setText(ratio + "");
		}else{
			((TextView) findViewById(R.id.download_details_ratio)).setText("0");
		}
	}

	/**
	 * Seeds and peers are shown as connected/swarm pairs, and the ETA reads "-" while the download
	 * is paused.
	 */
	public void updateDetails(DownloadInfo downloadInfo) {
		setCompletedAndDownloaded(downloadInfo.getBytesDownloaded(), downloadInfo.getProgressPercent());
		setPeers(downloadInfo.getConnectedPeersCount(), downloadInfo.getPeersCount());
		setSeeds(downloadInfo.getConnectedSeedsCount(), downloadInfo.getSeedsCount());
		setUploaded(downloadInfo.getBytesUploaded());
		setRatio(downloadInfo.getBytesUploaded(),downloadInfo.getBytesDownloaded());
		((TextView) findViewById(R.id.download_details_eta)).setText(downloadInfo.isPaused() ? "-" : downloadInfo.formatEta(this));
	}

	private void setSeeds(int connected, int swarm) {
		((TextView) findViewById(R.id.download_details_seeds)).setText(String.valueOf(connected) + "/" + String.valueOf(swarm));
	}

	private void setPeers(int connected, int swarm) {
		((TextView) findViewById(R.id.download_details_peers)).setText(String.valueOf(connected) + "/" + String.valueOf(swarm));
	}
	
	/**
	 * Writes only the bare seed and peer numbers, without the swarm argument. A later
	 * updateDetails replaces them with connected/swarm pairs.
	 */
	public void setSeedsAndPeers(int seeds, int peers, int swarm) {
		((TextView) findViewById(R.id.download_details_seeds)).setText(String.valueOf(seeds));
		((TextView) findViewById(R.id.download_details_peers)).setText(String.valueOf(peers));
	}

	public void onStateChanged(int priority) {
	}

	/**
	 * Download speed is capped at the global download limit when that limit is non-zero. With a
	 * limit of 100 and a reported 150, 100 is shown; with a limit of 0, the reported value is
	 * shown. Upload is shown as given.
	 */
	public void setSpeeds(long download, long upload) {
		long maxDownload = MainView.getGlobalMaxDownload();
		if (maxDownload != 0 && maxDownload < download) {
			download = maxDownload;
		}
		((TextView) findViewById(R.id.download_details_down_speed)).setText(ByteSize.of(download, 3).format() + "/S");
		((TextView) findViewById(R.id.download_details_up_speed)).setText(ByteSize.of(upload, 3).format() + "/S");
	}
}
