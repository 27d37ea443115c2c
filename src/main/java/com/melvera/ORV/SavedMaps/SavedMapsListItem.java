/*
 * Holds one saved map's metadata (name, dates, index, ID, bounding box, position, raster and
 * vector sizes and areas, enable flags) plus an optional preview bitmap, and carries it across
 * Android Parcel boundaries. Equality and hashing rest only on the name and bounding box, so two
 * items with different IDs but the same name and box compare equal. getMap prefers the bitmap of a
 * still-valid MapCacheItem attached through setMapCacheWeak over the stored mMap, and isMapLoaded
 * follows that result. Fields are volatile so a thread reading them sees the latest assignment.
 */
package com.melvera.ORV.SavedMaps;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.DelayedLoadList.MapCacheItem;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Comparator;

public class SavedMapsListItem implements Parcelable {
  private volatile String mName;
  private volatile String mIsoDate;
  private volatile String mDate;
  private volatile int mIndex;
  private volatile int mID;
  private volatile Bitmap mMap;
  private volatile GeographicRect mBoundingBox;
  private volatile GeographicCoord mPosition;
  /**
   * Weak, so the cache item can be collected while this item lives; null until setMapCacheWeak
   * runs, and then getMap falls back to mMap.
   */
  volatile WeakReference<MapCacheItem> mWeakMapCache = null;

  private volatile long  mRasterSize;
  private volatile long  mVectorSize;
  private volatile long  mRasterArea;
  private volatile long  mVectorArea;
  private volatile boolean mbIsRasterMapEnable;
  private volatile boolean mbIsVectorMapEnable;

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same two fields as equals, so equal items hash alike; a null field adds 0, e.g.
    // null box and null name give 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((mBoundingBox == null) ? 0 : mBoundingBox.hashCode());
    result = prime * result + ((mName == null) ? 0 : mName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match rather than instanceof, so a subclass instance never equals a base-class
    // instance.
    if (getClass() != obj.getClass())
      return false;
    SavedMapsListItem other = (SavedMapsListItem) obj;
    if (mBoundingBox == null) {
      if (other.mBoundingBox != null)
        return false;
    } else if (!mBoundingBox.equals(other.mBoundingBox))
      return false;
    if (mName == null) {
      if (other.mName != null)
        return false;
    } else if (!mName.equals(other.mName))
      return false;
    return true;
  }

  /**
   * Orders by name with the default-locale Collator, so order follows locale rules rather than raw
   * character codes; null items sort after non-null ones.
   */
  public static class NameComparator implements Comparator<SavedMapsListItem> {
    public int compare(SavedMapsListItem llt, SavedMapsListItem rlt) {
      // Both arguments are null here, since llt is null and equal to rlt.
      if(llt == null && llt == rlt){
        return 0;
      } else if (llt == null) {
        return 1;
      } else if (rlt == null) {
        return -1;
      }

      return Collator.getInstance().compare(llt.getName(), rlt.getName());
    }
  }

  /**
   * Bitmap, ISO date and position stay null, so getMap returns null and isDetailsLoaded returns
   * false until they are set. Note that sizes precede areas, vector before raster.
   */
  public SavedMapsListItem(int inIndex, int inID, String inName, String inDate, GeographicRect inBoundingBox,
      long vectorSize, long rasterSize, long vectorArea, long rasterArea
      , boolean isRastorMapEnable, boolean bIsVectorMapEnable) {
    mIndex = inIndex;
    mID = inID;
    mName = inName;
    mDate = inDate;
    mBoundingBox = inBoundingBox;
    mbIsRasterMapEnable = isRastorMapEnable;
    mbIsVectorMapEnable = bIsVectorMapEnable;
    mRasterArea = rasterArea;
    mRasterSize = rasterSize;
    mVectorArea = vectorArea;
    mVectorSize = vectorSize;
  }

