/*
 * Ordered list of GeoPos points, filled from flat coordinate arrays or single positions and turned
 * to and from text with items joined by ITEMS_SEPARATOR. Each point's text comes from
 * GeoPos.writeToString, and parse hands each item to GeoPos.parce and drops the ones that yield
 * null. parseToGeographicCoord reads the same separated text itself, as comma-separated lat,lon
 * pairs.
 */
package com.quanotra.EML.Outdoor;

import com.quanotra.Common.GeographicCoord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrackPoints {

	/**
	 * Public and not final, so changing it affects every later write and parse; String.split
	 * treats it as a regular expression.
	 */
	public static String ITEMS_SEPARATOR = ";";

	private final List<GeoPos> list;
	private final StringBuilder builder;

	public static TrackPoints create() {
		return new TrackPoints();
	}

	private TrackPoints(List<GeoPos> list) {
		this.list = list;
		this.builder = new StringBuilder();
	}

	private TrackPoints() {
		this.list = new LinkedList<GeoPos>();
		this.builder = new StringBuilder();
	}

	private TrackPoints(double[] points, boolean bReversed) {
		this.list = new LinkedList<GeoPos>();
		this.builder = new StringBuilder();
		add(points, bReversed);
	}

	public TrackPoints add(double[] points, boolean bReversed) {
		return add(points, points.length / 2, bReversed);
	}

	/**
	 * Reads pointsCount pairs from a flat array a0,b0,a1,b1,... For example, {10,20,30,40,50}
	 * holds 2 whole pairs and the trailing 50 is ignored. A count of 3 throws, and reversed with
	 * count 2 appends (30,40) then (10,20).
	 */
	public TrackPoints add(double[] points, int pointsCount, boolean bReversed) {
		if (pointsCount < 0 || pointsCount > points.length / 2) {
			throw new IndexOutOfBoundsException();
		}

		if (bReversed) {
			for (int n = pointsCount - 1; n >= 0; --n) {
				final int index = n * 2;
				this.list.add(new GeoPos(points[index], points[index + 1]));
			}
		} else {
			for (int n = 0; n < pointsCount; ++n) {
				final int index = n * 2;
				this.list.add(new GeoPos(points[index], points[index + 1]));
			}
		}
		return this;
	}

	public TrackPoints add(GeoPos pos) {
		list.add(pos);
		return this;
	}

	public TrackPoints add(double lat, double lon) {
		list.add(new GeoPos(lat, lon));
		return this;
	}

	/**
	 * On an empty list get(0) throws IndexOutOfBoundsException, and getLast does the same with
	 * get(-1).
	 */
	public GeoPos getFirst() {
		return list.get(0);
	}

	public GeoPos getLast() {
		return list.get(list.size() - 1);
	}

	public GeoPos get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	/**
	 * Places the separator only between items, so one point has none, an empty list gives an empty
	 * string and a null separator concatenates the points.
	 */
	private String listToString(List<GeoPos> list, String separator) {
		final StringBuilder builder = new StringBuilder();
		for (Iterator<GeoPos> it = list.iterator(); it.hasNext();) {
			builder.append(it.next().writeToString());
			if (separator != null && it.hasNext()) {
				builder.append(separator);
			}
		}
		return builder.toString();
	}

	public String writeToString() {
		return listToString(list, ITEMS_SEPARATOR);
	}

	public String writeToStringReversed() {
		// Reverses a copy, so the stored order stays as it is.
		final List<GeoPos> reversed = new ArrayList<GeoPos>(list);
		Collections.reverse(reversed);
		return listToString(reversed, ITEMS_SEPARATOR);
	}

	/**
	 * Returns null for null or empty input and also when no item parses, so it never returns an
	 * empty TrackPoints.
	 */
	public static TrackPoints parse(String string) {
		TrackPoints trackpoints = null;
		if (string != null && string.length() > 0) {
			//remove whitespace
			string = string.replaceAll("\\s","");
			//split result to items represents geopoints
			final String[] results = string.split(ITEMS_SEPARATOR);
			//parse results from array to list
			final List<GeoPos> list = new LinkedList<GeoPos>();
			for (final String s : results) {
				final GeoPos geopos = GeoPos.parce(s,false);
				if (geopos != null) {
					list.add(geopos);
				}
			}

			if (list.size() > 0) {
				trackpoints = new TrackPoints(list);
			}
		}
		return trackpoints;
	}

	public static List<GeographicCoord> parseToGeographicCoord(String string) {
		List<GeographicCoord> list = null;

		if (string != null && string.length() > 0) {
			String str = string.replaceAll("\\s", "");
			final String[] results = str.split(ITEMS_SEPARATOR);
			for (String s : results) {
				String[] strCord = s.split(",");

				// For example, "1.5, 2.5;x,4;3,4,9" loses its spaces, the x item fails and is
				// skipped, and the third item keeps only 3 and 4, which gives two coordinates.
				if (strCord != null && strCord.length >= 2) {
					try {
						double lat = Double.parseDouble(strCord[0]);
						double lon = Double.parseDouble(strCord[1]);

						if (list == null) {
							list = new ArrayList<GeographicCoord>();
						}

						list.add(new GeographicCoord(lat, lon));
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		return list;
	}
}
