package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A protein that an identified peptide belongs to, with the peptide's locations in it.
 */
public class Protein {

	private String accessionNum;
	/** 0 when the length is not known. */
	public int sequenceLength;
	public List<PeptideSequenceLocation> sequenceLocations = new ArrayList<PeptideSequenceLocation>();

	public String getAccessionNum() {
		return accessionNum;
	}

	public void setAccessionNum(String accessionNum) {
		this.accessionNum = accessionNum;
	}

	/** Where the peptide lies in the protein sequence. */
	public static class PeptideSequenceLocation {
		public int start;
		public int end;
		public String type;
		private String substitutions;
		private String otherDetails;

		public String getSubstitutions() {
			return substitutions;
		}

		public void setSubstitutions(String substitutions) {
			this.substitutions = substitutions;
		}

		public String getOtherDetails() {
			return otherDetails;
		}

		public void setOtherDetails(String otherDetails) {
			this.otherDetails = otherDetails;
		}
	}
}
