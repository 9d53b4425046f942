/*
 * Opens a downloaded file from the files tab with an ACTION_VIEW intent, taking the MIME type from
 * the file's extension. Rows that the FileListAdapter reports as not downloaded ignore taps. If no
 * app handles the intent, an UnsupportedFileDialog for the extension is posted to a Handler
 * created on the tapping thread.
 */
package com.torlatra.atorrent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;

import java.io.File;

	class FilesTabItemClickListener implements
	AdapterView.OnItemClickListener {
		final FilesTabActivity activity;

		FilesTabItemClickListener(FilesTabActivity activity)
		{
			this.activity = activity;
		}
		
		public void onItemClick(AdapterView view, View v, int position,
				long args) {
			FileListAdapter adapter = (FileListAdapter) view.getAdapter();
			if (adapter.isDownloaded(position)) {
				String selectedPath = adapter.getFilePath(position);
				// The Handler is bound to the thread that delivers the tap, so the posted dialog
				// runs there after this method returns.
				final Handler handler = new Handler();
				Intent intent = new Intent();
				String type = null;

				intent.setAction(android.content.Intent.ACTION_VIEW);
				int index = -1;
				String extension = null;
				// The extension is whatever follows the last dot. With no dot, extension stays null
				// and that null is what the dialog receives.
				if ((index = selectedPath.lastIndexOf('.')) != -1) {
					extension = selectedPath.substring(index + 1);

					MimeTypeMap map = MimeTypeMap.getSingleton();
					// The lookup uses the lowercased extension, so MP4 finds the same type as mp4.
					// An unknown extension leaves type null.
					if (map.hasExtension(extension.toLowerCase()))
						type = map.getMimeTypeFromExtension(extension.toLowerCase());
				}

				Uri uri = Uri.fromFile(new File(selectedPath));

				// FLAC is matched only as all-lowercase or all-uppercase. It always gets
				// audio/flac, which overrides any type found in the map.
				if (extension != null && (extension.equals("flac") || extension.equals("FLAC"))) {
					// FLAC files get an explicit audio MIME type
					intent.setDataAndType(uri, "audio/flac");
				} else {
					if (type != null) {
						intent.setDataAndType(uri, type);
					} else {
						// With no known type only the file URI is set, so the handler is chosen
						// from the data alone.
						intent.setData(uri);
					}
				}

				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					handler.post(new UnsupportedFileDialog(this, activity, extension));

				}

			}

		}
	};
