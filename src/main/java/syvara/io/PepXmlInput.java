/*
 * Reads a pepXML file through JAXB into an MsmsPipelineAnalysis tree and turns each spectrum query
 * of each run summary into an AnnotatedFeatureCoordinate with precursor m/z, retention time,
 * charge and intensity. Both public parse methods unmarshal the file and pass the tree to
 * parsePepXmlData. That method checks the data-type and generator options, gives each feature a
 * source name, and passes it through the optional Troubleshooter before handing it to InputUtils.
 * When annotations are requested, translateToFeatureCoordinate builds one Ppid per search hit
 * using the helpers for proteins, modifications, search scores and statistical measures. The
 * generator option decides which MzUtils m/z call is used, both for precursors and for hits.
 */
package syvara.io;

import com.mitaren.general.MzUtils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Element;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.core.entities.Protein.PeptideSequenceLocation;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.SequenceLocationType;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery.SearchResult;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery.SearchResult.SearchHit;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery.SearchResult.SearchHit.AlternativeProtein;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery.SearchResult.SearchHit.AnalysisResult;
import syvara.parsers.pepxml.jaxb.MsmsPipelineAnalysis.MsmsRunSummary.SpectrumQuery.SearchResult.SearchHit.ModificationInfo.ModAminoacidMass;
import syvara.parsers.pepxml.jaxb.NameValueType;
import syvara.tool.Troubleshooter;

