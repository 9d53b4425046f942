/*
 * Fetches a torrent file from the URL typed in the add-URL dialog and hands it to AddDownloadView.
 * The progress dialog is shown before the background work and cancelled after it. The HTTP body is
 * written to a fixed temp file in the Download folder of external storage. Failure is signalled
 * through MainView.fetchFailed.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class TorrentDownloadTask extends AsyncTask<Void, Void, Void> {

	final AddUrlClickListener clickListener;

	TorrentDownloadTask(AddUrlClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		clickListener.progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {

		String filePath = Environment.getExternalStorageDirectory()
				+ File.separator + "Download";
		File file = new File(filePath);
		file.mkdir();
		File outputFile = new File(file, "aTorent_tempfile.torrent");
		// Any temp file left by an earlier fetch is removed before this download starts.
		outputFile.delete();
		try {
			URL url = new URL(clickListener.urlEditText.getText().toString());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();

			// getContentLength gives -1 when the server sends no length, and the check below
			// rejects it. A 6 MB file is also rejected, being over 5242880 bytes.
			long fileLength = c.getContentLength();

			Log.d("Error....", "not error, lenght (bite)" + fileLength);
			// Only files up to 5 MB with a known length are saved.
			if (fileLength < 1024 * 1024 * 5 && fileLength > 0) {
				FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream is = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies in 1 KB chunks until read reports end of stream.
				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
			} else {
				// fetchFailed marks failure. When it is set, nothing is opened, and
				// onPostExecute shows DIALOG_FETCH_FAILED and clears the flag.
				clickListener.mainView.fetchFailed = true;
			}
		} catch (Exception e) {
			Log.d("Error....", e.toString());
			clickListener.mainView.fetchFailed = true;
		}

		// AddDownloadView is started from the background thread, before onPostExecute runs, with
		// the temp file's path as the intent data.
		if (outputFile != null && !clickListener.mainView.fetchFailed) {
			Intent it = new Intent(clickListener.mainView, AddDownloadView.class);
			it.setData(Uri.parse(outputFile.getPath()));
			clickListener.mainView.startActivityForResult(it,
					MainView.requestCodeAddTorrent);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		clickListener.progressDialog.cancel();

		if (clickListener.mainView.fetchFailed) {
			clickListener.mainView.showDialog(MainView.DIALOG_FETCH_FAILED);
			clickListener.mainView.fetchFailed = false;
		}
	}
}
