/*
 * Parses torrent metadata from an input stream on a background thread and produces a
 * TorrentSource, or null.
 */
package com.torlatra.atorrent;

import android.os.AsyncTask;

import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;

import java.io.IOException;
import java.io.InputStream;

class MetaInfoParseTask extends AsyncTask<InputStream, Void, TorrentSource> {
	final AddDownloadView addDownloadView;
	MetaInfoParseTask(AddDownloadView addDownloadView) {
		this.addDownloadView = addDownloadView;
	}

	@Override
	protected TorrentSource doInBackground(InputStream... inputStream) {
		return parseMetaInfo(inputStream);
	}

	/**
	 * Only the first stream is read. A null stream, a bencoding error or an I/O error all give
	 * null after printing the exception, so the result must be checked for null.
	 */
	protected TorrentSource parseMetaInfo(InputStream... inputStream) {
		if (inputStream[0] != null) {
			try {
				return new TorrentSource(null, inputStream[0]);
			} catch (BEncodingException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