public class PepXmlInput {
	/**
	 * Set only by parseAsSimplePeaks. parseAsAnnotatedPeaks keeps its tree local, so after that
	 * call this still holds null or an earlier file's tree.
	 */
	private MsmsPipelineAnalysis unmarshalledData = null;
	/**
	 * Names of search scores to treat as statistical measures rather than plain scores; when null,
	 * every search score goes to the score list.
	 */
	private List<String> statisticalMeasuresNames;
	private Troubleshooter troubleshooter;
	/**
	 * Accepted pepxmlDataType values. Of these, only DATA_TYPE_MULTI_2D changes behaviour: source
	 * names then come from spectrum ids instead of run base names.
	 */
	public static final String DATA_TYPE_SINGLE_1D = "single_1d";
	public static final String DATA_TYPE_SINGLE_2D = "single_2d";
	public static final String DATA_TYPE_MULTI_2D = "multi_2d";
	//these data are produced using proteome discoverer v1.4
	public static final String GENERATED_BY_PROTEOMEDISC_1_4 = "proteome_discoverer_v1.4";
	//these data are produced using other modalities
	public static final String GENERATED_BY_OTHER = "other";
	//percolator analysis type
    private static final String ANALYSIS_PERCOLATOR = "percolator";
    
    
	public PepXmlInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames){
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}
	
	public Object getUnmarshalledData(){
		return this.unmarshalledData;
	}
	
	/**
	 * Unmarshals the whole file into memory and parses it without annotations, passing a null
	 * index selection.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String inputPepxmlFile, String pepxmlDataType, String pepxmlGeneratedBy) throws JAXBException{
		Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(MsmsPipelineAnalysis.class, new ObjectFactory());
		unmarshalledData = (MsmsPipelineAnalysis)unmarshaller.unmarshal(new File(inputPepxmlFile));
		return parsePepXmlData(unmarshalledData, null, false, pepxmlDataType, pepxmlGeneratedBy);
	}
	
	/**
	 * Like parseAsSimplePeaks, but it keeps search hits as annotations and forwards indexesToParse
	 * to InputUtils.addFeatureToResult.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String inputPepxmlFile, int[] indexesToParse, String pepxmlDataType, String pepxmlGeneratedBy) throws JAXBException{
		Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(MsmsPipelineAnalysis.class, new ObjectFactory());
		MsmsPipelineAnalysis msmsPipelineAnalysis = (MsmsPipelineAnalysis)unmarshaller.unmarshal(new File(inputPepxmlFile));
		return parsePepXmlData(msmsPipelineAnalysis, indexesToParse, true, pepxmlDataType, pepxmlGeneratedBy);
	}
	
	public List<AnnotatedFeatureCoordinate> parsePepXmlData(MsmsPipelineAnalysis msmsPipelineAnalysis, int[] indexesToParse, boolean parseAsAnnotatedPeaks, String pepxmlDataType, String pepxmlGeneratedBy) throws JAXBException{
		// Both options must be non-blank. The data type is otherwise free text: any value other
		// than DATA_TYPE_MULTI_2D, compared ignoring case, behaves as a single-source type.
		if(pepxmlDataType==null || pepxmlDataType.trim().isEmpty() || pepxmlGeneratedBy==null || pepxmlGeneratedBy.trim().isEmpty()){
			throw new RuntimeException("For pepxml format the parameters pepxmlDataType and pepxmlGeneratedBy are mandatory. ");
		}
		
		// The generator, unlike the data type, must be one of the two known constants (ignoring
		// case); any other value fails before any spectrum is read.
		if(pepxmlGeneratedBy.equalsIgnoreCase(GENERATED_BY_PROTEOMEDISC_1_4) || pepxmlGeneratedBy.equalsIgnoreCase(GENERATED_BY_OTHER)){
			//proceed
		}
		else{
			throw new RuntimeException("Wrong value for parameter pepxmlGeneratedBy: " + pepxmlGeneratedBy);
		}
		
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		if(msmsPipelineAnalysis.getMsmsRunSummary()!=null){
			// For single_1d, single_2d or any other non-multi value, every feature of a run
			// summary shares that run's base name. For multi_2d, each feature gets a source name
			// cut from its own spectrum id.
			boolean allBaseNamesAreOneCombinedSource = !pepxmlDataType.equalsIgnoreCase(DATA_TYPE_MULTI_2D);
			for (int msmsRunSummaryIndex=0; msmsRunSummaryIndex < msmsPipelineAnalysis.getMsmsRunSummary().size(); msmsRunSummaryIndex++){
				MsmsRunSummary msmsRunSummary = msmsPipelineAnalysis.getMsmsRunSummary().get(msmsRunSummaryIndex);
				List<SpectrumQuery> spectrumQueryList = msmsRunSummary.getSpectrumQuery();
				for(int spectrumQueryIndex=0; spectrumQueryIndex < spectrumQueryList.size(); spectrumQueryIndex++){
					//get ms lines paired to msms
					AnnotatedFeatureCoordinate fc = translateToFeatureCoordinate(spectrumQueryList.get(spectrumQueryIndex), parseAsAnnotatedPeaks, pepxmlGeneratedBy);
					// Links the feature back to the spectrum query it was built from.
					fc.inputRef = spectrumQueryList.get(spectrumQueryIndex);
					fc.sourceName = allBaseNamesAreOneCombinedSource ? msmsRunSummary.getBaseName() : getSourceNameFromSpectrumId(spectrumQueryList.get(spectrumQueryIndex).getSpectrum());
					// With a Troubleshooter, only features for which select returns true are
					// passed to addFeatureToResult; without one, every feature is passed.
					if(troubleshooter!=null){
						if(troubleshooter.select(fc)){
							InputUtils.addFeatureToResult(out, fc, indexesToParse);
						}
					}
					else{
						InputUtils.addFeatureToResult(out, fc, indexesToParse);
					}
				}
			}
		}
		
		return out;
	}


	
	/**
	 * Drops the last three dot-separated parts, e.g. "runA.0042.0042.2" gives "runA". The id needs
	 * at least three dots; with fewer, lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getSourceNameFromSpectrumId(String spectrum){
		String sourceName = spectrum.substring(0, spectrum.lastIndexOf('.'));
		sourceName = sourceName.substring(0, sourceName.lastIndexOf('.'));
		sourceName = sourceName.substring(0, sourceName.lastIndexOf('.'));
		return sourceName;
	}
	
	/**
	 * Goes through the float's shortest decimal text so the double keeps the printed value: 12.3f
	 * becomes 12.3, whereas a plain widening cast gives 12.300000190734863.
	 */
	static double floatToDouble(float value){
		String valueAsString = Float.toString(value);
		return Double.parseDouble(valueAsString);
	}
	
	private AnnotatedFeatureCoordinate translateToFeatureCoordinate(SpectrumQuery sourceFeatureCoordinate, boolean parseAnnotations, String pepxmlGeneratedBy){
		AnnotatedFeatureCoordinate out = new AnnotatedFeatureCoordinate();
		
		if(pepxmlGeneratedBy.equalsIgnoreCase(GENERATED_BY_PROTEOMEDISC_1_4)){
			// The generator choice picks between two MzUtils conversions of precursor neutral mass
			// and assumed charge, and the same choice is repeated per search hit below. Assumed
			// charge must be present, since intValue() is called on it.
			out.mz = MzUtils.getMzValue(sourceFeatureCoordinate.getPrecursorNeutralMass(), sourceFeatureCoordinate.getAssumedCharge().intValue());
		}
		else{
			out.mz = MzUtils.getMzValueForNeutralMass(sourceFeatureCoordinate.getPrecursorNeutralMass(), sourceFeatureCoordinate.getAssumedCharge().intValue());
		}				
		// Retention time is taken in seconds as stored, converted through floatToDouble.
		out.rt = floatToDouble(sourceFeatureCoordinate.getRetentionTimeSec());
		out.setChargeState(sourceFeatureCoordinate.getAssumedCharge().intValue());
		// Precursor intensity is optional; when absent, the feature keeps its default intensity.
		if(sourceFeatureCoordinate.getPrecursorIntensity()!=null){
			out.intensity = sourceFeatureCoordinate.getPrecursorIntensity().floatValue();
		}

		if(parseAnnotations){
			if(sourceFeatureCoordinate.getSearchResult()!=null){
				
				List<SearchResult> searchResults = sourceFeatureCoordinate.getSearchResult();
				List<Ppid> ppids = new ArrayList<Ppid>();
				// Hits from all search results are flattened into one list, one Ppid per hit, in
				// document order.
				for(int i=0; i<searchResults.size(); i++){
					SearchResult searchResult = searchResults.get(i);
					if(searchResult.getSearchHit()!=null){
						for(int j=0; j<searchResult.getSearchHit().size(); j++){
							SearchHit searchHit = searchResult.getSearchHit().get(j);
							double mz;
							if(pepxmlGeneratedBy.equalsIgnoreCase(GENERATED_BY_PROTEOMEDISC_1_4)){
								// Each hit's m/z comes from its calculated neutral peptide mass
								// and the precursor's assumed charge, not from any per-hit charge.
								mz = MzUtils.getMzValue(searchHit.getCalcNeutralPepMass(), out.getChargeState());
							}
							else{
								mz = MzUtils.getMzValueForNeutralMass(floatToDouble(searchHit.getCalcNeutralPepMass()), out.getChargeState());
							}
							int chargeState = out.getChargeState();
							String peptideSequence = searchHit.getPeptide();
							List<Protein> proteinList = getTranslatedProteinList(searchHit);
							List<Modification> modificationList = getTranslatedModificationsList(searchHit);
							// Both lists are split from the same search scores by
							// statisticalMeasuresNames, so each score lands in exactly one of
							// them.
							List<Ms2SearchScore> scoreList = getMs2SearchScores(searchHit, this.statisticalMeasuresNames);
							List<Ms2SearchScore> statisticalList = getMs2SearchStatisticalMeasures(searchHit, this.statisticalMeasuresNames);
							Ppid ppid = new Ppid(peptideSequence, mz, chargeState, proteinList, modificationList, scoreList, statisticalList);
							// Rank is set only for a positive hit_rank; with 0 or below, the Ppid
							// keeps its default rank.
							if(searchHit.getHitRank() > 0L){
								ppid.setRank((int)searchHit.getHitRank());
							}
							ppids.add(ppid);
						}
					}
				}
				
				//parse annotations
				out.addParsedAnnotations(ppids, out, false);
			}
		}
				
		return out;
	}

	/**
	 * Returns every search score whose name is not in statisticalMeasuresNames, typed as an MS/MS
	 * search score, with the attribute text stored unparsed as the value.
	 */
	private List<Ms2SearchScore> getMs2SearchScores(SearchHit searchHit, List<String> statisticalMeasuresNames){
		List<Ms2SearchScore> out = new ArrayList<Ms2SearchScore>();
		for (int i = 0; i < searchHit.getSearchScore().size(); i++) {
			NameValueType nvt = searchHit.getSearchScore().get(i);
			boolean added = false;
			if(statisticalMeasuresNames!=null){
				if(statisticalMeasuresNames.contains(nvt.getName())){
					added = true; //do not add statistical measures to search scores
				}
			}
			if(!added){
				Ms2SearchScore score = new Ms2SearchScore();
				score.name = nvt.getName();
				score.setType("MS/MS search score");
				score.value = nvt.getValueAttribute();
				out.add(score);
			}
		}
		return out;
	}
	
	/**
	 * Collects statistical measures from two places: search scores whose names are listed in
	 * statisticalMeasuresNames, and the Percolator attributes of each analysis_result whose
	 * analysis is percolator.
	 */
	private List<Ms2SearchScore> getMs2SearchStatisticalMeasures(SearchHit searchHit, List<String> statisticalMeasuresNames){
		List<Ms2SearchScore> out = new ArrayList<Ms2SearchScore>();
		
		//step 0: parse search scores to find statistical measures (check if they are in stat measures list: if so store them as such, if not do not store it). This is done because there is no way to know on a priori basis whether search scores tags contain statistical measures
		for (int i = 0; i < searchHit.getSearchScore().size(); i++) {
			NameValueType nvt = searchHit.getSearchScore().get(i);
			if(statisticalMeasuresNames!=null){
				if(statisticalMeasuresNames.contains(nvt.getName())){
					Ms2SearchScore score = new Ms2SearchScore();
					score.name = nvt.getName();
					score.setType("Statistical measure");
					score.value = nvt.getValueAttribute();
					out.add(score);
				}
			}
		}
		
		//step 1: parse tags
		if(searchHit.getAnalysisResult() != null){
        	for(AnalysisResult analysisResult : searchHit.getAnalysisResult()) {
        		// The analysis name is matched ignoring case, and other analysis types are
        		// skipped. The payload is cast to a DOM Element, so a non-element payload throws
        		// ClassCastException.
        		if(analysisResult.getAnalysis().equalsIgnoreCase(ANALYSIS_PERCOLATOR)) {
        			Element e = (Element)analysisResult.getAny();
        			// Each Percolator result adds three entries, in this order: probability, PEP
        			// and q-Value, each holding the raw attribute text.
        			String probability = e.getAttribute("probability");
        			Ms2SearchScore score1 = new Ms2SearchScore();
        			score1.name = "Percolator: probability";
					score1.setType("Percolator probability");
					score1.value = probability;
					out.add(score1);
					String pep = e.getAttribute("PEP");
					Ms2SearchScore score2 = new Ms2SearchScore();
					score2.name = "Percolator: PEP";
					score2.setType("Percolator PEP");
					score2.value = pep;
					out.add(score2);
					String qvalue = e.getAttribute("q-Value");
					Ms2SearchScore score3 = new Ms2SearchScore();
					score3.name = "Percolator: q-Value";
					score3.setType("Percolator q-Value");
					score3.value = qvalue;
					out.add(score3);
        		}
           	}
		}    		

		return out;
	}
	
	
	
	
	/**
	 * The hit's main protein always comes first, followed by each alternative protein in document
	 * order. Only accession numbers are filled; sequence length is set to 0.
	 */
	private List<Protein> getTranslatedProteinList(SearchHit searchHit){
		List<Protein> outList = new ArrayList<Protein>();
		Protein p0 = new Protein();
		p0.setAccessionNum(searchHit.getProtein());
		p0.sequenceLength = 0;
		outList.add(p0);
		if(searchHit.getAlternativeProtein() != null){
			for (AlternativeProtein alternativeProtein : searchHit.getAlternativeProtein()) {
            	Protein p1 = new Protein();
            	p1.setAccessionNum(alternativeProtein.getProtein());
            	p1.sequenceLength = 0;
            	outList.add(p1);
            }
		}
		return outList;
	}
	
	/**
	 * Converts APML sequence locations, not pepXML data, and returns an empty list when the
	 * protein has none. Start, end and type are copied directly; substitutions and other details
	 * are set only when present, so otherwise the target keeps its defaults.
	 */
	static List<PeptideSequenceLocation> getTranslatedSequenceLocations(PpidCollectionType.Ppid.Proteins.Protein sourceProtein){
		List<PeptideSequenceLocation> outList = new ArrayList<PeptideSequenceLocation>();
		if(sourceProtein.getSequenceLocations()!=null){
			if(sourceProtein.getSequenceLocations().getSequenceLocation() != null){
				List<SequenceLocationType> inList = sourceProtein.getSequenceLocations().getSequenceLocation();
				for(int i=0; i<inList.size(); i++){
					PeptideSequenceLocation psl = new PeptideSequenceLocation();
					psl.start = inList.get(i).getStart();
					psl.end = inList.get(i).getEnd();
					if(inList.get(i).getSubstitutions() != null){
						psl.setSubstitutions(inList.get(i).getSubstitutions());
					}
					psl.type = inList.get(i).getType();
					if(inList.get(i).getOtherDetails() != null){
						psl.setOtherDetails(inList.get(i).getOtherDetails());
					}
					outList.add(psl);
				}
			}
		}
		
		return outList;
	}
	
	private List<Modification> getTranslatedModificationsList(SearchHit searchHit){
		List<Modification> outList = new ArrayList<Modification>();
		if(searchHit.getModificationInfo() != null){
        	if(searchHit.getModificationInfo().getModAminoacidMass() != null){
        		for (ModAminoacidMass modification : searchHit.getModificationInfo().getModAminoacidMass()) {
                	Modification mod = new Modification();
                	// Position is narrowed with intValue() and the value is the modified residue
                	// mass as given; description and search type are set to empty strings.
                	mod.position = modification.getPosition().intValue();   
                	mod.value = modification.getMass();
                	mod.description = "";
                	mod.ms2SearchType = "";
                	outList.add(mod);
                }
        	}
        }
		return outList;
	}

	
}
