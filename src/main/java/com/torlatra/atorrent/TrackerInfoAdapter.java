/*
 * Lists a download's peer sources for the details screen. Each rebuild first adds three fixed
 * entries named from string resources, for DHT, local service discovery and peer exchange. Then it
 * adds the download's real trackers in order. Rows in the first three positions show peer and seed
 * counts from the held DownloadInfo; later rows show only the tracker URL. setDownloadInfo swaps
 * the download and rebuilds the items.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Tracker;

import java.util.List;

public class TrackerInfoAdapter extends ArrayAdapter<TrackerItem>{

	DownloadInfo downloadInfo;
	/* maintain a ref */
	final Context context;

	public TrackerInfoAdapter(Context context, int R_resource, int R_textViewResourceId, List<TrackerItem> tracks, DownloadInfo downloadInfo) {
		super(context, R_resource, R_textViewResourceId, tracks);
		this.downloadInfo = downloadInfo;
		this.context = context;

		// The list is filled at once, so downloadInfo must not be null here.
		updateTrackers(downloadInfo.getTrackers());	
	}

	public void updateTrackers(Tracker[] tracks) {
		// Positions 0 to 2 are always the DHT, LSD and PEX entries, and getView relies on this to
		// pick the counts.
		clear();
		add(new TrackerItem(createDhtTracker()));
		add(new TrackerItem(createLsdTracker()));
		add(new TrackerItem(createPexTracker()));

		// A null tracker array leaves just the three fixed entries.
		if (tracks != null) {
			for(Tracker t: tracks) {
				add(new TrackerItem(t));
			}
		}
	}

	private Tracker createPexTracker() {
		return new Tracker(MainView.instance.getResources().getString(R.string.download_details_peers_exchange), 0);
	}

	private Tracker createLsdTracker() {
		return new Tracker(MainView.instance.getResources().getString(R.string.download_details_loc_serv_discovery), 0);
	}

	private Tracker createDhtTracker() {
		return new Tracker(MainView.instance.getResources().getString(R.string.download_details_dht_exchange), 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.tracker_info_item, null);
		}

		/*
		 * The variable position refers to the position of the current object in the list.
		 * Therefore, item refers to the current Item object.
		 */

		TrackerItem item = getItem(position);

		TextView useName = (TextView) v.findViewById(R.id.name);	    
		//  set the text for the TextView
		useName.setText(item.tracker.url);

		// Real tracker rows keep these zeros, and their stats panel is hidden below anyway.
		int mpeers = 0, mseeds = 0;

		TextView peersText = (TextView) v.findViewById(R.id.trackerPeers);
		TextView seedsText = (TextView) v.findViewById(R.id.trackerSeeds);
		switch(position) {
		
		case 0:
			mpeers = this.downloadInfo.getDhtPeers();
			mseeds = this.downloadInfo.getDhtSeeds();
			break;
		case 1:
			mpeers = this.downloadInfo.getLsdPeers();
			mseeds = this.downloadInfo.getLsdSeeds();
			break;
		case 2:
			mpeers = this.downloadInfo.getPexPeers();
			mseeds = this.downloadInfo.getPexSeeds();
			break;
		}
		peersText.setText(MainView.instance.getResources().getString(R.string.download_details_peers) + " " + String.valueOf(mpeers));
		seedsText.setText(MainView.instance.getResources().getString(R.string.download_details_seeds) + " " + String.valueOf(mseeds));

		// Trackers from position 3 on hide the peer/seed panel. The fixed entries show it again,
		// which matters when a row view is recycled.
		if(position > 2) {
			v.findViewById(R.id.trackerInfo).setVisibility(View.GONE); 		
		} else {
			v.findViewById(R.id.trackerInfo).setVisibility(View.VISIBLE); 		
		}

		return v;    
	}	

	/**
	 * Later getView calls read their counts from the new object.
	 */
	public void setDownloadInfo(DownloadInfo d) {
		this.downloadInfo = d;

		updateTrackers(downloadInfo.getTrackers());		
		TrackerInfoAdapter.this.notifyDataSetChanged();
	}
}
