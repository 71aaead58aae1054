package syvara.tool;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Restricts the features read to an m/z and retention time window and, optionally, to sources
 * whose name contains a filter text, for troubleshooting peak locations.
 */
public class Troubleshooter {

	private int mStart;
	private int mEnd;
	private int rtStart;
	private int rtEnd;
	private String filterSourceName;

	public Troubleshooter(int mStart, int mEnd, int rtStart, int rtEnd, String filterSourceName) {
		this.mStart = mStart;
		this.mEnd = mEnd;
		this.rtStart = rtStart;
		this.rtEnd = rtEnd;
		this.filterSourceName = filterSourceName;
	}

	/**
	 * True when the feature's m/z and rt lie in the windows (bounds included) and, when a source
	 * filter is given, its source name contains it.
	 */
	public boolean select(AnnotatedFeatureCoordinate feature) {
		if (feature.mz < mStart || feature.mz > mEnd || feature.rt < rtStart || feature.rt > rtEnd) {
			return false;
		}
		return filterSourceName == null || filterSourceName.length() == 0
				|| (feature.sourceName != null && feature.sourceName.contains(filterSourceName));
	}
}
