/*
 * Editable native trip record built from getter and setter pairs for descriptive text, statistics,
 * place names and first-point coordinates. It adds indexed key-value pairs and the TripItemList
 * accessors, and all of them go to the native object behind the mNativeID handle inherited from
 * TripInfo. No value is kept in Java fields here, so every read reflects the native state at the
 * time of the call.
 */
package com.quanotra.EML.Outdoor;

public class Trip extends TripInfo implements TripItemList {
	public Trip() {
		// False stops TripInfo from creating a native object, so nativeConstructor below makes the
		// only one this instance owns.
		super(false);
		nativeConstructor();
	}

	private static native void initIDs();

	static {
		initIDs();
	}

	private native void nativeConstructor();

	private native void destroy();

	@Override
	protected void finalize() {
		if (mNativeID != 0) {
			destroy();
			mNativeID = 0;
		}
	}

	public native String GetUUID();

	public native String GetType();

	public native void SetType(String type);

	public native void SetName(String name);

	public native void SetDescription(String description);

	public native String GetDescription();

	/**
	 * Native implementation of an inherited or interface method, as are GetName and the
	 * GetListItem accessors below.
	 */
	@Override
	public native String GetPath();

	public native String GetTerrain();

	public native String GetAccess();

	public native String GetDifficulty();

	public native void SetTerrain(String terrain);

	public native void SetAccess(String access);

	public native void SetDifficulty(String difficulty);

	/**
	 * Numeric statistics are doubles passed through unchanged, and their units are set on the
	 * native side.
	 */
	public native double GetDuration();

	public native void SetDuration(double duration);

	public native double GetDistance();

	public native void SetDistance(double dist);

	public native double GetElevationGain();

	public native void SetElevationGain(double elevGain);

	public native double GetElevationDown();

	public native void SetElevationDown(double elevDown);

	public native double GetElevationUp();

	public native void SetElevationUp(double elevUp);

	public native int GetTrails();

	public native void SetTrails(int trailsNumber);

	public native double GetDirtMiles();

	public native void SetDirtMiles(double dirtMiles);

	public native String GetRating();

	public native void SetRating(String rating);

	public native double GetCumulativeElevation();

	public native void SetCumulativeElevation(double elevation);

	/**
	 * Times are Strings here, unlike the double durations, so their format is whatever native code
	 * reads and writes.
	 */
	public native String GetTimeBegin();

	public native void SetTimeBegin(String timeBegin);

	public native String GetTimeEnd();

	public native void SetTimeEnd(String timeEnd);

	public native double GetMovingTime();

	public native void SetMovingTime(double time);

	public native double GetStoppedTime();

	public native void SetStoppedTime(double time);

	public native double GetDecentTime();

	public native void SetDecentTime(double time);

	public native double GetAccentTime();

	public native void SetAccentTime(double time);

	public native double GetMaxDecentSpeed();

	public native void SetMaxDecentSpeed(double speed);

	public native double GetAverageDecentSpeed();

	public native void SetAverageDecentSpeed(double speed);

	public native double GetMaxSpeed();

	public native void SetMaxSpeed(double speed);

	public native double GetAverageSpeed();

	public native void SetAverageSpeed(double speed);

	public native double GetOverallAverageSpeed();

	public native void SetOverallAverageSpeed(double speed);

	public native double GetMaxAccentSpeed();

	public native void SetMaxAccentSpeed(double speed);

	public native double GetDecentDistance();

	public native void SetDecentDistance(double distance);

	public native double GetAverageAccentSpeed();

	public native void SetAverageAccentSpeed(double speed);

	public native double GetAccentDistance();

	public native void SetAccentDistance(double distance);

	public native String GetCountry();

	public native void SetCountry(String country);

	public native String GetState();

	public native void SetState(String state);

	public native String GetRegion();

	public native void SetRegion(String region);

	public native String GetCity();

	public native void SetCity(String city);

	public native String GetTown();

	public native void SetTown(String town);

	public native String GetOwner();

	public native void SetOwner(String owner);

	public native String GetActivity();

	public native void SetActivity(String activity);

	public native String GetPlace();

	public native void SetPlace(String place);

	public native String GetTips();

	public native void SetTips(String tips);

	public native double GetFirstPointLat();

	public native void SetFirstPointLat(double lat);

	public native double GetFirstPointLon();

	public native void SetFirstPointLon(double lon);

	public native int GetMagellanOffroad();

	public native void SetMagellanOffroad(int offroad);

	/**
	 * Key-value entries are deleted, updated and read by int index, while FindValue looks one up
	 * by key.
	 */
	public native void SetKeyValue(String key, String val);

	public native void DeleteAllKeyValues();

	public native void DeleteKeyValue(int indx);

	public native void UpdateKeyValue(int indx, String key, String val);

	public native String GetKey(int indx);

	public native String GetValue(int indx);

	public native String FindValue(String key);

	public native int GetKeyValueCount();

	/**
	 * The index is stored and returned as given, with no range check in Java.
	 */
	public native int GetLastPointIdx();

	public native void SetLastPointIdx(int idx);

	@Override
	public native String GetName();

	/**
	 * The TripItemList contract consists of a count plus per-index UUID, alias, type and ID
	 * lookups.
	 */
	@Override
	public native int GetListItemCount();

	@Override
	public native String GetListItemUUID(int listItemindx);

	@Override
	public native String GetListItemAlias(int listItemindx);

	@Override
	public native String GetListItemType(int listItemindx);

	@Override
	public native int GetListItemUgdsID(int listItemindx);
}
