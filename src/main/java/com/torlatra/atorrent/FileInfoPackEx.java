package com.torlatra.atorrent;

import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;

/**
 * Copies path, size and selection from the base pack, and adds the depth, row index and a label.
 */
class FileInfoPackEx extends FileInfoPack {
	int depth;
	int rowIndex;
	String label;
	FileInfoPackEx(FileInfoPack base, String label, int depth, int rowIndex) {
		super(base.getPath(), base.getSize(), base.isSelected());
		this.depth = depth;
		this.rowIndex = rowIndex;
		this.label = label;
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
