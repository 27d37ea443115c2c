package com.quarerex.mapsafe.api;

/**
 * One group of an aggregate item search: the value of the grouping field and the number of found
 * items that hold it.
 */
public class AggregateResult {

	/**
	 * How the found items of a group are aggregated. The items URI answers aggregate searches with
	 * a count per group.
	 */
	public static enum AggregationMethod {
	}

	/**
	 * Order of the groups by their aggregate value.
	 */
	public static enum AggregationSort {
		descending
	}

	private String key;
	private int count;

	AggregateResult(String key, int count) {
		this.key = key;
		this.count = count;
	}

}
