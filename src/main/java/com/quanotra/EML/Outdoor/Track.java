/*
 * Editable native track that adds setters, segment access, media entries and key-value pairs to
 * TrackInfo's read accessors. All of these live in the native object behind the inherited
 * mNativeID. Media and key-value entries are addressed by int index, and each group has a count
 * getter.
 */
package com.quanotra.EML.Outdoor;

public class Track extends TrackInfo {
	public Track() {
		// False keeps TrackInfo from creating its native object, so the call below makes the only
		// one.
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

	public native String GetDescription();

	public native void SetName(String name);

	public native void SetDescription(String description);

	public native void SetMnemonic(int mnemID);

	public native int GetSegmentCount();

	/**
	 * Writes into a caller-supplied TrackSegment rather than returning a new one.
	 */
	public native boolean GetSegmentData(int index, TrackSegment pSegment);

	public native void SetDateTime(String szDateTime);

	public native void SetVisible(boolean bVisible);

	public native void SetReversed(boolean bReversed);

	public native void SetFavoriteStatus(boolean bIsFavorite);

	public native int GetOffroadCount();

	public native void SetOffroadCount(int nOffroad);

	public native String GetRating();

	public native void SetRating(String szRating);

	public native String GetDifficulty();

	public native void SetDifficulty(String szDifficulty);

	public native String GetTime2Find();

	public native void SetTime2Find(String szTime2Find);

	public native String GetUUID();

	public native void AddMedia(String path, String type, int ptId);

	public native void DeleteAllMedia();

	public native void DeleteMedia(int index);

	public native void UpdateMedia(int index, String path, String type, int ptId);

	public native int GetMediaCount();

	public native String GetMediaType(int indx);

	public native String GetMediaPath(int indx);

	public native int GetMediaPtId(int indx);

	public native void SetKeyValue(String key, String val);

	public native void DeleteAllKeyValues();

	public native void DeleteKeyValue(int indx);

	public native void UpdateKeyValue(int indx, String key, String val);

	public native String GetKey(int indx);

	public native String GetValue(int indx);

	public native String FindValue(String key);

	public native int GetKeyValueCount();

}
