/*
 * Tests the label quantification tool end to end. run writes the tool's output to a temporary APML
 * file and reads it back with JAXB. It reduces each aligned feature to its child features' apex
 * intensities followed by the first ppid's annotation source, keyed by that ppid's peptide. The
 * tests check which peptides are quantified, which label peaks fall inside the m/z windows, and
 * what the combined mzML/mzIdentML reader returns for one feature.
 */
package com.mitaren.msmsquantiline;

import static org.junit.Assert.assertEquals;

import com.mitaren.msmsquantiline.tool.MsMsQuantiline;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;

public class MsMsQuantilineTest {
	private static final String DIR = "src/test/resources/msmsquantiline/";

	/** Runs the tool and returns, per peptide, its label intensities and annotation source. */
	private Map<String, String> run(double[] labels, double tol) throws Exception {
		// The output goes to a temporary file that is deleted when the JVM exits.
		File out = File.createTempFile("quant", ".apml");
		out.deleteOnExit();
		// labels are the window centres and tol is their half-width, as the expected values in the
		// tests bear out.
		MsMsQuantiline.runMsMsQuantilineTool(DIR + "itraq.mzid", "MZML_MZIDENTML_COMBI", DIR + "itraq.mzML", "labeling", labels, tol, out.getPath(), null);
		Apml apml = (Apml) JAXBContext.newInstance(Apml.class).createUnmarshaller().unmarshal(out);
		Map<String, String> result = new HashMap<String, String>();
		for (AlignedFeatureType af : apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature()) {
			String s = "";
			for (AlignedFeatureType.Features.Feature f : af.getFeatures().getFeature()) {
				// There is one child feature per label, so the intensities come out in label
				// order, each followed by a space.
				s += f.getCoordinate().getApexIntensity() + " ";
			}
			AlignedFeatureType.Features.Feature f = af.getFeatures().getFeature().get(0);
			// The HashMap is keyed by peptide, so a peptide appearing in a second aligned feature
			// would overwrite the first entry.
			result.put(f.getPpids().getPpid().get(0).getPeptideSequence(), s + f.getPpids().getPpid().get(0).getAnnotationSource());
		}
		return result;
	}

	@Test
	public void quantifiesLabelsOfIdentifiedSpectra() throws Exception {
		Map<String, String> r = run(new double[]{114.11, 115.11, 116.11, 117.11}, 0.01);
		// HPEYAVSVLLR has no label peak and is left out
		assertEquals(3, r.size());
		// Four intensities for the four labels, then the annotation source.
		assertEquals("1520.0 2210.0 980.0 3300.0 itraq.mzML", r.get("LGEYGFQNALIVR"));
		// zlib, m/z 64-bit
		assertEquals("1890.0 2750.0 1420.0 610.0 itraq.mzML", r.get("YLYEIAR"));
		// 116.1206 (7000) lies outside 116.11 +- 0.01
		assertEquals("890.0 1260.0 640.0 1510.0 itraq.mzML", r.get("DAFLGSFLYEYSR"));
	}

	@Test
	public void windowBoundsAreExclusive() throws Exception {
		// YLYEIAR's 64-bit peaks 114.1113 and 117.1149 lie exactly on a bound
		Map<String, String> r = run(new double[]{114.1113 - 0.25, 115.1082, 117.1149 + 0.25}, 0.25);
		assertEquals("0.0 2750.0 0.0 itraq.mzML", r.get("YLYEIAR"));
	}

	@Test
	public void readsFileSetSourceRtAndAnnotations() throws Exception {
		// The expected source name itraq_f1.mzML differs from the itraq.mzML file name passed in.
		AnnotatedFeatureCoordinate f = InputUtils.parseMzMLAndMzIdentMLFiles(DIR + "itraq.mzML", DIR + "itraq.mzid", true, false).get(0);
		assertEquals("itraq_f1.mzML", f.sourceName);
		assertEquals(271.08, f.rt, 1e-9);
		assertEquals(2.1e6, f.intensity, 0);
		assertEquals(null, f.spectrum);
		AnnotatedFeatureCoordinate.Ppid p = f.getAnnotations().get(0);
		// A single list comparison checks the first protein's accession, sequence length and first
		// location start, the first modification's description and the first score's value.
		assertEquals(Arrays.asList("P02769", 607, 421, "iTRAQ4plex", "0.0004"), Arrays.asList(p.proteins.get(0).getAccessionNum(),
				p.proteins.get(0).sequenceLength, p.proteins.get(0).sequenceLocations.get(0).start, p.modifications.get(0).description, p.scores.get(0).value));
	}
}
