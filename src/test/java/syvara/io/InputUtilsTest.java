package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitaren.general.MzUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

public class InputUtilsTest {

	private static AnnotatedFeatureCoordinate feature(String source, double mz, double rt, int charge) {
		AnnotatedFeatureCoordinate f = new AnnotatedFeatureCoordinate();
		f.sourceName = source;
		f.mz = mz;
		f.rt = rt;
		f.setChargeState(charge);
		return f;
	}

	@Test
	public void addsCopiesForTheMissingChargeStatesOnly() {
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		AnnotatedFeatureCoordinate f = feature("a", 500.25, 60, 2);
		InputUtils.addFeatureToResult(out, f, new int[] {2, 3});
		assertEquals(2, out.size());
		assertFalse(out.get(0).generated);
		AnnotatedFeatureCoordinate copy = out.get(1);
		assertTrue(copy.generated);
		assertEquals(3, copy.getChargeState());
		assertEquals(MzUtils.convertMzToNewChargeState(500.25, 2, 3), copy.mz, 1e-9);
		assertEquals(60, copy.rt, 0);

		InputUtils.addFeatureToResult(out, f, null);
		assertEquals(3, out.size());
	}

	@Test
	public void sourcesKeepTheOrderOfFirstAppearance() {
		List<AnnotatedFeatureCoordinate> list = Arrays.asList(feature("b", 1, 1, 1), feature("a", 1, 1, 1), feature("b", 1, 1, 1));
		assertEquals(Arrays.asList("b", "a"), InputUtils.getSources(list));
	}

	@Test
	public void troubleshooterSelectsTheWindowAndSource() {
		Troubleshooter ts = new Troubleshooter(400, 600, 100, 200, "runA");
		assertTrue(ts.select(feature("runA_1", 500, 150, 2)));
		assertFalse(ts.select(feature("runB_1", 500, 150, 2)));
		assertFalse(ts.select(feature("runA_1", 601, 150, 2)));
		assertFalse(ts.select(feature("runA_1", 500, 99, 2)));
		assertTrue(new Troubleshooter(400, 600, 100, 200, "").select(feature("runB", 400, 200, 2)));
	}
}
