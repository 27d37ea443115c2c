/*
 * Draws a navigation route's destinations onto a map through a MapController and keeps enough
 * state to redraw or clear them. highlight() stores the route and a clamped current-destination
 * index. When either changes, or an update is forced, it wipes the previous drawing with
 * removeHighlight() and redraws with addHighlight(), which also rebuilds the rectangle returned by
 * getRect(). Destinations before the current index are drawn selectively, while the current one
 * and those after it are drawn in full, with optional delimiters and with start and finish
 * markers. A separate single-destination selection, tracked by mHighlightedDestination and
 * mHighlightedSingleLineId, is set and cleared independently of the route drawing.
 */
package com.melvera.ORV.MapPreview.Route;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.mutable.MutableInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * The class highlights {@link Destinations.IRoute} destinations on the Map.
 */
public class RouteHighlight {
	private final MapController mMapController;
	/**
	 * Bounds of the destinations from the current index onward, rebuilt by each addHighlight();
	 * null until the first highlight.
	 */
	private GeographicRect mTotalRect;
	
	/**
	 * Holds the waypoints of the last track queried by showTrackDestinationWaypoints(), so
	 * redrawing the same single-track route skips the provider query.
	 */
	private WaypointIDsCache mWaypointIDsCache=new WaypointIDsCache();
	
	private Destinations.IRoute mRoute = null;
	private Destinations.IDestination mHighlightedDestination = null;
	/**
	 * Handle that addSpecialTrackUserData() fills for the line drawn by
	 * highlightDestination(IDestination); clearHighlightedDestination() passes its mValue to
	 * clearSpecialTrackUserData().
	 */
	private MutableInteger mHighlightedSingleLineId = null;

	/**
	 * Index of the first destination still ahead; entries before it are drawn as already passed.
	 */
	private int mCurrentDesIndex = 0;

	private boolean mbShowDestinationDelimiters = true;

	/**
	 * True between addHighlight() and removeHighlight(), so map data is only cleared when
	 * something was drawn.
	 */
	private boolean mbIsShown = false;

	public RouteHighlight(MapController mapController) {
		if (mapController == null)
			throw new IllegalArgumentException("MapController should NOT be null");

		mMapController = mapController;
	}

	/**
	 * Controls if delimiter icons should be drawn in place of transitions from one route item to another.<br>
	 * <br>
	 * Note: Call this method prior to calling highlight().
	 * 
	 * @param show true to draw delimiters
	 */
	public void showDestinationDelimiters(boolean show) {
		mbShowDestinationDelimiters = show;
	}

	public void highlight(Destinations.IRoute route) {
		highlight(route, 0, false);
	}

	public void highlight(Destinations.IRoute route, int currentDestIndex) {
		highlight(route, currentDestIndex, false);
	}

	public void highlight(Destinations.IRoute route, int currentDestIndex, boolean forceUpdate) {
		if (route == null)
			throw new IllegalArgumentException("IRoute should NOT be null");
		
		
		// Clamps the index into 0..route.size(). With a 3-item route, 5 becomes 3, so every
		// destination is treated as passed and nothing is added to the rect; -2 becomes 0, so all
		// destinations are drawn in full.
		if (currentDestIndex > route.size()) {
			currentDestIndex = route.size();
		}
		
		if (currentDestIndex < 0)
			currentDestIndex = 0;
		
		boolean bChanged = forceUpdate;

		if (mCurrentDesIndex != currentDestIndex) {
			mCurrentDesIndex = currentDestIndex;
			/* set the change flag */
			bChanged = true;
		}		

		// The route is compared by reference, so the same route object with changed contents is
		// only redrawn if the index changed or forceUpdate is true.
		if (mRoute != route) {
			mRoute = route;
			bChanged = true;
		}
		if (bChanged) {
			// The previous drawing is cleared before the new one is added, so markers from an
			// earlier route or index are not left behind.
			removeHighlight();
			addHighlight();
		}
	}

	/**
	 * Calls highlight() with same previous params
	 */
	public void update() {
		// Re-runs highlight() with forceUpdate so the drawing is rebuilt even though neither route
		// nor index changed; does nothing before a route has been set.
		if (mRoute != null)
			if (mCurrentDesIndex >= 0) {
				highlight(mRoute, mCurrentDesIndex, true);
			}
	}

