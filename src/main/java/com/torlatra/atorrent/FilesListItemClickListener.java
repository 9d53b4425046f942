/*
 * Opens a file when its row in FilesListActivity's list is tapped, but only if that row is
 * checked. Taps on unchecked rows are ignored.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

import com.torlatra.bitTorrent.DownloadInfo;

class FilesListItemClickListener implements AdapterView.OnItemClickListener {
	final FilesListActivity activity;

	FilesListItemClickListener(FilesListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView view, View v, int position, long id) {
	    // Rows must be FileInfoPackEx items, or the cast fails.
	    if (((FileInfoPackEx)activity.fileAdapter.getItem(position)).isChecked())
	    {
	        // The same row item is passed on, cast to DownloadInfo.FileInfoPack, as the argument
	        // openFile takes.
	        activity.openFile((DownloadInfo.FileInfoPack)activity.fileAdapter.getItem(position));   
	    }
	}
	
}
