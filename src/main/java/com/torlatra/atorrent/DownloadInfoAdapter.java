/*
 * Backs the downloads list: it holds DownloadInfo items, fills each row view from its item, and
 * handles clicks on a row and its checkbox. Progress and state updates arrive by torrent id or
 * URI. The adapter finds the item, changes it, and rebinds the row only if the ViewLocator finds
 * that row on screen through the URI tag set in getView. Checked state lives in each item's
 * checked flag, so checkbox clicks write the flag and the checked id and key queries read it back
 * from the items. bindView, addItem, removeItem and onClick dereference MainView.instance.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the downloads list that also handles row and checkbox clicks itself. A row's checked
 * state is stored as the item's checked flag, so the checked ids and keys are read from the items,
 * not from the ListView.
 */
public class DownloadInfoAdapter extends ArrayAdapter implements View.OnClickListener {
	/**
	 * Used by bindView to look up the status, speed and paused strings.
	 */
	final Context context;
	/**
	 * Finds on-screen row views by URI. While it is null, viewFor returns null and every refresh
	 * path skips redrawing.
	 */
	ViewLocator viewLocator;
	public static boolean selectionMode = false;
	/**
	 * Torrent id of the most recently added item. getView resets it to 0 once it builds that
	 * item's row.
	 */
	private int highlightedId;
	/**
	 * Kept apart from viewLocator because setViewLocator can replace the locator, while selectUri
	 * needs the hosting list to test its type.
	 */
	private ViewLocator listActivity;
	
	/**
	 * Goes through removeItem so the menu state is refreshed on every removal.
	 */
	@Override
	public void remove(Object object) {
		removeItem((DownloadInfo)object);
	}
	
	/**
	 * Makes the same object both the hosting list and the row locator.
	 */
	public void setListActivity(ViewLocator activity) {
		listActivity = activity;
		viewLocator = activity;
	}

	public void selectUri(String uri) {
		// Only the all list selects; nothing happens before its tab has been created.
		if (listActivity instanceof AllListActivity) {
			((AllListActivity) listActivity).selectUri(uri);
		}
	}

