/*
 * Shows the files of one torrent as list rows, each with a name, a size or progress line, and
 * either a download checkbox or a finished mark. Rows are FileEntry items built in pack order from
 * the DownloadInfo file stack, so a row's position doubles as the file's index into DownloadInfo.
 * setDownloadInfo swaps in fresh status and fills the rows only when the list is empty. getView
 * reads completion, size and progress from the current DownloadInfo each time a row is drawn.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

import java.util.List;

public class FileListAdapter extends ArrayAdapter
	{
		DownloadInfo downloadInfo;
		final Context context;

		public FileListAdapter(Context context, int resource, int textViewResourceId, List objects, DownloadInfo downloadInfo)
		{
			super(context, resource, textViewResourceId, objects);
			this.downloadInfo = downloadInfo;
			this.context = context;
		}
		
		public void addFiles(FileInfoStack fis)
		{
			if (fis == null)
			{
				return;
			}
			
			for (int i = 0; i < fis.getPackCount(); ++i)
			{
				FileInfoPack pack = fis.getPack(i);
				// Only the last path segment is shown; a pack path "album/cd1/track.mp3" becomes
				// the row name "track.mp3".
				String []pathParts = pack.getPath().split("/");
				this.add(new FileEntry(pathParts[pathParts.length - 1], pack.isSelected() ? 1 : 0));				
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			// Recycled rows keep their old state, which is why visibility, check state, colour and
			// text are all set again on every call.
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.file_tab_info_item, null);
			}
			
			TextView filePathTView = (TextView) row.findViewById(R.id.filePath);
			TextView sizeInfoTView = (TextView) row.findViewById(R.id.sizeInfo);
			CheckBox downloadCBox = (CheckBox) row.findViewById(R.id.downloadCheckBox);
			ImageView downloadedImg = (ImageView) row.findViewById(R.id.fileDownloaded);
			
			if (MainView.themeMode == 1)
			{
				downloadedImg.setImageResource(R.drawable.torrent_state_finished_dark);
			}
			
			// Finished files hide the checkbox. Others get a fresh FileCheckListener bound to this
			// position, because a recycled checkbox may still carry the listener of an earlier
			// row.
			if (isDownloaded(position))
			{
				downloadCBox.setVisibility(View.INVISIBLE);
				downloadedImg.setVisibility(View.VISIBLE);
			}
			else
			{
				downloadCBox.setOnClickListener(new FileCheckListener(this, position));
				
				downloadCBox.setVisibility(View.VISIBLE);
				downloadedImg.setVisibility(View.INVISIBLE);
				
				if (((FileEntry) getItem(position)).selected != 0)
					downloadCBox.setChecked(true);
				else
					downloadCBox.setChecked(false);
			}

			
			filePathTView.setText(((FileEntry) getItem(position)).name);
			
			// Selected or finished files take the theme's main text colour, with black as
			// fallback, and other files are grey. The theme colour is applied only while
			// DownloadDetailsActivity.instance is set.
			if ((((FileEntry) getItem(position)).selected != 0) || isDownloaded(position))
			{
				if(DownloadDetailsActivity.instance!=null){
					TypedArray a = DownloadDetailsActivity.instance.getTheme().obtainStyledAttributes(new int[]{R.attr.main_text_color});
					filePathTView.setTextColor(a.getColor(0, Color.BLACK));
					a.recycle();
				}
			}
			else
			{
				filePathTView.setTextColor(Color.GRAY);
			}

			
			sizeInfoTView.setText(getSizeInfo(position, ((FileEntry) getItem(position)).selected));
			
			return row;
		}
		
		private String getSizeInfo(int position, int selStatus)
		{
			// An unselected file shows its full size when already complete and "skip" otherwise; a
			// selected file shows its progress.
			if (selStatus == 0) // File is not downloading.
			{
				return isDownloaded(position) == true ? downloadInfo.formatFileSize(position) : "skip"; 
			}
			else
			{
				return downloadInfo.formatFileProgress(position);
			}
		}
		
		public void setDownloadInfo(DownloadInfo downloadInfo)
		{
			this.downloadInfo = downloadInfo;
			
			// Rows are added only on the first call. Later updates keep the existing FileEntry
			// selection values and just redraw.
			if (this.getCount() == 0)
			{
				this.addFiles(downloadInfo.getFiles());
			}
			
			this.notifyDataSetChanged();
		}
		
		
		public String getFilePath(int position)
		{
			// The root path and the pack path are joined with no separator added between them.
			return downloadInfo.getRootPath() + downloadInfo.getFiles().getPack(position).getPath();
		}
		
		public boolean isDownloaded(int position)
		{
			return downloadInfo.isFileComplete(position);
		}
		
	}
