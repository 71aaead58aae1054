/*
 * Reads MS2 identification features listed in a config file, sums their intensities per peptide
 * sequence and per sample, and writes the totals as an APML alignment, a TSV table and,
 * optionally, an HTML report. main parses and validates the arguments, then hands off to
 * runNapQTool. runNapQTool checks the features, groups them by peptide sequence and run key (the
 * run name with its fraction code removed), and then merges run keys into samples by substring
 * match on each sample code. writeOutToApmlAlignmentFormat turns each peptide's per-sample totals
 * into one aligned feature, with one sub-feature per sample in the order the sample codes were
 * given, and drops peptides whose totals are all zero.
 */
package com.mitaren.napq.tool;

import com.mitaren.general.Utils;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideView;
import syvara.io.InputUtils;
import syvara.io.OutputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeatureType.Coordinate;
import syvara.parsers.apml.jaxb.AlignedFeatureType.Features;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType;

public class NapQTool {


	public static void main(String[] args) throws Exception {

		// Only a completely empty argument list triggers the usage text; each parameter is checked
		// as it is read below.
		if (args.length == 0) {
			System.err
					.println("Usage: java -jar NapQ.jar"
							+ "  -identificationsConfigFile $identificationsConfigFile"
							+ " -namingConventionCodesForSamples $namingConventionCodesForSamples"
							+ " [\t-namingConventionCodesForFractions $namingConventionCodesForFractions]"
							+ " -outputApml $ outputApml"
							+ " -outputTsv $outputTsv"
							+ " [-outReport $htmlReportFile -outReportPicturesPath $htmlReportFile.files_path]"
							);
			throw new RuntimeException("wrong arguments");
		}

		Date startDate = new Date();

		String identificationsConfigFile = Utils.getCmdParameter(args,"identificationsConfigFile",true);

		// Each entry of this array is later passed unchanged to InputUtils.parseMs2Features, which
		// yields the features.
		String[] quantificationInputArray = Utils.file2StringArray(new FileInputStream(identificationsConfigFile), true,true);

		String namingConventionCodesForSamplesParam =Utils.getCmdParameter(args,"namingConventionCodesForSamples",false);

		String[] namingConventionCodesForSamples = null;
		// The checks and loops that follow iterate over the codes and require a list, so an absent
		// or empty sample list is rejected.
		if ((namingConventionCodesForSamplesParam != null)
				&& (namingConventionCodesForSamplesParam.length() != 0)) {
			namingConventionCodesForSamplesParam = Utils
					.unescapeGalaxyString(namingConventionCodesForSamplesParam);
			// The codes are split on commas, and their order here fixes the order of the sample
			// columns in both the APML and the TSV output.
			namingConventionCodesForSamples = Utils.getTrimmedSplit(namingConventionCodesForSamplesParam, ",");

		} else {
			throw new RuntimeException("Missing mandatory parameter -namingConventionCodesForSamples");
		}

		String namingConventionCodesForFractionsParam = Utils.getCmdParameter(args,"namingConventionCodesForFractions",false);

		String[] namingConventionCodesForFractions = null;
		// Fraction codes are optional; when they are absent the array stays null and every run
		// name acts as its own run key in getReplicateRunName.
		if ((namingConventionCodesForFractionsParam != null)
				&& (namingConventionCodesForFractionsParam.length() != 0)) {
			namingConventionCodesForFractionsParam = Utils
					.unescapeGalaxyString(namingConventionCodesForFractionsParam);
			namingConventionCodesForFractions = Utils.getTrimmedSplit(namingConventionCodesForFractionsParam, ",");
		}

		String outputApml = Utils.getCmdParameter(args,"outputApml",true);

		String outputTsv = Utils.getCmdParameter(args,"outputTsv",true);

		String outReport = Utils.getCmdParameter(args,"outReport",false);

		String outReportPicturesPath = Utils.getCmdParameter(args,"outReportPicturesPath",false);
		

		// "None" in any letter case turns into an empty string, which the check in runNapQTool
		// treats like a missing value, so no report is written.
		if("None".equalsIgnoreCase(outReport)){
			outReport = "";
		}
		
		runNapQTool(quantificationInputArray, namingConventionCodesForSamples,namingConventionCodesForFractions,
				outputApml,outputTsv,outReport,outReportPicturesPath);

		Date endDate = new Date();
		// The seconds are printed with integer division, so 1999 ms prints as "Took 1 seconds".
		long mSecsElapsed = endDate.getTime() - startDate.getTime();

		System.out.println("Took " + mSecsElapsed / 1000 + " seconds");

	}

