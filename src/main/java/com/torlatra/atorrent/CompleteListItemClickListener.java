/*
 * Passes a tapped notification entry to CompleteListActivity.onListAction, which the long-press
 * menu also calls for entries other than missing Wi-Fi.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class CompleteListItemClickListener implements AdapterView.OnItemClickListener {
	final CompleteListActivity activity;

	CompleteListItemClickListener(CompleteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, int position,
			long id) {
		NotifyType type = (NotifyType) parent.getItemAtPosition(position);
		activity.onListAction(type, v);
	}

}
