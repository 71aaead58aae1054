/*
 * Builds an HTML quality report for a finished matching run. The constructor derives a working
 * directory from the report file's parent folder and creates it along with the pictures folder.
 * writeReport checks the feature count, then fills summary tables from two sources: the match
 * table gives raw input counts, and the matcher gives filtered input and results. It then appends
 * plot sections. Each plot helper writes data files, queues R plot tasks and returns entries that
 * are a bare image file name, a NO_MATCHES message or an ERROR message, and writeReport renders
 * these as links or headings.
 */
package syvara.io.report;

import com.mitaren.general.MultiThreadJob;
import com.mitaren.general.RWrapper;
import com.mitaren.general.RWrapperThread;
import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import syvara.core.MatchMap;
import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;

/**
 * Class that writes the matching results and the graphs in an HTML report.
 *
 */
public class SyvaRaReport {
    /**
     * Prefix that plot helpers put on an entry when a source had no data to plot. writeReport
     * tests entries with startsWith against this same constant, so changing the text here keeps
     * both sides in step.
     */
    private static final String NO_MATCHES = "NO_MATCHES";
    private String workingDir;
    private String reportHTMLFileName;
    private String picturesPath;
    /**
     * Free text collected during the run, which may contain newlines. A null or empty value
     * suppresses the Warnings section of the report.
     */
    private String warnings = null;
    /**
     * Supplies the raw input counts and the source-pairing rules: same-source-only matching,
     * naming-convention codes, hasCouple and isSameSource. These rules decide which plots are
     * attempted.
     */
    private SyvaRaInput.MatchTable matchTable;
    private int rtShiftDetectionWindow;
    private double mTol;

    /**
     * Constructor which also creates the folder structure for the report and pictures.
     *
     * @param reportHTMLFileName       the output file name of the HTML report
     * @param picturesPath             the folder where pictures should be generated.This folder will be created
     * @param matchTable               the match table
     * @param mTol                     the mass tolerance used
     * @param rtShiftDetectionWindow   the rt shift detection window
     * @param warnings                 the warnings occurred during the tool run
     */
    public SyvaRaReport(String reportHTMLFileName, String picturesPath, SyvaRaInput.MatchTable matchTable, double mTol, int rtShiftDetectionWindow, String warnings) {
        this.reportHTMLFileName = reportHTMLFileName;
        // Rejects the call before any folder is created, so a missing pictures path leaves nothing
        // behind on disk.
        if (picturesPath == null || picturesPath.length() == 0) {
            throw new RuntimeException("The argument outReportPicturesPath is mandatory for generating the HTML report");
        } else {
            this.picturesPath = picturesPath;
            // The report path is made absolute before taking its parent, so a bare name such as
            // "report.html" resolves to the current directory rather than yielding a null parent.
            this.workingDir = new File(new File(reportHTMLFileName).getAbsoluteFile().getParent()).getAbsolutePath();
            this.matchTable = matchTable;
            this.rtShiftDetectionWindow = rtShiftDetectionWindow;
            this.mTol = mTol;
            this.warnings = warnings;

            // Both folders are set up here so that later FileWriter calls and the R plot runs have
            // existing directories to write into.
            Utils.makeOutputFolderStructure(workingDir);
            Utils.makeOutputFolderStructure(this.picturesPath);
        }
    }

    /**
     * @return the working dir (where the HTML report will be generated)
     */
    public String getWorkingDir() {
        // Absolute path of the folder holding the report. It is built with File.getAbsolutePath,
        // so it carries no trailing separator and callers put File.separator before a file name.
        return workingDir;
    }

