/*
 * Holds the display data for one list entry, whose kind is given by ItemType, and carries it
 * between Android components as a Parcelable. The constructors assign the fields directly and
 * differ only in which of author, visited count, recorded time, branded POI mnemonic, icon id and
 * synchronized flag they accept; the others get fixed defaults. writeToParcel and the private
 * Parcel constructor must handle fields in the same order, with a presence byte before each
 * nullable bitmap, bounding box and position. A weakly held MapCacheItem can supply the map
 * bitmap, and getMap checks it before the item's own bitmap.
 */
package com.melvera.ORV.Journal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.DelayedLoadList.MapCacheItem;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

import java.lang.ref.WeakReference;

/**
 * Fields are volatile and setMap and setMapCacheWeak are synchronized, so a value written on one
 * thread is visible to readers on others; the getters take no lock.
 */
public class TTWListItem implements Parcelable
{
	public enum ItemType {TRIP_TYPE, TRIP_TRAIL_TYPE, TRAIL_TYPE, WAYPOINT_TYPE, POI_TYPE, ADDRESS_TYPE, ROUTE_TYPE};
	/**
	 * Marker constants compared against field values; isDetailsLoaded uses NO_RATING_DATA, so a
	 * rating of 0 reads as no rating.
	 */
	public static final int NO_DIFFICULTY_DATA = -1;
	public static final int NO_RATING_DATA = 0;
	public static final int ON_REC_TIME_DATA = 0;
	/**
	 * Double.MAX_VALUE cannot be confused with any real elevation reading, including 0.0.
	 */
	public static final double ON_ELEVATION_DATA = Double.MAX_VALUE;
	
	private volatile String mAuthor;
	private volatile int mIndex;
	private volatile ItemType mItemType;
	private volatile String mName;
	private volatile int mDifficulty;
	private volatile String mDate;
	private volatile String mDirtLengthData;
	private volatile String mDirtLengthUnits;
	private volatile String mHashtagsData;
	private volatile String mHashtagsUnits;
	private volatile int mCompletedData;
	private volatile int mRating;
	/**
	 * The item's own bitmap; getMap returns it only when no valid cache item is reachable through
	 * mWeakMapCache.
	 */
	private volatile Bitmap mMap;
	
	private volatile GeographicRect mBoundingBox;
	private volatile GeographicCoord mPosition;
	private volatile double mElevation;
	private volatile int mVisited;
	private volatile int mRecordedTime;
	private volatile String mIsoDate;
	
	private volatile int mWaypointMnemonic; // will be used as mnemonic too
	private volatile int mBrandedPoiMnemonic;
	private volatile int mUIIconId;
	
	private volatile int mID;
	
	/**
	 * Comes from the constructor; setMap later sets it to true exactly when a non-null bitmap is
	 * stored.
	 */
	private volatile boolean mbIsMapUpdated;
	
	// this is to save images for reuse
	volatile WeakReference<MapCacheItem> mWeakMapCache = null;
	
	/**
	 * Every constructor without a bSynchronized parameter sets this to true; there is no setter,
	 * so after construction only unparceling assigns it.
	 */
	private volatile boolean mSynchronized;
	
	/**
	 * This constructor keeps inBrandedPoiMnemonic and inUIIconId. Visited and
	 * recorded time start at 0, and the author is empty.
	 */
	public TTWListItem (int inIndex,
						ItemType inType, 
						String inName, 
						String inDate,
						int inDifficulty, 
						String inDirtLengthData, 
						String inDirtLengthUnits, 
						String inHashtagsData, 
						String inHashtagsUnits, 
						int inCompletedData, 
						int inRating,
						Bitmap inMap,
						GeographicCoord inPosition,
						GeographicRect inBoundingBox,
						double elevation,
						String inIsoDate,
						int    inWaypointMnemonic,
						int    inBrandedPoiMnemonic,
						int    inUIIconId,
						int    inID,
						boolean bIsMapUpdated)
	{
		// The weak cache starts empty in every constructor and is not parceled, so setMapCacheWeak
		// must be called again on an unparceled copy.
		mWeakMapCache = null;
		mAuthor = "";
		
		mIndex = inIndex;
		mItemType = inType;
		mName = inName;
		mDate = inDate;
		mDifficulty = inDifficulty;
		mDirtLengthData = inDirtLengthData;
		mDirtLengthUnits = inDirtLengthUnits;
		mHashtagsData = inHashtagsData;
		mHashtagsUnits = inHashtagsUnits;
		mCompletedData = inCompletedData;
		mRating = inRating;
		mMap = inMap;
		mPosition = inPosition;
		mBoundingBox = inBoundingBox;
		mElevation = elevation;
		mIsoDate = inIsoDate;
		mWaypointMnemonic = inWaypointMnemonic;
		mBrandedPoiMnemonic = inBrandedPoiMnemonic;
		mUIIconId = inUIIconId;
		mID = inID;
		mbIsMapUpdated = bIsMapUpdated;
		mVisited = 0;
		mRecordedTime = 0;
		
		mSynchronized = true; // default
	}
	
