package com.torlatra.atorrent;

import com.torlatra.bitTorrent.DownloadInfo;

import java.util.TimerTask;

class AutoSelectTask extends TimerTask {

	final AllListActivity activity;

	AutoSelectTask(AllListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Repeats passes while the item whose URI equals uriToSelect is listed but has no child view yet. It
	 * sleeps 100 ms per miss, then clicks on the UI thread; a pass that finds no such item ends it.
	 */
	@Override
	public void run() {
		boolean done = false;
		while (done == false) {
			done = true;
			for (int index = 0; index < this.activity.adapter.getCount(); index++) {
				if (this.activity.uriToSelect.compareTo
						(((DownloadInfo) this.activity.adapter.getItem(index)).getUri()) == 0) {
					if(this.activity.listView.getChildAt(index) != null) {
						this.activity.indexToSelect = index;
						done = true;
						this.activity.runOnUiThread(new PerformClickRunnable(this));
					} else {
						done = false;
						try {
							Thread.sleep(100L);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
}
