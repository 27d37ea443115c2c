/*
 * Shows a trip's destinations in a list beside the map, draws the trip's route, and computes road
 * routes from the current position to the first destination under three optimization presets.
 * onActivityCreated loads the Trip, builds the adapter and hands the rest of setup to a LazyAction
 * that waits for the engine and map controller; its run step creates the RouteCalcHandler and then
 * requests the trip content, forward or reversed. The content listener fills the list, highlights
 * the route, sets the map rect and starts route calculation, while handler callbacks drive the
 * spinner and the distance summary. The reversal flag is kept in the saved instance state and the
 * chosen route type in default shared preferences.
 */
package com.melvera.ORV.MapPreview.Route;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClick;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.MapPreview.TripContent.TripContentItemInfo;
import com.melvera.ORV.MapPreview.TripContent.TripContentListRequester;
import com.melvera.ORV.MapPreview.TripContent.TripContentListRequester.ITripContentRequesterListener;
import com.melvera.ORV.MapPreview.TripContent.TripFieldName;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityOrigin;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.EntityType;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.ILinearDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.WaypointDestination;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.LazyAction;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ControlBar.Alignment;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.RouteCalcHandler.IGlobalStatusListener;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;
import com.quanotra.SmartEco.Util.RouteCalcHandler.TimeAndDistance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map setup runs only when the host activity is a BaseORVMapActivity, and detail and Go events
 * reach the host only if it implements IRouteFragmentStateListener.
 */
public class RouteFragment extends ListFragment implements ORVActivityOnClick {


	/**
	 * Both the handler view and the handler stay null until mInit runs, so onResume, setRouteType
	 * and fillDistanceFieldsForCurrentPreset check for null before using them.
	 */
	private MyRouteCalcHandlerView mRouteCalcHandlerView;
	private RouteCalcHandler mRouteCalcHandler;
	/**
	 * The presets the handler computes. The same set limits which stored or selected route types
	 * are accepted, and its size tells the status listener which preset index finishes a run.
	 */
	private final EnumSet<RouteOptType> ROUTE_TYPE_OPT = EnumSet.of(RouteOptType.Fastest, RouteOptType.Shortest, RouteOptType.LeastFreeways);
	private RouteOptType mRouteType = RouteOptType.Fastest;
	/**
	 * The route type is saved as its enum ordinal and read back through RouteOptType.fromInt.
	 */
	private static final String SHARED_PREF_ROUTE_TYPE = "RouteFragment.SHARED_PREF_ROUTE_TYPE"; 
	private final static String BUNDLE_KEY_INT_TRIP_ID = "RouteFragment.BUNDLE_KEY_TRIP_ID";
	private static final String BUNDLE_KEY_INT_BACK_TEXT_ID = "RouteFragment.BUNDLE_KEY_INT_BACK_TEXT_ID";
    private Trip mTrip = null;
    private View mMainView = null;
    private View mProgressSpinner = null;
	private IRouteFragmentStateListener mListener = null;	
	private RouteContentListAdapter mListAdapter = null;
	/**
	 * Picks requestReverted over request. The reverse button toggles it, it is saved under the key
	 * "mbRouteReverted", and it is passed on with onRouteFragmentGo.
	 */
	private boolean mbRouteReverted = false;
	
	@Override
	public void onClick(int idButton, int idDialogBare) {
		
	}

