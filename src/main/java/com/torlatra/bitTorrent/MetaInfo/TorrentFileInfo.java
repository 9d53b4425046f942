/*
 * Describes one file of a torrent, built either from a single-file info dictionary carrying "name"
 * or from a files-list entry carrying "path", and keeps a selected flag that TorrentMetaInfo reads
 * and writes.
 */
package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BEncodingValue;

import java.util.List;
import java.util.Map;

public class TorrentFileInfo {
	String prefix = "";
	private final long length;
	private final String md5sum;
	private final String fullPath;
	private final String fileName;
	private final String[] dirs;
	/**
	 * Starts true, so every file counts as selected until a selection is applied.
	 */
	boolean selected = true;

	public TorrentFileInfo(Map<String, BEncodingValue> value)
			throws BEncodingException {
		// A missing "length" key makes get return null and throws NullPointerException.
		length = value.get("length").getLong();
		if (value.containsKey("md5sum")) {
			md5sum = value.get("md5sum").getString();
		} else {
			md5sum = null;
		}
		if (value.containsKey("name")) {
			fileName = fullPath = value.get("name").getString();
			dirs = null;
		} else {
			// All path elements but the last are directories: ["a", "b", "c.txt"] gives dirs {a,
			// b}, fileName "c.txt" and fullPath "a/b/c.txt"; the list needs at least one element.
			List<BEncodingValue> path = value.get("path").getList();
			if (path.size() != 1) {
				dirs = new String[path.size() - 1];
				String fullPathTemp = "";
				for (int i = 0; i < dirs.length; ++i) {
					dirs[i] = path.get(i).getString();
					fullPathTemp += path.get(i).getString() + "/";
				}
				fileName = path.get(path.size() - 1).getString();
				fullPath = fullPathTemp + fileName;
			} else {
				fullPath = path.get(0).getString();
				fileName = fullPath;
				dirs = null;
			}
		}
	}

	public int getDirCount() {
		return dirs == null ? 0 : dirs.length;
	}

	public String getDir(int index) {
		return dirs[index];
	}

	public long getLength() {
		return length;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getDirPath() {
		// Gives "" with no directories, otherwise each name followed by "/", as in "a/b/".
		String path = "";
		for (int i = 0; i < getDirCount(); i++)
			path += getDir(i) + "/";
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDisplayPath() {
		return fullPath;
	}

}
