/*
 * Shows a navigation turn list that merges the route's destinations with live guidance maneuvers,
 * and drives the map and the host activity from it. It binds to NavigatorService to get a
 * RouteDataProvider. The mInit readiness check waits for the engine, guidance manager, provider
 * and map controller, then starts mUpdateList. mUpdateList polls the provider every three seconds,
 * rebuilds the adapter list, reports street and off-road distance totals, highlights the current
 * destination and asks the listener to show the relevant area. List clicks and touch scrolling
 * change what later updates do, through the selected index, mLastAskedRect and the auto-scroll
 * flag.
 */
package com.melvera.ORV.Trip;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.NavigationService.RouteDataProvider;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.SimpleRoute;
import com.melvera.ORV.NavigationService.Routing.Maneuvers;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.LazyAction;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.List;

public class TurnListFragment extends ListFragment {
	/**
	 * Sentinel for "no index"; it is the adapter's no-selection value and the starting value of
	 * the visible destination counter in populateManeuverList.
	 */
	public static final int INCORRECT = -1;
	private static final String BUNDLE_KEY_SELECTED_ITEM_INDEX = 
			"TurnListFragment.BUNDLE_KEY_SELECTED_ITEM_INDEX";
	private static final int TURN_LIST_UPDATE_INTERVAL = 3000;//3 seconds
	private ActiveGuidanceManager mActiveGuidanceManager = null;
	private Engine mEngine = null;
	private TurnListManeuverAdapter mAdapter = null;
	private TurnListFragmentListener mListener = null;
	private GeographicRect mRouteRectangle = null;
	/**
	 * Cleared while the user touch-scrolls and set again three seconds after scrolling stops, so
	 * list rebuilds do not fight a manual scroll.
	 */
	private boolean mbAutoScrolListToCurrentManeuverOnUpdate = true;
	private static final int 
			RESTORE_AUTO_SCROLL_LIST_INTERVAL = 3000;//3 seconds
	/**
	 * Distance totals of the remaining trip, reset to 0 and summed on each list rebuild, then sent
	 * to the listener.
	 */
	private double mMetersStreet = -1, mSecondsStreet = -1;
	private double mMetersOffroad = -1, mSecondsOffroad = -1;
	private RouteHighlight mHighlight;
	/**
	 * Last rectangle sent to the map; updates compare against it so the same area is not posted to
	 * the map again on every poll.
	 */
	private GeographicRect mLastAskedRect = new GeographicRect();
	private RouteDataProvider mProvider = null;
	/**
	 * List position of the current destination's entry, set by populateManeuverList and used as
	 * the base for the current-row index.
	 */
	private int mRouteDestIndex = 0;
	/**
	 * Offset of the current maneuver, derived from the provider's maneuver index in mUpdateList.
	 */
	private long mManeuverIndex = 0;
	
	private List< Maneuvers.IManeuver > mManeuvers = 
												new ArrayList< Maneuvers.IManeuver >();
	private Destinations.IRoute mRoute = null;
	
	public TurnListFragment() {
		// Starts with an empty route so mRoute is non-null and has size 0 before the first update
		// replaces it.
		mRoute = new SimpleRoute( new ArrayList< Destinations.IDestination >(), "", 0 );
	}
	
