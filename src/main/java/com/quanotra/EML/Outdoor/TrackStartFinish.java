/*
 * Encodes and decodes start and finish markers as text, each item being an integer mnemonic paired
 * with a position. Writer appends items as mnemonic;position joined by ':'. parce splits on ':'
 * and then ';', and it turns the position text into a GeographicCoord through GeoPos.
 */
package com.quanotra.EML.Outdoor;

import android.util.Pair;

import com.quanotra.Common.GeographicCoord;

import java.util.ArrayList;
import java.util.List;

public class TrackStartFinish {
	private static String SEPARATOR = ";";
	private static String ITEMS_SEPARATOR = ":";

	/**
	 * Writer tags start points with 3 and finish points with 1.
	 */
	private static int DEFAULT_START_MNEMONIC = 3;
	private static int DEFAULT_FINISH_MNEMONIC = 1;

	public static Writer create() {
		return new Writer();
	}

	/**
	 * Null or empty input gives null. Otherwise each piece needs exactly one ';', and pieces with
	 * a non-integer mnemonic, a NumberFormatException or a null coordinate are skipped, so the
	 * list can be empty.
	 */
	public static List<Pair<Integer, GeographicCoord>> parce(String string) {
		List<Pair<Integer, GeographicCoord>> list = null;
		if (string != null && string.length() > 0) {
			string = string.replaceAll("\\s","");
			final String[] strings = string.split(ITEMS_SEPARATOR);
			if (strings != null && strings.length > 0) {
				list = new ArrayList<Pair<Integer,GeographicCoord>>();
				for (final String s : strings) {
					final String[] items = s.split(SEPARATOR);
					if (items != null && items.length == 2) {
						try {
							final Integer mnemonic = Integer.parseInt(items[0]);
							final GeographicCoord coord = GeoPos.parceToGographicCoord(items[1],false);
							if (coord != null) {
								list.add(new Pair<Integer, GeographicCoord>(mnemonic, coord));
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				}
			}
		}
		return list;
	}

	public static class Writer {
		private final StringBuilder builder;

		public Writer() {
			this.builder = new StringBuilder();
		}

		public Writer addStart(GeoPos pos) {
			return add(pos, DEFAULT_START_MNEMONIC);
		}

		public Writer addStart(double lat, double lon) {
			return add(lat, lon, DEFAULT_START_MNEMONIC);
		}

		public Writer addFinish(GeoPos pos) {
			return add(pos, DEFAULT_FINISH_MNEMONIC);
		}

		public Writer addFinish(double lat, double lon) {
			return add(lat, lon, DEFAULT_FINISH_MNEMONIC);
		}

		/**
		 * For example, addStart(a) followed by addFinish(b) builds "3;" plus a's text plus ":1;"
		 * plus b's text, because the ':' is added only once the builder is non-empty.
		 */
		public Writer add(GeoPos pos, int mnemonic) {
			if (builder.length() > 0) {
				builder.append(ITEMS_SEPARATOR);
			}
			builder.append(Integer.toString(mnemonic));
			builder.append(SEPARATOR);
			builder.append(pos.writeToString());
			return this;
		}

		public Writer add(double lat, double lon, int mnemonic) {
			if (builder.length() > 0) {
				builder.append(ITEMS_SEPARATOR);
			}
			builder.append(Integer.toString(mnemonic));
			builder.append(SEPARATOR);
			builder.append(GeoPos.writeToString(lat, lon));
			return this;
		}

		public String get() {
			return builder.toString();
		}
	}
}
