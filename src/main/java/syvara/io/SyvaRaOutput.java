package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType;

/**
 * Writes the matched MS1 peaks in the peak list's own format (APML or MPL) and, optionally, the
 * MS/MS peaks that matched nothing.
 */
public class SyvaRaOutput {

	/** Lines about MS1 peaks matched to different peptides; "" when none. */
	public String warnings = "";

	/**
	 * Writes the output and sets warnings.
	 *
	 * @param unmarshalledPeaks the peak list as read: the Apml root for APML (each feature's
	 *        inputRef is its FeatureType), the file's lines for MPL (inputRef = line index)
	 * @param annotatedFormat the identifications format, written as each Ppid's annotation source type
	 * @param matches the MS1 peaks returned by the matcher
	 * @param outUnmatchedMS2 the file for the unmatched MS/MS peaks table; "" or "None" for none
	 * @param ppidsFileDescription written as each Ppid's annotation source
	 */
	public void writeToOutput(PeaksAndPeptidesMatcher matcher, Object unmarshalledPeaks, String peaksFormat, String annotatedFormat,
			List<AnnotatedFeatureCoordinate> matches, String outFile, String outUnmatchedMS2, String ppidsFileDescription) throws Exception {
		StringBuilder warningLines = new StringBuilder();
		for (AnnotatedFeatureCoordinate peak : matches) {
			for (Ppid ppid : peak.getAnnotations()) {
				ppid.setAnnotationSourceType(annotatedFormat);
				ppid.setAnnotationSource(ppidsFileDescription);
			}
			List<String> peptides = matcher.getMatchedPeptides(peak);
			if (peptides.size() > 1) {
				warningLines.append("MS1 peak (source ").append(peak.sourceName).append(", m/z ").append(peak.mz)
						.append(", rt ").append(peak.rt).append(", charge ").append(peak.getChargeState())
						.append(") matched to different peptides: ").append(String.join(", ", peptides)).append("\n");
			}
		}
		warnings = warningLines.toString();

		if ("APML".equalsIgnoreCase(peaksFormat)) {
			for (AnnotatedFeatureCoordinate peak : matches) {
				if (peak.getAnnotations().size() > 0) {
					FeatureType feature = (FeatureType) peak.inputRef;
					if (feature.getPpids() == null) {
						feature.setPpids(new PpidCollectionType());
					}
					feature.getPpids().getPpid().addAll(OutputUtils.translateInternalPpidsToApmlPpids(peak.getAnnotations()).getPpid());
				}
			}
			JaxbUtils.getNewMarshaller(Apml.class).marshal(unmarshalledPeaks, new File(outFile));
		} else if ("MPL".equalsIgnoreCase(peaksFormat)) {
			writeMpl(matcher, (String[]) unmarshalledPeaks, matches, outFile);
		} else {
			throw new RuntimeException("Output file format [" + peaksFormat + "] not supported");
		}

		if (outUnmatchedMS2 != null && outUnmatchedMS2.length() > 0
				&& !"None".equalsIgnoreCase(outUnmatchedMS2)) {
			writeUnmatchedMs2(matcher, outUnmatchedMS2);
		}
	}

	/**
	 * Echoes every line with the columns peptide_sequences, proteins and nr_matches appended
	 * (values joined with ';', empty for lines without a match).
	 */
	private void writeMpl(PeaksAndPeptidesMatcher matcher, String[] lines, List<AnnotatedFeatureCoordinate> matches, String outFile) throws IOException {
		String separator = lines[0].contains("\t") ? "\t" : ",";
		Map<Integer, AnnotatedFeatureCoordinate> byLine = new HashMap<Integer, AnnotatedFeatureCoordinate>();
		for (AnnotatedFeatureCoordinate peak : matches) {
			byLine.put((Integer) peak.inputRef, peak);
		}
		FileWriter fw = new FileWriter(outFile);
		try {
			fw.write(lines[0] + separator + "peptide_sequences" + separator + "proteins" + separator + "nr_matches\n");
			for (int i = 1; i < lines.length; i++) {
				AnnotatedFeatureCoordinate peak = byLine.get(i);
				List<String> peptides = new ArrayList<String>();
				List<String> proteins = new ArrayList<String>();
				if (peak != null) {
					for (Ppid ppid : peak.getAnnotations()) {
						addNew(peptides, ppid.peptideSequence);
						if (ppid.proteins != null) {
							for (Protein protein : ppid.proteins) {
								addNew(proteins, protein.getAccessionNum());
							}
						}
					}
				}
				int nrMatches = peak == null ? 0 : matcher.getMatches(peak).size();
				fw.write(lines[i] + separator + String.join(";", peptides) + separator + String.join(";", proteins)
						+ separator + (nrMatches > 0 ? String.valueOf(nrMatches) : "") + "\n");
			}
		} finally {
			fw.close();
		}
	}

	private static void addNew(List<String> list, String value) {
		if (!list.contains(value)) {
			list.add(value);
		}
	}

	/** Writes the tab-separated table of the MS/MS peaks that matched nothing. */
	private void writeUnmatchedMs2(PeaksAndPeptidesMatcher matcher, String file) throws IOException {
		FileWriter fw = new FileWriter(file);
		try {
			fw.write("source\tmz\trt\tcharge\tpeptides\n");
			for (AnnotatedFeatureCoordinate peak : matcher.getUnmatchedMs2Peaks()) {
				List<String> peptides = new ArrayList<String>();
				for (Ppid ppid : peak.getAnnotations()) {
					addNew(peptides, ppid.peptideSequence);
				}
				fw.write(peak.sourceName + "\t" + peak.mz + "\t" + peak.rt + "\t" + peak.getChargeState() + "\t" + String.join(";", peptides) + "\n");
			}
		} finally {
			fw.close();
		}
	}
}
