package syvara.io.report;

import com.mitaren.general.GnuplotWrapper;
import com.mitaren.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import syvara.core.MatcherThread;
import syvara.core.entities.AnnotatedFeatureCoordinate;

public class CoverageHeatMapPlotter {
	
/*
 * Each cell coverageMatrix[mz][rt] holds the percentage (0..100) of annotated (or matched) peaks
 * found in the hash buckets around that position; -50 means there are no peaks there.
 * */

	private int rtTol = 15;
	private double mzTol = 15;

	private byte[][] coverageMatrix;
	
	private double rtMin;
	private double rtMax;
	private double mzMin;
	private double mzMax;
	
	
	/*
	 * Uses hash buckets.
	 * 
	 */
	public CoverageHeatMapPlotter (List<AnnotatedFeatureCoordinate> annotatedPeaks, boolean annotated) {

		Map<String, List<AnnotatedFeatureCoordinate>> peaksHashMap = MatcherThread.getPeaksHashMap (annotatedPeaks, rtTol, mzTol);
		
		initializeMinMaxBorders (annotatedPeaks);
		
		// The matrix is indexed [mz][rt] from zero up to the padded maxima, so cells below the
		// padded minima stay -50; both maxima include 100 units of headroom, e.g. a top m/z of
		// 812.4 gives 913 rows.
		coverageMatrix = new byte [(int)mzMax][(int)rtMax];
		
		//hash bucket of the current pixel
		String hashBucketId = null;

		for (int i=0; i < mzMax; i ++) {
			
			for (int j=0; j < rtMax; j++) {
					
				//-50 will be nodata (grey) in gnuplot
				byte nrCovers = -50;
				
				// Cells at or below the padded minima never get a bucket lookup and keep the
				// no-data value.
				if ( j > rtMin  &&  i > mzMin) {
	
					hashBucketId = MatcherThread.getHashValue(j, i, rtTol, mzTol);
					
					// Neighbour buckets at distance 1 are merged, so one peak can count towards
					// many nearby cells.
					List<String> closeHashBucketIds = MatcherThread.getBucketIdsList (hashBucketId, 1);
					
					List<AnnotatedFeatureCoordinate> closePeaks = null;
					List<AnnotatedFeatureCoordinate> bucketPeaks = null;
					
					for (String s: closeHashBucketIds ) {
						
						bucketPeaks = peaksHashMap.get( s );
						
						if (bucketPeaks != null) {
							// The list is created only when some bucket has peaks, so null below
							// means no neighbouring peaks at all.
							if (closePeaks == null) closePeaks = new ArrayList<AnnotatedFeatureCoordinate>();
							closePeaks.addAll(bucketPeaks);
						}
					}
					
					if (closePeaks != null  && closePeaks.size() > 0) {
						
						int nrAnnotatedPeaks = annotated ? getNrAnnotatedPeaks(closePeaks) : getNrMatchedPeaks(closePeaks);
						
						//Percentage of annotated (or matched) peaks in the buckets around coordinates j,i 
						nrCovers = (byte) Math.round (100.0 * nrAnnotatedPeaks / closePeaks.size());
					}
				}
				
				coverageMatrix[i][j] = nrCovers;
			}
		}
	}

	/**
	 * Looks for minimum and maximum rt and mz values in the peak list and widens them by 100
	 * 
	 * @param annotatedPeaks list of annotated peaks
	 */
	private void initializeMinMaxBorders (List<AnnotatedFeatureCoordinate> annotatedPeaks) {
		
		// Starting the maxima at 0 assumes non-negative rt and mz; an empty list leaves the minima
		// at MAX_VALUE, so no cell passes the minimum check and the whole matrix stays -50.
		rtMin = Double.MAX_VALUE;
		rtMax = 0d;
		mzMin = Double.MAX_VALUE;
		mzMax = 0d;
		
		for (AnnotatedFeatureCoordinate peak : annotatedPeaks) {
			
			if (peak.rt < rtMin) rtMin = peak.rt;
			if (peak.rt > rtMax) rtMax = peak.rt;
			if (peak.mz < mzMin) mzMin = peak.mz;
			if (peak.mz > mzMax) mzMax = peak.mz;
		}
		
		// Padding by 100 keeps border peaks away from the plot edge and gives their neighbour
		// buckets room inside the matrix.
		rtMax = Math.ceil   (rtMax + 100);
		mzMax = Math.ceil   (mzMax + 100);
		mzMin = Math.floor  (mzMin - 100);
		rtMin = Math.floor  (rtMin - 100);
	}
	
	/*
	 * If there would be a record at (100,200) then coverage = coverageMatrix[100][200]
	 * coverage=-50:gray means no data in rt,mz square
	 * coverage=0:red means no annotation, 100:green means full annotation
	 * */
	public String writeCoverageHeatMapPlot (String workingDir, String outputDir, String legendLabel) {
		
		String errorMsg = null;
		
		GnuplotWrapper gw = null;
		
		try {
			/* Create object*/
			gw = new GnuplotWrapper(workingDir, outputDir, "gnuplot");


			//coverage value to determine the color => given in a string 
			gw.setPalette("defined (-50 \"grey\",0 \"red\",17 \"orange\",33 \"yellow\",40 \"#00ffff\",70 \"blue\",100 \"green\")");
			// The height and width use the padded maxima, so they match the matrix dimensions.
			gw.setSizeRatio(.5);
			gw.setHeight((int)mzMax);
			gw.setWidth((int)rtMax);
			gw.cleanUpData = false;
			gw.cleanUpScripts = false;
	
			List <GnuplotWrapper.GnuplotSeries> plots = new ArrayList<GnuplotWrapper.GnuplotSeries>();
			GnuplotWrapper.GnuplotSeries series = new GnuplotWrapper.GnuplotSeries();
			// The file is written as [mz][rt], matching the "RT" and "m/z" axis labels passed
			// below.
			series.dataFile     = Utils.printMatrix(coverageMatrix, "coverage_heatmap", true);
			series.legendLabel = legendLabel;
			series.type         = 1;
			plots.add(series);
	
			// The colour range -50..100 must match the palette and the no-data value used in the
			// constructor.
			String outputFile= gw.plotHeatMap (plots, "RT", "m/z", -50, 100, (int)rtMin, (int)rtMax, (int)mzMin, (int)mzMax);
			
			//return only the file name, not the absolute path
			return (new File(outputFile)).getName();
			
		} catch (Exception e) {
			// Failures are returned as a message string rather than thrown, so callers cannot tell
			// a file name from an error without inspecting the text.
			errorMsg = "ERROR in " + (gw != null ? gw.getScriptFile() : "") + " : "+ Utils.getStackTraceString(e);
		}
		
		return errorMsg;
	}
	
	/**
	 * A peak counts when it has at least one annotation.
	 */
	private int getNrAnnotatedPeaks (List<AnnotatedFeatureCoordinate> annotatedPeaks) {
		
		int nr = 0;
		
		for (int i=0; i < annotatedPeaks.size();i++) {
			if (annotatedPeaks.get(i).getAnnotations().size() > 0) {
				nr ++;
			}
		}
		return nr;
	}
	
	private int getNrMatchedPeaks (List<AnnotatedFeatureCoordinate> annotatedPeaks) {
		
		int nr = 0;
		
		for (int i=0; i < annotatedPeaks.size();i++) {
			if (annotatedPeaks.get(i).matched) {
				nr ++;
			}
		}
		return nr;
	}

}
