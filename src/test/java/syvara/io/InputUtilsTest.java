/*
 * Tests three small helpers: adding generated charge-state copies of a feature, listing feature
 * sources, and the Troubleshooter's window and source filter.
 */
package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitaren.general.MzUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static syvara.core.PeaksAndPeptidesMatcherTest.peak;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

public class InputUtilsTest {

	@Test
	public void addsCopiesForTheMissingChargeStatesOnly() {
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		AnnotatedFeatureCoordinate f = peak("a", 500.25, 60, null);
		// f already has charge 2, so only a charge-3 copy is added, placed after the original.
		InputUtils.addFeatureToResult(out, f, new int[] {2, 3});
		assertEquals(2, out.size());
		assertFalse(out.get(0).generated);
		AnnotatedFeatureCoordinate copy = out.get(1);
		assertTrue(copy.generated);
		assertEquals(3, copy.getChargeState());
		// The copy's m/z is the same ion recalculated for charge 3, and its rt is unchanged.
		assertEquals(MzUtils.convertMzToNewChargeState(500.25, 2, 3), copy.mz, 1e-9);
		assertEquals(60, copy.rt, 0);

		// Adding the same feature again with null charge states appends just that feature once
		// more, without copies.
		InputUtils.addFeatureToResult(out, f, null);
		assertEquals(3, out.size());
	}

	@Test
	public void sourcesKeepTheOrderOfFirstAppearance() {
		List<AnnotatedFeatureCoordinate> list = Arrays.asList(peak("b", 1, 1, null), peak("a", 1, 1, null), peak("b", 1, 1, null));
		// A repeated source is listed once, and b stays first because it appeared first.
		assertEquals(Arrays.asList("b", "a"), InputUtils.getSources(list));
	}

	@Test
	public void troubleshooterSelectsTheWindowAndSource() {
		Troubleshooter ts = new Troubleshooter(400, 600, 100, 200, "runA");
		// runA_1 contains runA and runB_1 does not.
		assertTrue(ts.select(peak("runA_1", 500, 150, null)));
		assertFalse(ts.select(peak("runB_1", 500, 150, null)));
		// 601 is one past mEnd and 99 is one below rtStart, so both are rejected.
		assertFalse(ts.select(peak("runA_1", 601, 150, null)));
		assertFalse(ts.select(peak("runA_1", 500, 99, null)));
		// An empty filter turns off the source check, and m/z 400 and rt 200 sit exactly on the
		// bounds, which are included.
		assertTrue(new Troubleshooter(400, 600, 100, 200, "").select(peak("runB", 400, 200, null)));
	}
}
