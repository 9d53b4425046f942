/*
 * Scans one file with the media scanner and, when the scan completes, opens it with an ACTION_VIEW
 * intent typed by its extension. The caller must assign scanner before the connection is made,
 * because both callbacks use it. onMediaScannerConnected asks for a scan of the uri's path, and
 * onScanCompleted disconnects, builds the intent and launches it. If no activity handles the
 * intent, an UnsupportedFileTypeRunnable is posted to the stored handler.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

	class MediaScanOpener implements
	MediaScannerConnection.MediaScannerConnectionClient {
		final Uri uri;
		final boolean isFolder;
		final Activity activity;
		final Handler handler;
		

		MediaScanOpener(Uri uri, boolean isFolder, Activity activity, Handler handler)
		{
			this.uri = uri;
			this.isFolder = isFolder;
			this.activity = activity;
			this.handler = handler;
			scanner = null;
		}
		
		/**
		 * Null after construction. Both callbacks dereference it, so the caller must set it first.
		 */
		public MediaScannerConnection scanner;

		public void onMediaScannerConnected() {
			Log.i("media_scan", "scan started");
			String path = uri.getPath();
			System.out.println("Path:"+path);
			scanner.scanFile(path, null);
		}

		public void onScanCompleted(String path, Uri scannedUri) {
			String type = null;
			int dotSearch = path.lastIndexOf('.');
			if (dotSearch != -1) {
				String ext = path.substring(dotSearch + 1);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				// The extension is looked up exactly as written, without lowercasing.
				if (map.hasExtension(ext))
					type = map.getMimeTypeFromExtension(ext);
			}

			Log.i("media_scan", "scan complete; path: " + path + "; uri: "
					+ scannedUri + "; mime: " + type);

			// The connection is closed once the scan completes, before the viewer is launched.
			scanner.disconnect();

			Uri newUri = Uri.fromFile(new File(path));

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			if (type != null) {
				intent.setDataAndType(newUri, type);
			}else
			{
				intent.setData(newUri);
			}
			String fileType = newUri.toString();
			int index = -1;
			String selectedPath = newUri.getPath();
			if (selectedPath != null && (index = selectedPath.lastIndexOf('.')) != -1) {
				String extension = selectedPath.substring(index + 1);
				if (index != selectedPath.length() - 1) {
					fileType = extension;
				}
			}

			// For folders, the dialog always says folder, whatever the path looks like.
			if (isFolder)
				fileType = "folder";
			
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// The dialog is posted to the handler rather than shown here, so it runs on the
				// handler's thread and not on whichever thread delivered this callback.
				handler.post(new UnsupportedFileTypeRunnable(this, fileType));
			}
		}
	};
