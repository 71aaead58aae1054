package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws PNG plots with R: writes an R script into the working folder and runs it with
 * {@code <rCommand> --vanilla --slave -f <script>}; the picture goes to the pictures folder as
 * {@code <plotFileNaming>.png} (drawn with the cairo device, which needs no X display).
 */
public class RWrapper {

	/** A data series (or a pair of boundary lines) of a plot. */
	public static class RSeries {
		/** One-column file (density plot) or two-column x y file (scatter); null for boundary lines. */
		public String dataFile;
		/** R point type (pch) of a scatter series, line type (lty) of a density curve or boundary lines. */
		public int type = 1;
		public String legendLabel;
		/** R color name or "#rrggbb"; black when null. */
		public String color;
		/** Positions of the two boundary lines of a series without data file. */
		public double boundaryStart;
		public double boundaryEnd;
		/** 'v' for vertical boundary lines (x = boundary), 'h' for horizontal ones (y = boundary). */
		public char boundaryType;
	}

	/** When true the data files (series files, distance matrix) are deleted after the run. Default false: they belong to the caller. */
	public boolean cleanUpData = false;
	/** When true the script is deleted after a successful run. Default true; a failing script is always kept for inspection. */
	public boolean cleanUpScripts = true;

	private String workingDir;
	private String picturesPath;
	private String rCommand;
	private String plotFileNaming = "plot";
	private int width = 600;
	private int height = 600;
	private int plotType = 1;
	private int legendPosition = 1;
	private int axisLabelsTextSize = 1;
	private int titleTextSize = 1;

	/** Legend positions by code (index = code), see {@link #setLegendPosition(int)}. */
	private static final String[] LEGEND_POSITIONS = {"", "topright", "topleft", "bottomright", "bottomleft", "top", "bottom"};

	public RWrapper(String workingDir, String picturesPath, String rCommand) {
		this.workingDir = workingDir;
		this.picturesPath = picturesPath;
		this.rCommand = rCommand;
	}

	/** Base name of the PNG (and of the script), without extension. Default "plot". */
	public void setPlotFileNaming(String plotFileNaming) {
		this.plotFileNaming = plotFileNaming;
	}

