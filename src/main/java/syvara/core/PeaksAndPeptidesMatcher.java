package syvara.core;

import com.mitaren.general.MultiThreadJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.io.InputUtils;
import syvara.io.SyvaRaInput;

/**
 * Matches MS1 peaks with identified MS/MS peaks by m/z (ppm), charge and retention time with RT
 * shift correction (one MatcherThread per MS1 source), and counts the results.
 */
public class PeaksAndPeptidesMatcher {

	private List<AnnotatedFeatureCoordinate> msPeaks;
	private List<AnnotatedFeatureCoordinate> ms2Peaks;
	private MatchMap matchMap = new MatchMap();
	/** The current matches per MS1 peak, the primary first, then by closeness. */
	private Map<AnnotatedFeatureCoordinate, List<MatcherThread.Match>> matches = new IdentityHashMap<AnnotatedFeatureCoordinate, List<MatcherThread.Match>>();

	public PeaksAndPeptidesMatcher(List<AnnotatedFeatureCoordinate> msPeaks, List<AnnotatedFeatureCoordinate> ms2Peaks) {
		this.msPeaks = msPeaks;
		this.ms2Peaks = ms2Peaks;
	}

	/**
	 * Matches every MS1 peak with the MS/MS peaks: a candidate is an allowed source pair (see
	 * isAllowedPair) with equal charge and |ppm| <= mzTolPpm; initial matches have
	 * |ms2.rt - ms1.rt| <= rtTol; the shift of an MS1 peak towards an MS/MS source is the median
	 * delta rt of the initial matches of that source pair whose MS1 rt lies within
	 * +-rtShiftDetectionWindow of its rt (0 if none); current matches have
	 * |ms2.rt - shift - ms1.rt| <= rtTol. Matched peaks get matched = true, MS1 peaks the Ppids
	 * of their matched MS/MS peaks, closest match first (one Ppid per peptide sequence).
	 *
	 * @param rtTol retention time tolerance in seconds
	 * @param mzTolPpm m/z tolerance in ppm
	 * @param rtShiftDetectionWindow half width in seconds of the rt window for the shift
	 * @return all MS1 peaks given
	 */
	public List<AnnotatedFeatureCoordinate> process(int rtTol, double mzTolPpm, int rtShiftDetectionWindow, SyvaRaInput.MatchTable matchTable) throws Exception {
		// buckets: 2 x rtTol covers a shift of up to rtTol (see MatcherThread); the ppm tolerance
		// at the highest m/z covers every m/z difference allowed
		double maxMz = 0;
		for (AnnotatedFeatureCoordinate peak : msPeaks) {
			maxMz = Math.max(maxMz, peak.mz);
		}
		double rtBucket = Math.max(2.0 * rtTol, 1);
		double mzBucket = Math.max(maxMz * mzTolPpm / 1e6, 1e-3);
		Map<String, List<AnnotatedFeatureCoordinate>> ms2HashMap = MatcherThread.getPeaksHashMap(ms2Peaks, rtBucket, mzBucket);

		// the source pairs are decided here, as MatchTable's cache is not thread safe
		MultiThreadJob job = new MultiThreadJob();
		for (String msSource : getMsSources()) {
			Set<String> allowed = new HashSet<String>();
			for (String ms2Source : getMsmsSources()) {
				if (isAllowedPair(matchTable, msSource, ms2Source)) {
					allowed.add(ms2Source);
				}
			}
			List<AnnotatedFeatureCoordinate> sourcePeaks = new ArrayList<AnnotatedFeatureCoordinate>();
			for (AnnotatedFeatureCoordinate peak : msPeaks) {
				if (peak.sourceName.equals(msSource)) {
					sourcePeaks.add(peak);
				}
			}
			job.submitTask(new MatcherThread(sourcePeaks, ms2HashMap, allowed, rtBucket, mzBucket, rtTol, mzTolPpm, rtShiftDetectionWindow));
		}
		for (Runnable task : job.getResults()) {
			for (MatcherThread.Match match : ((MatcherThread) task).getCandidates()) {
				matchMap.add(match);
			}
			for (MatcherThread.Match match : ((MatcherThread) task).getMatches()) {
				match.ms2.matched = true;
				if (match.primary) {
					matches.put(match.ms1, new ArrayList<MatcherThread.Match>());
				}
				matches.get(match.ms1).add(match);
			}
		}
		return new ArrayList<AnnotatedFeatureCoordinate>(msPeaks);
	}

	/**
	 * Whether an MS source may be matched to an MS/MS source: with same-source-only,
	 * isSameSource; with naming-convention codes, isMatchableAccordingToNamingConvention; with
	 * neither, always.
	 */
	public static boolean isAllowedPair(SyvaRaInput.MatchTable matchTable, String msSource, String ms2Source) {
		if (matchTable.getMatchOnSameSourceOnly()) {
			return matchTable.isSameSource(msSource, ms2Source);
		}
		if (matchTable.getNamingConventionCodesForMatching() != null) {
			return matchTable.isMatchableAccordingToNamingConvention(msSource, ms2Source);
		}
		return true;
	}

	public MatchMap getMatchMap() {
		return matchMap;
	}

