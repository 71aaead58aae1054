package syvara.io;

import com.mitaren.general.CsvReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

/**
 * Reads an MPL peak list: comma or tab separated, one header line naming the columns mz, rt
 * (seconds), charge, intensity and optionally source (else the file's name is the source).
 */
public class MPLInput {
	private String[] unmarshalledLines = null;
	private Troubleshooter troubleshooter;

	public MPLInput(Troubleshooter troubleshooter){
		this.troubleshooter = troubleshooter;
	}

	/**
	 * The lines of the last file read, as read: index 0 is the header line, then the data lines
	 * (blank lines left out). Each feature's inputRef is the Integer index of its line here.
	 */
	public Object getUnmarshalledMsPeaks(){
		return this.unmarshalledLines;
	}

	/**
	 * Reads every data line as a feature without annotations; with a troubleshooter only the
	 * features it selects are returned.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String inputFile) throws IOException{
		List<AnnotatedFeatureCoordinate> out = new ArrayList<AnnotatedFeatureCoordinate>();
		List<String> lines = new ArrayList<String>();
		String fileName = new File(inputFile).getName();
		CsvReader reader = new CsvReader(inputFile, 1);
		try {
			lines.add(reader.getHeaderLine(1));
			while (reader.hasMoreLines()){
				String line = reader.getNextLine();
				if (line.trim().length() == 0){
					continue;
				}
				lines.add(line);
				AnnotatedFeatureCoordinate fc = new AnnotatedFeatureCoordinate();
				fc.mz = Double.parseDouble(reader.getFieldValue(line, "mz"));
				fc.rt = Double.parseDouble(reader.getFieldValue(line, "rt"));
				fc.setChargeState(Integer.parseInt(reader.getFieldValue(line, "charge")));
				fc.intensity = Double.parseDouble(reader.getFieldValue(line, "intensity"));
				String source = reader.getFieldValue(line, "source", true);
				fc.sourceName = source != null ? source : fileName;
				fc.inputRef = Integer.valueOf(lines.size() - 1);
				if(troubleshooter == null || troubleshooter.select(fc)){
					InputUtils.addFeatureToResult(out, fc, null);
				}
			}
		} finally {
			reader.close();
		}
		this.unmarshalledLines = lines.toArray(new String[lines.size()]);
		return out;
	}
}
