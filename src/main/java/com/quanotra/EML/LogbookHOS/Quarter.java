/*
 * Plain data holder for one quarter: a start and end CalendarDay plus which of the four quarters
 * it is. Only the private constructor fills it, from a native data pointer.
 */
package com.quanotra.EML.LogbookHOS;

public final class Quarter
{
	public static enum QuarterNumber { FIRST, SECOND, THIRD, FOURTH };

	public CalendarDay mStart;
	public CalendarDay mEnd;
	public QuarterNumber mQuarterNumber;

// java_private
// {
	private Quarter(Void dummyVar, int dataPtr)
	{
		nativeConstructor(dummyVar, dataPtr);
	}
// } java_private
// cxx_priv
// {
	private native void nativeConstructor(Void dummyVar, int dataPtr);
// } cxx_priv

	// JNI
	private static native void initIDs();
	static { initIDs(); }
};
