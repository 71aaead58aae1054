package syvara.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Matches the MS1 peaks of one source against the hashed MS/MS peaks: finds the candidates
 * (allowed MS/MS source, equal charge, |ppm| within tolerance), the initial matches, the RT shift
 * of each MS1 peak, and the current (final) matches; each MS1 peak gets the Ppids of its current
 * matches, the closest (primary) first.
 * <p>
 * Bucket sizes of the MS/MS hash map (chosen by the caller, see PeaksAndPeptidesMatcher): the rt
 * bucket is 2 x rtTol wide, because a shift is the median of initial deltas (each within
 * +-rtTol), so a current match lies within 2 x rtTol of the MS1 rt; the m/z bucket is the ppm
 * tolerance at the highest m/z. Candidates are searched in the neighbour buckets (distance 1).
 */
public class MatcherThread implements Runnable {

	private List<AnnotatedFeatureCoordinate> msPeaks;
	private Map<String, List<AnnotatedFeatureCoordinate>> ms2HashMap;
	private Set<String> allowedMs2Sources;
	private double rtBucket;
	private double mzBucket;
	private int rtTol;
	private double mzTolPpm;
	private int rtShiftDetectionWindow;
	private List<Match> candidates = new ArrayList<Match>();
	private List<Match> matches = new ArrayList<Match>();

	/**
	 * @param msPeaks the MS1 peaks of one source
	 * @param ms2HashMap the MS/MS peaks hashed with getPeaksHashMap(peaks, rtBucket, mzBucket)
	 * @param allowedMs2Sources the MS/MS sources that this MS1 source may be matched to
	 */
	public MatcherThread(List<AnnotatedFeatureCoordinate> msPeaks, Map<String, List<AnnotatedFeatureCoordinate>> ms2HashMap,
			Set<String> allowedMs2Sources, double rtBucket, double mzBucket, int rtTol, double mzTolPpm, int rtShiftDetectionWindow) {
		this.msPeaks = msPeaks;
		this.ms2HashMap = ms2HashMap;
		this.allowedMs2Sources = allowedMs2Sources;
		this.rtBucket = rtBucket;
		this.mzBucket = mzBucket;
		this.rtTol = rtTol;
		this.mzTolPpm = mzTolPpm;
		this.rtShiftDetectionWindow = rtShiftDetectionWindow;
	}

	/** A candidate pair of an MS1 peak and an MS/MS peak. */
	public static class Match {
		public AnnotatedFeatureCoordinate ms1;
		public AnnotatedFeatureCoordinate ms2;
		/** ms2.rt - ms1.rt */
		public double deltaRt;
		/** (ms2.mz - ms1.mz) / ms1.mz in ppm */
		public double ppm;
		/** The RT shift of the MS1 peak towards the MS/MS source of ms2. */
		public double shift;
		public boolean initial;
		public boolean current;
		public boolean primary;
	}

	/**
	 * Finds the candidates, their initial/current status and shift, and annotates the MS1 peaks.
	 */
	public void run() {
		// candidates and the initial matches per MS/MS source (rows {ms1.rt, deltaRt})
		Map<AnnotatedFeatureCoordinate, List<Match>> perPeak = new HashMap<AnnotatedFeatureCoordinate, List<Match>>();
		Map<String, List<double[]>> initialBySource = new HashMap<String, List<double[]>>();
		for (AnnotatedFeatureCoordinate ms1 : msPeaks) {
			List<Match> peakCandidates = new ArrayList<Match>();
			for (String id : getBucketIdsList(getHashValue(ms1.rt, ms1.mz, rtBucket, mzBucket), 1)) {
				List<AnnotatedFeatureCoordinate> bucket = ms2HashMap.get(id);
				if (bucket == null) {
					continue;
				}
				for (AnnotatedFeatureCoordinate ms2 : bucket) {
					if (!allowedMs2Sources.contains(ms2.sourceName) || ms2.getChargeState() != ms1.getChargeState()) {
						continue;
					}
					double ppm = (ms2.mz - ms1.mz) / ms1.mz * 1e6;
					double deltaRt = ms2.rt - ms1.rt;
					if (Math.abs(ppm) > mzTolPpm || Math.abs(deltaRt) > 2 * rtTol) {
						continue;
					}
					Match match = new Match();
					match.ms1 = ms1;
					match.ms2 = ms2;
					match.ppm = ppm;
					match.deltaRt = deltaRt;
					match.initial = Math.abs(deltaRt) <= rtTol;
					if (match.initial) {
						List<double[]> initial = initialBySource.get(ms2.sourceName);
						if (initial == null) {
							initial = new ArrayList<double[]>();
							initialBySource.put(ms2.sourceName, initial);
						}
						initial.add(new double[] {ms1.rt, deltaRt});
					}
					peakCandidates.add(match);
				}
			}
			if (peakCandidates.size() > 0) {
				perPeak.put(ms1, peakCandidates);
			}
		}
		Map<String, double[][]> sortedInitial = new HashMap<String, double[][]>();
		for (Map.Entry<String, List<double[]>> entry : initialBySource.entrySet()) {
			double[][] rows = entry.getValue().toArray(new double[0][]);
			Arrays.sort(rows, Comparator.comparingDouble(row -> row[0]));
			sortedInitial.put(entry.getKey(), rows);
		}

		for (AnnotatedFeatureCoordinate ms1 : msPeaks) {
			List<Match> peakCandidates = perPeak.get(ms1);
			if (peakCandidates == null) {
				continue;
			}
			Map<String, Double> shifts = new HashMap<String, Double>();
			List<Match> current = new ArrayList<Match>();
			for (Match match : peakCandidates) {
				Double shift = shifts.get(match.ms2.sourceName);
				if (shift == null) {
					shift = getMedianDelta(sortedInitial.get(match.ms2.sourceName), ms1.rt);
					shifts.put(match.ms2.sourceName, shift);
				}
				match.shift = shift;
				match.current = Math.abs(match.deltaRt - shift) <= rtTol;
				if (match.current) {
					current.add(match);
				}
			}
			// closest in shifted rt first, then in m/z
			Collections.sort(current, Comparator.comparingDouble((Match m) -> Math.abs(m.deltaRt - m.shift))
					.thenComparingDouble(m -> Math.abs(m.ppm)));
			for (Match match : current) {
				match.primary = match == current.get(0);
				ms1.addParsedAnnotations(match.ms2.getAnnotations(), match.ms2, true);
			}
			candidates.addAll(peakCandidates);
			matches.addAll(current);
		}
	}

