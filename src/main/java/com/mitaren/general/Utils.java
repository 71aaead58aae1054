package com.mitaren.general;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * General helper methods: command-line parameters, string splitting, files and folders.
 */
public class Utils {

	/** Galaxy's escapes of special characters in tool parameters, with the characters they stand for. */
	private static final String[][] GALAXY_ESCAPES = {
		{"__gt__", ">"}, {"__lt__", "<"}, {"__sq__", "'"}, {"__dq__", "\""}, {"__ob__", "["},
		{"__cb__", "]"}, {"__oc__", "{"}, {"__cc__", "}"}, {"__at__", "@"}, {"__cn__", "\n"},
		{"__cr__", "\r"}, {"__tc__", "\t"}, {"__pd__", "#"}
	};

	/**
	 * Returns the value that follows "-name" in the arguments.
	 * @param required when true a missing parameter throws a RuntimeException naming it
	 * @return the value, or "" when an optional parameter is missing
	 */
	public static String getCmdParameter(String[] args, String name, boolean required) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-" + name)) {
				return args[i + 1];
			}
		}
		if (required) {
			throw new RuntimeException("Missing mandatory parameter -" + name);
		}
		return "";
	}

	/** Parses a comma separated list of numbers, e.g. "114.1,115.1". */
	public static double[] getDoubleArray(String values) {
		String[] parts = getTrimmedSplit(values, ",");
		double[] out = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = Double.parseDouble(parts[i]);
		}
		return out;
	}

	/** Parses a list of integers separated by the given regular expression, e.g. "2,3". */
	public static int[] intSplit(String values, String separator) {
		String[] parts = getTrimmedSplit(values, separator);
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i]);
		}
		return out;
	}

	/** Splits on the given regular expression and trims each part. */
	public static String[] getTrimmedSplit(String text, String separator) {
		String[] parts = text.split(separator);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Reads the lines of a stream, which is closed afterwards.
	 * @param trimLines trims each line
	 * @param skipEmptyLines leaves out lines that are empty (after trimming, when asked)
	 */
	public static String[] file2StringArray(InputStream in, boolean trimLines, boolean skipEmptyLines) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (trimLines) {
					line = line.trim();
				}
				if (!skipEmptyLines || line.length() > 0) {
					lines.add(line);
				}
			}
		} finally {
			reader.close();
		}
		return lines.toArray(new String[lines.size()]);
	}

	/** Replaces Galaxy's escapes (e.g. "__sq__" for a single quote) by the characters they stand for. */
	public static String unescapeGalaxyString(String text) {
		for (String[] escape : GALAXY_ESCAPES) {
			text = text.replace(escape[0], escape[1]);
		}
		return text;
	}

	/** Creates the folder and its parents when they don't exist. */
	public static void makeOutputFolderStructure(String folder) {
		File dir = new File(folder);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new RuntimeException("Could not create folder " + folder);
		}
	}

	/** Joins the items' string forms with the separator. */
	public static String listToString(List<?> list, String separator) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				out.append(separator);
			}
			out.append(list.get(i));
		}
		return out.toString();
	}

	/** True when every value is 0 or NaN. */
	public static boolean allZerosOrNaN(double[] values) {
		for (double value : values) {
			if (value != 0 && !Double.isNaN(value)) {
				return false;
			}
		}
		return true;
	}

	public static String getStackTraceString(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/**
	 * Writes the matrix as gnuplot matrix text (one row per line, values separated by spaces) to
	 * a temporary file.
	 * @param name prefix of the temporary file's name
	 * @param deleteOnExit when true the file is deleted when the program ends
	 * @return the path of the file
	 */
	public static String printMatrix(byte[][] matrix, String name, boolean deleteOnExit) throws IOException {
		File file = File.createTempFile(name, ".txt");
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		FileWriter fw = new FileWriter(file);
		try {
			StringBuilder line = new StringBuilder();
			for (byte[] row : matrix) {
				line.setLength(0);
				for (int j = 0; j < row.length; j++) {
					if (j > 0) {
						line.append(' ');
					}
					line.append(row[j]);
				}
				fw.write(line.append('\n').toString());
			}
		} finally {
			fw.close();
		}
		return file.getAbsolutePath();
	}

	public static int getNrLinesInFile(String fileName) throws IOException {
		int lines = 0;
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			while (reader.readLine() != null) {
				lines++;
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
