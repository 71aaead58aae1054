/*
 * Tests two input paths. An MPL peak list is read through MPLInput, with and without a
 * Troubleshooter window. An annotated feature is written to APML with OutputUtils and read back
 * with ApmlInput. The first test checks that a feature's inputRef indexes its line in the
 * unmarshalled line array; the second checks that each ppid field survives the round trip and that
 * a generated charge-state copy is added on reading.
 */
package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.tool.Troubleshooter;

public class ApmlAndMplInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mplFeaturesPointToTheirLines() throws Exception {
		// Only peaks with m/z from 400 to 700, rt from 0 to 1250 and a source containing runA are
		// kept, so four of the file's rows become features.
		MPLInput input = new MPLInput(new Troubleshooter(400, 700, 0, 1250, "runA"));
		List<AnnotatedFeatureCoordinate> features = input.parseAsSimplePeaks("src/test/resources/syvara/peaks.mpl.csv");
		// For MPL input the unmarshalled data is the file's lines as a String array.
		String[] lines = (String[]) input.getUnmarshalledMsPeaks();
		assertEquals(9, lines.length);
		assertEquals(4, features.size());
		AnnotatedFeatureCoordinate third = features.get(2);
		// inputRef is the index into lines, not the feature's position in the returned list.
		assertEquals(5, third.inputRef);
		assertTrue(lines[5].startsWith("runA,467.2358,900"));
		assertEquals(467.2358, third.mz, 0);
		assertEquals(900, third.rt, 0);
		assertEquals(3, third.getChargeState());
		assertEquals(500000, third.intensity, 0);

		// tab separated, a blank line, no source column: the file's name is the source
		features = new MPLInput(null).parseAsSimplePeaks("src/test/resources/napq/peaks.mpl");
		// MPLInput is built with null here, so no window or source filter applies.
		assertEquals(2, features.size());
		assertEquals("peaks.mpl", features.get(1).sourceName);
		assertEquals(2, features.get(1).inputRef);
		assertEquals(1200, features.get(1).rt, 0);
	}

	@Test
	public void ppidsSurviveApmlWriteAndRead() throws Exception {
		// Builds a ppid with every optional part filled in (one protein with one location, one
		// modification, one score and one statistical measure) so that the round trip can check
		// each field.
		Protein protein = new Protein();
		protein.setAccessionNum("P1");
		protein.sequenceLength = 120;
		Protein.PeptideSequenceLocation location = new Protein.PeptideSequenceLocation();
		location.start = 5;
		location.end = 9;
		location.type = "unique";
		location.setSubstitutions("A6V");
		location.setOtherDetails("note");
		protein.sequenceLocations.add(location);
		Ppid.Modification modification = new Ppid.Modification();
		modification.position = 3;
		modification.value = 15.995;
		modification.description = "Oxidation";
		modification.ms2SearchType = "variable";
		// Scores and statistical measures go in separate lists; score() gives the q entry the
		// statistical-measure type.
		Ppid ppid = new Ppid("PEPMK", 300.2, 2, Arrays.asList(protein), Arrays.asList(modification),
				Arrays.asList(score("xcorr", "3.2")), Arrays.asList(score("q", "0.01")));
		ppid.setRank(2);
		ppid.setAnnotationSource("ids");
		ppid.setAnnotationSourceType("PEPXML");
		AnnotatedFeatureCoordinate feature = new AnnotatedFeatureCoordinate();
		feature.mz = 300.2;
		feature.rt = 90;
		feature.setChargeState(2);
		feature.intensity = 1000;
		feature.getAnnotations().add(ppid);

		// getFeatures() on a newly built JAXB object returns null, so Coordinate and Features are
		// set before any child is added.
		AlignedFeatureType aligned = new AlignedFeatureType();
		aligned.setCoordinate(new AlignedFeatureType.Coordinate());
		aligned.setFeatures(new AlignedFeatureType.Features());
		AlignedFeatureType.Features.Feature child = OutputUtils.translateInternalFeatureToApmlAlignedFeature(feature, 1);
		// The source set here is what ApmlInput returns as sourceName.
		child.setSource("S1");
		aligned.getFeatures().getFeature().add(child);
		String file = tmp.newFile("a.apml").getPath();
		// The sources array holds S1, matching the child's source.
		OutputUtils.writeOutApml(file, Arrays.asList(aligned), new String[] {"S1"}, "test", "test");

		// Reading with the charge states {3} adds a generated charge-3 copy of the charge-2
		// feature, so two features come back, with the copy second.
		List<AnnotatedFeatureCoordinate> read = new ApmlInput(null, null).parseAsAnnotatedPeaks(file, new int[] {3});
		assertEquals(2, read.size());
		assertTrue(read.get(1).generated);
		AnnotatedFeatureCoordinate back = read.get(0);
		assertEquals("S1", back.sourceName);
		assertEquals(90, back.rt, 1e-3);
		assertEquals(1000, back.intensity, 0);
		Ppid p = back.getAnnotations().get(0);
		assertEquals("PEPMK", p.peptideSequence);
		assertEquals(2, p.getRank());
		assertEquals("ids", p.getAnnotationSource());
		assertEquals("PEPXML", p.getAnnotationSourceType());
		assertEquals(120, p.proteins.get(0).sequenceLength);
		Protein.PeptideSequenceLocation l = p.proteins.get(0).sequenceLocations.get(0);
		assertEquals("5 9 unique A6V note", l.start + " " + l.end + " " + l.type + " " + l.getSubstitutions() + " " + l.getOtherDetails());
		Ppid.Modification m = p.modifications.get(0);
		assertEquals("3 15.995 Oxidation variable", m.position + " " + m.value + " " + m.description + " " + m.ms2SearchType);
		assertEquals("xcorr=3.2", p.scores.get(0).name + "=" + p.scores.get(0).value);
		assertEquals("q=0.01", p.statisticalMeasures.get(0).name + "=" + p.statisticalMeasures.get(0).value);
		// The type that score() set comes back unchanged.
		assertEquals("Statistical measure", p.statisticalMeasures.get(0).getType());
	}

	/**
	 * Only the name q gets the statistical-measure type; every other name gets the search-score
	 * type.
	 */
	private static Ms2SearchScore score(String name, String value) {
		Ms2SearchScore score = new Ms2SearchScore();
		score.name = name;
		score.value = value;
		score.setType(name.equals("q") ? "Statistical measure" : "MS/MS search score");
		return score;
	}
}
