package syvara.core.entities;

/**
 * One peak (m/z, intensity) of a spectrum.
 */
public class SpectrumPeak {

	private double mz;
	private double intensity;

	public SpectrumPeak(double mz, double intensity) {
		this.mz = mz;
		this.intensity = intensity;
	}

	public double getMz() {
		return mz;
	}

	public double getIntensity() {
		return intensity;
	}
}
