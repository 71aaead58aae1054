package com.mitaren.general;

import java.util.List;

/**
 * Runs one {@link RWrapper#plot} as a task (e.g. on a {@link MultiThreadJob}) and keeps its outcome.
 */
public class RWrapperThread implements Runnable {

	private RWrapper wrapper;
	private List<RWrapper.RSeries> series;
	private String title;
	private String xLabel;
	private String yLabel;
	private String generatedPlotFile;
	private String error;

	public RWrapperThread(RWrapper wrapper, List<RWrapper.RSeries> series, String title, String xLabel, String yLabel) {
		this.wrapper = wrapper;
		this.series = series;
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
	}

	/** Draws the plot; a failure is kept (see {@link #getError()}), not thrown. */
	public void run() {
		try {
			generatedPlotFile = wrapper.plot(series, title, xLabel, yLabel);
		} catch (Throwable e) {
			// R's output is in the message; an exception without message gives its stack trace
			error = e.getMessage() != null ? e.getMessage() : Utils.getStackTraceString(e);
		}
	}

	/** True when the plot was drawn. */
	public boolean succeeded() {
		return generatedPlotFile != null;
	}

	/** The path of the PNG, or null when the plot failed or has not run. */
	public String getGeneratedPlotFile() {
		return generatedPlotFile;
	}

	/** The error message of a failed plot, or null. */
	public String getError() {
		return error;
	}
}
