package syvara.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;

/**
 * Keeps, per (MS/MS source, MS source) pair, the delta rt values of the initial, current and
 * discovered matches with their MS1 rt. Initial deltas are ms2.rt - ms1.rt; current and
 * discovered deltas are taken after the shift: ms2.rt - shift - ms1.rt.
 */
public class MatchMap {

	/** Per pair: the lists of rows {ms1.rt, delta} (current rows: {ms1.rt, delta, shift}). */
	private static class PairMatches {
		List<double[]> initial = new ArrayList<double[]>();
		List<double[]> current = new ArrayList<double[]>();
		List<double[]> discovered = new ArrayList<double[]>();
	}

	private Map<String, PairMatches> pairs = new LinkedHashMap<String, PairMatches>();

	private PairMatches getPair(String ms2Source, String msSource, boolean create) {
		String key = ms2Source + "\t" + msSource;
		PairMatches pair = pairs.get(key);
		if (pair == null && create) {
			pair = new PairMatches();
			pairs.put(key, pair);
		}
		return pair;
	}

	/** Records a candidate: in the initial list when initial, in the current (and discovered) lists when current. */
	void add(MatcherThread.Match match) {
		PairMatches pair = getPair(match.ms2.sourceName, match.ms1.sourceName, true);
		if (match.initial) {
			pair.initial.add(new double[] {match.ms1.rt, match.deltaRt});
		}
		if (match.current) {
			pair.current.add(new double[] {match.ms1.rt, match.deltaRt - match.shift, match.shift});
			if (!match.initial) {
				pair.discovered.add(new double[] {match.ms1.rt, match.deltaRt - match.shift});
			}
		}
	}

	private static List<String> toLines(List<double[]> rows, boolean withRt) {
		List<String> out = new ArrayList<String>();
		for (double[] row : rows) {
			out.add(withRt ? row[0] + " " + row[1] : String.valueOf(row[1]));
		}
		return out;
	}

	/**
	 * The initial deltas of the pair, one per line: "ms1.rt delta" when withRt, else the delta.
	 */
	public List<String> getDeltaRtInitialListMs2xMs1(String ms2Source, String msSource, boolean withRt) {
		PairMatches pair = getPair(ms2Source, msSource, false);
		return toLines(pair == null ? new ArrayList<double[]>() : pair.initial, withRt);
	}

	/** The current (shifted) deltas of the pair, lines as in getDeltaRtInitialListMs2xMs1. */
	public List<String> getDeltaRtCurrentListMs2xMs1(String ms2Source, String msSource, boolean withRt) {
		PairMatches pair = getPair(ms2Source, msSource, false);
		return toLines(pair == null ? new ArrayList<double[]>() : pair.current, withRt);
	}

	/** The discovered (shifted) deltas of the pair, lines as in getDeltaRtInitialListMs2xMs1. */
	public List<String> getDeltaRtDiscoveredListMs2xMs1(String ms2Source, String msSource, boolean withRt) {
		PairMatches pair = getPair(ms2Source, msSource, false);
		return toLines(pair == null ? new ArrayList<double[]>() : pair.discovered, withRt);
	}

	/** The initial deltas of the MS/MS source against each of the MS sources, in that order. */
	public List<String> getDeltaRtInitialList(String ms2Source, List<String> msSources, boolean withRt) {
		List<String> out = new ArrayList<String>();
		for (String msSource : msSources) {
			out.addAll(getDeltaRtInitialListMs2xMs1(ms2Source, msSource, withRt));
		}
		return out;
	}

	/** The current deltas of the MS/MS source against each of the MS sources, in that order. */
	public List<String> getDeltaRtCurrentList(String ms2Source, List<String> msSources, boolean withRt) {
		List<String> out = new ArrayList<String>();
		for (String msSource : msSources) {
			out.addAll(getDeltaRtCurrentListMs2xMs1(ms2Source, msSource, withRt));
		}
		return out;
	}

	/**
	 * For each unmatched annotated MS/MS peak of the source: "ppm mz" (MS/MS m/z) of the MS1 peak
	 * nearest in m/z with the same charge, from an allowed source and within
	 * +-rtShiftDetectionWindow in rt; peaks without such an MS1 peak are left out.
	 */
	public List<String> getDeltaPpmList(PeaksAndPeptidesMatcher matcher, String ms2Source, SyvaRaInput.MatchTable matchTable, int rtShiftDetectionWindow) {
		List<String> out = new ArrayList<String>();
		for (AnnotatedFeatureCoordinate ms2 : matcher.getUnmatchedMs2Peaks()) {
			if (!ms2.sourceName.equals(ms2Source) || ms2.getAnnotations().isEmpty()) {
				continue;
			}
			Double nearest = null;
			for (AnnotatedFeatureCoordinate ms1 : matcher.getMsPeaks()) {
				if (ms1.getChargeState() == ms2.getChargeState() && Math.abs(ms2.rt - ms1.rt) <= rtShiftDetectionWindow
						&& PeaksAndPeptidesMatcher.isAllowedPair(matchTable, ms1.sourceName, ms2Source)) {
					double ppm = (ms2.mz - ms1.mz) / ms1.mz * 1e6;
					if (nearest == null || Math.abs(ppm) < Math.abs(nearest)) {
						nearest = ppm;
					}
				}
			}
			if (nearest != null) {
				out.add(nearest + " " + ms2.mz);
			}
		}
		return out;
	}

	/**
	 * One line per source pair: the numbers of initial, current and discovered matches and the
	 * median and mean rt shift (seconds) of the current matches.
	 */
	public String getStatsString() {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, PairMatches> entry : pairs.entrySet()) {
			PairMatches pair = entry.getValue();
			List<Double> shifts = new ArrayList<Double>();
			double sum = 0;
			for (double[] row : pair.current) {
				shifts.add(row[2]);
				sum += row[2];
			}
			String[] sources = entry.getKey().split("\t");
			out.append("MS/MS ").append(sources[0]).append(" x MS ").append(sources[1])
					.append(": initial matches ").append(pair.initial.size())
					.append(", current matches ").append(pair.current.size())
					.append(", discovered matches ").append(pair.discovered.size())
					.append(String.format(Locale.ROOT, ", median rt shift %.2f s, mean rt shift %.2f s\n",
							MatcherThread.median(shifts), shifts.isEmpty() ? 0 : sum / shifts.size()));
		}
		return out.toString();
	}
}
