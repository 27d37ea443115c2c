package com.quarerex.mapsafe.api;

import android.text.TextUtils;

import java.util.List;

/**
 * Turns the searches of Mapsafe into the sub-queries of ids that the search loaders of Item and
 * Safe take. An sql argument is such a sub-query already; a where argument is a logical
 * expression over the columns of the item or safe table. All results are returned, unpaged.
 */
class SearchRequest {

	List<Item> searchItems(Mapsafe mapsafe, String sql) {
		return Item.loadSearchResults(mapsafe, sql, null, null, null, 0, 0);
	}

	List<Long> searchItemIds(Mapsafe mapsafe, String where) {
		return Item.loadSearchResultIds(mapsafe, idsWhere(_BaseDatabaseHelper.TableNames.ITEM_ENTITIES, where), null, null, null, 0, 0);
	}

	/**
	 * Groups the found items by groupField and counts each group, the one method the aggregate
	 * search of the items URI answers; aggregateField is not read by a count.
	 */
	List<AggregateResult> searchItemsAggregate(Mapsafe mapsafe, String logicalQuery, String groupField,
			AggregateResult.AggregationMethod method, String aggregateField, AggregateResult.AggregationSort sort) {
		String orderBy = null;
		if (sort != null) {
			orderBy = "count(*) " + ((sort == AggregateResult.AggregationSort.descending) ? "DESC" : "ASC");
		}
		return Item.loadAggregateSearchResults(mapsafe, idsWhere(_BaseDatabaseHelper.TableNames.ITEM_ENTITIES, logicalQuery), null,
				orderBy, null, groupField, 0, 0);
	}

	List<Safe> searchSafes(Mapsafe mapsafe, String sql) {
		return Safe.loadSearchResults(mapsafe, sql, null, null, null, 0, 0);
	}

	List<Long> searchSafeIds(Mapsafe mapsafe, String where) {
		return Safe.loadSearchResultIds(mapsafe, idsWhere(_BaseDatabaseHelper.TableNames.SAFE_ENTITIES, where), null, null, null, 0, 0);
	}

	/**
	 * An empty expression gives null, which leaves the search unfiltered.
	 */
	private static String idsWhere(String table, String where) {
		if (TextUtils.isEmpty(where)) {
			return null;
		}
		return "SELECT _id FROM " + table + " WHERE " + where;
	}

}
