package com.mitaren.general;

public class MzUtils {

	public static final double PROTON_MASS = 1.007276466812;

	/**
	 * Computes mz values for all charge states.
	 * @param mass singly protonated mass (MH+) of molecule
	 * @param chargeStates charge states in int
	 * @return mz values, one per charge state
	 */
	public static double[] getMzValues(double mass, int[] chargeStates) {
		double[] values = new double[chargeStates.length];
		for (int i = 0; i < chargeStates.length; i++) {
			values[i] = getMzValue(mass, chargeStates[i]);
		}
		return values;
	}

	/**
	 * Compute mz value for a charge and singly protonated mass (MH+).
	 * Formula:
     * ((mass-proton)+charge*proton)/charge
     *
	 * @param mass singly protonated mass (MH+) of molecule
	 * @param charge absolute positive charge
	 * @return mz value
	 */
	public static double getMzValue(double mass, int charge) {
		// E.g. MH+ 1001.0073 at charge 2 gives neutral 1000.0 and mz (1000.0+2*1.0073)/2 =
		// 501.0073.
		return getMzValueForNeutralMass(mass - PROTON_MASS, charge);
	}

	/**
	 * Computes the mz value from the neutral mass.
	 * Formula:
	 * (neutral+charge*proton)/charge
	 * @param neutralMass neutral mass of molecule
	 * @param charge absolute positive charge
	 * @return mz value
	 */
	public static double getMzValueForNeutralMass(double neutralMass, int charge) {
		// Charge 0 gives division by zero, so a non-negative mass yields infinity or NaN.
		return (neutralMass + (charge * PROTON_MASS)) / charge;
	}

	/**
	 * Convert a mz value for one charge state to the equivalent mz value for another charge state.
 	 *
	 * @param mz original mz
	 * @param charge original charge state
	 * @param newCharge new chare state that mz value is to recalculated for
	 * @return new mz value w.r.t. to specified new new charge state
	 */
	public static double convertMzToNewChargeState(double mz, int charge, int newCharge) {
		// Goes through MH+: mz 501.0073 at charge 2 gives MH+ 1001.0073, then charge 1 gives
		// 1001.0073.
		return getMzValue(getMhp(mz, charge), newCharge);
	}

	/**
	 * The usual MH+, that is monoisotopic <b>mass + proton</b>.
	 * Formula:
     * mz*charge-charge*proton + proton
	 *
	 * @return MHP +
	 */
	public static double getMhp(double mz, int charge) {
		return getMass(mz, charge) + PROTON_MASS;
	}

	/**
	 * Mz value to neutral mass
	 * Formula:
	 * mz*charge-charge*proton
	 * @param mz
	 * @param charge
	 * @return neutral mass
	 */
	public static double getMass(double mz, int charge) {
		return (mz * charge - charge * PROTON_MASS);
	}
}