	public DownloadInfoAdapter(Context context, int textViewResourceId, ArrayList objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	/**
	 * Multiple choice mode lets many rows be checked at once. With items not focusable, the list
	 * itself receives row clicks and long clicks.
	 */
	static void setupListView(ListView listView, DownloadInfoAdapter adapter) {
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(new DownloadItemLongClickListener(adapter));
        listView.setOnItemClickListener(new DownloadItemClickListener());
    }

	public void setViewLocator(ViewLocator viewLocator) {
		this.viewLocator = viewLocator;
		System.out.println("Set view Enumerator: " + viewLocator);
	}
	
	/**
	 * Fills one row view from the item. getView uses it, and it also rebinds rows already on
	 * screen. State 3, any state icon and the popup sync all dereference
	 * MainView.instance.
	 */
	public void bindView(View convertView, DownloadInfo item) {
		// isRunning is the negation of isPaused. It chooses between the speed text and the paused
		// label, and decides whether the ETA is shown.
		boolean isRunning = !item.isPaused();
		TextView nameView = (TextView) convertView.findViewById(R.id.downloadName);
		nameView.setText(item.toString());
		if (item.isRemoved()) {
			nameView.setTextColor(convertView.getResources().getColor(R.color.zombie_text_color));
		}
		ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.downloadProgress);
		TextView percentComplete = (TextView) convertView.findViewById(R.id.percentComplete);
		// Complete items hide the bar and the percent text. Otherwise both are made visible again,
		// which matters when a recycled view last showed a complete item.
		if (item.isComplete()) {
			progress.setVisibility(View.GONE);
			percentComplete.setVisibility(ProgressBar.INVISIBLE);
		} else {
			if (!progress.isShown()) {
				progress.setVisibility(View.VISIBLE);
				percentComplete.setVisibility(View.VISIBLE);
			}
			progress.setIndeterminate(false);
			// The percent goes both to the bar and to the text; for example, 42 shows as "42%".
			int value = item.isComplete() ? 100 : item.getProgressPercent(); 
			progress.setProgress(value);
			percentComplete.setText(value + "%");
		}
		
		TextView bytesRate = (TextView) convertView.findViewById(R.id.byteRate);
		// For complete items, the rate line shows missing files in red, or else the upload speed
		// or the paused label. When getFiles is null, the text stays as the recycled view had it.
		if (item.isComplete()) {
			if (item.getFiles() != null) {
				if (item.countMissingFiles() > 0) {
					bytesRate.setText(context.getString(R.string.files_missing));
					bytesRate.setTextColor(Color.RED);
					bytesRate.setVisibility(View.VISIBLE);
				} else {
					// The theme text color is set again here because the missing-files case may
					// have turned this view red.
					if (MainView.instance != null) {
						int textColor = MainView.instance.getTheme().obtainStyledAttributes(new int[]{R.attr.main_text_color}).getColor(0, Color.BLACK);
						bytesRate.setTextColor(textColor);
					}
					bytesRate.setText(isRunning ? context.getString(R.string.arrow_up) + item.formatUploadSpeed() : context.getString(R.string.paused_label));
				}
			}
		} else {
			if (MainView.instance != null) {
				int textColor = MainView.instance.getTheme().obtainStyledAttributes(new int[]{R.attr.main_text_color}).getColor(0, Color.BLACK);
				bytesRate.setTextColor(textColor);
			}
			// A paused item shows the paused label. A running one shows the down arrow and speed
			// only when hasRecentDownload is true, and is blank otherwise.
			bytesRate.setText(
						!isRunning ? 
								context.getString(R.string.paused_label) :
								item.hasRecentDownload() ?
										context.getString(R.string.arrow_down) + item.formatDownloadSpeed() : 
										""
					);
		}
		
		TextView bytesInfo = (TextView) convertView.findViewById(R.id.bytesInfo);
		bytesInfo.setText(item.getProgressText());
		
		TextView eta = (TextView) convertView.findViewById(R.id.timeLeft);
		if (item.isComplete()) {
			eta.setVisibility(View.GONE);
		} else {
			eta.setVisibility(View.VISIBLE);
			// The ETA also needs hasRecentDownload; without it the text is blank even while
			// running.
			eta.setText(
					isRunning ? 
							item.hasRecentDownload() ? 
									item.formatEta(context) 
									: "" : 
										""
					);
		}
		
		// -1 means no icon. States 6, 7 and 9, and any value not listed, keep the icon a
		// recycled view already had.
		int drawableId = -1;
		TextView downloadStatus = (TextView) convertView.findViewById(R.id.downloadStatus);
		
		ImageView stateIcon = (ImageView) convertView.findViewById(R.id.torrent_state_image);
		// Maps the numeric state to a status text and an icon attribute. For state -1, a paused
		// item shows the pause icon with no text; otherwise the error text shows and the icon is
		// left as it was.
		switch (item.getState()) {
			case -1 :
				if (item.isPaused()) {
					downloadStatus.setText("");
					drawableId = R.attr.torrent_pause_icon;
				} else {
					downloadStatus.setText(R.string.status_error);
				}
				break;
			
			case 0 :
				downloadStatus.setText(R.string.status_queued_for_checking);
				drawableId = R.attr.torrent_download_icon;
				break;
				
			case 1 :
				downloadStatus.setText(R.string.status_checking_files);
				drawableId = R.attr.torrent_checking_icon;
				break;
				
			case 2 :
				downloadStatus.setText(R.string.status_downloading_metadata);
				drawableId = R.attr.torrent_download_icon;
				break;
				
			case 3 :
				// Builds "<downloading> <from> D/U <peers>" from getConnectedPeersCount and
				// getPeersCount, e.g. "... 3/10 ...".
				downloadStatus.setText(context.getString(R.string.status_downloading) + " "+MainView.instance.getResources().getString(R.string.from) + " " + item.getConnectedPeersCount() + "/" + item.getPeersCount() + " "+ MainView.instance.getResources().getString(R.string.peers));
				drawableId = R.attr.torrent_download_icon;
				break;
				
			case 4 :
				downloadStatus.setText(R.string.status_finished);
				drawableId = R.attr.torrent_finished_icon;
				break;

			case 5 :
				downloadStatus.setText(R.string.status_seeding);
				drawableId = R.attr.torrent_finished_icon;
				break;
				
			case 6 :
				downloadStatus.setText(R.string.status_allocating);
				break;
			
			case 7 :
				downloadStatus.setText(R.string.status_checking_resume_data);
				break;
				
			case 8 :
				downloadStatus.setText("");
				drawableId = R.attr.torrent_pause_icon;
				break;
				
			case 9 :
				downloadStatus.setText(R.string.status_queued);
				break;
		}
		// The icon is a theme attribute, resolved through MainView.instance's theme so it follows
		// the current theme.
		if (drawableId != -1) {
			stateIcon.setImageDrawable(MainView.instance.getTheme().obtainStyledAttributes(new int[] { drawableId }).getDrawable(0));
		}
		
		// Keep the icon of the open popup in sync with the list row
		View popupView = MainView.instance.clientService.getTorrentManager().detailPanel;
		// Only when a detail popup exists and its selectedId matches this torrent is the popup's
		// icon copied from the row.
		if (popupView != null && item.getTorrentId() == MainView.instance.clientService.getTorrentManager().selectedId) {
			ImageView stateImage = (ImageView) popupView.findViewById(R.id.torrent_state_image);
			stateImage.setImageDrawable(stateIcon.getDrawable());
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadInfo item = (DownloadInfo) getItem(position);
		// Recycled rows are reused; only a missing view is inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root's layout params from a parent are not applied
			// at inflate time.
			convertView = inflater.inflate(R.layout.download_info_item, null);
		}
		
		if (item != null) {
			bindView(convertView, item);
			// The URI tag is how viewLocator.findView finds this row with findViewWithTag.
			convertView.setTag(item.getUri());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.selectionCheckbox);
			// Both the row container and the checkbox report to onClick, which tells them apart by
			// the checkbox id.
			convertView.findViewById(R.id.first_linear).setOnClickListener(this);
			checkbox.setChecked(item.isChecked());
			// onClick reads this boxed torrent id back to find the item.
			checkbox.setTag(new Integer(item.getTorrentId()));
			Log.i("checked", item + ", value = " +item.isChecked());
			checkbox.setOnClickListener(this);
		}
		
