/*
 * Keeps six filtered lists of torrent entries (all, downloading, complete, seeding, active,
 * inactive) in step as torrent events arrive, and keeps the navigation counters in navAdapter
 * matching them. Each list is backed by its own DownloadInfoAdapter. Most update methods act only
 * when the all list holds the torrent id, then repeat the same change on each other list that
 * contains it. addInfo places a new entry in the all list and in one of downloading or complete.
 * Seeding, active and inactive are filled later by updateStatus, and markComplete moves entries
 * from downloading to complete. Once bindDetailViews has stored a detail view, changes to the
 * selected torrent are redrawn into it.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;
import com.torlatra.bitTorrent.Tracker;

import java.util.ArrayList;

public class DownloadListManager {
	/**
	 * List checked first by most update methods; an id missing here makes those methods do
	 * nothing, even if another list still holds it.
	 */
	private DownloadInfoAdapter allAdapter;
	private DownloadInfoAdapter downloadingAdapter;
	private DownloadInfoAdapter completeAdapter;
	private DownloadInfoAdapter seedingAdapter;
	private DownloadInfoAdapter activeAdapter;
	private DownloadInfoAdapter inactiveAdapter;
	private NotifyItemAdapter notifyAdapter;
	
	/**
	 * Detail view and the torrent id shown in it, both set by bindDetailViews. selectedId is 0
	 * when no info is bound. Methods redraw detailView only when it is non-null and the event's id
	 * equals selectedId.
	 */
	View detailView = null;
	View detailPanel = null;
	int selectedId = 0;
	
	/**
	 * Navigation counters. Methods here that add or remove a list entry pair it with the matching
	 * increment or decrement, while pauseAll and resumeAll overwrite some counts outright.
	 */
	private PartQuantityAdapter navAdapter;
	
	/**
	 * Every list starts empty and uses the same row layout; navAdapter is kept so that list
	 * changes can adjust its counters.
	 */
	public DownloadListManager(Context context, PartQuantityAdapter navAdapter) {
		allAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		downloadingAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		completeAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		seedingAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		activeAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		inactiveAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		notifyAdapter = new NotifyItemAdapter(context, R.layout.notify_item, new ArrayList<>());
		this.navAdapter = navAdapter;
	}
	
	public DownloadInfoAdapter getAllAdapter() {
		return allAdapter;
	}
	public DownloadInfoAdapter getDownloadingAdapter() {
		return downloadingAdapter;
	}
	public DownloadInfoAdapter getCompleteAdapter() {
		return completeAdapter;
	}
	
	public DownloadInfoAdapter getSeedingAdapter() {
		return seedingAdapter;
	}
	
	public DownloadInfoAdapter getActiveAdapter() {
		return activeAdapter;
	}
	
	public DownloadInfoAdapter getInactiveAdapter() {
		return inactiveAdapter;
	}
	
	/**
	 * Writes the uploaded byte total onto the torrent's entry in each list that holds it. Ids
	 * missing from the all list are ignored.
	 */
	public void updateBytes(long bytes, int torrentId) {
		if (allAdapter.containsId(torrentId)) {		
			allAdapter.findById(torrentId).setBytesUploaded(bytes);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
		}		
	}
	
	/**
	 * Only the downloading and all lists are updated, so a torrent in the complete list gets no
	 * progress change. The returned info comes from the downloading list and is null when the id
	 * is not downloading; in that case the detail view is not redrawn.
	 */
	public DownloadInfo updateProgress(int torrentId, float progress, long bytesPerSecond) {
		DownloadInfo info = downloadingAdapter.updateProgress(torrentId, false, progress, bytesPerSecond);
		allAdapter.updateProgress(torrentId, false, progress, bytesPerSecond);
		
		if (info != null && detailView != null && torrentId == selectedId) {
			downloadingAdapter.bindView(detailView, info);
			allAdapter.bindView(detailView, info);
		}
		return info;
	}
	
	/**
	 * Same per-list pattern as updateBytes, storing the peer array on each matching entry.
	 */
	public void setPeers(Peer[] peers, int torrentId) {
		if (allAdapter.containsId(torrentId)) {
			allAdapter.findById(torrentId).setPeers(peers);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setPeers(peers);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setPeers(peers);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setPeers(peers);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setPeers(peers);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setPeers(peers);
			}
		}		
	}
	
	/**
	 * Same per-list pattern, storing the tracker array on each matching entry.
	 */
	public void setTrackers(Tracker[] trackers, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setTrackers(trackers);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setTrackers(trackers);
			}
		}		
	}
	
	/**
	 * Same per-list pattern as updateBytes, applying setPeerCounts to every list containing the
	 * id.
	 */
	public void updatePeerCounts(int connectedPeersCount, int peersCount, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			} 
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setPeerCounts(connectedPeersCount, peersCount);
			}
		}		
	}
	
	/**
	 * Same pattern, applying setSeedCounts to every list containing the id.
	 */
	public void updateSeedCounts(int connectedSeedsCount, int seedsCount, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			} 
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setSeedCounts(connectedSeedsCount, seedsCount);
			}
		}		
	}
	
	/**
	 * Same per-list pattern, storing the per-file progress array on each matching entry.
	 */
	public void setFileProgress(long[] progress, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setFileProgress(progress);
			
			if (downloadingAdapter.containsId(torrentId)) {
				downloadingAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (completeAdapter.containsId(torrentId)) {
				completeAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.findById(torrentId).setFileProgress(progress);
			}
		}		
	}
	
	/**
	 * Keeps the seeding, active and inactive lists in step with the new state, adjusting the
	 * matching navAdapter counter on every add or remove. Seeding membership follows value 5;
	 * active holds items with recent activity, inactive holds those without.
	 */
	public void updateStatus(int value, int torrentId) {
		
		// Ids unknown to the all list are ignored, so a status event for a removed torrent changes
		// no list and no counter.
		if (allAdapter.containsId(torrentId)) {
			
			DownloadInfo adapterInfo = allAdapter.findById(torrentId);
			adapterInfo.setState(value);
			allAdapter.refreshView(adapterInfo);
			// An id sits in at most one of the downloading and complete lists, so only one branch
			// can match.
			DownloadInfo info = null;
			if (downloadingAdapter.containsId(torrentId)) {
				info = downloadingAdapter.findById(torrentId);
				info.setState(value);
				downloadingAdapter.refreshView(info);
			} else if (completeAdapter.containsId(torrentId)) {
				info = completeAdapter.findById(torrentId);
				info.setState(value);
				completeAdapter.refreshView(info);
			}
			// Example: value 5 for a torrent not yet seeding adds its downloading or complete
			// entry to seeding and raises the seeding count by one. A later value other than 5
			// removes it and lowers the count by one.
			if (seedingAdapter.containsId(torrentId)) {
				if (value != 5) {
					seedingAdapter.removeItem(seedingAdapter.findById(torrentId));
					navAdapter.decrementSeedingCount();
				}
			} else if (value == 5) {
				seedingAdapter.add(findInfo(torrentId));
				navAdapter.incrementSeedingCount();
			}
			
			// Active and inactive use opposite tests of hasRecentActivity. A torrent whose
			// activity flag stays the same therefore ends up in just one of the two lists, with
			// both counters adjusted to match.
			if (activeAdapter.containsId(torrentId)) {
				info = activeAdapter.findById(torrentId);
				if (!info.hasRecentActivity()) {
					activeAdapter.removeItem(info);
					navAdapter.decrementActiveCount();
				}
			} else if (findInfo(torrentId).hasRecentActivity()) {
				activeAdapter.add(findInfo(torrentId));
				navAdapter.incrementActiveCount();
			}
			
			if (inactiveAdapter.containsId(torrentId)) {
				info = inactiveAdapter.findById(torrentId);
				if (info.hasRecentActivity()) {
					inactiveAdapter.removeItem(info);
					navAdapter.decrementInactiveCount();
				}
			} else if (!findInfo(torrentId).hasRecentActivity()) {
				inactiveAdapter.add(findInfo(torrentId));
				navAdapter.incrementInactiveCount();
			}
			
		}
	}

	/**
	 * Moves a torrent from the downloading list to the complete list, marks it complete and
	 * highlights it there. If it is not downloading, it only marks an existing complete-list entry
	 * complete. Returns null when neither list holds the id.
	 */
	public DownloadInfo markComplete(int torrentId) {
		// info is reset to null after each non-matching row. After the loop it is non-null only
		// when a downloading entry matched; an empty downloading list also leaves it null.
		DownloadInfo info = null;
		for (int i = 0; i < downloadingAdapter.getCount(); i++) {
			info = (DownloadInfo)downloadingAdapter.getItem(i);
			if (info.getTorrentId() == torrentId) {
				info.markComplete();
				// The entry is added to complete before it is removed from downloading. The loop
				// breaks right after the removal, so the shifted indices are never read.
				completeAdapter.addItem(info);
				getCompleteAdapter().setHighlightedId(torrentId);
				downloadingAdapter.removeItem(info);
				if (detailView != null && torrentId == selectedId) {
					downloadingAdapter.bindView(detailView, info);
				}
				// Counters move by one from downloading to complete; for example, downloading 3
				// and complete 2 become 2 and 3.
				navAdapter.decrementDownloadingCount();
				navAdapter.incrementCompleteCount();
				navAdapter.notifyDataSetChanged();
				break;
			}
			info = null;
		}
		// Fallback for an id already in the complete list: it is marked complete again without
		// moving it or touching any counter.
		if (info == null) {
			info = completeAdapter.findById(torrentId);
			if (info != null) {
				info.markComplete();
			}
		}		
		return info;
	}
	
	/**
	 * Swaps a freshly built info in for the one with the same torrent id. It searches the complete
	 * list first, then downloading, and returns false when neither holds the id.
	 */
	boolean replaceInfo(DownloadInfo value) {
		// i == 0 selects the complete list and i == 1 the downloading list; the first id match
		// ends the whole search.
		for (int i = 0; i < 2; i++) {
			DownloadInfoAdapter adapter = (i == 0) ? completeAdapter : downloadingAdapter;
			for (int j = 0; j < adapter.getCount(); j++) {
				
				DownloadInfo info = (DownloadInfo)adapter.getItem(j);
				if (info.getTorrentId() == value.getTorrentId()) {

					// Carries the checked flag over so that a refreshed info stays checked.
					if (info.isChecked()) {
						value.setChecked(true);
					}

					// In the all list the new info goes to the front, while in its own list it
					// takes the old position j, so row order there is kept.
					allAdapter.removeItem(info);
					allAdapter.insert(value, 0);
					adapter.removeItem(info);
					adapter.insert(value, j);

					// Seeding is checked only when the match came from the complete list (i == 0).
					if (i == 0 && seedingAdapter.containsId(info.getTorrentId())) {
						seedingAdapter.removeItem(info);
						seedingAdapter.insert(value, 0);
					}
					
					// Active and inactive entries are swapped whichever list matched, and are also
					// moved to the front of their list.
					if (activeAdapter.containsId(info.getTorrentId())) {
						activeAdapter.removeItem(info);
						activeAdapter.insert(value, 0);
					}

					if (inactiveAdapter.containsId(info.getTorrentId())) {
						inactiveAdapter.removeItem(info);
						inactiveAdapter.insert(value, 0);
					}
					
					// Runs only after a successful swap. It goes through the static
					// MainView.instance reference, which must be set by then.
					MainView.instance.updateMenuState();
					
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * New torrents go to the complete list (paused count) when complete, otherwise to downloading
	 * (completed count), and always to the all list (total count).
	 */
	public void addInfo(DownloadInfo info) {

		// Running replaceInfo first means that adding an id already in the downloading or complete
		// list swaps the entry in place and leaves every counter unchanged, instead of adding a
		// duplicate.
		if (!replaceInfo(info)) {

			if(info.isComplete()) {
				completeAdapter.addItem(info);
				navAdapter.incrementCompleteCount();
			} else {
				downloadingAdapter.addItem(info);
				navAdapter.incrementDownloadingCount();
				
			}
			allAdapter.addItem(info);
			navAdapter.incrementTotalCount();
			navAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Every list flags its entries as paused. The selected torrent's detail view is then redrawn
	 * if the torrent is found in the downloading or complete list.
	 */
	public void pauseAll() {
		Log.i("all downloading stopped", "val: true");
		allAdapter.setAllPaused(true);
		downloadingAdapter.setAllPaused(true);
		completeAdapter.setAllPaused(true);
		seedingAdapter.setAllPaused(true);
		activeAdapter.setAllPaused(true);
		inactiveAdapter.setAllPaused(true);
		
		DownloadInfo info = findInfo(selectedId);
		if (detailView != null && info != null) {
			downloadingAdapter.bindView(detailView, info);			
		}
		// After pausing, the downloading counter is zeroed while the complete and total counters are
		// left as they were.
		navAdapter.setDownloadingCount(0);
		navAdapter.notifyDataSetChanged();

	}

	/**
	 * Applies the lock flag to all six lists; no counters or detail view are touched.
	 */
	public void setAllLocked(boolean val) {
		allAdapter.setAllLocked(val);
		downloadingAdapter.setAllLocked(val);
		completeAdapter.setAllLocked(val);
		seedingAdapter.setAllLocked(val);
		activeAdapter.setAllLocked(val);
		inactiveAdapter.setAllLocked(val);
	}

	public void resumeAll() {
		Log.i("all downloading stopped", "val: false");
		allAdapter.setAllPaused(false);
		downloadingAdapter.setAllPaused(false);
		completeAdapter.setAllPaused(false);
		seedingAdapter.setAllPaused(false);
		activeAdapter.setAllPaused(false);
		inactiveAdapter.setAllPaused(false);
		
		DownloadInfo info = findInfo(selectedId);
		if (detailView != null && info != null) {
			downloadingAdapter.bindView(detailView, info);

		}
		
		// Counters are rebuilt from list sizes rather than adjusted; for example, 3 downloading
		// and 2 complete give total 5, downloading 3 and complete 2.
		int downloading = downloadingAdapter.getCount();
		int complete = completeAdapter.getCount();
		int total = downloading + complete;
		// Seeding, active and inactive counters are not recomputed here and keep their current
		// values.
		navAdapter.setTotalCount(total);
		navAdapter.setDownloadingCount(downloading);
		navAdapter.setCompleteCount(complete);
		navAdapter.notifyDataSetChanged();
	}
	
	public void removeInfo(int torrentId) {
		// Counters are lowered before the entries are removed, because each decrement depends on
		// containsId still finding the entry in that list.
		if (allAdapter.containsId(torrentId)) {
			navAdapter.decrementTotalCount();
			if (downloadingAdapter.containsId(torrentId)) {
				navAdapter.decrementDownloadingCount();
			}
			if (completeAdapter.containsId(torrentId)) {
				navAdapter.decrementCompleteCount();
			}
			if (seedingAdapter.containsId(torrentId)) {
				navAdapter.decrementSeedingCount();
			}
			if (activeAdapter.containsId(torrentId)) {
				navAdapter.decrementActiveCount();
			}
			if (inactiveAdapter.containsId(torrentId)) {
				navAdapter.decrementInactiveCount();
			}
			navAdapter.notifyDataSetChanged();
		}
		// Removal runs on every list even when the all list lacks the id, but counters change only
		// in the branch above.
		allAdapter.removeById(torrentId);
		downloadingAdapter.removeById(torrentId);
		completeAdapter.removeById(torrentId);
		seedingAdapter.removeById(torrentId);
		activeAdapter.removeById(torrentId);
		inactiveAdapter.removeById(torrentId);
	}
	
	public NotifyItemAdapter getNotifyAdapter() {
		return notifyAdapter;
	}

	/**
	 * Looks only in the downloading list, then the complete list. Entries present only in the other
	 * lists are not found here.
	 */
	public DownloadInfo findInfo(int torrentId) {
		DownloadInfo result = downloadingAdapter.findById(torrentId);
		if (result == null) {
			result = completeAdapter.findById(torrentId);
		}
		return result;
	}
	
	/**
	 * Remembers the detail view and selection that later updates redraw; a null info resets
	 * selectedId to 0.
	 */
	public void bindDetailViews(View detailView, DownloadInfo info, View detailPanel) {
		this.detailView = detailView;
		this.detailPanel = detailPanel;
		if (info != null) {
			selectedId = info.getTorrentId();
		} else {
			selectedId = 0;
		}
		if (detailView != null) {
			// The detail copy of the row hides its top section and sets the bottom section's top
			// padding to 20 pixels, keeping its other padding. It is then filled through the
			// downloading adapter's binding.
			View top = detailView.findViewById(R.id.top_linear);
			top.setVisibility(View.GONE);
			View bottom = detailView.findViewById(R.id.bottom_linear);
			bottom.setPadding(bottom.getPaddingLeft(), 20, bottom.getPaddingRight(), bottom.getPaddingBottom());
			downloadingAdapter.bindView(detailView, info);
		}
	}
	
	/**
	 * Only entries found by findInfo get the new priority; the detail view is redrawn when that
	 * torrent is selected.
	 */
	public void setPriority(int torrentId, int value) {
		DownloadInfo info = findInfo(torrentId);
		if (info != null) {
			info.setPriority(value);
			if (detailView != null && selectedId == torrentId) {
				downloadingAdapter.bindView(detailView, info);
			}
		}
	}
	
	/**
	 * Picks the downloading entry, else the complete entry, then redraws every list row that shows
	 * this torrent.
	 */
	public void refreshInfo(int torrentId) {
		if (allAdapter.containsId(torrentId)) {
			DownloadInfo info = downloadingAdapter.findById(torrentId);
			if (info == null) {
				info = completeAdapter.findById(torrentId);
				if (info != null) {
					completeAdapter.refreshView(info);
					// Seeding rows are redrawn only when the entry came from the complete list.
					if (seedingAdapter.containsId(torrentId)) {
						seedingAdapter.refreshView(info);
					}
				}
			} else {
				downloadingAdapter.refreshView(info);
			}
			// Active and inactive rows are redrawn with their own list's entry rather than with
			// info.
			if (activeAdapter.containsId(torrentId)) {
				activeAdapter.refreshView(activeAdapter.findById(torrentId));
			}
			if (inactiveAdapter.containsId(torrentId)) {
				inactiveAdapter.refreshView(inactiveAdapter.findById(torrentId));
			}	
			allAdapter.refreshView(info);
			// The detail view is rebound through the all adapter here. bindDetailViews,
			// markComplete, pauseAll, resumeAll and setPriority rebind it through the downloading
			// adapter.
			if (detailView != null && torrentId == selectedId) {
				allAdapter.bindView(detailView, info);
			}
		}
	}
	
	/**
	 * Records recent transfer amounts and redraws the rows. Ids found in neither the downloading
	 * nor the complete list are ignored.
	 */
	public void updateRecentTransfer(int torrentId, long download, long upload) {
		DownloadInfo info = findInfo(torrentId);
		if (info != null) {		
			info.setRecentTransfer(download, upload);
			// refreshInfo redraws rows but does not move the torrent between the active and
			// inactive lists; that happens only in updateStatus.
			refreshInfo(torrentId);
		}
	}
	
}