	/** Just change current destination index without re-building route
	 * @param currentDestIndex current destination index
	 */
	public void setCurrentDestIndex(int currentDestIndex) {
		// Stores the index as given, without the clamping highlight() applies, and rebuilds from
		// the stored route, so highlight() must have been called first.
		if (mCurrentDesIndex != currentDestIndex) {
			mCurrentDesIndex = currentDestIndex;

			removeHighlight();
			addHighlight();
		}
	}
	
	public void clear() {
		removeHighlight();
	}

	public GeographicRect getRect() {
		return mTotalRect;
	}

	private void addHighlight() {
		mbIsShown = true;
		
		int count = mRoute.size();
		
		// A fresh rectangle on each pass, so bounds from a previous route or index do not carry
		// over.
		mTotalRect = new GeographicRect();

		for (int n = 0; n < count; ++n) {
			Destinations.IDestination dest = mRoute.get(n);
			
			// Passed destinations: only waypoints whose mnemonic is not 310 are redrawn, and a
			// route made of a single track shows that track's own waypoints instead.
			if (n < mCurrentDesIndex) {
				if (dest.getType()==Destinations.EntityType.WAYPOINT &&  dest.getMnemonic()!=310 ) { // waypoint with a mnemonic other than 310
					highlightDestination(mMapController, dest); 
				} else if (1==count && (Destinations.EntityType.TRACK==dest.getType()) ) { // only one track in route - show its waypoints
					showTrackDestinationWaypoints(dest.getId());
				}
			}
			else {
				highlightDestination(mMapController, dest); 
				
				// Delimiters are placed only for linear destinations (LINE or PATH_LINE), as a
				// connection point at the destination's position.
				if (mbShowDestinationDelimiters
						&& (((dest.getOrigin() == Destinations.EntityOrigin.LINE) || (dest.getOrigin() == Destinations.EntityOrigin.PATH_LINE)))
						&& ((n < count)) ) {					
					mMapController.addConnectionPointUserData(
							dest.getPosition().toGeographicCoord(), "");
				}

				expandTotalRectToInclude(dest);
			}
		}
		
		// Start and finish markers are skipped for an empty route and for a route of a single
		// point. The start marker uses the first destination even when it is already passed; for a
		// linear last destination the finish marker goes at the end of the line.
		if (count > 0 && !isRouteToSinglePoint(mRoute)) {
			mMapController.addHiglightPointUserData(mRoute.get(0).getPosition().toGeographicCoord(), "ROUTE_START", 1);
			Destinations.IDestination finishDest =mRoute.get(count - 1);
			if(finishDest.getOrigin() == Destinations.EntityOrigin.LINE || finishDest.getOrigin() == Destinations.EntityOrigin.PATH_LINE)
				mMapController.addHiglightPointUserData(((Destinations.ILinearDestination) finishDest).getFinishPosition().toGeographicCoord(), "ROUTE_FINISH", 1 );
			else
				mMapController.addHiglightPointUserData(finishDest.getPosition().toGeographicCoord(), "ROUTE_FINISH", 1 );
		}		
	}

	private boolean isRouteToSinglePoint(Destinations.IRoute route) {
		// True only for a route of exactly one destination with POINT origin; a single line or
		// track still gets start and finish markers.
		return route!=null && route.size() == 1 && route.get(0).getOrigin() == Destinations.EntityOrigin.POINT;
	}

	/**
	 * Checks is only one destination/POI is highlighted on the Map. For linear destinations this check is not precise,
	 * but good enough.
	 * 
	 * @return true if a single destination is highlighted
	 */
	public boolean isSingleDestinationHighlighted() {
		if (mHighlightedDestination != null) {
			if (mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.POINT)
				return true;
			else if ((mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.LINE)
					|| (mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.PATH_LINE))
				if (mHighlightedSingleLineId != null)
					return true;
		}
		return false;
	}

