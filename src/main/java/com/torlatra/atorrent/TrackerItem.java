package com.torlatra.atorrent;

import com.torlatra.bitTorrent.Tracker;

/**
 * This structure used to store single tracker data.
 * It is used by tracker info tab for it`s adapter.
 */
public class TrackerItem {
    /**
     * Wraps a tracker; toString gives its URL.
     */
    public TrackerItem(Tracker tracker) {
        this.tracker = tracker;
    }

    Tracker tracker;

    public String toString() {
        return tracker.url;
    }
}
