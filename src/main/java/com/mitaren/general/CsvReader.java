package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A general class with some small/helper functionality to read CSV
 * (or tab) delimited files.
 * Convert such a file into a collection of strings. <br><br>
 * <b>Notes :</b>
 * <ul>
 * <li> The method getFieldValue(line,0, strict ) returns the first
 * field of the line, which allows a CSV to be read as a
 * single column file
 * </ul>
 *
 * <br><br>
 * <b>Current restrictions:</b>
 *	<ul>
 *	<li> The file should have the same number of columns in the data
 *		part as in the header part
 *	</ul>
 *
 */
public class CsvReader {
	/** Reader instance */
	private BufferedReader reader;
	/** Prefetched line, this is w.r.t. doing something special for
	 * quoted lines with new lines in them - we need to be able to
	 * look ahead to see if the line ends with a quotation mark,
	 * before returning it. */
	private String prefetched = null;
	private String separator;
	private String[][] headerFields;
	private String [] headerLines;
	/** Trims field values when accessing them. */
	public boolean trimValues = true;


	/**
	 * Opens the file and parses the given number of header lines.
	 * @param fileName
	 * @param separator
	 * @param numberOfHeaderLines
	 * @throws IOException
	 */
	public CsvReader(String fileName, String separator, int numberOfHeaderLines) throws IOException {
		this.reader = new BufferedReader(new FileReader( fileName ));
		this.separator = separator;
		try {
			parseHeaders(numberOfHeaderLines);
		} catch (IOException | RuntimeException e) {
			// The reader is closed before rethrowing because the caller never receives an instance
			// to close.
			reader.close();
			throw e;
		}
	}

	/**
	 * Opens the file and parses the given number of header lines,
	 * auto detects the type of separator, one of comma, tab or '","'.
	 * @param fileName
	 * @param numberOfHeaderLines
	 * @throws IOException
	 */
	public CsvReader(String fileName, int numberOfHeaderLines) throws IOException {
		this.separator = findSeparatorType(fileName);
		this.reader = new BufferedReader(new FileReader( fileName ));
		try {
			parseHeaders( numberOfHeaderLines );
		} catch (IOException | RuntimeException e) {
			reader.close();
			throw e;
		}
	}

