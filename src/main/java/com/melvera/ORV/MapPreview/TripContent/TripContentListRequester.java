/*
 * Loads the route of a trip, reduces it to its routable track and waypoint destinations, and
 * reports that list with the route to a listener. request or requestReverted cancels any earlier
 * run, stores the trip ID, direction and listener, and posts a runnable to the Handler. The
 * runnable reposts itself every LIST_UPDATE_INTERVAL milliseconds until the route loads, then
 * notifies once more and stops. Street and dirt distance totals are summed during the same pass.
 */
package com.melvera.ORV.MapPreview.TripContent;

import android.os.Handler;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.TripBasedRoute;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.List;

public class TripContentListRequester<T extends Destinations.IDestination>
{
	private static final long LIST_UPDATE_INTERVAL = 500;

	public interface ITripContentRequesterListener
	{
		abstract void TripContentRequesterListUpdated(final List<Destinations.IDestination> items, final Destinations.IRoute route);
	}
    private static final int UNDEFINED_TRIP_ID_VAL = -1;
	private static final String SORT_BY_STRING = "date";
	private int mTripId = UNDEFINED_TRIP_ID_VAL;
	public TrackDataProvider mTrackProvider = new TrackDataProvider();
	public WaypointDataProvider mWaypointProvider = new WaypointDataProvider();
	
	private boolean mbReverted = false;
	private final List<Destinations.IDestination> mList = new ArrayList<>();
    /**
     * Created without a Looper argument, so it uses the Looper of the thread that constructs this
     * object, and that Looper must exist.
     */
    private final Handler mHandler = new Handler();
    private ITripContentRequesterListener mListener = null;
    
    private boolean mIsTrackListComplete = false;
    private boolean mIsWaypointListComplete = false;
    private double mRouteStreetDist = 0.0;
    private double mRouteDirtDist = 0.0;
    
    /**
     * While the completion flags are false, each run clears the list and totals, tries to load,
     * reposts itself and notifies, even with an empty list. Once both flags are true, a run
     * notifies only for a non-empty list and does not repost, which ends the cycle.
     */
    private final Runnable mListUpdateRunnable = new Runnable()
    {		
		@Override public void run()
		{
			if(mIsTrackListComplete && mIsWaypointListComplete)
			{
				// already loaded, only notify
				if(!mList.isEmpty())
				{
					if (mListener != null)
						mListener.TripContentRequesterListUpdated(mList, mRoute);
				}
			}
			else
			{
				mList.clear();
                mRouteStreetDist = mRouteDirtDist = 0.0;
					
	  		    if (loadList(TripContentItemInfo.Type.TRACK, SORT_BY_STRING, mTripId))
	  		    {
					// Reverses the cached route in place when its direction differs from the
					// requested one, so a later request in the other direction flips it back.
					if (mbReverted != mRouteOriginal.isReversed())
						mRouteOriginal.reverse();

					mRoute = Destinations.getMergedRoute(mRouteOriginal.actual(), false, false);

					int counter = 0;
					// TRACK entries are listed and add to the dirt total. PATH entries add to the
					// street total but are not listed. WAYPOINT entries are listed only.
					// Non-routable entries are skipped.
					for (Destinations.IDestination dest : mRoute)
					{
						if (dest.isRoutable())
						{
							if (dest.getType() == Destinations.EntityType.TRACK)
							{
								mList.add(dest);
								mRouteDirtDist += ((Destinations.ILinearDestination)dest).getLength();
							}
							else if (dest.getType() == Destinations.EntityType.PATH)
							{
								mRouteStreetDist += ((Destinations.ILinearDestination)dest).getLength();
							}
							else if (dest.getType() == Destinations.EntityType.WAYPOINT)
							{
								mList.add(dest);
							}
						}
						++counter;
					}

	  		    	mIsWaypointListComplete = true;
	  		    	mIsTrackListComplete = true;
	  		    }
				mHandler.postDelayed(this, LIST_UPDATE_INTERVAL);
				if (mListener != null)
					mListener.TripContentRequesterListUpdated(mList, mRoute);
			}
		}
	}; 
    
	/**
	 * Does not reset the completion flags. After a finished load, the posted run only re-notifies
	 * the existing list, so clear() must be called first to load again.
	 */
	public void request(final int tripId, ITripContentRequesterListener listener)
	{
		cancel();
		
		mListener = listener;
		mTripId = tripId;
		mbReverted = false;
		
		mHandler.post(mListUpdateRunnable);
	}

	public void requestReverted(final int tripId, ITripContentRequesterListener listener)
	{
		cancel();

		mListener = listener;
		mTripId = tripId;
		mbReverted = true;

		mHandler.post(mListUpdateRunnable);
	}

	public void clear()
	{
		mIsTrackListComplete = false;
    	mIsWaypointListComplete = false;
	}

	public void cancel()
	{
		mListener = null;
		
		mHandler.removeCallbacks(mListUpdateRunnable);
	}

	public double getTotalDirtDistance()
	{
		return mRouteDirtDist;
	}
	public double getTotalStreetDistance()
	{
		return mRouteStreetDist;
	}
	
    /**
     * Returns true only when a trip ID is set and a route exists for it. The route is fetched
     * again only when none is cached or the trip ID changed.
     */
    private boolean loadList(TripContentItemInfo.Type listType, String sortParameter, int tripID)
    {
    	boolean ret = false;

		//  Load the route of the trip once per trip, if a trip is set.
    	if (tripID != UNDEFINED_TRIP_ID_VAL)
    	{
			if (mRouteOriginal == null || mRouteTripId != tripID) {
				mRouteOriginal = TripBasedRoute.fromTripId(tripID);
				mRouteTripId = tripID;
			}

			if (mRouteOriginal != null)
				ret = true;
    	}
        return ret;
    }

    protected boolean isReverted()
	{
		return mbReverted;
	}

    public Destinations.IRoute getOriginalRotue()
	{
		return mRouteOriginal;
	}

	public Destinations.IRoute getRotue()
	{
		return mRoute;
	}

    /**
     * Cached route for mRouteTripId. The runnable may reverse it in place.
     */
    private Destinations.IRoute mRouteOriginal = null;
    private int mRouteTripId = UNDEFINED_TRIP_ID_VAL;
    private Destinations.IRoute mRoute = null;
}
