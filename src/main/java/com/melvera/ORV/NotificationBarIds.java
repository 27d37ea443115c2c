package com.melvera.ORV;

/**
 * An enum containing IDs that can be displayed in the Android notification bar
 */
public enum NotificationBarIds
{
  /**
   * Holds ordinal 0, so GUIDANCE_RUNNING starts at 1. Inserting or reordering constants shifts
   * every later ordinal.
   */
  ID_ZERO, // not used

  /** notification icon for when turn-by-turn navigation is running */
  GUIDANCE_RUNNING,
  /** notification icon for when turn-by-turn nav successfully finished */
  GUIDANCE_FINISHED,
  /** notification icon for when the active route calculation failed */
  ACTIVE_ROUTE_CALC_FAILED,
  /** notification icon for when the active route calc succeeded but has warnings (i.e. not a complete route) */
  ACTIVE_ROUTE_WARNING_OCCURRED,
  /** notification icon for when download of map data is running */
  BUNDLE_DOWNLOAD_RUNNING,
  /** notification icon for when download of map data finished */
  BUNDLE_DOWNLOAD_FINISHED,
  /** notification icon for when download of map data failed */
  BUNDLE_DOWNLOAD_FAILED,
  /** notification icon for when distributing a route */
  DISTRIBUTED_ROUTE,
}