	private static void runNapQTool(String[] quantificationInputArray,
			String[] namingConventionCodesForSamples, String[] namingConventionCodesForFractions,
			String outputApml,String outputTsv,String outReportFile, String outReportPicturesPath) throws Exception {

		List<String> globalAnnotationWarnings = new ArrayList<String>();
		boolean postProcessWithGuidedAlignment = false;
		// Guided-alignment post-processing is switched off for this parse.
		List<AnnotatedFeatureCoordinate> peptideFeatures = InputUtils.parseMs2Features(quantificationInputArray, postProcessWithGuidedAlignment, false,null);


		//intensity must be present in at least one of the features
		boolean foundIntensity = foundIntensity(peptideFeatures);
		// Failing here, before any grouping, stops the run when no feature carries any of the
		// three intensity values.
		if (! foundIntensity){
			throw new RuntimeException("No intensity(quantification) information could be found in the given input file.");
		}
		
		//checking run names start
		String namesNotFound = getNamesNotFound(peptideFeatures,
				namingConventionCodesForSamples);
		// Matching is by substring: the code "ctrl" is found in a run named "run_ctrl_01".
		if (namesNotFound.length() > 0) {
			throw new RuntimeException(
					"Given list of 'part of run/file name that identifies the sample' is incorrect. The following were NOT found in the 'run names' of the input data: "
							+ namesNotFound);
		}
		//end checking//

		//init peptide views for identification purposes
		IdentificationsView identificationsView = new IdentificationsView();
		// The view is filled from all features here and is later read per peptide sequence for its
		// protein matches and peptide view when output is written.
		identificationsView.initProteinStatsAndMatchMaps(peptideFeatures, false);

		//init cumulative map
		Map<String, Map<String, CumulativePeptide>> peptideViewMap = new HashMap<String, Map<String, CumulativePeptide>>();

		//init cumulative peptide for each fraction
		Map<String, CumulativePeptide> fractionMap;

		//load all identifications
		for (AnnotatedFeatureCoordinate peptide : peptideFeatures) {

			// getRank1Annotation needs at least one annotation, so features without any are
			// skipped and add nothing to the totals.
			if (peptide.getAnnotations().size() == 0){
				continue;
			}
			AnnotatedFeatureCoordinate.Ppid ppid = getRank1Annotation(peptide, globalAnnotationWarnings);

			//map: peptideSequence  --> Map<fractionCode,CumulativePeptide>

			fractionMap = peptideViewMap.get(ppid.peptideSequence);
			if (fractionMap == null) {
				fractionMap = new HashMap<String, CumulativePeptide>();
				peptideViewMap.put(ppid.peptideSequence, fractionMap);
			}


			// With fraction code "_F2", a feature from run "ctrl_F2" lands under run key "ctrl",
			// merging all fractions of one run.
			String fractionCode = getReplicateRunName(peptide,namingConventionCodesForFractions);

			CumulativePeptide replicatePeptide = fractionMap.get(fractionCode);

			if (replicatePeptide == null) {
				replicatePeptide = new CumulativePeptide();
				fractionMap.put(fractionCode, replicatePeptide);
			}

			replicatePeptide.processNewIdentifiedFeature(peptide);
		}

		//peptide map; sampleCode->CumulativePeptide
		Map<String, Map<String, CumulativePeptide>> peptideSamplesMap = new HashMap<String, Map<String, CumulativePeptide>>();

		Map<String, Map<String, String>> reportSamplesFractionsStructure = initSamplesAndReplicate(namingConventionCodesForSamples);

		Map<String, CumulativePeptide> samplePeptide;
		for (String peptideSequence : peptideViewMap.keySet()) {
			samplePeptide = peptideSamplesMap.get(peptideSequence);
			if (samplePeptide == null) {
				samplePeptide = new HashMap<String, CumulativePeptide>();
				peptideSamplesMap.put(peptideSequence, samplePeptide);
			}

			// Every sample code gets an accumulator even when no run key matches it, so the lookup
			// in getApmlAlignedFeatureFromPeptideSamplesMap finds one for each code.
			for (String sampleCode : namingConventionCodesForSamples) {
				CumulativePeptide sample = samplePeptide.get(sampleCode);
				if (sample == null) {
					sample = new CumulativePeptide();
					samplePeptide.put(sampleCode, sample);
				}

				Map<String, CumulativePeptide> peptideFractions = peptideViewMap.get(peptideSequence);
				Set<String> fractions = peptideFractions.keySet();
				
				for (String fraction : fractions) {
					// This is a substring test, so a run key that contains two sample codes is
					// added to both samples.
					if (!fraction.contains(sampleCode))
						continue;

					CumulativePeptide cumulFract = peptideFractions.get(fraction);
					sample.processNewReplicateLevelIdentification(cumulFract);

					// The inner map serves as a set, with an empty value, recording which run keys
					// fed each sample for the report.
					Map<String, String> fractionSet = reportSamplesFractionsStructure.get(sampleCode);
					fractionSet.put(fraction, "");
				}
			}

		}

		writeOutToApmlAlignmentFormat(peptideSamplesMap, identificationsView,outputApml, outputTsv, namingConventionCodesForSamples);
		
		// A null or empty report path skips the HTML report; the APML and TSV files are always
		// written.
		if(outReportFile != null && !outReportFile.equals("")){
			NapQReport report = new NapQReport(outReportFile,outReportPicturesPath,reportSamplesFractionsStructure,peptideSamplesMap,globalAnnotationWarnings);
			report.writeReport();
		}
	}