	/**
	 * This variant takes a visited count and recorded time. Branded POI mnemonic and icon id
	 * start at 0.
	 */
	public TTWListItem (int inIndex,
			ItemType inType, 
						String inName, 
						String inDate,
						int inDifficulty, 
						String inDirtLengthData, 
						String inDirtLengthUnits, 
						String inHashtagsData, 
						String inHashtagsUnits, 
						int inCompletedData, 
						int inRating,
						Bitmap inMap,
						GeographicCoord inPosition,
						GeographicRect inBoundingBox,
						double elevation,
						String inIsoDate,
						int    inWaypointMnemonic,
						int    inID,
						boolean bIsMapUpdated,
						int visited,
						int rectime)
	{
		mWeakMapCache = null;
		mAuthor = "";
		mIndex = inIndex;
		mItemType = inType;
		mName = inName;
		mDate = inDate;
		mDifficulty = inDifficulty;
		mDirtLengthData = inDirtLengthData;
		mDirtLengthUnits = inDirtLengthUnits;
		mHashtagsData = inHashtagsData;
		mHashtagsUnits = inHashtagsUnits;
		mCompletedData = inCompletedData;
		mRating = inRating;
		mMap = inMap;
		mPosition = inPosition;
		mBoundingBox = inBoundingBox;
		mElevation = elevation;
		mIsoDate = inIsoDate;
		mWaypointMnemonic = inWaypointMnemonic;
		mBrandedPoiMnemonic = 0;
		mUIIconId = 0;
		mID = inID;
		mbIsMapUpdated = bIsMapUpdated;
		mVisited = visited;
		mRecordedTime = rectime;
		mSynchronized = true; // default
	}
	
	/**
	 * Only variant that takes an author and the synchronized flag; visited, branded POI mnemonic
	 * and icon id start at 0.
	 */
	public TTWListItem (int inIndex,
			ItemType inType, 
						String inName, 
						String inDate,
						int inDifficulty, 
						String inDirtLengthData, 
						String inDirtLengthUnits, 
						String inHashtagsData, 
						String inHashtagsUnits, 
						int inCompletedData, 
						int inRating,
						Bitmap inMap,
						GeographicCoord inPosition,
						GeographicRect inBoundingBox,
						double elevation,
						String inIsoDate,
						int    inWaypointMnemonic,
						int    inID,
						boolean bIsMapUpdated,
						int recTime,
						String strAuthor,
						boolean bSynchronized)
	{
		mWeakMapCache = null;
		mAuthor = strAuthor;
		mIndex = inIndex;
		mItemType = inType;
		mName = inName;
		mDate = inDate;
		mDifficulty = inDifficulty;
		mDirtLengthData = inDirtLengthData;
		mDirtLengthUnits = inDirtLengthUnits;
		mHashtagsData = inHashtagsData;
		mHashtagsUnits = inHashtagsUnits;
		mCompletedData = inCompletedData;
		mRating = inRating;
		mMap = inMap;
		mPosition = inPosition;
		mBoundingBox = inBoundingBox;
		mElevation = elevation;
		mIsoDate = inIsoDate;
		mWaypointMnemonic = inWaypointMnemonic;
		mBrandedPoiMnemonic = 0;
		mUIIconId = 0;
		mID = inID;
		mbIsMapUpdated = bIsMapUpdated;
		mVisited = 0;
		mRecordedTime = recTime;
		mSynchronized = bSynchronized;
	}
	
