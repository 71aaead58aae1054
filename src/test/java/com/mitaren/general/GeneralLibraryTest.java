/*
 * Unit tests for the general helper library: a CSV reader that detects its separator and reads
 * fields by header name, conversion of CSV files to maps, an and/or script evaluator, m/z
 * charge-state arithmetic, and command-line parameter and escape handling. Each test writes its
 * input to temporary files through write and checks the values the helpers return.
 */
package com.mitaren.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.mitaren.general.JavaScriptEngine.ObjectNameMapping;

public class GeneralLibraryTest {

	/**
	 * Writes the content to a new temporary file that is deleted when the JVM exits, and returns
	 * its path; FileWriter uses the platform default encoding.
	 */
	private static String write(String content) throws Exception {
		File f = File.createTempFile("csv", ".txt");
		f.deleteOnExit();
		FileWriter fw = new FileWriter(f);
		fw.write(content);
		fw.close();
		return f.getPath();
	}

	@Test
	public void csvReaderDetectsSeparatorsAndLooksUpHeaders() throws Exception {
		// The three files hold the same data, separated by a comma, by a tab and by
		// quote-comma-quote. Each reader must report the separator at the same index, so the two
		// arrays have to stay in step.
		String[] files = {write("id,name,n\n1,\"a,b\",3\n"), write("id\tname\tn\n1\ta,b\t3\n"), write("\"id\",\"name\",\"n\"\n\"1\",\"a,b\",\"3\"\n")};
		String[] separators = {",", "\t", "\",\""};
		for (int i = 0; i < files.length; i++) {
			CsvReader reader = new CsvReader(files[i], 1);
			assertEquals(separators[i], reader.getSeparator());
			String line = reader.getNextLine();
			// In the comma file the quoted "a,b" must stay a single field.
			assertEquals("a,b", reader.getFieldValue(line, "name"));
			assertEquals("3", reader.getFieldValue(line, "n"));
			// With the third argument set to true, an unknown header yields null.
			assertEquals(null, reader.getFieldValue(line, "absent", true));
			reader.close();
		}
		// The last field's closing quote is missing, yet the expected value is still a. The second
		// getNextLine returns null at the end of input.
		CsvReader quoted = new CsvReader(write("\"id\",\"name\"\n\"1\",\"a\n"), 1);
		assertEquals("a", quoted.getFieldValue(quoted.getNextLine(), "name"));
		assertEquals(null, quoted.getNextLine());
		// Here the separator is passed explicitly instead of being detected.
		CsvReader piped = new CsvReader(write("id|name\n1|xy\n"), "|", 1);
		assertEquals("xy", piped.getFieldValue(piped.getNextLine(), "name"));
	}

	@Test
	public void csvFilesBecomeMaps() throws Exception {
		String file = write("protein,peptide\nP1,AAK\nP2,CCK\nP1,DDK;AAK\n");
		// Maps each peptide to its protein; CCK occurs once, so its value is unambiguous.
		Map<String, String> map = CsvReader.csv2map(file, "peptide", "protein");
		assertEquals("P2", map.get("CCK"));
		// P1's rows give AAK and then DDK;AAK, which split on ';' into DDK and AAK. The expected
		// list is AAK, DDK: a repeated value appears once, in first-seen order.
		Map<String, List<String>> listMap = CsvReader.csv2ListMap(file, "protein", false, "peptide", false, ";");
		assertEquals(Arrays.asList("AAK", "DDK"), listMap.get("P1"));
		// An absent key column, with the flag after it set to true, is expected to give an empty
		// map.
		assertTrue(CsvReader.csv2ListMap(file, "nokey", true, "peptide", false, null).isEmpty());
		try {
			// The one-argument form on this single-column file is expected to throw with exactly
			// this message.
			CsvReader.csv2map(write("P1\nP2\n"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Error in xsvReader: data line not the same size as header line", e.getMessage());
		}
	}

	@Test
	public void javaScriptEngineEvaluatesAndOrExpressions() throws Exception {
		// x is bound to 5 through ObjectNameMapping. (1>0) and (2>3) is false and x>1 is true, so
		// the or gives TRUE.
		Object result = JavaScriptEngine.evalScript("(1>0) and(2>3) or (x>1)",
				JavaScriptEngine.getNewScriptEngineInstanceForThread(), new ObjectNameMapping(5, "x"));
		assertEquals(Boolean.TRUE, result);
		// The overload without an engine or a mapping evaluates the same and-part to FALSE.
		assertEquals(Boolean.FALSE, JavaScriptEngine.evalScript("(1>0) and(2>3)"));
	}

	@Test
	public void mzConversions() {
		// (1000 + 2 × 1.007276466812) / 2 = 501.007276466812, which adds 1.007276466812 per charge
		// to the neutral mass and divides by the charge.
		assertEquals(501.007276466812, MzUtils.getMzValueForNeutralMass(1000.0, 2), 1e-9);
		// Goes back to the singly charged value: 2 × 501.007276466812 − 1.007276466812 =
		// 1001.007276466812.
		assertEquals(1001.007276466812, MzUtils.getMhp(501.007276466812, 2), 1e-9);
		assertEquals(1001.007276466812, MzUtils.convertMzToNewChargeState(501.007276466812, 2, 1), 1e-9);
		// Takes an MH+ value and returns one m/z per listed charge, in the order of the charge
		// array.
		assertArrayEquals(new double[] {1001.007276466812, 501.007276466812}, MzUtils.getMzValues(1001.007276466812, new int[] {1, 2}), 1e-9);
	}

	@Test
	public void cmdParametersAndGalaxyEscapes() {
		// Parameter names are looked up without their leading dash.
		String[] args = {"-pl", "peaks.apml", "-mtol", "10"};
		assertEquals("10", Utils.getCmdParameter(args, "mtol", true));
		// An absent optional parameter yields an empty string; an absent mandatory one throws.
		assertEquals("", Utils.getCmdParameter(args, "out", false));
		try {
			Utils.getCmdParameter(args, "out", true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Missing mandatory parameter -out", e.getMessage());
		}
		// __sq__, __ob__ and __cb__ turn into a single quote, [ and ].
		assertEquals("S1's,[S2]", Utils.unescapeGalaxyString("S1__sq__s,__ob__S2__cb__"));
	}
}
