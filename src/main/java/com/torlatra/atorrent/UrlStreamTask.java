/*
 * Opens a URL connection on a background thread and returns its input stream. It returns null if
 * the URL is malformed or the connection fails.
 */
package com.torlatra.atorrent;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class UrlStreamTask extends AsyncTask<String, Void, InputStream> {
	final AddDownloadView addDownloadView;
	UrlStreamTask(AddDownloadView addDownloadView) {
		this.addDownloadView = addDownloadView;
	}

	@Override
	protected InputStream doInBackground(String... urls) {
		return openStream(urls);
	}

	/**
	 * Only the first string is used, and the connect timeout is 5000 ms. The returned stream stays
	 * open for the caller to read and close.
	 */
	protected InputStream openStream(String... urls) {
		InputStream inputStream = null;
		try {
			URL url = new URL(urls[0].toString());
			URLConnection connection  = url.openConnection();
			connection.setConnectTimeout(5000);
			inputStream = connection.getInputStream();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}
}
