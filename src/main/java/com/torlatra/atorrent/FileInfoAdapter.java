/*
 * Turns a download's flat file list into an indented tree of directory rows and file rows, keeps
 * the check states consistent, and converts the rows back to a flat stack. populate builds the
 * rows and unchecks any directory that has an unchecked file under it. setItemChecked pushes a
 * toggle down to children and back up to ancestor directories. getView draws names, sizes and
 * indentation: with checkboxes in checkable mode, or with an on-disk missing or ignored status
 * otherwise. buildStack returns the file rows only.
 */
package com.torlatra.atorrent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brute.torrentolite.R;
import com.torlatra.atorrent.utils.ByteSize;
import com.torlatra.bitTorrent.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class FileInfoAdapter extends ArrayAdapter
{	
	final Context context;
	/**
	 * When true, checkboxes are shown and sizes come from the packs. When false, each row shows
	 * its on-disk status instead.
	 */
	final boolean checkable;
	/**
	 * Prepended to each row's path by plain string concatenation to get the on-disk path. No
	 * separator is added.
	 */
	final String basePath;
	
	public FileInfoAdapter(Context context,	int textViewResourceId, ArrayList objects, boolean checkable, String basePath) 
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.checkable = checkable;
		this.basePath = basePath;
	}
	
	/**
	 * One handler is shared by every row's checkbox. It finds the row whose path equals the
	 * checkbox tag by a linear scan, then applies the new state with byInner false so that
	 * ancestors are updated too.
	 */
	View.OnClickListener checkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox check = (CheckBox)v;
			FileInfoPackEx pack = null;
			for (int i = 0; i < getCount(); i++)
			{
				if (((FileInfoPackEx)getItem(i)).getPath().equals(check.getTag()))
				{
					pack = (FileInfoPackEx)getItem(i);
					break;
				}
			}
			if (pack != null) setItemChecked(pack, check.isChecked(), false);
		}
	};	
	
	/**
	 * Rebuilds all rows: one group per distinct parent directory, in sorted order, followed by the
	 * top-level files. rowIndex values increase in the order rows are added.
	 */
	public void populate(DownloadInfo.FileInfoStack fileInfos)
	{
		clear();
		
		// get parent paths
		ArrayList<String> parents = new ArrayList<String>();
		for(int i = 0; i < fileInfos.getPackCount(); i++)
		{
			String parentPath = new File(fileInfos.getPack(i).getPath()).getParent();
			if (parentPath != null && !parents.contains(parentPath))
			{
				parents.add(parentPath);
			}
		}
		// Sorting puts each path before any path that extends it, for example a before a/b. The
		// label loop relies on this.
		Collections.sort(parents);
		
		// The trailing null stands for files that have no parent directory. It makes them the last
		// group, at depth 0 and with no directory row.
		parents.add(null);
		
		int currentIndex = 0;
		
		for(int parentIndex = 0 ; parentIndex < parents.size(); parentIndex++)
		{
			String parent = parents.get(parentIndex);
			
			int depth = 0;
			if (parent != null && !parent.equals(""))
			{
				String directoryLabel = parent;
				// Each earlier parent that is a string prefix of this one adds a depth level and
				// sets the label to the rest of the path after it. Because of the sort, the last
				// match is the longest. Example: with parents a and a/b, a/b gets label b at depth
				// 1. With only a/b/c.txt, the row is labelled a/b at depth 0.
				for (int earlierIndex = 0; earlierIndex < parentIndex; earlierIndex++)
				{
					String earlierParent = parents.get(earlierIndex);
					if (parent.indexOf(earlierParent) == 0)
					{
						directoryLabel = parent.substring(earlierParent.length() + 1);
						depth++;
					}
				}
				FileInfoPackEx directoryPack = new FileInfoPackEx(new DownloadInfo.FileInfoPack(parent, -1, true), directoryLabel, 
						depth, currentIndex);
				add(directoryPack);
				// Files sit one level below their directory's row.
				depth++;
				currentIndex++;
			}	
			
			// Every file is scanned for each parent group. A file joins the group whose path
			// equals its own parent, keeping the stack's order.
			for (int fileIndex = 0; fileIndex < fileInfos.getPackCount(); fileIndex++)
			{
				DownloadInfo.FileInfoPack newPack = new DownloadInfo.FileInfoPack(fileInfos.getPack(fileIndex));
				File file = new File(newPack.getPath());
				
				String parentString = file.getParent();
				
				boolean addItem = false;
				if (parent == null)
				{
					addItem = parentString == null;
				}else
				{
					addItem = parentString != null && parentString.equals(parent);
				}
				
				if (addItem)
				{
					String name = file.getName();
					
					FileInfoPackEx itemToAdd = new FileInfoPackEx(newPack, name, 
							depth, currentIndex);
					
					this.add(itemToAdd);
					currentIndex++;
				}
			}			
		}
		
		// After all rows exist, a directory row is unchecked if any file row whose path starts
		// with the directory's path is unchecked.
		for (int i = 0; i < getCount(); i++)
		{
			if (((FileInfoPackEx)getItem(i)).isDirectory())
			{
				boolean hasUncheckedFile = false;
				for (int check = 0; check < getCount(); check++)
				{
					if (!((FileInfoPackEx)getItem(check)).isChecked() && 
							!((FileInfoPackEx)getItem(check)).isDirectory() && 
							((FileInfoPackEx)getItem(check)).getPath().indexOf(((FileInfoPackEx)getItem(i)).getPath()) == 0)
					{
						hasUncheckedFile = true;
						break;
					}
				}
				
				if (hasUncheckedFile)
				{
					((FileInfoPackEx)getItem(i)).setChecked(false);
				}
			}
		}		
		
		// Final row order is by FileInfoPackComparator row index.
		sort(new FileInfoPackComparator(this));
	}
	
	/**
	 * Sets a row's state and recurses into every row whose parent path equals this directory's
	 * path; those recursive calls pass byInner true and skip the upward pass. On the outer call,
	 * unchecking also unchecks every directory whose path prefixes the row's path. Checking
	 * instead rechecks each such directory whose direct children are all checked.
	 */
	void setItemChecked(FileInfoPackEx pack, boolean checked, boolean byInner)
	{
		pack.setChecked(checked);
		
		if (pack != null && pack.isDirectory())
		{
			for (int i = 0; i < getCount(); i++)
			{
				FileInfoPackEx itemPack = (FileInfoPackEx)getItem(i);
				String parentPath = new File(itemPack.getPath()).getParent();
				if (pack.getPath().equals(parentPath)) 
				{
					setItemChecked(itemPack, checked, true);
				}
			}
		}
		
		if (!byInner)
		{
			if (!checked)
			{
				for (int i = 0; i < getCount(); i++)
				{
					FileInfoPackEx itemPack = (FileInfoPackEx)getItem(i);
					if (itemPack.isDirectory() && pack.getPath().indexOf(itemPack.getPath()) == 0)
					{
						itemPack.setChecked(false);
					}
				}
			}else
			{
				for (int i = 0; i < getCount(); i++)
				{
					FileInfoPackEx itemPack = (FileInfoPackEx)getItem(i);
					if (itemPack.isDirectory() && pack.getPath().indexOf(itemPack.getPath()) == 0)
					{
						boolean allChildrenChecked = true;
						for (int check = 0; check < getCount(); check++)
						{
							String parentPath = new File(((FileInfoPackEx)getItem(check)).getPath()).getParent();
							
							if (parentPath != null && parentPath.equals(itemPack.getPath()) && 
									!((FileInfoPackEx)getItem(check)).isChecked())
							{
								allChildrenChecked = false;
								break;
							}
						}
				
						if (allChildrenChecked)
						{
							itemPack.setChecked(true);
						}
					}
				}
			}
		}		
		// This runs on every call, recursive ones included, so observers are notified once per
		// touched row.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FileInfoPackEx fileInfo = (FileInfoPackEx)getItem(position);
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.file_info_item, null);
		}
		
		if (fileInfo != null)
		{
			TextView nameView = (TextView) convertView.findViewById(R.id.filename);
			nameView.setText(fileInfo.label);
			nameView.setTypeface(fileInfo.isDirectory() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

			// In view mode, unchecked file names are greyed. Directory names keep their colour.
			if (!checkable)
			{
				if (!fileInfo.isChecked())
				{
					if (!fileInfo.isDirectory())
					{
						nameView.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_dark));
					}
				}
			}
			
			// Row paths are relative. With basePath added, the row is checked for existence on
			// disk.
			String path = basePath + fileInfo.getPath();
			
			TextView sizeView = (TextView) convertView.findViewById(R.id.size);
			boolean isRealFile = false;
			File file = new File(path);
			if (file.isFile() || file.isDirectory())
			{
				isRealFile = true;
			}
			
			// In checkable mode the size comes from the pack, whatever is on disk. Directory rows
			// hide it.
			if (checkable)
			{
				if (fileInfo.isDirectory())
				{
					sizeView.setVisibility(View.INVISIBLE);
				}else
				{
					sizeView.setVisibility(View.VISIBLE);
					sizeView.setText(ByteSize.of(fileInfo.getSize(), 3).format());
				}
			}else
			{
				// In view mode, an entry that exists shows its size, with directories hiding it.
				// An absent checked entry reads missing, and an absent unchecked one reads
				// ignored.
				if (isRealFile)
				{
					sizeView.setVisibility(fileInfo.isDirectory() ? View.INVISIBLE : View.VISIBLE);
					sizeView.setText(
							isRealFile ? ByteSize.of(fileInfo.getSize(), 3).format() : context.getString(R.string.missing)
					);
				}else if (fileInfo.isChecked())
				{
					sizeView.setText(context.getString(R.string.missing));
					sizeView.setVisibility(View.VISIBLE);
					sizeView.setTextColor(Color.RED);
				}else
				{
					sizeView.setText(context.getString(R.string.ignored));
					sizeView.setVisibility(View.VISIBLE);
				}
				
				// A missing checked file keeps its red.
				if (isRealFile || !fileInfo.isChecked())
					sizeView.setTextColor(context.getResources().getColor(fileInfo.isChecked() 
							? android.R.color.secondary_text_dark : 
								android.R.color.tertiary_text_dark)
					);
			}
			
			// The indent is depth times one third of the ic_menu_exit icon's width. For example, a
			// 48 px icon gives 16 px per level, so depth 2 indents 32 px.
			int iconWidth = convertView.getResources().getDrawable(R.drawable.ic_menu_exit).
					getIntrinsicWidth() / 3;
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(fileInfo.depth * iconWidth, iconWidth);	
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.space);
			layout.setLayoutParams(spaceParams);
			
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
			checkBox.setChecked(fileInfo.isChecked());
			// The path tag lets checkListener find this row's item later, because the view may
			// have been recycled from another position.
			checkBox.setTag(fileInfo.getPath());
			checkBox.setOnClickListener(checkListener);
		}
		
		return convertView;
	}
	
	/**
	 * Returns only the file rows, in current list order; directory rows are dropped. The first
	 * pass counts the files to size the stack and the second pass fills it.
	 */
	public DownloadInfo.FileInfoStack buildStack()
	{
		int realCount = 0;
		for (int i = 0; i < getCount(); i++)
		{
			if (!((FileInfoPackEx)getItem(i)).isDirectory()) realCount++;
		}
		DownloadInfo.FileInfoStack realStack = new DownloadInfo.FileInfoStack(realCount);
		
		int realIndex = 0;
		for (int i = 0; i < getCount(); i++)
		{
			FileInfoPackEx listItem = (FileInfoPackEx)getItem(i);
			if (!listItem.isDirectory())
			{
				realStack.setPack(realIndex, new DownloadInfo.FileInfoPack(listItem));
				realIndex++;
			}
		}
		
		return realStack;
	}
}
