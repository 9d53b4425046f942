/*
 * Shows a torrent's files in a dialog-themed list, in one of two modes chosen by the "isSelecting"
 * extra, which defaults to true. In selecting mode, select-all, deselect-all, OK and Cancel
 * controls edit the selection. OK returns the adapter's rebuilt FileInfoStack under "files". In
 * view mode the bars are hidden and a tapped file is opened. The static scanAndOpen is the shared
 * opening path: it checks that the path exists, posts a toast if it doesn't, and otherwise starts
 * a media scan through MediaScanOpener.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.brute.torrentolite.R;
import com.google.code.dvsrc.FeatureCheck;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

import java.io.File;
import java.util.ArrayList;

public class FilesListActivity extends Activity {
    /**
     * Assigned after the click listeners are registered, but read only inside them, which run
     * after onCreate returns.
     */
    FileInfoAdapter fileAdapter;
    boolean selecting = false;
    String destinationFolder;
    Handler handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.multiselect, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be chosen before setContentView inflates the views. The dark theme
		// needs both themeMode 1 and a passing FeatureCheck.
		if(MainView.themeMode == 1 && FeatureCheck.isFeatureEnabled(this))
			setTheme(R.style.Theme_aTorrent_Dark_Dialog);
		else
			setTheme(R.style.Theme_aTorrent_Light_Dialog);

        setContentView(R.layout.download_content_view);
        super.onCreate(savedInstanceState);

        /*initialize variables*/
        selecting = getIntent().getBooleanExtra("isSelecting", true);
        destinationFolder = getIntent().getStringExtra("destinationFolder");
        FileInfoStack files = getIntent().getParcelableExtra("files");
        ListView list = (ListView) findViewById(R.id.list);

        if (!selecting) {
            findViewById(R.id.button_bar).setVisibility(View.GONE);
            findViewById(R.id.tool_bar).setVisibility(View.GONE);
        } else {
            ((ImageView)findViewById(R.id.select_all)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks every entry, then redraws once after the loop rather than once per
                    // item.
                    for (int index = 0; index < fileAdapter.getCount(); index++) {
                        FileInfoPackEx fileInfoEx = (FileInfoPackEx) fileAdapter.getItem(index);
                        fileInfoEx.setSelected(true);
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            });
            ((ImageView)findViewById(R.id.deselect_all)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int index = 0; index < fileAdapter.getCount(); index++) {
                        FileInfoPackEx fileInfoEx = (FileInfoPackEx) fileAdapter.getItem(index);
                        fileInfoEx.setSelected(false);
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            });
            ((Button) findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    // Only OK sets a result. Cancel just finishes, so the caller receives
                    // RESULT_CANCELED.
                    result.putExtra("files", fileAdapter.buildStack());
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            ((Button) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The adapter starts empty and is attached to the list, then populate fills it from the
        // intent's stack.
        fileAdapter = new FileInfoAdapter(this, R.layout.file_info_item,
                new ArrayList<>(), selecting, destinationFolder);
        list.setAdapter(fileAdapter);
        fileAdapter.populate(files);

        // Item taps open files only in view mode, so tapping a row while selecting never opens
        // anything.
        if (!selecting) {
            list.setOnItemClickListener(new FilesListItemClickListener(this));
        }
    }

    void openFile(FileInfoPack pack) {
        // The two parts are joined with no separator added. For example, "/sdcard/Download/" and
        // "a/b.txt" give "/sdcard/Download/a/b.txt".
        String fileName = destinationFolder + pack.getPath();
        // A pack whose size is unknown is treated as a folder.
        boolean isFolder = pack.isSizeUnknown();
        scanAndOpen(fileName, isFolder, this, handler);
    }

    public static void scanAndOpen(String fileName, boolean isFolder, Activity activity, Handler handler) {
        // Either an existing file or an existing directory counts as present.
        boolean fileExists = new File(fileName).isFile() || new File(fileName).isDirectory();
        if (!fileExists) {
            // Posted to the handler, so the toast runs on the handler's thread rather than the
            // caller's.
            handler.post(new FileMissingToastRunnable(activity));
        } else {
            Uri pathUri = Uri.fromFile(new File(fileName));
            MediaScanOpener scanCompletedListener = new MediaScanOpener(pathUri, isFolder, activity, handler);
            // The connection gets the opener as its client and is stored on it before connect().
            // This way the opener already holds its connection when the connection's callbacks
            // arrive.
            scanCompletedListener.scanner = new MediaScannerConnection(activity, scanCompletedListener);
            scanCompletedListener.scanner.connect();
        }
    }
}
