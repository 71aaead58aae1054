/*
 * Reads an APML file with JAXB and turns its features into AnnotatedFeatureCoordinate objects.
 * Both public parse methods call unmarshal, which stores the root in unmarshalledData, and then
 * parseApmlData. parseApmlData walks the peak lists first and then the child features of each
 * aligned feature, passing each one to addFeature. addFeature copies the coordinate, translates
 * the Ppids when annotations are requested, applies the optional troubleshooter filter and hands
 * the feature to InputUtils.addFeatureToResult. Each read replaces the stored root, so
 * getUnmarshalledMsPeaks reflects only the latest file.
 */
package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.ScoreCollectionType;
import syvara.tool.Troubleshooter;

/**
 * Reads the features of an APML file: those of every peak list (source = the peak list's
 * source) and the child features of each aligned feature (source = their own source).
 * Retention times are converted from minutes to seconds.
 */
public class ApmlInput {
	/**
	 * Assigned in unmarshal before any features are parsed, so it keeps the new root even if
	 * parsing later throws.
	 */
	private Apml unmarshalledData = null;
	/**
	 * May be null, in which case every score read from a Ppid's score collection stays in scores.
	 */
	private List<String> statisticalMeasuresNames;
	private Troubleshooter troubleshooter;

	public ApmlInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames){
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}

	/**
	 * The unmarshalled Apml root of the last file read, or null before any.
	 */
	public Object getUnmarshalledMsPeaks(){
		return this.unmarshalledData;
	}

	/**
	 * The features without annotations and without generated charge copies.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String inputApmlFile) throws JAXBException{
		return parseApmlData(unmarshal(inputApmlFile), null, false);
	}

	/**
	 * The features with their Ppids; a child feature of an aligned feature without ppids of its
	 * own gets those of the aligned feature. Copies are added for the given charge states (null:
	 * none).
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String inputApmlFile, int[] chargeStates) throws JAXBException{
		return parseApmlData(unmarshal(inputApmlFile), chargeStates, true);
	}

	private Apml unmarshal(String inputApmlFile) throws JAXBException{
		// A new unmarshaller is built on each call, so no JAXB state carries over between files.
		unmarshalledData = (Apml)JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory()).unmarshal(new File(inputApmlFile));
		return unmarshalledData;
	}

	private List<AnnotatedFeatureCoordinate> parseApmlData(Apml apml, int[] chargeStates, boolean parseAnnotations){
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		// Peak lists and alignment are each optional. Output order is peak-list features first,
		// then aligned children, each in file order.
		if(apml.getData().getPeakLists() != null){
			for(Apml.Data.PeakLists.PeakList peakList : apml.getData().getPeakLists().getPeakList()){
				for(FeatureType feature : peakList.getFeatures().getFeature()){
					// Plain peak-list features have no fallback, so only their own ppids are used.
					addFeature(out, feature, peakList.getSource(), null, chargeStates, parseAnnotations);
				}
			}
		}
		if(apml.getData().getAlignment() != null){
			for(AlignedFeatureType aligned : apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature()){
				for(AlignedFeatureType.Features.Feature feature : aligned.getFeatures().getFeature()){
					// The child's own source is used, not the aligned feature's, and the aligned
					// feature's ppids are passed as the fallback.
					addFeature(out, feature, feature.getSource(), aligned.getPpids(), chargeStates, parseAnnotations);
				}
			}
		}
		return out;
	}

	private void addFeature(List<AnnotatedFeatureCoordinate> out, FeatureType feature, String source,
			PpidCollectionType defaultPpids, int[] chargeStates, boolean parseAnnotations){
		AnnotatedFeatureCoordinate fc = new AnnotatedFeatureCoordinate();
		FeatureType.Coordinate coordinate = feature.getCoordinate();
		fc.mz = coordinate.getMz();
		// The coordinate holds minutes, and multiplying by 60 gives the seconds used elsewhere;
		// for example, 12.5 min becomes 750 s.
		fc.rt = PepXmlInput.floatToDouble(coordinate.getRt()) * 60;
		fc.setChargeState(coordinate.getCharge());
		fc.intensity = PepXmlInput.floatToDouble(coordinate.getIntensity());
		fc.apexIntensity = PepXmlInput.floatToDouble(coordinate.getApexIntensity());
		fc.normalizedIntensity = PepXmlInput.floatToDouble(coordinate.getNormalizedIntensity());
		fc.sourceName = source;
		fc.inputRef = feature;
		if(parseAnnotations){
			// Fallback applies only when the child's collection is null. A present but empty
			// collection leaves the feature unannotated, and the two collections are never merged.
			PpidCollectionType ppids = feature.getPpids() != null ? feature.getPpids() : defaultPpids;
			if(ppids != null){
				List<Ppid> translated = new ArrayList<Ppid>();
				for(PpidCollectionType.Ppid ppid : ppids.getPpid()){
					translated.add(translateApmlPpidToInternalPpid(ppid));
				}
				// Passing the feature itself as origin leaves matched false, and false for
				// skipKnownPeptides keeps every Ppid, including repeated peptide sequences.
				fc.addParsedAnnotations(translated, fc, false);
			}
		}
		// With no troubleshooter every feature is offered to the result; with one, only
		// features it selects.
		if(troubleshooter == null || troubleshooter.select(fc)){
			// For parseAsSimplePeaks chargeStates is null here.
			InputUtils.addFeatureToResult(out, fc, chargeStates);
		}
	}

	/**
	 * The inverse of OutputUtils.translateInternalPpidToApmlPpid. Scores whose names are in
	 * statisticalMeasuresNames are read as statistical measures.
	 */
	private Ppid translateApmlPpidToInternalPpid(PpidCollectionType.Ppid source){
		List<Protein> proteins = new ArrayList<Protein>();
		if(source.getProteins() != null){
			for(PpidCollectionType.Ppid.Proteins.Protein sourceProtein : source.getProteins().getProtein()){
				Protein protein = new Protein();
				protein.setAccessionNum(sourceProtein.getAccession());
				protein.sequenceLength = sourceProtein.getSequenceLength();
				protein.sequenceLocations = PepXmlInput.getTranslatedSequenceLocations(sourceProtein);
				proteins.add(protein);
			}
		}
		List<Modification> modifications = new ArrayList<Modification>();
		if(source.getModifications() != null){
			for(PpidCollectionType.Ppid.Modifications.Modification sourceModification : source.getModifications().getModification()){
				Modification modification = new Modification();
				modification.position = sourceModification.getPosition();
				modification.value = sourceModification.getValue();
				modification.description = sourceModification.getDescription();
				modification.ms2SearchType = sourceModification.getSearchType();
				modifications.add(modification);
			}
		}
		List<Ms2SearchScore> scores = new ArrayList<Ms2SearchScore>();
		List<Ms2SearchScore> statisticalMeasures = new ArrayList<Ms2SearchScore>();
		for(Ms2SearchScore score : translateScores(source.getScores())){
			// A score whose name is listed is moved to statisticalMeasures. For example, with the
			// list holding only "q", a score named "q" moves while every other score stays in
			// scores.
			if(statisticalMeasuresNames != null && statisticalMeasuresNames.contains(score.name)){
				statisticalMeasures.add(score);
			}
			else{
				scores.add(score);
			}
		}
		// The file's explicit statistical measures come after any moved from the score collection.
		statisticalMeasures.addAll(translateScores(source.getStatisticalMeasures()));
		Ppid out = new Ppid(source.getPeptideSequence(), source.getMz(), source.getCharge(), proteins, modifications, scores, statisticalMeasures);
		// The rank is copied as read. IdentificationsView picks rank 1 Ppids when a feature has
		// several, so this value decides which identification is counted.
		out.setRank(source.getRank());
		out.setAnnotationSource(source.getAnnotationSource());
		out.setAnnotationSourceType(source.getAnnotationSourceType());
		return out;
	}

	private List<Ms2SearchScore> translateScores(ScoreCollectionType source){
		List<Ms2SearchScore> out = new ArrayList<Ms2SearchScore>();
		// A missing collection yields an empty list, so callers loop over the result without a
		// null check.
		if(source != null){
			for(ScoreCollectionType.Score sourceScore : source.getScore()){
				Ms2SearchScore score = new Ms2SearchScore();
				score.name = sourceScore.getName();
				score.setType(sourceScore.getType());
				score.value = sourceScore.getValue();
				out.add(score);
			}
		}
		return out;
	}
}
