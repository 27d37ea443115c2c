/*
 * Renders small map previews into Android bitmaps through one offscreen engine viewport, which the
 * constructor builds and every call reuses. Most preview methods first clear the viewport's
 * preview user data. They then add the objects to show: a track, a route's tracks and waypoints, a
 * trip, search results or one highlighted point. getBitmap then fits the view to the rectangle,
 * renders, and copies the pixel bytes into an RGB_565 bitmap. When the scale factor is above 1,
 * the viewport renders at that multiple and the result is shrunk to the interface size. All calls
 * must come from the creating thread, and close releases the viewport.
 */
package com.melvera.ORV.Util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.R;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MapPreview {
	
	/**
	 * Offscreen viewport shared by every preview call. It stays null if creation threw a
	 * NullPointerException and becomes null after close; with no viewport the preview methods
	 * return null.
	 */
	private MapViewport   mViewport;
	
	/**
	 * Size of the bitmaps handed back to callers.
	 */
	private int           mWidthPix, mHeightPix;
	
	/**
	 * Size the viewport actually renders at: the interface size times mMapToPreviewScale when that
	 * is above 1, otherwise the interface size itself.
	 */
	private int           mWidthPixGet, mHeightPixGet;
	
	private int           mMapToPreviewScale;
	
	/**
	 * Region names whose thumbnail forming has been requested but whose bitmap has not yet been
	 * produced. It is created lazily by getRasterBitmapSynchronously and dropped by
	 * clearSavedMapNamesList.
	 */
	private ArrayList<String> mSavedMapNames = null; 
	/**
	 * Id of the constructing thread; checkThread compares against it so the viewport is only
	 * touched from that thread.
	 */
	private final long    mCreationTreadId = Thread.currentThread().getId();
	
	/**
	 * Example: a 200x100 interface with scale 2 gives a 400x200 viewport, while scale 1 or 0 keeps
	 * 200x100. A NullPointerException during theme or viewport creation is swallowed, leaving the
	 * preview without a viewport.
	 */
	public MapPreview(MainApplication application, Engine eng, int interfaceWidthPix, int interfaceHeightPix, int x_nMapToPreviewScale) {
		
		mMapToPreviewScale = x_nMapToPreviewScale;
		
		mWidthPix  = interfaceWidthPix;
		mHeightPix = interfaceHeightPix;
		
		mWidthPixGet = mMapToPreviewScale > 1 ? interfaceWidthPix*mMapToPreviewScale : interfaceWidthPix;
		mHeightPixGet = mMapToPreviewScale > 1 ? interfaceHeightPix*mMapToPreviewScale : interfaceHeightPix;
		
		MapViewport    viewport = null;

		try{
			String scheme_dir = MainEngineServiceParams.getEngineFilesPath(application) + 
					"/resources/Jupiter/ColourSchemes/";
			
			ThemeManager themeManager = new ThemeManager(scheme_dir, "vespucci");
			Theme        themePreview = themeManager.createTheme();
			try{
				
				float favoriteMapDisplayDensityFactor = 1.5f;
				
				viewport = eng.createPreviewViewport(mWidthPixGet, mHeightPixGet, themePreview, favoriteMapDisplayDensityFactor, true);	
				viewport.setPOIIconVisibility(POIIconType.POIIconType_UNKNOWN, false);
				
			} finally {
				// Runs in finally, so the theme is released whether or not viewport creation
				// succeeds.
				themePreview.release();
			}
		} catch (NullPointerException e) {
			
			
		}
		
		mViewport = viewport;
		
		if (mViewport != null) {
		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
			// Shaded relief mode comes from the stored preference, with 3 used when nothing is
			// stored.
			mViewport.setShadedReliefMode (preferences.getInt (application.getString (R.string.PREF_KEY_MAP_SHADED_RELIEF_MODE), 3));
		}
	}
	
	/**
	 * Forgets all pending raster regions, so the next raster request for any region asks for
	 * thumbnail forming again.
	 */
	public void clearSavedMapNamesList() {
		if (mSavedMapNames != null) {
			mSavedMapNames.clear();
			mSavedMapNames = null;
		}
	}
	
	public Bitmap getMapRectPreviewBitmap(GeographicRect x_DestToShow, int interfaceWidthPix, int interfaceHeightPix){
		
		return getBitmap(x_DestToShow);
	}
	
	/**
	 * Raster variant: it may return null until the engine reports the region's thumbnail as ready,
	 * so callers need to ask again.
	 */
	public Bitmap getRasterMapRectPreviewBitmap(GeographicRect x_DestToShow, String mapRegionName){
		
		return getRasterBitmapSynchronously(x_DestToShow, mapRegionName);
	}

	public Bitmap getMapRectPreviewBitmap(GeographicRect x_DestToShow){
		
		return getBitmap(x_DestToShow);
	}
	
	public Bitmap getMapRectPreviewBitmapForTrack(GeographicRect x_DestToShow, int trackId, int interfaceWidthPix, int interfaceHeightPix){
		
		return getMapRectPreviewBitmapForTrack(x_DestToShow, trackId);
	}
	
	/**
	 * Replaces any earlier preview content with the given track, then renders. It returns null
	 * when there is no viewport or rendering fails.
	 */
	public Bitmap getMapRectPreviewBitmapForTrack(GeographicRect x_DestToShow, int trackId){

		checkThread();
		Bitmap bm = null;
		
		if (mViewport != null){
			
			clear();
			mViewport.addUgdsTrackPreviewUserData(trackId, 0, 0, false, true);

			bm = getBitmap(x_DestToShow);
		}
		
		return bm;
	}
	
	/**
	 * Last point of the track; the track needs at least one point, since an empty one would
	 * request index -1.
	 */
	private GeographicCoord getTrackFinishPoint(TrackInfo track) {
		
		return new GeographicCoord(track.GetPointLat(track.GetPointsCount()-1), track.GetPointLon(track.GetPointsCount()-1));
	}
	
	private GeographicCoord getTrackStartPoint(TrackInfo track) {
		
		return new GeographicCoord(track.GetPointLat(0), track.GetPointLon(0));
	}
	
	private GeographicCoord getWaypointPosition(WaypointInfo wpt) {
		
		return new GeographicCoord(wpt.GetLat(), wpt.GetLon());
	}

	/**
	 * Draws each track and each waypoint of the stored route, skipping user-click waypoints. It
	 * adds connection points between items plus ROUTE_START and ROUTE_FINISH highlights. Example:
	 * for the route [track A, waypoint W], start is A's first point, a connection sits at A's last
	 * point, and finish is W. If the route cannot be loaded, the cleared viewport is rendered
	 * empty.
	 */
	public Bitmap getMapRectPreviewBitmapForRoute(GeographicRect x_DestToShow, int routeId, int interfaceWidthPix, int interfaceHeightPix,
												  int mapObjType, boolean showDestPoints){

		checkThread();
		Bitmap bm = null;
		
		if (mViewport != null){
			
			clear();
			
			Trip routeInfo = new Trip();
			TrackInfo trackInfo = new TrackInfo();
			WaypointInfo wptInfo = new WaypointInfo();
			
			// 200.0 marks a coordinate that has not been set yet
			double startPointLat  = 200.0;
			double startPointLon  = 200.0;
			double finishPointLat = 200.0;
			double finishPointLon = 200.0;
			
			if (TripDataProvider.GetObjectById(routeId, routeInfo)) {
				
				int recordsCount = routeInfo.GetListItemCount();
				
				for(int i=0; i<recordsCount; i++) {
					
					// Items whose type code maps to no known entity type are skipped.
					Destinations.EntityType itemType = Destinations.getEntityTypeByUGDSID(routeInfo.GetListItemType(i));
					
					if (itemType == null) {
						continue;
					}
					
					if (itemType == Destinations.EntityType.TRACK) {
						
						int trackId = routeInfo.GetListItemUgdsID(i);
						mViewport.addUgdsTrackPreviewUserData(trackId, 1, 1, false, false);
						
						// The track is added before its info is looked up, so it is drawn even if
						// the lookup fails. In that case it contributes no start, finish or
						// connection point.
						if (TrackDataProvider.GetObjInfoById(trackId, trackInfo)) {
							
							if ( ( startPointLat == 200.0 ) && ( startPointLon == 200.0 ) ) {
								
								startPointLat = trackInfo.GetPointLat(0);
								startPointLon = trackInfo.GetPointLon(0);
							}
							
							// A connection point marks where this track meets the next item; the
							// last item is marked only by the finish highlight.
							if (i < recordsCount-1) {
								
								mViewport.addConnectionPointUserData(getTrackFinishPoint(trackInfo), "");
							}
							
							finishPointLat = trackInfo.GetPointLat(trackInfo.GetPointsCount()-1);
							finishPointLon = trackInfo.GetPointLon(trackInfo.GetPointsCount()-1);
						}
					}
					else if (itemType == Destinations.EntityType.WAYPOINT) {
						
						int wptId = routeInfo.GetListItemUgdsID(i);
						
						if (WaypointDataProvider.GetObjInfoById(wptId, wptInfo)) {
							
							// waypoints with mnemonic MNEMONIC_ID_USER_CLICK are left out of the preview
							if( wptInfo.GetMnemonic() == Destinations.MNEMONIC_ID_USER_CLICK ){
								continue;
							}
							else
							{
								finishPointLat = wptInfo.GetLat();
								finishPointLon = wptInfo.GetLon();
								
								if ( ( startPointLat == 200.0 ) && ( startPointLon == 200.0 ) ) {
									startPointLat = wptInfo.GetLat();
									startPointLon = wptInfo.GetLon();
								}
								
								mViewport.addUgdsPointUserData(wptId, 1);
							}
						}
					}
				}
				
				// Highlights are added only when some item supplied a coordinate.
				if (startPointLat != 200.0 && startPointLon != 200.0) {
					mViewport.addHighlightPointUserData( new GeographicCoord(startPointLat, startPointLon), 
							"ROUTE_START", 1);
				}
				
				if (finishPointLat != 200.0 && finishPointLon != 200.0) {
					mViewport.addHighlightPointUserData( new GeographicCoord(finishPointLat, finishPointLon), 
							"ROUTE_FINISH", 1);
				}
			}

			bm = getBitmap(x_DestToShow);
		}
		
		return bm;
	}
	
	public Bitmap getMapRectPreviewBitmapForTrip(GeographicRect x_DestToShow, int tripId, int interfaceWidthPix, int interfaceHeightPix,
												 int tripThickness, boolean showWPs, boolean showWPTitles){
		
		return getMapRectPreviewBitmapForTrip(x_DestToShow, tripId, tripThickness, showWPs, showWPTitles);
	}
	
	public Bitmap getMapRectPreviewBitmapForTrip(GeographicRect x_DestToShow, int tripId, int tripThickness, boolean showWPs, boolean showWPTitles) {

		checkThread();
		Bitmap bm = null;
		
		if (mViewport != null){
			
			clear();
			mViewport.addUgdsTripPreviewUserData(tripId, tripThickness, 0, showWPs, showWPTitles);

			bm = getBitmap(x_DestToShow);
		}
		
		return bm;
	}
	
	/**
	 * Also returns null when the search result is null.
	 */
	public Bitmap getMapRectPreviewBitmapForTrip(GeographicRect x_DestToShow, SearchResult tripFromSearchResultList, int tripThickness) {
		
		checkThread();

		Bitmap bm = null;
		
		if (mViewport != null && tripFromSearchResultList != null){
			
			clear();
			mViewport.addTripUserData(tripFromSearchResultList, true, true, true, "");

			bm = getBitmap(x_DestToShow);
		}
		
		return bm;
	}
	
	public Bitmap getMapRectPreviewBitmapForResultListOfTripDetails(GeographicRect x_DestToShow, SearchResultList lst,
																	boolean showDirections, boolean showFinish) {
		
		checkThread();

		Bitmap bm = null;
		
		if (mViewport != null){
			
			clear();
			mViewport.addTripsUserData(lst, showDirections, showFinish, true, "");

			bm = getBitmap(x_DestToShow);
		}
		
		return bm;
	}
	
	public Bitmap getMapRectPreviewBitmapForWaypoint(GeographicRect x_DestToShow, GeographicCoord pt, int mnemonic, int interfaceWidthPix, int interfaceHeightPix){
		
		return getMapRectPreviewBitmapForWaypoint(x_DestToShow, pt, mnemonic);
	}
	
	public Bitmap getMapRectPreviewBitmapForWaypoint(GeographicRect x_DestToShow, GeographicCoord pt, int mnemonic) {
		
		return getMapRectPreviewBitmapForWaypointAndPOI(x_DestToShow, pt, false, mnemonic);
	}
	
	/**
	 * Shared by both waypoint overloads, which pass isPOI as false; a null point yields null.
	 */
	public Bitmap getMapRectPreviewBitmapForWaypointAndPOI(GeographicRect x_DestToShow, GeographicCoord pt, boolean isPOI, int mnemonic) {
		
		checkThread();
		Bitmap bm = null;
 		
		if (mViewport != null && pt != null){

			clear();

			mViewport.addHighlightPointUserData(pt, mnemonic, isPOI, 1);		
			
			bm = getBitmap(x_DestToShow);
		}

		return bm;
	}
	
	/**
	 * Removes preview objects added by earlier calls so each preview shows only its own data; the
	 * preview methods check for a viewport before calling it.
	 */
	public void clear(){
		
		checkThread();
		mViewport.clearPreviewUserData();
	}
	
	/**
	 * Fits the viewport to the rectangle, renders, and reads the raw pixel bytes as RGB_565, two
	 * bytes per pixel. Example: scale 2 with a 200x100 interface copies a 400x200 buffer, then
	 * shrinks it to 200x100 without filtering. It returns null for an invalid rectangle, a missing
	 * viewport or any exception, which is logged.
	 */
	private Bitmap getBitmap(GeographicRect x_DestToShow){
		checkThread();
		Bitmap returned = null;
		if ((mViewport != null) && (x_DestToShow.isValid())){
			
			int   WidthPix = mWidthPixGet;
			int   Height = mHeightPixGet;
			try 
			{ 
				
				mViewport.setVisibleWorldRect (x_DestToShow, 1.0f, true);
						
				mViewport.render();
	
				byte [] pix_data = mViewport.GetBitmapData ();
				ByteBuffer buf = ByteBuffer.wrap(pix_data);
				
				if (mMapToPreviewScale > 1) {
					
					Bitmap bb = Bitmap.createBitmap(WidthPix, Height, Bitmap.Config.RGB_565);
					bb.copyPixelsFromBuffer(buf);
					returned = Bitmap.createScaledBitmap(bb, mWidthPix, mHeightPix, false);
					// The full-size intermediate is recycled as soon as the scaled copy exists.
					bb.recycle();
				}
				else {
					
					returned = Bitmap.createBitmap(WidthPix, Height, Bitmap.Config.RGB_565);
					returned.copyPixelsFromBuffer(buf);
				}
			}
			catch (Exception e)
			{
				android.util.Log.e ("PREVIEW!!!!!!!", e.toString ());
			}
		}
		return returned;
	}
	
	/**
	 * Asks the engine once per region to form its thumbnail, then renders. While the online raster
	 * maps manager reports the thumbnail as not ready, it returns null and keeps the region
	 * pending. Once the thumbnail is ready, the region leaves the pending list and the pixel copy
	 * matches getBitmap.
	 */
	private Bitmap getRasterBitmapSynchronously(GeographicRect x_DestToShow, String mapRegionName){
	
		checkThread();
		Bitmap returned = null;
		if ((mViewport != null) && (x_DestToShow.isValid())){
			
			int   WidthPix = mWidthPixGet;
			int   Height = mHeightPixGet;
			try 
			{ 
				EngineManager em =  EngineManager.getEngineManager( );
				Engine engine = em.getEngine ();
				OnlineRasterMapsManager rmm = engine.getOnlineRasterMapsManager();
				
				if (mSavedMapNames == null) {
					mSavedMapNames = new ArrayList<String>();
				}
				
				// The pending list stops repeated forming requests for the same region across
				// retries.
				if (!mSavedMapNames.contains(mapRegionName)) {
					rmm.MarkThumbnailFormingSync(mapRegionName);
					
					mSavedMapNames.add(mapRegionName);
				}
				
				mViewport.setVisibleWorldRect (x_DestToShow, 1.0f, true);
				
				mViewport.render();
				
				if (!rmm.IsThumbnailReady(mapRegionName)) {

					returned = null;
				} else {
					
					mSavedMapNames.remove(mapRegionName);
					mViewport.render();
					mViewport.render();
		
					byte [] pix_data = mViewport.GetBitmapData ();
					ByteBuffer buf = ByteBuffer.wrap(pix_data);
					
					if (mMapToPreviewScale > 1) {
						
						Bitmap bb = Bitmap.createBitmap(WidthPix, Height, Bitmap.Config.RGB_565);
						bb.copyPixelsFromBuffer(buf);
						returned = Bitmap.createScaledBitmap(bb, mWidthPix, mHeightPix, false);
						bb.recycle();
					}
					else {
						
						returned = Bitmap.createBitmap(WidthPix, Height, Bitmap.Config.RGB_565);
						returned.copyPixelsFromBuffer(buf);
					}
				}
			}
			catch (Exception e)
			{
				android.util.Log.e ("PREVIEW!!!!!!!", e.toString ());
			}
		}
		return returned;
	}
	
	/**
	 * Destroys the viewport; later preview calls return null, and a second close does nothing.
	 */
	public void close() {

		checkThread();
		
		if (mViewport != null) {
			mViewport.destroy();
			mViewport = null;
		}
	}
	
	/**
	 * Throws IllegalThreadStateException on any thread but the creator; every path that touches
	 * the viewport calls it first.
	 */
	private void checkThread() {
		
		if (mCreationTreadId != Thread.currentThread().getId()){
			throw new IllegalThreadStateException("Map preview created from thread this id " + mCreationTreadId + " and should not be called from another thread");
		}
	}
	
	/**
	 * True while a raster request for this region is pending, meaning no bitmap has been returned
	 * for it since the request and the list has not been cleared.
	 */
	public boolean isRegionBitMapGenerationStarted(String regionName) {
		
		return  mSavedMapNames == null ? false: mSavedMapNames.contains(regionName);
	}
}
