package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted signpost: its lanes, its shields and its text elements (see
 * SignsInfo.getSign). The receiver must release it.
 */
public final class Sign implements ReferenceCountable
{
	/**
	 * One text element of a sign. A plain value holder filled in by native code.
	 */
	public static class Element
	{
		/**
		 * Kinds of element. Values cross into native code by ordinal.
		 */
		public static enum Type
		{
			TYPE_EXIT_NUMBER,
			TYPE_BRANCH,
			TYPE_BRANCH_ROUTE,
			TYPE_TOWARD,
			TYPE_TOWARD_ROUTE
		};

		public Type mType;
		public String mText;
	}

	private Sign(int nativeID) { mNativeID = nativeID; }
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;

	public native short getNumLanes();
	public native short getNumShields();
	/**
	 * index runs from 0 to getNumShields() - 1.
	 */
	public native Shield getShield(short index);
	public native short getNumElements();
	/**
	 * index runs from 0 to getNumElements() - 1.
	 */
	public native Element getElement(short index);

	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	@Override public native void retain();
	@Override public native void release();
	@Override public native void logRefCount();
}