	/**
	 * isReady returns true only when the engine exists and the activity is a BaseORVMapActivity
	 * whose map fragment and map controller both exist.
	 */
	private final LazyAction mInit = new LazyAction() {
		@Override
		protected boolean isReady() {
			if (EngineManager.getEngineManager().getEngine() != null && getActivity() != null) {
				if (getActivity() instanceof BaseORVMapActivity) {
					BaseORVMapActivity activity = ((BaseORVMapActivity)getActivity());
					return (activity.getMapFragment() != null && activity.getMapFragment().getMapController() != null);					
				}  else {
					// Any other activity type cannot supply a map controller, so the action is
					// reported as failed.
					failed();
				}
			}
			return false;
		}
		
		@Override
		protected void run() {
			// The cast relies on isReady having confirmed the activity type.
			BaseORVMapActivity activity = ((BaseORVMapActivity)getActivity());
			mRouteCalcHandlerView = new MyRouteCalcHandlerView(activity.getMapFragment().getMapController());
			mRouteCalcHandler = new RouteCalcHandler(mRouteType, false, ROUTE_TYPE_OPT);
			// The engine, view and status listener are attached before the content request below,
			// because the content listener uses mRouteCalcHandlerView and startRouteCalculation
			// uses mRouteCalcHandler.
			mRouteCalcHandler.setEngineAndView(EngineManager.getEngineManager().getEngine(), mRouteCalcHandlerView);
			mRouteCalcHandler.setGlobalStatusListener(mCalcStatusListener);
			if (getArguments() != null) {
				if (mbRouteReverted) {
					mListRequester.requestReverted(getArguments().getInt(BUNDLE_KEY_INT_TRIP_ID), mTripContentListRequesterListener);
				} else {
					mListRequester.request(getArguments().getInt(BUNDLE_KEY_INT_TRIP_ID), mTripContentListRequesterListener);
				}
				// onCreateView disables the reverse button, so it can only be toggled once the
				// handler exists and a first request has been issued.
				mMainView.findViewById(R.id.buttonReverse).setEnabled(true);
			}
		}
	};

	/**
	 * Replaces the adapter contents with the new destination list. If the route is empty, only the
	 * list changes. Otherwise the route is highlighted, its rect is handed to the view, and
	 * calculation starts toward route.get(0), the first destination.
	 */
	private final ITripContentRequesterListener mTripContentListRequesterListener = new ITripContentRequesterListener() {
		
		@Override
		@SuppressWarnings("rawtypes")
		public void TripContentRequesterListUpdated(List<IDestination> list, IRoute route) {
			((RouteContentListAdapter)getListAdapter()).changeList(list);
			if (route.size() > 0) {
				GeographicRect rect = new GeographicRect();
				showRouteAndGetTotalRect(route, rect);
				mRouteCalcHandlerView.setRouteRect(rect);
				startRouteCalculation(route.get(0));										
			}
		}
	};
	
	
	private RouteHighlight mHighlight = null;
	/**
	 * Shows the spinner when any preset starts and hides it only when the last preset finishes.
	 */
	private final IGlobalStatusListener mCalcStatusListener = new IGlobalStatusListener() {
		
		@Override
		public void onRouteCalcHandlerTimeAndDistance(int presetIdx, TimeAndDistance[] timeAndDistance) {	
	
		}
		
		@Override
		public void onRouteCalcHandlerCalculationStarted(int presetIdx) {
			mProgressSpinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onRouteCalcHandlerCalculationFinished(int presetIdx) {
			// With three presets in ROUTE_TYPE_OPT, only presetIdx 2 hides the spinner.
			if (presetIdx == (ROUTE_TYPE_OPT.size() -1)) {
				mProgressSpinner.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restored before the reverse button handler and mInit read the flag.
		if (savedInstanceState != null) {
			mbRouteReverted = savedInstanceState.getBoolean("mbRouteReverted", false);
		}

		mMainView = inflater.inflate(R.layout.orv_route_fragment, container, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mMainView.getContext());
		// The current ordinal is the preference default, and fromInt falls back to Fastest.
		mRouteType = RouteOptType.fromInt(settings.getInt(SHARED_PREF_ROUTE_TYPE, mRouteType.ordinal()), RouteOptType.Fastest);
		// A stored type outside the three presets is replaced by Fastest.
		if (!ROUTE_TYPE_OPT.contains(mRouteType)) {
			mRouteType = RouteOptType.Fastest;
		}
		// Arguments are required here, so the fragment must be created with a bundle from
		// getBundle.
		final int tripId = getArguments().getInt(BUNDLE_KEY_INT_TRIP_ID);
	
		final View v = mMainView.findViewById(R.id.buttonReverse);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mbRouteReverted = !mbRouteReverted;
				// The earlier results are cleared before the opposite direction is requested, and
				// the result arrives through the same content listener.
				mListRequester.clear();
				if (mbRouteReverted) {
					mListRequester.requestReverted(tripId, mTripContentListRequesterListener);
				} else {
					mListRequester.request(tripId, mTripContentListRequesterListener);
				}
			}
		});

		// Stays disabled until mInit has created the handler. Pause and cancel are disabled as
		// well.
		v.setEnabled(false);
		UIUtils.disableView(mMainView, R.id.buttonPause, true);
		UIUtils.disableView(mMainView, R.id.buttonCancel, true);
		
		return mMainView;
	}
	