	/** The current matches of the MS1 peak, primary first (empty when unmatched). */
	public List<MatcherThread.Match> getMatches(AnnotatedFeatureCoordinate msPeak) {
		List<MatcherThread.Match> out = matches.get(msPeak);
		return out == null ? new ArrayList<MatcherThread.Match>() : out;
	}

	/**
	 * The distinct peptides that the MS1 peak was matched to, the peptide of a match being the
	 * sequence of the first Ppid of its MS/MS peak; the primary match's first.
	 */
	public List<String> getMatchedPeptides(AnnotatedFeatureCoordinate msPeak) {
		List<String> out = new ArrayList<String>();
		for (MatcherThread.Match match : getMatches(msPeak)) {
			List<Ppid> ppids = match.ms2.getAnnotations();
			if (ppids.size() > 0 && !out.contains(ppids.get(0).peptideSequence)) {
				out.add(ppids.get(0).peptideSequence);
			}
		}
		return out;
	}

	public List<AnnotatedFeatureCoordinate> getMsPeaks() {
		return msPeaks;
	}

	/**
	 * The MS/MS peaks as read (generated charge state copies left out) that matched nothing,
	 * neither themselves nor one of their generated copies (which InputUtils.addFeatureToResult
	 * adds right after them).
	 */
	public List<AnnotatedFeatureCoordinate> getUnmatchedMs2Peaks() {
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		AnnotatedFeatureCoordinate original = null;
		boolean groupMatched = false;
		for (AnnotatedFeatureCoordinate peak : ms2Peaks) {
			if (!peak.generated || original == null) {
				if (original != null && !groupMatched) {
					out.add(original);
				}
				original = peak;
				groupMatched = false;
			}
			groupMatched |= peak.matched;
		}
		if (original != null && !groupMatched) {
			out.add(original);
		}
		return out;
	}

	public int getNrMsPeaks() {
		return msPeaks.size();
	}

	public int getNrMs2Peaks() {
		return ms2Peaks.size();
	}

	/** The number of MS/MS peaks with at least one Ppid. */
	public int getNrSourceAnnotatedPeaks() {
		int out = 0;
		for (AnnotatedFeatureCoordinate peak : ms2Peaks) {
			if (peak.getAnnotations().size() > 0) {
				out++;
			}
		}
		return out;
	}

	private static Set<String> getPeptides(List<AnnotatedFeatureCoordinate> peaks, boolean matchedOnly) {
		Set<String> out = new HashSet<String>();
		for (AnnotatedFeatureCoordinate peak : peaks) {
			if (!matchedOnly || peak.matched) {
				for (Ppid ppid : peak.getAnnotations()) {
					out.add(ppid.peptideSequence);
				}
			}
		}
		return out;
	}

	/** The number of distinct peptide sequences of the MS/MS peaks. */
	public int getNrUniquePeptides() {
		return getPeptides(ms2Peaks, false).size();
	}

	/** The number of peptide sequences of the MS/MS peaks that no match used. */
	public int getNrNotUsedPeptides() {
		Set<String> out = getPeptides(ms2Peaks, false);
		out.removeAll(getPeptides(ms2Peaks, true));
		return out.size();
	}

	/** The number of generated charge state copies among the MS/MS peaks. */
	public int getNrGeneratedMs2Peaks() {
		int out = 0;
		for (AnnotatedFeatureCoordinate peak : ms2Peaks) {
			if (peak.generated) {
				out++;
			}
		}
		return out;
	}

	/** The MS sources, in order of first appearance. */
	public List<String> getMsSources() {
		return InputUtils.getSources(msPeaks);
	}

	/** The MS/MS sources, in order of first appearance. */
	public List<String> getMsmsSources() {
		return InputUtils.getSources(ms2Peaks);
	}

	private static int countMatched(List<AnnotatedFeatureCoordinate> peaks, boolean annotatedOnly) {
		int out = 0;
		for (AnnotatedFeatureCoordinate peak : peaks) {
			if (peak.matched && (!annotatedOnly || peak.getAnnotations().size() > 0)) {
				out++;
			}
		}
		return out;
	}

	public int getNrMatchedMsPeaks() {
		return countMatched(msPeaks, false);
	}

	/** The number of matched MS1 peaks that got at least one Ppid. */
	public int getNrAnnotatedMsPeaks() {
		return countMatched(msPeaks, true);
	}

	public int getNrMatchedMs2Peaks() {
		return countMatched(ms2Peaks, false);
	}

	public int getNrMatchedAnnotatedMs2Peaks() {
		return countMatched(ms2Peaks, true);
	}

	/** The number of MS1 x MS/MS matches, secondary ones included. */
	public int getTotalNrMatches() {
		int out = 0;
		for (List<MatcherThread.Match> peakMatches : matches.values()) {
			out += peakMatches.size();
		}
		return out;
	}

	/** The number of matches whose MS/MS peak is a generated charge state copy. */
	public int getTotalChargeStateMatches() {
		int out = 0;
		for (List<MatcherThread.Match> peakMatches : matches.values()) {
			for (MatcherThread.Match match : peakMatches) {
				if (match.ms2.generated) {
					out++;
				}
			}
		}
		return out;
	}

	/** The number of matches that are not the primary (closest) match of their MS1 peak. */
	public int getTotalNrSecondaryMatches() {
		return getTotalNrMatches() - matches.size();
	}
}
