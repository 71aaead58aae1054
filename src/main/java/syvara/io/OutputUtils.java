/*
 * Builds APML with the generated JAXB types. writeOutApml assembles a root with a data processing
 * entry and an alignment whose sources are the sample labels and whose aligned features carry
 * their own count, then marshals it to the file. The translate methods copy internal features,
 * Ppids, proteins, modifications and scores field by field into APML objects, each calling the
 * level below: a feature's annotations go through the collection translator, which calls the
 * single-Ppid translator once per Ppid. No state is kept between calls, since every method builds
 * new objects from its arguments.
 */
package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.core.entities.Protein.PeptideSequenceLocation;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.ScoreCollectionType;
import syvara.parsers.apml.jaxb.SequenceLocationType;

/**
 * Writes APML documents and translates internal features and Ppids to their APML form.
 */
public class OutputUtils {

	public static void writeOutApml(String file, List<AlignedFeatureType> alignedFeatures, String[] sampleLabels,
			String description, String toolName) throws JAXBException {
		// Arrays.asList only wraps the array in a fixed-size list; the overload below just reads
		// it through addAll, so no copy is needed.
		writeOutApml(file, alignedFeatures, Arrays.asList(sampleLabels), description, toolName);
	}

	/**
	 * Writes an APML alignment of the aligned features, with the sample labels as its sources and
	 * a data processing entry naming the tool.
	 */
	public static void writeOutApml(String file, List<AlignedFeatureType> alignedFeatures, List<String> sampleLabels,
			String description, String toolName) throws JAXBException {
		Apml apml = new Apml();
		apml.setDataProcessing(new Apml.DataProcessing());
		apml.getDataProcessing().setDescription(description);
		apml.getDataProcessing().setSoftwareName(toolName);
		apml.setData(new Apml.Data());
		Apml.Data.Alignment alignment = new Apml.Data.Alignment();
		apml.getData().setAlignment(alignment);
		alignment.setSources(new Apml.Data.Alignment.Sources());
		alignment.getSources().getSource().addAll(sampleLabels);
		alignment.setAlignedFeatures(new Apml.Data.Alignment.AlignedFeatures());
		// The count is taken from the same list that is added next, so it always equals the number
		// of aligned feature elements written, e.g. 3 features give count 3.
		alignment.getAlignedFeatures().setCount(BigInteger.valueOf(alignedFeatures.size()));
		alignment.getAlignedFeatures().getAlignedFeature().addAll(alignedFeatures);
		JaxbUtils.getNewMarshaller(Apml.class).marshal(apml, new File(file));
	}

	/**
	 * The feature as a child feature of an aligned feature: coordinate (rt in minutes),
	 * intensities and the feature's Ppids.
	 */
	public static AlignedFeatureType.Features.Feature translateInternalFeatureToApmlAlignedFeature(AnnotatedFeatureCoordinate feature, int id) {
		AlignedFeatureType.Features.Feature out = new AlignedFeatureType.Features.Feature();
		out.setId(BigInteger.valueOf(id));
		FeatureType.Coordinate coordinate = new FeatureType.Coordinate();
		coordinate.setMz(feature.mz);
		// Internal rt is in seconds, as the readers produce it, while APML holds minutes, so 90 s
		// is written as 1.5; the float cast keeps only about seven significant digits.
		coordinate.setRt((float) (feature.rt / 60));
		coordinate.setCharge(feature.getChargeState());
		// The intensities are narrowed to float as well, whereas m/z is passed on unchanged.
		coordinate.setIntensity((float) feature.intensity);
		coordinate.setApexIntensity((float) feature.apexIntensity);
		coordinate.setNormalizedIntensity((float) feature.normalizedIntensity);
		out.setCoordinate(coordinate);
		// A feature without annotations gets no ppids element at all rather than an empty
		// collection.
		if (feature.getAnnotations().size() > 0) {
			out.setPpids(translateInternalPpidsToApmlPpids(feature.getAnnotations()));
		}
		return out;
	}

