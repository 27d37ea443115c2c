package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.mutable.MutableFloat;

import java.util.List;

/**
 * Open class with a protected constructor, so a subclass can wrap a native viewport. The pointer
 * field is final; no Java code changes it, including destroy().
 */
public class MapViewport 
{
    private final int mNativeID;

    static {
        // Runs initIDs once at class load, before any native method here.
        initIDs();
    }

    protected MapViewport( int nNativePtr ) {
        mNativeID = nNativePtr;
    }

    private static native void initIDs();

    /**
     * Values accepted by setWeatherOverlay.
     */
    public enum WeatherOverlay {
        WeatherOverlay_NONE,
        WeatherOverlay_TEMPERATURE,
        WeatherOverlay_PRECIPITATION,
        WeatherOverlay_SEVERE
    }

    /**
     * Defines types of location indicator to be shown (if any)
     */
    public enum LocationIndicatorSource {
        /**
         * Passed to updateLocationIndicator together with a LocationIndicatorType.
         */
        LocationIndicatorSource_NONE,  ///< do not show
        LocationIndicatorSource_FREE,  ///< show at unused GPS position while not navigation
        LocationIndicatorSource_NAVIGATION, ///< show at current GPS position during navigation
        LocationIndicatorSource_SIMULATION  ///< show at simulated GPS position in simulation mode
    }

    public enum LocationIndicatorType {
        LocationIndicatorType_NONE,       ///< do not show
        LocationIndicatorType_PEDESTRIAN, ///< show for pedestrian navigation
        LocationIndicatorType_VEHICLE     ///< show for vehicle navigation
    }

    public native void setTheme(Theme theme);

    public native void destroy();

    /**
     * Call resize and then update before convertWorldToScreen. Its contract requires both before
     * it returns usable screen coordinates.
     */
    public native void resize(int width_used, int height_used );

    public native void update(float fDeltaTime);

    /**
     * Read the rasterized map as an ARGB byte array.
     *
     * @return pixel array
     */
    public native byte[] GetBitmapData();

    /**
     * Render map to bitmap.
     *
     * @param pSurf [in, out] output bitmap
     * @return false if failed
     */
    public native boolean GetBitmap( BitmapSurface pSurf );
    /**
     *
     * @return bitmap dimension
     */
    public native int GetBitmapDimension();
    /**
     *Render map to currently active framebuffer.
     */
    public native void render();


    /**
     * Gets current viewport coordinates
     * @return position
     */
    public native  GeographicCoord getPosition();
    public native boolean setPosition(GeographicCoord coord, boolean animate );
    public native boolean setPositionForScreenCoord(GeographicCoord coord, float screenX, float screenY, boolean animate);
    public native float getHeading();
    /**
     * Sets viewport heading
     * @param heading [in] heading [0.0,360.0]
     * @return false if failed
     */
    public native boolean setHeading(float heading);
    /**
     * Changes map view bearing by relative value.
     * @param delta [in] bearing change [-180.0,180.0]
     * @return false if failed
     */
    public native boolean manipulateHeading(float delta);
    /**
     * Returns size of active map
     * @return map size
     */
    public native float getMapSize();
    /**
     * Defines new map size
     * @param geoMapSize [in] map size
     * @return false if failed
     */
    public native boolean setMapSize(float geoMapSize);
    /**
     * Calculates current MapScale (based on current zoom level)
     * @return current MapScale (1:x)
     */
    public native int getMapScale();
    /**
     * Calculates current MinScale
     * @return current MinScale (1:x)
     */
    public native int getMinScale();

    /**
     * Calculates current MaxScale
     * @return current MaxScale (1:x)
     */
    public native int getMaxScale();

    /**
     * Changes map scale by a relative factor
     *
     * Use this call on multi-touch gestures
     *
     *
     * @param factor [in] zoom factor
     * @param xFrac [in] focal point for zoom [0.0,1.0]
     * @param yFrac [in] focal point for zoom [0.0,1.0]
     */
    public native boolean manipulateMapScale(float factor, float xFrac, float yFrac);