	public void highlightDestination(Destinations.IDestination dest) {
		// Selecting the already-selected destination does nothing; otherwise the previous
		// selection is removed first. A POINT destination that is not a WaypointDestination leaves
		// nothing selected.
		if (mHighlightedDestination != dest) {
			clearHighlightedDestination();
			if (dest.getOrigin() == Destinations.EntityOrigin.POINT) {
				if (dest instanceof Destinations.WaypointDestination) {
					mHighlightedDestination = dest;
					mMapController.addUgdsPointUserData(dest.getId(), 2);
					mMapController.forceRedraw();
				}
			} else if ((dest.getOrigin() == Destinations.EntityOrigin.LINE)
					|| (dest.getOrigin() == Destinations.EntityOrigin.PATH_LINE)) {
				mHighlightedDestination = dest;
				Destinations.ILinearDestination line = (Destinations.ILinearDestination) dest;
				List<GeographicCoord> list = Destinations.getPointsList(line);
				// A new handle for each selection; addSpecialTrackUserData fills it, and
				// clearHighlightedDestination() uses its mValue to remove the line.
				mHighlightedSingleLineId = new MutableInteger();
				mMapController.addSpecialTrackUserData(list, "VN_TRAFFIC_SLOW", mHighlightedSingleLineId);
			}
		}
	}

	public void clearHighlightedDestination() {
		if (mHighlightedDestination != null) {
			if (mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.POINT) {
				if (mHighlightedDestination instanceof Destinations.WaypointDestination) {
					// After the selection mark is removed, highlightPoint() re-adds the waypoint
					// as an ordinary highlighted point so it stays drawn.
					mMapController.removeUgdsPointUserData(mHighlightedDestination.getId());
					highlightPoint(mMapController, mHighlightedDestination);
					mMapController.forceRedraw();
				}
			} else if ((mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.LINE)
					|| (mHighlightedDestination.getOrigin() == Destinations.EntityOrigin.PATH_LINE)) {

				if (mHighlightedSingleLineId != null)
					mMapController.clearSpecialTrackUserData(mHighlightedSingleLineId.mValue);

				mHighlightedSingleLineId = null;
			}
			mHighlightedDestination = null;
		}
	}

	/**
	 * Draws a line independent of the route and of the tracked selection; the caller keeps the
	 * returned handle and passes its mValue to removeSingleLinearDestination().
	 */
	public MutableInteger highlightSingleLinearDestination(Destinations.ILinearDestination dest) {
		List<GeographicCoord> list = Destinations.getPointsList(dest);
		MutableInteger id = new MutableInteger();
		mMapController.addSpecialTrackUserData(list, "VN_TRAFFIC_SLOW", id);
		return id;
	}

	public void removeSingleLinearDestination(int id) {
		mMapController.clearSpecialTrackUserData(id);
	}

	/**
	 * Used by addHighlight() for route items. A merged linear destination is drawn as one track
	 * preview per part, and each part uses the merged destination's reversed flag rather than its
	 * own.
	 */
	public static void highlightDestination(MapController mapController, Destinations.IDestination dest) {
		if ((dest.getOrigin() == Destinations.EntityOrigin.LINE) || (dest.getOrigin() == Destinations.EntityOrigin.PATH_LINE)) {
			if (dest instanceof Destinations.MergedLinearDestination) {
				Destinations.MergedLinearDestination md = (Destinations.MergedLinearDestination) dest;
				for (Destinations.ILinearDestination d : md.getList())
					mapController.addUgdsTrackPreviewUserData(d.getId(), 1, 1,
							dest.isReversed(), false);
			} else
				mapController.addUgdsTrackPreviewUserData(dest.getId(), 1, 1, dest.isReversed(),
						false);
		} else if (dest.getOrigin() == Destinations.EntityOrigin.POINT)
			if (dest.getType() != Destinations.EntityType.SPECIAL) // SPECIAL destinations are not highlighted
				highlightPoint(mapController, dest);
	}
	