	/** The Ppids as an APML ppid collection, statistical measures included. */
	public static PpidCollectionType translateInternalPpidsToApmlPpids(List<Ppid> ppids) {
		PpidCollectionType out = new PpidCollectionType();
		for (Ppid ppid : ppids) {
			// Statistical measures are always included here; translateInternalPpidToApmlPpid takes
			// the flag for callers that need them left out.
			out.getPpid().add(translateInternalPpidToApmlPpid(ppid, true));
		}
		return out;
	}

	/**
	 * The Ppid in its APML form: sequence, m/z, charge, rank, annotation source and type,
	 * proteins with sequence locations, modifications and scores.
	 * @param includeStatisticalMeasures when false the statistical measures are left out
	 */
	public static PpidCollectionType.Ppid translateInternalPpidToApmlPpid(Ppid ppid, boolean includeStatisticalMeasures) {
		PpidCollectionType.Ppid out = new PpidCollectionType.Ppid();
		out.setPeptideSequence(ppid.peptideSequence);
		out.setMz(ppid.mz);
		out.setCharge(ppid.charge);
		out.setRank(ppid.getRank());
		out.setAnnotationSource(ppid.getAnnotationSource());
		out.setAnnotationSourceType(ppid.getAnnotationSourceType());
		// A null protein list leaves the proteins element unset, but an empty non-null list still
		// produces an empty proteins element.
		if (ppid.proteins != null) {
			out.setProteins(new PpidCollectionType.Ppid.Proteins());
			for (Protein protein : ppid.proteins) {
				PpidCollectionType.Ppid.Proteins.Protein apmlProtein = new PpidCollectionType.Ppid.Proteins.Protein();
				apmlProtein.setAccession(protein.getAccessionNum());
				apmlProtein.setSequenceLength(protein.sequenceLength);
				// Unlike proteins, an empty location list leaves the sequence locations element
				// unset, so empty and missing are written the same way.
				if (protein.sequenceLocations.size() > 0) {
					apmlProtein.setSequenceLocations(new PpidCollectionType.Ppid.Proteins.Protein.SequenceLocations());
					for (PeptideSequenceLocation location : protein.sequenceLocations) {
						SequenceLocationType apmlLocation = new SequenceLocationType();
						apmlLocation.setStart(location.start);
						apmlLocation.setEnd(location.end);
						apmlLocation.setType(location.type);
						apmlLocation.setSubstitutions(location.getSubstitutions());
						apmlLocation.setOtherDetails(location.getOtherDetails());
						apmlProtein.getSequenceLocations().getSequenceLocation().add(apmlLocation);
					}
				}
				out.getProteins().getProtein().add(apmlProtein);
			}
		}
		// Same null-versus-empty rule as for proteins: only null leaves the modifications element
		// out.
		if (ppid.modifications != null) {
			out.setModifications(new PpidCollectionType.Ppid.Modifications());
			for (Modification modification : ppid.modifications) {
				PpidCollectionType.Ppid.Modifications.Modification apmlModification = new PpidCollectionType.Ppid.Modifications.Modification();
				apmlModification.setPosition(modification.position);
				apmlModification.setValue(modification.value);
				apmlModification.setDescription(modification.description);
				apmlModification.setSearchType(modification.ms2SearchType);
				out.getModifications().getModification().add(apmlModification);
			}
		}
		// translateScores passes null through, so a Ppid with null scores gets no scores element,
		// while an empty list gives an empty collection; when the flag is false, statistical
		// measures are never set.
		out.setScores(translateScores(ppid.scores));
		if (includeStatisticalMeasures) {
			out.setStatisticalMeasures(translateScores(ppid.statisticalMeasures));
		}
		return out;
	}

	/**
	 * Shared by scores and statistical measures; each score keeps its own name, type and value, so
	 * the type string set by the reader decides how it is labelled in the output.
	 */
	private static ScoreCollectionType translateScores(List<Ms2SearchScore> scores) {
		if (scores == null) {
			return null;
		}
		ScoreCollectionType out = new ScoreCollectionType();
		for (Ms2SearchScore score : scores) {
			ScoreCollectionType.Score apmlScore = new ScoreCollectionType.Score();
			apmlScore.setName(score.name);
			apmlScore.setType(score.getType());
			apmlScore.setValue(score.value);
			out.getScore().add(apmlScore);
		}
		return out;
	}
}
