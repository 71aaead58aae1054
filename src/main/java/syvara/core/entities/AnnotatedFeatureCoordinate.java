package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * An MS1 feature or an MS/MS peak: its coordinate (m/z, retention time in seconds, charge),
 * intensities, the run it comes from and the peptide identifications (Ppids) that annotate it.
 */
public class AnnotatedFeatureCoordinate {

	public double mz;
	/** Retention time in seconds. */
	public double rt;
	public double intensity;
	public double apexIntensity;
	public double normalizedIntensity;
	/** Name of the run (source) the feature comes from. */
	public String sourceName;
	/** The parsed input object (e.g. the JAXB element) that this feature was made from. */
	public Object inputRef;
	/** True once the feature is matched to a feature of the other level (MS1 versus MS/MS). */
	public boolean matched = false;
	/** True for a copy made at another charge state by InputUtils.addFeatureToResult. */
	public boolean generated = false;
	/** The MS/MS spectrum peaks, when they were read. */
	public SpectrumPeak[] spectrum;

	private int chargeState;
	private List<Ppid> annotations = new ArrayList<Ppid>();

	public int getChargeState() {
		return chargeState;
	}

	public void setChargeState(int chargeState) {
		this.chargeState = chargeState;
	}

	public List<Ppid> getAnnotations() {
		return annotations;
	}

	/**
	 * Adds identifications to this feature.
	 * @param ppids the identifications
	 * @param origin the feature they were identified on; when that is another feature (a
	 *        match), this feature is marked as matched
	 * @param skipKnownPeptides when true, a Ppid whose peptide sequence this feature already
	 *        carries is not added again
	 */
	public void addParsedAnnotations(List<Ppid> ppids, AnnotatedFeatureCoordinate origin, boolean skipKnownPeptides) {
		if (origin != this) {
			matched = true;
		}
		for (Ppid ppid : ppids) {
			if (!skipKnownPeptides || !hasPeptide(ppid.peptideSequence)) {
				annotations.add(ppid);
			}
		}
	}

	private boolean hasPeptide(String peptideSequence) {
		for (Ppid known : annotations) {
			if (known.peptideSequence.equals(peptideSequence)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A peptide identification (putative peptide id) of a feature.
	 */
	public static class Ppid {
		public String peptideSequence;
		public double mz;
		public int charge;
		public List<Protein> proteins;
		public List<Modification> modifications;
		public List<Ms2SearchScore> scores;
		public List<Ms2SearchScore> statisticalMeasures;
		/** 0 when the identification is not ranked. */
		private int rank = 0;
		private String annotationSource;
		private String annotationSourceType;

		public Ppid(String peptideSequence, double mz, int charge, List<Protein> proteins,
				List<Modification> modifications, List<Ms2SearchScore> scores,
				List<Ms2SearchScore> statisticalMeasures) {
			this.peptideSequence = peptideSequence;
			this.mz = mz;
			this.charge = charge;
			this.proteins = proteins;
			this.modifications = modifications;
			this.scores = scores;
			this.statisticalMeasures = statisticalMeasures;
		}

		public int getRank() {
			return rank;
		}

		public void setRank(int rank) {
			this.rank = rank;
		}

		public String getAnnotationSource() {
			return annotationSource;
		}

		public void setAnnotationSource(String annotationSource) {
			this.annotationSource = annotationSource;
		}

		public String getAnnotationSourceType() {
			return annotationSourceType;
		}

		public void setAnnotationSourceType(String annotationSourceType) {
			this.annotationSourceType = annotationSourceType;
		}

		/** A modification of the peptide at a residue position. */
		public static class Modification {
			public int position;
			public double value;
			public String description;
			public String ms2SearchType;
		}
	}

	/** A score or statistical measure of an identification. */
	public static class Ms2SearchScore {
		public String name;
		public String value;
		private String type;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
