package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.Location;

/**
 * Reference-counted wrapper with a private constructor, so Java callers only receive instances.
 * finalize calls checkRelease, while retain and release stay with the caller.
 */
public final class GuidanceInstruction implements ReferenceCountable
{
	/**
	 * Blank lines group the constants, and TYPE_TRAIL_ROUTE_MANEUVER comes last. Inserting
	 * constants changes the later ordinal() values.
	 */
	public static enum Type
	{
		TYPE_STRAIGHT,
		TYPE_SLIGHT_TURN,
		TYPE_TURN,
		TYPE_HARD_TURN,
		TYPE_U_TURN,

		TYPE_MERGE,
		TYPE_EXIT,
		TYPE_ROUNDABOUT,
		TYPE_PROCEED_TO_ROAD,
		TYPE_EXIT_TO_OFFROAD,
		TYPE_WAYPOINT,
		TYPE_DESTINATION,

		// Pretrip trailways maneuver
		TYPE_TRAIL_ROUTE_MANEUVER
	};

	public static enum Direction
	{
		DIRECTION_LEFT,
		DIRECTION_RIGHT,
		DIRECTION_CENTER
	};

	/**
	 * Drawing options passed to drawTurnPictorial and drawVisualLaneGuidance. Unlike the other
	 * wrappers here, it has no native handle or finalize, and only its public constructor.
	 */
	public static final class IconTheme
	{
	// java_public
	// {
		public IconTheme()
		{
			nativeConstructor();
		}
	// } java_public

	// cxx_priv
	// {
		private native void nativeConstructor();
	// } cxx_priv

		// JNI
		private static native void initIDs();
		static { initIDs(); }
	
		/**
		 * The colours are held as long values in public fields.
		 */
		public long						mBgColour;				///< Background colour of the icon
		public long						mArrowColour;			///< Arrow colour of the icon.
		public long						mRoadHighlightColour;	///< Road highlight colour in the icon.
		public long						mRoadBgColour;			///< Road background colour in the icon.
		public long						mOutlineColour;			///< Outline colour in highlight bars
		public boolean					mCardinalOnly;			///< Only render cardinal turns, where the arrow is at exactly 0, -90, 90 or 180 degrees.
		public boolean					mPremultiplyAlpha;
	};

	// properties
	// {
		public native Type getType();
		public native Direction getDirection();
		public native boolean isAvoidable();
		public native Location getDestination();
		public native String getInstructionString();
		public native String getPrefix();
		public native String getPostfix();
		public native GeographicCoord getLatLong();
		public native boolean isMajorManeuver();
		public native boolean hasTurnPictorial();
		public native boolean hasVisualLaneGuidance();
	// } properties
	// methods
	// {
		public native boolean isSameAs(GuidanceInstruction other);
		/**
		 * Both draw methods report through their boolean result. hasTurnPictorial and
		 * hasVisualLaneGuidance are separate queries.
		 */
		public native boolean drawTurnPictorial(BitmapSurface canvas, IconTheme theme);
		public native boolean drawVisualLaneGuidance(BitmapSurface canvas, IconTheme theme);
	// } methods
	// JNI
	private static native void initIDs();
	static { initIDs(); }
	// JNI - ReferenceCountable
	private native void checkRelease();
	private GuidanceInstruction(int nativeID) { mNativeID = nativeID; }
	/**
	 * checkRelease runs before mNativeID is cleared to 0.
	 */
	@Override protected void finalize() { checkRelease(); mNativeID = 0; }
	private int mNativeID;
	@Override public native void retain();
	/**
	 * Pairs with retain.
	 */
	@Override public native void release();
	@Override public native void logRefCount();
};