    /**
     * Changes map scale by a relative factor
     *
     * Use this call on scroll wheel events
     *
     * @param factor [in] zoom factor
     */
    public native boolean manipulateMapScale(float factor);
    /**
     * Starts drag operation
     * @param xFrac [in] relative X position [0.0,1.0]
     * @param yFrac [in] relative Y position [0.0,1.0]
     */
    public native void startDragManipulation(float xFrac, float yFrac);
    /**
     * Controls the drag operation
     * @param xFrac [in] relative X position [0.0,1.0]
     * @param yFrac [in] relative Y position [0.0,1.0]
     * @return false if failed.
     */
    public native boolean manipulateDrag(float xFrac, float yFrac);
    /**
     * Stops drag operation
     */
    public native void finishDragManipulation();
    /**
     * Transforms absolute screen coordinates to world coordinates
     * @param screenX [in] absolute horizontal screen coordinate
     * @param screenY [in] absolute vertical screen coordinate
     * @return corresponding geographic world coordinate
     */
    public native  GeographicCoord convertScreenToWorld(float screenX, float screenY);
    /**
     * Transforms world coordinates to screen coordinates
     * @param coord [in] world coordinate
     * @param v_nScreenX [in,out] screen coordinate
     * @param nScreenY [in,out] screen coordinate
     *
     * Viewport have to be resized first and \ref update() be called.
     */
    public native void  convertWorldToScreen(GeographicCoord coord, MutableFloat v_nScreenX, MutableFloat nScreenY);

    /**
     * Changes center of the viewport for screen coordinates
     * @param fRelXOffset [in] horizontal screen coordinate [0.0,1.0]
     * @param fRelYOffset [in] vertical screen coordinate [0.0,1.0]
     * @param bSmooth [in] on: smooth transition, off: instantly
     */
    public native void setAnchorPosition(float fRelXOffset, float fRelYOffset, boolean bSmooth );
    /**
     * Retrieves current center of the viewport for screen coordinates
     * @param fRelX [out] horizontal screen coordinate [0.0,1.0]
     * @param fRelY [out] vertical screen coordinate [0.0,1.0]
     */
    public native void getAnchorPosition(MutableFloat fRelX, MutableFloat fRelY);
    public native void forceRedraw();
    public native boolean needRedraw();
    public native boolean freezeLocationSmoothing();

    /**
     * Sets the world rect that should be visible on screen
     *
     * @param rect [in] world rect
     * @param bAnimated true: animation, false: jump
     */
    public native void      setVisibleWorldRect(GeographicRect rect, float fFactor, boolean bAnimated);

    /**
     * Gets the current position as world rect
     *
     * @return world rect
     */
    public native GeographicRect getVisibleWorldRect();

    public native boolean set3DMode(boolean enable);
    public native boolean   get3DMode();

    /**
     * Sets POI Icon visibility
     *
     * @param iconType
     * @param bVisible
     */
    public native void setPOIIconVisibility(POIIconType iconType, boolean bVisible);

    public native void setWeatherOverlay(WeatherOverlay weather);

    public native SearchResultList getNearbyPOIList(int xScreen, int yScreen);

    public native void setTrailsTracksVisibility(boolean showTrails, boolean showTracks, boolean showTrips);
    public native void addTripsUserData(SearchResultList searchResultList, boolean highlightSelected,
                                        boolean highlightStartStopOnly, boolean showTrackWhenStartStopOnly,
                                        String userDataDescription);
    public native void addHighlightPointUserData(GeographicCoord coord, String pOsKeyword, int nZindex);
    public native void addHighlightPointUserData( GeographicCoord coord, int nMnemonicID, boolean dopaintMarker, int nZindex );

    /**
     * Convenience overload: same as the native overload with dopaintMarker set to false.
     */
    public void addHighlightPointUserData( GeographicCoord coord, int nMnemonicID, int nZindex )
    {
        this.addHighlightPointUserData( coord, nMnemonicID, false, nZindex);
    }

