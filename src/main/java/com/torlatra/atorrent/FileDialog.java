/*
 * Activity for browsing folders, used to pick a destination folder or, in file select mode, a
 * file. onCreate reads options from the launching intent (start path, file select mode,
 * default-folder mode, extension filter, title), lets saved state override the path, wires the
 * toolbar buttons, and then lists the path with showDirectory, which every navigation button also
 * calls. Select returns the current path with a result code that depends on default-folder mode.
 * Results from AddDownloadView decide whether this dialog finishes and which main tab is shown.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brute.torrentolite.R;
import com.google.code.dvsrc.FeatureCheck;
import com.torlatra.atorrent.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDialog extends Activity {
	static String parentLabel = "..";

	/**
	 * The folder being shown; showDirectory updates it after listing.
	 */
	String currentPath = "/";
	/**
	 * When true, files that pass the extension filter are listed, and the new folder and
	 * select/cancel controls are hidden.
	 */
	boolean selectFilesMode = false;
	boolean launchedFromIntent = false;
	/**
	 * Chooses which result code Select returns.
	 */
	boolean useDefaultFolder = false;
	String extensionFilter = "";
	DirectoryListAdapter directoryAdapter;
	/**
	 * The file handed to AddDownloadView. It is saved with the state so that a restart relaunches
	 * it, and it is cleared when that activity returns.
	 */
	File selectedFile = null;
	String defaultFolder;
	
	 @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }
	 
	 @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
	 {
		 super.onSaveInstanceState(savedInstanceState);
		 // Saves the path and any pending file so onCreate can restore both.
		 savedInstanceState.putString("path", currentPath);
		 if (selectedFile != null) savedInstanceState.putString("selected_files", selectedFile.getPath());
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == MainView.requestCodeAddTorrent)
		{
			selectedFile = null;
			// Result 302 is passed straight back to this dialog's caller with the same data, and
			// the dialog closes.
			if ( resultCode == 302 )
			{
    			setResult(302,data);
        		finish();
        
			}
			else
			{
        
    			// Without data, proceed is false. Otherwise the dialog closes only when proceed is
    			// true, and then the main view shows the requested tab, 0 by default.
    			boolean bSuccess = data != null ? data.getBooleanExtra("proceed",false) : false;
    			int showTab = data != null ? data.getIntExtra("show_tab",0) : 1;
    			Log.i("show tab", "tab: " +showTab);
    			if ( bSuccess )
        		{
        			finish();
        			MainView.instance.selectTab(showTab);
        		}
			}
		}
    }
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dark dialog theme needs both dark mode and the feature check. setTheme runs before
		// setContentView so the layout uses it.
		if (MainView.themeMode == 1 && FeatureCheck.isFeatureEnabled(this)) {
			setTheme(R.style.Theme_aTorrent_Dark_Dialog);
		} else {
			setTheme(R.style.Theme_aTorrent_Light_Dialog);
		}
		
		setContentView(R.layout.file_dialog);
		super.onCreate(savedInstanceState);
		
		// The default folder comes from preferences and falls back to Download on external
		// storage; that folder is created if it is absent.
		defaultFolder = MainView.getPrefs(this).getString("default_folder", Environment.getExternalStorageDirectory().getPath()+"/Download");
		File downloadDir = new File(Environment.getExternalStorageDirectory().getPath(), "Download");
		if (downloadDir.exists() == false) {
			downloadDir.mkdir();
		}

		Intent intent = getIntent();
		if(intent != null) {
			launchedFromIntent = true;
			// A path extra wins. Otherwise the storage root is used when its path is non-null.
			String path = intent.getStringExtra("path");
			if(path != null)
				currentPath = path;
			else {
				String rootPath = DeviceUtils.getStorageRoot().getPath();
				if (rootPath != null) currentPath = rootPath;
			}
			selectFilesMode = intent.getBooleanExtra("fileSelect", false);
			useDefaultFolder = intent.getBooleanExtra("def_fold", false);
			if (intent.hasExtra("ext"))
				extensionFilter = intent.getStringExtra("ext");
			if (intent.hasExtra("action")) {
				setTitle(intent.getStringExtra("action"));
			}
		}
		
		// Saved state overrides the intent path, and a saved file relaunches AddDownloadView so
		// that flow resumes after a restart.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("path")) {
				currentPath = savedInstanceState.getString("path");
			}

			if (savedInstanceState.containsKey("selected_files")) {
				selectedFile = new File(savedInstanceState.getString("selected_files"));
				Intent i = new Intent(this, AddDownloadView.class);
				i.setData(Uri.parse(selectedFile.getPath()));
				startActivityForResult(i, MainView.requestCodeAddTorrent);
			}
			
			
		}
		
		ArrayList<File> items = new ArrayList<File>();
		directoryAdapter = new DirectoryListAdapter(this, R.layout.directory_item, items);
		ListView dirList = (ListView) findViewById(R.id.directory_list);
		dirList.setAdapter(directoryAdapter);
		dirList.setOnItemClickListener(new FileDialogItemClickListener(this));
		
		ImageView sdDirButton = (ImageView) findViewById(R.id.sd_dir);
		sdDirButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					showDirectory(Environment.getExternalStorageDirectory().getPath());
				} else {
					Toast.makeText(FileDialog.this, getString(R.string.no_sd_mounted), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		ImageView homeDirButton = (ImageView) findViewById(R.id.home_dir);
		homeDirButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDirectory(defaultFolder);	
			}
		});
		
		if (selectFilesMode) {
			findViewById(R.id.new_folder).setVisibility(View.GONE);
		} else {
			ImageView newFolderButton = (ImageView) findViewById(R.id.new_folder);
			newFolderButton.setOnClickListener(new FileDialogNewFolderListener(this));
		}
		
		ImageView upDirButton = (ImageView) findViewById(R.id.up_dir);
		upDirButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// At the root, getParentFile is null, so a toast is shown instead of navigating.
				File parent = (new File(currentPath)).getParentFile();
				if (parent != null) {
					showDirectory(parent.getPath());
				} else {
					Toast.makeText(FileDialog.this, getString(R.string.no_parent_folder), Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button selectButton = (Button) findViewById(R.id.select);
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();

				data.putExtra("path", currentPath);
				// Without default-folder mode, the path goes back as a destination with
				// rememberValue set. With it, the preferences path code is used instead.
				if (!useDefaultFolder) {
					data.putExtra("rememberValue", true);
					setResult(AddDownloadView.destinationRequestCode, data);
				} else {
					setResult(PreferenceView.pathRequestCode, data);
				}
				finish();				
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		if (selectFilesMode) {
			findViewById(R.id.select_cancel).setVisibility(View.GONE);
		}

		showDirectory(currentPath);
		
	}
	
	/**
	 * Rebuilds the list for the path: folders first, then in file select mode the filtered files,
	 * all sorted. A ".." entry is put first after sorting so the comparator cannot move it, and it
	 * is left out at the root.
	 */
	protected void showDirectory(String pathAsString) {
		
		File dir = new File(pathAsString);
		directoryAdapter.clear();
		
		File[] subdirs = dir.listFiles();
		if(subdirs != null) {
			for(File subdir : subdirs) {
				if(subdir.isDirectory())
					directoryAdapter.add(subdir);
			}
		}
		
		// In file selection mode the filtered files are listed after the folders
		if (selectFilesMode) {
			// The filter's result may include folders too; they are skipped because the first pass
			// already added them.
			subdirs = dir.listFiles(new FileDialogFilenameFilter(this));
		
			if(subdirs != null) {
				for(File subdir : subdirs) {
					if(subdir.isDirectory() == false)
						directoryAdapter.add(subdir);
				}
			}
		}
		
		directoryAdapter.sort(new FileDialogFileComparator(this));
		
		if(dir.getParentFile() != null)	{
			File parent = new File("..");
			directoryAdapter.insert(parent, 0);
		}

		directoryAdapter.notifyDataSetChanged();
		// currentPath changes only after listing, so Up and Select work from the folder on screen.
		currentPath = pathAsString;
		String parentPath = dir.getParent();
		// The header shows the parent with a trailing slash plus the folder name. For example,
		// /sdcard/Download shows "/sdcard/" and "Download", /sdcard shows "/" and "sdcard", and /
		// shows no parent text and "/".
		if (parentPath != null && !parentPath.endsWith("/")) {
			parentPath += "/";
		}
		((TextView) findViewById(R.id.currentDir)).setText(parentPath);
		String folderPath = parentPath == null ? "/" : dir.getName();
		((TextView) findViewById(R.id.currentFolder)).setText(folderPath);
	}

}