	/**
	 * This variant takes visited and recorded time. Branded POI mnemonic and icon id are kept.
	 */
	public TTWListItem (int inIndex,
			ItemType inType, 
						String inName, 
						String inDate,
						int inDifficulty, 
						String inDirtLengthData, 
						String inDirtLengthUnits, 
						String inHashtagsData, 
						String inHashtagsUnits, 
						int inCompletedData, 
						int inRating,
						Bitmap inMap,
						GeographicCoord inPosition,
						GeographicRect  inBoundingBox,
						double elevation,
						String inIsoDate,
						int    inWaypointMnemonic,
						int    inBrandedPoiMnemonic,
						int    inUIIconId,
						int    inID,
						boolean bIsMapUpdated,
						int visited,
						int recTime)
	{
		mWeakMapCache = null;
		mAuthor = "";
		mIndex = inIndex;
		mItemType = inType;
		mName = inName;
		mDate = inDate;
		mDifficulty = inDifficulty;
		mDirtLengthData = inDirtLengthData;
		mDirtLengthUnits = inDirtLengthUnits;
		mHashtagsData = inHashtagsData;
		mHashtagsUnits = inHashtagsUnits;
		mCompletedData = inCompletedData;
		mRating = inRating;
		mMap = inMap;
		mPosition = inPosition;
		mBoundingBox = inBoundingBox;
		mElevation = elevation;
		mIsoDate = inIsoDate;
		mWaypointMnemonic = inWaypointMnemonic;
		mBrandedPoiMnemonic = inBrandedPoiMnemonic;
		mUIIconId = inUIIconId;
		mID = inID;
		mbIsMapUpdated = bIsMapUpdated;
		mVisited = visited;
		mRecordedTime = recTime;
		mSynchronized = true; // default
	}
	