	/** Size of the PNG in pixels. Default 600 x 600. */
	public void setPlotSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 1 = density curves of one-column series (default), 2 = scatter of two-column series. */
	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}

	/** 0 = no legend, 1 = topright (default), 2 = topleft, 3 = bottomright, 4 = bottomleft, 5 = top, 6 = bottom. */
	public void setLegendPosition(int legendPosition) {
		this.legendPosition = legendPosition;
	}

	/** Magnification of the axis labels (R cex.lab), default 1. */
	public void setAxisLabelsTextSize(int axisLabelsTextSize) {
		this.axisLabelsTextSize = axisLabelsTextSize;
	}

	/** Magnification of the title (R cex.main), default 1. */
	public void setTitleTextSize(int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	/**
	 * Draws the series into one PNG: density curves (plot type 1) or scatter points (plot type 2),
	 * boundary lines for the series without data file, and a legend naming every series. Empty
	 * data files draw nothing but keep their legend entry.
	 * @return the path of the PNG
	 * @throws Exception with R's output when R fails or makes no PNG
	 */
	public String plot(List<RSeries> series, String title, String xLabel, String yLabel) throws Exception {
		if (plotType != 1 && plotType != 2) {
			throw new IllegalArgumentException("Unknown plot type " + plotType);
		}
		StringBuilder files = new StringBuilder(), types = new StringBuilder(), colors = new StringBuilder(), labels = new StringBuilder();
		StringBuilder starts = new StringBuilder(), ends = new StringBuilder(), kinds = new StringBuilder();
		List<String> dataFiles = new ArrayList<String>();
		for (RSeries s : series) {
			if (s.dataFile == null && s.boundaryType != 'v' && s.boundaryType != 'h') {
				throw new IllegalArgumentException("Series '" + s.legendLabel + "' has no data file and no boundary type 'v' or 'h'");
			}
			String sep = files.length() == 0 ? "" : ", ";
			files.append(sep).append(s.dataFile == null ? "NA" : rString(s.dataFile));
			types.append(sep).append(s.type);
			colors.append(sep).append(rString(s.color == null ? "black" : s.color));
			labels.append(sep).append(rString(s.legendLabel == null ? "" : s.legendLabel));
			boolean boundaryOnly = s.dataFile == null;
			starts.append(sep).append(boundaryOnly ? s.boundaryStart : "NA");
			ends.append(sep).append(boundaryOnly ? s.boundaryEnd : "NA");
			kinds.append(sep).append(boundaryOnly ? "'" + s.boundaryType + "'" : "''");
			if (s.dataFile != null) {
				dataFiles.add(s.dataFile);
			}
		}
		File png = new File(picturesPath, plotFileNaming + ".png");
		int titleLines = title == null ? 1 : title.split("\n", -1).length;
		String script = "f <- c(" + files + "); ty <- c(" + types + "); co <- c(" + colors + "); lb <- c(" + labels + ")\n"
				+ "bs <- c(" + starts + "); be <- c(" + ends + "); bt <- c(" + kinds + ")\n"
				+ "pt <- " + plotType + "\n"
				// a density needs two values: a single one is doubled
				+ "rd <- function(x) if (isTRUE(file.size(x) == 0)) NULL else if (pt == 1) { v <- scan(x, quiet = TRUE); if (length(v) == 1) v <- c(v, v); density(v) } else { t <- read.table(x); list(x = t[[1]], y = t[[2]]) }\n"
				+ "dat <- lapply(f, function(x) if (is.na(x)) NULL else rd(x))\n"
				+ "isb <- is.na(f); bv <- isb & bt == 'v'; bh <- isb & bt == 'h'\n"
				+ "xs <- c(unlist(lapply(dat, function(d) d$x)), bs[bv], be[bv])\n"
				+ "ys <- c(unlist(lapply(dat, function(d) d$y)), bs[bh], be[bh], if (pt == 1) 0)\n"
				+ "if (!length(xs)) xs <- 0\nif (!length(ys)) ys <- 0\n"
				+ pngCall(png, width, height)
				+ "par(cex.lab = " + axisLabelsTextSize + ", cex.main = " + titleTextSize + ", mgp = c(" + (1.2 + 1.2 * axisLabelsTextSize) + ", 0.7, 0), mar = c("
				+ (2.2 + 1.3 * axisLabelsTextSize) + ", " + (2.5 + 1.5 * axisLabelsTextSize) + ", " + (1 + 1.3 * titleTextSize * titleLines) + ", 1))\n"
				+ "plot(NA, xlim = range(xs), ylim = range(ys), main = " + rString(title) + ", xlab = " + rString(xLabel) + ", ylab = " + rString(yLabel) + ")\n"
				+ "for (i in seq_along(f)) {\n"
				+ "\tif (isb[i]) abline(v = if (bv[i]) c(bs[i], be[i]), h = if (bh[i]) c(bs[i], be[i]), col = co[i], lty = ty[i], lwd = 2)\n"
				+ "\telse if (!is.null(dat[[i]])) { if (pt == 1) lines(dat[[i]], col = co[i], lty = ty[i], lwd = 2) else points(dat[[i]]$x, dat[[i]]$y, col = co[i], pch = ty[i]) }\n"
				+ "}\n"
				+ (legendPosition > 0 && legendPosition < LEGEND_POSITIONS.length
					? "ln <- isb | pt == 1\nlegend('" + LEGEND_POSITIONS[legendPosition] + "', legend = lb, col = co, lty = ifelse(ln, ty, NA), pch = ifelse(ln, NA, ty), lwd = ifelse(ln, 2, 1), bg = 'white', cex = 0.8)\n"
					: "")
				+ "invisible(dev.off())\n";
		return runScript(script, png, dataFiles);
	}

	/**
	 * Classical multidimensional scaling (R cmdscale, two dimensions) of a distance matrix file
	 * and a plot of the points, equal scale on both axes. The file has one row per item:
	 * {@code "name" d1 d2 ...}, no header, space separated.
	 * @param pointType R point type (pch) of the points, e.g. 1 = open circle
	 * @param labelPosition where the names go: 0 = automatic (right of the points in the left half
	 * of the plot, left of those in the right half, so names stay inside), 1 = below, 2 = left,
	 * 3 = above, 4 = right
	 * @param paddingPercent room added on each side of both axes, in percent of the points' range
	 * (0 = only R's usual margin)
	 * @param width width of the PNG in pixels
	 * @param height height of the PNG in pixels
	 * @param showLabels when true each point is labelled with its name
	 * @param drawGrid when true a light grid is drawn behind the points
	 * @return the path of the PNG, {@code <picturesPath>/<plotFileNaming>.png}
	 * @throws Exception with R's output when R fails or makes no PNG
	 */
	public String cmdScaleAndPlot(String matrixFile, int pointType, int labelPosition, int paddingPercent, String title, String xLabel, String yLabel,
			int width, int height, boolean showLabels, boolean drawGrid) throws Exception {
		File png = new File(picturesPath, plotFileNaming + ".png");
		String script = "m <- as.matrix(read.table(" + rString(matrixFile) + ", row.names = 1))\n"
				+ "n <- nrow(m)\n"
				+ "p <- if (n > 1) cmdscale(as.dist(m), k = min(2, n - 1)) else matrix(0, 1, 0)\n"
				// fewer than two dimensions (few items, or no positive eigenvalue) are padded with zeros
				+ "p <- cbind(p, matrix(0, n, 2))[, 1:2, drop = FALSE]\n"
				+ "lim <- function(v) range(v) + c(-1, 1) * diff(range(v)) * " + paddingPercent + " / 100\n"
				+ pngCall(png, width, height)
				+ "plot(p, type = 'n', asp = 1, xlim = lim(p[, 1]), ylim = lim(p[, 2]), main = " + rString(title) + ", xlab = " + rString(xLabel) + ", ylab = " + rString(yLabel) + ")\n"
				+ (drawGrid ? "grid()\n" : "")
				+ "points(p, pch = " + pointType + ", col = 'blue', cex = 1.5)\n"
				+ (showLabels ? "text(p, labels = rownames(m), pos = " + (labelPosition == 0 ? "ifelse(p[, 1] > mean(range(p[, 1])), 2, 4)" : labelPosition) + ", xpd = TRUE)\n" : "")
				+ "invisible(dev.off())\n";
		List<String> dataFiles = new ArrayList<String>();
		dataFiles.add(matrixFile);
		return runScript(script, png, dataFiles);
	}

	private static String pngCall(File png, int width, int height) {
		return "png(" + rString(png.getAbsolutePath()) + ", width = " + width + ", height = " + height + ", type = 'cairo')\n";
	}

	/** Runs the script, named after the plot, from the working folder with R. */
	private String runScript(String script, File png, List<String> dataFiles) throws Exception {
		File scriptFile = new File(workingDir, plotFileNaming + ".R");
		return run(script, scriptFile, png, dataFiles, cleanUpScripts, cleanUpData, rCommand, "--vanilla", "--slave", "-f", scriptFile.getAbsolutePath());
	}

	/**
	 * Writes the script, runs the command in the script's folder and waits for it; throws with the
	 * command's output (standard and error) when it fails or the picture was not made. After a
	 * successful run the script and the data files are deleted as asked. Shared with GnuplotWrapper.
	 * @return the path of the picture
	 */
	static String run(String script, File scriptFile, File png, List<String> dataFiles, boolean cleanUpScripts, boolean cleanUpData,
			String... command) throws Exception {
		File dir = scriptFile.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileWriter fw = new FileWriter(scriptFile);
		try {
			fw.write(script);
		} finally {
			fw.close();
		}
		png.delete();
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes());
		int exit = p.waitFor();
		if (exit != 0 || !png.isFile()) {
			png.delete(); // a half-written picture of a failed run
			throw new Exception(command[0] + " failed (exit code " + exit + ") running " + scriptFile.getAbsolutePath()
					+ (exit == 0 ? ", no file " + png.getAbsolutePath() : "") + ":\n" + output);
		}
		if (cleanUpScripts) {
			scriptFile.delete();
		}
		if (cleanUpData) {
			for (String f : dataFiles) {
				new File(f).delete();
			}
		}
		return png.getAbsolutePath();
	}

	/** A double-quoted R string literal. */
	private static String rString(String s) {
		if (s == null) {
			return "NULL";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
	}
}
