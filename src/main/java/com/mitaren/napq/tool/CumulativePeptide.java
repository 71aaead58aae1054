package com.mitaren.napq.tool;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Class storing peptide-level data with the ability to perform computations on data from several
 * ppids (used for calculating data in a Peptide-Level Cumulative File)
 *       
 */
public class CumulativePeptide {

    //SummaryStatistics can be used to get uncertainties associated with several measurements.
    SummaryStatistics rtStats = new SummaryStatistics();
    /**
     * Position statistics are averaged; a peptide's m/z, rt and charge are reported from these
     * means.
     */
    SummaryStatistics mzStats = new SummaryStatistics();
    SummaryStatistics chargeStats = new SummaryStatistics();
    
    SummaryStatistics intensityStats = new SummaryStatistics();
    SummaryStatistics apexIntensityStats = new SummaryStatistics();
    SummaryStatistics normalizedIntensityStats = new SummaryStatistics();
    
    /**
     * Counts only replicates that contributed a positive intensity sum, and is the divisor of the
     * sample-level getters.
     */
    private int nrReplicates = 0;
        
    public CumulativePeptide(){
    }
    
    public void processNewIdentifiedFeature(AnnotatedFeatureCoordinate feature){
        rtStats.addValue(feature.rt);
        mzStats.addValue(feature.mz);
        chargeStats.addValue(feature.getChargeState());
        
        // A NaN would turn every later sum and mean into NaN, so it is rejected at entry.
        if (Double.isNaN(feature.intensity) || Double.isNaN(feature.apexIntensity) || Double.isNaN(feature.normalizedIntensity)){
            throw new RuntimeException("error: intensity value should not be NaN");
        }
        //NOTE: in the replicate-level calculations we need the Sum, not the average
        intensityStats.addValue(feature.intensity);
        apexIntensityStats.addValue(feature.apexIntensity);
        normalizedIntensityStats.addValue(feature.normalizedIntensity);            
    }
    
    public void processNewReplicateLevelIdentification(CumulativePeptide replicateLevelPeptide){
        // Each replicate contributes one averaged position value, regardless of how many features
        // it held.
        rtStats.addValue(replicateLevelPeptide.rtStats.getMean());
        mzStats.addValue(replicateLevelPeptide.mzStats.getMean());
  
        chargeStats.addValue(replicateLevelPeptide.chargeStats.getMean());
        
        //NOTE: in the sample-level calculations we need the Avg of the replicate intensities, 
        //not the sum. So we keep track of the nrReplicates in this class.
        if (!Double.isNaN(replicateLevelPeptide.intensityStats.getSum()) && replicateLevelPeptide.intensityStats.getSum() > 0){
            intensityStats.addValue(replicateLevelPeptide.intensityStats.getSum());      
            apexIntensityStats.addValue(replicateLevelPeptide.apexIntensityStats.getSum());   
            normalizedIntensityStats.addValue(replicateLevelPeptide.normalizedIntensityStats.getSum());   
            this.nrReplicates++;
        }                    
    }
        
    /**
     * Returns 0 when no replicate contributed, avoiding a division by zero.
     */
    public double getSampleLevelIntensity(){
        if (nrReplicates == 0){
            return 0;
        }
        return intensityStats.getSum() / nrReplicates;
    }
    
    public double getSampleLevelApexIntensity(){
        if (nrReplicates == 0){
            return 0;
        }
        return apexIntensityStats.getSum() / nrReplicates;
    }
    
    public double getSampleLevelNormalizedIntensity(){
        if (nrReplicates == 0){
            return 0;
        }
        return normalizedIntensityStats.getSum() / nrReplicates;
    }
}