	private static Map<String, Map<String, String>> initSamplesAndReplicate(
			String[] namingConventionCodesForSamples) {

		Map<String, Map<String, String>> samplesAndFractions = new HashMap<String, Map<String,String>>();

		for(String sample:namingConventionCodesForSamples){
			Map<String, String> fractions = new HashMap<String,String>();
			samplesAndFractions.put(sample, fractions);
		}
		return samplesAndFractions;
	}

	private static String getNamesNotFound(
			List<AnnotatedFeatureCoordinate> peptideFeatures,
			String[] namingConventionCodesForSamples) {
		
		// The map serves as a set of distinct run names, so each name is searched only once per
		// code.
		Map<String,String> distinctSourceNames = new HashMap<String,String>();
		for(AnnotatedFeatureCoordinate peptide:peptideFeatures){
			distinctSourceNames.put(peptide.sourceName, "");
		}
		
		Set<String> namesToSearch = distinctSourceNames.keySet();
		
		String namesNotFound = "";
		boolean sourceFound = false;
		for (String sourceCode : namingConventionCodesForSamples) {
			sourceFound = false;
			for (String sourceName : namesToSearch) {
				if (sourceName.contains(sourceCode)) {
					sourceFound = true;
					break;
				}
			}

			if (sourceFound == false) {
				// Missing codes are quoted and joined with semicolons, e.g. codes A and B with
				// only A found give "B" in quotes followed by a semicolon.
				namesNotFound = namesNotFound + "\"" + sourceCode + "\";";
			}
		}
    
		return namesNotFound;
	}

	private static boolean foundIntensity(List<AnnotatedFeatureCoordinate> ms2Features) {
		for(AnnotatedFeatureCoordinate feature : ms2Features){
			// A feature counts as having intensity if any one of the three values is positive.
			if(feature.intensity>0 ||
					feature.apexIntensity>0 ||
					feature.normalizedIntensity>0){
				return true;
			}
		}
		return false;
	}
	