    /**
     * Writes the complete report including statistics, R plots, log.
     *
     * @param matcher the main module that computes the matching
     * @param annotatedFeatures list of the input annotated MS1 feature
     * @throws Exception
     */
    public void writeReport(PeaksAndPeptidesMatcher matcher, List<AnnotatedFeatureCoordinate> annotatedFeatures) throws Exception {
        FileWriter fw = null;
        try {
            // The coverage heat maps are drawn from annotatedFeatures while the tables use the
            // matcher's counts, so a mismatch aborts before the report file is opened. An existing
            // report is therefore not truncated in that case.
            if (annotatedFeatures.size() != matcher.getNrMsPeaks()) {
                throw new RuntimeException("Error in statistics/matching part: expected " + matcher.getNrMsPeaks() + " peaks but found " + annotatedFeatures.size());
            }

            // Flags the unmatched-peptide count in red when more than 15% of unique peptides were
            // never used. For example, 20 of 100 gives 0.2 and red, while 15 of 100 gives exactly
            // 0.15 and green. Multiplying by 1. forces double division, so zero unique peptides
            // gives NaN (green) or Infinity (red) instead of an exception.
            String nrUnMatchedPepsColor = matcher.getNrNotUsedPeptides() * 1. / matcher.getNrUniquePeptides() > 0.15 ? "red" : "green";

            // Opening the writer truncates the file at once, but the whole page is built in the
            // string out and written in a single call at the end. If a plot step throws, the
            // finally block closes the file and leaves it empty.
            fw = new FileWriter(reportHTMLFileName);
            // The first table reports what the input files contained, read from matchTable. The
            // second reports what the matcher actually used after filtering, so the two can be
            // compared to see how much was dropped. Counts use "%,d", which adds locale grouping
            // separators.
            String out = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\"><h3>Summary of input files</h3>" +
                    "<table style='border=0;font-size:12'>\n" +
                    "<tr><td>Nr MS peaks: </td><td>" + String.format("%,d", matchTable.getNrMsPeaks()) + "</td><td>(total nr of MS1 peaks in input file)</td></tr>\n" +
                    "<tr><td>Nr MS/MS peaks: </td><td>" + String.format("%,d", matchTable.getNrMs2Peaks()) + "</td><td>(total nr of MS2 peaks in input file)</td></tr>\n" +
                    "<tr><td>Nr annotated MS/MS peaks: </td><td>" + String.format("%,d", matchTable.getNrSourceAnnotatedPeaks()) + "</td><td>(total nr of annotated MS2 peaks in input file)</td></tr>\n" +
                    "<tr><td>Nr unique peptide sequences: </td><td>" + String.format("%,d", matchTable.getNrUniquePeptides()) + "</td><td>(total number of unique peptide sequences)</td></tr>\n" +
                    "<tr><td>MS source/run names: </td><td>" + matchTable.getMsSources().size() + "</td><td>" + Utils.listToString(matchTable.getMsSources(), ", ") + "</td></tr>\n" +
                    "<tr><td>MS/MS source/run names: </td><td>" + matchTable.getMsmsSources().size() + "</td><td>" + Utils.listToString(matchTable.getMsmsSources(), ", ") + "</td></tr>\n" +
                    "</table></br>\n" +
                    "<h3>Summary of input used/filtered for matching</h3>" +
                    "<table style='border=0;font-size:12'>\n" +
                    "<tr><td>Nr MS peaks: </td><td>" + String.format("%,d", matcher.getNrMsPeaks()) + "</td><td>(total nr of MS1 peaks used for matching)</td></tr>\n" +
                    "<tr><td>Nr MS/MS peaks: </td><td>" + String.format("%,d", matcher.getNrMs2Peaks()) + "</td><td>(total nr of MS2 peaks used for matching)</td></tr>\n" +
                    "<tr><td>Nr annotated MS/MS peaks: </td><td>" + String.format("%,d", matcher.getNrSourceAnnotatedPeaks()) + "</td><td>(total nr of annotated MS2 peaks used for matching)</td></tr>\n" +
                    "<tr><td>Nr unique peptide sequences: </td><td>" + String.format("%,d", matcher.getNrUniquePeptides()) + "</td><td>(total number of unique peptide sequences available for matching)</td></tr>\n" +
                    "<tr><td>Nr EXTRA generated MS/MS peaks: </td><td>" + String.format("%,d", matcher.getNrGeneratedMs2Peaks()) + "</td><td>(total nr of generated MS2 copies at different charge states)</td></tr>\n" +
                    "<tr><td>Used MS source/run names: </td><td>" + matcher.getMsSources().size() + "</td><td>" + Utils.listToString(matcher.getMsSources(), ", ") + "</td></tr>\n" +
                    "<tr><td>Used MS/MS source/run names: </td><td>" + matcher.getMsmsSources().size() + "</td><td>" + Utils.listToString(matcher.getMsmsSources(), ", ") + "</td></tr>\n" +
                    "</table></br>\n" +
                    "<h3>QC at alignment level</h3>" +
                    "<a tyle='font-size:12'>(i) run the result set through MsFilt tool " +
                    "to get this extra information. E.g. if your MS1 data is aligned data (aligned features), MsFilt should " +
                    "                     show whether aligned features in the same alignment also got annotated with the same peptide annotation in this SYVARA run.</a>\n" +
                    "<h3>QC at feature level</h3>" +
                    "<table style='border=0;font-size:12'>\n" +
                    "<tr><td>Nr MS matched peaks: </td><td>" + String.format("%,d", matcher.getNrMatchedMsPeaks()) + "</td><td>(total nr of MS1 peaks matched to one or more MS2 peaks)</td></tr>\n" +
                    "<tr><td>Nr MS annotated peaks: </td><td>" + String.format("%,d", matcher.getNrAnnotatedMsPeaks()) + "</td><td>(total nr of MS1 peaks matched AND ANNOTATED by one or more MS2 peaks)</td></tr>\n" +
                    "<tr><td>Total nr of matches: </td><td>" + String.format("%,d", matcher.getTotalNrMatches()) + "</td><td>(total nr of MS1 x MS2 matches, including secondary matches - see below)</td></tr>\n" +
                    "<tr><td>...of which are from generated MS/MS peaks: </td><td>" + String.format("%,d", matcher.getTotalChargeStateMatches()) + "</td><td>(total generated charge state MS2 peak matches)</td></tr>\n" +
                    "<tr><td>Total nr of secondary matches: </td><td>" + String.format("%,d", matcher.getTotalNrSecondaryMatches()) + "</td><td>(total nr of secondary MS1 x MS2 matches)</td></tr>\n" +
                    "</table></br>\n" +
                    "<h3>QC annotations usage</h3>" +
                    "<table style='border=0;font-size:12'>\n" +
                    "<tr><td>Nr MS/MS matched peaks: </td><td>" + String.format("%,d", matcher.getNrMatchedMs2Peaks()) + "</td><td>(total nr of MS2 peaks, including EXTRA generated ones, matched to one or more MS1 peaks)</td></tr>\n" +
                    "<tr><td>Nr annotated MS/MS peaks matched: </td><td>" + String.format("%,d", matcher.getNrMatchedAnnotatedMs2Peaks()) + "</td><td>(total nr of ANNOTATED MS2 peaks, including EXTRA generated ones, matched to one or more MS1 peaks)</td></tr>\n" +
                    "<tr><td>Nr unique peptide sequences: </td><td>" + String.format("%,d", matcher.getNrUniquePeptides()) + "</td><td>(total number of unique peptide sequences)</td></tr>\n" +
                    "<tr><td>...of which were not matched anywhere: </td><td style='color:" + nrUnMatchedPepsColor + "'>" + String.format("%,d", matcher.getNrNotUsedPeptides()) + "</td><td>(total number of peptide sequences that are NOT found in any of the annotations)</td></tr>\n" +
                    "</table></br>\n";

            //add heat maps
            out += "<h3>Coverage heat maps</h3></br>\n";
            // Each plot section is timed separately. The timer starts before the plots are
            // generated, so the reported time covers the plotting work rather than the HTML
            // assembly.
            Date startPlotTimer = new Date();
            // Always yields exactly two entries, one for match coverage and one for annotation
            // coverage. Each entry is either a file name or an ERROR message.
            List<String> coverageHeatMaps = writeCoverageHeatMaps(annotatedFeatures);
            for (int i = 0; i < coverageHeatMaps.size(); i++) {
                // Message entries become headings and file names become clickable thumbnails. The
                // href and src hold only the bare file name, so the browser resolves them relative
                // to the report page.
                if (coverageHeatMaps.get(i).startsWith(NO_MATCHES)) {
                    out += "<div frameborder='1' ><h5>" + coverageHeatMaps.get(i) + "</h5></div>\n";
                } else if (coverageHeatMaps.get(i).startsWith("ERROR")) {
                    out += "<div frameborder='1' ><h5>" + coverageHeatMaps.get(i) + "</h5></div>\n";
                } else { // ok
                    out += "<a href='" + coverageHeatMaps.get(i) + "' target='_blank'><img style='border:1px solid #021a40; width: 300px; height: 300px;' src='" + coverageHeatMaps.get(i) + "'></img></a>\n";
                }
            }

            // Appended after the loop, so the timing line follows the last image of the section.
            out += getTimeInfo(startPlotTimer);

            //adds ppm plots
            out += "<h3>QC plots on m/z</h3></br>\n";
            if (false) { // disabled
                List<String> ppmPlots = writeDeltaPpmPlots(matcher, getWorkingDir() + "deltappm_plot");
                for (int i = 0; i < ppmPlots.size(); i++) {
                    if (ppmPlots.get(i).startsWith(NO_MATCHES)) {
                        out += "<div frameborder='1' ><h5>" + ppmPlots.get(i) + "</h5></div>\n";
                    } else if (ppmPlots.get(i).startsWith("ERROR")) {
                        out += "<div frameborder='1' ><h5>" + ppmPlots.get(i) + "</h5></div>\n";
                    } else { // ok
                        out += "<a href='" + ppmPlots.get(i) + "' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 210px;' src='" + ppmPlots.get(i) + "'></img></a>\n";
                    }
                }
                out += getTimeInfo(startPlotTimer);
                startPlotTimer = new Date();
            }


            //adds rt plots
            out += "<h3>Retention time Plots</h3></br>\n";
            // The timer is restarted so this section's time excludes the heat-map work.
            startPlotTimer = new Date();
            // Produces one density plot per eligible MS/MS source. Entries come back with
            // NO_MATCHES messages first and plot results after them.
            List<String> rtPlots = writeDeltaRtDistributionPlots(matcher, getWorkingDir() + File.separator + "rtVsSourceRt_plot");
            for (int i = 0; i < rtPlots.size(); i++) {
                if (rtPlots.get(i).startsWith(NO_MATCHES)) {
                    out += "<div frameborder='1' ><h5>" + rtPlots.get(i) + "</h5></div>\n";
                } else if (rtPlots.get(i).startsWith("ERROR")) {
                    out += "<div frameborder='1' ><h5>" + rtPlots.get(i) + "</h5></div>\n";
                } else { // ok
                    out += "<a href='" + rtPlots.get(i) + "' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 210px;' src='" + rtPlots.get(i) + "'></img></a>\n";
                }
            }
            out += getTimeInfo(startPlotTimer);

            out += "<h3>Extra RT information</h3></br>\n";
            startPlotTimer = new Date();
            // Produces one scatter plot per eligible pair of MS/MS and MS sources, so the number
            // of images can grow as the product of the two source counts.
            List<String> rtDeltaPlots = writeDeltaRtPlots(matcher, getWorkingDir() + File.separator + "rtDelta_plot");
            for (int i = 0; i < rtDeltaPlots.size(); i++) {
                if (rtDeltaPlots.get(i).startsWith(NO_MATCHES)) {
                    out += "<div frameborder='1' ><h5>" + rtDeltaPlots.get(i) + "</h5></div>\n";
                } else if (rtDeltaPlots.get(i).startsWith("ERROR")) {
                    out += "<div frameborder='1' ><h5>" + rtDeltaPlots.get(i) + "</h5></div>\n";
                } else { // ok
                    out += "<a href='" + rtDeltaPlots.get(i) + "' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 140px;' src='" + rtDeltaPlots.get(i) + "'></img></a>\n";
                }
            }
            out += getTimeInfo(startPlotTimer);

            if (warnings != null && warnings.length() > 0) {
                // Newlines are turned into HTML line breaks so that each warning shows on its own
                // line. The text is otherwise inserted as is.
                out += "<h3 style='color:red'>Warnings</h3></br>\n<p style='font-size:12'>\n" + warnings.replaceAll("\\n", "</br>\n") + "</p></br>\n";
            }

            // Appends the match map's own statistics text, with the same newline-to-break
            // conversion as the warnings.
            out += "<h3>Other tool log/stats</h3></br>\n<p style='font-size:12'>\n" +
                    matcher.getMatchMap().getStatsString().replaceAll("\\n", "</br>\n") + "</p></br>\n";

            out += "</body></html>";
            fw.write(out);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }
    }

