/*
 * Shows a dialog-style summary for adding one download from a URI or a stored id, and relays the
 * user's decision to the client service. onCreate turns the URI into a DownloadInfo, reading local
 * files directly and remote non-magnet URIs through UrlStreamTask, then parses torrent data with
 * MetaInfoParseTask; failures end in an error dialog. On success it binds an AddDownloadClient and
 * draws the summary, which the service callbacks redraw as offers, progress or completion arrive.
 * The helper click listeners read and write this activity's package-level fields, and
 * finishWithResult is the exit that sends proceed or abandon.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.google.code.dvsrc.FeatureCheck;
import com.torlatra.atorrent.ClientService.ProgressListener;
import com.torlatra.atorrent.ClientService.AddDownloadClient;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.atorrent.utils.DeviceUtils;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferenceKeys;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo.TorrentSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class AddDownloadView extends Activity implements ProgressListener, DownloadListener {

	/**
	 * Set when the service offers a download and cleared by finishWithResult; onDestroy abandons
	 * the offer while it is still set.
	 */
	boolean offerPending = false;
	/**
	 * True when launched with the from_main extra; OpenDetailsClickListener then returns a result
	 * instead of starting MainView.
	 */
	boolean fromMain = false;
	DownloadInfo downloadInfo;	
	/**
	 * Request code for the folder picker started by DestinationChangeClickListener and matched in
	 * onActivityResult.
	 */
	public static int destinationRequestCode = 400;
	/**
	 * Destination folder shown in the summary; loaded from the default_folder preference and saved
	 * back when the user picks another.
	 */
	String destinationPath = null;
	AddDownloadClient clientSession;
	Handler handler = new Handler();
	/**
	 * Files chosen for download; while null the full torrent size is used.
	 */
	DownloadInfo.FileInfoStack selectedFiles = null;
	/**
	 * Free bytes at the destination, measured each time the add layout is drawn.
	 */
	long freeSpace;
	/**
	 * URI stored for an earlier download with the same info hash, passed on by
	 * OpenDetailsClickListener.
	 */
	String existingUri;

	/**
	 * Closes without the MainView relaunch done by the finish override.
	 */
	public void closeDialog() {
		super.finish();
	}

	@Override
	public void finish() {
		// Every finish() call first brings MainView forward; SINGLE_TOP reuses it when it is
		// already on top instead of stacking a new copy.
		Intent intent = new Intent(AddDownloadView.this, MainView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		super.finish();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed () {
		// Back dismisses the dialog without reopening MainView or sending a decision; an offer
		// still pending is abandoned later by onDestroy.
		super.finish ();
	}
	
    @Override
    protected void onDestroy() {
    	// finishWithResult clears offerPending before closing, so an offer is abandoned here at most
    	// once.
    	if(offerPending)
    		finishWithResult(false);    	
    	// Unbinding comes after the pending-offer check, since finishWithResult sends its abandon
    	// through this session.
    	if(clientSession != null) {
    		clientSession.unbind();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Scans every stored download key for a saved hash equal to the hex form of infoHash. The loop
	 * does not stop at a match, so with duplicates existingUri ends up holding the uri of the last
	 * matching key; with no match it keeps its previous value and false is returned.
	 */
	boolean isAlreadyAdded(byte[] infoHash) {
		boolean added = false;
		SharedPreferences prefs = MainView.getPrefs(this);

		for (String key : PreferenceKeys.getKeys(prefs)) {
			String hash = PreferenceKeys.getString(prefs, key, "hash");
			if (hash != null) {
				if (DeviceUtils.toHex(infoHash).equals(hash)) {
					added = true;
					existingUri = PreferenceKeys.getString(prefs, key, "uri");
					Long.parseLong(key);
				}
			}
		}
		return added;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The dark dialog theme needs both theme mode 1 and the feature check; otherwise the light
		// one is used. The theme is set before super.onCreate so it applies to the window.
		if (MainView.themeMode == 1 && FeatureCheck.isFeatureEnabled(this)) {
			setTheme(R.style.Theme_aTorrent_Dark_Dialog);
		} else {
			setTheme(R.style.Theme_aTorrent_Light_Dialog);
		}

        super.onCreate(savedInstanceState);

        SharedPreferences settings = MainView.getPrefs (this);
        // Falls back to Download on external storage when no default folder is saved; that folder
        // is created below if missing.
        destinationPath = settings.getString("default_folder",
        									 Environment.getExternalStorageDirectory().getPath() + "/Download");

        File mainDir = new File(Environment.getExternalStorageDirectory().getPath(), "Download");
        if(!mainDir.exists()) {
        	mainDir.mkdir();
        }

        System.out.println("RECREATE!");
        boolean parsed = false;
        TorrentSource metaInfo = null;
        String error = "";
        String message = "";
        Intent intent = getIntent();
        Uri uri = intent.getData();
        
    	// from_main is read only when extras exist and defaults to false.
    	if(intent.getExtras() != null) {
    		fromMain = intent.getExtras().getBoolean("from_main", false);
    	}

    	// A URI builds the DownloadInfo from its text, and a constructor rejection records an
    	// error that names the magnet case. Without a URI the download is looked up by the id
    	// extra, -1 when absent.
    	if (uri != null) {
	        try {
				downloadInfo = new DownloadInfo (uri.toString());
			} catch (IllegalArgumentException e) {
				error = "Unknown error";
				if (MagnetLink.isMagnetLink(uri.toString()))
				{					
					error = "Incorrect magnet link";
				}
				message = e.getMessage();
				e.printStackTrace();
			}
        } else {
        	downloadInfo = new DownloadInfo(intent.getIntExtra("id", -1));
        }
        
        // Data is fetched only for a URI that passed construction.
        if (error.length() == 0 && uri != null)
        {
	        InputStream is = null;

	        String scheme = uri.getScheme();

	        UrlStreamTask streamTask;
	        // A missing, empty or file scheme means a local path, opened directly; other schemes
	        // that are not magnet links are fetched by UrlStreamTask. Magnet links are not read
	        // here.
	        if (scheme == null || scheme.equals("file") || scheme.length() == 0) {
	        	File torrentFile = new File(uri.getPath());
	        	try {
					is = new FileInputStream(torrentFile);
				} catch (FileNotFoundException e) {
					error = "File not found"; 
					message = e.getMessage();
					e.printStackTrace();
				}
	        } else if (!downloadInfo.isMagnet ()) {
	        	try {
					streamTask = new UrlStreamTask(this);
					// The task is started and then waited on with get, so is holds the returned
					// stream or stays null when the wait fails.
					streamTask.execute(uri.toString());
					is = streamTask.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}	        	
	        }

	        // Only non-magnet data with an open stream is parsed, and the stream is closed once
	        // parsing returns. On success downloadInfo is rebuilt from the parsed metadata and the
	        // URI.
	        if (!downloadInfo.isMagnet () && is != null) {
				try {
					MetaInfoParseTask metaInfoParseTask = new MetaInfoParseTask(this);
					metaInfoParseTask.execute(is);
					metaInfo = metaInfoParseTask.get();
					is.close();
					parsed = (metaInfo != null);
					if(parsed) {
						downloadInfo = new DownloadInfo(metaInfo, uri.toString());
						parsed = (downloadInfo != null);
					}
				} catch (BEncodingException e) {
					error = "Torrent is damaged or malformed";
					message = "Invalid BitTorrent format. " + e.toString();
					e.printStackTrace();
					parsed = false;
				} catch (IOException e) {
					error = "I/O error: ";
					message = e.getMessage();
					e.printStackTrace();
					parsed = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
					parsed = false;
				} catch (ExecutionException e) {
					e.printStackTrace();
					parsed = false;
				}
	        }
        }

        // The error dialog appears when an error text was recorded, or when nothing was parsed and
        // the download is not a magnet link. For example, a remote URL whose stream came back null
        // leaves parsed false and error empty, so the dialog shows with an empty reason. A magnet
        // link skips parsing and still takes the else branch.
        if ((!parsed && (downloadInfo == null || !downloadInfo.isMagnet ())) || error.length() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AddDownloadView.this);
			builder.setTitle(getString(R.string.error))
			       .setMessage(getString(R.string.unable_to_open_uri,
			    		   				 uri,
			    		   				 error,
			    		   				 message))
			       .setPositiveButton(getString(R.string.ok), new CancelAndCloseListener(this));
			builder.create().show();
        } else {
            MainView.setForceExit(this, false  );
	        // Reaching here means either a magnet link or parsed metadata, so metaInfo is non-null
	        // whenever the download is not a magnet; its info hash decides whether the summary
	        // shows as already added.
	        clientSession = new AddDownloadClient(getApplicationContext(), this);

			updateSummaryView(isAlreadyAdded(downloadInfo.isMagnet() ? downloadInfo.getMagnetLink().getInfoHash() :
					metaInfo.getInfoHash()));
        }
    }
    /**
     * Redraws the whole summary layout from downloadInfo and selectedFiles. isComplete true means
     * the download is already known or finished: the add controls give way to an open-details
     * button, and progress replaces the size.
     */
    void updateSummaryView(boolean isComplete) {
    	long totalSize;
    	
    	setContentView(R.layout.download_summary);
    	TextView textView = (TextView) findViewById(R.id.download_name);
    	textView.setText(downloadInfo.toString());
    	TextView creationDateView = (TextView) findViewById(R.id.creation_date);
    	creationDateView.setText(downloadInfo.getCreationDateText());
    	
    	String comment = downloadInfo.getComment();
    	if(comment != null && comment.length() > 0) {
	    	TextView commentView = (TextView) findViewById(R.id.comment);
	    	commentView.setText(downloadInfo.getComment());
    	} else {
    		findViewById(R.id.comment).setVisibility(View.GONE);
    	}

    	// A user selection overrides the torrent's total size.
    	if(selectedFiles == null) {
    		totalSize = downloadInfo.getTotalSize();
    	} else {
    		totalSize = selectedFiles.getSelectedSize();
    	}
    	
    	View destinationPanel = findViewById(R.id.destinationPanel);
    	// Either flag gives the already-in-list layout.
    	if(downloadInfo.isComplete() || isComplete) {
			setTitle(getString(R.string.app_name) + getString(R.string.already_in_list));

			findViewById(R.id.destinationPanel).setVisibility(View.GONE);

			destinationPanel.setVisibility(View.GONE);
			
        	Button action = (Button)findViewById(R.id.download);
			View toolBar = findViewById(R.id.tool_bar);
		    	toolBar.setVisibility(View.VISIBLE);
        	action.setVisibility(View.VISIBLE);
	    	action.setText(getString(R.string.open_details));
	    	action.setOnClickListener(new OpenDetailsClickListener(this));
			
        	Button close = (Button)findViewById(R.id.cancel);
        	close.setOnClickListener(new AddCancelClickListener(this));
			findViewById(R.id.free_space).setVisibility(View.GONE);
		} else {
			setTitle(getString(R.string.app_name) + " - " + getString(R.string.adding_download) + "                                         ");
			findViewById(R.id.destinationPanel).setVisibility(View.VISIBLE);

			View toolBar = findViewById(R.id.tool_bar);
			toolBar.setVisibility(View.VISIBLE);

			File sdCard = Environment.getExternalStorageDirectory();
			// Free space is read at destinationPath, or at external storage when it is null; the
			// null path then falls back to the storage root for display.
			freeSpace = DeviceUtils.getFreeBytes(destinationPath == null ? sdCard.getAbsolutePath() : destinationPath);

			if(destinationPath == null) {
				destinationPath = DeviceUtils.getStorageRoot().getPath();
			}
			
			TextView textDest = (TextView) findViewById(R.id.destinationValue);
			textDest.setText(destinationPath);
			
	    	Button changeDestination = (Button)findViewById(R.id.destination_change_button);
	    	changeDestination.setOnClickListener(new DestinationChangeClickListener(this));
	    	
	    	Button close = (Button)findViewById(R.id.cancel);
	    	close.setOnClickListener(new AddCancelClickListener(this));
	    	
			final TextView freeSpaceView = (TextView) findViewById(R.id.free_space);
			freeSpaceView.setText(getString(R.string.free_space, ByteSize.of(freeSpace, 3).format()));
			// lowSpace compares the bytes to download with free space: 5 GB selected against 2 GB
			// free gives true, colours the free-space text red and makes the confirm button warn
			// instead of adding. The flag is fixed into the listener, so a later change needs
			// another redraw.
			final boolean lowSpace = totalSize > freeSpace;
			if(lowSpace) {
				freeSpaceView.setTextColor(Color.RED);
			} else {
				freeSpaceView.setTextColor(((TextView) findViewById(R.id.size)).getTextColors());
			}

			Button action = (Button)findViewById(R.id.download);
			action.setOnClickListener(new AddConfirmClickListener(this, lowSpace, totalSize));
			action.setVisibility(View.VISIBLE);
		}
		
		if(isComplete) {
			updateSizeText();
		} else {
			// A zero total hides the size line instead of showing an empty size.
			if(totalSize == 0) {
				findViewById(R.id.size).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.size)).setText(ByteSize.of(totalSize, 4) + " ");
			}
		}
		
		// A file list known from the user or the torrent enables content selection; without one,
		// the content shows as entire and the button explains that metadata is pending.
		DownloadInfo.FileInfoStack file_list = selectedFiles == null ? downloadInfo.getFiles() : selectedFiles;
		
		if(file_list != null) {
			TextView contentButton = (TextView) findViewById(R.id.content_value);
			contentButton.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			onFilesSelected(file_list);
			((Button) findViewById(R.id.content_open)).setOnClickListener(new ContentSelectClickListener(this));
		} else {
			((TextView) findViewById(R.id.content_value)).setText(R.string.entire_content);
			((Button) findViewById(R.id.content_open)).setOnClickListener(new MetadataPendingClickListener(this));
		}
    }
    
    /**
     * Appends the start-anyway question to the given text and offers No and Yes, each handled by
     * its own listener.
     */
    protected void showLowSpaceWarning(long size, long freeBytes, String message) {
        message += getString(R.string.start_anyway_question);
		AlertDialog.Builder builder = new AlertDialog.Builder(AddDownloadView.this);
		builder.setMessage(message)
		       .setNegativeButton(getString(R.string.no), new CancelAndAbandonListener(AddDownloadView.this))
		       .setPositiveButton(getString(R.string.yes) + " " + getString(R.string.not_recommended), new CancelAndShowListener(AddDownloadView.this));
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request code 1 comes back from the file selection started by ContentSelectClickListener;
    	// a null intent leaves the selection unchanged.
    	if(requestCode == 1) {
    		if(intent != null) {
				onFilesSelected((DownloadInfo.FileInfoStack) intent.getParcelableExtra("files"));
    	        updateSummaryView(false);
    		}

    	} else if(requestCode == destinationRequestCode) {
    		if(intent != null) {
    			destinationPath = intent.getStringExtra("path");
	    		SharedPreferences.Editor editor = MainView.getPrefs(this).edit();
	    		editor.putString("default_folder", destinationPath); // value to store
	    		editor.commit();
	    		TextView destination = (TextView) findViewById(R.id.destinationValue);
	    		destination.setText(destinationPath);
    	        updateSummaryView(false);
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the selection and shows selected against total. Zero selected turns the text red, and
     * the controls stay enabled only with more than one file, so a single-file torrent cannot be
     * narrowed.
     */
    private void onFilesSelected (DownloadInfo.FileInfoStack selectedFiles) {
		this.selectedFiles = selectedFiles;
		int selectedFilesCount = selectedFiles.countSelected();
		int filesCount = selectedFiles.getPackCount ();
		TextView contentButton = (TextView)findViewById(R.id.content_value);
		String contentText = getString(R.string.files_selected, selectedFilesCount, filesCount);
		contentButton.setText(contentText);
		if (selectedFilesCount == 0)
			contentButton.setTextColor (Color.RED);
		else			
			contentButton.setTextColor (((TextView)findViewById(R.id.creation_date)).getTextColors());
		contentButton.setEnabled(filesCount > 1);
		findViewById (R.id.content_label).setEnabled(filesCount > 1);
		findViewById (R.id.content_open).setEnabled(filesCount > 1);    	
    }
	
	/**
	 * Shows progress text in the size slot for a known download.
	 */
	private void updateSizeText() {
		TextView sizeView = (TextView) findViewById(R.id.size);
		sizeView.setText(downloadInfo.getProgressText());
	}
	
	/**
	 * Sends the decision through the client session, posts a result carrying the proceed flag, and
	 * closes. On proceed the destination text gets a trailing slash, the service receives it with
	 * the selection, and MainView's entry is refreshed; the close then goes through finish so
	 * MainView comes forward. On abandon the activity closes through closeDialog.
	 */
	void finishWithResult(boolean proceed) {
		if(proceed) {
			downloadInfo.setDestinationFolder(((TextView)findViewById(R.id.destinationValue)).getText() + "/");
		}
		offerPending = false;
		if(clientSession != null) {
			if(proceed) {
				clientSession.sendProceed(downloadInfo.getDestinationFolder(), selectedFiles);
				if(MainView.instance != null) {
					MainView.instance.clientService.refreshItem(downloadInfo.getTorrentId());
				}
			} else {
				clientSession.sendAbandon();
			}
		}

		Intent intent = new Intent();
		intent.putExtra("proceed", proceed);
		setResult(MainView.requestCodeAddTorrent, intent);
		if(!proceed) {
			closeDialog();
		} else {
			finish();
		}
	}
	
	/**
	 * Service callback offering a download; offerPending marks a decision as pending.
	 */
	@Override
	public void onDownloadOffered(DownloadInfo mi) {
		// The flag is set even when mi is null; the current info and layout are then kept.
		offerPending = true;
		if(mi != null) {
			this.downloadInfo = mi;
			Log.i("DownloadSummary", "got mi: " + downloadInfo);
	    	updateSummaryView(false);
		}
	}

	/**
	 * Codes -1 and -3 select specific messages; any other code reports a malformed torrent.
	 */
	@Override
	public void onAddFailed(int errorCode) {
		String message = getString(R.string.torrent_file_is_malformed_or_damaged);
		switch (errorCode) {
			case -1:
				message = getString(R.string.url_is_malformed, downloadInfo.getUri());
				break;
			case -3:
				message = getString(R.string.unamble_to_read_data_from, downloadInfo.getUri());
				break;
			default:
				break;
		}
		Log.i("DownloadSummary", downloadInfo + ": " + message);
		// The message is logged first; no dialog is built once the activity is finishing.
		if(isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error))
		       .setMessage(message)
			   .setPositiveButton(getString(R.string.ok), new CancelAndCloseListener(this));
		builder.create().show();
	}
	
	@Override
	public void onDownloadExists(DownloadInfo mi) {
		// An existing download replaces the info and draws the already-in-list layout.
		this.downloadInfo = mi;
		Log.i("DownloadSummary", "got mi of existing: " + downloadInfo);
		updateSummaryView(true);
	}

	@Override
	public int getDownloadId() {
		return downloadInfo.getTorrentId();
	}

	@Override
	public void onProgress(float progress, long downloadRate) {
		// Progress updates only the size text, not the full layout.
		downloadInfo.updateProgress(progress, downloadRate);
    	updateSizeText();
	}

	@Override
	public void onComplete() {
		// Marking complete first means the redraw sees completion on both flags.
		downloadInfo.markComplete();
		updateSummaryView(true);
	}

	@Override
	public String getDownloadUri() {
		return downloadInfo.getUri();
	}
}
