/*
 * Handles taps in the file dialog's directory list. The parent entry moves up a level and a
 * directory moves into it. In select-files mode, a file becomes the dialog's selection and is sent
 * to AddDownloadView for a result.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileDialogItemClickListener implements AdapterView.OnItemClickListener {
	final FileDialog dialog;
	FileDialogItemClickListener(FileDialog dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		File selectedFile = dialog.directoryAdapter.getItem(position);
		
		// The parent row is recognised only by its name being equal to FileDialog.parentLabel.
		if (selectedFile.getName().equals(FileDialog.parentLabel))
		{
			dialog.showDirectory(new File(dialog.currentPath).getParentFile().getPath());
		}
		else 	if (selectedFile.isDirectory()) // navigate into the directory
		{
			dialog.showDirectory(selectedFile.getPath());
		}else 
		{
			// Outside select-files mode, tapping a file does nothing.
			if (dialog.selectFilesMode)
			{
				dialog.selectedFile = selectedFile;
			    Intent intent = new Intent(dialog, AddDownloadView.class);
				intent.setData(Uri.parse(selectedFile.getPath()));
				intent.putExtra("from_main", true);
			    // The from_main extra is set to true, and the result comes back to the dialog
			    // under MainView.requestCodeAddTorrent.
			    dialog.startActivityForResult(intent, MainView.requestCodeAddTorrent);  
			}
		}
	}
	
}