    /**
     * Returns whole seconds elapsed since startDate. Integer division truncates, so 1999 ms shows
     * as "Took 1 seconds" and anything under one second shows as 0.
     */
    private String getTimeInfo(Date startDate) {
        Date currentDate = new Date();
        return "<a style='font-color:grey;font-size:8'>Took " + (currentDate.getTime() - startDate.getTime()) / 1000 + " seconds</a>";
    }

    /**
     * Runs the heat-map plotter twice over the same features. The false flag gives the "match
     * coverage" map and true gives the "annotation coverage" map. An ERROR result is kept whole so
     * writeReport can show it as text. Otherwise the returned path is reduced to its file name,
     * matching the relative links in the page.
     */
    private List<String> writeCoverageHeatMaps(List<AnnotatedFeatureCoordinate> annotatedFeatures) {
        List<String> plots = new ArrayList<String>();
        CoverageHeatMapPlotter plotter = new CoverageHeatMapPlotter(annotatedFeatures, false);
        String coverageHeatMap = plotter.writeCoverageHeatMapPlot(this.workingDir, this.picturesPath, "MS1 match coverage heat map");
        if(coverageHeatMap.startsWith("ERROR")) {
            plots.add(coverageHeatMap);
        } else {
            File file = new File(coverageHeatMap);
            plots.add(file.getName());
        }

        plotter = new CoverageHeatMapPlotter(annotatedFeatures, true);
        coverageHeatMap = plotter.writeCoverageHeatMapPlot(this.workingDir, this.picturesPath, "MS1 annotation coverage heat map");
        if(coverageHeatMap.startsWith("ERROR")) {
            plots.add(coverageHeatMap);
        } else {
            File file = new File(coverageHeatMap);
            plots.add(file.getName());
        }
        return plots;
    }