	private static void writeOutToApmlAlignmentFormat(
			Map<String, Map<String, CumulativePeptide>> peptideSamplesMap,
			IdentificationsView identificationsView,
			String outputApml,
			String outputTsv,
			String[] namingConventionCodes) throws JAXBException, IOException {
		
		List<AlignedFeatureType> apmlFeatures = new ArrayList<AlignedFeatureType>();

		Map<String, CumulativePeptide> samples;
		int alignedId = 0;
		AlignedFeatureType alignedFeature;
		int countPeptidesNoIntensity = 0;
		for(String peptideSequence : peptideSamplesMap.keySet()){

			samples = peptideSamplesMap.get(peptideSequence);
			// The id is incremented before the skip check and starts at 1, so skipped peptides
			// leave gaps. Ids follow HashMap iteration order, not the input order.
			alignedId++;

			alignedFeature = getApmlAlignedFeatureFromPeptideSamplesMap(peptideSequence, alignedId, samples,
					identificationsView,namingConventionCodes);
			if(alignedFeature == null){
				countPeptidesNoIntensity++;
			}else{
				apmlFeatures.add(alignedFeature);
			}

		}
		
		// foundIntensity passed, yet every peptide summed to zero; the two checks disagree, so the
		// run stops here.
		if(apmlFeatures.size() == 0 && countPeptidesNoIntensity>0){
			throw new RuntimeException("unexpected error: no intensity info found, but not detected by validation");
		}
		System.out.println("Number identifications skipped because of no intensity information: "+countPeptidesNoIntensity);
		
		OutputUtils.writeOutApml(outputApml, apmlFeatures, namingConventionCodes, "Post-processing / peptide quantification ", "NapQ");
		// The TSV is built from the same kept features as the APML file, so both list the same
		// peptides.
		writeOutTsv(outputTsv, apmlFeatures, namingConventionCodes);
	}

	/**
	 * Writes a header row (peptide, then the sample codes), then per aligned feature its peptide
	 * sequence and the sample-level intensity of each sample.
	 */
	private static void writeOutTsv(String outputTsv, List<AlignedFeatureType> apmlFeatures, String[] namingConventionCodes) throws IOException {
		FileWriter fw = new FileWriter(outputTsv);
		try {
			// The header lists the sample codes in the same order the features were added, so the
			// columns line up.
			fw.write("peptide\t" + String.join("\t", namingConventionCodes) + "\n");
			for (AlignedFeatureType alignedFeature : apmlFeatures) {
				// Each aligned feature carries exactly one ppid, added in
				// getApmlAlignedFeatureFromPeptideSamplesMap.
				fw.write(alignedFeature.getPpids().getPpid().get(0).getPeptideSequence());
				for (Features.Feature feature : alignedFeature.getFeatures().getFeature()) {
					// Only the plain intensity is written, as the float stored on the coordinate;
					// apex and normalized intensities appear only in the APML file.
					fw.write("\t" + feature.getCoordinate().getIntensity());
				}
				fw.write("\n");
			}
		} finally {
			fw.close();
		}
	}

	private static AlignedFeatureType getApmlAlignedFeatureFromPeptideSamplesMap(
			String peptideSequence, int alignedId,
			Map<String, CumulativePeptide> samples,
			IdentificationsView identificationsView,
			String[] files) {

		AlignedFeatureType alignedFeature = new AlignedFeatureType();
		alignedFeature.setId(BigInteger.valueOf(alignedId));

		alignedFeature.setFeatures(new Features());
		// There is one sub-feature per sample code, whether or not that sample had any matching
		// run.
		alignedFeature.getFeatures().setCount(BigInteger.valueOf(files.length));

		Coordinate coordinate = new Coordinate();
		alignedFeature.setCoordinate(coordinate);

		CumulativePeptide filePeptide;

		double sumSampleLevelIntensity = 0.0;
		for(int i=0;i<files.length;i++){
			// This relies on runNapQTool having created an accumulator for every sample code of
			// every peptide.
			filePeptide = samples.get(files[i]);

			double sampleApexIntensity = filePeptide.getSampleLevelApexIntensity();
			double sampleNormalizedIntensity = filePeptide.getSampleLevelNormalizedIntensity();
			double sampleIntensity = filePeptide.getSampleLevelIntensity();

			// This sum, across all three intensity kinds and all samples, is used only for the
			// zero test further down.
			sumSampleLevelIntensity += sampleIntensity+sampleNormalizedIntensity+sampleApexIntensity;

			// Ids stay unique across aligned features because i is less than the number of
			// samples, e.g. with 3 samples, aligned id 2 gives sub-feature ids 6, 7 and 8.
			int id = alignedId*files.length+i;

			Features.Feature feature = new Features.Feature();
			feature.setId(BigInteger.valueOf(id));
			feature.setCoordinate(new FeatureType.Coordinate());
			feature.setSource(files[i]);
			// The double totals are narrowed to float for the APML coordinate.
			feature.getCoordinate().setApexIntensity((float)sampleApexIntensity);
			feature.getCoordinate().setNormalizedIntensity((float)sampleNormalizedIntensity);
			feature.getCoordinate().setIntensity((float)sampleIntensity);
			alignedFeature.getFeatures().getFeature().add(feature);
		}

		// Charge is fixed at 0 because the feature aggregates identifications rather than
		// describing one measured ion.
		coordinate.setCharge(0);


		List<Protein> proteins = identificationsView.getPeptideMatchMap().get(peptideSequence);
		PeptideView pepview = identificationsView.getPeptideViewMap().get(peptideSequence);
		AnnotatedFeatureCoordinate.Ppid	aPpid = getInternalPpidForPeptide(pepview,proteins);
		// The ppid is relabelled as produced by this processing, with no annotation source.
		aPpid.setAnnotationSourceType("NapQ_PROCESSING");
		aPpid.setAnnotationSource(null);
		PpidCollectionType.Ppid apmlPpid = OutputUtils.translateInternalPpidToApmlPpid(aPpid,false);

		alignedFeature.setPpids(new AlignedFeatureType.Ppids());
		alignedFeature.getPpids().setCount(BigInteger.ONE);
		alignedFeature.getPpids().getPpid().add(apmlPpid);

		//peptides without intensity information are skipped in writing out of the results
		if(sumSampleLevelIntensity==0){
			return null;
		}

		return alignedFeature;
	}

