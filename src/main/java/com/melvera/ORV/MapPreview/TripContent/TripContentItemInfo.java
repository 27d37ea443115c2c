/*
 * Holds one entry of a trip's content (index, name, type, ID, mnemonic, local date string and a
 * POI flag) and passes it between Android components as a Parcelable. It can be built from a
 * Track, a Waypoint or a route destination. Each constructor first resets every field to its
 * default and then fills the fields from its source. The parcel constructor and writeToParcel must
 * read and write the fields in the same order. DateComparator orders entries by their stored date
 * string.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.Waypoint;

import java.util.Comparator;

public class TripContentItemInfo implements ReferenceCountable, Parcelable
{
	private int mIndex; 
	private String mName; 
	private Type mType; 
	private int mID;
	private int mMnemonic;
	private String mISODate;
	/**
	 * Set only through setIsPoi. None of the public constructors touch it, so it starts false
	 * there, while the parcel path restores the value that was written.
	 */
	private boolean m_bIsPoi = false;
	
	public void setIsPoi(boolean bIsPoi)
	{
		m_bIsPoi = bIsPoi;
	}
	
	public boolean getIsPoi()
	{
		return m_bIsPoi;
	}
	
	public TripContentItemInfo (int inIndex, String inName, Type inType, int inID, int inMnemonic, String ISODate)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;
		
		mIndex = inIndex;
		mName = inName;
		mType = inType;
		mID = inID;
		mMnemonic = inMnemonic;
		mISODate = ISODate;
	}
	
	/**
	 * Used only by CREATOR. Reads in exactly the order writeToParcel writes: POI byte, index,
	 * name, type, ID, mnemonic, date. Changing one side without the other shifts every field after
	 * the change.
	 */
	private TripContentItemInfo (Parcel parcel)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;
		
		// A byte of 1 reads as true; any other value reads as false.
		m_bIsPoi = parcel.readByte() == 1;
		mIndex = parcel.readInt();
		mName = parcel.readString();
		mType = (Type)parcel.readSerializable();
		mID = parcel.readInt();
		mMnemonic = parcel.readInt();
		mISODate = parcel.readString();
	}
	
	public TripContentItemInfo (final int index, final Track track)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;
		
		mIndex = index;
		mType = Type.TRACK;
		mName = track.GetName();
		mID = track.GetID();
		mMnemonic = UIUtils.getMnemonicForTrack(track);
		// The track's date is converted to a local date string, and DateComparator later compares
		// these strings.
		mISODate = DateTimeUtils.convertDateTimeToLocal(track.GetDateTime());
	}

	/**
	 * Same as the Track constructor except that the mnemonic comes from
	 * UIUtils.getMnemonicForRouteTrack; the boolean argument only selects this overload.
	 */
	public TripContentItemInfo (final int index, final Track track, boolean forRoute)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;

		mIndex = index;
		mType = Type.TRACK;
		mName = track.GetName();
		mID = track.GetID();
		mMnemonic = UIUtils.getMnemonicForRouteTrack(track);
		mISODate = DateTimeUtils.convertDateTimeToLocal(track.GetDateTime());
	}

	public TripContentItemInfo (final int index, final Waypoint wpt)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;
		
		mIndex = index;
		mType = Type.WAYPOINT;
		mName = wpt.GetName();
		mID = wpt.GetID();
		mMnemonic = wpt.GetMnemonic();
		mISODate = DateTimeUtils.convertDateTimeToLocal(wpt.GetDateTime());
	}

	/**
	 * Takes name, ID and mnemonic from a route destination and stores an empty date string.
	 * Because that string is not null, DateComparator compares it as a string instead of placing
	 * it last.
	 */
	public TripContentItemInfo (final int index, final Destinations.IDestination dest, boolean forRoute)
	{
		mIndex = -1;
		mName = null;
		mType = Type.UNDEFINED;
		mID = -1;
		mMnemonic = 0;
		mISODate = null;

		mIndex = index;
		mType = Type.TRACK;
		mName = dest.getName();
		mID = dest.getId();
		mMnemonic = dest.getMnemonic();
		mISODate = "";
	}

	public int getIndex()
	{
		return mIndex;
	}
	
	public void setIndex(final int inIndex)
	{
		mIndex = inIndex;
	}

	public String getName()
	{
		return mName;
	}
	
	public void setName(final String inName)
	{
		mName = inName;
	}

	public TripContentItemInfo.Type getType()
	{
		return mType;
 	}
	
	public void setType(final TripContentItemInfo.Type inType)
	{
		mType = inType;
	}

	public int getID()
	{
		return mID;
	}
	
	public void setID(final int inID)
	{
		mID = inID;
	}

	public int getMnemonic()
	{
		return mMnemonic;
	}
	
	public void setMnemonic(final int inMenmonic)
	{
		mMnemonic = inMenmonic;
	}
	
	public String GetIsoDate()
	{
		return mISODate;
	}
	
	public void retain()
	{
	}
	
	public void release()
	{
	}
	
	public void logRefCount()
	{		
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeByte(m_bIsPoi ? (byte)1 : (byte)0);
		parcel.writeInt(mIndex);
		parcel.writeString(mName);
		// The enum is written as a Serializable, so the parcel constructor casts readSerializable
		// back to Type.
		parcel.writeSerializable(mType);
		parcel.writeInt(mID);
		parcel.writeInt(mMnemonic);
		parcel.writeString(mISODate);
	}

	public static final Parcelable.Creator <TripContentItemInfo> CREATOR = new Parcelable.Creator <TripContentItemInfo>()
	{
		public TripContentItemInfo createFromParcel(Parcel parcel)
		{
			return new TripContentItemInfo (parcel);
		}
		public TripContentItemInfo [] newArray(int size)
		{
			return new TripContentItemInfo [size]; 
		}
	}; 	

	public enum Type
	{
		UNDEFINED,
		SPECIAL,
		TRACK,
		WAYPOINT
	}
	
	/**
	 * Sorts newest first by comparing the date strings in reverse. If item1's string is greater,
	 * compare returns a negative value and item1 comes first. Entries with a null date go after
	 * all others, and two nulls compare equal.
	 */
	public static class DateComparator implements Comparator<TripContentItemInfo>
	{
		public int compare(TripContentItemInfo item1, TripContentItemInfo item2)
		{
			String date1 = item1.GetIsoDate();
			String date2 = item2.GetIsoDate();
			
			if((date2 == null) && (date1 == null)){
				return 0;
			} else if(date1 == null){
				return 1;
			} else if(date2 == null){
				return -1;
			} else {
				// Assume the ISO date strings sort in correct chronological order.
				return date2.compareTo(date1);
			}
		}

	}
}
