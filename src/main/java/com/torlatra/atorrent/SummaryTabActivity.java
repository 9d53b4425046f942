/*
 * Summary tab of a download's details. It fills four text fields from the "downloadInfo" extra:
 * total size, creation date, comment and destination folder. A new intent refills them.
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

public class SummaryTabActivity extends Activity
{
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In single mode with a home button, back clicks that button. Otherwise MainView's task
		// moves to the background, and the default back handling runs only when MainView has no
		// instance.
		if(MainView.instance!=null){
			if(MainView.instance.isSingleMode() && MainView.instance.homeButtonView!=null){
				MainView.instance.homeButtonView.performClick();
			}
			else
				MainView.instance.moveTaskToBack(true);
		}
		else
			super.onBackPressed();
	}
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadDownload(intent);
	}
	
	private void loadDownload(Intent intent)
	{
		DownloadInfo info = intent.getParcelableExtra("downloadInfo");
		((TextView)findViewById(R.id.size)).setText(ByteSize.of(info.getTotalSize(), 3).format());
		((TextView)findViewById(R.id.creation_date)).setText(info.getCreationDateText());
		((TextView)findViewById(R.id.comment)).setText(info.getComment());
		((TextView)findViewById(R.id.destination_text)).setText(info.getDestinationFolder());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_tab_summary);
        ScrollView scrollView = (ScrollView)findViewById(R.id.downloadSummaryScroll);
        scrollView.setOnTouchListener(MainView.instance.getSwipeDetector());
		loadDownload(getIntent());
	}
}
