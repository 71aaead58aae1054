package syvara.core.entities.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;

/**
 * The identified peptides of a set of features, each with the proteins it matches.
 */
public class IdentificationsView {

	private Map<String, List<Protein>> peptideMatchMap = new HashMap<String, List<Protein>>();
	private Map<String, PeptideView> peptideViewMap = new HashMap<String, PeptideView>();

	/**
	 * Fills the peptide maps from the features' annotations.
	 * @param includeAllAnnotations when true every annotation counts; when false only the one a
	 *        feature is taken for: its only annotation, else those of rank 1, else (none ranked 1)
	 *        the first
	 */
	public void initProteinStatsAndMatchMaps(List<AnnotatedFeatureCoordinate> features, boolean includeAllAnnotations) {
		for (AnnotatedFeatureCoordinate feature : features) {
			List<Ppid> annotations = feature.getAnnotations();
			List<Ppid> counted = new ArrayList<Ppid>();
			for (Ppid ppid : annotations) {
				if (includeAllAnnotations || annotations.size() == 1 || ppid.getRank() == 1) {
					counted.add(ppid);
				}
			}
			if (counted.isEmpty() && !annotations.isEmpty()) {
				counted.add(annotations.get(0));
			}
			for (Ppid ppid : counted) {
				addPeptide(ppid);
			}
		}
	}

	private void addPeptide(Ppid ppid) {
		List<Protein> proteins = peptideMatchMap.get(ppid.peptideSequence);
		if (proteins == null) {
			proteins = new ArrayList<Protein>();
			peptideMatchMap.put(ppid.peptideSequence, proteins);
			peptideViewMap.put(ppid.peptideSequence, new PeptideView(ppid.peptideSequence));
		}
		if (ppid.proteins == null) {
			return;
		}
		// One protein per accession: the first one seen.
		for (Protein protein : ppid.proteins) {
			boolean known = false;
			for (Protein knownProtein : proteins) {
				known = known || Objects.equals(knownProtein.getAccessionNum(), protein.getAccessionNum());
			}
			if (!known) {
				proteins.add(protein);
			}
		}
	}

	/** Peptide sequence -> the distinct proteins (by accession) it was matched to. */
	public Map<String, List<Protein>> getPeptideMatchMap() {
		return peptideMatchMap;
	}

	/** Peptide sequence -> its PeptideView. */
	public Map<String, PeptideView> getPeptideViewMap() {
		return peptideViewMap;
	}
}
