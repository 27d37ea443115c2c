/*
 * Keeps the category ids, subcategory ids, their captions and the keyword of a POI search as
 * attributes of a backing entity. The constructor reads them, and writeToBackingEntity writes them
 * after the base class's data. setParameters also fills the inherited name, result type and POI
 * type ids, so the search can be shown like any other persisted result. hasParameters compares a
 * new search with the kept one.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI search done (a category, a subcategory and a keyword), kept to be offered again.
 */
public class PersistedKeywordSearchParameters extends PersistenceSearchResult {

	/**
	 * The id lists are stored as list attributes of decimal strings, and the captions and keyword
	 * as plain attributes.
	 */
	private static final String KEY_CATEGORY_IDS = "search.categoryIDs";
	private static final String KEY_CATEGORY_CAPTION = "search.categoryCaption";
	private static final String KEY_SUBCATEGORY_IDS = "search.subcategoryIDs";
	private static final String KEY_SUBCATEGORY_CAPTION = "search.subcategoryCaption";
	private static final String KEY_KEYWORD = "search.keyword";

	private List<Integer> mCategoryTypeIDs;
	private String mCategoryCaption;
	private List<Integer> mSubcategoryTypeIDs;
	private String mSubcategoryCaption;
	private String mSearchKeyword;

	public PersistedKeywordSearchParameters(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
		if (backingEntity != null) {
			mCategoryTypeIDs = toIntegers(backingEntity, KEY_CATEGORY_IDS);
			mCategoryCaption = backingEntity.getAttribute(KEY_CATEGORY_CAPTION);
			mSubcategoryTypeIDs = toIntegers(backingEntity, KEY_SUBCATEGORY_IDS);
			mSubcategoryCaption = backingEntity.getAttribute(KEY_SUBCATEGORY_CAPTION);
			mSearchKeyword = backingEntity.getAttribute(KEY_KEYWORD);
		}
	}

	void setParameters(List<Integer> categoryTypeIDs, String categoryCaption, List<Integer> subcategoryTypeIDs,
			String subcategoryCaption, String searchKeyword) {
		mCategoryTypeIDs = categoryTypeIDs;
		mCategoryCaption = categoryCaption;
		mSubcategoryTypeIDs = subcategoryTypeIDs;
		mSubcategoryCaption = subcategoryCaption;
		mSearchKeyword = searchKeyword;
		// The name is the first usable text: a non-empty keyword, else the subcategory caption,
		// else the category caption. For example, keyword "" with subcategory caption "Cafés"
		// gives "Cafés". An empty subcategory caption is still taken, because only null is
		// skipped.
		mName = searchKeyword != null && searchKeyword.length() > 0 ? searchKeyword
				: subcategoryCaption != null ? subcategoryCaption : categoryCaption;
		mSearchResultType = SearchResultType.SEARCH_RESULT_POI_CATEGORY;
		// The POI type ids are a new list copied from the subcategory ids when they are given,
		// else from the category ids. For example, category [5, 6] and subcategory [7] give [7];
		// with both null the list stays empty.
		mPOITypeIDs = new ArrayList<Integer>();
		if (subcategoryTypeIDs != null) {
			mPOITypeIDs.addAll(subcategoryTypeIDs);
		} else if (categoryTypeIDs != null) {
			mPOITypeIDs.addAll(categoryTypeIDs);
		}
	}

	/**
	 * @return whether the search had the same category, subcategory and keyword
	 */
	boolean hasParameters(List<Integer> categoryTypeIDs, List<Integer> subcategoryTypeIDs, String searchKeyword) {
		// The lists compare element by element and in order, so [1, 2] and [2, 1] differ, and null
		// matches only null. The captions are not compared.
		return equal(mCategoryTypeIDs, categoryTypeIDs) && equal(mSubcategoryTypeIDs, subcategoryTypeIDs)
				&& equal(mSearchKeyword, searchKeyword);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns null when nothing is stored under the key, so a search kept without ids reads back
	 * as null. A stored value that is not a number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static List<Integer> toIntegers(BackingEntity entity, String key) {
		if (entity.getAttribute(key) == null) {
			return null;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : entity.getListAttribute(key)) {
			ids.add(Integer.valueOf(id));
		}
		return ids;
	}

	/**
	 * Reverses toIntegers, and keeps null as null, so a null id list is written back as null.
	 */
	private static List<String> toStrings(List<Integer> ids) {
		if (ids == null) {
			return null;
		}
		List<String> strings = new ArrayList<String>();
		for (Integer id : ids) {
			strings.add(id.toString());
		}
		return strings;
	}

	@Override
	protected void writeToBackingEntity(BackingEntity entity) {
		// The base data is written first, then the search fields under their own "search." keys.
		super.writeToBackingEntity(entity);
		entity.setListAttribute(KEY_CATEGORY_IDS, toStrings(mCategoryTypeIDs));
		entity.setAttribute(KEY_CATEGORY_CAPTION, mCategoryCaption);
		entity.setListAttribute(KEY_SUBCATEGORY_IDS, toStrings(mSubcategoryTypeIDs));
		entity.setAttribute(KEY_SUBCATEGORY_CAPTION, mSubcategoryCaption);
		entity.setAttribute(KEY_KEYWORD, mSearchKeyword);
	}
}
