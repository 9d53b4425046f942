package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

/**
 * Items are NotifyType values. A tap runs the same handleAction as the context menu.
 */
class DownloadsItemClickListener implements AdapterView.OnItemClickListener {
	final DownloadsListActivity activity;
	DownloadsItemClickListener(DownloadsListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int id,
			long arg3) {
		// The id parameter holds the list position.
		NotifyType notifyType = (NotifyType) adapterView.getItemAtPosition(id);		
		activity.handleAction(notifyType, view);
	}
	
}
