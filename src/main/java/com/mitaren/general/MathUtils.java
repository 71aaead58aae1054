package com.mitaren.general;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * Statistical helper methods.
 */
public class MathUtils {

	/**
	 * Correlation coefficient of two equally long series.
	 * @param pearson true for Pearson's correlation, false for Spearman's rank correlation
	 */
	public static double getCorrelation(double[] x, double[] y, boolean pearson) {
		if (pearson) {
			return new PearsonsCorrelation().correlation(x, y);
		}
		return new SpearmansCorrelation().correlation(x, y);
	}
}