	/**
	 * Shows the waypoints of the given track (cached per track).
	 * @param trackID id of the track
	 */
	private void showTrackDestinationWaypoints(int trackID){
		
		try
		{
		// Only a different track id triggers a provider query. The lists are replaced first, so a
		// query that finds nothing leaves empty lists cached for this id, and later calls for it
		// draw nothing without querying again.
		if(mWaypointIDsCache.mTrackID!=trackID){
			
			
			mWaypointIDsCache.mGeographicCoords=new ArrayList<GeographicCoord>();
			mWaypointIDsCache.mMnemonics=new ArrayList<Integer>();
			mWaypointIDsCache.mIsPOIs=new ArrayList<Boolean>();
			mWaypointIDsCache.mTrackID=trackID;
			
			WaypointDataProvider scenicProvider = new WaypointDataProvider();
			scenicProvider.SearchByTrack(trackID);
			int size=scenicProvider.Size();
			
			if(0>=size){
				return;
			}

	        // One Waypoint is reused as the output of GetObject(), and its values are copied into
	        // new objects before the next read. Entries whose read fails are skipped, and all
	        // three lists are appended together so they stay index-aligned.
	        Waypoint temp=new Waypoint();
			for (int i = 0; i < size; i++) {
				if (scenicProvider.GetObject(i,temp)) {
					mWaypointIDsCache.mGeographicCoords.add(new GeographicCoord(temp.GetLat(), temp.GetLon()));
					mWaypointIDsCache.mMnemonics.add(temp.GetMnemonic());
					mWaypointIDsCache.mIsPOIs.add(temp.IsPOI());
				}
			}
		}
		
		if(null==mWaypointIDsCache.mGeographicCoords)
			return;
		
		int count=mWaypointIDsCache.mGeographicCoords.size();
		
		for(int n=0;n<count;n++){
			GeographicCoord coord=mWaypointIDsCache.mGeographicCoords.get(n);
			int resIDpoint = mWaypointIDsCache.mMnemonics.get(n);			
			boolean isPOI = mWaypointIDsCache.mIsPOIs.get(n);			
			mMapController.addHiglightPointUserDataInternal(coord, resIDpoint, isPOI, 1);
		}
		
		if(count>0){
			mMapController.forceRedraw();
		}
		
		} catch (Exception x) {

		}
	}
	
	private class WaypointIDsCache{
		/**
		 * -1 means nothing is cached yet, so the first call with any other track id runs the
		 * query. The three lists are parallel: index n in each describes the same waypoint.
		 */
		private int mTrackID=-1;
		ArrayList<GeographicCoord> mGeographicCoords=null;
		ArrayList<Integer> mMnemonics=null;
		ArrayList<Boolean> mIsPOIs=null;
	}

	private static void highlightPoint(MapController mapController, Destinations.IDestination dest) {
		// Waypoints take their POI flag from the underlying entity; any other point counts as a
		// POI unless Destinations.isAddressType() reports it as an address.
		if (dest instanceof Destinations.WaypointDestination) 
			mapController.addHiglightPointUserDataInternal(
				dest.getPosition().toGeographicCoord(),
				dest.getMnemonic(),
				((Destinations.WaypointDestination) dest).getEntity().IsPOI(),
				1);
		else {			
			boolean isPoi=!Destinations.isAddressType(dest);

			mapController.addHiglightPointUserDataInternal(
				dest.getPosition().toGeographicCoord(),
				dest.getMnemonic(),
				isPoi,
				1);
		}
	}

	private void expandTotalRectToInclude(Destinations.IDestination dest) {
		// For a linear destination only its start and finish points are added, so the rectangle
		// bounds those endpoints, not every point along the line.
		if ((dest.getOrigin() == Destinations.EntityOrigin.LINE) || (dest.getOrigin() == Destinations.EntityOrigin.PATH_LINE)) {
			Destinations.ILinearDestination linearDest = (Destinations.ILinearDestination) dest;

			mTotalRect.expandToIncludeCoord(linearDest.getStartPosition().toGeographicCoord());
			mTotalRect.expandToIncludeCoord(linearDest.getFinishPosition().toGeographicCoord());
		} else if (dest.getOrigin() == Destinations.EntityOrigin.POINT) {
			mTotalRect.expandToIncludeCoord(dest.getPosition().toGeographicCoord());
		}
	}

	private void removeHighlight() {
		// Guarded by mbIsShown, so calling clear() twice or before any highlight neither clears
		// nor redraws the map. The single-destination selection in mHighlightedDestination is left
		// unchanged here.
		if (mbIsShown) {
			mbIsShown = false;

			mMapController.clearPreviewUserData();
			mMapController.clearSearchResultUserData();
			mMapController.forceRedraw();
		}
	}	
}
