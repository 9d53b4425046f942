/*
 * Click listener for file checkboxes. It finds the first adapter item whose path equals the
 * clicked view's tag and passes the checkbox's new state to adapter.setItemChecked; with no match,
 * nothing changes.
 */
package com.torlatra.atorrent;

import android.view.View;
import android.widget.CheckBox;

class FileInfoCheckClickListener implements View.OnClickListener {
	final FileInfoAdapter adapter;
	
	FileInfoCheckClickListener(FileInfoAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view's tag must be the item's path string, and the view must be a CheckBox.
		String tag = (String) v.getTag();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((FileInfoPackEx) adapter.getItem(i)).getPath().equals(tag)) {
				FileInfoPackEx fileInfo = (FileInfoPackEx) adapter.getItem(i);
				adapter.setItemChecked(fileInfo, ((CheckBox) v).isChecked(), false);
				break;
			}
		}
	}
}
