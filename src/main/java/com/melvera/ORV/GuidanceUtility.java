/*
 * Maps navigation guidance instructions to small or large turn-icon drawables, supplies fallback
 * text for unnamed roads, formats distances for display, and builds route preferences from
 * settings and string resources. The icon lookup checks type, then direction, and indexes a
 * two-entry drawable array with the ordinal of the requested TurnIconGroup. Distance text and unit
 * both come from UnitFormat. Kilometre values of 10 or more are then rounded to whole numbers.
 * getRouteUserPreferences fills a new RouteUserPreferences from SharedPreferences booleans and
 * comma-separated resource strings.
 */
package com.melvera.ORV;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnitFormat;

public final class GuidanceUtility {

	private static final String LOG_TAG = "GuidanceUtility";

	/**
	 * The ordinal of each constant is used as an index into every turnIcons array: SMALL (0) picks
	 * the first drawable and LARGE (1) the second. Adding a constant requires a third entry in
	 * every array, or lookups for it throw ArrayIndexOutOfBoundsException.
	 */
	public static enum TurnIconGroup {
		SMALL, LARGE;
	}

	/**
	 * Each turnIcons array keeps the same layout: the small drawable at index 0 and the big one at
	 * index 1, matching the TurnIconGroup order.
	 */
	static private int[] turnIconsStraight = {
		R.drawable.adp_guidanceutility_straightsmall_icon,
		R.drawable.adp_guidanceutility_straightbig_icon };

	static private int[] turnIconsCircleleft = {
		R.drawable.adp_guidanceutility_circleleftsmall_icon,
		R.drawable.adp_guidanceutility_circleleftbig_icon };

	static private int[] turnIconsCircleright = {
		R.drawable.adp_guidanceutility_circlerightsmall_icon,
		R.drawable.adp_guidanceutility_circlerightbig_icon };

	static private int[] turnIconsExitleft = {
		R.drawable.adp_guidanceutility_exitleftsmall_icon,
		R.drawable.adp_guidanceutility_exitleftbig_icon };

	static private int[] turnIconsExitoffrdleft = {
		R.drawable.adp_guidanceutility_exittoforwardleftsmall_icon,
		R.drawable.adp_guidanceutility_exittoforwardleftbig_icon };

	static private int[] turnIconsExitoffrdright = {
		R.drawable.adp_guidanceutility_exittoforwardrightsmall_icon,
		R.drawable.adp_guidanceutility_exittoforwardrightbig_icon };

	static private int[] turnIconsExitright = {
		R.drawable.adp_guidanceutility_exitrightsmall_icon,
		R.drawable.adp_guidanceutility_exitrightbig_icon };

	/**
	 * The destination and waypoint arrays all hold the same circle-center drawables. Their left,
	 * right and center variants therefore look the same, and direction only decides whether a
	 * matching branch is found at all.
	 */
	static private int[] turnIconsFinaldestination = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsFinaldestinationleft = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsFinaldestinationright = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsHardleft = {
		R.drawable.adp_guidanceutility_hardleftsmall_icon,
		R.drawable.adp_guidanceutility_hardleftbig_icon };

	static private int[] turnIconsHardright = {
		R.drawable.adp_guidanceutility_hardrightsmall_icon,
		R.drawable.adp_guidanceutility_hardrightbig_icon };

	static private int[] turnIconsIntermediatedestination = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsIntermediatedestinationleft = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsIntermediatedestinationright = {
		R.drawable.adp_guidanceutility_circlecentersmall_icon,
		R.drawable.adp_guidanceutility_circlecenterbig_icon };

	static private int[] turnIconsLeftturn = {
		R.drawable.adp_guidanceutility_leftturnsmall_icon,
		R.drawable.adp_guidanceutility_leftturnbig_icon };

	static private int[] turnIconsMergeleft = {
		R.drawable.adp_guidanceutility_mergeleftsmall_icon,
		R.drawable.adp_guidanceutility_mergeleftbig_icon };

	static private int[] turnIconsMergeright = {
		R.drawable.adp_guidanceutility_mergerightsmall_icon,
		R.drawable.adp_guidanceutility_mergerightbig_icon };

	static private int[] turnIconsProceedrd = {
		R.drawable.adp_guidanceutility_proceedroadsmall_icon,
		R.drawable.adp_guidanceutility_proceedroadbig_icon };

	static private int[] turnIconsRightturn = {
		R.drawable.adp_guidanceutility_rightturnsmall_icon,
		R.drawable.adp_guidanceutility_rightturnbig_icon };

	static private int[] turnIconsUturnleft = {
		R.drawable.adp_guidanceutility_uturnleftsmall_icon,
		R.drawable.adp_guidanceutility_uturnleftbig_icon };

	static private int[] turnIconsUturnright = {
		R.drawable.adp_guidanceutility_uturnrightsmall_icon,
		R.drawable.adp_guidanceutility_uturnrightbig_icon };

