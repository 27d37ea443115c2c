/*
 * Maps a list item to its SearchResult when a row is tapped.
 */
package com.melvera.ORV.Search;

import com.melvera.ORV.Journal.TTWListItem;
import com.quanotra.EML.Searching.SearchResult;

interface WSearchProvider {
	
    public SearchResult getSearchResultFromLists(TTWListItem itemInfo);
}
