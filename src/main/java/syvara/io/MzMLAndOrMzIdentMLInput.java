package syvara.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.core.entities.Protein.PeptideSequenceLocation;
import syvara.core.entities.SpectrumPeak;
import syvara.tool.Troubleshooter;

/**
 * Reads identified MS/MS spectra from an mzIdentML file together with the mzML file holding the
 * spectra: one feature per SpectrumIdentificationResult.
 */
public class MzMLAndOrMzIdentMLInput {
	private Troubleshooter troubleshooter;
	private List<String> statisticalMeasuresNames;

	public MzMLAndOrMzIdentMLInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames){
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}

	/**
	 * One feature per SpectrumIdentificationResult of the mzIdentML file, its spectrum found in
	 * the mzML file by spectrumID (spectrum id, or "index=N"): rt in seconds from the scan start
	 * time, m/z and charge from the first identification item, precursor intensity when given.
	 * @param msPeaksFile the mzML file
	 * @param annotatedPeaksFile the mzIdentML file
	 * @param readAsFileSets when true the source name is the file name of the SpectraData the
	 *        result refers to, else the mzML file's name
	 * @param chargeStates charge state copies to add (see InputUtils.addFeatureToResult), or null
	 * @param parseAnnotations when true each SpectrumIdentificationItem becomes a Ppid
	 * @param useSpectrumPeaks when true the peaks of the spectrum are decoded into feature.spectrum
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String msPeaksFile, String annotatedPeaksFile, boolean readAsFileSets, int[] chargeStates, boolean parseAnnotations, boolean useSpectrumPeaks) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new File(annotatedPeaksFile));
		// ids are unique in the whole document, so one map serves all references
		Map<String, Element> byId = new HashMap<String, Element>();
		for (String tag : new String[]{"DBSequence", "Peptide", "PeptideEvidence", "SpectraData"}){
			for (Element e : list(doc.getElementsByTagNameNS("*", tag))){
				byId.put(e.getAttribute("id"), e);
			}
		}
		List<Element> results = list(doc.getElementsByTagNameNS("*", "SpectrumIdentificationResult"));
		Set<String> spectrumIds = new HashSet<String>();
		for (Element result : results){
			spectrumIds.add(result.getAttribute("spectrumID"));
		}
		Map<String, MzMLSpectrum> spectra = readMzML(msPeaksFile, spectrumIds, useSpectrumPeaks);

		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		for (Element result : results){
			String spectrumId = result.getAttribute("spectrumID");
			MzMLSpectrum spectrum = spectra.get(spectrumId);
			if (spectrum == null){
				throw new RuntimeException("Spectrum " + spectrumId + " of " + annotatedPeaksFile + " not found in " + msPeaksFile);
			}
			// a result has at least one item, each with these two attributes
			List<Element> items = children(result, "SpectrumIdentificationItem");
			AnnotatedFeatureCoordinate feature = new AnnotatedFeatureCoordinate();
			feature.mz = Double.parseDouble(items.get(0).getAttribute("experimentalMassToCharge"));
			feature.setChargeState(Integer.parseInt(items.get(0).getAttribute("chargeState")));
			feature.rt = spectrum.rt;
			feature.intensity = spectrum.intensity;
			feature.spectrum = spectrum.peaks;
			feature.inputRef = spectrumId;
			feature.sourceName = readAsFileSets ? fileName(byId.get(result.getAttribute("spectraData_ref")).getAttribute("location")) : new File(msPeaksFile).getName();
			if (parseAnnotations){
				List<Ppid> ppids = new ArrayList<Ppid>();
				for (Element item : items){
					ppids.add(translateItem(item, byId));
				}
				feature.addParsedAnnotations(ppids, feature, false);
			}
			// as in PepXmlInput: with a troubleshooter only the features it selects
			if (troubleshooter == null || troubleshooter.select(feature)){
				InputUtils.addFeatureToResult(out, feature, chargeStates);
			}
		}
		return out;
	}

	/** One SpectrumIdentificationItem as a Ppid, with its peptide, proteins, modifications and scores. */
	private Ppid translateItem(Element item, Map<String, Element> byId){
		Element peptide = byId.get(item.getAttribute("peptide_ref"));
		String sequence = children(peptide, "PeptideSequence").get(0).getTextContent().trim();
		List<Modification> modifications = new ArrayList<Modification>();
		for (Element m : children(peptide, "Modification")){
			Modification mod = new Modification();
			mod.position = m.hasAttribute("location") ? Integer.parseInt(m.getAttribute("location")) : 0;
			mod.value = m.hasAttribute("monoisotopicMassDelta") ? Double.parseDouble(m.getAttribute("monoisotopicMassDelta")) : 0;
			List<Element> cvParams = children(m, "cvParam");
			mod.description = cvParams.isEmpty() ? "" : cvParams.get(0).getAttribute("name");
			mod.ms2SearchType = "";
			modifications.add(mod);
		}
		// one Protein per accession, holding every location of the peptide in it
		Map<String, Protein> proteins = new LinkedHashMap<String, Protein>();
		for (Element ref : children(item, "PeptideEvidenceRef")){
			Element evidence = byId.get(ref.getAttribute("peptideEvidence_ref"));
			Element dbSequence = byId.get(evidence.getAttribute("dBSequence_ref"));
			String accession = dbSequence.getAttribute("accession");
			Protein protein = proteins.get(accession);
			if (protein == null){
				protein = new Protein();
				protein.setAccessionNum(accession);
				protein.sequenceLength = dbSequence.hasAttribute("length") ? Integer.parseInt(dbSequence.getAttribute("length")) : 0;
				proteins.put(accession, protein);
			}
			if (evidence.hasAttribute("start") && evidence.hasAttribute("end")){
				PeptideSequenceLocation location = new PeptideSequenceLocation();
				location.start = Integer.parseInt(evidence.getAttribute("start"));
				location.end = Integer.parseInt(evidence.getAttribute("end"));
				protein.sequenceLocations.add(location);
			}
		}
		List<Ms2SearchScore> scores = new ArrayList<Ms2SearchScore>();
		List<Ms2SearchScore> statisticalMeasures = new ArrayList<Ms2SearchScore>();
		for (Element param : children(item, "cvParam")){
			Ms2SearchScore score = new Ms2SearchScore();
			score.name = param.getAttribute("name");
			score.value = param.getAttribute("value");
			boolean statistical = statisticalMeasuresNames != null && statisticalMeasuresNames.contains(score.name);
			score.setType(statistical ? "Statistical measure" : "MS/MS search score");
			(statistical ? statisticalMeasures : scores).add(score);
		}
		int charge = Integer.parseInt(item.getAttribute("chargeState"));
		String mzAttribute = item.hasAttribute("calculatedMassToCharge") ? "calculatedMassToCharge" : "experimentalMassToCharge";
		Ppid ppid = new Ppid(sequence, Double.parseDouble(item.getAttribute(mzAttribute)), charge,
				new ArrayList<Protein>(proteins.values()), modifications, scores, statisticalMeasures);
		ppid.setRank(Integer.parseInt(item.getAttribute("rank")));
		return ppid;
	}

	/** What is read of one mzML spectrum. */
	private static class MzMLSpectrum {
		double rt, intensity;
		SpectrumPeak[] peaks;
	}

	/**
	 * Streams through the mzML file and reads the spectra whose id (or "index=N") is wanted.
	 * Peaks are decoded only when readPeaks is true; a spectrum without arrays gets no peaks.
	 */
	private Map<String, MzMLSpectrum> readMzML(String file, Set<String> wanted, boolean readPeaks) throws Exception{
		Map<String, MzMLSpectrum> out = new HashMap<String, MzMLSpectrum>();
		Map<String, List<String[]>> paramGroups = new HashMap<String, List<String[]>>();
		List<String[]> group = null;
		MzMLSpectrum spectrum = null;
		String key = null;
		ArrayState array = null;
		double[] mzs = null, intensities = null;
		boolean inPrecursor = false;
		try (InputStream in = new FileInputStream(file)){
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (r.hasNext()){
				int event = r.next();
				String name = event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT ? r.getLocalName() : "";
				if (event == XMLStreamConstants.START_ELEMENT){
					if (name.equals("referenceableParamGroup")){
						group = new ArrayList<String[]>();
						paramGroups.put(r.getAttributeValue(null, "id"), group);
					}
					else if (name.equals("spectrum")){
						key = r.getAttributeValue(null, "id");
						if (!wanted.contains(key)){
							key = "index=" + r.getAttributeValue(null, "index");
						}
						spectrum = wanted.contains(key) ? new MzMLSpectrum() : null;
						mzs = null;
						intensities = null;
					}
					else if (spectrum == null){
						// only the parameter groups and the wanted spectra matter
						if (group != null && name.equals("cvParam")){
							group.add(param(r));
						}
					}
					else if (name.equals("precursor")){
						inPrecursor = true;
					}
					else if (name.equals("binaryDataArray")){
						array = new ArrayState();
					}
					else if (name.equals("binary")){
						String text = r.getElementText();
						if (readPeaks){
							array.values = decode(text, array.bits64, array.zlib);
						}
					}
					else if (name.equals("cvParam")){
						applyParam(param(r), spectrum, array, inPrecursor);
					}
					else if (name.equals("referenceableParamGroupRef")){
						for (String[] p : paramGroups.get(r.getAttributeValue(null, "ref"))){
							applyParam(p, spectrum, array, inPrecursor);
						}
					}
				}
				else if (event == XMLStreamConstants.END_ELEMENT){
					if (name.equals("referenceableParamGroup")){
						group = null;
					}
					else if (name.equals("precursor")){
						inPrecursor = false;
					}
					else if (name.equals("binaryDataArray") && spectrum != null){
						if (array.kind == 1){
							mzs = array.values;
						}
						else if (array.kind == 2){
							intensities = array.values;
						}
						array = null;
					}
					else if (name.equals("spectrum") && spectrum != null){
						if (readPeaks){
							spectrum.peaks = toPeaks(mzs, intensities, key);
						}
						out.put(key, spectrum);
						spectrum = null;
					}
					else if (name.equals("spectrumList")){
						break;
					}
				}
			}
			r.close();
		}
		return out;
	}

	/** The state of one binaryDataArray: kind 1 = m/z array, 2 = intensity array, 0 = other. */
	private static class ArrayState {
		boolean bits64, zlib;
		int kind;
		double[] values;
	}

	private static String[] param(XMLStreamReader r){
		return new String[]{r.getAttributeValue(null, "accession"), r.getAttributeValue(null, "name"),
				r.getAttributeValue(null, "value"), r.getAttributeValue(null, "unitName")};
	}

	/** Applies one cvParam {accession, name, value, unitName} to the array or the spectrum. */
	private static void applyParam(String[] p, MzMLSpectrum spectrum, ArrayState array, boolean inPrecursor){
		String accession = p[0];
		if (array != null){
			if (accession.equals("MS:1000523")){ // 64-bit float
				array.bits64 = true;
			}
			else if (accession.equals("MS:1000574")){ // zlib compression
				array.zlib = true;
			}
			else if (accession.equals("MS:1000514")){ // m/z array
				array.kind = 1;
			}
			else if (accession.equals("MS:1000515")){ // intensity array
				array.kind = 2;
			}
			else if (accession.equals("MS:1000519") || accession.equals("MS:1000522") || (p[1].endsWith("compression") && !accession.equals("MS:1000576"))){
				throw new RuntimeException("mzML binary data encoding not supported: " + p[1]);
			}
		}
		else if (accession.equals("MS:1000016")){ // scan start time
			double rt = Double.parseDouble(p[2]);
			spectrum.rt = "minute".equals(p[3]) ? rt * 60 : rt;
		}
		else if (inPrecursor && accession.equals("MS:1000042")){ // peak intensity
			spectrum.intensity = Double.parseDouble(p[2]);
		}
	}

	/** Decodes base64 little-endian floats (32- or 64-bit), zlib-inflated first when zlib is true. */
	static double[] decode(String base64, boolean bits64, boolean zlib) throws Exception{
		byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
		if (zlib && bytes.length > 0){
			Inflater inflater = new Inflater();
			inflater.setInput(bytes);
			ByteArrayOutputStream inflated = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (!inflater.finished()){
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())){
					throw new RuntimeException("Truncated zlib data in mzML binary array");
				}
				inflated.write(buffer, 0, n);
			}
			inflater.end();
			bytes = inflated.toByteArray();
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		double[] out = new double[bytes.length / (bits64 ? 8 : 4)];
		for (int i = 0; i < out.length; i++){
			out[i] = bits64 ? buffer.getDouble() : buffer.getFloat();
		}
		return out;
	}

	private static SpectrumPeak[] toPeaks(double[] mzs, double[] intensities, String spectrumId){
		if (mzs == null || intensities == null){
			return new SpectrumPeak[0];
		}
		if (mzs.length != intensities.length){
			throw new RuntimeException("Spectrum " + spectrumId + ": m/z and intensity arrays differ in length");
		}
		SpectrumPeak[] peaks = new SpectrumPeak[mzs.length];
		for (int i = 0; i < peaks.length; i++){
			peaks[i] = new SpectrumPeak(mzs[i], intensities[i]);
		}
		return peaks;
	}

	/** The file name of a path or file URL, "/", "\" or "%5C" separated. */
	private static String fileName(String location){
		String path = location.replace("%5C", "/").replace("%5c", "/").replace('\\', '/');
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static List<Element> list(NodeList nodes){
		List<Element> out = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++){
			out.add((Element)nodes.item(i));
		}
		return out;
	}

	private static List<Element> children(Element parent, String localName){
		List<Element> out = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()){
			if (n instanceof Element && localName.equals(n.getLocalName())){
				out.add((Element)n);
			}
		}
		return out;
	}
}
