/*
 * Holds the parameters of one search: keyword, category result, position, filter state and whether
 * the source is online or offline. It is passed between components as a Parcelable. The parcel
 * holds the keyword string, then for each optional field a presence byte followed by the value
 * when present, then the source int. The parcel constructor reads these back in the same order.
 */
package com.melvera.ORV.Searching;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.Search.ORVWSearchFilterState;
import com.melvera.ORV.Util.SearchResultUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

public class SearchContext implements Parcelable {
	
	public static final int SOURCE_NOT_SET = 0;
	public static final int SOURCE_ON_LINE = 1;
	public static final int SOURCE_OFF_LINE = 2;
	
	public String keyword = "";
	public SearchResult category;
	public GeographicCoord position;
	public ORVWSearchFilterState filterState;
	public int searchSource;
	
	public SearchContext(){
		keyword = "";
		category = null;
		position = null;
		filterState = null;
		searchSource = SOURCE_NOT_SET;
	}
	
	/**
	 * A null sc leaves the keyword as "" and the source as SOURCE_NOT_SET. The category is shared,
	 * while the position is cloned and the filter state is copied through its copy constructor.
	 */
	public SearchContext(SearchContext sc){
		if(sc != null){
			if(sc.keyword != null){
				keyword = new String(sc.keyword);
			}
			if(sc.category != null){
				category = sc.category;
			}
			if(sc.position != null){
				position = sc.position.clone();
			}
			if(sc.filterState != null){
				filterState = new ORVWSearchFilterState(sc.filterState);
			}
			searchSource = sc.searchSource;
		}
	}
	
	/**
	 * searchSource keeps its default of 0, which is SOURCE_NOT_SET.
	 */
	public SearchContext(String keyword, ORVWSearchFilterState fs, GeographicCoord position, SearchResult category) {
		this.keyword = keyword;
		this.category = category;
		this.position = position;
		this.filterState = fs;
	}
	
	public SearchContext(String keyword, ORVWSearchFilterState fs, GeographicCoord position, SearchResult category, int searchSource) {
		this.keyword = keyword;
		this.category = category;
		this.position = position;
		this.filterState = fs;
		this.searchSource = searchSource;
	}
	
	/**
	 * Requires a non-null keyword; an empty string counts as having no keyword.
	 */
	public boolean haveKeyword(){
		return !keyword.isEmpty();
	}

	public boolean havePosition(){
		return position != null;
	}
	public boolean haveCategory(){
		return category != null;
	}
	public boolean haveFilterState(){
		return filterState != null;
	}
	public boolean isOnline(){
		return searchSource == SOURCE_ON_LINE;
	}
	
	/**
	 * The fields must be read in exactly the order writeToParcel writes them, or every later field
	 * is misread.
	 */
	private SearchContext(Parcel in) {
		
		keyword = in.readString();
		if(in.readByte() == BYTE_HAVE_VALUE){
			// The category travels wrapped in ReferenceParcelable; if the wrapper comes back null,
			// category stays null.
			ReferenceParcelable rsr = in.readParcelable(ReferenceParcelable.class.getClassLoader());
			if(rsr != null) {
				category = (SearchResult)rsr.get();
			}
		}
		if(in.readByte() == BYTE_HAVE_VALUE){
			position = in.readParcelable(GeographicCoord.class.getClassLoader());
		}
		if(in.readByte() == BYTE_HAVE_VALUE){
			filterState = in.readParcelable(ORVWSearchFilterState.class.getClassLoader());
		}
		searchSource = in.readInt();
	}
	
	public static final Parcelable.Creator<SearchContext> CREATOR = new Parcelable.Creator<SearchContext>() {
		
	    public SearchContext createFromParcel(Parcel in) {
	        return new SearchContext(in);
	    }
	
	    public SearchContext[] newArray(int size) {
	        return new SearchContext[size];
	    }
	};
	
	private final static byte BYTE_HAVE_NO_VALUE = 0;
	private final static byte BYTE_HAVE_VALUE = 1;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(keyword);
		if(category != null){
			out.writeByte(BYTE_HAVE_VALUE);
			out.writeParcelable(new ReferenceParcelable(category), flags);
		}
		else{
			out.writeByte(BYTE_HAVE_NO_VALUE);
		}
		if(position != null){
			out.writeByte(BYTE_HAVE_VALUE);
			out.writeParcelable(position, flags);
		}
		else{
			out.writeByte(BYTE_HAVE_NO_VALUE);
		}
		if(filterState != null){
			out.writeByte(BYTE_HAVE_VALUE);
			out.writeParcelable(filterState, flags);
		}
		else{
			out.writeByte(BYTE_HAVE_NO_VALUE);
		}
		out.writeInt(searchSource);
	}
	
	/**
	 * searchSource is left out, so an online and an offline context with the same other fields
	 * compare equal. Any object that is not a SearchContext falls back to Object.equals.
	 */
	@Override
	public boolean equals(Object other) {
		boolean res = true;
		if(other instanceof SearchContext){
			if(other == null){
				res = false;
			}
			else 
			if(other == this){
				
			}
			else{
				SearchContext aother = (SearchContext)other;
				if(!compareObjects(filterState, aother.filterState)){
					res = false;
				}
				else
				if(!SearchResultUtils.equals(category, aother.category)){
					res = false;
				}
				else
				if(!compareObjects(keyword, aother.keyword)){
					res = false;
				}
				else
				if(!compareObjects(position, aother.position)){
					res = false;
				}
			}
		}
		else{
			res = super.equals(other);
		}
		return res;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, one null is unequal, and otherwise obj1.equals
	 * decides.
	 */
	private boolean compareObjects(Object obj1, Object obj2){
		if(obj1 == obj2){
			return true;
		}
		else 
		if(obj1 == null && obj2 != null){
			return false;
		}
		else 
		if(obj1 != null && obj2 == null){
			return false;
		}
		else{
			return obj1.equals(obj2);
		}
	}
	
}