	/**
	 * Takes every field except the author, which starts empty.
	 */
	public TTWListItem (int inIndex,
			ItemType inType, 
						String inName, 
						String inDate,
						int inDifficulty, 
						String inDirtLengthData, 
						String inDirtLengthUnits, 
						String inHashtagsData, 
						String inHashtagsUnits, 
						int inCompletedData, 
						int inRating,
						Bitmap inMap,
						GeographicCoord inPosition,
						GeographicRect inBoundingBox,
						double elevation,
						String inIsoDate,
						int    inWaypointMnemonic,
						int    inBrandedPoiMnemonic,
						int    inUIIconId,
						int    inID,
						boolean bIsMapUpdated,
						int visited,
						int recTime,
						boolean bSynchronized)
	{
		mWeakMapCache = null;
		mAuthor = "";
		mIndex = inIndex;
		mItemType = inType;
		mName = inName;
		mDate = inDate;
		mDifficulty = inDifficulty;
		mDirtLengthData = inDirtLengthData;
		mDirtLengthUnits = inDirtLengthUnits;
		mHashtagsData = inHashtagsData;
		mHashtagsUnits = inHashtagsUnits;
		mCompletedData = inCompletedData;
		mRating = inRating;
		mMap = inMap;
		mPosition = inPosition;
		mBoundingBox = inBoundingBox;
		mElevation = elevation;
		mIsoDate = inIsoDate;
		mWaypointMnemonic = inWaypointMnemonic;
		mBrandedPoiMnemonic = inBrandedPoiMnemonic;
		mUIIconId = inUIIconId;
		mID = inID;
		mbIsMapUpdated = bIsMapUpdated;
		mVisited = visited;
		mRecordedTime = recTime;
		mSynchronized = bSynchronized;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
	 * mirrored on the other, or every later field is read from the wrong position.
	 */
	private TTWListItem(Parcel parcel)
	{
		mWeakMapCache = null;
		mAuthor = parcel.readString();
		mIndex = parcel.readInt();
		// The enum comes back through Java serialization, matching writeSerializable on the
		// writing side.
		mItemType = (ItemType) parcel.readSerializable();
		mName = parcel.readString();
		mDate = parcel.readString();
		mIsoDate = parcel.readString();
		mDifficulty = parcel.readInt();
		mDirtLengthData = parcel.readString();
		mDirtLengthUnits = parcel.readString();
		mHashtagsData = parcel.readString();
		mHashtagsUnits = parcel.readString();
		mCompletedData = parcel.readInt();
		mRating = parcel.readInt();
		// Presence byte: 1 means a bitmap follows, anything else means none was written.
		if(parcel.readByte() == 1)
		{
			mMap = parcel.readParcelable(Bitmap.class.getClassLoader());
		}
		else
		{
			mMap = null;
		}
		if(parcel.readByte() == 1)
		{
			// Rebuilt from four doubles in the order lat max, lat min, long max, long min.
			mBoundingBox = new GeographicRect();
			mBoundingBox.setLatMax(parcel.readDouble());
			mBoundingBox.setLatMin(parcel.readDouble());
			mBoundingBox.setLongMax(parcel.readDouble());
			mBoundingBox.setLongMin(parcel.readDouble());
		}
		else
		{
			mBoundingBox = null;
		}
		if(parcel.readByte() == 1)
		{
			mPosition = new GeographicCoord();
			mPosition.setLatitude(parcel.readDouble());
			mPosition.setLongitude(parcel.readDouble());
		}
		else
		{
			mPosition = null;
		}
		mElevation = parcel.readDouble();
		mWaypointMnemonic = parcel.readInt();
		mID = parcel.readInt();
		// Byte 1 is true, any other value false.
		mbIsMapUpdated = parcel.readByte() == 1 ? true : false;
		mBrandedPoiMnemonic = parcel.readInt();
		mUIIconId = parcel.readInt();
		mVisited = parcel.readInt();
		mRecordedTime = parcel.readInt();
		mSynchronized = parcel.readByte() == 1 ? true : false;
		
	}
	
	/**
	 * Required by Parcelable; Android uses it to rebuild single items and arrays of items from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<TTWListItem> CREATOR = new Parcelable.Creator<TTWListItem>() {

		@Override
		public TTWListItem createFromParcel(Parcel in) {
			return new TTWListItem(in);
		}

		@Override
		public TTWListItem[] newArray(int size) {
			return new TTWListItem[size];
		}
		
	};
	
	public String getAuthor()
	{
		return mAuthor;
	}
	
	public int getIndex()
	{
		return mIndex;
	}
	
	public String  getName()
	{
		return mName;
	}
	
	public int getDifficulty()
	{
		return mDifficulty;
	}
	
	/**
	 * Shifts the stored difficulty down by one, e.g. 3 becomes 2 and 0 becomes -1.
	 */
	public int getZeroBaseDifficulty()
	{
		return mDifficulty - 1;
	}
	
	public String  getDate()
	{
		return mDate;
	}
	
	/**
	 * Returns the cached bitmap when the weak reference still reaches a MapCacheItem that reports
	 * isValid, otherwise the item's own mMap, which may be null.
	 */
	public Bitmap getMap()
	{
		Bitmap map = mMap;
		MapCacheItem cache = (mWeakMapCache != null) ? mWeakMapCache.get() : null;
		if (cache != null && cache.isValid())
			map = cache.get();
		return map;		
		
	}
	
	public String GetDirtLengthData()
	{
		return mDirtLengthData;
	}

	public String GetDirtLengthUnits()
	{
		return mDirtLengthUnits;
	}

	public String GetHashtagsData()
	{
		return mHashtagsData;
	}
	
	public String GetHashtagsUnits()
	{
		return mHashtagsUnits;
	}

	public int GetCompletedData()
	{
		return mCompletedData;
	}
	
	public int GetRating()
	{
		return mRating;
	}

	public String GetIsoDate()
	{
		return mIsoDate;
	}
	public int GetWaypointMnemonic()
	{
		return mWaypointMnemonic;
	}

	/**
	 * Reads the same field as GetWaypointMnemonic.
	 */
	public int GetMnemonic()
	{
		return mWaypointMnemonic;
	}
	
	public int GetBrandedPoiMnemonic()
	{
		return mBrandedPoiMnemonic;
	}
	public int GetUIIconId()
	{
		return mUIIconId;
	}
	
	public ItemType GetType()
	{
		return mItemType;
	}
	
	public int GetID()
	{
		return mID;
	}
	
	public int getRecTime()
	{
		return mRecordedTime;
	}
	
	public GeographicRect getBoundingBox()
	{
		return mBoundingBox;
	}
	
	public double getEvevation()
	{
		return mElevation;
	}
	public int getVisited()
	{
		return mVisited;
	}
	
	public boolean isSynchronized()
	{
		return mSynchronized;
	}
	
	/**
	 * Also updates mbIsMapUpdated: true for a non-null bitmap, false for null.
	 */
	public synchronized void setMap(Bitmap map)
	{
		mMap = map;
		mbIsMapUpdated = (mMap != null) ? true : false;
	}
	
	/**
	 * The cache item is held weakly, so once nothing else references it getMap falls back to mMap;
	 * a null argument still creates a reference whose get returns null.
	 */
	public synchronized void setMapCacheWeak(MapCacheItem mapCache)
	{
		mWeakMapCache = new WeakReference<MapCacheItem>(mapCache);
	}
	
	public GeographicCoord getPosition()
	{
		return mPosition;
	}
	
	public void setPosition(GeographicCoord pos)
	{
		mPosition = pos;
	}
	
	/**
	 * A valid cached bitmap counts as loaded even when mMap is null.
	 */
	public boolean isMapLoaded()
	{
		return getMap() != null;
	}
	
	/**
	 * True when any of difficulty, rating, latitude or longitude is nonzero; e.g. difficulty 0,
	 * rating 0 and position (0.0, 0.0) gives false. mPosition must be non-null whenever difficulty
	 * and rating are both 0, because only then is it read.
	 */
	public boolean isDetailsLoaded()
	{
		return mDifficulty != 0
				|| mRating != NO_RATING_DATA 
				|| mPosition.getLatitude() != 0.0
				|| mPosition.getLongitude() != 0.0;
	}
	
	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order defines the layout that the Parcel constructor reads back.
		parcel.writeString(mAuthor);
		parcel.writeInt(mIndex);
		parcel.writeSerializable(mItemType);
		parcel.writeString(mName);
		parcel.writeString(mDate);
		parcel.writeString(mIsoDate);
		parcel.writeInt(mDifficulty);
		parcel.writeString(mDirtLengthData);
		parcel.writeString(mDirtLengthUnits);
		parcel.writeString(mHashtagsData);
		parcel.writeString(mHashtagsUnits);
		parcel.writeInt(mCompletedData);
		parcel.writeInt(mRating);
		// Each nullable member is preceded by a 1 or 0 byte so the reader knows whether its data
		// follows.
		if(mMap != null)
		{
			parcel.writeByte((byte)1);
			parcel.writeParcelable(mMap, 0);
		}
		else
		{
			parcel.writeByte((byte)0);
		}
		if(mBoundingBox != null)
		{
			parcel.writeByte((byte)1);
			parcel.writeDouble(mBoundingBox.getLatMax());
			parcel.writeDouble(mBoundingBox.getLatMin());
			parcel.writeDouble(mBoundingBox.getLongMax());
			parcel.writeDouble(mBoundingBox.getLongMin());
		}
		else
		{
			parcel.writeByte((byte)0);
		}
		if(mPosition != null)
		{
			parcel.writeByte((byte)1);
			parcel.writeDouble(mPosition.getLatitude());
			parcel.writeDouble(mPosition.getLongitude());
		}
		else
		{
			parcel.writeByte((byte)0);
		}
		parcel.writeDouble(mElevation);
		parcel.writeInt(mWaypointMnemonic);
		parcel.writeInt(mID);
		parcel.writeByte(mbIsMapUpdated == true ? (byte)1 : (byte)0);
		parcel.writeInt(mBrandedPoiMnemonic);
		parcel.writeInt(mUIIconId);
		parcel.writeInt(mVisited);
		parcel.writeInt(mRecordedTime);
		parcel.writeByte(mSynchronized == false ? (byte)0 : (byte)1);

	}

}