	private final ServiceConnection mConntextion = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the provider gone, populateManeuverList takes its no-provider branch and resets
			// both indexes to 0.
			mProvider = null;
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mProvider = 
					((com.melvera.ORV.NavigationService.NavigatorService.LocalBinder)service).getRouteData();
			
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity );
		if( activity instanceof TurnListFragmentListener ){
			// The listener is optional; when the activity does not implement it, clicks and map or
			// trip callbacks are dropped.
			mListener = (TurnListFragmentListener)activity;
		}
		// The adapter is created here because onCreate, which runs after onAttach, may already
		// write the restored selection into it.
		createAdapter();
		
		activity.bindService( new Intent( activity ,NavigatorService.class ), 
				mConntextion, 
				Context.BIND_AUTO_CREATE );
	};
	
	private MapController mMapController = null;
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs again on every start, so the update loop stopped in onDestroyView is started again
		// once the readiness check passes.
		mInit.actionDelayed();
	}
	
	private void configureControlBars() {
		// Called only from mInit.run, after isReady has confirmed mProvider is non-null, so the
		// provider calls below are valid.
		BaseORVActivity activity = (BaseORVActivity)getActivity();
		if( activity != null ){
			BarManager manager = activity.getBarManager();
			manager.createStandardTopBar( true );
			manager.getTopBar().setTitle( getString( R.string.ID_DESTINATIONS_LIST ) );
			manager.getTopBar().setBackText( getString( R.string.ID_LABEL_DASHBOARD_TRACKME ) );
			
			manager.createStandardBottomBar();
			boolean bShowMyRoute = true;
			// The My Route action needs both a loaded route and a PND device; in every other case
			// a Done button that acts as Back is shown instead.
			if( mProvider.getRoute() != null && OdUtils.isPND( activity.getContext() ) )
				bShowMyRoute = true;
			else
				bShowMyRoute = false;
			
			if( bShowMyRoute ){
				// A special route gets no bottom action at all, even when bShowMyRoute is true.
				if( !Destinations.isSpecialRoute(
						mProvider.getRoute() ) )
					manager.getBottomBar().addAction( 
						getString( R.string.ID_MY_ROUTE ), 
						R.drawable.i_create_route, 
						ControlBar.Alignment.LEFT , 
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if( mListener != null )
									mListener.onTurnListFragmentMyRouteClick();
							}
						} );
			} else
				manager.getBottomBar().addAction( 
							getString( R.string.ID_DONE ),
							ControlBar.Alignment.RIGHT,
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if( getActivity() != null )
										getActivity().onBackPressed();
								}
							} );
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewHierarchy = inflater.inflate(
				R.layout.fragment_turn_list, container, false);
		return viewHierarchy;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the selected row; a missing key gives -1, which matches INCORRECT and means
		// nothing is selected.
		if( savedInstanceState != null )
			mAdapter.setSelectedIndx( 
					savedInstanceState.
					getInt( BUNDLE_KEY_SELECTED_ITEM_INDEX, -1 ) );
	}

	@Override
	public void onResume() {
		super.onResume();
		getListView().setOnScrollListener( mScrollListener );
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt( BUNDLE_KEY_SELECTED_ITEM_INDEX , mAdapter.getSelectedIndx() );
	};
	
	@Override
	public void onDestroyView() {
		// Drops every pending post, including the update loop, auto-scroll restore and queued map
		// requests, so none of them touch the destroyed list view.
		if( mHandler != null )
			mHandler.removeCallbacksAndMessages( null );
		// Reset so the first update after the view is recreated posts the map area again.
		mLastAskedRect = new GeographicRect();
		mHandler.removeCallbacks( mUpdateList );
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		getActivity().unbindService( mConntextion );
		super.onDestroy();
		this.mActiveGuidanceManager = null;
	}
	
	private void createAdapter() {
		mAdapter = new TurnListManeuverAdapter(
						  getActivity(), R.layout.fragment_turn_list_item, 
						  TurnListAdapter.Fields.put( TurnListAdapterFieldName.FIELD_TITLE, 
								  android.R.id.text1 ).
								 add( TurnListAdapterFieldName.FIELD_ICON, 
										 android.R.id.icon ).
								 add( TurnListAdapterFieldName.FIELD_CONTAINER, 
								      android.R.id.button1 ).get() );
		setListAdapter( mAdapter );
	}
	
	/**
	 * Rebuilds the adapter list and returns false when it is empty. Without a route, the list is
	 * just the maneuvers. With a route, visible destinations are listed in order, and the
	 * maneuvers are inserted before the current destination, or after it once it is reached.
	 * Example: visible d0,d1,d2 with current index 1 not reached gives d0, maneuvers, d1, d2; once
	 * reached, d0, d1, maneuvers, d2.
	 */
	private boolean populateManeuverList() {
		// Capacity guess only; the list may end up shorter, because hidden destinations are
		// skipped.
		int size = mManeuvers.size() + 
				( ( mRoute != null ) ? mRoute.size() : 0 );
		ArrayList<Maneuvers.IManeuver> list = new ArrayList<Maneuvers.IManeuver>( size );
		mMetersStreet = 0;
		mMetersOffroad = 0;
		if( mProvider != null ) {
			mRouteDestIndex = 0;
			if( mRoute != null && mRoute.size() > 0 ) {
				int routeCurrentIndex = mProvider.getCurrentDestinationIndex();
				int visibleIndex = INCORRECT;
				boolean isGoingToRoute = false;
				// While the first destination is still unreached, the user is on the way to the
				// route. No destination rows are listed then, and a single entry for the route
				// start is added instead.
				if( mProvider.getCurrentDestinationIndex() == 0 ) {
					if( !mProvider.isCurrentDestinationReached() ) 
						isGoingToRoute = true;
				}
				for( int n = 0; n < mRoute.size(); ++n ){
					Destinations.IDestination dest = mRoute.get( n );
					if( !isGoingToRoute && 
							Destinations.isDestinationVisibleTurnList( dest ) ){
						list.add( new Maneuvers.DestinationBasedManeuver( dest, null ) );
						++visibleIndex;
					}
					if( n == routeCurrentIndex )
						mRouteDestIndex = visibleIndex;
					boolean bShouldcount = false;
					// Only the current unreached destination and the ones after it add their line
					// lengths to the remaining off-road or street totals.
					if( routeCurrentIndex < n ) bShouldcount = true;
					else if( routeCurrentIndex == n ) { 
						if( !mProvider.isCurrentDestinationReached() )
							bShouldcount = true;
					} 
					if( bShouldcount ) {
						if( dest instanceof Destinations.ILinearDestination ){
							Destinations.ILinearDestination linearDest = 
									(Destinations.ILinearDestination)dest;
							if( linearDest.getOrigin() == Destinations.EntityOrigin.LINE )
								mMetersOffroad += linearDest.getLength();
							else if( linearDest.getOrigin() == Destinations.EntityOrigin.PATH_LINE )
								mMetersStreet += linearDest.getLength(); 
						}
					}
				}
				
				if( isGoingToRoute ) {
					mRouteDestIndex = 0;
					Destinations.IDestination firstDest = mRoute.get( 0 ); 
					Maneuvers.ITimeAndDistanceProvider provider;
					// The route-start entry takes its time and distance from the last maneuver,
					// or, when there are no maneuvers, from a point-to-point provider aimed at the
					// first destination.
					if( mManeuvers.size() > 0 ) 
						provider = mManeuvers.get( mManeuvers.size() - 1 ).
								getTimeAndDistance();
					else 
						provider = new Maneuvers.P2PDistanceProvider( 
								firstDest.getPosition() );
					if( Destinations.isSpecialRoute( mRoute ) )
						list.add( new Maneuvers.DestinationBasedManeuver( 
								mRoute.get( 0 ), provider ) );
					else {
						list.add(new Maneuvers.CustomManeuver(
										mRoute.getName(), 
										firstDest.getPosition(), 
										false, 
										R.drawable.i_route ,
										provider ) );
					}
				}
				
				if( mManeuvers.size() > 0 ) {
					int placeIndex = mRouteDestIndex;
					if( mProvider.isCurrentDestinationReached() ){
						// Once the current destination is reached, maneuvers go after its row, not
						// before it.
						placeIndex++;
					}
					// mRouteDestIndex can be -1 when no visible destination precedes the current
					// one; clamping keeps addAll from throwing.
					if( placeIndex < 0 )
						placeIndex = 0;
					list.addAll( placeIndex , mManeuvers );
					appendDirtOrStreetDistance();
					// Row just after the inserted maneuvers; if it has the same text as the last
					// maneuver, it is removed. Example: placeIndex 1 with 3 maneuvers compares
					// rows 4 and 3.
					int nextIndex = placeIndex + mManeuvers.size();
					if( list.size() > nextIndex ) {
						Maneuvers.IManeuver manNext = list.get( nextIndex );
						Maneuvers.IManeuver manPrev = list.get( nextIndex - 1 );
						if( manNext.getString().	
						equals( manPrev.getString() ) ) {
							list.remove( nextIndex );
						}
					}
					
				}
			}
			else 
			{
				if( mManeuvers.size() > 0 )
					appendDirtOrStreetDistance();
				list.addAll( mManeuvers );
			}
		} else {
			mRouteDestIndex = 0;
			mManeuverIndex = 0;
		}
		mAdapter.changeList( list );
		mAdapter.setCurrentIndx( (int)getManeuverIndex() );
		
		// Scrolls to the current row only when the user is not scrolling and no row is selected,
		// so a selection stays in view.
		if( mbAutoScrolListToCurrentManeuverOnUpdate 
				&& mAdapter.getSelectedIndx() == INCORRECT )
			getListView().smoothScrollToPosition( (int)getManeuverIndex() );
		
		return !list.isEmpty();
		
	}
	
	/**
	 * Adds the last maneuver's distance to the off-road or the street total, decided by the
	 * second-to-last maneuver's isOffroad flag. With a single maneuver, its own flag decides.
	 * Example: 3 maneuvers means the flag at index 1 and the distance at index 2. The caller must
	 * ensure the list is not empty.
	 */
	private void appendDirtOrStreetDistance() {
		int index = mManeuvers.size() - 2;
		if( index < 0 ) index = 0;

		Maneuvers.IManeuver maneuver = mManeuvers.get( index );
		boolean isOffRoad = maneuver.isOffroad(); 
		Maneuvers.IManeuver lastManeuver = mManeuvers.get( mManeuvers.size() - 1 );
		Maneuvers.ITimeAndDistanceProvider prov = lastManeuver.getTimeAndDistance();
		if( prov != null ) {
			if( isOffRoad ) mMetersOffroad += prov.getDistance();
			else mMetersStreet += prov.getDistance();
		}
	}
	
	private long getManeuverIndex() {
		// Example: destination row 1 and mManeuverIndex 0 give row 2. With no route and a provider
		// index of 0, mManeuverIndex is -1 and the row is 0.
		return mRouteDestIndex + ( mManeuverIndex + 1 );
	}
	
	private GeographicRect getRouteRectangle() {
		// Computed on first use; mUpdateList later replaces the cache when a fresh, different
		// rectangle is found.
		if( this.mRouteRectangle == null )
			mRouteRectangle = 
			calculateRouteRectangle();
		return mRouteRectangle;
	}
	
	/**
	 * Builds the bounding box of the active route's path points from the current GPS position. It
	 * returns null when there is no active director, registered result, first guidance, engine,
	 * location or point. The result and location are released in finally blocks, so they are freed
	 * even if iteration throws.
	 */
	private GeographicRect calculateRouteRectangle() {
		GeographicRect viewRect = null;
		RouteDirector routeDirector = mActiveGuidanceManager.getActive();
		if( routeDirector != null ) {
			RouteResult routeResult = null;
			try{
				routeResult = routeDirector.getRegistered();
				if( routeResult != null
					&& routeResult.hasFirstGuidance() 
					&& mEngine != null ) {
					GPSLocation location = 
							mEngine.getLocationProvider().getLocation();
					if( location != null ){
						try{
							for( GeographicCoord point: 
								routeResult.getPathPoints(location.getPosition()) ) {
									// The first point seeds a zero-size rectangle, and each later
									// point widens it.
									if (viewRect == null)
										viewRect = new GeographicRect(point.getLatitude(),point.getLongitude());
									else
										viewRect.expandToIncludeCoord( point );
							}
						} finally{
							location.release();
						}
					}            
				}
			} finally {
				if( routeResult != null )
					routeResult.release();
			}
		}
		return viewRect;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows come before the adapter items, so the position is shifted to an adapter
		// index.
		int i = position - l.getHeaderViewsCount();
		// Tapping the selected row again clears the selection and the highlight, and zooms back
		// out to the whole route.
		if( mAdapter.getSelectedIndx() == i ) {
			mAdapter.removeSelection();
			mHighlight.clearHighlightedDestination();
			GeographicRect rect = getRouteRectangle();
			if( rect != null ){
				if( mHandler != null )
					mHandler.post( new ShowOnMapRunnble( rect ) );
				else
					new ShowOnMapRunnble( rect ).run();
			}
		} else {
			Maneuvers.IManeuver item = mAdapter.getItem( i );
			// Rows without a position, such as ones with nothing to show on the map, ignore taps.
			if( item.getPosition() != null ) {
				TurnListAdapter.selectUIView( v );
				mAdapter.setSelectedIndx( i );
				mAdapter.notifyDataSetChanged();
				if( item.isGuidance() ){
					mHighlight.clearHighlightedDestination();
					if( mHandler != null )
						mHandler.post( new ShowOnMapRunnble( 
								item.getPosition().toGeographicCoord() ) );
					else 
						new ShowOnMapRunnble( 
								item.getPosition().toGeographicCoord() ).run();
				} else {
					if( item instanceof Maneuvers.DestinationBasedManeuver ) {
						Destinations.IDestination dest = 
								((Maneuvers.DestinationBasedManeuver)item).getDestination();
						mHighlight.highlightDestination( dest );
						// Stored so the next update sees this area as already shown and does not
						// post it again.
						mLastAskedRect = new GeographicRect( item.getRectangle() );
						mHandler.post( new ShowOnMapRunnble( mLastAskedRect ) );
					} else if( item instanceof Maneuvers.CustomManeuver ) {
						mHighlight.clearHighlightedDestination();
						if( mHandler != null )
							mHandler.post( new ShowOnMapRunnble( 
									item.getPosition().toGeographicCoord() ) );
						else 
							new ShowOnMapRunnble( 
									item.getPosition().toGeographicCoord() ).run();
					}
				}
			}
		}
	}
	
	private final AbsListView.OnScrollListener mScrollListener = 
			new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A finger-driven scroll stops auto-scrolling and cancels any pending restore.
				// Going idle schedules the restore, so auto-scroll only returns after three quiet
				// seconds.
				if( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ) {
					mbAutoScrolListToCurrentManeuverOnUpdate = false;
					if( mHandler != null )
						mHandler.removeCallbacks( mRestoreAutoScrollList );
				} else if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
					if( mHandler != null )
						mHandler.
							postDelayed( mRestoreAutoScrollList , RESTORE_AUTO_SCROLL_LIST_INTERVAL );
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
				
			}
	};
	
	private final Runnable mRestoreAutoScrollList = new Runnable() {
		
		@Override
		public void run() {
			mbAutoScrolListToCurrentManeuverOnUpdate = true;
		}
	};
	
	private final Runnable mUpdateList = new Runnable() {
		@Override
		public void run() {
			
			// Takes the provider's current maneuvers and route on each poll. A null route keeps
			// the previous one, so the list does not drop destinations during a gap.
			mManeuvers = mProvider.getManeuvers();
			Destinations.IRoute route = mProvider.getRoute();
			if( route != null && mRoute != route ) mRoute = route;
			if( mRoute != null && mRoute.size() > 0 ) {
				// Subtracts one from the provider index in the same cases where
				// populateManeuverList adds no destination row before the maneuvers: on the way to
				// the route, or with no route at all.
				if( mProvider.getCurrentDestinationIndex() == 0 )
					if( !mProvider.isCurrentDestinationReached() )
						mManeuverIndex = mProvider.getCurrentManeuverIndex() - 1;
					else
						mManeuverIndex = mProvider.getCurrentManeuverIndex();
				else
					mManeuverIndex = mProvider.getCurrentManeuverIndex();
			} else 
				mManeuverIndex = mProvider.getCurrentManeuverIndex() - 1;
			
			// The poll is rescheduled either way. Trip totals are reported 100 ms later only when
			// the list has rows.
			if( !populateManeuverList() ) {
				mHandler.postDelayed( mUpdateList , TURN_LIST_UPDATE_INTERVAL );
			} else {
				mHandler.postDelayed( mTripDataUpdatedRunnable , 100 );
				mHandler.postDelayed( mUpdateList , TURN_LIST_UPDATE_INTERVAL );
			}
			
			GeographicRect rect = calculateRouteRectangle();
			if( rect != null && !rect.equals( mRouteRectangle ) )
				mRouteRectangle = rect;
			// The bounds check keeps the highlight index inside the route, since the provider
			// index may run past the end.
			if( mProvider.getCurrentDestinationIndex() < 
					mRoute.size() && 
					mProvider.getCurrentDestinationIndex() >= 0	) {
				mHighlight.highlight( 
						mRoute, mProvider.getCurrentDestinationIndex() );
			}
			
			if( mHandler != null ){
				// With a selection, the map follows the selected row's rectangle as it changes.
				// Without one, it shows the whole route, and each new route rectangle is posted
				// only once.
				if( mAdapter.haveSomethingSelected() ){
					Maneuvers.IManeuver maneuver = mAdapter.getItem( mAdapter.getSelectedIndx() );
					GeographicRect rectToShow  = maneuver.getRectangle();
					if( !mLastAskedRect.equals( rectToShow ) ){
						mLastAskedRect = rectToShow;
						mHandler.post( new ShowOnMapRunnble( rectToShow ) );
					}
					// Puts back the single-destination highlight if it was cleared, for example by
					// the mHighlight.highlight call above.
					if( !mHighlight.isSingleDestinationHighlighted() )
						if( maneuver instanceof Maneuvers.DestinationBasedManeuver )
							mHighlight.highlightDestination( 
								((Maneuvers.DestinationBasedManeuver)maneuver).getDestination() );
				} else {
					if( mRouteRectangle != null && !mLastAskedRect.equals( mRouteRectangle ) ) {
						mHandler.post( new ShowOnMapRunnble( mRouteRectangle ) );
						mLastAskedRect = mRouteRectangle;
					} 
				}
			}
		}
	};
	
	private class ShowOnMapRunnble implements Runnable {
		/**
		 * A single point becomes a zero-size rectangle, so the listener always gets both a centre
		 * and an area.
		 */
		public ShowOnMapRunnble( GeographicCoord coord ) {
			this.mCoord = coord; 
			this.mRect = new GeographicRect( coord.getLatitude(),
											 coord.getLongitude() );
		}
		public ShowOnMapRunnble( GeographicRect rect ) {
			// For a rectangle, the map is centred on its middle.
			this.mCoord = rect.getCentre();
			this.mRect = rect;
		}
		private final GeographicCoord mCoord;
		private final GeographicRect mRect;
		@Override
		public void run() {
			if( mListener != null )
				mListener.onTurnListFragmentShowOnMap( mCoord , mRect );
		}
	}
	
	private final Runnable mTripDataUpdatedRunnable = new Runnable() {
		public void run() {
			if( mListener != null ) {
				mListener.onTurnListFragmentTripDataUpdated(mMetersStreet, 
															mMetersOffroad, 
															mSecondsStreet, 
															mSecondsOffroad);
			}
		};
	};
	
	/**
	 * Callbacks the host activity implements to react to list clicks, map requests and trip
	 * totals.
	 */
	public interface TurnListFragmentListener {
		public void onTurnListFragmentMyRouteClick(); 
		public void onTurnListFragmentShowOnMap( GeographicCoord coord , GeographicRect rect ); 
		public void onTurnListFragmentModeUpdated( boolean bStreet ); 
		public void onTurnListFragmentTripDataUpdated( 
				double metersStreet ,double metersOffroad, double secondsStreet, double secondsOffroad );
	}
	
	/**
	 * Created on the thread that builds the fragment, so all the runnables above run on that
	 * thread in posting order.
	 */
	private final Handler mHandler =  new Handler() ;
	
	private final LazyAction mInit = new LazyAction() {
		
		@Override
		protected boolean isReady() {
			boolean bResult = false;
			mEngine =  EngineManager.getEngineManager().getEngine();
			if( mEngine != null ) {
				mActiveGuidanceManager = mEngine.getActiveGuidanceManager();
				if( mActiveGuidanceManager != null ) {
					if( mProvider != null ) {
						if( getActivity() != null ){
							BaseORVMapActivity baseActitivty = 
									(BaseORVMapActivity)getActivity();
							if( baseActitivty.getMapFragment() != null  ){
								mMapController = baseActitivty.getMapFragment().
										getMapController();
								if( mMapController != null )
									bResult = true;
							}
						}
					}
				}
			}
			return bResult;
		}
		
		@Override
		protected void run() {
			// The highlight must exist before the first update, because mUpdateList and list
			// clicks use it without a null check.
			mHighlight = new RouteHighlight( mMapController );
			mHandler.post( mUpdateList );
			configureControlBars();
		}
	};

}
