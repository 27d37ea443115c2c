package com.quanotra.EML.Navigation;

/**
 * Types shared by route calculation (RouteDirector, RouteResult and their listeners). Values of
 * the enums cross into native code by ordinal.
 */
public final class Routing
{
	private Routing() {}

	/**
	 * Which calculation a query refers to: the full calculation or the route registered for
	 * guidance.
	 */
	public static enum CalcType
	{
		CALC_TYPE_FULL,
		CALC_TYPE_REGISTERED
	};

	/**
	 * CALC_ERROR_NOT_SET means the calculation had no error.
	 */
	public static enum CalcError
	{
		CALC_ERROR_NOT_SET,
		CALC_ERROR_PROHIBITED
	};

	/**
	 * Things about a calculated route the user may need to be told.
	 */
	public static enum CalcWarning
	{
		CALC_WARNING_RESTRICTED_INT_DEST,
		CALC_WARNING_RESTRICTED_FINAL_DEST,
		CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS,
		CALC_WARNING_OFF_ROAD_INT_DEST,
		CALC_WARNING_OFF_ROAD_FINAL_DEST,
		CALC_WARNING_PEDESTRIAN_INT_DEST,
		CALC_WARNING_PEDESTRIAN_FINAL_DEST,
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL,
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE,
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY,
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED,
		CALC_WARNING_GUIDANCE_CONTAINS_U_TURN
	};
}
