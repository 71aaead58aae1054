package com.mitaren.general;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws PNG heat maps with gnuplot: writes a gnuplot script into the working folder and runs it
 * with {@code <gnuplotCommand> <script>} (terminal pngcairo, which needs no X display).
 */
public class GnuplotWrapper {

	/** A matrix data file to draw. */
	public static class GnuplotSeries {
		/** Gnuplot matrix text: one row per line (row index = y), values separated by spaces (column index = x). */
		public String dataFile;
		/** Names the series; the labels of all series make the plot's title. */
		public String legendLabel;
		/** 1 = image (one pixel per cell), 2 = a palette-coloured square per cell (suits sparse matrices). */
		public int type = 1;
	}

	/** Largest side of a PNG in pixels, and smallest width. */
	private static final int MAX_SIDE = 1600, MIN_WIDTH = 400;
	/** Room in pixels for title, x label and tics added to a height derived from the size ratio. */
	private static final int TITLE_ROOM = 110;

	/** When true the data files are deleted after the run. Default false: they belong to the caller. */
	public boolean cleanUpData = false;
	/** When true the script is deleted after a successful run. Default true; a failing script is always kept for inspection. */
	public boolean cleanUpScripts = true;

	private String workingDir;
	private String outputDir;
	private String gnuplotCommand;
	private String palette;
	private double sizeRatio = 0;
	private int width = 800;
	private int height = 600;
	private String scriptFile;

	public GnuplotWrapper(String workingDir, String outputDir, String gnuplotCommand) {
		this.workingDir = workingDir;
		this.outputDir = outputDir;
		this.gnuplotCommand = gnuplotCommand;
	}

	/** The palette definition, the text after {@code set palette}, e.g. {@code defined (0 "red", 100 "green")}. */
	public void setPalette(String palette) {
		this.palette = palette;
	}

	/** Height / width of the plot area ({@code set size ratio}); 0 (default) leaves the shape free. */
	public void setSizeRatio(double sizeRatio) {
		this.sizeRatio = sizeRatio;
	}

	/** Height of the PNG in pixels (default 600), see {@link #plotHeatMap} for the limits. */
	public void setHeight(int height) {
		this.height = height;
	}

	/** Width of the PNG in pixels (default 800), see {@link #plotHeatMap} for the limits. */
	public void setWidth(int width) {
		this.width = width;
	}

	/** The path of the last script written (it may be gone after a successful run when cleanUpScripts). */
	public String getScriptFile() {
		return scriptFile;
	}

	/**
	 * Draws the matrix files as a heat map PNG in the output folder, named after the first data
	 * file (e.g. {@code cov123.txt} gives {@code cov123.png}). The width and height are scaled
	 * together so that neither side exceeds 1600 pixels and the width is at least 400 (a matrix
	 * size can be given as PNG size); with a size ratio set, the height follows from the width
	 * (ratio x width plus room for title and labels).
	 * @param cbMin low end of the colour range, with cbMax matching the palette
	 * @param xMin x range shown (matrix columns), with xMax
	 * @param yMin y range shown (matrix rows), with yMax
	 * @return the path of the PNG
	 * @throws Exception with gnuplot's output when gnuplot fails or makes no PNG
	 */
	public String plotHeatMap(List<GnuplotSeries> series, String xLabel, String yLabel, int cbMin, int cbMax, int xMin, int xMax, int yMin, int yMax) throws Exception {
		if (series.isEmpty()) {
			throw new IllegalArgumentException("No series to plot");
		}
		double scale = Math.max(Math.min(1, (double) MAX_SIDE / Math.max(width, height)), (double) MIN_WIDTH / width);
		int w = (int) Math.round(width * scale);
		int h = Math.min(MAX_SIDE, sizeRatio > 0 ? (int) Math.round(w * sizeRatio) + TITLE_ROOM : (int) Math.round(height * scale));
		List<String> titles = new ArrayList<String>(), plots = new ArrayList<String>(), dataFiles = new ArrayList<String>();
		for (GnuplotSeries s : series) {
			if (s.dataFile == null) {
				throw new IllegalArgumentException("Series '" + s.legendLabel + "' has no data file");
			}
			titles.add(s.legendLabel == null ? "" : s.legendLabel);
			plots.add(quote(s.dataFile) + " matrix " + (s.type == 2 ? "using 1:2:3 with points pt 5 ps 0.5 palette" : "with image") + " notitle");
			dataFiles.add(s.dataFile);
		}
		String name = new File(series.get(0).dataFile).getName().replaceFirst("\\.[^.]*$", "");
		File png = new File(outputDir, name + ".png");
		String script = "set terminal pngcairo size " + w + "," + h + "\n"
				+ "set output " + quote(png.getAbsolutePath()) + "\n"
				+ "set title " + quote(Utils.listToString(titles, ", ")) + "\n"
				+ "set xlabel " + quote(xLabel) + "\nset ylabel " + quote(yLabel) + "\n"
				+ (palette != null ? "set palette " + palette + "\n" : "")
				+ "set cbrange [" + cbMin + ":" + cbMax + "]\n"
				+ "set xrange [" + xMin + ":" + xMax + "]\nset yrange [" + yMin + ":" + yMax + "]\n"
				+ (sizeRatio > 0 ? "set size ratio " + sizeRatio + "\n" : "")
				+ "set tics out\n"
				+ "plot " + Utils.listToString(plots, ", ") + "\n"
				+ "unset output\n";
		File file = new File(workingDir, name + ".gp");
		scriptFile = file.getAbsolutePath();
		return RWrapper.run(script, file, png, dataFiles, cleanUpScripts, cleanUpData, gnuplotCommand, scriptFile);
	}

	/** A single-quoted gnuplot string (no escapes inside; a quote is doubled). */
	private static String quote(String s) {
		return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
	}
}
