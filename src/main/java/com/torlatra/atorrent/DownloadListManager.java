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
	private DownloadInfoAdapter allAdapter;
	private DownloadInfoAdapter downloadingAdapter;
	private DownloadInfoAdapter waitingAdapter;
	private DownloadInfoAdapter seedingAdapter;
	private DownloadInfoAdapter completedAdapter;
	private DownloadInfoAdapter incompleteAdapter;
	private NotifyItemAdapter notifyAdapter;
	
	View detailView = null;
	View detailPanel = null;
	int selectedId = 0;
	
	private PartQuantityAdapter callback;
	
	public DownloadListManager(Context context, PartQuantityAdapter callback) {
		allAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		downloadingAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		waitingAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		seedingAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		completedAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		incompleteAdapter = new DownloadInfoAdapter(context, R.layout.download_info_item, new ArrayList<DownloadInfo>());
		notifyAdapter = new NotifyItemAdapter(context, R.layout.notify_item, new ArrayList<>());
		this.callback = callback;
	}
	
	public DownloadInfoAdapter getAllAdapter() {
		return allAdapter;
	}
	public DownloadInfoAdapter getDownloadingAdapter() {
		return downloadingAdapter;
	}
	public DownloadInfoAdapter getWaitingAdapter() {
		return waitingAdapter;
	}
	
	public DownloadInfoAdapter getSeedingAdapter() {
		return seedingAdapter;
	}
	
	public DownloadInfoAdapter getCompletedAdapter() {
		return completedAdapter;
	}
	
	public DownloadInfoAdapter getIncompleteAdapter() {
		return incompleteAdapter;
	}
	
	/**
	 * Each list that holds the id gets the new byte count. Ids missing from the all list are
	 * ignored entirely.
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
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setBytesUploaded(bytes);
			}
		}		
	}
	
	/**
	 * Only the downloading and all lists are updated. The return value comes from the downloading
	 * list, so it is null when the torrent is not downloading, and the detail view is then not
	 * rebound.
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
	
	public void setPeers(Peer[] peers, int torrentId) {
		if (allAdapter.containsId(torrentId)) {
			allAdapter.findById(torrentId).setPeers(peers);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setPeers(peers);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setPeers(peers);
			}
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setPeers(peers);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setPeers(peers);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setPeers(peers);
			}
		}		
	}
	
	public void setTrackers(Tracker[] trackers, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setTrackers(trackers);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setTrackers(trackers);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setTrackers(trackers);
			}
		}		
	}
	
	/**
	 * Same per-list pattern as updateBytes, applying setSpeedLimits to every list containing the
	 * id.
	 */
	public void updateCounts(int upLimit, int downLimit, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			} 
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			}
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setSpeedLimits(upLimit, downLimit);
			}
		}		
	}
	
	/**
	 * Same pattern, applying setCaps to every list containing the id.
	 */
	public void removeCounts(int upLimit, int downLimit, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			
			if (downloadingAdapter.containsId(torrentId)) {			
				downloadingAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			} 
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			}
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setCaps(upLimit, downLimit);
			}
		}		
	}
	
	public void setFileProgress(long[] progress, int torrentId) {
		if (allAdapter.containsId(torrentId)) {			
			allAdapter.findById(torrentId).setFileProgress(progress);
			
			if (downloadingAdapter.containsId(torrentId)) {
				downloadingAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (seedingAdapter.containsId(torrentId)) {
				seedingAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (waitingAdapter.containsId(torrentId)) {
				waitingAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.findById(torrentId).setFileProgress(progress);
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.findById(torrentId).setFileProgress(progress);
			}
		}		
	}
	
	/**
	 * Keeps the seeding, completed and incomplete lists in step with the new state, adjusting the
	 * matching callback counter on every add or remove. Seeding membership follows value 5;
	 * completed holds items with recent activity, incomplete holds those without.
	 */
	public void updateStatus(int value, int torrentId) {
		
		if (allAdapter.containsId(torrentId)) {
			
			DownloadInfo adapterInfo = allAdapter.findById(torrentId);
			adapterInfo.setQueuePosition(value);
			allAdapter.refreshView(adapterInfo);
			// An id sits in at most one of the downloading and waiting lists, so only one branch
			// can match.
			DownloadInfo info = null;
			if (downloadingAdapter.containsId(torrentId)) {
				info = downloadingAdapter.findById(torrentId);
				info.setQueuePosition(value);
				downloadingAdapter.refreshView(info);
			} else if (waitingAdapter.containsId(torrentId)) {
				info = waitingAdapter.findById(torrentId);
				info.setQueuePosition(value);
				waitingAdapter.refreshView(info);
			}
			if (seedingAdapter.containsId(torrentId)) {
				// A value other than 5 drops the item from seeding, and value 5 adds it once;
				// containsId keeps it from being added twice.
				if (value != 5) {
					seedingAdapter.removeItem(seedingAdapter.findById(torrentId));
					callback.decrementSeedingCount();
				}
			} else if (value == 5) {
				seedingAdapter.add(findInfo(torrentId));
				callback.incrementSeedingCount();
			}
			
			if (completedAdapter.containsId(torrentId)) {
				info = completedAdapter.findById(torrentId);
				if (!info.hasRecentActivity()) {
					completedAdapter.removeItem(info);
					callback.decrementQueuedCount();
				}
			} else if (findInfo(torrentId).hasRecentActivity()) {
				completedAdapter.add(findInfo(torrentId));
				callback.incrementQueuedCount();
			}
			
			if (incompleteAdapter.containsId(torrentId)) {
				info = incompleteAdapter.findById(torrentId);
				if (info.hasRecentActivity()) {
					incompleteAdapter.removeItem(info);
					callback.decrementErrorCount();
				}
			} else if (!findInfo(torrentId).hasRecentActivity()) {
				incompleteAdapter.add(findInfo(torrentId));
				callback.incrementErrorCount();
			}
			
		}
	}

	/**
	 * Moves a torrent from the downloading list to the waiting list, marks it complete and
	 * highlights it there. If it is not downloading, it only marks an existing waiting entry
	 * complete. Returns null when neither list holds the id.
	 */
	public DownloadInfo selectInfo(int torrentId) {
		DownloadInfo info = null;
		for (int i = 0; i < downloadingAdapter.getCount(); i++) {
			info = (DownloadInfo)downloadingAdapter.getItem(i);
			if (info.getTorrentId() == torrentId) {
				info.markComplete();
				waitingAdapter.addItem(info);
				getWaitingAdapter().setHighlightedId(torrentId);
				downloadingAdapter.removeItem(info);
				if (detailView != null && torrentId == selectedId) {
					downloadingAdapter.bindView(detailView, info);
				}
				callback.decrementCompletedCount();
				callback.incrementPausedCount();
				callback.notifyDataSetChanged();
				break;
			}
			// Reset so that info is non-null after the loop only when a match caused the break.
			info = null;
		}
		if (info == null) {
			info = waitingAdapter.findById(torrentId);
			if (info != null) {
				info.markComplete();
			}
		}		
		return info;
	}
	
	/**
	 * Swaps a freshly built info in for the one with the same torrent id. It searches the waiting
	 * list first, then downloading, and returns false when neither holds the id.
	 */
	boolean replaceInfo(DownloadInfo value) {
		for (int i = 0; i < 2; i++) {
			DownloadInfoAdapter adapter = (i == 0) ? waitingAdapter : downloadingAdapter;
			for (int j = 0; j < adapter.getCount(); j++) {
				
				DownloadInfo info = (DownloadInfo)adapter.getItem(j);
				if (info.getTorrentId() == value.getTorrentId()) {

					// Carries the paused flag over so that a refreshed info does not look resumed.
					if (info.isPaused()) {
						value.setPaused(true);
					}

					allAdapter.removeItem(info);
					// The replacement goes to the top of the all list but keeps index j in its own
					// list.
					allAdapter.insert(value, 0);
					adapter.removeItem(info);
					adapter.insert(value, j);

					// Seeding is checked only when the match came from the waiting list (i == 0).
					if (i == 0 && seedingAdapter.containsId(info.getTorrentId())) {
						seedingAdapter.removeItem(info);
						seedingAdapter.insert(value, 0);
					}
					
					if (completedAdapter.containsId(info.getTorrentId())) {
						completedAdapter.removeItem(info);
						completedAdapter.insert(value, 0);
					}

					if (incompleteAdapter.containsId(info.getTorrentId())) {
						incompleteAdapter.removeItem(info);
						incompleteAdapter.insert(value, 0);
					}
					
					MainView.instance.updateMenuState();
					
					// Returning true tells addInfo the torrent is already counted, so no counters
					// change.
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * New torrents go to the waiting list (paused count) when complete, otherwise to downloading
	 * (completed count), and always to the all list (total count).
	 */
	public void addInfo(DownloadInfo info) {

		if (!replaceInfo(info)) {

			if(info.isComplete()) {
				waitingAdapter.addItem(info);
				callback.incrementPausedCount();
			} else {
				downloadingAdapter.addItem(info);
				callback.incrementCompletedCount();
				
			}
			allAdapter.addItem(info);
			callback.incrementTotalCount();
			callback.notifyDataSetChanged();
		}
	}
	
	public void pauseAll() {
		Log.i("all downloading stopped", "val: true");
		allAdapter.setAllChecked(true);
		downloadingAdapter.setAllChecked(true);
		waitingAdapter.setAllChecked(true);
		seedingAdapter.setAllChecked(true);
		completedAdapter.setAllChecked(true);
		incompleteAdapter.setAllChecked(true);
		
		DownloadInfo info = findInfo(selectedId);
		if (detailView != null && info != null) {
			downloadingAdapter.bindView(detailView, info);			
		}
		// After pausing, the completed counter is zeroed while the paused and total counters are
		// left as they were.
		callback.setCompletedCount(0);
		callback.notifyDataSetChanged();

	}

	public void setAllVisible(boolean val) {
		allAdapter.setAllActive(val);
		downloadingAdapter.setAllActive(val);
		waitingAdapter.setAllActive(val);
		seedingAdapter.setAllActive(val);
		completedAdapter.setAllActive(val);
		incompleteAdapter.setAllActive(val);
	}

	public void resumeAll() {
		Log.i("all downloading stopped", "val: false");
		allAdapter.setAllChecked(false);
		downloadingAdapter.setAllChecked(false);
		waitingAdapter.setAllChecked(false);
		seedingAdapter.setAllChecked(false);
		completedAdapter.setAllChecked(false);
		incompleteAdapter.setAllChecked(false);
		
		DownloadInfo info = findInfo(selectedId);
		if (detailView != null && info != null) {
			downloadingAdapter.bindView(detailView, info);

		}
		
		// Counters are rebuilt from list sizes rather than adjusted; for example, 3 downloading
		// and 2 waiting give total 5, completed 3 and paused 2.
		int completed = downloadingAdapter.getCount();
		int paused = waitingAdapter.getCount();
		int total = completed + paused;
		callback.setTotalCount(total);
		callback.setCompletedCount(completed);
		callback.setPausedCount(paused);
		callback.notifyDataSetChanged();
	}
	
	/**
	 * Counters are decremented before any removal, because each decrement depends on containsId
	 * still finding the item. The removeById calls at the end run even when the all list lacks the
	 * id.
	 */
	public void removeInfo(int torrentId) {
		if (allAdapter.containsId(torrentId)) {
			callback.decrementTotalCount();
			if (downloadingAdapter.containsId(torrentId)) {
				callback.decrementCompletedCount();
			}
			if (waitingAdapter.containsId(torrentId)) {
				callback.decrementPausedCount();
			}
			if (seedingAdapter.containsId(torrentId)) {
				callback.decrementSeedingCount();
			}
			if (completedAdapter.containsId(torrentId)) {
				callback.decrementQueuedCount();
			}
			if (incompleteAdapter.containsId(torrentId)) {
				callback.decrementErrorCount();
			}
			callback.notifyDataSetChanged();
		}
		allAdapter.removeById(torrentId);
		downloadingAdapter.removeById(torrentId);
		waitingAdapter.removeById(torrentId);
		seedingAdapter.removeById(torrentId);
		completedAdapter.removeById(torrentId);
		incompleteAdapter.removeById(torrentId);
	}
	
	public NotifyItemAdapter getNotifyAdapter() {
		return notifyAdapter;
	}

	/**
	 * Looks only in the downloading list, then the waiting list. Entries present only in the other
	 * lists are not found here.
	 */
	public DownloadInfo findInfo(int torrentId) {
		DownloadInfo result = downloadingAdapter.findById(torrentId);
		if (result == null) {
			result = waitingAdapter.findById(torrentId);
		}
		return result;
	}
	
	/**
	 * A null info clears the selection by setting selectedId to 0. The detail view hides its top
	 * row and gets a fixed top padding of 20.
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
			View top = detailView.findViewById(R.id.top_linear);
			top.setVisibility(View.GONE);
			View bottom = detailView.findViewById(R.id.bottom_linear);
			bottom.setPadding(bottom.getPaddingLeft(), 20, bottom.getPaddingRight(), bottom.getPaddingBottom());
			downloadingAdapter.bindView(detailView, info);
		}
	}
	
	/**
	 * Sets the priority and rebinds the detail view only when this torrent is the selected one.
	 */
	public void setInfoValue(int torrentId, int value) {
		DownloadInfo info = findInfo(torrentId);
		if (info != null) {
			info.setPriority(value);
			if (detailView != null && selectedId == torrentId) {
				downloadingAdapter.bindView(detailView, info);
			}
		}
	}
	
	/**
	 * Redraws the row in each list that holds the id. The detail view is rebound only for the
	 * selected torrent.
	 */
	public void refreshInfo(int torrentId) {
		if (allAdapter.containsId(torrentId)) {
			DownloadInfo info = downloadingAdapter.findById(torrentId);
			if (info == null) {
				info = waitingAdapter.findById(torrentId);
				if (info != null) {
					waitingAdapter.refreshView(info);
					if (seedingAdapter.containsId(torrentId)) {
						seedingAdapter.refreshView(info);
					}
				}
			} else {
				downloadingAdapter.refreshView(info);
			}
			if (completedAdapter.containsId(torrentId)) {
				completedAdapter.refreshView(completedAdapter.findById(torrentId));
			}
			if (incompleteAdapter.containsId(torrentId)) {
				incompleteAdapter.refreshView(incompleteAdapter.findById(torrentId));
			}	
			allAdapter.refreshView(info);
			if (detailView != null && torrentId == selectedId) {
				allAdapter.bindView(detailView, info);
			}
		}
	}
	
	/**
	 * Records recent transfer amounts and redraws the rows. Ids found in neither the downloading
	 * nor the waiting list are ignored.
	 */
	public void updateProgress(int torrentId, long download, long upload) {
		DownloadInfo info = findInfo(torrentId);
		if (info != null) {		
			info.setRecentTransfer(download, upload);
			refreshInfo(torrentId);
		}
	}
	
}
