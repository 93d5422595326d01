package com.ge.dig.sws.grid.core;

public interface BootRestartWorkflowTask {

	public static interface BootRestartWorkflowTaskCompleted {

		/*
		 * Called when the task is completed
		 */
		public void taskComplete();
	}

	/**
	 * Completion is reported through the callback rather than by returning.
	 */
	void performTask(BootRestartWorkflowTaskCompleted completed);
}
