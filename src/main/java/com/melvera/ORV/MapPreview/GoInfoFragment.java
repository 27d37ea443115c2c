/*
 * Shows the details of one stored track and lets the user start navigation to its first or last
 * point. onCreate reads the track id and restores three routing flags, and onCreateView inflates
 * the layout and marks it stale. onStart then builds the bars, fills the views through
 * updateFragment and hands the track's bounding box to the hosting activity. A tap on either
 * bottom button stores the direction and passes the TrailLimiter trial check. It then asks whether
 * to cancel an existing route and whether to also hand off to an external navigation app, before
 * it builds the in-app route. The flags are saved across recreation, so a pending cancel-route
 * prompt comes back.
 */
package com.melvera.ORV.MapPreview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceAndAlarmNotifier;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Trial.TrailLimiter;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;

/**
 * The hosting activity has to be a BaseORVActivity that implements GoInfoFragmentListener, because
 * onAttach casts it to both and later code calls through both fields.
 */
public class GoInfoFragment extends TrailFragment implements BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener {
	
	/**
	 * Interface for listeners of the events of this fragment.
	 */
	public interface GoInfoFragmentListener {

		/**
		 * Invoked when the back button pressed. 
		 */
		public void OnBackGoInfoFragment();
		
		/**
		 * Called from onStart right after updateFragment has assigned mTrail, so the rect reflects
		 * the track just loaded.
		 */
		public void showGoTrail(final int trailId, final GeographicRect rect);
		
	}

	public static final String TAG = "GoInfoFragment";  	
	
	/**
	 * Argument key for the track id; onCreate reads it from getArguments, so the fragment must be
	 * created with an arguments bundle.
	 */
	public static final String TRAIL_ID = "TRAIL_ID";	

	private static final String IS_ABOUT_TO_CREATE_NEW_ROUTE_KEY = "mIsAboutToCreateNewRoute";
	
	public static final String IS_ROUTE_TO_END_KEY = "mIsRouteToEnd";

	private static final String INTENT_ROUTE_DIR = "mIntentRouteDir";
	
	/**
	 * Command ids that the bottom-bar listeners pass to onClick; they share one switch with the
	 * BaseUserInteractionManager dialog button ids.
	 */
	private static final int ID_TG_GO_TO_START       = 50;	
	private static final int ID_TG_GO_TO_END         = 60;	
	private static final int ID_TG_CREATE_ROUTE_CONFIRMED = 71;
	private static final int ID_TG_CANCEL_FROM_CREATE_ROUTE = 70;


	private BaseORVActivity mActivity;
	
	/**
	 * True while the cancel-route yes/no prompt is pending; setToolBars shows the prompt again
	 * when this is still true after recreation.
	 */
	private boolean mIsAboutToCreateNewRoute = false;
	
	/**
	 * Copy of the direction flag taken when the route chain continues; createRouteAlongTrail
	 * passes its negation to startRoute.
	 */
	private boolean mIsRouteToEnd = false;
	
	private GoInfoFragmentListener mListener;
	
	private int m_nTrailId;
	
	/**
	 * True after the start button and false after the end button; it selects the first or last
	 * track point in createRouteAlongTrailExternal and is the value the trial callbacks forward.
	 */
	private boolean mIntentRouteDir = false;
	
	/**
	 * Set in onCreateView so that each freshly inflated view is filled even when mTrailID already
	 * matches the requested id.
	 */
	boolean mNeedUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_nTrailId = getArguments().getInt(TRAIL_ID);
		
