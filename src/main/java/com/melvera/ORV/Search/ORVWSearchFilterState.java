/*
 * Holds one set of search filter choices: result type, creation type, sort order, four difficulty
 * flags and five rating flags. Fields are final and set only by the constructors, while the static
 * get methods return preset combinations. It travels between components as a Parcelable.
 * equals(Object) and hashCode compare all five fields, so two states can be checked for a change.
 */
package com.melvera.ORV.Search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ORVWSearchFilterState implements Parcelable {

	public static final int
			TYPE_ALL = 0,
			TYPE_TRIPS = 1,
			TYPE_TRAILS = 2,
			TYPE_PLACES = 3;
	
	
	public static final int
		CREATION_TYPE_ALL = 0,
		CREATION_TYPE_VERIFIED = 1,
		CREATION_TYPE_USER = 2;
		

	public static final int 
		SORT_BY_DIFFICULTY = 0,
		SORT_BY_DISTANCE = 1,
		SORT_BY_NAME = 2,
		SORT_BY_RATING = 3,
		SORT_BY_TYPE = 4,
		SORT_BY_SOURCE = 5,
		SORT_BY_LENGTH = 6,
		SORT_BY_DATE = 7;
		
	public final int mType;
	public final int mCreationType;
	public final int mSortBy;
	/**
	 * Four difficulty flags; when none is set, isDifficultySet returns false.
	 */
	public final boolean[] mDiffuculty;
	/**
	 * Five rating flags, checked the same way by isRatingSet.
	 */
	public final boolean[] mRating;
	
	/**
	 * Defaults: all types, all creation types, sorted by distance, and every flag false.
	 */
	public ORVWSearchFilterState() {
		mType = TYPE_ALL;
		mCreationType = CREATION_TYPE_ALL;
		mSortBy = SORT_BY_DISTANCE;
		mDiffuculty = new boolean[] {false, false, false, false};
		mRating = new boolean[] {false, false, false, false, false};
	}
	
	public ORVWSearchFilterState(ORVWSearchFilterState filterState) {
		mType = filterState.mType;
		mCreationType = filterState.mCreationType;
		mSortBy = filterState.mSortBy;
		// The arrays are copied, so the new state shares no array with the source.
		mDiffuculty = Arrays.copyOf(filterState.mDiffuculty, filterState.mDiffuculty.length);
		mRating = Arrays.copyOf(filterState.mRating, filterState.mRating.length);
	}
	
	/**
	 * Reads in the same order writeToParcel writes: type, creation type, sort, difficulty array,
	 * rating array. Changing one side alone misreads every later field.
	 */
	public ORVWSearchFilterState(Parcel in) {
		mType = in.readInt();
		mCreationType = in.readInt();
		mSortBy = in.readInt();
		mDiffuculty = in.createBooleanArray();
		mRating = in.createBooleanArray();
	}
	
	/**
	 * Creation type is CREATION_TYPE_ALL and all flags are false.
	 */
	public ORVWSearchFilterState(int type, int sortBy) {
		mType = type;
		mCreationType = CREATION_TYPE_ALL;
		mSortBy = sortBy;
		mDiffuculty = new boolean[] {false, false, false, false};
		mRating = new boolean[] {false, false, false, false, false};
	}
	
	public ORVWSearchFilterState(int type, int creationType, int sortBy) {
		mType = type;
		mCreationType = creationType;
		mSortBy = sortBy;
		mDiffuculty = new boolean[] {false, false, false, false};
		mRating = new boolean[] {false, false, false, false, false};
	}

	/**
	 * Flags map in order: difficulty1 to difficulty4 fill indices 0 to 3, and rating1 to rating5
	 * fill indices 0 to 4.
	 */
	public ORVWSearchFilterState(int type, int sortBy,
			boolean difficulty1, boolean difficulty2, boolean difficulty3, boolean difficulty4,
			boolean rating1, boolean rating2, boolean rating3, boolean rating4, boolean rating5) {
		mType = type;
		mCreationType = ORVWSearchFilterState.CREATION_TYPE_ALL;
		mSortBy = sortBy;
		mDiffuculty = new boolean[] {difficulty1, difficulty2, difficulty3, difficulty4};
		mRating = new boolean[] {rating1, rating2, rating3, rating4, rating5};
	}

	public ORVWSearchFilterState(int type, int creationType, int sortBy,
			boolean difficulty1, boolean difficulty2, boolean difficulty3, boolean difficulty4,
			boolean rating1, boolean rating2, boolean rating3, boolean rating4, boolean rating5) {
		mType = type;
		mCreationType = creationType;
		mSortBy = sortBy;
		mDiffuculty = new boolean[] {difficulty1, difficulty2, difficulty3, difficulty4};
		mRating = new boolean[] {rating1, rating2, rating3, rating4, rating5};
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeInt(mCreationType);
		dest.writeInt(mSortBy);
		dest.writeBooleanArray(mDiffuculty);
		dest.writeBooleanArray(mRating);
	}
	
	/**
	 * When the argument's static type is ORVWSearchFilterState, this overload is chosen over
	 * equals(Object); it compares type, sort order and both flag arrays.
	 */
	public boolean equals(ORVWSearchFilterState rhs) {
		return rhs != null &&
				this.mType == rhs.mType &&
				this.mSortBy == rhs.mSortBy &&
				Arrays.equals(this.mDiffuculty, rhs.mDiffuculty) &&
				Arrays.equals(this.mRating, rhs.mRating);
	}
	
	public boolean isDifficultySet() {
		return isBooleanArrayTrue(mDiffuculty);
	}
	
	public boolean isRatingSet() {
		return isBooleanArrayTrue(mRating);
	}
	
	/**
	 * Returns true as soon as one element is true; an empty array gives false.
	 */
	private static boolean isBooleanArrayTrue(boolean[] booleanArray) {
		for (boolean b : booleanArray) {
			if (b) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used by Android to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Creator<ORVWSearchFilterState> CREATOR = new Creator<ORVWSearchFilterState>() {
		
		@Override
		public ORVWSearchFilterState[] newArray(int size) {
			return new ORVWSearchFilterState[size];
		}
		
		@Override
		public ORVWSearchFilterState createFromParcel(Parcel source) {
			return new ORVWSearchFilterState(source);
		}
	};
	
	public static ORVWSearchFilterState getDefault() {
		return new ORVWSearchFilterState();
	}
	
	public static ORVWSearchFilterState getForTrips() {
		return new ORVWSearchFilterState(TYPE_TRIPS, SORT_BY_DISTANCE);
	}
	
	public static ORVWSearchFilterState getForTracks() {
		return new ORVWSearchFilterState(TYPE_TRAILS, CREATION_TYPE_USER, SORT_BY_DISTANCE);
	}
	
	public static ORVWSearchFilterState getForTrails() {
		return new ORVWSearchFilterState(TYPE_ALL, CREATION_TYPE_VERIFIED, SORT_BY_DISTANCE);
	}
	
	/**
	 * Two states are equal when all five fields match, with the arrays compared element by
	 * element. Any other object falls back to Object's identity check.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ORVWSearchFilterState) {
			ORVWSearchFilterState obj = (ORVWSearchFilterState)o;
			return o == null ? false :
				o == this ? true :
					mType == obj.mType &&
					mCreationType == obj.mCreationType &&
					mSortBy == obj.mSortBy &&
					Arrays.equals(mRating, obj.mRating) &&
					Arrays.equals(mDiffuculty, obj.mDiffuculty);
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		// Combines the same fields as equals(Object) with the usual multiply-by-31 scheme, so
		// equal states hash alike.
		int result = mType;
		result = 31 * result + mCreationType;
		result = 31 * result + mSortBy;
		result = 31 * result + Arrays.hashCode(mRating);
		result = 31 * result + Arrays.hashCode(mDiffuculty);
		return result;
	}
}
