/*
 * Runs the NapQ command-line tool on a fixed config file and checks what it writes. args builds
 * the full argument list with every output under a per-test temporary folder; only the sample
 * codes and the report path vary. The tests read back the APML and TSV results and the HTML
 * report, and check the error raised when a sample code occurs in no run name.
 */
package com.mitaren.napq.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.ApmlInput;

public class NapQToolTest {

	/**
	 * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
	 * runs never see each other's outputs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] args(String samples, String report) {
		String dir = tmp.getRoot().getPath();
		// Fractions are told apart by _F1 and _F2, samples by the codes the caller passes.
		return new String[] {"-identificationsConfigFile", "src/test/resources/napq/napq.config",
				"-namingConventionCodesForSamples", samples, "-namingConventionCodesForFractions", "_F1,_F2",
				"-outputApml", dir + "/out.apml", "-outputTsv", dir + "/out.tsv",
				"-outReport", report, "-outReportPicturesPath", dir + "/report"};
	}

	@Test
	public void averagesReplicatesOfMergedFractionsPerSample() throws Exception {
		// A report path of None is expected to produce no report folder, which the last assertion
		// checks.
		NapQTool.main(args("S1,S2,S3", "None"));
		// read back: each sample's child feature carries its aligned feature's peptide
		Map<String, Double> apml = new HashMap<String, Double>();
		// Each read-back feature is keyed by its first peptide and its source, so nine entries
		// mean three peptides times three samples.
		for (AnnotatedFeatureCoordinate f : new ApmlInput(null, null).parseAsAnnotatedPeaks(tmp.getRoot() + "/out.apml", null)) {
			apml.put(f.getAnnotations().get(0).peptideSequence + " " + f.sourceName, f.intensity);
		}
		assertEquals(9, apml.size());
		// S1: replicate R1 = F1 100 + F2 50 (its rank-1 ppid, listed second), R2 = 250
		assertEquals(200, apml.get("PEPA S1"), 0);
		assertEquals(20, apml.get("PEPA S2"), 0);
		// only the rank-1 ppids count for PEPB; it is absent from S3
		assertEquals(40, apml.get("PEPB S1"), 0);
		// A peptide absent from a sample still gets a feature there, with intensity 0.
		assertEquals(0, apml.get("PEPB S3"), 0);
		// two unranked ppids: the first one is taken
		assertEquals(9, apml.get("PEPC S3"), 0);
		List<String> tsv = Files.readAllLines(new File(tmp.getRoot(), "out.tsv").toPath());
		// One header line plus one row per peptide, with the sample columns in the order of the
		// codes.
		assertEquals(4, tsv.size());
		assertEquals("peptide\tS1\tS2\tS3", tsv.get(0));
		assertTrue(tsv.contains("PEPA\t200.0\t20.0\t7.0"));
		assertTrue(tsv.contains("PEPB\t40.0\t60.0\t0.0"));
		assertFalse(new File(tmp.getRoot(), "report").exists());
	}

	@Test
	public void reportShowsSetupWarningAndSimilarityPlot() throws Exception {
		String report = tmp.getRoot() + "/report/napq.html";
		NapQTool.main(args("S1,S2,S3", report));
		String html = new String(Files.readAllBytes(new File(report).toPath()));
		// The similarity plot is written beside the HTML file and referenced through a relative
		// src.
		assertTrue(new File(tmp.getRoot(), "report/sample_pattern_similarity_distance.png").length() > 0);
		assertTrue(html.contains("src='sample_pattern_similarity_distance.png'"));
		assertTrue(html.contains("ambiguous identification: feature found with multiple peptide annotations and not ranked [m/z=800.4file=S3_R1_F1]"));
		// S3 has a single replicate run, as the next line shows, which gives the range of 1 to 2.
		assertTrue(html.contains("between 1 and 2 replicate runs"));
		assertTrue(html.contains("Replicate(1): S3_R1<"));
	}

	@Test
	public void sampleCodeInNoRunNameIsRefused() throws Exception {
		try {
			NapQTool.main(args("S1,S4", "None"));
			fail();
		} catch (RuntimeException e) {
			// The message ends by quoting each code that is missing; only S4 is missing here.
			assertTrue(e.getMessage(), e.getMessage().endsWith("NOT found in the 'run names' of the input data: \"S4\";"));
		}
	}
}