  public SavedMapsListItem(int inIndex, String inName, String inDate, Bitmap inMap, String inIsoDate, GeographicCoord inPosition, GeographicRect inBoundingBox
      , int inID
      , long vectorSize, long rasterSize, long vectorArea, long rasterArea
      , boolean bIsRastorMapEnable, boolean bIsVectorMapEnable) {
    mIndex = inIndex;
    mName = inName;
    mDate = inDate;
    mMap = inMap;
    mIsoDate = inIsoDate;
    mPosition = inPosition;
    mBoundingBox = inBoundingBox;
    mID = inID;
    mbIsRasterMapEnable = bIsRastorMapEnable;
    mbIsVectorMapEnable = bIsVectorMapEnable;
    mVectorArea = vectorArea;
    mRasterArea = rasterArea;
    mRasterSize = rasterSize;
    mVectorSize = vectorSize;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads in exactly the order writeToParcel writes; a change to either side must be mirrored.
   * Each nullable object follows a presence byte of 1 or 0.
   */
  private SavedMapsListItem(Parcel in) {
    mIndex = in.readInt();
    mName = in.readString();
    mDate = in.readString();
    mIsoDate = in.readString();
    mVectorArea = in.readLong();
    mRasterArea = in.readLong();
    mRasterSize = in.readLong();
    mVectorSize = in.readLong();

    if (in.readByte() == 1) {
      mMap = Bitmap.CREATOR.createFromParcel(in);
    } else {
      mMap = null;
    }

    if (in.readByte() == 1) {
      // Coordinates come in the order latMax, latMin, longMax, longMin; without the flag
      // mBoundingBox stays null.
      mBoundingBox = new GeographicRect();
      mBoundingBox.setLatMax(in.readDouble());
      mBoundingBox.setLatMin(in.readDouble());
      mBoundingBox.setLongMax(in.readDouble());
      mBoundingBox.setLongMin(in.readDouble());
    }

    if (in.readByte() == 1) {
      mPosition = new GeographicCoord();
      mPosition.setLatitude(in.readDouble());
      mPosition.setLongitude(in.readDouble());
    }

    mID = in.readInt();
    mbIsRasterMapEnable = in.readByte() == 1;
    mbIsVectorMapEnable = in.readByte() == 1;
  }


  /**
   * Writes mMap rather than getMap() and leaves out mWeakMapCache, so a recreated item carries no
   * cache link and no cached bitmap.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(mIndex);
    out.writeString(mName);
    out.writeString(mDate);
    out.writeString(mIsoDate);
    out.writeLong(mVectorArea);
    out.writeLong(mRasterArea);
    out.writeLong(mRasterSize);
    out.writeLong(mVectorSize);
    if (mMap != null) {
      out.writeByte((byte) 1);
      mMap.writeToParcel(out, 0);
    } else {
      out.writeByte((byte) 0);
    }

    if (mBoundingBox != null) {
      out.writeByte((byte) 1);
      out.writeDouble(mBoundingBox.getLatMax());
      out.writeDouble(mBoundingBox.getLatMin());
      out.writeDouble(mBoundingBox.getLongMax());
      out.writeDouble(mBoundingBox.getLongMin());
    } else {
      out.writeByte((byte) 0);
    }

    if (mPosition != null) {
      out.writeByte((byte) 1);
      out.writeDouble(mPosition.getLatitude());
      out.writeDouble(mPosition.getLongitude());
    } else {
      out.writeByte((byte) 0);
    }

    out.writeInt(mID);
    out.writeByte((byte) (mbIsRasterMapEnable ? 1 : 0));
    out.writeByte((byte) (mbIsVectorMapEnable ? 1 : 0));
  }

  public static final Parcelable.Creator<SavedMapsListItem> CREATOR =
      new Parcelable.Creator<SavedMapsListItem>() {
        public SavedMapsListItem createFromParcel(Parcel in) {
          return new SavedMapsListItem(in);
        }

        public SavedMapsListItem[] newArray(int size) {
          return new SavedMapsListItem[size];
        }
      };

  public int getIndex() {
    return mIndex;
  }
  public long getRasterArea() {
    return mRasterArea;
  }

  public long getVectorArea() {
    return mVectorArea;
  }

  public long getRasterSize() {
    return mRasterSize;
  }

  public long getVectorSize() {
    return mVectorSize;
  }

  public String getName() {
    return mName;
  }

  public String getDate() {
    return mDate;
  }

  public Bitmap getMap() {
    // Each volatile field is read once into a local so the null check and the use see the same
    // reference. The weak reference may also be cleared between calls.
    Bitmap map = mMap;
    WeakReference<MapCacheItem> weakCache = mWeakMapCache;
    MapCacheItem cache = (weakCache != null) ? weakCache.get() : null;
    // If the cache item is valid but its get returns null, the result is null even when mMap is
    // set.
    if(cache != null && cache.isValid()){
      map = cache.get();
    }
    return map;
  }

  public String GetIsoDate() {
    return mIsoDate;
  }

  public int GetID() {
    return mID;
  }

  public GeographicRect getBoundingBox() {
    return mBoundingBox;
  }

  /**
   * The lock orders only the two synchronized setters against each other; getters read the
   * volatile fields without locking.
   */
  public synchronized void setMap(Bitmap map) {
    mMap = map;
  }

  public synchronized void setMapCacheWeak(MapCacheItem mapCache) {
    mWeakMapCache = new WeakReference<MapCacheItem>(mapCache);
  }

  public GeographicCoord getPosition() {
    return mPosition;
  }

  public void setPosition(GeographicCoord pos) {
    mPosition = pos;
  }

  public boolean isMapLoaded() {
    return getMap() != null;
  }

  public boolean isDetailsLoaded() {
    GeographicCoord pos = mPosition;
    // A position of exactly (0, 0) counts as not loaded: latitude 0 with longitude 0 gives false,
    // latitude 0 with longitude 12.5 gives true.
    return pos != null && (pos.getLatitude() != 0 || pos.getLongitude() != 0);
  }

  public void setVectorArea(long value) {
    this.mVectorArea = value;
  }

  public void setRasterArea(long value) {
    this.mRasterArea = value;
  }

  public void setRasterSize(long value) {
    this.mRasterSize = value;
  }

  public void setVectorSize(long value) {
    this.mVectorSize = value;
  }

  public boolean isRasterMapEnable() {
    return mbIsRasterMapEnable;
  }

  public void setRasterMapEnable(boolean bIsRasterMapEnable) {
    this.mbIsRasterMapEnable = bIsRasterMapEnable;
  }

  public boolean isVectorMapEnable() {
    return mbIsVectorMapEnable;
  }

  public void setVectorMapEnable(boolean bIsVectorMapEnable) {
    this.mbIsVectorMapEnable = bIsVectorMapEnable;
  }

}
