/*
 * Tests the pepXML reader against one fixture that yields seven features from two runs. The two
 * string parameters choose how sources are named and how the m/z is computed; the tests compare
 * annotated and simple reading and check that an unknown generator name is rejected.
 */
package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitaren.general.MzUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

public class PepXmlInputTest {

	static final String FILE = "src/test/resources/syvara/ids.pep.xml";

	@Test
	public void readsAnnotatedPeaksOfTwoRuns() throws Exception {
		// expect is named in the constructor's list and comes back as the first statistical
		// measure; with single_1d the sources keep the full run path.
		List<AnnotatedFeatureCoordinate> features = new PepXmlInput(null, Arrays.asList("expect")).parseAsAnnotatedPeaks(FILE, null, "single_1d", "other");
		assertEquals(7, features.size());
		AnnotatedFeatureCoordinate first = features.get(0);
		assertEquals("/data/runA", first.sourceName);
		assertEquals("/data/runB", features.get(6).sourceName);
		// The precursor neutral mass 998.48745 at charge 2 becomes (998.48745 + 2 ×
		// 1.007276466812) / 2.
		assertEquals(MzUtils.getMzValueForNeutralMass(998.48745, 2), first.mz, 1e-9);
		assertEquals(605.0, first.rt, 0.01);
		assertEquals(2, first.getChargeState());
		assertEquals(1000.0, first.intensity, 0);

		// The first query has two hits, ordered rank 1 and then rank 2.
		assertEquals(2, first.getAnnotations().size());
		Ppid best = first.getAnnotations().get(0);
		assertEquals("PEPTIDEAK", best.peptideSequence);
		assertEquals(1, best.getRank());
		assertEquals(2, first.getAnnotations().get(1).getRank());
		assertEquals(3, best.proteins.size());
		assertEquals("P20002", best.proteins.get(2).getAccessionNum());
		assertEquals(9, best.modifications.get(0).position);
		assertEquals(136.109, best.modifications.get(0).value, 1e-9);
		assertEquals("xcorr", best.scores.get(0).name);
		assertEquals("2.5", best.scores.get(0).value);
		assertEquals(4, best.statisticalMeasures.size());
		assertEquals("expect=0.01", best.statisticalMeasures.get(0).name + "=" + best.statisticalMeasures.get(0).value);
		assertEquals("0.002", best.statisticalMeasures.get(3).value);
	}

	@Test
	public void sourceNamesAndMzRulesFollowTheParameters() throws Exception {
		PepXmlInput input = new PepXmlInput(null, null);
		// With multi_2d the sources lose the /data/ prefix they keep under single_1d.
		List<AnnotatedFeatureCoordinate> multi = input.parseAsSimplePeaks(FILE, "multi_2d", "proteome_discoverer_v1.4");
		assertEquals("runA", multi.get(0).sourceName);
		assertEquals("runB", multi.get(6).sourceName);
		// Simple reading attaches no annotations.
		assertEquals(0, multi.get(0).getAnnotations().size());
		// Proteome Discoverer 1.4 files carry MH+ in precursor_neutral_mass
		assertEquals(MzUtils.getMzValue(998.48745, 2), multi.get(0).mz, 1e-9);
		// The unmarshalled pepXML stays available after parsing.
		assertTrue(input.getUnmarshalledData() != null);
	}

	@Test
	public void refusesAnUnknownGenerator() throws Exception {
		try {
			// The generator name is checked in simple reading too, and the message names the bad
			// value.
			new PepXmlInput(null, null).parseAsSimplePeaks(FILE, "single_1d", "someTool");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Wrong value for parameter pepxmlGeneratedBy: someTool", e.getMessage());
		}
	}
}