	private static Ppid getInternalPpidForPeptide(PeptideView pepview,
			List<Protein> proteins) {

		// The score is a fixed placeholder of "0", since the aggregated feature has no single
		// search score of its own.
		Ms2SearchScore ms2SearchScore = new AnnotatedFeatureCoordinate.Ms2SearchScore();
		ms2SearchScore.setType("NapQ_PROCESSING");
		ms2SearchScore.name = "Best identification Z-SCORE";
		ms2SearchScore.value = "0";
		
		List<Ms2SearchScore> ms2SearchScores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		ms2SearchScores.add(ms2SearchScore);

		
		List<Modification> modifications = new ArrayList<Modification>();
		// The numeric fields are fixed zeros and the modification list is empty; only the sequence
		// and the protein matches come from the identification data.
		return new Ppid(pepview.getPeptideSequence(), 0.0, 0, proteins, modifications, ms2SearchScores, null);
	}


	private static String getReplicateRunName(
			AnnotatedFeatureCoordinate peptide,
			String[] namingConventionCodesForFractions) {

		// Without fraction codes, features are grouped by their full run name.
		if (namingConventionCodesForFractions == null) {
			return peptide.sourceName;
		}

		String fileName = peptide.sourceName;

		// The first code in array order that occurs in the name wins, and replace removes every
		// occurrence of it, e.g. "S1_F2" with codes "_F1","_F2" gives "S1". A name with no
		// matching code is returned unchanged.
		for (String fractionCode : namingConventionCodesForFractions) {
			if (fileName.contains(fractionCode)) {
				fileName = fileName.replace(fractionCode, "");
				break;
			}
		}

		return fileName;
	}
	
	private static Ppid getRank1Annotation(AnnotatedFeatureCoordinate peptide,List<String>  globalAnnotationWarnings){
		
		// get the ppid annotation with rank == 1
		Ppid ppid=null;
		// A lone annotation is taken whatever its rank.
		if (peptide.getAnnotations().size() == 1) {
			ppid = peptide.getAnnotations().get(0);
		} else {
			for (Ppid p:peptide.getAnnotations()){
				// The loop does not break, so if several annotations have rank 1, the last one
				// wins.
				if (p.getRank() == 1) { 
					ppid = p;
				}
			}
		}

		// When no annotation has rank 1, the first is used and the ambiguity is recorded for the
		// report.
		if (ppid == null) {
			ppid = peptide.getAnnotations().get(0);
			String warning = "WARNING: ambiguous identification: feature found with multiple peptide annotations and not ranked [m/z="+peptide.mz+"file="+peptide.sourceName+"]";
			// The warning text includes m/z and run name, so only exact repeats of the same
			// feature data are collapsed.
			if(!globalAnnotationWarnings.contains(warning)){
				globalAnnotationWarnings.add(warning);
			}
		}
		
		return ppid; 
		
	}

}