	/**
	 * The median delta of the rows (sorted by MS1 rt) whose MS1 rt is within
	 * +-rtShiftDetectionWindow of rt; 0 when there are none.
	 */
	private double getMedianDelta(double[][] rows, double rt) {
		if (rows == null) {
			return 0;
		}
		// first row at or after rt - window
		int low = 0, high = rows.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (rows[mid][0] < rt - rtShiftDetectionWindow) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		List<Double> deltas = new ArrayList<Double>();
		for (int i = low; i < rows.length && rows[i][0] <= rt + rtShiftDetectionWindow; i++) {
			deltas.add(rows[i][1]);
		}
		return median(deltas);
	}

	/** The median of the values (mean of the two middle ones for an even count), 0 when empty. */
	static double median(List<Double> values) {
		if (values.isEmpty()) {
			return 0;
		}
		List<Double> sorted = new ArrayList<Double>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
	}

	/** @return every candidate found by run() (initial, current or neither) */
	public List<Match> getCandidates() {
		return candidates;
	}

	/** @return the current matches, per MS1 peak (in input order) the closest (primary) first */
	public List<Match> getMatches() {
		return matches;
	}

	/**
	 * The id of the hash bucket holding (rt, mz): "rtIndex_mzIndex" with rtIndex = (int)(rt/rtTol)
	 * and mzIndex = (int)(mz/mzTol).
	 */
	public static String getHashValue(double rt, double mz, double rtTol, double mzTol) {
		return (int) (rt / rtTol) + "_" + (int) (mz / mzTol);
	}

	/**
	 * The ids of all buckets at most distance away in rt and in m/z from the bucket id, the id
	 * itself included.
	 */
	public static List<String> getBucketIdsList(String id, int distance) {
		String[] indexes = id.split("_");
		int rtIndex = Integer.parseInt(indexes[0]);
		int mzIndex = Integer.parseInt(indexes[1]);
		List<String> out = new ArrayList<String>();
		for (int i = rtIndex - distance; i <= rtIndex + distance; i++) {
			for (int j = mzIndex - distance; j <= mzIndex + distance; j++) {
				out.add(i + "_" + j);
			}
		}
		return out;
	}

	/** The peaks grouped by the id of their hash bucket (see getHashValue). */
	public static Map<String, List<AnnotatedFeatureCoordinate>> getPeaksHashMap(List<AnnotatedFeatureCoordinate> peaks, double rtTol, double mzTol) {
		Map<String, List<AnnotatedFeatureCoordinate>> out = new HashMap<String, List<AnnotatedFeatureCoordinate>>();
		for (AnnotatedFeatureCoordinate peak : peaks) {
			String id = getHashValue(peak.rt, peak.mz, rtTol, mzTol);
			List<AnnotatedFeatureCoordinate> bucket = out.get(id);
			if (bucket == null) {
				bucket = new ArrayList<AnnotatedFeatureCoordinate>();
				out.put(id, bucket);
			}
			bucket.add(peak);
		}
		return out;
	}
}