		// On first creation there is no saved state, so the three flags keep their false defaults.
		if (null != savedInstanceState) {
			mIsAboutToCreateNewRoute = savedInstanceState.getBoolean(IS_ABOUT_TO_CREATE_NEW_ROUTE_KEY, false);
			mIsRouteToEnd = savedInstanceState.getBoolean(IS_ROUTE_TO_END_KEY, false);
			mIntentRouteDir = savedInstanceState.getBoolean(INTENT_ROUTE_DIR, false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState, container.getContext());
		
		View view = inflater.inflate(R.layout.view_go_info, container, false);		
		
		View grp = view.findViewById(R.id.descriptionGroup_2);
		if (null != grp) {
			grp.setVisibility(View.GONE);
		}		
		
		view.setOnKeyListener(this);
		
		mNeedUpdate = true;
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		setToolBars();
		
		// The engine from MainApplication supplies the location provider that updateFragment uses
		// for the distance labels.
		updateFragment(m_nTrailId, ((MainApplication) getActivity().getApplication()).getEngine());
		
		// Must follow updateFragment, because getTrailRect reads mTrail, which updateFragment
		// assigns.
		mListener.showGoTrail(m_nTrailId, getTrailRect());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mActivity = (BaseORVActivity) activity;
			mListener = (GoInfoFragmentListener) activity;
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Reads the optional "IS_ROUTE_CONTENT" argument; missing arguments or a missing key give
	 * false. The only effect is blanking the completed-count text.
	 */
	private boolean isRouteContent() {
		boolean bIsRouteContent = false;
		Bundle arg = getArguments();
		if (null != arg) {
			bIsRouteContent = arg.getBoolean("IS_ROUTE_CONTENT", false);
		}
		return bIsRouteContent;
	}
	
	private void updateFragment(final int id, final Engine engine) {
		// Work is done only when the id differs from the one shown or the view was just inflated;
		// otherwise the existing views are left as they are.
		if (id != mTrailID || mNeedUpdate) {
			Invalidate();
			mTrailID = id;
			mNeedUpdate = false;
		} else {
			return;
		}
		
		Track track = new Track();
		Trip trip = new Trip();
		// The trip is looked up only if the track exists; otherwise both stay freshly constructed
		// objects, and mTrail still receives that track.
		if(TrackDataProvider.GetObjectById(id, track)){
			TripDataProvider.GetObjectById(track.GetTripId(), trip);
		}
		mTrail = track;
		
		// Set frame image
		ORVImageView objectImageView = (ORVImageView) getView().findViewById(R.id.objectImageView);
		if (objectImageView != null) {
			int nMnemId = 0;
			final String type2val = track.FindValue("Type2");
			// Exact "VerifiedTrail" wins first, then any Type2 containing "route" in any letter
			// case (e.g. "BikeRoute"); a missing or other value falls back to the track icon.
			if (null != type2val && type2val.equals("VerifiedTrail")) {
				nMnemId = WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false);
			}
			else if (null != type2val && type2val.toLowerCase().contains("route")) {
				nMnemId = WaypointDataProvider.GetMnemIdByName("ROUTE_SECTION_ICON", false);
			}
			else {
				nMnemId = WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false);
			}
			objectImageView.setImageFromSkin(nMnemId, false);
		}
		
		// Name, difficulty icon and length are drawn by the shared header code in the base class.
		depictCommonPart(track.GetName(), track.GetDifficulty(), (float) WPTrailTripManager.getTrailLength(track));
		
		setRating();

		// Wish-list trips show the completed count and the author in the right and left slots;
		// other trips show the track's date converted to local time.
		if (WPTrailTripManager.isTripWishList(trip)) {
			final TextView objectInformation = (TextView) getView().findViewById(R.id.txtObjectInformation);
			objectInformation.setVisibility(View.GONE);

			final TextView objectInformationRight = (TextView) getView().findViewById(R.id.txtObjectInformationRight);
			if (objectInformationRight != null) {
				objectInformationRight.setVisibility(View.VISIBLE);
				// For route content the right slot gets empty text but remains visible.
				String strToWp = isRouteContent() ? "" : WPTrailTripManager.getTrailCompleted(track) + " " + getActivity().getString(R.string.ID_JOURNAL_COMPLETED);
				objectInformationRight.setText(strToWp);
			}

			final TextView objectInformationLeft = (TextView) getView().findViewById(R.id.txtObjectInformationLeft);
			if (objectInformationLeft != null) {
				objectInformationLeft.setVisibility(View.VISIBLE);
				objectInformationLeft.setText(track.FindValue("Author"));
			}
		} else {
			final TextView objectInformation = (TextView) getView().findViewById(R.id.txtObjectInformation);
			if (objectInformation != null) {
				String date = DateTimeUtils.IsoDateToReadableDate(DateTimeUtils.convertDateTimeToLocal(track.GetDateTime()));
				objectInformation.setText(date);
			}
		}
		