	private final TripContentListRequester<IDestination> mListRequester = new TripContentListRequester<IDestination>();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement the interface, list clicks and Go do nothing, since both
		// check mListener.
		if (activity instanceof IRouteFragmentStateListener) {
			mListener = (IRouteFragmentStateListener) activity;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The trip is loaded before configureBars so the top bar can show its name. The adapter is
		// created before any content can arrive, because the content listener casts
		// getListAdapter.
		initTripObject();
		createAdapter();
		
		WaypointDataProvider.SetVisibility(0);
		
		BaseORVMapActivity activity = null;
		if (getActivity() instanceof BaseORVMapActivity) {
			activity =  (BaseORVMapActivity)getActivity();
		}
		
		if (activity != null) {
			// Setup waits for the engine and map controller, while the bars are built at once from
			// the activity's bar manager.
			mInit.actionDelayed();		
			
	        configureBars(activity);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once init has run, the requester's route is highlighted again from index 0 if a
		// highlight already exists.
		if (mRouteCalcHandlerView != null) {
			if (mListRequester.getRotue() != null && mHighlight != null) {
				mHighlight.highlight(mListRequester.getRotue(), 0, true);				
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The distance summary view belongs to the activity layout, not to this fragment, so it is
		// hidden here when the fragment's view goes away.
		if (getActivity() != null) {
			View v = getActivity().findViewById(R.id.topShit);
			if (v != null) {
				v.setVisibility(View.GONE);
			}	
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mbRouteReverted", mbRouteReverted);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The content requester is cancelled and the state listener is cleared when the fragment
		// leaves its activity.
		mListRequester.cancel();
		mListener = null;
	}

	private void createAdapter() {
		// Maps each trip field to a view id in orv_route_item. bindView has branches only for
		// title, distance and type, so the next icon and checkbox container keep whatever the
		// layout gives them.
		Map<TripFieldName, Integer> fieldMap = new HashMap<TripFieldName, Integer>();
		
		fieldMap.put(TripFieldName.FIELD_TITLE, R.id.track_or_waypoint_name);
		fieldMap.put(TripFieldName.FIELD_TYPE, R.id.track_or_waypoint_icon);
		fieldMap.put(TripFieldName.FIELD_NEXT, R.id.next_icon);
		fieldMap.put(TripFieldName.FIELD_CHECKBOX, R.id.orvTripContentItemCheckBoxContainer);
		fieldMap.put(TripFieldName.FIELD_DISTANCE, R.id.distance);
		
		mListAdapter = new RouteContentListAdapter(getActivity(), R.layout.orv_route_item, fieldMap);
		setListAdapter(mListAdapter);
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {	
			// The click position is shifted by the header count, and getItem maps out-of-range
			// positions to 0. The details event passes the id, whether the origin is POINT, and
			// the trip name.
			IDestination item = ((RouteContentListAdapter)getListAdapter()).getItem(position - l.getHeaderViewsCount());
			
			if (mListener != null) {
				mListener.onRouteFragmentShowDetails(item.getId(), item.getOrigin() == EntityOrigin.POINT, mTrip.GetName());
			}
	}

	/**
	 * A null destination is ignored. Otherwise a network location is made from the destination's
	 * position and name, and routes for the handler's presets start using the default shared
	 * preferences.
	 */
	private void startRouteCalculation(IDestination dest) {
		if (dest != null) {
			Engine engine = EngineManager.getEngineManager().getEngine();
			Location loca = engine.getLocationResolver().createNetworkLocation(dest.getPosition().toGeographicCoord(), dest.getName());
			SmartList<Location> slist = new SmartList<Location>();
			slist.add(loca);
			mRouteCalcHandler.startRoutes(slist, PreferenceManager.getDefaultSharedPreferences(getActivity()));
			// Both objects are released once startRoutes has been called.
			loca.release();
			slist.release();
		}
	}
	
	/**
	 * The highlight is created once and reused, and is cleared when first made. The output rect
	 * starts at the current position and grows to the highlight rect. If the activity is not a map
	 * activity, outRect is left untouched.
	 */
	private void showRouteAndGetTotalRect(IRoute route, GeographicRect outRect) {
		if (route != null && getActivity() != null && getActivity() instanceof BaseORVMapActivity) {
			if (mHighlight == null) {
				BaseORVMapActivity activity = ((BaseORVMapActivity)getActivity());
				MapController controller = activity.getMapFragment().getMapController();
			
				mHighlight = new RouteHighlight(controller);
				mHighlight.clear();			
			}
			mHighlight.highlight(route, 0, true);
			GeographicCoord currentPos = UIUtils.getCurrentLoaction();
			// The output rect covers the current position and every destination of the route.
			outRect.set(currentPos);
			outRect.expandToIncludeRect(mHighlight.getRect());
		}
	}
	/********************************** UI STUFF ************************************************/
	
	private void configureBars(BaseORVActivity activity) {

		// The top bar gets the trip name if the trip loaded, a right-aligned spinner that stays
		// hidden until calculation starts, and the back text from the arguments.
		ControlBar topBar = activity.getBarManager().createStandardTopBar(true);
		if (mTrip != null) {
			topBar.setTitle(mTrip.GetName());
		}
		mProgressSpinner = topBar.addView(R.layout.view_main_progress_spinner, Alignment.RIGHT);
		mProgressSpinner.setVisibility(View.INVISIBLE);
		if (getArguments() != null) {
			topBar.setBackText(getArguments().getString(BUNDLE_KEY_INT_BACK_TEXT_ID));
		}
		
		activity.getBarManager().createBottomBar(R.layout.view_controlbar_bottom_routing);
		ControlBar bottonBar = activity.getBarManager().getBottomBar();
    	
  		RadioGroup rg = (RadioGroup)bottonBar.findViewById(R.id.route_type_selection);  
  		// The radio button is checked before its listener is set, so the initial selection does
  		// not call setRouteType or write the preference.
  		if (mRouteType == RouteOptType.Fastest) {
  			rg.check(R.id.route_type_fastest_button);
  		} else if (mRouteType == RouteOptType.Shortest) {
  			rg.check(R.id.route_type_shortest_button);
  		} else if (mRouteType == RouteOptType.LeastFreeways) {
  			rg.check(R.id.route_type_leastfwy_button);
  		}
  		
  		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each choice switches the handler's preset and refreshes the summary from the
				// handler's distances for that preset.
				if (checkedId == R.id.route_type_fastest_button) {
					setRouteType(RouteOptType.Fastest); 
					fillDistanceFieldsForCurrentPreset();
				} else if (checkedId == R.id.route_type_shortest_button) {
					setRouteType(RouteOptType.Shortest);
					fillDistanceFieldsForCurrentPreset();
				} else if (checkedId == R.id.route_type_leastfwy_button) {
					setRouteType(RouteOptType.LeastFreeways);
					fillDistanceFieldsForCurrentPreset();
				}
			}
		});

    	
  		bottonBar.findViewById(R.id.btnWaypointGoContainer).setOnClickListener(new View.OnClickListener() {
  			
  			// Captures the adapter's own list object. changeList refills it in place, so a click
  			// uses the contents at click time.
  			final List<IDestination> lDest = mListAdapter.getList();

  			@Override
  			public void onClick(View v) {
  					
  				if (mListener != null) {
  				
  					ArrayList<TripContentItemInfo> routeContentList = new ArrayList<TripContentItemInfo>();
					
					// Transform IDestination list to TripContentItemInfo list
  					TripContentItemInfo.Type type = TripContentItemInfo.Type.UNDEFINED; 
  					if (lDest != null) {
  						// Each destination becomes a TripContentItemInfo with its list index as
  						// sequence number. Its type is TRACK or WAYPOINT, otherwise UNDEFINED, and
  						// the last field is an empty string.
  						for (int i = 0; i < lDest.size(); i++) { 
  							type = TripContentItemInfo.Type.UNDEFINED;
  							if (lDest.get(i).getType() == EntityType.TRACK) {
  								type = TripContentItemInfo.Type.TRACK;
  							} else if (lDest.get(i).getType() == EntityType.WAYPOINT) {
  								type = TripContentItemInfo.Type.WAYPOINT;
  							}
  							
  							routeContentList.add(new TripContentItemInfo(i, lDest.get(i).getName(), type, lDest.get(i).getId(), lDest.get(i).getMnemonic(), ""));
  						}
  					}
  				
  					mListener.onRouteFragmentGo(mTrip, routeContentList, mbRouteReverted);
  				}
  			}
  		});
	}

		/**
		 * Throws IllegalArgumentException for types outside ROUTE_TYPE_OPT and does nothing for
		 * the current type. Otherwise it updates the handler if one exists and saves the ordinal
		 * with a synchronous commit.
		 */
		private void setRouteType(RouteOptType routetype) { 
		if (!ROUTE_TYPE_OPT.contains(routetype)) {
			throw new IllegalArgumentException("Route type should be the one of: " + ROUTE_TYPE_OPT.toString());
		}
		if (routetype != mRouteType) {
			mRouteType = routetype;
			if (mRouteCalcHandler != null) {
				mRouteCalcHandler.setRouteOpt(mRouteType);
			}
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mMainView.getContext());
			settings.edit().putInt(SHARED_PREF_ROUTE_TYPE, mRouteType.ordinal()).commit();   
		}
	}
	
	
	/**
	 * mTrip stays null when there are no arguments or the lookup by id fails. configureBars then
	 * leaves the title unset.
	 */
	private void initTripObject() {
		if (getArguments() != null) {
			final int tripId = getArguments().getInt(BUNDLE_KEY_INT_TRIP_ID);
	        mTrip = new Trip();
	        if (!TripDataProvider.GetObjectById(tripId, mTrip)) {
	        	mTrip = null;
	        }
		}
	}
	
	/**
	 * Keeps its own copy of the destinations. The current position is read once at construction,
	 * so row distances are measured from that point.
	 */
	private final class RouteContentListAdapter extends  BaseBindingAdapter<IDestination, TripFieldName> {

		private final List<IDestination> mList = new ArrayList<IDestination>();
		private boolean mIsEditMode = false;
		private GeographicCoord mCurrentPos = null;
		
		public RouteContentListAdapter(Context context, int layoutId, Map<TripFieldName, Integer> map) {
			super(context, layoutId, map);
			mCurrentPos = UIUtils.getCurrentLoaction();
		}
			
		public void changeList(Collection<IDestination> inList) {
			// The identity check stops the adapter's own list from being cleared before being
			// copied into itself. A null input empties the list.
			if (mList != inList) {
				mList.clear();
				if (inList != null) {
					mList.addAll(inList);
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		protected void bindView(int position, View v, TripFieldName field, IDestination item) {
			
			if (TripFieldName.FIELD_TITLE == field) {
				final TextView textView = (TextView) v;
				textView.setText(item.getName());
			} else if (TripFieldName.FIELD_DISTANCE == field) {
				// Straight-line spherical distance from the stored position, truncated to whole
				// units before formatting as value and unit.
				long distance = (long)GeographicDistance.calculateSphericalDistance(mCurrentPos, item.getPosition().toGeographicCoord());
				String []distanceStrings = UIUtils.getDistanceStrings(distance, true);
				((TextView)v).setText(distanceStrings[0] + " " + distanceStrings[1]);
			} else if (TripFieldName.FIELD_TYPE == field) {
				v.setVisibility(View.VISIBLE);

				// Waypoint icons take the POI flag from the entity for a WaypointDestination and
				// use true for other waypoints. Types other than TRACK and WAYPOINT get their
				// bitmap cleared.
				switch (item.getType()) {
				case TRACK :
					((ORVImageView)v).setImageFromSkin(item.getMnemonic(), false);
					break;
				case WAYPOINT : 
					if (item instanceof WaypointDestination) {
						((ORVImageView)v).setImageFromSkin(item.getMnemonic(), ((WaypointDestination)item).getEntity().IsPOI());
					} else {
						((ORVImageView)v).setImageFromSkin(item.getMnemonic(), true);
					}
					break;
				default : 
					((ImageView)v).setImageBitmap(null);
					break;			
				}
			} 
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public IDestination getItem(int position) {
			// Out-of-range positions map to 0. With an empty list, mList.get(0) throws
			// IndexOutOfBoundsException.
			if (position < 0 || position >= mList.size()) {
				position = 0; 
			}
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<IDestination> getList() {
			return mList;
		}
	}	
	
	/**
	 * Merges two rects before passing them to the base view: the trip route rect set by the
	 * fragment and the rect reported by route calculation.
	 */
	private final class MyRouteCalcHandlerView extends RouteCalcHandlerView {

		
		private GeographicRect mRouteCalcRect = null;
		private GeographicRect mRouteRect = null;
		
		public MyRouteCalcHandlerView(MapController mapController) {
			super(mapController);
		}
		
		@Override
		public void notifyRouteCalcRectChange(GeographicRect rect) {
			// The calc rect is stored even when it is not shown alone, so a later setRouteRect can
			// merge with it.
			mRouteCalcRect = rect;
			if (mRouteRect == null) {
				super.notifyRouteCalcRectChange(rect);
			} else {
				// Clones the route rect so that expanding it does not change the stored
				// mRouteRect.
				GeographicRect newRect = mRouteRect.clone();
				newRect.expandToIncludeRect(rect);
				super.notifyRouteCalcRectChange(newRect);
			}
		}

		@Override
		public void runOnUiThread(Runnable action) {
			// Work is posted to the fragment's root view, so it runs on the UI thread.
			mMainView.post(action);
		}
		
		/**
		 * A new rect that is not equal to the current one is reported, joined with the calc rect
		 * if there is one. Null clears the route rect and falls back to the calc rect alone.
		 */
		public void setRouteRect(GeographicRect rect) {
			if (rect != null) {
				if (!rect.equals(mRouteRect)) {
					mRouteRect = rect;
					
					if (mRouteCalcRect != null) {
						GeographicRect newRect = mRouteCalcRect.clone();
						newRect.expandToIncludeRect(mRouteRect);
						super.notifyRouteCalcRectChange(newRect);
					} else {
						super.notifyRouteCalcRectChange(mRouteRect);
					}
					
				}
			} else {
				if (mRouteRect != null) {
					if (mRouteCalcRect != null) {
						super.notifyRouteCalcRectChange(mRouteCalcRect);
					}
				}
				mRouteRect = rect;
			}
		}
		
		@Override
		public void updateCurrentPreset() {
			// Called by the base view, and refreshes the summary for the handler's current preset.
			fillDistanceFieldsForCurrentPreset();
		}
	}
	
	/**
	 * Reads the current preset's results, with index 0 as the calculated street distance and index
	 * 1 as the calculated total. With no results, it hides the summary and empties all six text
	 * views.
	 */
	private void fillDistanceFieldsForCurrentPreset() {
		if (mRouteCalcHandler == null) {
			return;
		}
		Activity activity = getActivity();
		TimeAndDistance []timeAndDistance = mRouteCalcHandler.getDistancesAndTimes(mRouteCalcHandler.getCurrentOpt());
		if (timeAndDistance == null || timeAndDistance.length < 1) {
			if (activity != null) {
				activity.findViewById(R.id.topShit).setVisibility(View.GONE);
				resetValueAndUnits((TextView)activity.findViewById(R.id.distanceTotalValue), (TextView)activity.findViewById(R.id.distanceTotalUnits));
				resetValueAndUnits((TextView)activity.findViewById(R.id.distanceStreetValue), (TextView)activity.findViewById(R.id.distanceStreetUnits));
				resetValueAndUnits((TextView)activity.findViewById(R.id.distanceDirtValue), (TextView)activity.findViewById(R.id.distanceDirtUnits));
			}
			return;
		}

		double total = 0;
		double streetDistance = 0; 
		double norouteDistance = 0;
		double dirtDistance = 0;
		
		if (timeAndDistance.length > 0) {
			streetDistance = timeAndDistance[0].getDistance();
		}

		// With only one entry, total stays 0, so no unrouted part is added and the total becomes
		// street plus trip dirt.
		if (timeAndDistance.length > 1) {
			total = timeAndDistance[1].getDistance();
		}
		
		// Example: calc street 5000 and total 12000, with trip street 2000 and trip dirt 3000.
		// The unrouted part is 12000 - 5000 = 7000, street becomes 7000, dirt becomes 10000, and
		// the total becomes 17000.
		if (total > 0) {
			norouteDistance = total - streetDistance;
		}
		streetDistance += mListRequester.getTotalStreetDistance();
		dirtDistance += norouteDistance + mListRequester.getTotalDirtDistance();
		
		// The total is the sum of street and dirt.
		if (dirtDistance != 0 || streetDistance != 0) {
			// If street and dirt are both zero, total keeps the handler's value.
			total = dirtDistance + streetDistance;
		}
		
		if (activity != null) {
			
			activity.findViewById(R.id.topShit).setVisibility(View.VISIBLE);
			
			setValueAndUnits(total, (TextView)activity.findViewById(R.id.distanceTotalValue), (TextView)activity.findViewById(R.id.distanceTotalUnits));
			setValueAndUnits(streetDistance, (TextView)activity.findViewById(R.id.distanceStreetValue), (TextView)activity.findViewById(R.id.distanceStreetUnits));
			setValueAndUnits(dirtDistance, (TextView)activity.findViewById(R.id.distanceDirtValue), (TextView)activity.findViewById(R.id.distanceDirtUnits));
		}
	}
	
	private void setValueAndUnits(double meters, TextView valueView, TextView unitsView) {
		// Negative distances leave both views unchanged.
		if (meters < 0.0) {
			return;
		}
		// Index 0 holds the value text and index 1 the unit text.
		String []valueAndUnits = UIUtils.getMilesStrings((float)meters, getActivity(), true);
		valueView.setText(valueAndUnits[0]);
		unitsView.setText(valueAndUnits[1]);
	}
	
	private void resetValueAndUnits(TextView valueView, TextView unitsView) {
		valueView.setText("");
		unitsView.setText("");
	}
	
	/**
	 * Writes the trip id and back text that onCreateView, initTripObject and configureBars read
	 * back.
	 */
	public static Bundle getBundle(Bundle args, int tripId, String backText) {
        args.putInt(BUNDLE_KEY_INT_TRIP_ID, tripId);
        args.putString(BUNDLE_KEY_INT_BACK_TEXT_ID, backText);
        return args;
    }
	
	public static Bundle getBundle(int tripId, String backText) {
        return getBundle(new Bundle(), tripId, backText);
    }

	
	
	// Route item with its middle, start and stop positions
	private final class RouteContentItemInfo extends TripContentItemInfo {
		public GeographicCoord mPosition;
		public GeographicCoord mStart;
		public GeographicCoord mStop;
		public boolean mReverted;
		public Track mTrack;
	
		public RouteContentItemInfo(int sequenceNumber, Track track, boolean reverted) { 
			super(sequenceNumber, track, true);
			
			// Uses the middle point as the position and the first and last points as start and
			// stop. For example, 7 points give middle index 3 and stop index 6.
			int count = track.GetPointsCount();
			mPosition = new GeographicCoord(track.GetPointLat(count/2), track.GetPointLon(count/2));
			mStart = new GeographicCoord(track.GetPointLat(0), track.GetPointLon(0));
			mStop = new GeographicCoord(track.GetPointLat(count-1), track.GetPointLon(count-1));
			mReverted = reverted; 
			mTrack = track; 
		}
		
		public RouteContentItemInfo(int sequenceNumber, Waypoint waypoint, boolean reverted) { 
			super(sequenceNumber, waypoint);
			
			mPosition = new GeographicCoord(waypoint.GetLat(), waypoint.GetLon());
			// A waypoint has a single point, so start and stop equal the position, and mTrack
			// stays null.
			mStart = mPosition;
			mReverted = reverted;
			mStop = mPosition;
		}
		
		/**
		 * Linear destinations use their middle point and their own start and finish. Other
		 * destinations use one position for all three fields.
		 */
		public RouteContentItemInfo(int sequenceNumber, IDestination track, boolean reverted) { 
			super(sequenceNumber, track, true);
			
			if (track instanceof ILinearDestination) {
				ILinearDestination line = (ILinearDestination) track;
				int count = line.getPointsCount(); 
				mPosition = line.getPoint(count/2).toGeographicCoord();
				mStart = line.getStartPosition().toGeographicCoord();
				mStop = line.getFinishPosition().toGeographicCoord();
				mReverted = reverted;
				mTrack = null;
			} else {
				mPosition = track.getPosition().toGeographicCoord();
				mStart = mPosition;
				mStop = mPosition;
				mReverted = reverted;
			}
		}
	}
	

	/**
	 * Details carry the destination id, whether its origin is POINT, and the trip name. Go carries
	 * the trip, the converted list and the reversal flag.
	 */
	public interface IRouteFragmentStateListener {
		public void onRouteFragmentShowDetails(int objectId, boolean isWaypoint, String name);
		public void onRouteFragmentGo(Trip trip, ArrayList<TripContentItemInfo> routeContentList, boolean reverted);
	}

}