		// Clears the highlight once the newly added item's row has been built.
		if (item.getTorrentId() == highlightedId) {
			highlightedId = 0;
		}
		
		return convertView;
	}

	public void setHighlightedId(int newId) {
		highlightedId = newId;
	}
	
	/**
	 * Linear scan that returns the first item with the id, or null.
	 */
	public DownloadInfo findById(int id) {
		for (int i = 0; i < getCount(); i++) {
			if (((DownloadInfo) getItem(i)).getTorrentId() == id) {
				return (DownloadInfo) getItem(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Matches URIs exactly through compareTo. A null key or no match returns null.
	 */
	public DownloadInfo findByKey(String key) {
		if (key != null) {
			for (int i = 0; i < getCount(); i++) {
				if (key.compareTo(((DownloadInfo) getItem(i)).getUri()) == 0) {
					return (DownloadInfo) getItem(i);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Completed items are marked complete and dropped from this adapter, yet they are still
	 * rebound below if their row is found. The item is returned, or null when the id is unknown.
	 */
	public DownloadInfo updateProgress(int torrentId, boolean completed, float progress, long bytesPerSecond) {
		DownloadInfo info = findById(torrentId);
		if (info != null) {
			if (completed) {
				info.markComplete();
				removeItem(info);
			} else {
				info.updateProgress(progress, bytesPerSecond);
			}
			
			// Returns null when the row is not on screen or the tab was never shown; nothing is
			// redrawn then.
			View view = viewFor(info);
			if (view != null) {
				bindView(view, info);
				view.invalidate();
			}
		} else {
			Log.w("client", "DI is not found for id: " + torrentId);
		}
		
		return info;
	}
	
	/**
	 * New items go to the top at position 0 and become the highlighted id.
	 */
	public void addItem(DownloadInfo item) {
		
		Log.i("downloads list", "ADD " + item);
		insert(item, 0);
		MainView.instance.updateMenuState();
		setHighlightedId(item.getTorrentId());
	}

	/**
	 * Sets every paused flag first, then rebinds each visible row, so each redraw sees the final
	 * state.
	 */
	public void setAllPaused(boolean b) {
		for (int i = 0; i < getCount(); i++) {
			((DownloadInfo) getItem(i)).setPaused(b);
		}
		
		for (int i = 0; i < getCount(); i++) {
			refreshAt(i);
		}
	}
	
	/**
	 * Only changes the flags; no row is redrawn.
	 */
	public void setAllLocked(boolean b) {
		for (int i = 0; i < getCount(); i++) {
			((DownloadInfo) getItem(i)).setLocked(b);
		}
	}
	
	/**
	 * Rebinds the row at this index only if it is currently on screen.
	 */
	private void refreshAt(int idx) {
		DownloadInfo item = (DownloadInfo) getItem(idx);
		if (item != null) {
			View view = viewFor(item);
			if (view != null) {
				bindView(view, item);
				view.invalidate();
			}
		}
	}
	
	/**
	 * Looks the row up by the item's URI, the same key that getView stores as the view's tag.
	 */
	public View viewFor(DownloadInfo item) {
		return viewLocator != null ? viewLocator.findView(item.getUri()) : null;
	}
	
	/**
	 * Same redraw as refreshAt, but given an item rather than an index.
	 */
	public void refreshView(DownloadInfo info) {
		View view = viewFor(info);
		if (view != null) {
			bindView(view, info);
			view.invalidate();
		}
	}
	
	/**
	 * Unknown ids are ignored.
	 */
	public void removeById(int id) {
		DownloadInfo item = findById(id);
		if (item != null) {
			removeItem(item);
		}
	}

	/**
	 * Stops at the first match.
	 */
	public boolean containsId(int id) {
		boolean result = false;
		for (int i = 0; i < getCount(); i++) {
			if (((DownloadInfo) getItem(i)).getTorrentId() == id) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Ids of checked items, in list order; empty array if none.
	 */
	public int[] getCheckedIds() {
		ArrayList<Integer> result = new ArrayList();
		for (int i = 0; i < getCount(); i++) {
			if (((DownloadInfo) getItem(i)).isChecked()) {
				result.add(((DownloadInfo) getItem(i)).getTorrentId());
			}
		}
		
		// Unboxes the collected ids into an int array of exactly the checked count. For example,
		// checked items with ids 5 and 8 give {5, 8}.
		int[] arr = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			arr[i] = result.get(i);
		}
		
		return arr;
	}

	/**
	 * URIs of the checked items in list order, or an empty list if none.
	 */
	public ArrayList getCheckedKeys() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			if (((DownloadInfo) getItem(i)).isChecked()) {
				result.add(((DownloadInfo) getItem(i)).getUri());
			}
		}
		
		return result;
	}
	
	public void markChecked(List checkedKeys) {
		for (int i = 0; i < getCount(); i++) {
			// Items matched by URI are set checked. Others keep their current flag and are not
			// cleared.
			if (checkedKeys.contains(((DownloadInfo) getItem(i)).getUri())) {
				((DownloadInfo) getItem(i)).setChecked(true);
			}
		}
		// Redraws the list so the checkboxes show the new flags.
		notifyDataSetChanged();
	}

	public void removeItem(DownloadInfo item) {
		// Calls super.remove because this class's remove override forwards to removeItem; calling
		// remove here would recurse without end.
		super.remove(item);
		MainView.instance.updateMenuState();
	}

	@Override
	public void onClick(View v) {
		// A click on the row itself toggles the row's checkbox
		boolean isParent = false;
		// findViewById matches the view itself, so a checkbox click returns v, while a click on
		// the row container returns its child checkbox.
		View selectionCheckox = v.findViewById(R.id.selectionCheckbox);
		if (selectionCheckox != v) {
			isParent = true;
			v = selectionCheckox;
		}
		CheckBox checkbox = (CheckBox) v;
		
		// Finds the item from the torrent id tag set in getView.
		DownloadInfo relatedInfo = findById((Integer) checkbox.getTag());
		
		if (isParent) {
			// A checkbox click has already toggled the box itself, so only a row click toggles it
			// here.
			checkbox.setChecked(!checkbox.isChecked());
		}
		
		boolean value = checkbox.isChecked();
		if (relatedInfo != null) {
			relatedInfo.setChecked(value);
			Log.i("checked", relatedInfo +", value = " +checkbox.isChecked());
			// The flag is written first, then MainView's adapters are notified and its selection
			// refreshed, so both see the new value.
			MainView.instance.notifyAllAdapters();
			MainView.instance.refreshSelection();
		}
	}
}
