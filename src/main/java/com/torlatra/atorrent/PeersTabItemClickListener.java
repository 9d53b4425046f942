package com.torlatra.atorrent;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles clicks on the peer list view; clicks are currently ignored.
 */
class PeersTabItemClickListener implements AdapterView.OnItemClickListener {
    final PeersTabActivity activity;

    PeersTabItemClickListener(PeersTabActivity activity) {
        this.activity = activity;
    }

    /**
     * Clicks on peer rows are ignored.
     */
    public void onItemClick(AdapterView parent, final View view, int position, long id) {
    }
}
