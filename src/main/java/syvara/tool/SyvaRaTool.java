package syvara.tool;

import com.mitaren.general.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;
import syvara.io.SyvaRaOutput;
import syvara.io.report.SyvaRaReport;

/**
 * The main class of SyvaRa (reader, matcher and writer):
 * reads a peak list and an annotated peaks file (peptide identifications),
 * matches MS1 features with identified peptides, writes an output table
 * and optionally an HTML report.
 */

public class SyvaRaTool {

   
	public static void main (String[] args) throws JAXBException, IOException, URISyntaxException, Exception {
		// Any missing required parameter is left for getCmdParameter to report; this check only
		// catches a fully empty command line.
		if (args.length == 0) {
			System.err.println ("Usage: java -jar SyvaRaTool.jar "
					+ "-plInputFormat format -pl filename "
					+ "-ppidsInputFormat format -ppids filename [-spectraDataFile filename -ppidsFileGrouping ppidsFileGrouping] "
					+ "-out filename -mtol value -rttol value "
					+ "-outReport outReportHtmlfilename");
			throw new RuntimeException ("wrong arguments");
		}

		Date startTime = new Date();

		//Peak list
		String plInputFormat  = Utils.getCmdParameter (args, "plInputFormat", true);
		String plFile         = Utils.getCmdParameter (args, "pl", true);
		
		//Annotated peaks file (with peptide ids)
		String ppidsInputFormat = Utils.getCmdParameter (args, "ppidsInputFormat", true);
		String ppidsFile        = Utils.getCmdParameter (args, "ppids", true);
		// The description is required even though it is only passed on to the output writer.
		String ppidsFileDescription = Utils.getCmdParameter (args, "ppidsFileDescription", true);
		
		String outFile = Utils.getCmdParameter (args, "out", true);
		double mzTolerance = Double.parseDouble (Utils.getCmdParameter (args, "mtol", true)); 
		int rtTolerance = Integer.parseInt (Utils.getCmdParameter (args, "rttol", true)); 
		// The parse calls throw NumberFormatException on a non-numeric value before any input file
		// is read.
		int rtShiftDetectionWindow = Integer.parseInt(Utils.getCmdParameter (args, "rtShiftDetectionWindow", true));
		
		boolean spectraDataFileRequired = false;
		// mzML/mzIdentML input needs the spectra data file, so that parameter becomes mandatory
		// only for this format.
		if (ppidsInputFormat.equalsIgnoreCase (PEAKS_PPIDS_INPUT_FORMAT_MZML_MZIDENTML_COMBI)){
			spectraDataFileRequired = true;
		}
		
		String spectraDataFile = Utils.getCmdParameter (args, "spectraDataFile", spectraDataFileRequired);
		String ppidsFileGrouping =  Utils.getCmdParameter (args, "ppidsFileGrouping", false);
		
		boolean pepxmlDataTypeRequired = false;
		boolean pepxmlGeneratedByRequired = false;
		// pepXML input needs both the data type and the generating tool, so both become mandatory
		// only here.
		if (ppidsInputFormat.equalsIgnoreCase (PEAKS_PPIDS_INPUT_FORMAT_PEPXML)){
			
			pepxmlDataTypeRequired = true;
			pepxmlGeneratedByRequired = true;
		}
		
		String pepxmlDataType = Utils.getCmdParameter (args, "pepxmlDataType", pepxmlDataTypeRequired);
		String pepxmlGeneratedBy = Utils.getCmdParameter (args, "pepxmlGeneratedBy", pepxmlGeneratedByRequired);
		
		String outUnmatchedMS2 = Utils.getCmdParameter (args, "outUnmatchedMS2", false);  // ms2
		
		String outReport = Utils.getCmdParameter (args, "outReport", false); // html
		String outReportPicturesPath = Utils.getCmdParameter (args, "outReportPicturesPath", false);
		
		// "None" means no report; it is turned into an empty string so runSyvaRaTool skips the
		// report step.
		if (SyvaRaTool.SYVARA_DEFAULT_NO_OUTPUT_FILE_VALUE.equalsIgnoreCase (outReport)) {
			
			outReport = "";
		}	

    	// This call chains equalsIgnoreCase directly on the result, so it relies on
    	// getCmdParameter returning a non-null value for an absent optional flag.
    	boolean matchOnSameSourceOnly = Utils.getCmdParameter (args, "matchOnSameSourceOnly", false).equalsIgnoreCase ("true");
		
		String chargeStatesToGenerate= Utils.getCmdParameter (args, PEAKS_PPIDS_INPUT_FILTER_CHARGE_STATES, false);
		
		int chargeStates [] = null;
		
		// An empty value or "None" leaves chargeStates null, so no charge filter is applied;
		// otherwise a list like "2,3" becomes {2,3}.
		if (chargeStatesToGenerate.length() > 0  &&  !chargeStatesToGenerate.equalsIgnoreCase (SYVARA_DEFAULT_NO_OUTPUT_FILE_VALUE)) {
			chargeStates = Utils.intSplit (chargeStatesToGenerate, ",");
		}
		
		// troubleshoot peaks source filter and peak locations in the plot

		String troubleshootPeakLocations = Utils.getCmdParameter (args, "troubleshootPeakLocations", false);
		Troubleshooter ts = null;
		
		// The troubleshooting window bounds are mandatory only when troubleshooting is switched
		// on.
		if (troubleshootPeakLocations.equalsIgnoreCase ("yes")) {
			int mStart = Integer.parseInt(Utils.getCmdParameter (args, "mStart", true));
			int mEnd = Integer.parseInt(Utils.getCmdParameter (args, "mEnd", true));
			int rtStart = Integer.parseInt(Utils.getCmdParameter (args, "rtStart", true));
			int rtEnd = Integer.parseInt(Utils.getCmdParameter (args, "rtEnd", true));
			String filterSourceName = Utils.getCmdParameter (args, "filterSourceName", false);
			ts = new Troubleshooter (mStart, mEnd, rtStart, rtEnd, filterSourceName);
		}
		
		// for matching peak lists with annotations by naming convention
		String matchOnNamingConvention =  Utils.getCmdParameter (args, "matchOnNamingConvention", false);
		String namingConventionCodesForMatching = null;
		
		// Naming convention codes stay null unless matching by naming convention is switched on.
		if (matchOnNamingConvention.equalsIgnoreCase ("yes")) {
			namingConventionCodesForMatching =  Utils.getCmdParameter (args, "namingConventionCodesForMatching", true);
		}
			
		runSyvaRaTool (ppidsFileGrouping, 
				plFile, plInputFormat, 
				ppidsFile, ppidsFileDescription, pepxmlDataType, pepxmlGeneratedBy, ppidsInputFormat, spectraDataFile, 
				rtTolerance, mzTolerance, rtShiftDetectionWindow, matchOnSameSourceOnly, namingConventionCodesForMatching,
				chargeStates, 
				outFile, outUnmatchedMS2, outReport, outReportPicturesPath,
				ts);
			
		Date endTime = new Date();
		// Elapsed time is integer-divided, so runs under one second print 0.
		System.out.println ("Took " + (endTime.getTime() - startTime.getTime()) /1000	 + " seconds");
	}
	
