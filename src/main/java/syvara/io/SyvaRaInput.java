/*
 * Sends peak-list and annotated-peak-list parsing to the reader for the requested format, and
 * keeps the raw unmarshalled peaks from the last simple parse. The nested MatchTable holds one MS
 * peak list and one annotated list and limits both to sources that can be paired. It works in one
 * of three modes: no limit; same source only, where one name contains the other; or
 * comma-separated naming-convention codes. Source lists and matchable sources are computed once in
 * the constructor, so the filters use the sources present at that time.
 */
package syvara.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.tool.Troubleshooter;

public class SyvaRaInput {
	
	/**
	 * Filled only by parsePeaksFile; parseAnnotatedPeaksFile leaves it untouched.
	 */
	public Object unmarshalledMsPeaks;
	/**
	 * Passed only to the MZML_MZIDENTML_COMBI reader, so it must be set before
	 * parseAnnotatedPeaksFile to have any effect.
	 */
	private boolean readAsFileSets = false;
	private Troubleshooter troubleshooter;

	public SyvaRaInput(Troubleshooter troubleshooter){
		this.troubleshooter = troubleshooter;
	}
	
	public void setReadAsFileSets(boolean readAsFileSets){
		this.readAsFileSets = readAsFileSets;
	}
	
	public List<AnnotatedFeatureCoordinate> parsePeaksFile(String inputFile, String peaksFormat) throws JAXBException, IOException{
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		
		// Format names are compared ignoring case. APML and MPL are the only accepted formats; any
		// other value, including null, throws.
		if("APML".equalsIgnoreCase(peaksFormat)){
			ApmlInput inputBean = new ApmlInput(troubleshooter, null);
			out = inputBean.parseAsSimplePeaks(inputFile);
			this.unmarshalledMsPeaks = inputBean.getUnmarshalledMsPeaks();
		}
		else if("MPL".equalsIgnoreCase(peaksFormat)){
			MPLInput inputBean = new MPLInput(troubleshooter);
			out = inputBean.parseAsSimplePeaks(inputFile);
			this.unmarshalledMsPeaks = inputBean.getUnmarshalledMsPeaks();
		}else{
			throw new RuntimeException("Input file format [" + peaksFormat + "] not yet supported");
		}
		
		return out;
	}
	
	/**
	 * pepxmlDataType and pepxmlGeneratedBy are used only for PEPXML, and msPeaksFile and
	 * readAsFileSets only for MZML_MZIDENTML_COMBI.
	 */
	public List<AnnotatedFeatureCoordinate> parseAnnotatedPeaksFile(String annotatedPeaksFile, String pepxmlDataType, String pepxmlGeneratedBy, String annotatedPeaksFileFormat, String msPeaksFile, int[] indexesToParse) throws Exception{
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		
		if("APML".equalsIgnoreCase(annotatedPeaksFileFormat)){
			out = new ApmlInput(troubleshooter, null).parseAsAnnotatedPeaks(annotatedPeaksFile, indexesToParse);
		}
		else if("MZML_MZIDENTML_COMBI".equalsIgnoreCase(annotatedPeaksFileFormat)){
			out = new MzMLAndOrMzIdentMLInput(troubleshooter, null).parseAsAnnotatedPeaks(msPeaksFile, annotatedPeaksFile, this.readAsFileSets, indexesToParse, true, false);
		}
		else if("PEPXML".equalsIgnoreCase(annotatedPeaksFileFormat)){
			// PepXmlInput gets no statistical measure names here, so every pepXML search score is
			// stored as a plain search score.
			out = new PepXmlInput(troubleshooter, null).parseAsAnnotatedPeaks(annotatedPeaksFile, indexesToParse, pepxmlDataType, pepxmlGeneratedBy);
		}else{
			throw new RuntimeException("Input file format [" + annotatedPeaksFileFormat + "] not supported");
		}
		
		return out;
	}
	
	
	public static class MatchTable{
		private List<AnnotatedFeatureCoordinate> msPeakLists;
		private List<AnnotatedFeatureCoordinate> annotatedPeakList;
		private boolean matchOnSameSourceOnly;
		private String[] namingConventionCodesForMatching = null;
		private Map<String,Boolean> matchableCache = new HashMap<String,Boolean>();
		private List<String> msSources;
		private List<String> msmsSources;
		private List<String> listOfMatchableMsSources;
		private List<String> listOfMatchableMsMsSources;
		
		public MatchTable(
			List<AnnotatedFeatureCoordinate> msPeakLists,
			List<AnnotatedFeatureCoordinate> annotatedPeakList,			
			String namingConventionCodesForMatching,
			boolean matchOnSameSourceOnly
		){		
			this.msPeakLists = msPeakLists;
			this.annotatedPeakList = annotatedPeakList;
			// A null or empty string leaves the codes null. For example, "A,B" yields codes
			// ["A","B"], and spaces around codes are not trimmed.
			if(namingConventionCodesForMatching!=null && namingConventionCodesForMatching.length()>0){
				this.namingConventionCodesForMatching = namingConventionCodesForMatching.split(",");
			}
			
			this.matchOnSameSourceOnly = matchOnSameSourceOnly;
			// The two restricting modes exclude each other; setting both fails here, before any
			// source is computed.
			if(this.matchOnSameSourceOnly && this.namingConventionCodesForMatching!=null){
				throw new RuntimeException("Invalid options: either match on same source only OR match according to naming convention");
			}
			
			msSources = InputUtils.getSources(this.msPeakLists);
			msmsSources = InputUtils.getSources(this.annotatedPeakList);
			
			// Computed in both directions, because a source counts as matchable only if the other
			// side has a partner for it.
			listOfMatchableMsSources = getListOfMatchableSources(msSources, msmsSources); 
			listOfMatchableMsMsSources = getListOfMatchableSources(msmsSources, msSources);
		}
		
