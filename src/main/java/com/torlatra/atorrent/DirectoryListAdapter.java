/*
 * Builds rows for a directory browser from a list of files, using theme colours read once at
 * construction. Directories show their name in bold primary colour with no size. Plain files show
 * their name in secondary colour with their length formatted by ByteSize.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.utils.ByteSize;

import java.io.File;
import java.util.ArrayList;

class DirectoryListAdapter extends ArrayAdapter<File> {
	final Context context;

	private int secondaryTextColor;
	private int primaryTextColor;

	public DirectoryListAdapter(Context context, int textViewResourceId,
			ArrayList<File> values) {
		super(context, textViewResourceId, values);

		this.context = context;

		// Reads textColorSecondary and textColorPrimary from the current theme; the given
		// fallbacks apply only when the theme lacks them.
		TypedArray ta = context.getTheme()
				.obtainStyledAttributes(
						new int[] { android.R.attr.textColorSecondary,
								android.R.attr.textColorPrimary });

		secondaryTextColor = ta.getColor(0, 0xa0a0a0);
		primaryTextColor = ta.getColor(1, 0xffffff);
		// The TypedArray is released once both colours have been copied into fields.
		ta.recycle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row is reused as is; a new one is inflated only when none is passed in.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.directory_item, null);
		}

		File file = getItem(position);

		// A null item returns the row untouched, so a recycled row keeps its previous file's text.
		if (file != null) {
			TextView name = (TextView) row.findViewById(R.id.filename);
			TextView size = (TextView) row.findViewById(R.id.size);

			name.setText(file.getName());

			if (file.isDirectory()) {
				name.setTextColor(this.primaryTextColor);
				name.setTypeface(Typeface.DEFAULT_BOLD);
				// The size is cleared because a recycled row may still hold a file's size.
				size.setText("");
			} else {
				name.setTextColor(secondaryTextColor);
				name.setTypeface(Typeface.DEFAULT);
				size.setText(ByteSize.of(file.length(), 3).format());
			}
		}
		return row;
	}
}
