package com.torlatra.atorrent;

class PerformClickRunnable implements Runnable {
	final AutoSelectTask task;
	PerformClickRunnable(AutoSelectTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		// Relies on sortOrder still naming an existing child view when this runs.
		task.activity.listView.performItemClick(
				task.activity.listView.getChildAt(task.activity.sortOrder),
				task.activity.sortOrder,
				task.activity.listView.getChildAt(task.activity.sortOrder).getId());
	}
}
