/*
 * Backs a filter spinner whose labels come from a string array and whose rows also show download
 * counts. Six counters live here and change through setters or through increment and decrement
 * calls. The dropdown shows the counter matching each position, while the closed spinner shows
 * downloading over total. Counters appear only when a view is next built, so the spinner needs
 * refreshing after changes.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brute.torrentolite.R;

public class PartQuantityAdapter extends ArrayAdapter<String> {

	private int totalCount = 0;
	private int downloadingCount = 0;
	private int completeCount = 0;
	private int seedingCount = 0;
	private int activeCount = 0;
	private int inactiveCount = 0;
	
	/**
	 * Delegates to getItemLabel, which returns the plain array entry from the superclass.
	 */
	@Override
	public String getItem(int position) {
		return getItemLabel(position);
	}

	public PartQuantityAdapter(Context context, int resourceId, int textViewResourceId, String[] filterArray) {
		super(context, resourceId, textViewResourceId, filterArray);
	}

	public String getItemLabel(int position) {
		return super.getItem(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindCountText(super.getDropDownView(position, convertView, parent), position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = super.getView(position, convertView, parent);
		// Set on every call, so recycled views also get the 5-pixel side padding.
		result.findViewById(R.id.spinnerLayout).setPadding(5, 0, 5, 0);

		TextView partQuantityText = (TextView)result.findViewById(R.id.part_quantity);

		// The closed spinner shows downloading/total, e.g. "3/10", only for position 0. Other
		// positions clear any text left by a recycled view.
		if(position == 0) {
			partQuantityText.setText(String.valueOf(downloadingCount) + "/" + String.valueOf(totalCount));
		} else {
			partQuantityText.setText("");
		}

		return result;
	}

	/**
	 * Fills the part_quantity text of a row the superclass has already built, and returns that
	 * same view.
	 */
	public View bindCountText(View result, int position) {
		TextView partQuantityText = (TextView)result.findViewById(R.id.part_quantity);

		// Positions 0 to 5 map to total, downloading, complete, seeding, active and inactive. Higher
		// positions keep whatever text the view already had.
		switch(position) {
		case 0:
			partQuantityText.setText(String.valueOf(totalCount));
			break;
		case 1:
			partQuantityText.setText(String.valueOf(downloadingCount));
			break;
		case 2:
			partQuantityText.setText(String.valueOf(completeCount));
			break;
		case 3:
			partQuantityText.setText(String.valueOf(seedingCount));
			break;
		case 4:
			partQuantityText.setText(String.valueOf(activeCount));
			break;
		case 5:
			partQuantityText.setText(String.valueOf(inactiveCount));
			break;
		}			
		
		return result;
	}
	
	/**
	 * Negative values are ignored and the old count stays. Seeding, active and inactive have no
	 * setter and change only one step at a time.
	 */
	public void setTotalCount(int updated) {
		if (updated >= 0) this.totalCount = updated;
	}
	
	public void setDownloadingCount(int updated) {
		if (updated >= 0) this.downloadingCount = updated;
	}
	
	public void setCompleteCount(int updated) {
		if (updated >= 0) this.completeCount = updated;
	}

	/**
	 * Stops at zero, so an extra decrement never gives a negative count.
	 */
	public void decrementTotalCount() {
		if (totalCount >= 1) totalCount--;
	}	
	
	public void incrementTotalCount() {
		totalCount++;
	}
	
	public void decrementDownloadingCount() {
		if (downloadingCount >= 1) downloadingCount--;
	}	
	
	public void incrementDownloadingCount() {
		downloadingCount++;
	}
	
	public void decrementCompleteCount() {
		if (completeCount >= 1) completeCount--;
	}	
	
	public void incrementCompleteCount() {
		completeCount++;
	}
	
	public void decrementSeedingCount() {
		if (seedingCount >= 1) seedingCount--;
	}	
	
	public void incrementSeedingCount() {
		seedingCount++;
	}
	
	public void decrementActiveCount() {
		if (activeCount >= 1) activeCount--;
	}	
	
	public void incrementActiveCount() {
		activeCount++;
	}
	
	public void decrementInactiveCount() {
		if (inactiveCount >= 1) inactiveCount--;
	}	
	
	public void incrementInactiveCount() {
		inactiveCount++;
	}
}