	static private int[] turnIconsVeerleft = {
		R.drawable.adp_guidanceutility_veerleftsmall_icon,
		R.drawable.adp_guidanceutility_veerleftbig_icon };

	static private int[] turnIconsVeerright = {
		R.drawable.adp_guidanceutility_veerrightsmall_icon,
		R.drawable.adp_guidanceutility_veerrightbig_icon };

	/**
	 * Takes the type and direction from the instruction and delegates to the overload below, so
	 * instruction must be non-null.
	 */
	public static int getInstructionTurnIcon(GuidanceInstruction instruction,
		TurnIconGroup turnIconGroup)
	{
		GuidanceInstruction.Type instructionType = instruction.getType();
		GuidanceInstruction.Direction instructionDirection =
			instruction.getDirection();

		return getInstructionTurnIcon(instructionType, instructionDirection,
			turnIconGroup);
	}

	/**
	 * Walks an if-else chain on type, then on direction. If no branch assigns an icon, the
	 * launcher icon is returned. For example, TYPE_TURN with DIRECTION_CENTER matches neither
	 * inner check, so the launcher icon is returned. iconGroup is only dereferenced inside a
	 * matching branch.
	 */
	public static int getInstructionTurnIcon(GuidanceInstruction.Type instructionType,
		GuidanceInstruction.Direction instructionDirection, TurnIconGroup iconGroup)
	{
		// Fallback returned for unmatched types and for directional types with an unexpected
		// direction.
		int turnIcon = R.drawable.adp_global_launcher_icon;
		if (instructionType == GuidanceInstruction.Type.TYPE_STRAIGHT) {
			// Straight ignores direction entirely.
			turnIcon = turnIconsStraight[iconGroup.ordinal()];
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_SLIGHT_TURN) {
			// Slight turns use the veer icons. Any direction other than left or right falls
			// through to the fallback.
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsVeerleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsVeerright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_TURN) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsLeftturn[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsRightturn[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_HARD_TURN) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsHardleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsHardright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_U_TURN) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsUturnleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsUturnright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_MERGE) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsMergeleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsMergeright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_EXIT) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsExitleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsExitright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_ROUNDABOUT) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsCircleleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsCircleright[iconGroup.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_PROCEED_TO_ROAD) {
			// Proceed-to-road ignores direction, like straight.
			turnIcon = turnIconsProceedrd[iconGroup.ordinal()];
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_EXIT_TO_OFFROAD) {
			// Any direction other than right, including center, gets the left off-road exit icon,
			// so this type never falls back to the launcher icon.
			turnIcon = instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT ? turnIconsExitoffrdleft[iconGroup
				.ordinal()]
				: instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT ? turnIconsExitoffrdright[iconGroup
				.ordinal()]
				: turnIconsExitoffrdleft[iconGroup.ordinal()];
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_WAYPOINT) {
			// Waypoints and destinations also accept DIRECTION_CENTER, which the turn-style types
			// above do not.
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsIntermediatedestinationleft[iconGroup
					.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsIntermediatedestinationright[iconGroup
					.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_CENTER) {
				turnIcon = turnIconsIntermediatedestination[iconGroup
					.ordinal()];
			}
		}
		else if (instructionType == GuidanceInstruction.Type.TYPE_DESTINATION) {
			if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_LEFT) {
				turnIcon = turnIconsFinaldestinationleft[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_RIGHT) {
				turnIcon = turnIconsFinaldestinationright[iconGroup.ordinal()];
			}
			else if (instructionDirection == GuidanceInstruction.Direction.DIRECTION_CENTER) {
				turnIcon = turnIconsFinaldestination[iconGroup.ordinal()];
			}
		}

		return turnIcon;
	}

	/**
	 * Replaces an empty instruction name with the localized unnamed-road text. isEmpty is called
	 * directly, so the instruction's string must be non-null here.
	 */
	public static String getInstructionString(Context context,
			GuidanceInstruction instruction) {
		String instructionName = instruction.getInstructionString();

		if (instructionName.isEmpty()) {
			instructionName = context
					.getString(R.string.ID_NAVIGATION_UNNAMED_ROAD);
		}

		return instructionName;
	}

	/**
	 * Treats both null and empty as unnamed, returning the localized unnamed-road text.
	 */
	public static String getInstructionString(Context context,
			String instructionName) {
		if (instructionName == null || instructionName.isEmpty()) {
			instructionName = context
					.getString(R.string.ID_NAVIGATION_UNNAMED_ROAD);
		}

		return instructionName;
	}

	/**
	 * Gets the value text and unit separately from UnitFormat. If the unit is "km" and the value
	 * parses to 10 or more, it is rounded half-up to an integer. For example, "12.5" km gives
	 * "13", while "9.8" km stays "9.8".
	 */
	public static String getDistanceText(long distance) {
		String retVal = UnitFormat.stringForDistanceValue(distance);
		String unit = UnitFormat.stringForDistanceUnit(distance);

		// round distance at 10km and above
		try {
			// Float.valueOf only accepts a dot as decimal separator. Text with a decimal comma or
			// grouping throws, is caught, and is returned unchanged.
			final float d = Float.valueOf(retVal);
			// The unit is compared with the literal "km", so any other unit text, such as miles or
			// a differently spelled kilometre label, is never rounded.
			if (unit.equals("km") && d >= 10.) {
				retVal = String.valueOf(Math.round(d));
			}
		}
		catch (final NumberFormatException e) {
			// keep the value text as is
		}

		return retVal;
	}

	/**
	 * Same rounding rules as the long overload. Changes to one should be mirrored in the other.
	 */
	public static String getDistanceText(float distance) {
		String retVal = UnitFormat.stringForDistanceValue(distance);
		String unit = UnitFormat.stringForDistanceUnit(distance);

		// round distance at 10km and above
		try {
			final float d = Float.valueOf(retVal);
			if (unit.equals("km") && d >= 10.) {
				retVal = String.valueOf(Math.round(d));
			}
		}
		catch (final NumberFormatException e) {
			// keep the value text as is
		}
		return retVal;
	}

	/**
	 * Delegates to UnitFormat. Callers pair it with getDistanceText for the same distance so value
	 * and unit agree.
	 */
	public static String getDistanceUnit(long distance) {
		return UnitFormat.stringForDistanceUnit(distance);
	}

	public static String getDistanceUnit(float distance) {
		return UnitFormat.stringForDistanceUnit(distance);
	}

	/**
	 * Builds a new preference object on each call. Landmark POIs receive negated brand IDs first,
	 * then type ordinals. For example, a brand entry "42" is stored as -42, while a type is stored
	 * as its enum ordinal.
	 */
	public static RouteUserPreferences getRouteUserPreferences(
			SharedPreferences settings, Context context) {
		final RouteUserPreferences newPrefs = new RouteUserPreferences();
		final Resources res = context.getResources();

		// Add landmark guidance brands to preferences
		int id = res.getIdentifier("ID_LANDMARK_GUIDANCE_POI_BRANDS", "string",
				context.getPackageName());
		// getIdentifier returns 0 when no string of that name exists, so the brand list is
		// optional. The types list below is referenced through R and must exist.
		if (id != 0) {
			// The split does not trim, so an entry like " 42" fails Integer.valueOf and is
			// skipped. An empty string yields one "" entry, which is also skipped.
			final String[] brands = context.getString(id).split(",");
			for (final String brand : brands) {
				// Entries that are not valid decimal integers are skipped
				Integer brandValue;
				try {
					brandValue = Integer.valueOf(brand);
				}
				catch (final NumberFormatException e) {
					brandValue = null;
				}
				if (brandValue != null) {
					// Brands are stored negated
					newPrefs.mLandmarkPOIs.add(-brandValue);
				}
			}
		}

		// Add landmark guidance types to preferences
		final String[] types = context.getString(
				R.string.ID_LANDMARK_GUIDANCE_POI_TYPES).split(",");
		// Each name must match a LandmarkGuidancePOIType constant exactly, including case and
		// spacing. Otherwise valueOf throws IllegalArgumentException, which is logged and skipped.
		// The stored value is the ordinal, so reordering that enum changes what is stored.
		for (final String type : types) {
			try {
				newPrefs.mLandmarkPOIs
						.add(RouteUserPreferences.LandmarkGuidancePOIType
								.valueOf(type).ordinal());
				Logger.d(LOG_TAG, "Added landmark guidance type " + type);
			}
			catch (final IllegalArgumentException e) {
				Logger.e(LOG_TAG, "Illegal landmark guidance type " + type);
			}
		}

		// Allow ferry roads with a warning
		newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_FERRY.ordinal()] = RouteUserPreferences.PrefType.PREF_TYPE_ALLOW_WARN;

		// Avoid toll roads
		newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_TOLL.ordinal()] = settings
				.getBoolean(res.getString(R.string.PREF_KEY_MINIMIZE_TOLLROADS), false) ? RouteUserPreferences.PrefType.PREF_TYPE_TRY_AVOID
				: RouteUserPreferences.PrefType.PREF_TYPE_ALLOW;

		// Avoid unsealed roads
		newPrefs.mRoadTypePrefs[RouteUserPreferences.RoadType.ROAD_TYPE_UNSEALED.ordinal()] = settings
				.getBoolean(res.getString(R.string.PREF_KEY_MINIMIZE_UNSEALED), true) ? RouteUserPreferences.PrefType.PREF_TYPE_TRY_AVOID
				: RouteUserPreferences.PrefType.PREF_TYPE_ALLOW;

		// Minimize U-turns
		newPrefs.mAvoidUTurns = settings.getBoolean(
				res.getString(R.string.PREF_KEY_MINIMIZE_UTURNS), false);

		// The preset is fixed regardless of settings. In the road-type lines above, an unset
		// unsealed key defaults to true (try to avoid), while toll and U-turn keys default to
		// false (allowed).
		newPrefs.mPreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;

		return newPrefs;
	}

}
