package syvara.core.entities.views;

/**
 * A peptide as seen across all the identifications that name it.
 */
public class PeptideView {

	private String peptideSequence;

	public PeptideView(String peptideSequence) {
		this.peptideSequence = peptideSequence;
	}

	public String getPeptideSequence() {
		return peptideSequence;
	}
}