	private String findSeparatorType(String fileName) throws IOException {
		// A second reader is opened so detection does not consume lines from the main reader.
		BufferedReader reader = new BufferedReader(new FileReader( fileName ));
		try {
			String line = reader.readLine();
			// Only the first line is inspected, and '","' is checked before tab so a quoted comma
			// file is not taken as plain comma; a file with no lines is read as comma separated.
			if (line == null){
				return ",";
			} else if (line.split("\",\"").length > 1){
				return "\",\"";
			} else if (line.split("\\t").length > 1){
				return "\t";
			} else {
				return ",";
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Getter for the used separator. Useful to determine the type of separator
	 * used in the case it was auto detected.
	 */
	public String getSeparator() {
		return separator;
	}

	/**
	 * Closes the underlying reader.
	 * @throws IOException
	 */
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * The number of header lines as indicated by initialisation.
	 */
	public int getNumberOfHeaderLines() {
		return headerFields.length;
	}


	 /**
	  * Parses the given number of header lines.
	  * @param numberOfHeaderLines
	  * @throws IOException
	  */
	private void parseHeaders(int numberOfHeaderLines) throws IOException {
		headerFields = new String[numberOfHeaderLines][];
		headerLines = new String[numberOfHeaderLines];
		for ( int i = 0 ; i < numberOfHeaderLines ; i++ ) {
			String line = getNextLine();
			headerLines[i] = line;
			if ( line == null ) {
				// headerLines[i] is already set to null before this is thrown; the constructor
				// closes the reader.
				throw new RuntimeException(
					"Unnexpected end of file during the parsing of the header lines!");
			}
            String[] fields = splitOnSeparator(line, true);
            int length = fields.length;
            headerFields[i] = new String[length];
            for (int k = 0; k < length; k++) {
                headerFields[i][k] = fields[k];
            }
            if (i > 0) {
                if (headerFields[i].length != headerFields[i - 1].length) {
                    throw new RuntimeException(
                            "All lines in CSV should have same number of colums");
                }
            }
		}
	}

	public boolean hasMoreLines() throws IOException {
		if (prefetched == null){
			// The line read ahead is kept in prefetched so getNextLine returns it instead of
			// reading again.
			prefetched = reader.readLine();
		}
		return prefetched != null;
	}

	/**
	 * Returns the next line.
	 * @throws IOException
	 */
	public String getNextLine() throws IOException {
		String ret;
		if (prefetched != null){
			ret = prefetched;
		} else {
			ret = reader.readLine();
		}
		prefetched = null;
		// With the '","' separator a line that does not end in a quote is taken as a quoted value
		// broken by a newline, and the next physical line is joined with a space; at end of file
		// the line is returned as it is.
		if (ret != null && separator.equals("\",\"") && !ret.endsWith("\",") && !ret.endsWith("\"") && hasMoreLines()){
			ret = ret + " " + getNextLine();
		}
		return ret;
	}

	/**
	 * Finds the value of the field which has the given
	 * field name in the last header line.
	 * @param line The data line.
	 * @param fieldName - the information present in the header
	 * line to identify the column to get the field value for.
	 * @throws RuntimeException if the field is not found or empty
	 */
	public String getFieldValue(String line, String fieldName) {
		return getFieldValue( line, fieldName, false );
	}


	/**
	 * Finds the value of the field which has the given
	 * field name in the last header line.
	 * @param line The data line.
	 * @param fieldName - the information present in the header
	 * line to identify the column to get the field value for.
	 * @param optional When true returns null if the field is not found
	 * or empty.
	 * @throws RuntimeException if field mandatory and empty
	 */
	public String getFieldValue(String line, String fieldName, boolean optional ) {
		// Field names are looked up in the last header line, so with several header lines the
		// bottom one holds the names.
		int fieldNumber = getFieldPosition( fieldName, headerFields.length, optional);
		if (fieldNumber == -1){
			return null;
		}
		String value = getFieldValue(line, fieldNumber);
		// An empty or whitespace-only value comes back as null, so a mandatory field that is
		// present but blank is rejected here.
		if (value == null && optional == false){
			throw new RuntimeException("Mandatory field with name " + fieldName + " found empty ");
		}
		return value;
	}

	public String getFieldValue(String line, int fieldNumber ) {
		return getFieldValue(line, fieldNumber, true);
	}

	/**
	 * Returns the value of the field at the given position.
	 * @param line The data line.
	 * @param fieldNumber The position of the field, starting from 0.
	 * @param strict If true will throw an exception if the data
	 * line is not the same size as the header line.
	 * When the field is
	 * empty returns null.
	 * @throws RuntimeException when strict true and data line not
	 * same size as header
	 *
	 */
	public String getFieldValue(String line, int fieldNumber, boolean strict ) {
		String value;
		String[] fields = splitOnSeparator(line,true );
		// The last field is the appended dummy, so it is not counted.
		if (fieldNumber > (fields.length-2) ){
			if (strict){
				throw new RuntimeException("Error in xsvReader: data line not the same size as header line");
			} else {
				return null;
			}
		}
		if (this.trimValues){
			// trim the string
			value = fields[fieldNumber].trim();
		} else {
			value = fields[fieldNumber];
		}

		// Empty values are reported as null, so callers cannot tell an empty field from an absent
		// one when strict is false.
		if (value.length() == 0){
			return null;
		} else {
			return value;
		}
	}


	/**
	 * Splits a line based on the separator.
	 * @param appendDummy when true will append the separator and "dummyEnd", this is
	 * to ensure empty values right before the last separator are not dropped.
	 */
	private String[] splitOnSeparator(String line, boolean appendDummy) {
		if (appendDummy){
			// The appended dummy field stops String.split from dropping trailing empty fields, so
			// "a,b," yields a, b, "" plus the dummy; callers index fields by position and never
			// read past the header width. With the '","' separator the closing quote of the last
			// real field is dropped first, as the dummy would otherwise leave it on that field.
			if (separator.equals("\",\"") && line.endsWith("\"")){
				line = line.substring(0, line.length()-1);
			}
			line = line + separator + "dummyEnd";
		}
		String[] subtokens = line.split(Pattern.quote(separator));

		subtokens[0] = fixOnFirstValueColumn(subtokens[0]);
		subtokens[subtokens.length-1] = fixOnLastValueColumn(subtokens[subtokens.length-1]);

		// Only the comma separator rejoins quoted values; the check runs on the line with the
		// dummy appended, so it matches only when a quote touches a comma.
		if (separator.equals(",") && (line.contains(",\"") || line.contains("\",")) ){
			ArrayList<String> realSubTokens = new ArrayList<String>();
			for (int subtokenNumber=0 ; subtokenNumber < subtokens.length ; subtokenNumber++){

				String subtoken = subtokens[subtokenNumber];
				// A subtoken that opens a quote but does not close it is glued to the following
				// ones until one ends in a quote, or the tokens run out.
				if (subtoken.startsWith("\"") && !subtoken.endsWith("\"") ){
					// rejoin a quoted value that contained commas
					boolean endToken = false;
					while (!endToken && subtokenNumber < subtokens.length-1){
						subtokenNumber++;
						String nextSubtoken = subtokens[subtokenNumber];
						subtoken = subtoken + "," + nextSubtoken;
						if (nextSubtoken.endsWith("\"")){
							endToken = true;
						}
					}
				}

				// remove surrounding "
				if (subtoken.startsWith("\"") && subtoken.endsWith("\"")){
					// Only the surrounding pair is stripped; an inner doubled quote stands for one.
					subtoken = subtoken.replaceAll("^\"|\"$", "").replace("\"\"", "\"");
				}

				realSubTokens.add(subtoken);
			}
			 subtokens = realSubTokens.toArray( new String[realSubTokens.size()]);
		}
		return subtokens;
	}

	private String fixOnLastValueColumn(String fieldValue) {
		if (separator.equals("\",\"")){
			// remove the last quote mark
			if (fieldValue.endsWith("\",")){
				// Removes the closing quote of the last real field when the line ended in '",'
				// before the dummy was appended.
				fieldValue = fieldValue.substring(0, fieldValue.length()-2);
			} else if (fieldValue.endsWith("\"")) {
				// remove the last quote mark
				fieldValue = fieldValue.substring(0, fieldValue.length()-1);
			}
		}
		return fieldValue;
	}

	private String fixOnFirstValueColumn(String fieldValue) {
		if (separator.equals("\",\"")){
			// remove the first quote mark
			fieldValue = fieldValue.substring(1, fieldValue.length());
		}
		return fieldValue;
	}

	public String[] getArrayOfValues(String line, String fieldName, int numberOfFields){
		// Names are always looked up in the first header line here, unlike getFieldValue which
		// uses the last one.
		int lineNumber = 1;
		int startingFieldIndex = getFieldPosition( fieldName, lineNumber );
		String []values = new String[numberOfFields];

		String[] fields = splitOnSeparator(line, true);
		for (int valueIndex = 0, i = startingFieldIndex; i < (startingFieldIndex + numberOfFields) ; valueIndex++,i++){
			values[valueIndex] = fields[i];
		}

		return values;
	}

	public String[] getArrayOfSubHeaderNames( String fieldName, int width, int lineNumber){
		int startingFieldIndex = getFieldPosition( fieldName, 1 );
		String []headers = new String[width];

		// lineNumber is 1-based; zero or negative values throw an index error since only the upper
		// bound is checked elsewhere.
		String[] fields = headerFields[lineNumber-1];
		for (int i = startingFieldIndex, headerIndex = 0; i < (startingFieldIndex + width) ; headerIndex++,i++){
			headers[headerIndex] = fields[i];
		}
		return headers;
	}

	public String[] getArrayOfHeaderNames( int lineNumber){
		if ( lineNumber > headerFields.length )
			throw new RuntimeException("The given header line number is too large in getArrayOfHeaderNames : "+lineNumber);
		return headerFields[lineNumber-1];
	}

	public String getHeaderLine( int lineNumber){
		if ( lineNumber > headerLines.length )
			throw new RuntimeException("The given header line number is too large in getHeaderLine : "+lineNumber);
		return headerLines[lineNumber-1];
	}

	/**
	 * Returns the field position based on the line and field name. If the field name is not found than throws a
	 * RuntimeException.
	 */
	public int getFieldPosition( String fieldName, int lineNumber) {
		return getFieldPosition( fieldName, lineNumber, false );
	}


	/**
	 * Returns the field position based on the line and field name.
	 * @param fieldName
	 * @param lineNumber
	 * @param optional
	 * @return -1 when it was not found in the header line.
	 */
	public int getFieldPosition( String fieldName, int lineNumber, boolean optional) {
		String[] headerLine = headerFields[lineNumber-1];
		for ( int i = 0 ; i < headerLine.length ; i++){
			if ( headerLine[i].equals( fieldName))
				return i;
		}
		if (optional){
			return -1;
		} else {
			throw new RuntimeException( "Field with name "+fieldName+" not found in header line "+lineNumber);
		}
	}

	/**
	 * Transforms a csv file to a map. The key is found in the first column,
	 * the value is found in the second column.
	 */
	public static Map<String,String> csv2map(String fileName) throws IOException {
		return csv2map(fileName, null, null);
	}
	public static Map<String,String> csv2map(String fileName, String keyColumn, String valueColumn) throws IOException {
		boolean headers = keyColumn != null || valueColumn != null;
		// With neither column named, the file is read with no header lines and columns 0 and 1 are
		// used; a later duplicate key overwrites the earlier value.
		CsvReader reader = new CsvReader(fileName, headers ? 1 : 0);

		try {
			Map<String,String> result = new HashMap<String,String>();
			while (reader.hasMoreLines()){
				String line =  reader.getNextLine();
				String key = null,
					   value = null;
				if (keyColumn == null)
					key = reader.getFieldValue(line, 0);
				else
					key = reader.getFieldValue(line, keyColumn);

				if (valueColumn == null)
					value = reader.getFieldValue(line, 1);
				else
					value = reader.getFieldValue(line, valueColumn);

				result.put(key, value);

			}
			return result;
		}
		finally {
			reader.close();
		}
	}

	/**
	 * Transforms a csv file to a map. The key is found in the first column,
	 * the value is found in the second column. The values for each key are 
	 *  stored in a list of values.
	 * @param fileName
	 * @throws IOException
	 */
	public static Map<String,List<String>> csv2ListMap(String fileName, 
			 String keyColumn, String valueColumn) throws IOException {
		 return csv2ListMap(fileName, keyColumn, valueColumn, false);
	 }
	 
	/**
	 * Transforms a csv file to a map. The key is found in the first column,
	 * the value is found in the second column. The values for each key are 
	 *  stored in a list of values.
	 * @param fileName
	 * @throws IOException
	 */
	 public static Map<String,List<String>> csv2ListMap(String fileName, 
			 String keyColumn, String valueColumn, boolean optionalValueColumn) throws IOException {
		 
		 return csv2ListMap( fileName, keyColumn, false, valueColumn, optionalValueColumn,
				 null );
	}
	 
	/**
	 * For each key, maps to a list of sub-elements. Splits the value using the
	 * given separatorInValue or takes the value as-is if separatorInValue is null.
	 */
	public static Map<String, List<String>> csv2ListMap(String fileName,
			String keyColumn, boolean optionalKeyColumn, String valueColumn,
			boolean optionalValueColumn, String separatorInValue) throws IOException {
		// The separator goes to the value position, so keys are never split on this path.
		return csv2ListMap( fileName, keyColumn, optionalKeyColumn, valueColumn,
			optionalValueColumn, null, separatorInValue);
	}

	/**
	 * For each key, maps to a list of sub-elements. Splits the key using the
	 * given separatorInKey or takes the key as-is if separatorInKey is null.
	 */
	public static Map<String, List<String>> csv2ListMap(String fileName,
			String keyColumn, boolean optionalKeyColumn, String valueColumn,
			boolean optionalValueColumn, String separatorInKey,
			String separatorInValue) throws IOException {

		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		updateMapWithCsv(map, fileName, keyColumn, optionalKeyColumn, valueColumn,
				optionalValueColumn, separatorInKey, separatorInValue, false );
		return map;
	}

	/**
	 * For each key, maps to a list of sub-elements. Splits the key using the
	 * given separatorInKey or takes the key as-is if separatorInKey is null.
	 * @param map The map to be updated (if the map is not empty the new values
	 *  are appended to the list, if they do not yet exist in that list).
	 */
	public static void updateMapWithCsv(Map<String, List<String>> map, String fileName,
			String keyColumn, boolean optionalKey, String valueColumn,
			boolean optionalValue, String separatorInKey, String separatorInValue,
			boolean uniqueKeyThrow)
			throws IOException {
		CsvReader reader = new CsvReader(fileName, 1);
		Map<String,String> done = new HashMap<String,String>();

		try {
			while (reader.hasMoreLines()){
				String line =  reader.getNextLine();
				String key = null,
					   value = null;
				if (keyColumn == null){
					key = reader.getFieldValue(line, 0);
				} else{
					key = reader.getFieldValue(line, keyColumn,optionalKey);
				}
				// Rows without a key are skipped entirely.
				if (key == null || key.equals("")){
					continue;
				}

				String[] keys;
				if (separatorInKey != null){
					keys =  key.split(separatorInKey);
				} else {
					keys = new String[] { key };
				}

				if (valueColumn == null){
					value = reader.getFieldValue(line,1);
				}else {
					value = reader.getFieldValue(line,valueColumn,optionalValue);
				}
				if (value != null){
					for (String singleKey : keys) {
						// the first time a key is seen in this file, drop any values it already had
						if (uniqueKeyThrow){
							if (done.get(singleKey)==null){
								done.put(singleKey, "");
								// Clearing the entry the first time a key is seen in this file
								// makes this file's values replace earlier ones instead of being
								// merged.
								map.put(singleKey, null);
							}
						}

						List<String> list = map.get(singleKey);
						if (list == null){
							list = new ArrayList<String>();
							map.put(singleKey, list);
						}

						List<String> values;
						if (separatorInValue != null && value.contains(separatorInValue)){
							values = Arrays.asList(value.split(separatorInValue));
						} else {
							values = new ArrayList<String>();
							values.add(value);
						}

						for (String val : values) {
							val = val.trim();
							// Values are trimmed and added only once per key, keeping first-seen
							// order.
							if (!list.contains(val)){
								list.add(val);
							}
						}
					}
				}
			}
		} finally {
			reader.close();
		}
	}
}
