/*
 * Reads identified spectra together with their peak lists and, for each spectrum, takes the
 * strongest peak near each given label m/z as that label's intensity. It then writes one APML
 * aligned feature per spectrum, with one child feature per label. main reads the command-line
 * options and calls runMsMsQuantilineTool, which calls
 * getApmlAlignedFeatureFromLabeledAnnotatedFeature for each spectrum; that method calls
 * getApexIntensityForLabel once per label. Spectra whose label intensities add up to zero are
 * dropped and counted.
 */
package com.mitaren.msmsquantiline.tool;

import com.mitaren.general.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.SpectrumPeak;
import syvara.io.InputUtils;
import syvara.io.OutputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;

public class MsMsQuantiline {

    public static void main(String[] args) throws Exception {
        if (args.length == 0){
            System.err.println("Usage: java -jar Quantiline.jar -ppidsFileName ppidsFileName -ppidsInputFormat ppidsInputFormat " +
                    "-spectraDataFile spectraDataFile -labelMzValues labelMzValues -labelmTol labelmTol " +
                    "-outputFile outputFile [-outReport outReport]"
            );
            throw new RuntimeException("wrong arguments");
        }        

        Date startDate = new Date();
        String ppidsFileName = Utils.getCmdParameter(args, "ppidsFileName", true);
        String ppidsInputFormat = Utils.getCmdParameter(args, "ppidsInputFormat", true);
        String spectraDataFile = Utils.getCmdParameter(args, "spectraDataFile", true);
        // Fixed to "labeling", the only mode runMsMsQuantilineTool accepts; any other value
        // reaches the exception there.
        String quantificationMode = "labeling";         
        String labelMzValuesStr = Utils.getCmdParameter(args, "labelMzValues", true);
        // The order of these values fixes the label indices: the i-th m/z becomes SAMPLE_LABEL_i
        // in both the sample labels and the child feature sources.
        double[] labelMzValues = Utils.getDoubleArray(labelMzValuesStr);
        double labelmTol = Double.parseDouble(Utils.getCmdParameter(args, "labelmTol", true));
        String outputFile = Utils.getCmdParameter(args, "outputFile", true);
        // No option sets the report path, so it stays null; runMsMsQuantilineTool does not read
        // it.
        String outReport = null; 
                
        runMsMsQuantilineTool(ppidsFileName, ppidsInputFormat, spectraDataFile, quantificationMode,
                labelMzValues, labelmTol, outputFile, outReport);
        
        Date endDate = new Date();        
        // Integer division of milliseconds truncates, so a 1999 ms run prints 1 second.
        System.out.println("Took " + ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");  
    }
    
    public static void runMsMsQuantilineTool(String ppidsFileName, String ppidsInputFormat,  
            String spectraDataFile, String quantificationMode,
            double[] labelMzValues, double labelmTol, String outputFile,
            String outReport) throws Exception{
    
        //(1) Parse input files            
        boolean useSpectrumPeaks = true; //for "labeling" mode we need the spectrum
        // Spectrum peaks must be loaded, because getApexIntensityForLabel scans ft.spectrum for
        // each label.
        List<AnnotatedFeatureCoordinate> features = InputUtils.parseMzMLAndMzIdentMLFiles(spectraDataFile, ppidsFileName, false, useSpectrumPeaks);                        
        
        //(2) Quantify each ppid according to the given mode
        List<AlignedFeatureType> alignedFeatures = new ArrayList<AlignedFeatureType>();
        List<String> sampleLabels = new ArrayList<String>();

        if ("labeling".equals(quantificationMode)){
            //for each spectrum, and for each of the labels, we need the max intensity. 
            int nrFeaturesWithoutAnyLabel = 0;
            // iFt is the position in the parsed list and becomes the aligned feature id even when
            // earlier spectra are dropped, so written ids can have gaps.
            for (int iFt = 0; iFt < features.size(); iFt++){
                AnnotatedFeatureCoordinate ft = features.get(iFt);
                AlignedFeatureType alfeat = getApmlAlignedFeatureFromLabeledAnnotatedFeature(iFt, ft, labelMzValues, labelmTol);
                
                if (alfeat == null){
                    nrFeaturesWithoutAnyLabel++;                    
                }
                else{
                    alignedFeatures.add(alfeat);
                }   
            }
            // Sample labels depend only on the number of label m/z values, so they are written
            // even when no spectrum was kept.
            for (int i = 0; i < labelMzValues.length; i++){
                sampleLabels.add("SAMPLE_LABEL_" + i);
            }                        
            System.out.println("Number of spectra without any label peak: " + nrFeaturesWithoutAnyLabel);
        } 
        else {            
            throw new RuntimeException("QuantificationMode " + quantificationMode + " not supported yet");
        }
                        
        OutputUtils.writeOutApml(
                 outputFile,
                 alignedFeatures,
                 sampleLabels,
                 "Post-processing / " + quantificationMode + " data ",
                 "MsMsQuantiline");        
    }    
    
    private static AlignedFeatureType getApmlAlignedFeatureFromLabeledAnnotatedFeature(int iFt, AnnotatedFeatureCoordinate ft,
            double[] labelMzValues, double labelmTol){
        AlignedFeatureType alnFeat = new AlignedFeatureType();

        //('id')
        alnFeat.setId(BigInteger.valueOf(iFt));
                        
        //('features', 'count')
        alnFeat.setFeatures(new AlignedFeatureType.Features());
        alnFeat.getFeatures().setCount(BigInteger.valueOf(labelMzValues.length));

        //(consensus('coordinate': mz, rt, charge)) 
        AlignedFeatureType.Coordinate cons = new AlignedFeatureType.Coordinate();
        alnFeat.setCoordinate(cons);

        //coordinate
        cons.setMz(ft.mz); 
        // The cast binds to ft.rt before the division, so the division by 60 is done in float.
        cons.setRt((float) ft.rt / 60);
        cons.setCharge(ft.getChargeState()); 

        //features
        double totalIntensity = 0.0;
        
        for (int iLabel = 0; iLabel < labelMzValues.length; iLabel++){
            double labelMz = labelMzValues[iLabel];
            // NaN means no peak fell inside the window; it is mapped to 0 so that a missing label
            // adds nothing to totalIntensity and is written as 0.
            double apexIntensity = getApexIntensityForLabel(labelMz, labelmTol, ft.spectrum);
            if (Double.isNaN(apexIntensity)){
                apexIntensity = 0.0;
            }
            totalIntensity += apexIntensity;
            
            //all intensity values are taken from the label's apex intensity
            double normalizedIntensity = apexIntensity; 
            double intensity = apexIntensity;
            
            // Gives each (spectrum, label) pair its own id; with 3 labels, iFt=2 and iLabel=1 give
            // 2*3+1 = 7.
            int ftId = iFt * labelMzValues.length + iLabel;

            //Set the annotation source
            for (AnnotatedFeatureCoordinate.Ppid ppid : ft.getAnnotations()){
                ppid.setAnnotationSourceType("LABELED_DATA_PROC_Quantiline");  
                ppid.setAnnotationSource(ft.sourceName);
            }
            
            AlignedFeatureType.Features.Feature feature = OutputUtils.translateInternalFeatureToApmlAlignedFeature(ft, ftId);             
            feature.setSource("SAMPLE_LABEL_" + iLabel);
            feature.getCoordinate().setApexIntensity((float)apexIntensity);
            feature.getCoordinate().setNormalizedIntensity((float)normalizedIntensity);
            feature.getCoordinate().setIntensity((float)intensity);
            alnFeat.getFeatures().getFeature().add(feature);    
        }
        
        // The total is zero when every label is missing or its strongest peak has intensity 0;
        // returning null makes the caller count this spectrum as having no label peak.
        if (totalIntensity == 0){
            alnFeat = null; //we don't want to write out the aligned feature
        }
        
        return alnFeat;
    }
    
    //Returns NaN if there is no label peak in the spectrum
    private static double getApexIntensityForLabel(double labelMz, double labelmTol, SpectrumPeak[] spectrum){
        boolean foundlabel = false;
        // Starting at 0 means peaks with zero or negative intensity never raise the apex, so a
        // window holding only such peaks returns 0, not NaN.
        double apexIntensity = 0.0;
        
        double lowerBound = labelMz - labelmTol;
        double upperBound = labelMz + labelmTol;
        
        for (SpectrumPeak peak : spectrum){
            // Open interval: with labelMz 114.1 and tolerance 0.01, a peak must lie strictly
            // between 114.09 and 114.11, so peaks exactly on a bound are ignored.
            if (peak.getMz() > lowerBound && peak.getMz() < upperBound){ 
                foundlabel = true;
                if (peak.getIntensity() > apexIntensity){
                    apexIntensity = peak.getIntensity();
                }   
            }            
        }
        
        if (!foundlabel){
            return Double.NaN;
        }
        
        return apexIntensity;                
    }
}
