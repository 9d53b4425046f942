/*
 * Forwards a tap on a status row to SeedingListActivity.handleStatusClick, along with the
 * NotifyType at that position and the tapped view. The list's items must therefore be NotifyType
 * values.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

class SeedingItemClickListener implements AdapterView.OnItemClickListener {
    final SeedingListActivity activity;

    SeedingItemClickListener(SeedingListActivity seedingListActivity) {
        activity = seedingListActivity;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        NotifyType notifyType = (NotifyType) parent.getItemAtPosition(position);
        activity.handleStatusClick(notifyType, view);
    }
}
