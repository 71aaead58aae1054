/*
 * Runs the SyvaRa tool end to end on fixture files and checks what it writes: the annotated APML
 * peaks and unmatched identifications table, the HTML report with its image files, a tab-separated
 * result from mzIdentML and mzML input given as command-line options, and the error raised for a
 * missing mandatory option. Every output goes into a JUnit temporary folder that is created fresh
 * for each test, so the tests share no files.
 */
package syvara.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.io.ApmlInput;
import syvara.parsers.apml.jaxb.FeatureType;

public class SyvaRaToolTest {

	static final String DIR = "src/test/resources/syvara/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes annotated peaks to out.apml and unmatched identifications to unmatched.tsv in the
	 * temporary folder, allowing charges 2 and 3, and returns the APML path; report is passed
	 * through as the report file path.
	 */
	private String runOnApmlAndPepXml(String report) throws Exception {
		String out = tmp.getRoot() + "/out.apml";
		SyvaRaTool.runSyvaRaTool("none", DIR + "peaks.apml", "APML", DIR + "ids.pep.xml", "search X", "single_1d", "other", "PEPXML", "",
				30, 10, 300, false, null, new int[] {2, 3}, out, tmp.getRoot() + "/unmatched.tsv", report, tmp.getRoot() + "/report", null);
		return out;
	}

	@Test
	public void annotatesPeaksThroughRtShiftAndGeneratedChargeStates() throws Exception {
		List<AnnotatedFeatureCoordinate> written = new ApmlInput(null, null).parseAsAnnotatedPeaks(runOnApmlAndPepXml(""), null);
		// A TreeMap keyed by feature id makes the toString below come out in ascending id order,
		// so the expected string is stable.
		TreeMap<Integer, List<String>> peptides = new TreeMap<Integer, List<String>>();
		for (AnnotatedFeatureCoordinate feature : written) {
			List<String> sequences = new ArrayList<String>();
			for (Ppid ppid : feature.getAnnotations()) {
				sequences.add(ppid.peptideSequence);
				assertEquals("search X", ppid.getAnnotationSource());
				assertEquals("PEPXML", ppid.getAnnotationSourceType());
			}
			peptides.put(((FeatureType) feature.inputRef).getId().intValue(), sequences);
		}
		// Feature 1 carries two sequences, while features 6 and 8 got no match and keep empty
		// lists.
		assertEquals("{1=[PEPTIDEAK, PEPTLDEAK], 2=[SAMPLERBK], 3=[QCHECKR], 4=[DRIFTINGK], 5=[CHARGEDK], 6=[], 7=[PEPTIDEAK], 8=[]}", peptides.toString());
		String unmatched = new String(Files.readAllBytes(new File(tmp.getRoot(), "unmatched.tsv").toPath()));
		assertTrue(unmatched.contains("LONELYK"));
		// CHARGEDK was assigned to feature 5, so it must not be listed as unmatched.
		assertFalse(unmatched.contains("CHARGEDK"));
	}

	@Test
	public void reportLinksTheDrawnPlots() throws Exception {
		runOnApmlAndPepXml(tmp.getRoot() + "/report/syvara.html");
		String page = new String(Files.readAllBytes(new File(tmp.getRoot(), "report/syvara.html").toPath()));
		// Six features have at least one annotation in the previous test's map (ids 1, 2, 3, 4, 5
		// and 7), matching this count.
		assertTrue(page.contains("Nr MS matched peaks: </td><td>6</td>"));
		assertFalse(page.contains("ERROR"));
		// Each src attribute in the page must name an existing file, resolved relative to the
		// report directory.
		Matcher images = Pattern.compile("src='([^']+)'").matcher(page);
		int nrImages = 0;
		while (images.find()) {
			assertTrue(images.group(1), new File(tmp.getRoot(), "report/" + images.group(1)).isFile());
			nrImages++;
		}
		// two heat maps, a delta rt density per MS/MS run, a scatter per allowed run pair
		assertEquals(2 + 2 + 3, nrImages);
		assertTrue(new File(tmp.getRoot(), "report/rtDelta_plot_delta_discovered_i1_j1.r").isFile());
	}

	@Test
	public void matchesMzIdentMLFileSetsToAnMplPeakListOfTheSameSource() throws Exception {
		String out = tmp.getRoot() + "/out.tsv";
		SyvaRaTool.main(new String[] {"-plInputFormat", "MPL", "-pl", DIR + "itraq_peaks.tsv", "-ppidsInputFormat", "MZML_MZIDENTML_COMBI",
				"-ppids", "src/test/resources/msmsquantiline/itraq.mzid", "-spectraDataFile", "src/test/resources/msmsquantiline/itraq.mzML",
				"-ppidsFileGrouping", "fileSet", "-matchOnSameSourceOnly", "true", "-ppidsFileDescription", "mzid", "-out", out,
				"-mtol", "10", "-rttol", "30", "-rtShiftDetectionWindow", "300", "-outReport", "None"});
		List<String> lines = Files.readAllLines(new File(out).toPath());
		assertTrue(lines.get(1).contains("LGEYGFQNALIVR"));
		assertTrue(lines.get(2).contains("YLYEIAR"));
		assertTrue(lines.get(3).contains("HPEYAVSVLLR"));
		// The fourth data row must not carry this accession.
		assertFalse(lines.get(4).contains("P02769"));
	}

	@Test
	public void aMissingMandatoryOptionIsNamed() throws Exception {
		try {
			SyvaRaTool.main(new String[] {"-plInputFormat", "MPL", "-pl", DIR + "itraq_peaks.tsv"});
			// fail throws an AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow it.
			fail();
		} catch (RuntimeException e) {
			// Only the peak list options are given, and -ppidsInputFormat is the missing option
			// the message names.
			assertEquals("Missing mandatory parameter -ppidsInputFormat", e.getMessage());
		}
	}
}
