package syvara.io;

import com.mitaren.general.MzUtils;
import com.mitaren.general.Utils;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Helpers shared by the input readers.
 */
public class InputUtils {

	/**
	 * Adds the feature to out and, for each listed charge state that the feature does not have,
	 * a generated copy at that charge state (m/z converted). null charge states add the feature
	 * alone.
	 */
	public static void addFeatureToResult(List<AnnotatedFeatureCoordinate> out, AnnotatedFeatureCoordinate feature, int[] chargeStates) {
		out.add(feature);
		if (chargeStates == null) {
			return;
		}
		for (int charge : chargeStates) {
			if (charge != feature.getChargeState()) {
				AnnotatedFeatureCoordinate copy = new AnnotatedFeatureCoordinate();
				copy.mz = MzUtils.convertMzToNewChargeState(feature.mz, feature.getChargeState(), charge);
				copy.setChargeState(charge);
				copy.rt = feature.rt;
				copy.intensity = feature.intensity;
				copy.apexIntensity = feature.apexIntensity;
				copy.normalizedIntensity = feature.normalizedIntensity;
				copy.sourceName = feature.sourceName;
				copy.inputRef = feature.inputRef;
				copy.spectrum = feature.spectrum;
				copy.generated = true;
				copy.getAnnotations().addAll(feature.getAnnotations());
				out.add(copy);
			}
		}
	}

	/** The distinct source names of the features, in order of first appearance. */
	public static List<String> getSources(List<AnnotatedFeatureCoordinate> features) {
		List<String> sources = new ArrayList<String>();
		for (AnnotatedFeatureCoordinate feature : features) {
			if (!sources.contains(feature.sourceName)) {
				sources.add(feature.sourceName);
			}
		}
		return sources;
	}

	/**
	 * The identified spectra of an mzIdentML file with their mzML spectra, annotations parsed,
	 * without charge state copies or troubleshooter (see MzMLAndOrMzIdentMLInput).
	 */
	public static List<AnnotatedFeatureCoordinate> parseMzMLAndMzIdentMLFiles(String spectraDataFile, String mzIdentMLFile, boolean readAsFileSets, boolean useSpectrumPeaks) throws Exception {
		return new MzMLAndOrMzIdentMLInput(null, null).parseAsAnnotatedPeaks(spectraDataFile, mzIdentMLFile, readAsFileSets, null, true, useSpectrumPeaks);
	}

	/**
	 * Reads the identifications files listed one per non-empty line, tab separated:
	 * file, format, then optionally pepxmlDataType, pepxmlGeneratedBy and spectraDataFile. Each
	 * goes through SyvaRaInput.parseAnnotatedPeaksFile; a relative file path is taken relative to
	 * the working directory.
	 * @param postProcessWithGuidedAlignment must be false: guided alignment is not supported
	 * @param readAsFileSets passed on to SyvaRaInput.setReadAsFileSets
	 * @param chargeStates charge states to generate copies for, or null
	 * @return the features of all files, in the order of the lines
	 */
	public static List<AnnotatedFeatureCoordinate> parseMs2Features(String[] configLines, boolean postProcessWithGuidedAlignment,
			boolean readAsFileSets, int[] chargeStates) throws Exception {
		if (postProcessWithGuidedAlignment) {
			throw new UnsupportedOperationException("Post-processing with guided alignment is not supported");
		}
		SyvaRaInput input = new SyvaRaInput(null);
		input.setReadAsFileSets(readAsFileSets);
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		for (String line : configLines) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] fields = Utils.getTrimmedSplit(line, "\t");
			if (fields.length < 2) {
				throw new RuntimeException("Identifications config line is not file<TAB>FORMAT[<TAB>pepxmlDataType<TAB>pepxmlGeneratedBy<TAB>spectraDataFile]: " + line);
			}
			out.addAll(input.parseAnnotatedPeaksFile(fields[0], field(fields, 2), field(fields, 3), fields[1], field(fields, 4), chargeStates));
		}
		return out;
	}

	private static String field(String[] fields, int index) {
		return index < fields.length ? fields[index] : null;
	}
}
