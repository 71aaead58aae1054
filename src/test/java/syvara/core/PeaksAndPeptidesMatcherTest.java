/*
 * Tests how MS1 peaks are matched to peptide-annotated MS2 peaks. peak builds charge-2 features.
 * match runs the shared pipeline: a MatchTable filters the two lists and pairs them by source, the
 * matcher is built from its filtered lists, and process runs with the rt tolerance and the values
 * 10 and 300. The tests cover m/z and charge rules, generated charge states, the rt shift derived
 * from the initial matches, and the pairing of sources.
 */
package syvara.core;

import static org.junit.Assert.assertEquals;

import com.mitaren.general.MzUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.io.InputUtils;
import syvara.io.SyvaRaInput;

public class PeaksAndPeptidesMatcherTest {

	/** A peak of charge 2, annotated with the peptide unless it is null. */
	public static AnnotatedFeatureCoordinate peak(String source, double mz, double rt, String peptide) {
		AnnotatedFeatureCoordinate peak = new AnnotatedFeatureCoordinate();
		peak.sourceName = source;
		peak.mz = mz;
		peak.rt = rt;
		peak.setChargeState(2);
		if (peptide != null) {
			// The ppid is always built with charge 2, even when a caller later changes the peak's
			// charge, as charge3 and original do.
			peak.getAnnotations().add(new Ppid(peptide, mz, 2, null, null, null, null));
		}
		return peak;
	}

	public static PeaksAndPeptidesMatcher match(List<AnnotatedFeatureCoordinate> ms, List<AnnotatedFeatureCoordinate> ms2,
			String codes, boolean sameSourceOnly, int rtTol) throws Exception {
		// codes and sameSourceOnly decide which MS1 and MS2 sources are paired, as sourcePairing
		// shows.
		SyvaRaInput.MatchTable table = new SyvaRaInput.MatchTable(ms, ms2, codes, sameSourceOnly);
		PeaksAndPeptidesMatcher matcher = new PeaksAndPeptidesMatcher(table.getFilteredMsPeakLists(), table.getFilteredAnnotatedPeakList());
		// process must return one entry per MS1 peak; every test goes through this size check.
		assertEquals(matcher.getNrMsPeaks(), matcher.process(rtTol, 10, 300, table).size());
		return matcher;
	}

	private static List<String> peptides(AnnotatedFeatureCoordinate peak) {
		List<String> out = new ArrayList<String>();
		for (Ppid ppid : peak.getAnnotations()) {
			out.add(ppid.peptideSequence);
		}
		return out;
	}

	@Test
	public void ppmChargeAndGeneratedChargeStates() throws Exception {
		AnnotatedFeatureCoordinate ms1 = peak("r", 500, 100, null);
		// 0.004 / 500 puts this peak 8 ppm from the MS1 peak; 499.994 is 0.006 / 500 = 12 ppm
		// away. Only the first one is expected to match.
		AnnotatedFeatureCoordinate in8ppm = peak("r", 500.004, 100, "P8");
		AnnotatedFeatureCoordinate out12ppm = peak("r", 499.994, 100, "P12");
		AnnotatedFeatureCoordinate charge3 = peak("r", 500, 100, "PZ3");
		// It has the same m/z but charge 3 against the MS1 peak's charge 2, so it stays unmatched.
		charge3.setChargeState(3);
		// identified at charge 3, its generated charge 2 copy matches (closer in m/z: primary)
		AnnotatedFeatureCoordinate original = peak("r", MzUtils.convertMzToNewChargeState(500.001, 2, 3), 100, "PG");
		original.setChargeState(3);
		List<AnnotatedFeatureCoordinate> ms2 = new ArrayList<AnnotatedFeatureCoordinate>(Arrays.asList(in8ppm, out12ppm, charge3));
		// Adds the charge-3 original and a generated charge-2 copy at m/z 500.001. The copy is
		// 0.001 / 500 = 2 ppm off, closer than P8's 8 ppm.
		InputUtils.addFeatureToResult(ms2, original, new int[] {2, 3});

		PeaksAndPeptidesMatcher matcher = match(Arrays.asList(ms1), ms2, null, false, 30);
		assertEquals(Arrays.asList("PG", "P8"), peptides(ms1));
		assertEquals(2, matcher.getTotalNrMatches());
		assertEquals(1, matcher.getTotalChargeStateMatches());
		assertEquals(1, matcher.getNrGeneratedMs2Peaks());
		// The unmatched list keeps the input order and does not include the original, whose
		// generated copy matched.
		assertEquals(Arrays.asList(out12ppm, charge3), matcher.getUnmatchedMs2Peaks());
		assertEquals(2, matcher.getNrNotUsedPeptides());
	}

