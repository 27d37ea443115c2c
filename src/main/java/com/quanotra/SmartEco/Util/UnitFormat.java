package com.quanotra.SmartEco.Util;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * This class contains functionality for formatting, for a user-friendly
 * display, of distances and gas prices.
 */
public class UnitFormat {
	
	/**
	 * Formats a distance into the appropriate kilometers/miles and meters/feet unit values.
	 * 
	 * @param distance A distance in meters.
	 * @return A user-friendly string with the distance.
	 */
	public static String stringForDistance(long distance) {
		// An int argument widens to long, so it picks this overload over the float one. The
		// formatter is released even when getText throws.
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getText();
		} finally {
			formatter.release();
		}
	}
	
	/**
	 * Formats a distance into the appropriate kilometers/miles and meters/feet unit values.
	 * 
	 * @param distance A distance in meters.
	 * @return A user-friendly string with the distance.
	 */
	public static String stringForDistance(float distance) {
		// Fractional metres reach the formatter unchanged here. The long overload takes only whole
		// metres.
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getText();
		} finally {
			formatter.release();
		}
	}
	
	/**
	 * Get the distance value text for the specified distance value based on the user's preferences.
	 * 
	 * @param distance A distance in meters.
	 * @return A string containing the value of the distance only without the unit of distance.
	 */
	public static String stringForDistanceValue(long distance) {
		// Returns the number without its unit. Pair it with stringForDistanceUnit for the same
		// distance so both use one unit.
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getValueText();
		} finally {
			formatter.release();
		}
	}
	
	/**
	 * Get the distance value text for the specified distance value based on the user's preferences.
	 * 
	 * @param distance A distance in meters.
	 * @return A string containing the value of the distance only without the unit of distance.
	 */
	public static String stringForDistanceValue(float distance) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getValueText();
		} finally {
			formatter.release();
		}
	}
	
	/**
	 * Get the distance unit text for the specified distance value based on the user's preferences.
	 * 
	 * @param distance A distance in meters.
	 * @return A string containing the unit of distance.
	 */
	public static String stringForDistanceUnit(long distance) {
		// The unit text depends on the distance, e.g. a short distance may get a smaller unit than
		// a long one. Pass the same value as for the value text.
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getUnitText(true);
		} finally {
			formatter.release();
		}
	}
	
	/**
	 * Get the distance unit text for the specified distance value based on the user's preferences.
	 * 
	 * @param distance A distance in meters.
	 * @return A string containing the unit of distance.
	 */
	public static String stringForDistanceUnit(float distance) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter formatter = new DistanceFormatter(engine, distance);
		try {
			return formatter.getUnitText(true);
		} finally {
			formatter.release();
		}
	}

	/**
	 * Get the gas price text for the specified gas price value based on its unit.
	 * 
	 * @param gasPrice the gas price value
	 * @param gasPriceUnit the unit of the gas price, may be null
	 * @return A formatted string for the gas price
	 */
	public static String stringForGasPrice(float gasPrice, String gasPriceUnit) {
		// The format has no Locale, so the decimal separator follows the default locale. For
		// example, null and 3.459 give "3.46". "c" or "C" and 3.459 give "3.5¢". "AUD" and 1.459
		// give "145.9" with no symbol. "$" and 3.459 give "$3.46". Only "¢" is matched exactly,
		// the other units ignore case, and "€" falls to the prefix branch.
		if (gasPriceUnit == null) {
			// No unit: plain value with 2 decimals
			return String.format("%.2f", gasPrice);
		}
		else if (gasPriceUnit.equalsIgnoreCase("c") || gasPriceUnit.equals("¢")) {
			// Cents: one decimal digit and the cents symbol
			return String.format("%.1f%s", gasPrice, "¢");
		}
		else if (gasPriceUnit.equalsIgnoreCase("aud") || gasPriceUnit.equalsIgnoreCase("nzd")) {
			// Shown as cents, so multiply by 100 before formatting it.
			return String.format("%.1f", gasPrice * 100.0f);
		}
		else {
			// Any other unit is put in front of the value with 2 decimals.
			return String.format("%s%.2f", gasPriceUnit, gasPrice);
		}
	}
}