    /**
     * Writes the rt shift distribution plots, one per MS/MS source. The matching must be made prior to the report generation.
     *
     * @param matcher          the peptides matcher containing the matches and some data
     * @param outPlotDataFiles the path prefix of the data files used to generate the pictures
     * @return the list of all generated files or messages.
     */
    public List<String> writeDeltaRtDistributionPlots(PeaksAndPeptidesMatcher matcher, String outPlotDataFiles) throws InterruptedException, ExecutionException {
        // Collects NO_MATCHES messages during the loop and plot outcomes afterwards.
        List<String> outFiles = new ArrayList<String>();
        MatchMap matchMap = matcher.getMatchMap();
        MultiThreadJob job = new MultiThreadJob();

        List<String> msmsSources = matcher.getMsmsSources();
        List<String> msSources = matcher.getMsSources();

        for (int i = 0; i < msmsSources.size(); i++) {
            try {
                // A source passes when it has a couple among the MS sources, or when neither
                // same-source-only matching nor naming-convention codes are configured. For
                // example, with same-source-only off and no naming codes, every MS/MS source is
                // plotted even without a couple.
                boolean hasCouple = matchTable.hasCouple(msSources, msmsSources.get(i));
                if (!matchTable.getMatchOnSameSourceOnly() || hasCouple) {
                    if (matchTable.getNamingConventionCodesForMatching() == null || hasCouple) {

                        // A shortened source name is used only in labels and messages; the full
                        // name is still used for the match-map lookups.
                        String msSourceName = getShortSourceName(msmsSources.get(i));
                        String initialDeltaContent = Utils.listToString(matchMap.getDeltaRtInitialList(msmsSources.get(i), matcher.getMsSources(), false), "\n");
                        // An empty joined list means the match map returned no deltas for this
                        // source. A message entry is recorded instead of running R on an empty
                        // file.
                        if (initialDeltaContent.equals("")) { // skip this image - no data to plot
                            outFiles.add(NO_MATCHES + " for MSMS file " + msSourceName);
                        } else {
                            // File names use the 1-based source index, so the third MS/MS source
                            // writes "_delta_init_3.r" and "_delta_current_3.r". A source with no
                            // data still consumes its index.
                            String initialFile = outPlotDataFiles + "_delta_init_" + (i + 1) + ".r";
                            String currentFile = outPlotDataFiles + "_delta_current_" + (i + 1) + ".r";

                            // Each data file is closed in its own finally block before the next is
                            // opened. This ensures the content is flushed before R is asked to
                            // read it.
                            FileWriter fw = new FileWriter(initialFile);
                            try {
                                fw.write(initialDeltaContent);
                            } finally {
                                fw.close();
                            }
                            fw = new FileWriter(currentFile);
                            try {
                                fw.write(Utils.listToString(matchMap.getDeltaRtCurrentList(msmsSources.get(i), matcher.getMsSources(), false), "\n"));
                            } finally {
                                fw.close();
                            }
                            List<RWrapper.RSeries> rSeries = new ArrayList<RWrapper.RSeries>();

                            // Two density series share one plot: red for deltas before the shift
                            // and blue for deltas after it. Both are drawn with series type 2.
                            RWrapper.RSeries serie1 = new RWrapper.RSeries();
                            serie1.dataFile = initialFile;
                            serie1.type = 2;
                            serie1.legendLabel = "Before shift";
                            serie1.color = "red";
                            rSeries.add(serie1);

                            RWrapper.RSeries serie2 = new RWrapper.RSeries();
                            serie2.dataFile = currentFile;
                            serie2.type = 2;
                            serie2.legendLabel = "After shift";
                            serie2.color = "blue";
                            rSeries.add(serie2);


                            RWrapper rWrapper = new RWrapper(workingDir, picturesPath, "R");
                            rWrapper.setPlotSize(300, 300);
                            rWrapper.setLegendPosition(2);
                            rWrapper.setPlotType(1);
                            // The output name embeds the same 1-based index as the data files.
                            // This keeps images from different sources from overwriting each other
                            // in the pictures folder.
                            rWrapper.setPlotFileNaming("ms2file_" + (i + 1) + "_vs_ms1_deltaRt");
                            RWrapperThread task = new RWrapperThread(rWrapper, rSeries, "Result of rt shifts \n" +
                                    "(ms2 file " + msSourceName + ")", "delta rt", "density");
                            // Tasks are only queued here. Their outcomes are read after the loop,
                            // once every source has been submitted.
                            job.submitTask(task);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure while preparing data for one source, including Errors, aborts the
                // whole method. Only the message is carried into the new RuntimeException.
                throw new RuntimeException("Error while initializing R plots data: " + ex.getMessage());
            }
        }
        // Each result is cast back to the RWrapperThread that was submitted. A success contributes
        // the plot's file name without its directory, and a failure contributes "ERROR" followed
        // by the task's error text.
        for (Runnable t : job.getResults()) {
            RWrapperThread wrapper = (RWrapperThread) t;
            if (wrapper.succeeded()) {
                outFiles.add(new File(wrapper.getGeneratedPlotFile()).getName()); // ignore path
            } else {
                outFiles.add("ERROR" + wrapper.getError());
            }
        }
        return outFiles;
    }

    /**
     * Writes the rt delta scatter plots for each MS/MS source against each matchable MS source.
     *
     * @param matcher          the peptides matcher containing the matches and some data
     * @param outPlotDataFiles the path prefix of the data files used to generate the pictures
     * @return the list of all generated files or messages
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public List<String> writeDeltaRtPlots(PeaksAndPeptidesMatcher matcher, String outPlotDataFiles) throws InterruptedException, ExecutionException {
        // Works like the distribution plots but per MS/MS and MS pair. It writes three data series
        // per pair, and the NO_MATCHES messages name both sources.
        List<String> outFiles = new ArrayList<String>();
        MatchMap matchMap = matcher.getMatchMap();

        List<String> msmsSources = matcher.getMsmsSources();
        List<String> msSources = matcher.getMsSources();
        MultiThreadJob job = new MultiThreadJob();

        for (int i = 0; i < msmsSources.size(); i++) {
            for (int j = 0; j < msSources.size(); j++) {
                try {
                    String msmsFile = getShortSourceName(msmsSources.get(i));
                    String msFile = getShortSourceName(msSources.get(j));

                    boolean skipDueToMatchOnSameSource = false;

                    // With same-source-only matching, pairs whose MS and MS/MS sources are not the
                    // same source are skipped without any message entry. The naming-convention
                    // check below applies only when codes are configured.
                    if (matchTable.getMatchOnSameSourceOnly() && !matchTable.isSameSource(msSources.get(j), msmsSources.get(i))) {
                        skipDueToMatchOnSameSource = true;
                    }
                    if (!skipDueToMatchOnSameSource) {
                        if (matchTable.getNamingConventionCodesForMatching() == null || matchTable.isMatchableAccordingToNamingConvention(msSources.get(j), msmsSources.get(i))) {
                            // The "true" flag passed to all three list queries is the same for the
                            // initial, current and discovered lists, so the three files describe
                            // the same set of matches.
                            String initialDeltaContent = Utils.listToString(matchMap.getDeltaRtInitialListMs2xMs1(msmsSources.get(i), msSources.get(j), true), "\n");
                            if (initialDeltaContent.equals("")) { // skip this image - no data to plot
                                outFiles.add(NO_MATCHES + " for " + msmsFile + " vs " + msFile);
                            } else {
                                // File names carry both 1-based indexes. For example, MS/MS source
                                // 1 against MS source 2 writes "_delta_init_i1_j2.r",
                                // "_delta_current_i1_j2.r" and "_delta_discovered_i1_j2.r".
                                String initialFile = outPlotDataFiles + "_delta_init_i" + (i + 1) + "_j" + (j + 1) + ".r";
                                String currentFile = outPlotDataFiles + "_delta_current_i" + (i + 1) + "_j" + (j + 1) + ".r";
                                String discovFile = outPlotDataFiles + "_delta_discovered_i" + (i + 1) + "_j" + (j + 1) + ".r";


                                FileWriter fw = new FileWriter(initialFile);
                                try {
                                    fw.write(initialDeltaContent);
                                } finally {
                                    fw.close();
                                }
                                fw = new FileWriter(currentFile);
                                try {
                                    fw.write(Utils.listToString(matchMap.getDeltaRtCurrentListMs2xMs1(msmsSources.get(i), msSources.get(j), true), "\n"));
                                } finally {
                                    fw.close();
                                }
                                // The discovered file is always written, even when the list is
                                // empty, because its line count is checked below.
                                fw = new FileWriter(discovFile);
                                try {
                                    fw.write(Utils.listToString(matchMap.getDeltaRtDiscoveredListMs2xMs1(msmsSources.get(i), msSources.get(j), true), "\n"));
                                } finally {
                                    fw.close();
                                }

                                List<RWrapper.RSeries> rSeries = new ArrayList<RWrapper.RSeries>();

                                RWrapper.RSeries serie1 = new RWrapper.RSeries();
                                serie1.dataFile = initialFile;
                                // Only the "before shift" series changes style with the matching
                                // mode: type 4 under same-source-only matching, otherwise type 5.
                                // The "after shift" series always uses type 7.
                                if(matchTable.getMatchOnSameSourceOnly()) {
                                    serie1.type = 4;
                                } else {
                                    serie1.type = 5;
                                }
                                serie1.legendLabel = "Before shift";
                                serie1.color = "red";
                                rSeries.add(serie1);

                                RWrapper.RSeries serie2 = new RWrapper.RSeries();
                                serie2.dataFile = currentFile;
                                serie2.type = 7;
                                serie2.legendLabel = "After shift";
                                serie2.color = "blue";
                                rSeries.add(serie2);

                                // The green "discovered by shifting" series is added only when its
                                // file has at least one line. This keeps an empty series out of
                                // the plot and its legend.
                                if(Utils.getNrLinesInFile(discovFile) > 0) {
                                    RWrapper.RSeries serie3 = new RWrapper.RSeries();
                                    serie3.dataFile = discovFile;
                                    serie3.type = 8;
                                    serie3.legendLabel = "Discovered by shifting";
                                    serie3.color = "green";
                                    rSeries.add(serie3);
                                }

                                RWrapper rWrapper = new RWrapper(workingDir, picturesPath, "R");
                                rWrapper.setAxisLabelsTextSize(2);
                                rWrapper.setTitleTextSize(2);
                                // The wide 1800 by 400 size and the enlarged axis and title text
                                // suit a scatter of delta rt against ms1 rt.
                                rWrapper.setPlotSize(1800, 400);
                                rWrapper.setPlotType(2);
                                // The output name embeds both 1-based indexes, giving each pair a
                                // distinct image file.
                                rWrapper.setPlotFileNaming("ms2file_" + (i + 1) + "_vs_ms1_" + (j + 1) + "_rtDelta_scatter");
                                RWrapperThread task = new RWrapperThread(rWrapper, rSeries, "Matching " + msFile + "(ms1) to \n"
                                        + "" + msmsFile + "(ms2)",
                                        "rt (ms1.rt)", "delta rt (ms2.rt - ms1.rt)");
                                job.submitTask(task);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // As in the distribution plots, a failure for any single pair aborts the whole
                    // method with a RuntimeException carrying only the message.
                    throw new RuntimeException("Error while initializing R plots data: " + ex.getMessage());
                }
            }
        }
        // Results are gathered only after every pair has been queued. Successes become bare file
        // names and failures become "ERROR" followed by the error text.
        for (Runnable t : job.getResults()) {
            RWrapperThread wrapper = (RWrapperThread) t;
            if (wrapper.succeeded()) {
                outFiles.add(new File(wrapper.getGeneratedPlotFile()).getName()); // ignore path

            } else {
                outFiles.add("ERROR" + wrapper.getError());
            }
        }
        return outFiles;
    }

    private List<String> writeDeltaPpmPlots(PeaksAndPeptidesMatcher matcher, String outPlotDataFiles) throws InterruptedException, ExecutionException {
        List<String> outFiles = new ArrayList<String>();
        MatchMap matchMap = matcher.getMatchMap();

        MultiThreadJob job = new MultiThreadJob();
        List<String> msmsSources = matcher.getMsmsSources();
        List<String> msSources = matcher.getMsSources();

        for (int i = 0; i < msmsSources.size(); i++) {
            try {
                boolean hasCouple = matchTable.hasCouple(msSources, msmsSources.get(i));
                if (!matchTable.getMatchOnSameSourceOnly() || hasCouple) {
                    if (matchTable.getNamingConventionCodesForMatching() == null || hasCouple) {
                        String msSourceName = getShortSourceName(msmsSources.get(i));
                        String initialDeltaContent = Utils.listToString(matchMap.getDeltaPpmList(matcher, msmsSources.get(i), matchTable, rtShiftDetectionWindow), "\n");
                        if (initialDeltaContent.equals("")) { // skip this image
                            outFiles.add(NO_MATCHES + " for MSMS file " + msSourceName);
                        } else {
                            String initialFile = outPlotDataFiles + "_delta_ppm_" + (i + 1) + ".r";
                            FileWriter fw = new FileWriter(initialFile);
                            try {
                                fw.write(initialDeltaContent);
                            } finally {
                                fw.close();
                            }

                            List<RWrapper.RSeries> rSeries = new ArrayList<RWrapper.RSeries>();

                            RWrapper.RSeries serie1 = new RWrapper.RSeries();
                            serie1.dataFile = initialFile;
                            serie1.type = 5;
                            serie1.legendLabel = "Unmatched annotated ms/ms peaks";
                            serie1.color = "red";
                            rSeries.add(serie1);

                            RWrapper.RSeries serie3 = new RWrapper.RSeries();
                            serie3.dataFile = null;
                            serie3.type = 9;
                            serie3.boundaryStart = -mTol;
                            serie3.boundaryEnd = mTol;
                            serie3.boundaryType = 'v';
                            serie3.legendLabel = "Current m/z tolerance";
                            serie3.color = "green";
                            rSeries.add(serie3);


                            RWrapper.RSeries serie4 = new RWrapper.RSeries();
                            serie4.dataFile = null;
                            serie4.type = 9;
                            serie4.boundaryStart = -(2.0 * mTol);
                            serie4.boundaryEnd = (2.0 * mTol);
                            serie4.boundaryType = 'v';
                            serie4.legendLabel = "2x Current m/z tolerance";
                            serie4.color = "blue";
                            rSeries.add(serie4);

                            RWrapper rWrapper = new RWrapper(workingDir, picturesPath, "R");
                            rWrapper.setPlotSize(500, 600);
                            rWrapper.setLegendPosition(2);
                            rWrapper.setPlotType(2);
                            rWrapper.setPlotFileNaming("ms2file_" + (i + 1) + "_vs_ms1_deltaPpm");
                            RWrapperThread task = new RWrapperThread(rWrapper, rSeries, "Delta ppm needed to match the unmatched annotated ms/ms peaks \n" +
                                    "(ms2 file " + msSourceName + ")", "ppm", "m/z");
                            job.submitTask(task);

                        }
                    }
                }
            } catch (Throwable ex) {
                throw new RuntimeException("Error while initializing R plots data: " + ex.getMessage(), ex);
            }
        }
        for (Runnable t : job.getResults()) {
            RWrapperThread wrapper = (RWrapperThread) t;
            if (wrapper.succeeded()) {
                outFiles.add(new File(wrapper.getGeneratedPlotFile()).getName()); // ignore path
            } else {
                outFiles.add("ERROR" + wrapper.getError());
            }
        }
        return outFiles;
    }

    /**
     * Reduces a source path to its last segment for display, whether it uses forward slashes,
     * backslashes or URL-encoded backslashes.
     */
    private String getShortSourceName(String fullName) {
        String name = fullName;
        // Backslashes are turned into forward slashes first, because File splits only on the
        // platform separator. For example, "C:\data\run1.raw" becomes "C:/data/run1.raw" and then
        // "run1.raw".
        if (name.contains("\\"))
            name = name.replaceAll("\\\\", "/");
        name = new File(name).getName();

        // A second pass handles "%5C" written in upper case. For example, "dir%5Crun2.mzML"
        // becomes "dir/run2.mzML" and then "run2.mzML".
        if (name.contains("%5C"))
            name = name.replaceAll("%5C", "/");
        File f = new File(name);
        return f.getName();

    }
}
