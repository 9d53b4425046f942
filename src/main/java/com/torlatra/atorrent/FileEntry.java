package com.torlatra.atorrent;

/**
 * One row of the files tab: the file's name and whether it is downloaded (1) or skipped (0).
 */
class FileEntry {
	String name;
	int selected;

	FileEntry(String name, int selected) {
		this.name = name;
		this.selected = selected;
	}
}
