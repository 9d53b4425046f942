/*
 * Item click handler for the trackers list with an empty body, so tapping a tracker row does
 * nothing here.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class TrackersItemClickListener implements AdapterView.OnItemClickListener {
	final TrackersListActivity activity;

	TrackersItemClickListener(TrackersListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	}
}
