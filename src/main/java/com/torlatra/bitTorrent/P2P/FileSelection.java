package com.torlatra.bitTorrent.P2P;

/**
 * Fixed-size set of selection bits, one per file (or piece). encode() gives one character per
 * bit, '1' for selected and '0' for skipped, and the (String, int) constructor reads that back.
 */
public class FileSelection {
	private final boolean[] selected;

	public FileSelection(int count) {
		selected = new boolean[count];
	}

	/**
	 * Positions past the end of the text stay unselected; characters past count are ignored.
	 */
	public FileSelection(String encoded, int count) {
		this(count);
		for (int i = 0; i < count && i < encoded.length(); i++)
			selected[i] = encoded.charAt(i) == '1';
	}

	public void setSelected(int index, boolean value) {
		selected[index] = value;
	}

	public boolean get(int index) {
		return selected[index];
	}

	public String encode() {
		StringBuilder result = new StringBuilder(selected.length);
		for (boolean value : selected)
			result.append(value ? '1' : '0');
		return result.toString();
	}
}
