/*
 * Handles the confirm button of the add-by-URL dialog. A magnet link opens AddDownloadView
 * directly. Any other text is fetched as a torrent file by a background TorrentDownloadTask.
 */
package com.torlatra.atorrent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.torlatra.atorrent.utils.MagnetLink;

class AddUrlClickListener implements DialogInterface.OnClickListener {

	final MainView mainView;
	final ProgressDialog progressDialog;
	final EditText urlEditText;

	AddUrlClickListener(MainView mainView, ProgressDialog pd, EditText et) {

		this.mainView = mainView;
		this.progressDialog = pd;
		this.urlEditText = et;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		if (MagnetLink.isMagnetLink(urlEditText.getText().toString())) {

			Intent it = new Intent(mainView, AddDownloadView.class);
			it.setData(Uri.parse(urlEditText.getText().toString()));
			mainView.startActivityForResult(it, MainView.requestCodeAddTorrent);

		} else {
			// The task reads urlEditText, progressDialog and mainView through this listener, so it
			// needs all three set.
			TorrentDownloadTask dlTask = new TorrentDownloadTask(this);
			dlTask.execute();
		}
	}
}
