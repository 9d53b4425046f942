package com.torlatra.atorrent;

class PerformClickRunnable implements Runnable {
	final AutoSelectTask task;
	PerformClickRunnable(AutoSelectTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		// Relies on indexToSelect still naming an existing child view when this runs.
		task.activity.listView.performItemClick(
				task.activity.listView.getChildAt(task.activity.indexToSelect),
				task.activity.indexToSelect,
				task.activity.listView.getChildAt(task.activity.indexToSelect).getId());
	}
}