	@Test
	public void rtShiftDiscoversAndDropsMatchesWithinTheWindow() throws Exception {
		// Five MS1 peaks lie between rt 1000 and 1040, and one lies far off at 5000.
		List<AnnotatedFeatureCoordinate> ms = Arrays.asList(peak("r", 400, 1000, null), peak("r", 410, 1010, null),
				peak("r", 420, 1020, null), peak("r", 430, 1040, null), peak("r", 440, 1030, null), peak("r", 450, 5000, null));
		List<AnnotatedFeatureCoordinate> ms2 = Arrays.asList(
				peak("r", 400, 1028, "SECOND"), peak("r", 400, 1025, "FIRST"), peak("r", 410, 1035, "B"),
				peak("r", 420, 1045, "C"),
				peak("r", 430, 1085, "DISCOVERED"), // delta 45 - shift 25
				peak("r", 440, 1020, "LOST"), // initial (-10), not after the shift
				peak("r", 450, 5045, "NO_SHIFT")); // no initial match within the window
		PeaksAndPeptidesMatcher matcher = match(ms, ms2, null, false, 30);

		// Both m/z 400 annotations match the same MS1 peak. FIRST, with delta 25, is listed before
		// SECOND, with delta 28, although it came after it in the input.
		assertEquals(Arrays.asList("FIRST", "SECOND"), peptides(ms.get(0)));
		assertEquals(4, matcher.getNrMatchedMsPeaks());
		// The five matches are FIRST, SECOND, B, C and DISCOVERED, spread over the MS1 peaks at
		// 400, 410, 420 and 430.
		assertEquals(5, matcher.getTotalNrMatches());
		assertEquals(1, matcher.getTotalNrSecondaryMatches());
		MatchMap map = matcher.getMatchMap();
		// The initial deltas within ±30 are 28, 25, 25, 25 and −10. DISCOVERED and NO_SHIFT, both
		// at 45, fall outside.
		assertEquals(5, map.getDeltaRtInitialListMs2xMs1("r", "r", false).size());
		List<String> current = map.getDeltaRtCurrentList("r", Arrays.asList("r"), true);
		Collections.sort(current);
		// Each entry reads as MS1 rt and the delta left after the shift of 25: 28 becomes 3 and 25
		// becomes 0. DISCOVERED's 45 becomes 20 and now falls within 30, while LOST's −10 becomes
		// −35 and drops out.
		assertEquals(Arrays.asList("1000.0 0.0", "1000.0 3.0", "1010.0 0.0", "1020.0 0.0", "1040.0 20.0"), current);
		assertEquals(Arrays.asList("1040.0 20.0"), map.getDeltaRtDiscoveredListMs2xMs1("r", "r", true));
		// LOST and NO_SHIFT are the two peptides left unused.
		assertEquals(2, matcher.getNrNotUsedPeptides());
	}

	@Test
	public void sourcePairing() throws Exception {
		// With sameSourceOnly set to true, run1 gets only P1 from run1_ms2; with false, both MS2
		// sources supply a match.
		assertEquals(Arrays.asList("P1"), pairedPeptides("run1", "run1_ms2", "run2_ms2", null, true));
		assertEquals(Arrays.asList("P1", "P2"), pairedPeptides("run1", "run1_ms2", "run2_ms2", null, false));
		// With the codes A,B, x_B gets only the peptide from y_B, the source carrying the same
		// code.
		assertEquals(Arrays.asList("P2"), pairedPeptides("x_B", "y_A", "y_B", "A,B", false));
	}

	/**
	 * Both MS2 peaks sit exactly on the MS1 peak, so only the pairing of sources decides which
	 * peptides it receives.
	 */
	private List<String> pairedPeptides(String msSource, String ms2Source1, String ms2Source2, String codes, boolean sameSourceOnly) throws Exception {
		AnnotatedFeatureCoordinate ms1 = peak(msSource, 500, 100, null);
		match(Arrays.asList(ms1), Arrays.asList(peak(ms2Source1, 500, 100, "P1"), peak(ms2Source2, 500, 100, "P2")), codes, sameSourceOnly, 30);
		return peptides(ms1);
	}
}
