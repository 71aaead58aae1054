/*
 * Builds an HTML quantification report from per-sample peptide data and an inferred experimental
 * setup. The constructor needs a pictures path, turns the sample-to-replicate map into HTML text,
 * and creates the output folders. writeReport gets the sample list from the first peptide. With
 * more than two samples it writes a sample-by-sample distance matrix (one minus the correlation of
 * sample-level intensities) and has R plot it. It then writes the HTML with the plot, the logs and
 * the setup text. When plotting fails, the caught exception is turned into a message starting with
 * "ERROR", and the report shows that message in place of the plot.
 */
package com.mitaren.napq.tool;

import com.mitaren.general.MathUtils;
import com.mitaren.general.RWrapper;
import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NapQReport {

    private String outReport;
    private String workingDir;
    private String picturesPath;
    private String inferredExpSetup;
    private List<String> logsAndWarnings;
    
    /**
     * Outer key is the peptide, inner key is the sample; both the sample list and the per-sample
     * intensity arrays are built from the inner keys of the first peptide.
     */
    private Map<String, Map<String, CumulativePeptide>> peptideBySamplesMap;
    
    public NapQReport(String outReport, String picturesPath, Map<String, Map<String, String>> experimentalSetupMap,
            Map<String, Map<String, CumulativePeptide>> peptideBySamplesMap,            
            List<String> logsAndWarnings) {
        this.outReport = outReport; 
        if (picturesPath != null && picturesPath.length() != 0){
            this.picturesPath = picturesPath;
        }
        else{            
            throw new RuntimeException("The argument outReportPicturesPath is mandatory for generating the HTML report");            
        }
        // The working directory is the folder that holds the report file, so outReport must
        // contain a directory part for getParent to give a value.
        this.workingDir = new File(new File(outReport).getParent()).getAbsolutePath();
        this.peptideBySamplesMap = peptideBySamplesMap;
        this.logsAndWarnings = logsAndWarnings;
        // The setup text is built once here and only inserted into the HTML later by writeHTML.
        this.inferredExpSetup = this.getInferredExperimentalSetup(experimentalSetupMap);
        // Both folders are created before writeReport, which writes the distance matrix into
        // workingDir and has R put the plot into picturesPath.
        Utils.makeOutputFolderStructure(this.workingDir);
        Utils.makeOutputFolderStructure(this.picturesPath);
    }
    
    private String getInferredExperimentalSetup(Map<String, Map<String, String>> experimentalSetupMap){
        String whatWasInferred = "";
        int nrSamples = 0;
        // With an empty setup map, min stays Integer.MAX_VALUE and max stays 0, so the summary
        // takes the "between" branch with those numbers.
        int minReplicates = Integer.MAX_VALUE;
        int maxReplicates = 0;

        for (String sample : experimentalSetupMap.keySet()){
            nrSamples++;
            // Samples and replicates are numbered in the map's key iteration order.
            whatWasInferred += "\n</br>Sample(" + nrSamples + "): " + sample + "</br>\n";
            int nrReplicates = 0;
            Map<String, String> replicatesMap = experimentalSetupMap.get(sample);
            for (String replicateCodeName : replicatesMap.keySet()){
                nrReplicates++;
                whatWasInferred += "|-->Replicate(" + nrReplicates + "): " + replicateCodeName + "</br>\n";
            } 
            if (replicatesMap.keySet().size() < minReplicates){
                minReplicates = replicatesMap.keySet().size();
            }
            if (replicatesMap.keySet().size() > maxReplicates){
                maxReplicates = replicatesMap.keySet().size();
            }
        }
         
        String generalSummarizingStr = "Total of " + experimentalSetupMap.keySet().size() + " samples, ";
        
        // For example, three samples with two replicates each give "each with 2 replicate runs";
        // samples with 2 and 3 replicates give "between 2 and 3 replicate runs".
        if (minReplicates == maxReplicates){
            if (minReplicates == 1){
                generalSummarizingStr += "each with 1 run";
            }
            else{
                generalSummarizingStr += "each with " + minReplicates + " replicate runs";
            }
        }
        else{
            generalSummarizingStr += "each with: between " + minReplicates + " and " + maxReplicates + " replicate runs";
        } 
        generalSummarizingStr += "\n</br></br>\n";
        
        return generalSummarizingStr + whatWasInferred;
    }

    public void writeReport() throws Exception {
        List<String> samples = this.getSampleList();
        String patternVariationPlot = "";

        // With two or fewer samples the plot string stays empty, and writeHTML leaves out the
        // whole plot section.
        if (samples.size() > 2){ 
            String fullPathPatternVariationPlot = this.getPatternVariationPlot(samples);
            // An error message is kept whole, because writeHTML shows it as text; a plot path is
            // cut down to its file name, which is used as the link and image source.
            patternVariationPlot = fullPathPatternVariationPlot.startsWith("ERROR") ? fullPathPatternVariationPlot : new File(fullPathPatternVariationPlot).getName();
        }
                
        this.writeHTML(patternVariationPlot, this.getStatisticsMap());
    }    
      
    private List<String> getSampleList(){
        List<String> samples = new ArrayList<String>();
        // iterator().next() throws NoSuchElementException on an empty map; samples that appear
        // only under other peptides are not listed.
        String firstPeptide = peptideBySamplesMap.keySet().iterator().next();        
        for (String sample : peptideBySamplesMap.get(firstPeptide).keySet()){            
            samples.add(sample);
        }
        return samples;        
    }
    
    private Map<String, String> getStatisticsMap() throws Exception{
        Map<String, String> statistics = new HashMap<String, String>();
        return statistics;
    }
            
    /**
     * Writes the HTML report; the plot is referenced by its file name.
     */
    private void writeHTML(String patternVariationPlot, Map<String, String> statistics)
            throws IOException {
        
        // The finally block closes the writer even when building or writing the HTML throws.
        FileWriter fw = new FileWriter(outReport);
        try{
            String reportHtml = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">";   
            reportHtml += "<h3>Summary</h3>"
                    + "<table style='border=0;font-size:12'>\n";
            
            reportHtml += "</table>"
                    + "</br>\n";
       
            if (patternVariationPlot != null && !patternVariationPlot.isEmpty()){
                reportHtml += "<h3>QC: Pattern variation plot</h3>"
                    + "</br>\n";
                if (patternVariationPlot.startsWith("ERROR")){
                    reportHtml += "<p style='font-size:12'>" + patternVariationPlot + "</p>\n";        
                }
                else{
                    reportHtml += "<a href='" 
                            + patternVariationPlot 
                            + "' target='_blank'><img style='border:1px solid #021a40; width: 400px; height: 400px;' src='" 
                            + patternVariationPlot
                            + "'></img></a>\n"
                            + "<p style='font-size:12'>How this plot can be used for QC: use this to check whether the samples "
                            + " cluster according to what is expected. </p>\n";
                }
            }            
            
            // Log lines are joined with HTML line breaks so that each one shows on its own line.
            String logsStr = Utils.listToString(logsAndWarnings, "</br>\n");
            reportHtml += "<h3>Other tool log/stats/warnings</h3>"
                    + "</br>\n"
                    + "<p style='font-size:12'>\n"
                    + logsStr                    
                    + "</p>"    
                    + "</br>\n" ;
            
            reportHtml += "<h3>Inferred experimental setup based on given sample code names</h3>"
                    + "</br>\n"
                    + "<p style='font-size:12;font-family:monospace'>\n"
                    + this.inferredExpSetup                    
                    + "</p>"    
                    + "</br>\n" ;
            
            reportHtml += "</body></html>";

            fw.write(reportHtml);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }
    }
    
    /**
     * Writes the pairwise distance matrix (1 - correlation) and plots it with R.
     * Returns the plot file, or a message starting with "ERROR" on failure.
     */
    private String getPatternVariationPlot(List<String> allSamples) throws Exception{
        
        //(1) Generate input data file for the R plotting script
        String name = new File(outReport).getName();
        // The temporary matrix file name includes the report file name and is kept in the working
        // directory, because the R wrapper is told not to clean up data.
        String matrixFileName = workingDir + "/outReport_distances_tmp_" + name + ".txt";
        FileWriter fw = new FileWriter(matrixFileName);     
    try{
            Map<String, double []> peptideIntensitiesBySample = new HashMap<String, double[]>();
            //initialize
            String firstPeptide = peptideBySamplesMap.keySet().iterator().next();
            // Arrays are created only for the first peptide's samples, so every other peptide's
            // samples must be among them for the lookup below to find an array.
            for (String sample : peptideBySamplesMap.get(firstPeptide).keySet()){
                // One slot per peptide, left at 0 for peptides that have no entry for this sample.
                peptideIntensitiesBySample.put(sample, new double[peptideBySamplesMap.keySet().size()]); //fill up with zeros by default
            }
               
            // Every peptide gets the same index in all sample arrays, so the arrays line up
            // position by position for the correlation.
            int peptideIndex = 0;
            for (String peptide : peptideBySamplesMap.keySet()){
                for (Map.Entry<String, CumulativePeptide> sampleEntry : peptideBySamplesMap.get(peptide).entrySet()){
                    String sample = sampleEntry.getKey();
                    CumulativePeptide pSample = sampleEntry.getValue();

                    peptideIntensitiesBySample.get(sample)[peptideIndex] = pSample.getSampleLevelIntensity();
                }
                peptideIndex++;
            }
            
            // Each row is the quoted sample name followed by space-separated distances to every
            // sample in allSamples order; the diagonal is 0, and each off-diagonal pair is
            // computed in both directions.
            for (String sample1 : allSamples){
                fw.write("\"" + sample1 + "\" ");
                for (String sample2 : allSamples){
                    if (sample1.equals(sample2)){
                        fw.write("0 ");
                    }
                    else{
                        double[] sampleArray1 = peptideIntensitiesBySample.get(sample1);
                        double[] sampleArray2 = peptideIntensitiesBySample.get(sample2);
                        
                        double pearsonCorrCoefficient;
                        
                        // Two all-zero-or-NaN samples count as identical (distance 0), one alone
                        // counts as uncorrelated (distance 1), and only the remaining pairs are
                        // correlated, giving distances from 0 to 2.
                        if (Utils.allZerosOrNaN(sampleArray1) && Utils.allZerosOrNaN(sampleArray2)){
                            pearsonCorrCoefficient = 1D;
                        }
                        else if (Utils.allZerosOrNaN(sampleArray1) || Utils.allZerosOrNaN(sampleArray2)){
                            pearsonCorrCoefficient = 0D;
                        }
                        else{                         
                            pearsonCorrCoefficient =  MathUtils.getCorrelation(sampleArray1, sampleArray2, true);
                        }
                        double distance = 1 - pearsonCorrCoefficient;
                        fw.write(distance + " ");
                    }                    
                }
                fw.write("\n");
            }            
        }
        finally{
            fw.close();
        }
       
        //(2) Plot the distance matrix with R
        try{
            // The R wrapper runs with the command "R" and keeps its data and script files.
            RWrapper wrapper = new RWrapper(workingDir, picturesPath, "R");
            wrapper.setPlotFileNaming("sample_pattern_similarity_distance");
            wrapper.cleanUpData = false;
            wrapper.cleanUpScripts = false;
            String plotFileName = wrapper.cmdScaleAndPlot(matrixFileName,
                    1, 
                    0, 
                    0, 
                    "Samples similarity based on peptide quantifications", 
                    "Pattern similarity distance",
                    "Pattern similarity distance",
                    800, 800,
                    true, true);            
            
            return plotFileName;
        }
        catch (Exception ex){
            // getMessage can be null, so the stack trace is used instead; "ERROR" is prefixed with
            // no separator, and callers look for that prefix with startsWith.
            String message = ex.getMessage();
            if (message == null){
                message = Utils.getStackTraceString(ex);
            }
            return "ERROR" + message;
        }
    }
}