		//get the distance to start/end
		GeographicCoord currentPos = null;
		// A current position is taken only when both the provider and a fix exist; without one,
		// neither distance label is set.
		LocationProvider lp = engine.getLocationProvider();
		if (lp != null) {
			GPSLocation gps = lp.getLocation();
			if (gps != null) {
				currentPos = gps.getPosition();
			}
		}

		final TextView milesFromStart = (TextView) getView().findViewById(R.id.txtMilesFromStart);
		if (milesFromStart != null && currentPos != null) {
			GeographicCoord startPoint = new GeographicCoord(
					track.GetPointLat(0),
					track.GetPointLon(0));
			// Distance from the current fix to point 0, truncated to a long before formatting;
			// getDistanceStrings returns the value and the unit, and the label resource is
			// appended directly after the unit.
			long dist = (long) GeographicDistance.calculateSphericalDistance(currentPos, startPoint);
			String[] distStrings = UIUtils.getDistanceStrings(dist, Engine.Units.UNITS_METRIC == mUnits);
			milesFromStart.setText(distStrings[0] + " " + distStrings[1] + getString(R.string.ID_GO_INFO_FRAGMENT_FROM_START_LABEL));			
		}
		
		final TextView milesFromEnd = (TextView) getView().findViewById(R.id.txtMilesFromEnd);
		if (milesFromEnd != null && currentPos != null) {
			// Same calculation for the last point, at index GetPointsCount() - 1.
			GeographicCoord startPoint = new GeographicCoord(
					track.GetPointLat(track.GetPointsCount() - 1),
					track.GetPointLon(track.GetPointsCount() - 1));
			long dist = (long) GeographicDistance.calculateSphericalDistance(currentPos, startPoint);
			String[] distStrings = UIUtils.getDistanceStrings(dist, Engine.Units.UNITS_METRIC == mUnits);
			milesFromEnd.setText(distStrings[0] + " " + distStrings[1] + getString(R.string.ID_GO_INFO_FRAGMENT_FROM_END_LABEL));			
		}		
	
	}
	
	/**
	 * Shows the rating as a bar whose maximum, star count and value are all the rating, so every
	 * shown star is filled.
	 */
	private void setRating() {
		RatingBar ratingBar = (RatingBar) getView().findViewById(R.id.rating_bar);
		if(null != ratingBar) {
			int rating = 0;
			// A rating of "3" gives max, stars and value 3; text that is not an integer leaves 0,
			// and a negative number is raised to 0.
			String strRating = mTrail.GetRating().trim();

		    try {
		        // Attempt to convert the rating string to an int
		    	rating = Integer.parseInt(strRating);
		        if (rating < 0)
		        	rating = 0;
		    }catch(Exception e) {}				

		    ratingBar.setMax(rating);
			ratingBar.setNumStars(rating);
			ratingBar.setRating(rating);
			// A zero rating hides the bar with INVISIBLE, so it still occupies its layout space.
			if(0 == rating)
				ratingBar.setVisibility(View.INVISIBLE);
		}		
	}	

	/**
	 * Rebuilds the top and bottom bars on every start; the two follow buttons send
	 * ID_TG_GO_TO_START or ID_TG_GO_TO_END to onClick.
	 */
	private void setToolBars() {
		mActivity.setTitle(R.string.ID_TRAIL_GO_TITLE);
		mActivity.getBarManager().createStandardTopBar(true);
		mActivity.getBarManager().getTopBar().setTitle(getString(R.string.ID_TRAIL_GO_TITLE));
		mActivity.getBarManager().createBottomBar(R.layout.trail_go_bottom_bar);
		mActivity.getBarManager().getTopBar().setBackText("Info");
		
		View button = mActivity.getBarManager().getBottomBar().findViewById(R.id.btnFollowToStart);
		if(button != null)
			button.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0,ID_TG_GO_TO_START,this));
		
		button = mActivity.getBarManager().getBottomBar().findViewById(R.id.btnFollowToEnd);
		if(button != null)
			button.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0,ID_TG_GO_TO_END,this));		

		if (mIsAboutToCreateNewRoute)
			mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);			
	}
	
	/**
	 * Sends the chosen endpoint to the external navigation app stored in preferences; nothing
	 * happens when that preference is empty or equals the "none" entry. The track is reloaded by
	 * mTrail's id, and point 0 is used when mIntentRouteDir is true, otherwise the last point.
	 */
	private void createRouteAlongTrailExternal() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String app = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
		if (app != null && !app.isEmpty() && !getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(app)) {
			Track trip = new Track();

			TrackDataProvider.GetObjectById(mTrail.GetID(), trip);
			int index;
			if (mIntentRouteDir) { //going to start
				index = 0;
			} else {
				index = trip.GetPointsCount() - 1;
			}
			GeoPos pos = new GeoPos(trip.GetPointLat(index), trip.GetPointLon(index));
			NavigationManager.navigateTo(getActivity(), app, pos.lat, pos.lon);
		}
	}
	
	/**
	 * The route chain continues only when the host is an ORVMapPreviewActivity; any other host
	 * logs the cast failure and stops. TrailLimiter runs the callback with the current direction
	 * when following this trail is allowed.
	 */
	private void createRouteWithTrialCheck() {
		ORVMapPreviewActivity activity = null;
		try {
			activity = (ORVMapPreviewActivity) getActivity();
		} catch (ClassCastException e) {
			Log.v(TAG, "createRouteWithTrialCheck", e);
		}
		
		if (null != activity) {
			TrailLimiter.checkTrial(activity, this, mTrail.GetPublicId(), true, R.string.ID_TR_FOLLOW_ERROR, new TrailLimiter.Action() {
				
				@Override
				public void exec() {
					createRouteAskIfCancelPrevRoute(mIntentRouteDir);
				}
			});
		}
	}

	/**
	 * Single dispatcher for the bottom-bar buttons and the dialog answers; dialog answers are
	 * matched by the message resource passed as param.
	 */
	@Override
	public void onClick(int buttonID, int param) {
		switch (buttonID) {
	        case ID_TG_GO_TO_START:{
	        	mIntentRouteDir = true; 
	        	// Copies the name currently shown in the header into ORVTrackMeActivity's static
	        	// field before the route chain starts.
	        	ORVTrackMeActivity.m_strObjectToRoutToName = ((TextView) mActivity.findViewById(R.id.txtObjectName)).getText().toString();
	        	createRouteWithTrialCheck();
	        	break;
	        }
	        case ID_TG_GO_TO_END:{
	        	mIntentRouteDir = false;
	        	ORVTrackMeActivity.m_strObjectToRoutToName = ((TextView) mActivity.findViewById(R.id.txtObjectName)).getText().toString();
	        	createRouteWithTrialCheck();
	        	break;
	        }
	        case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:{
				switch(param) {
					// Cancel on the external-app prompt still builds the in-app route, only
					// without the hand-off.
					case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS :{
						createRouteAlongTrail();
						break;
					}
				}
			        	break;
			}
	        case BaseUserInteractionManager.ID_OK_BUTTON_ID:{
	        	switch(param) {
	        		case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS :{
	        			// OK builds the in-app route first and then opens the external app for the
	        			// same endpoint.
	        			createRouteAlongTrail();
	        			createRouteAlongTrailExternal();
						break;
	        		}
	        	}
       			break;
	        }
	        case BaseUserInteractionManager.ID_YES_BUTTON_ID:{
	        	switch (param) {
					case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE: {
						// Yes cancels the existing route and moves on to the external-app
						// question; clearing the pending flag keeps recreation from showing the
						// prompt again.
						mActivity.cancelRoute();
						createRouteAskIfUseExternal();
						mIsAboutToCreateNewRoute = false;
						break;
					}
	    		}
	        	break;
	        }
	        case BaseUserInteractionManager.ID_NO_BUTTON_ID:{
	        	switch(param) {
	        		case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE:{
	        			// No keeps the existing route and drops the new one.
	        			mIsAboutToCreateNewRoute = false;
	        			break;
	        		}
	    		}
	        	break;
	        }
	    }
	}

	/**
	 * When a route already exists, the chain pauses on the yes/no prompt and resumes in onClick;
	 * otherwise it goes straight to the external-app question.
	 */
	private void createRouteAskIfCancelPrevRoute(final boolean bWantToEnd) {		
		mIsRouteToEnd = bWantToEnd;
		if (OdUtils.doWeHaveRoute()) {
			mIsAboutToCreateNewRoute = true;
			mActivity.getBarManager().showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);			
		}
		else {
			createRouteAskIfUseExternal();
		}
	}

	private void createRouteAskIfUseExternal() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String strSelectedApp = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
		// Without a usable external app the in-app route starts at once. Otherwise the prompt
		// title gets ###App### replaced by the stored app name and ###Dest### by the track name.
		if (strSelectedApp == null || strSelectedApp.isEmpty() || getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(strSelectedApp)) {
			createRouteAlongTrail();
		}
		else {
			String title = getString(R.string.ID_USE_MAPS_TO_GET_DIRECTIONS);
			String strAppName = settings.getString(getString(R.string.PREF_NAVIGATION_APP_NAME), "");
			title = title.replace("###App###", strAppName);
			title = title.replace("###Dest###", mTrail.GetName());
			mActivity.getBarManager().showOkCancelDialog(title, R.string.ID_USE_MAPS_TO_GET_DIRECTIONS, 0);
		}
	}

	/**
	 * Reloads the track by m_nTrailId, builds a destination over it with an empty extra list,
	 * starts guidance and opens the route activity; a missing track does nothing. mIsRouteToEnd is
	 * true after the start button, so startRoute then receives false, and true after the end
	 * button.
	 */
	private void createRouteAlongTrail() {
		Track trip = new Track();
		if(TrackDataProvider.GetObjectById(m_nTrailId, trip)){			
			Destinations.IDestination trail_direction = Destinations.from(trip, new ArrayList());
			GuidanceAndAlarmNotifier.startRoute(getActivity(), 
					Destinations.asRoute(trail_direction), !mIsRouteToEnd);
			MainORVActivity.startRouteActivity(getActivity());
		}		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			mListener.OnBackGoInfoFragment();
		}
		return false;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_ABOUT_TO_CREATE_NEW_ROUTE_KEY, mIsAboutToCreateNewRoute);
		outState.putBoolean(IS_ROUTE_TO_END_KEY, mIsRouteToEnd);
		outState.putBoolean(INTENT_ROUTE_DIR, mIntentRouteDir);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Handles the result of TrailLimiter's screen; on an OK result the trail is marked
		// followed and the route chain resumes with the stored direction, which is why
		// mIntentRouteDir is saved.
		if (TrailLimiter.isOkAction(requestCode, resultCode)) {
			TrailLimiter.setTrailFollowed(mTrail.GetPublicId(), getActivity(), R.string.ID_TR_FOLLOW_ERROR, true, new TrailLimiter.Action() {
				
					@Override
					public void exec() {
						createRouteAskIfCancelPrevRoute(mIntentRouteDir);
					}
			});
		}
		
		
	}

}
