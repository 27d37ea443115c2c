/*
 * EditObjectData holds an editable copy of a waypoint's or a trail's fields. It can be filled from
 * a stored Waypoint or Track, or from a search result, and is carried through an Android Parcel.
 * Afterwards it is written back with get or getTrail. The waypoint sources set mType to 1 and the
 * trail sources set it to 4. The Parcel constructor and writeToParcel must read and write the
 * fields in the same order. Media entries are kept as path/type pairs, and addMedia copies their
 * files into a folder and registers them on a waypoint.
 */
package com.melvera.ORV.Trip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvera.ORV.DifficlutyGrid.DifficultyItemsConverter;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.ISO8601DateParser;
import com.melvera.ORV.Util.MediaInfo;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class EditObjectData implements Parcelable {
	private static String TAG = EditObjectData.class.getName();

	public static String SENT_TAG = "Sent";
	public static String STATUS_YES_TAG = "YES";
	public static String STATUS_NO_TAG = "NO";
	public static String SOCIAL_TAG = "SocialDist";
	public static String SOCIAL_DEST_NAME = "DestinationName";

	/**
	 * Pairs one media file path with its media type string. It is a non-static inner class, so
	 * each instance belongs to an EditObjectData, and only code in this package can construct one.
	 */
	public class TMediaDescription {
		public String mPath;
		public String mType;

		TMediaDescription(String path, String type) {
			mPath = path;
			mType = type;
		}
	}

	/**
	 * -1 means no distance. set() falls back to -1 when the stored text is not a whole number, and
	 * get() writes SOCIAL_TAG only when the value differs from -1.
	 */
	private long mJeepwaveDistance = -1;
	private String mJeepwaveDestName;

	/**
	 * These four values change only through their setters and the Parcel. get() copies the three
	 * track point values to the waypoint but never reads mWaypointTripID.
	 */
	private int mWaypointTripID = -1;
	private double mTrkPtLat = 0;
	private double mTrkPtLon = 0;
	private int mTrkPtDist = 0;

	private GeographicCoord mPosition = new GeographicCoord();
	/**
	 * Keeps this starting value until set(Waypoint) or setElevation replaces it. get() writes it
	 * to the waypoint unchanged.
	 */
	private float mElevation = -20000;
	private DifficultyItemsConverter ugdsConverter = new DifficultyItemsConverter();

	private String mName;
	private String mDescription;
	private String mTrailAttributes;
	private String mRating;
	private String mDifficulty;
	/**
	 * Stays 0 until a set method runs or setType is called. The waypoint sources assign 1 and both
	 * setTrail overloads assign 4.
	 */
	private int mType = 0;
	private int mIconMnemonic = -1;
	private int mIndex = -1;
	private String mSentStatus;

	/**
	 * Null means no grid. The Parcel encodes null as a length of -1, while a zero-length array
	 * survives as an empty array.
	 */
	private byte[] mDifficultyGrid;
	private byte mSeason;

	private ArrayList<TMediaDescription> mMediaPaths = new ArrayList<TMediaDescription>();

	private boolean mDoNeedSyncWithTwitter;

	public EditObjectData() {
	}

	/**
	 * Reads every value in exactly the order writeToParcel writes it. A field added to one method
	 * but not the other, or placed at a different position, shifts every later read onto the wrong
	 * bytes.
	 */
	private EditObjectData(Parcel in) {
		this();
		mPosition.setLatitude(in.readDouble());
		mPosition.setLongitude(in.readDouble());

		mElevation = in.readFloat();
		mType = in.readInt();
		mIconMnemonic = in.readInt();
		mIndex = in.readInt();
		mSeason = in.readByte();

		// A size of -1 restores a null grid. readByteArray needs the array to already have the
		// written length, which is why the array is allocated from divSize first.
		int divSize = in.readInt();
		if (divSize >= 0) {
			mDifficultyGrid = new byte[divSize];
			in.readByteArray(mDifficultyGrid);
		} else {
			mDifficultyGrid = null;
		}

		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();

		// The two lists are parallel, so paths.get(i) pairs with types.get(i). When count is 0,
		// mMediaPaths keeps the empty list from its field initializer.
		in.readStringList(paths);
		in.readStringList(types);

		int count = paths.size();
		if (count > 0) {
			mMediaPaths = new ArrayList<TMediaDescription>();
			for (int i = 0; i < count; i++)
				mMediaPaths.add(new TMediaDescription(paths.get(i), types.get(i)));
		}

		mName = in.readString();
		mDescription = in.readString();
		mRating = in.readString();
		mDifficulty = in.readString();
		mSentStatus = in.readString();
		mJeepwaveDistance = in.readLong();
		mJeepwaveDestName = in.readString();
		// The boolean travels as an int: 1 means true, and any other value means false.
		mDoNeedSyncWithTwitter = (in.readInt() == 1);
		mTrailAttributes = in.readString();
		mWaypointTripID = in.readInt();
		mTrkPtLat = in.readDouble();
		mTrkPtLon = in.readDouble();
		mTrkPtDist = in.readInt();
	}

	public static final Parcelable.Creator<EditObjectData> CREATOR = new Parcelable.Creator<EditObjectData>() {
		public EditObjectData createFromParcel(Parcel in) {
			return new EditObjectData(in);
		}

		public EditObjectData[] newArray(int size) {
			return new EditObjectData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mPosition.getLatitude());
		dest.writeDouble(mPosition.getLongitude());
		dest.writeFloat(mElevation);
		dest.writeInt(mType);
		dest.writeInt(mIconMnemonic);
		dest.writeInt(mIndex);
		dest.writeByte(mSeason);

		// -1 stands for a null grid, and the constructor checks for it before allocating an array.
		if (mDifficultyGrid != null) {
			dest.writeInt(mDifficultyGrid.length);
			dest.writeByteArray(mDifficultyGrid);
		} else
			dest.writeInt(-1);

		// The pairs are split into two string lists so that writeStringList can carry them. The
		// Parcel constructor rebuilds each pair by its index.
		ArrayList<String> paths = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		TMediaDescription md;

		int count = mMediaPaths.size();
		for (int i = 0; i < count; i++) {
			md = mMediaPaths.get(i);
			paths.add(md.mPath);
			types.add(md.mType);
		}
		dest.writeStringList(paths);
		dest.writeStringList(types);

		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mRating);
		dest.writeString(mDifficulty);
		dest.writeString(mSentStatus);
		dest.writeLong(mJeepwaveDistance);
		dest.writeString(mJeepwaveDestName);
		dest.writeInt((mDoNeedSyncWithTwitter) ? 1 : 0);
		dest.writeString(mTrailAttributes);
		dest.writeInt(mWaypointTripID);
		dest.writeDouble(mTrkPtLat);
		dest.writeDouble(mTrkPtLon);
		dest.writeInt(mTrkPtDist);
	}

	/**
	 * Copies everything the editor needs from a stored waypoint and marks the data as type 1.
	 * Media paths are made absolute by loading the waypoint's Trip by its id and prefixing the
	 * trip folder path. This method does not change mIndex, mWaypointTripID or the track point
	 * fields.
	 */
	public void set(Waypoint waypoint) {
		mPosition.setLatitude(waypoint.GetLat());
		mPosition.setLongitude(waypoint.GetLon());
		mElevation = (float) waypoint.GetElev();
		mType = 1;
		mIconMnemonic = waypoint.GetMnemonic();
		mSeason = ugdsConverter.getWaypointSeason(waypoint);
		mDifficultyGrid = ugdsConverter.getWaypointDifficulty(waypoint);

		// A default address name is kept as an empty name.
		if (waypoint.getSubtype() == Waypoint.SubType.ADDRESS) {
			if (WPTrailTripManager.isDefaultAddressName(waypoint.GetName()))
				mName = "";
			else
				mName = waypoint.GetName();
		} else
			mName = waypoint.GetName();

		mDescription = waypoint.GetDescription();
		mRating = waypoint.GetRating();
		mDifficulty = waypoint.GetDifficulty();

		// Long.valueOf throws NumberFormatException for text that is not a whole number, for
		// example "12.5". In that case the distance falls back to -1.
		mSentStatus = waypoint.FindValue(SENT_TAG);
		try {
			mJeepwaveDistance = Long.valueOf(waypoint.FindValue(SOCIAL_TAG));
		} catch (java.lang.NumberFormatException e) {
			mJeepwaveDistance = -1;
		}
		mJeepwaveDestName = waypoint.FindValue(SOCIAL_DEST_NAME);
		// A stored value of exactly "False" means a sync is still pending. The comparison is
		// case-sensitive, so "false" leaves the flag off.
		mDoNeedSyncWithTwitter = waypoint.FindValue("TwitSync").equals("False");

		int count = waypoint.GetMediaCount();
		// Replaces the list instead of appending to it, so media from an earlier fill is dropped.
		mMediaPaths = new ArrayList<TMediaDescription>();

		Trip trip = new Trip();
		TripDataProvider.GetObjectById(waypoint.GetTripId(), trip);
		String folderPath = trip.GetPath();

		// The folder path and the stored media path are joined with no separator added between
		// them.
		for (int i = 0; i < count; i++)
			mMediaPaths.add(new TMediaDescription(folderPath + waypoint.GetMediaPath(i), waypoint.GetMediaType(i)));

		mTrailAttributes = "";
	}

	/**
	 * Accepts only POI, waypoint and address results. For null or any other kind it returns false
	 * and leaves every field as it was. Unlike set(Waypoint), it keeps the current media list and
	 * elevation. It also replaces mPosition with the object returned by getPositionByLocation
	 * instead of copying into the existing one.
	 */
	public boolean set(ISearchResult waypoint) {
		boolean result = false;

		if (waypoint != null) {
			if (SearchResultUtils.isPOIType(waypoint) || SearchResultUtils.isWaypontType(waypoint)
					|| SearchResultUtils.isAddressType(waypoint)) {
				mPosition = SearchResultUtils.getPositionByLocation(waypoint);
				mType = 1;
				mIconMnemonic = SearchResultUtils.getMnemonic(waypoint);
				mSeason = ugdsConverter.getWaypointSeason(waypoint);
				mDifficultyGrid = ugdsConverter.getWaypointDifficulty(waypoint);
				mName = waypoint.getName();
				mDescription = SearchResultUtils.getDescription(waypoint);
				mRating = SearchResultUtils.getRatingString(waypoint);
				mDifficulty = SearchResultUtils.getTrailDifficultyString(waypoint);

				mSentStatus = SearchResultUtils.getFirstValueForKey(waypoint, SENT_TAG);
				try {
					mJeepwaveDistance = Long.valueOf(SearchResultUtils.getFirstValueForKey(waypoint, SOCIAL_TAG));
				} catch (java.lang.NumberFormatException e) {
					mJeepwaveDistance = -1;
				}
				mJeepwaveDestName = SearchResultUtils.getFirstValueForKey(waypoint, SOCIAL_DEST_NAME);
				mDoNeedSyncWithTwitter = SearchResultUtils.getFirstValueForKey(waypoint, "TwitSync").equals("False");

				mTrailAttributes = "";
				result = true;
			}
		}
		return result;
	}

	/**
	 * Writes the edited fields onto a waypoint and stamps it with the current time in ISO 8601. A
	 * null name or description becomes an empty string. The optional values are written only when
	 * present, so values the waypoint already holds survive otherwise. Media files are handled
	 * separately by addMedia.
	 */
	public void get(Waypoint waypoint) {
		waypoint.SetName(mName == null ? "" : mName);
		waypoint.SetDescription(mDescription == null ? "" : mDescription);
		waypoint.SetLat(mPosition.getLatitude());
		waypoint.SetLon(mPosition.getLongitude());
		waypoint.SetElev(mElevation);
		waypoint.SetDateTime(ISO8601DateParser.toString(new Date()));
		waypoint.SetTrkPtLat(mTrkPtLat);
		waypoint.SetTrkPtLon(mTrkPtLon);
		waypoint.SetTrkPtDist(mTrkPtDist);

		if (mDifficulty != null)
			waypoint.SetDifficulty(mDifficulty);

		waypoint.SetMnemonic(mIconMnemonic);

		if (mRating != null)
			waypoint.SetRating(mRating);

		if (mSentStatus != null)
			waypoint.SetKeyValue(SENT_TAG, mSentStatus == null ? "" : mSentStatus);

		if (mJeepwaveDistance != -1) {
			waypoint.SetKeyValue(SOCIAL_TAG, String.valueOf(mJeepwaveDistance));
		}

		if ((mJeepwaveDestName != null) && (!mJeepwaveDestName.isEmpty())) {
			waypoint.SetKeyValue(SOCIAL_DEST_NAME, mJeepwaveDestName);
		}

		// Only a pending sync calls setTwitterSync. A false flag leaves the waypoint's current
		// sync value untouched.
		if (mDoNeedSyncWithTwitter)
			WPTrailTripManager.setTwitterSync(waypoint, false, null, false);

		if (mDifficultyGrid != null) {
			ugdsConverter.setWaypointDifficulty(waypoint, mDifficultyGrid);
		}

		// mSeason is a signed byte, so only values 1 to 127 pass this check. Zero or a negative
		// value leaves the waypoint's season as it was.
		if (mSeason > 0) {
			ugdsConverter.setWaypointSeason(waypoint, mSeason);
		}
	}

	/**
	 * Takes the extension from text after the last dot, in lower case, and falls back to "png".
	 * For example, "/x/photo.JPG" gives "jpg", while "/x/photo." or a path with no dot gives
	 * "png". Each file is copied, never moved.
	 */
	public void addMedia(String folder, Waypoint waypoint) {
		for (TMediaDescription md : mMediaPaths) {
			String ext = "png";
			String sourcePath = md.mPath;
			String type = md.mType;

			int index = sourcePath.lastIndexOf('.');
			if ((index > 0) && (index < sourcePath.length() - 1))
				ext = sourcePath.substring(index + 1).toLowerCase();

			addMediaToWaypoint(sourcePath, folder, waypoint, ext, type, false);
		}
	}

	/**
	 * Picks a file name in destPath that is unique for the extension, then copies or moves the
	 * source file there. destPath is joined directly to that name, so it must end with a
	 * separator. Only the bare file name is registered on the waypoint. On an IOException the
	 * error is logged and AddMedia is skipped, so the waypoint lists only files that were
	 * transferred.
	 */
	public void addMediaToWaypoint(String sourcePath, String destPath, Waypoint waypoint, String fileExt,
			String MediaType, boolean isMove) {
		try {
			String fileName = UIUtils.getUniqueFileName(destPath, fileExt);
			String destPathFull = destPath + fileName;
			if (isMove)
				OdUtils.moveFile(sourcePath, destPathFull);
			else
				OdUtils.copyFile(sourcePath, destPathFull);

			waypoint.AddMedia(fileName, MediaType);
		} catch (IOException e) {
			Log.e(TAG, "Can't move " + MediaType + " file");
		}
	}

	/**
	 * Fills the fields from a stored track and marks the data as type 4. The attribute text is
	 * read from the track's key/value pairs. Position, elevation and media are not changed.
	 */
	public void setTrail(Track track, Context context) {
		mType = 4;
		mName = track.GetName();
		mDescription = track.GetDescription();
		mDifficulty = track.GetDifficulty();
		mRating = track.GetRating();
		mDifficultyGrid = ugdsConverter.getTrailDifficulty(track);

		mTrailAttributes = getTrailAttributes(track, null, context);
	}

	/**
	 * Builds one text block from a fixed list of attribute keys, in the order listed. Only
	 * attributes with a value appear. If just two keys have values, the result has two lines of
	 * the form "<label>: <value>", each ending with the line separator.
	 */
	private String getTrailAttributes(Track track, ISearchResult srTrack, Context context) {
		String trAttrs = "";
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_MAX_ELEVATION);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_MIN_ELEVATION);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_OPEN_FORUSE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_STATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_COUNTY);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_FOREST_NAME);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_DISTRICT_NAME);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_ROAD_ID);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_SEASONAL);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_SURFACE_TYPE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_PASSENGER_VEH_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_HIGH_CLEARENCE_VEH_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_TRUCK_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_BUS_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_MOTORHOME_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_MOTORCYCLE_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_OTHERWHEELED_OHV_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_FOUR_WD_GT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_TWO_WD_GT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_ATV_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_TRACKED_OHV_GT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_OTHER_OHV_GT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_TRACKED_OHV_LT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_OTHER_OHV_LT50_DATE);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_LOCATION_1);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_LOCATION_2);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_ALTER_NAME_1);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_ALTER_NAME_2);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_ALTER_NAME_3);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_RESTRICTIONS);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_DESCRIPTION);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_CONTACT_INFO);
		trAttrs += getTrailAttribute(track, srTrack, context, R.string.ID_TRAIL_ATTRIBUTES_VEHICLE_TYPE);
		return trAttrs;
	}

	/**
	 * The localized resource string serves both as the lookup key and as the shown label. The
	 * track is used first and the search result second. When both are null, the value stays empty
	 * and the method returns "". The system line separator is used, or "\n" when that property is
	 * missing.
	 */
	private String getTrailAttribute(Track track, ISearchResult srTrack, Context context, int stringID) {
		String newLine = System.getProperty("line.separator", "\n");
		String retValue = "";
		String attrName = context.getString(stringID);
		String attrValue = "";

		if (track != null) {
			attrValue = track.FindValue(attrName);
		} else if (srTrack != null) {
			attrValue = SearchResultUtils.getFirstValueForKey(srTrack, attrName);
		}

		if (!attrValue.isEmpty()) {
			retValue += attrName + ": " + attrValue + newLine;
		}

		return retValue;
	}

	/**
	 * Accepts only results of type SEARCH_RESULT_TRAIL. For null or any other kind it returns
	 * false and leaves the fields unchanged.
	 */
	public boolean setTrail(ISearchResult trail, Context context) {
		boolean result = false;
		if (trail != null) {
			if (trail.getType() == SearchResultType.SEARCH_RESULT_TRAIL) {
				mType = 4;
				mName = trail.getName();
				mDescription = SearchResultUtils.getTrailDescription(trail);
				mDifficulty = SearchResultUtils.getTrailDifficultyString(trail);
				mRating = SearchResultUtils.getRatingString(trail);
				mDifficultyGrid = ugdsConverter.getTrailDifficulty(trail);

				mTrailAttributes = getTrailAttributes(null, trail, context);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Name and description are always written, with null becoming an empty string. Difficulty is
	 * written only when it is non-empty, rating only when it is non-null, and the grid only when
	 * it exists. The attribute text is never written back.
	 */
	public void getTrail(Track track) {
		track.SetName(mName == null ? "" : mName);
		track.SetDescription(mDescription == null ? "" : mDescription);

		if (mDifficulty != null && !mDifficulty.isEmpty())
			track.SetDifficulty(mDifficulty);

		if (mRating != null)
			track.SetRating(mRating);

		if (mDifficultyGrid != null) {
			ugdsConverter.setTrailDifficulty(track, mDifficultyGrid);
		}
	}

	/**
	 * Returns the internal coordinate object itself, so changing it changes this object's
	 * position. setPosition, by contrast, copies latitude and longitude into the existing object.
	 */
	public GeographicCoord getPosition() {
		return mPosition;
	}

	public void setPosition(GeographicCoord Position) {
		mPosition.setLatitude(Position.getLatitude());
		mPosition.setLongitude(Position.getLongitude());
	}

	public void setElevation(float elevation) {
		mElevation = elevation;
	}

	public float getElevation() {
		return mElevation;
	}

	public int getmIconMnemonic() {
		return mIconMnemonic;
	}

	public void setmIconMnemonic(int mIconMnemonic) {
		this.mIconMnemonic = mIconMnemonic;
	}

	public int getType() {
		return mType;
	}

	public void setType(int Type) {
		mType = Type;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int Index) {
		mIndex = Index;
	}

	public String getName() {
		return mName;
	}

	public void setName(String Name) {
		mName = Name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String Description) {
		mDescription = Description;
	}

	public String getDifficulty() {
		return mDifficulty;
	}

	public void setDifficulty(String Difficulty) {
		mDifficulty = Difficulty;
	}

	public String getRating() {
		return mRating;
	}

	public void setRating(String Difficulty) {
		mRating = Difficulty;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getDifficultyGrid() {
		return mDifficultyGrid;
	}

	public String getSentStatus() {
		return mSentStatus;
	}

	public void setSentStatus(String SentStatus) {
		mSentStatus = SentStatus;
	}

	public long getJeepwaveDistance() {
		return mJeepwaveDistance;
	}

	public String getJeepwaveDestName() {
		return mJeepwaveDestName;
	}

	public void setJeepwaveDistance(long jeepwaveDistance) {
		mJeepwaveDistance = jeepwaveDistance;
	}

	public void setJeepWaveDestName(String jeepwaveDestName) {
		mJeepwaveDestName = jeepwaveDestName;
	}

	public boolean getSyncWithTwitter() {
		return mDoNeedSyncWithTwitter;
	}

	public void setSyncWithTwitter(boolean isSyncWithTwitter) {
		mDoNeedSyncWithTwitter = isSyncWithTwitter;
	}

	public void setDifficultyGrid(byte[] mDifficultyGrid) {
		this.mDifficultyGrid = mDifficultyGrid;
	}

	public byte getSeason() {
		return mSeason;
	}

	public void setSeason(byte mSeason) {
		this.mSeason = mSeason;
	}

	/**
	 * Appends to the existing media list rather than replacing it. Every added path gets the type
	 * stored at MediaInfo.mediaMioType[1].
	 */
	public void setImagesPaths(ArrayList<String> imagesPaths) {
		int count = imagesPaths.size();
		String type = MediaInfo.mediaMioType[1];

		for (int i = 0; i < count; i++)
			mMediaPaths.add(new TMediaDescription(imagesPaths.get(i), type));
	}

	/**
	 * Returns the live list, so changes made by the caller affect what writeToParcel and addMedia
	 * see.
	 */
	public ArrayList<TMediaDescription> getMediaDescriptions() {
		return mMediaPaths;
	}

	public int getMediasNumber() {
		return mMediaPaths.size();
	}

	/**
	 * An index outside the list is ignored. A valid removal shifts every later entry down by one
	 * index.
	 */
	public void deleteMedia(int mediaIndex) {
		try {
			mMediaPaths.remove(mediaIndex);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns "" when the index is outside the list.
	 */
	public String getMediaPath(int mediaIndex) {
		String retValue = "";
		try {
			retValue = mMediaPaths.get(mediaIndex).mPath;
		} catch (Exception e) {
		}
		return retValue;
	}

	/**
	 * Holds "" after either waypoint set method has run. A new object holds null until a trail
	 * source or the Parcel fills it.
	 */
	public String getTrailAttributes() {
		return mTrailAttributes;
	}

	public void setWaypointTripID(int val) {
		mWaypointTripID = val;
	}

	public int getWaypointTripID() {
		return mWaypointTripID;
	}

	public void setTrkPtLat(double val) {
		mTrkPtLat = val;
	}

	public double getTrkPtLat() {
		return mTrkPtLat;
	}

	public void setTrkPtLon(double val) {
		mTrkPtLon = val;
	}

	public double getTrkPtLon() {
		return mTrkPtLon;
	}

	public void setTrkPtDist(int val) {
		mTrkPtDist = val;
	}

	public int getTrkPtDist() {
		return mTrkPtDist;
	}
}
