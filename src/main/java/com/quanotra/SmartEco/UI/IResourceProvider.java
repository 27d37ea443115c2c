package com.quanotra.SmartEco.UI;

import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.List;

/**
 * Supplies the application's drawables and strings to the library layer, which has no resources
 * of its own. Icon methods return a drawable resource id, or 0 when there is none.
 */
public interface IResourceProvider
{
	int getIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType);

	int getSquareIcon(List<Integer> poiTypeIDs);

	int getArrivalIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType);

	@Deprecated
	int getGasLogoDrawableIconId(SearchDataPoint searchDataPoint);

	int getGasLogoDrawableIconId(String branchName);

	int getAlertDrawableIconId(AlertDataPoint alertDataPoint);

	int getTrafficEventStringID(TrafficEvent.EventType trafficEventType);

	String getTurnInstructionString(GuidanceInstruction instruction);

	int getTurnIconIdForInstruction(GuidanceInstruction instruction);

	String getNoMapDataForCurrentLocationString();

	String getCurrentLocationOffRoadString();

	String getNoGPSForCurrentLocationString();

	String getUnitsSettingKey();

	String getPausedRouteString();
}
