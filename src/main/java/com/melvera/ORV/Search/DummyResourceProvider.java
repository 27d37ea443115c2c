/*
 * Supplies placeholder resources for the IResourceProvider interface. getIcon is the only method
 * that maps its input to real drawables. All other methods return 0 or an empty string whatever
 * they are given.
 */
package com.melvera.ORV.Search;

import com.melvera.ORV.R;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.List;

public class DummyResourceProvider implements IResourceProvider {

  @Override
  public int getIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType) {
    int iconID = 0;
    // Switching on a null enum value throws NullPointerException before any case is reached.
    switch (searchResultType)
    {
    // POI, POI category and trip results share the same trip icon; trail and waypoint get their
    // own, and every other type gets the small default icon.
    case SEARCH_RESULT_POI:
      iconID = R.drawable.i_trip;
      break;
    case SEARCH_RESULT_POI_CATEGORY:
      iconID = R.drawable.i_trip;
      break;
    case SEARCH_RESULT_TRAIL:
      iconID = R.drawable.i_list_trial;
      break;
    case SEARCH_RESULT_TRIP:
      iconID = R.drawable.i_trip;
      break;
    case SEARCH_RESULT_WAYPOINT:
      iconID = R.drawable.i_waypoint;
      break;
    default:
      iconID = R.drawable.adp_resourceprovider_defaultsmall_icon;
      break;
    }

    return iconID;
  }

  @Override
  public int getSquareIcon(List<Integer> poiTypeIDs) {
    // 0 is not a valid Android resource ID, so this and the other int methods name no drawable or
    // string.
    return 0;
  }

  @Override
  public int getArrivalIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType) {
    return 0;
  }

  @Override
  @Deprecated
  public int getGasLogoDrawableIconId(SearchDataPoint searchDataPoint) {
    return 0;
  }

  @Override
  public int getGasLogoDrawableIconId(String branchName) {
    return 0;
  }

  @Override
  public int getAlertDrawableIconId(AlertDataPoint alertDataPoint) {
    return 0;
  }

  @Override
  public int getTrafficEventStringID(TrafficEvent.EventType trafficEventType) {
    return 0;
  }

  @Override
  public String getTurnInstructionString(GuidanceInstruction instruction) {
    // Text lookups return an empty string, never null.
    return "";
  }

  @Override
  public int getTurnIconIdForInstruction(GuidanceInstruction instruction) {
    return 0;
  }

  @Override
  public String getNoMapDataForCurrentLocationString() {
    return "";
  }

  @Override
  public String getCurrentLocationOffRoadString() {
    return "";
  }

  @Override
  public String getNoGPSForCurrentLocationString() {
    return "";
  }

  @Override
  public String getUnitsSettingKey() {
    return "";
  }

  @Override
  public String getPausedRouteString() {
    return "";
  }
}