	/**
	 * Runs the SyvaRa tool based on the given inputs and parameters.
	 * 
	 * @param fileGrouping  how the peaks file is read; 'fileSet' reads it as file sets 
	 * @param peaksFile the peak list file
	 * @param peaksFormat  format of the peak list file
	 * @param ppidsFile  the annotated peaks file (peptide identifications)
	 * @param pepxmlDataType	pepXml data type
	 * @param pepxmlGeneratedBy pepXml file generation
	 * @param annotatedFormat the format of the input ppids file, e.g. 'PEPXML' or 'MZML_MZIDENTML_COMBI'
	 * @param spectraDataFile spectra data file name, required for 'MZML_MZIDENTML_COMBI'
	 * @param rtTolerance the tolerance for retention time parameter
	 * @param mzTolerance the tolerance for m/z value
	 * @param rtShiftDetectionWindow window used for RT shift detection
	 * @param matchOnSameSourceOnly if true feature will be positively matched in a set if they come from the same source (file name)
	 *        
	 * @return PeaksAndPeptidesMatcher
	 */
	public static PeaksAndPeptidesMatcher runSyvaRaTool (String fileGrouping, String peaksFile, String peaksFormat, 
			String ppidsFile, String ppidsFileDescription, String pepxmlDataType, String pepxmlGeneratedBy, String annotatedFormat, String spectraDataFile,
			int rtTolerance, double mzTolerance, int rtShiftDetectionWindow, boolean matchOnSameSourceOnly,
			String namingConventionCodes, int [] chargeStates, String outFile, String outUnmatchedMS2, String outReport, String outReportPicturesPath,
			Troubleshooter ts)  throws Exception {
	
		SyvaRaInput syvaRaInput = new SyvaRaInput (ts);
		
		// Any grouping value other than "fileSet" leaves the default reading mode.
		if (SyvaRaTool.SYVARA_GROUPING_FILE_SET.equalsIgnoreCase (fileGrouping)) {
			syvaRaInput.setReadAsFileSets (true);
		}

		List<AnnotatedFeatureCoordinate> msPeakLists =  syvaRaInput.parsePeaksFile (peaksFile, peaksFormat);
		List<AnnotatedFeatureCoordinate> annotatedPeakLists =  syvaRaInput.parseAnnotatedPeaksFile (ppidsFile, pepxmlDataType, pepxmlGeneratedBy, annotatedFormat, spectraDataFile, chargeStates);
		
		// The match table filters both peak lists before matching, and the matcher only sees the
		// filtered lists.
		SyvaRaInput.MatchTable matchTable = new SyvaRaInput.MatchTable(msPeakLists, annotatedPeakLists, namingConventionCodes, matchOnSameSourceOnly);
		
		
		// The raw unmarshalled peaks are read after parsing so the writer can echo the original
		// input format.
		Object unmarshalledPeaks = syvaRaInput.unmarshalledMsPeaks;
		PeaksAndPeptidesMatcher matcher = new PeaksAndPeptidesMatcher (matchTable.getFilteredMsPeakLists(), matchTable.getFilteredAnnotatedPeakList());
		
		List<AnnotatedFeatureCoordinate> matches = matcher.process (rtTolerance, mzTolerance, rtShiftDetectionWindow, matchTable);
		
		SyvaRaOutput syvaRaOutput = new SyvaRaOutput ();
		syvaRaOutput.writeToOutput (matcher, unmarshalledPeaks, peaksFormat, annotatedFormat, matches, outFile, outUnmatchedMS2, ppidsFileDescription);

		// A null or empty report path skips the HTML report; the tab output is always written.
		if (outReport != null  &&  !outReport.equals ("")) {
			new SyvaRaReport (outReport, outReportPicturesPath, matchTable, mzTolerance, rtShiftDetectionWindow, syvaRaOutput.warnings).writeReport (matcher, matches);
		}

		return matcher;
	}
	
	public final static String PEAKS_PPIDS_INPUT_FORMAT_PEPXML = "PEPXML";
	public final static String PEAKS_PPIDS_INPUT_FORMAT_MZML_MZIDENTML_COMBI  = "MZML_MZIDENTML_COMBI";
	
	public final static String PEAKS_PPIDS_INPUT_FILTER_CHARGE_STATES = "chargeStatesToGenerate" ;
	
	public final static String SYVARA_DEFAULT_NO_OUTPUT_FILE_VALUE = "None";
	public final static String SYVARA_GROUPING_FILE_SET = "fileSet";
}
