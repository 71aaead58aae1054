/*
 * Tests how SyvaRaOutput writes match results back in the input's own format. For MPL input, three
 * columns are appended to the original lines and unmatched MS2 peaks go to a separate table. For
 * APML input, the feature each MS1 peak points to through inputRef receives ppids. Both tests also
 * check the collected warnings text.
 */
package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static syvara.core.PeaksAndPeptidesMatcherTest.match;
import static syvara.core.PeaksAndPeptidesMatcherTest.peak;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PpidCollectionType;

public class SyvaRaOutputTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mplRowsConflictWarningAndUnmatchedTable() throws Exception {
		// The line array plays the part of the unmarshalled MPL file; inputRef 1 and 2 index its
		// data rows.
		String[] lines = {"mz\trt\tcharge", "500\t100\t2", "600\t100\t2"};
		AnnotatedFeatureCoordinate row1 = peak("r", 500, 100, null);
		row1.inputRef = 1;
		AnnotatedFeatureCoordinate row2 = peak("r", 600, 100, null);
		row2.inputRef = 2;
		AnnotatedFeatureCoordinate pa = peak("r", 500, 100, "PA");
		Protein protein = new Protein();
		protein.setAccessionNum("PROT1");
		pa.getAnnotations().get(0).proteins = Arrays.asList(protein);
		List<AnnotatedFeatureCoordinate> ms = Arrays.asList(row1, row2);
		// PA matches exactly, and PB is 0.001 / 500 = 2 ppm and 5 rt units away, so row1 gets two
		// different peptides. PC at m/z 700 matches nothing.
		PeaksAndPeptidesMatcher matcher = match(ms, Arrays.asList(pa, peak("r", 500.001, 105, "PB"), peak("r", 700, 100, "PC")), null, false, 30);

		File out = folder.newFile("out.tsv");
		File unmatched = folder.newFile("unmatched.tsv");
		SyvaRaOutput output = new SyvaRaOutput();
		// An unmatched-table path is given here; the APML test passes None instead.
		output.writeToOutput(matcher, lines, "MPL", "PEPXML", ms, out.getPath(), unmatched.getPath(), "search X");

		assertEquals(Arrays.asList("mz\trt\tcharge\tpeptide_sequences\tproteins\tnr_matches",
				"500\t100\t2\tPA;PB\tPROT1\t2", "600\t100\t2\t\t\t"), Files.readAllLines(out.toPath()));
		// The two different peptides on one peak give exactly one warning line.
		assertEquals("MS1 peak (source r, m/z 500.0, rt 100.0, charge 2) matched to different peptides: PA, PB\n", output.warnings);
		assertEquals(Arrays.asList("source\tmz\trt\tcharge\tpeptides", "r\t700.0\t100.0\t2\tPC"), Files.readAllLines(unmatched.toPath()));
	}

	@Test
	public void apmlFeaturePpidsFilled() throws Exception {
		// A minimal APML document with one peak list whose source is r, holding a FeatureType for
		// each MS1 peak.
		Apml apml = new Apml();
		apml.setData(new Apml.Data());
		apml.getData().setPeakLists(new Apml.Data.PeakLists());
		Apml.Data.PeakLists.PeakList peakList = new Apml.Data.PeakLists.PeakList();
		peakList.setSource("r");
		peakList.setFeatures(new Apml.Data.PeakLists.PeakList.Features());
		apml.getData().getPeakLists().getPeakList().add(peakList);
		AnnotatedFeatureCoordinate matched = peak("r", 500, 100, null);
		AnnotatedFeatureCoordinate unmatched = peak("r", 600, 100, null);
		for (AnnotatedFeatureCoordinate ms1 : Arrays.asList(matched, unmatched)) {
			FeatureType feature = new FeatureType();
			feature.setCoordinate(new FeatureType.Coordinate());
			feature.getCoordinate().setMz(ms1.mz);
			peakList.getFeatures().getFeature().add(feature);
			// For APML, inputRef holds the JAXB feature itself rather than a line index.
			ms1.inputRef = feature;
		}
		List<AnnotatedFeatureCoordinate> ms = Arrays.asList(matched, unmatched);
		PeaksAndPeptidesMatcher matcher = match(ms, Arrays.asList(peak("r", 500, 100, "PA")), null, false, 30);

		File out = folder.newFile("out.apml");
		SyvaRaOutput output = new SyvaRaOutput();
		// The written ppid takes its annotation source from the last argument and its type from
		// the format argument before the MS1 list.
		output.writeToOutput(matcher, apml, "APML", "PEPXML", ms, out.getPath(), "None", "search X");

		Apml read = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory()).unmarshal(out);
		List<FeatureType> features = read.getData().getPeakLists().getPeakList().get(0).getFeatures().getFeature();
		PpidCollectionType.Ppid ppid = features.get(0).getPpids().getPpid().get(0);
		assertEquals(Arrays.asList("PA", "search X", "PEPXML"), Arrays.asList(ppid.getPeptideSequence(), ppid.getAnnotationSource(), ppid.getAnnotationSourceType()));
		// An unmatched feature gets no ppids element at all.
		assertNull(features.get(1).getPpids());
		// One peptide per peak raises no warning.
		assertEquals("", output.warnings);
	}
}