		private List<String> getListOfMatchableSources(List<String> sources1, List<String> sources2){
			List<String> matchableSources1 = new ArrayList<String>();
			// In unrestricted mode, the input list itself is returned, not a copy.
			if(matchOnSameSourceOnly==false && namingConventionCodesForMatching==null){
				matchableSources1 = sources1;
			}
			else{
				for(String s1 : sources1){
					if(hasCouple(sources2,s1)){
						matchableSources1.add(s1);
					}
				}
			}
			
			return matchableSources1;
		}
		
		public List<String> getMsSources(){
			return msSources;
		}
		
		public List<String> getMsmsSources(){
			return msmsSources;
		}
		
		public boolean hasCouple(List<String> sourcesList, String sourceName){
			boolean hasMatchableSources = false;
			for(int i=0; i<sourcesList.size(); i++){	
				// The same-source test applies in every mode. With naming codes set, a pair
				// therefore also matches when one name contains the other, even if their codes
				// differ.
				if(
					isSameSource(sourcesList.get(i), sourceName)
					||
					(
						(getNamingConventionCodesForMatching()!=null)
						&& 
						isMatchableAccordingToNamingConvention(sourcesList.get(i), sourceName)
					)
				){ 
					hasMatchableSources = true;
					break;
				}
			}
			return hasMatchableSources;
		}		
		
		public String[] getNamingConventionCodesForMatching(){
			return namingConventionCodesForMatching;
		}
		
		public boolean getMatchOnSameSourceOnly(){
			return matchOnSameSourceOnly;
		}
		
		/**
		 * Filtering tests each feature's sourceName against the matchable MS sources fixed at
		 * construction.
		 */
		public List<AnnotatedFeatureCoordinate> getFilteredMsPeakLists(){
			if(matchOnSameSourceOnly==false && namingConventionCodesForMatching==null){
				return msPeakLists;
			}
			else{
				List<AnnotatedFeatureCoordinate> filtered = new ArrayList<AnnotatedFeatureCoordinate>();
				for(AnnotatedFeatureCoordinate ms1 : msPeakLists){
					if(listOfMatchableMsSources.contains(ms1.sourceName)){
						filtered.add(ms1);
					}
				}
				return filtered;
			}
		}
		
		public List<AnnotatedFeatureCoordinate> getFilteredAnnotatedPeakList(){
			if(matchOnSameSourceOnly==false && namingConventionCodesForMatching==null){
				return annotatedPeakList;
			}
			else{
				List<AnnotatedFeatureCoordinate> filtered = new ArrayList<AnnotatedFeatureCoordinate>();				
				for(AnnotatedFeatureCoordinate ms2 : annotatedPeakList){
					if(listOfMatchableMsMsSources.contains(ms2.sourceName)){
						filtered.add(ms2);
					}
				}
				return filtered;
			}
		}
		
		
		public boolean isSameSource(String sourceName1, String sourceName2){
			// Substring containment in either direction, case-sensitive: "run1" matches
			// "run1_ms2", as it also matches "run10".
			if(sourceName1.contains(sourceName2) || sourceName2.contains(sourceName1)){
				return true;
			}
			else{
				return false;
			}
		}
		
		public boolean isMatchableAccordingToNamingConvention(String sourceName1, String sourceName2){
			boolean matchable = false;
			
			// The key keeps argument order, so (a,b) and (b,a) are computed and cached separately.
			String cacheKey = sourceName1+","+sourceName2;
			Boolean storedMatchable = matchableCache.get(cacheKey);
			if(storedMatchable!=null){
				matchable = storedMatchable;
			}
			else{
				int code1pos = -1, code2pos = -1;
				// Every code is tested and the last one a name contains wins: with codes
				// ["A","B"], "xAB" gets position 1. Names match only when both get the same
				// position, so "s_A1" (0) and "t_B1" (1) do not.
				for(int j=0; j<namingConventionCodesForMatching.length; j++){
					String code = namingConventionCodesForMatching[j];
					if(sourceName1.contains(code)){
						code1pos = j;
					}
					if(sourceName2.contains(code)){
						code2pos = j;
					}
				}
				// A name containing none of the codes aborts the whole match instead of counting
				// as unmatchable.
				if(code1pos==-1 || code2pos==-1){
					throw new RuntimeException("Naming convention codes not found in names " + sourceName1 + " OR " + sourceName2);
				}
				if(code1pos==code2pos){
					matchable = true;
				}
				else{
					matchable = false;
				}
				//store in cache
				matchableCache.put(cacheKey, matchable);
			}
			
			return matchable;
		}
		
		/**
		 * Counts the unfiltered list given to the constructor.
		 */
		public int getNrMsPeaks(){
			return msPeakLists.size();
		}
		
		public int getNrMs2Peaks(){
			return annotatedPeakList.size();
		}
		
		/**
		 * Counts annotated features that carry at least one Ppid.
		 */
		public int getNrSourceAnnotatedPeaks(){
			int out = 0;
			for(AnnotatedFeatureCoordinate annotated: annotatedPeakList){
				if(annotated.getAnnotations().size()>0){
					out++;
				}
			}			
			return out;
		}
		
		public int getNrUniquePeptides(){
			// The map keys act as a set, so each distinct peptide sequence is counted once across
			// all features, using exact, case-sensitive string equality.
			Map<String,String> peptideIds = new HashMap<String,String>();
			for(AnnotatedFeatureCoordinate msms: annotatedPeakList){
				for(Ppid ppid : msms.getAnnotations()){
					peptideIds.put(ppid.peptideSequence, "");
				}
			}
			return peptideIds.keySet().size();
		}
			
	}
	
	
}
