/*
 * Forwards a plain tap on a downloads-list row to DownloadsListActivity.handleAction with the
 * row's NotifyType item and the tapped view. Long-pressing a non-Wi-Fi notice reaches the same
 * handler.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class DownloadsItemClickListener implements AdapterView.OnItemClickListener {
	final DownloadsListActivity activity;
	DownloadsItemClickListener(DownloadsListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position,
			long id) {
		NotifyType notifyType = (NotifyType) adapterView.getItemAtPosition(position);		
		activity.handleAction(notifyType, view);
	}
	
}