    public native void addUgdsPointUserData(int pointIndex, int nZindex);
    public native void removeUgdsPointUserData(int pointIndex);
    public native void addUgdsTrackPreviewUserData(int trackIndex, int previewMode, int partIdx, boolean bSelect, boolean bHighlightStartStop);
    public native void addUgdsTripPreviewUserData(int tripIndex, int previewMode, int partIdx, boolean bSelect, boolean bHighlightStartStop);
    public native void excludeUgdsTrip(int tripIndex);
    public native void reverseUgdsTrip(int tripIndex);
    /**
     * Two forms, as with addHighlightPointUserData: by keyword, or by mnemonic ID with an explicit
     * marker flag.
     */
    public native void addSearchResultUserData(GeographicCoord coord, String keyword, int nZindex);
    public native void addSearchResultUserData(GeographicCoord coord, int nMnemonicID, boolean dopaintMarker, int nZindex );
    public native void addPosToDestUserData(GeographicCoord coord, String keyword);
    public native void addTrackUserData(List<GeographicCoord> geoArray, String trackID);
    public native short addSpecialTrackUserData(List<GeographicCoord> geoArray, String trackID);
    public native void addStartStopPointsOfTrack(int markerID, boolean bSelectPointToo);
    public native void showTrailOverviewUserData();
    public native void hideTrailOverviewUserData();
    public native void highlightTrip(int tripIndex);
    public native void addConnectionPointUserData(GeographicCoord coord, String pOsKeyword);
    public native void clearSearchResultUserData();
    public native void clearSpecialTrackUserData(int trackID);
    public native void clearSpecialTrackUserData();
    public native void clearPreviewUserData();
    public native void addTripUserData(SearchResult searchResult, boolean highlightSelected, boolean highlightStartStopOnly, boolean showTrackWhenStartStopOnly, String userDataDescription);
    public native void addGpsMmPointsUserData();
    public native void removeGpsMmPointsUserData();
    public native void removePointUserData(GeographicCoord coord);

    public native List<String> inspectTrailDB(int xScreen, int yScreen, int maxCount, boolean bSelectPointToo);
    public native int[] inspectUgdsIcons(int xScreen, int yScreen, int maxCount);
    public native int[] inspectUgdsTracks(int xScreen, int yScreen, int maxCount);

    /**
     * Adds a destination to the world
     *
     * @param destList List with destinations
     */
    public native void setDestinations(List<Location> destList);

    /**
     * Map will show location indicator at current location
     *
     * @param type Defines whether vehicle or pedestrian symbol
     * @param source giving visibility and source of position
     * @param coord provider's interpolated GPS position
     * @param fSpeedMS provider's interpolated GPS speed
     */
    public native void updateLocationIndicator(LocationIndicatorType type, LocationIndicatorSource source,
                                               GeographicCoord coord, float fSpeedMS);

    public native int addRoute(RouteResult route, ActiveGuidanceManager routeDirector, boolean bAlternative, int iconIdFirstRouteVehicle, boolean bInvertStart, boolean bInvertDest);
    public native void removeRoute(int nRouteID);
    /**
     * The icon kind is chosen at compile time by the static type of the second argument. A bare
     * null there does not compile, because four overloads take a reference type.
     */
    public native int addSpecialIcon(GeographicCoord position, int iconType, int nZindex);
    public native int addSpecialIcon(GeographicCoord position, POIIconType poiIcon, int nZindex);
    public native int addSpecialIcon(GeographicCoord position, LocationIconType locationIcon, int nZindex);
    public native int addSpecialIcon(GeographicCoord position, TrafficEvent.EventType trafficIcon, int nZindex);
    public native int addSpecialIcon(GeographicCoord position, SafetyAlert.Type cameraIcon, int nZindex);
    public native int addReminderIcon(GeographicCoord position, int nAlertIndex);
    public native void removeSpecialIcon(int nIconID);
    public native void setShowSafetyAlerts(boolean bValue);
    public native void setShowTrafficIcons(boolean bValue);
    public native void setShowTrafficLineData(boolean bValue);
    public native void addRule2ChangePointMnemonic(int nID, int nMnemonicID);

    public native void setShadedReliefMode(int rsReliefMode);
}
