/*
 * Turns local data point lists into map icons and keeps the map controller showing the latest set.
 * onChanged handles both content and distance updates: it picks an icon type for each point,
 * retains each point it wraps, and posts the list to mHandler. update then compares that list with
 * mAddedIcons, the icons already on the map together with the ids the controller gave them. It
 * removes stale icons and adds new ones inside one icon transaction. Each entry in mAddedIcons
 * owns one reference to its data point, which is released when the icon is removed or in close; a
 * visibility change runs update with an empty list.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.os.Handler;
import android.util.Pair;

import com.melvera.ORV.PoiMapVisibilityProvider;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * MapViewIconProvider is responsible for displaying POI, Alerts and Events on
 * the MapView.  It receives local data point updates, sets up icons with the
 * appropriate icon type, then passes them along to the MapController for display.
 */
public class MapViewIconProvider implements LocalDataPointManager.LocalDataPointListener,
    Closeable {

    private static final String TAG = "MapViewIconProvider";

    private final MapController mMapController;
    private final PoiMapVisibilityProvider mPoiMapVisibilityProvider;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed this provider;
     * every update posted from onChanged runs there, one at a time.
     */
    private final Handler mHandler = new Handler();
    private final DataPointVisibilityProvider.OnChangeListener mVisibilityListener;

    /**
     * Pairs of controller icon id and icon currently on the map; the id is what removeIcon needs,
     * and each icon holds one retained data point reference.
     */
    private final ArrayList<Pair<Integer, MapIcon>> mAddedIcons
            = new ArrayList<>();

    public MapViewIconProvider(MapController mapController,
                               PoiMapVisibilityProvider poiMapVisibilityProvider) {
        mMapController = mapController;
        mPoiMapVisibilityProvider = poiMapVisibilityProvider;
        // An empty list matches none of the shown icons, so a visibility change removes every icon
        // from the map and releases their references until the next list reaches update.
        mVisibilityListener = new DataPointVisibilityProvider.OnChangeListener() {
            @Override
            public void onDataPointVisibilityChange() {
                update(new ArrayList<MapIcon>());
            }
        };
        mPoiMapVisibilityProvider.addChangeListener(mVisibilityListener);
    }

    /**
     * Takes over the references held by mapIcons: icons already shown are released and dropped
     * here, and the rest are added and kept.
     */
    private void update(ArrayList<MapIcon> mapIcons) {
        // Remove icons which are no longer visible from the controller
        ArrayList<Pair<Integer, MapIcon>> toDelete
                = new ArrayList<>();
        // Only reads mAddedIcons; removals are collected in toDelete and applied later so this
        // iteration is not disturbed.
        for(Iterator<Pair<Integer, MapIcon>> i = mAddedIcons.iterator(); i.hasNext();) {
            Pair<Integer, MapIcon> iter = i.next();
            // indexOf uses MapIcon equality, so an incoming icon equal to one already shown counts
            // as the same icon and keeps the existing controller id.
            int index = mapIcons.indexOf(iter.second);
            if(index < 0) {
                toDelete.add(iter);
            } else {
                ((ReferenceCountable)mapIcons.get(index).getObject()).release();
                // Dropping the matched icon leaves mapIcons holding only icons not yet on the map;
                // its reference was released just before, so the one owned by mAddedIcons remains.
                mapIcons.remove(index);
            }
        }

        // With nothing to add or remove, the controller transaction is skipped entirely.
        if(!mapIcons.isEmpty() || !toDelete.isEmpty()) {
            mMapController.beginIconTransaction();
            try {
                if(!toDelete.isEmpty()) {
                    // Remove the icons from the controller and release their data points
                    for(Iterator<Pair<Integer, MapIcon>> i = toDelete.iterator(); i.hasNext();) {
                        Pair<Integer, MapIcon> iter = i.next();

                        mMapController.removeIcon(iter.first);
                        mAddedIcons.remove(iter);
                        ((ReferenceCountable) iter.second.getObject()).release();
                    }
                }

                if(!mapIcons.isEmpty()) {
                    for(MapIcon mapIcon : mapIcons) {
                        // Associate the icon id returned by the controller in order to allow removing
                        // them afterwards
                        mAddedIcons.add(new Pair<>(mMapController.addIcon(mapIcon), mapIcon));
                    }
                }
            } finally {
                // In finally so the transaction is closed even if adding or removing an icon
                // throws.
                mMapController.endIconTransaction();
            }
        }
    }

    /**
     * Runs on the caller's thread and only builds the icon list, leaving mAddedIcons and the
     * controller to the handler thread.
     */
    @Override
    public void onChanged(LocalDataPointManager.LocalDataPointList list) {
        final ArrayList<MapIcon> mapIcons = new ArrayList<>();
        for(LocalDataPointManager.LocalDataPoint localDataPoint : list) {
            MapIconTypeInfo mapIconType = null;
            switch (localDataPoint.getDataPointType()) {
                case TRAFFIC: {
                    AlertDataPoint alertDataPoint = (AlertDataPoint) localDataPoint;
                    // Converts by ordinal, taking the constant at the same position in
                    // TrafficEvent.EventType, so the two enums must keep the same order; the same
                    // holds for the safety alert and POI conversions below.
                    mapIconType = new MapIconTypeInfo(TrafficEvent.EventType.values()[alertDataPoint.getTrafficEvent()
                            .getEventType().ordinal()]);
                    break;
                }
                case SAFETY_ALERT: {
                    AlertDataPoint alertDataPoint = (AlertDataPoint) localDataPoint;
                    mapIconType = new MapIconTypeInfo(SafetyAlert.Type.values()[alertDataPoint.getSafetyAlert().mType
                            .ordinal()]);
                    break;
                }
                case YELP:
                case FOURSQUARE:
                case MENUMANIA:
                case GASBUDDY:
                case AGGREGATED_SEARCH: {
                    SearchDataPoint searchResult = (SearchDataPoint) localDataPoint;
                    // Hidden search results get no icon type, so they are neither retained nor
                    // listed, and any icon already shown for them is removed by the posted update.
                    if (mPoiMapVisibilityProvider.isDataPointVisible(searchResult)) {
                        POIIconType iconType = mPoiMapVisibilityProvider.getPoiIconType(searchResult);
                        mapIconType = new MapIconTypeInfo(POIIconType.values()[iconType.ordinal()]);
                    }
                    break;
                }
                default:
                    Logger.e(TAG, "Unhandled LocalDataPoint icon type");
                    assert false;
                    break;
            }
            if(mapIconType != null) {
                // The reference taken here belongs to the new MapIcon; update either releases it
                // for a duplicate or keeps it in mAddedIcons.
                localDataPoint.retain();
                mapIcons.add(new MapIcon(localDataPoint.getPosition(), mapIconType, -1, -1, null, localDataPoint));
            }
        }

        // The final list is handed whole to the posted task, which becomes its only user.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                update(mapIcons);
            }
        });
    }

    @Override
    public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList list) {
        // Distance changes take the full rebuild path, so each one also retains every listed data
        // point and lets update release the duplicates.
        onChanged(list);
    }

    @Override
    public void close() {
        // Stops listening for visibility changes and releases the one reference held for each
        // displayed icon.
        mPoiMapVisibilityProvider.removeChangeListener(mVisibilityListener);
        for(Pair<Integer, MapIcon> iter : mAddedIcons) {
            ((ReferenceCountable) iter.second.getObject()).release();
        }
        // Clearing after releasing means a second close releases nothing again.
        mAddedIcons.clear();
    }
}
