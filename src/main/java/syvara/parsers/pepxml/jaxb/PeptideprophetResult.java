package syvara.parsers.pepxml.jaxb;

import java.util.ArrayList;
import java.util.List;

//<peptideprophet_result probability="0.9995" all_ntt_prob="(0.9992,0.9995,0.9992)">
//<search_score_summary>
//	<parameter name="msconvert_mzxml_version" value="3.0.10455"/>
//	<parameter name="msconvert_source" value="BBY1-1.RAW (Finnigan)"/>
//	<parameter name="dwell_time" value="3.42502"/>
//	<parameter name="comet_version" value="201401.0"/>
//	<parameter name="nextscore" value="0.05"/>
//	<parameter name="discriminanthomolog" value="1.000"/>


@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
@javax.xml.bind.annotation.XmlType(name = "", propOrder = {"searchScoreSummary"})
@javax.xml.bind.annotation.XmlRootElement(name = "peptideprophet_result")
public class PeptideprophetResult {

    // This element is optional; without it, getSearchScoreSummary returns null.
    @javax.xml.bind.annotation.XmlElement(name = "search_score_summary")
    protected PeptideprophetResult.SearchScoreSummary searchScoreSummary;
    // The attribute is required in the schema, but as a primitive float it reads as 0 when the
    // element is built in code without it.
    @javax.xml.bind.annotation.XmlAttribute(name = "probability", required = true)
    protected float probability;
    // The attribute holds a tuple kept as raw text, e.g. "(0.9546,0.9546,0.9546)"; no parsing is
    // done here.
    @javax.xml.bind.annotation.XmlAttribute(name = "all_ntt_prob")
    protected String allNttProb;
    // The attribute is optional and is null when absent.
    @javax.xml.bind.annotation.XmlAttribute(name = "analysis")
    protected String analysis;

    /**
     * Gets the value of the searchScoreSummary property.
     * 
     * @return
     *     possible object is
     *     {@link PeptideprophetResult.SearchScoreSummary }
     *     
     */
    public PeptideprophetResult.SearchScoreSummary getSearchScoreSummary() {
        // Search score parameters such as score and retentiontime are reached through this
        // summary's parameter list.
        return searchScoreSummary;
    }

    /**
     * Sets the value of the searchScoreSummary property.
     * 
     * @param value
     *     allowed object is
     *     {@link PeptideprophetResult.SearchScoreSummary }
     *     
     */
    public void setSearchScoreSummary(PeptideprophetResult.SearchScoreSummary value) {
        this.searchScoreSummary = value;
    }

    /**
     * Gets the value of the probability property.
     * 
     */
    public float getProbability() {
        return probability;
    }

    /**
     * Sets the value of the probability property.
     * 
     */
    public void setProbability(float value) {
        this.probability = value;
    }

    /**
     * Gets the value of the allNttProb property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAllNttProb() {
        return allNttProb;
    }

    /**
     * Sets the value of the allNttProb property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAllNttProb(String value) {
        this.allNttProb = value;
    }

    /**
     * Gets the value of the analysis property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAnalysis() {
        return analysis;
    }

    /**
     * Sets the value of the analysis property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAnalysis(String value) {
        this.analysis = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://regis-web.systemsbiology.net/pepXML}parameter" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
    @javax.xml.bind.annotation.XmlType(name = "", propOrder = {"parameter"})
    public static class SearchScoreSummary {

        // The parameter list is created lazily, so a summary with no parameter elements still
        // returns an empty list instead of null.
        @javax.xml.bind.annotation.XmlElement(required = true)
        protected List<NameValueType> parameter;

        /**
         * Gets the value of the parameter property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the parameter property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getParameter().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link NameValueType }
         * 
         * 
         * @return
         *     The value of the parameter property.
         */
        public List<NameValueType> getParameter() {
            // The list is created on first access, so callers can add to it directly and it will
            // be marshalled with the object.
            if (parameter == null) {
                parameter = new ArrayList<NameValueType>();
            }
            return this.parameter;
        }
    }
    
/*
<peptideprophet_result probability="0.9546" all_ntt_prob="(0.9546,0.9546,0.9546)">
<search_score_summary>
<parameter name="msconvert_mzxml_version" value="3.0.10455"/>
<parameter name="msconvert_source" value="File-24-score.mzML"/>
<parameter name="score" value="22.8500003814697265625"/>
<parameter name="retentiontime" value="5563.31982421875"/>
</search_score_summary>
<mixture_model precursor_neg_pos_ratio="0.95297"/>
</peptideprophet_result>
    
*/

}
