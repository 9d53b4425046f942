package com.torlatra.atorrent;

import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;

/**
 * Copies path, size and selection from the base pack, and adds the file index, priority and a tag.
 */
class FileInfoPackEx extends FileInfoPack {
	int fileIndex;
	int priority;
	String tag;
	FileInfoPackEx(FileInfoPack base, String tag, int fileIndex, int priority) {
		super(base.getPath(), base.getSize(), base.isSelected());
		this.fileIndex = fileIndex;
		this.priority = priority;
		this.tag = tag;
	}

	boolean isChecked() {
		return isSelected();
	}

	void setChecked(boolean checked) {
		setSelected(checked);
	}

	/**
	 * Directory rows are the packs made with size -1.
	 */
	boolean isDirectory() {
		return isSizeUnknown();
	}

}
