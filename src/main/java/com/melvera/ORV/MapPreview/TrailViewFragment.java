/*
 * Shows the details of one trail and its waypoints, from one of two sources. The source is a
 * stored track: the TRAIL argument is loaded through TrackDataProvider and WaypointDataProvider.
 * Or it is a search result: the TRIP_LIST_ITEM_INFO argument, whose waypoints come from a
 * WaypointSearchHelper. onCreate reads the arguments and restores saved state. onStart then builds
 * the bars, fills the views, asks the owner activity to draw the trail on the map, and redraws any
 * waypoints checked for deletion. The owner activity must implement TrailViewFragmentListener and
 * ORVActivityOnClick and extend BaseORVActivity. Bottom bar buttons and dialog answers come back
 * through onClick(int, int), which handles route creation, attribute editing and waypoint
 * deletion. The deletion flow uses the shared check mode state: mIsCheckMode and
 * mWaypointToDeleteIds.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.WaypointSearchHelper;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.ObjectDrop;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;

/**
 * Handles four kinds of input: waypoint button clicks (onClick(View)), check box changes while in
 * delete mode (onCheckedChanged), bar commands (onClick(int, int)) and the back key (onKey).
 */
public class TrailViewFragment extends TrailFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BaseUserInteractionManager.ORVActivityOnClick, View.OnKeyListener
{
	/**
	 * TrailViewFragmentListener is a communication interface between fragment and owner activity.
	 */
	public interface TrailViewFragmentListener
	{
		/**
		 * This method use to forward a call to owner activity when waypoint is selected.
		 * @param isWebSearch - if it is true then it was selected waypoint from search result.
		 * @param item - search result item.
		 * @param name - name of the trail.
		 * @param wp - waypoint description.
		 * @param editable - if it is true the trail is editable.
		 */
		public void onWaypointSelected(boolean isWebSearch, SearchResult item, String name, WaypointDescription wp,
									   boolean editable);

		/**
		 * Called from onKey when the back key is released on the fragment's root view.
		 */
		public void onBackTrailViewFragment();

		/**
		 * This method use to forward a call to owner activity when the fragment view is destroyed.
		 * @param id - id of trail.
		 */
		public void onDestroyViewTrailViewFragment(int id);

		/**
		 * Called from fillTrailData only when a search result item is shown, after its views are
		 * filled.
		 */
		public void searchWaypoints();

		/**
		 * Called from onStart. For a search result it gets true, index -1 and the helper's
		 * waypoint list. For a stored trail it gets false, the trail index and null.
		 */
		public void showTrail(boolean isSearchTrail, GeographicRect boundingRectForTrail, int indexInTrailList,
							  SearchResultList wpList);

		/**
		 * Called at the end of a successful updateFragment for a stored trail, after the waypoint
		 * buttons are rebuilt.
		 */
		public void onUpdateEnabledState();

		/**
		 * Receives the trail index and the IS_ROUTE_CONTENT argument, either directly or once the
		 * premium check in onClick(int, int) passes.
		 */
		void onCreateRoute(int trailId, boolean isRouteContent);

		/**
		 * This method use to forward a call to owner activity when waypoint is selected for delete
		 * @param nParentId trail id
		 * @param nWaypointId waypoint id
		 * @param bCheck true if waypoint is selected
		 * @param bShowDialog true if the selected waypoints were deleted
		 */
		public void onWaypointCheckedDeleted(int nParentId, int nWaypointId, boolean bCheck, boolean bShowDialog);

		/**
		 * Reached in two ways: from the helper's completion callback, or at once from
		 * searchWaypoints when the helper has already finished.
		 */
		public void onWaypointSearchDone(TrailViewFragment trailViewFragment, SearchResultList list);

		/**
		 * Read just before a search starts, to set whether the helper searches online. If there is
		 * no listener, false is used.
		 */
		public boolean isOnlineSearch();

		/**
		 * Search result of the trail being shown. Its Type2 and VehicleType values drive the
		 * vehicle icons, and it seeds the EditObjectData for the attribute editor.
		 */
		public SearchResult getTrailSearchResult();
	}

	/**
	 * This structure holds all useful information about waypoint relating to this trail.
	 */
	public static class WaypointDescription
	{
		/**
		 * Database id of the waypoint. trailID is the index of the trail it was read for, and
		 * trailPointNumber is the track point index from GetTrkPtIdx.
		 */
		int ID;
		int trailID;
		int trailPointNumber;
	}

	public static final String TAG = TrailViewFragment.class.getName();
	/**
	 * Argument key for the EditObjectData of a stored trail. It is used when TRIP_LIST_ITEM_INFO
	 * is absent.
	 */
	public static final String TRAIL = "TRAIL";
	/**
	 * Argument key for the TTWListItem of a search result. Whether this value is present is what
	 * selects search mode throughout the class.
	 */
	public static final String TRIP_LIST_ITEM_INFO = "TRIP_LIST_ITEM_INFO";
	/**
	 * Despite the name, the value stored under this key is the ScrollView's vertical offset
	 * (getScrollY).
	 */
	public static final String HORIZONTAL_SCROLL_POS = "HORIZONTAL_SCROLL_POS";
	public static final String IS_CHECK_MODE = "IS_CHECK_MODE";
	public static final String SELECTED_IDS = "SELECTED_IDS";
	public static final String IS_FIRST = "IS_FIRST";
	public static final String BACK_TEXT = "BACK_TEXT";
	public static final String EDITABLE = "EDITABLE";
	public static final String HIDE_SAVE_BUTTON = "HIDE_SAVE_BUTTON";
	/**
	 * Command ids passed to ORVActivityOnClickListner on the bar buttons and switched on in
	 * onClick(int, int).
	 */
	static final int ID_TV_CANCEL_FROM_DELETE_WAYPOINTS = 70;
	static final int ID_TV_DELETE_WAYPOINTS_CONFIRMATION = 71;
	static final int ID_TV_EDIT_TRAIL = 72;
	static final int ID_TV_CREATE_ROUTE_COMMAND = 73;
	static final int ID_TV_ATTRIBUTES = 74;
	static final int ID_ORV_SEARCH_RESULTS_SAVE = 75;
	static final int ID_TV_DELETE_WAYPOINTS = 76;
	static final int ID_TV_CREATE_P2P_ROUTE_COMMAND = 77;
	/**
	 * Command id of the attribute button on the search result bottom bar. It leads to the same
	 * editor as ID_TV_ATTRIBUTES.
	 */
	public static final int ID_WS_TRAIL_ATTRIBUTES = 256189351;
	public static final int KEY_PRODUCT_PURCHASE = 103;
	/**
	 * mListener, mActivity and mSaveListener all refer to the same host activity, cast in
	 * onAttach.
	 */
	private TrailViewFragmentListener mListener;
	private BaseUserInteractionManager.ORVActivityOnClick mSaveListener;
	private EditObjectData mEditObjectData;
	private TTWListItem mTVTripItemInfo;
	private BaseORVActivity mActivity;
	/**
	 * Ids of the stored trail's waypoints, in the order their buttons were built. Check box tags
	 * index into this list.
	 */
	private ArrayList<Integer> mWaypointIds;
	/**
	 * Ids checked for deletion. The list is saved and restored across recreation, and onStart
	 * redraws it on the map.
	 */
	private ArrayList<Integer> mWaypointToDeleteIds;
	/**
	 * One description per waypoint, in the same order as mWaypointIds. onClick(View) uses a
	 * button's index to pick the entry passed to the listener.
	 */
	private ArrayList<WaypointDescription> mTVWaypointIds;
	/**
	 * Created only when waypoints must be searched or restored. While it is non-null, clicks are
	 * treated as search result clicks.
	 */
	private WaypointSearchHelper mWaypointSearch;
	/**
	 * Captured in onDestroyView, saved in onSaveInstanceState and applied in onResume.
	 */
	private int mHorizontalScrollPosition;
	private boolean mIsCheckMode;
	private String backText;
	private boolean editable;
	private boolean m_bIsParentRoute = false;
	/**
	 * Once true from the arguments or saved state, it stays true. onSaveInstanceState writes it
	 * only in that case.
	 */
	private boolean m_bHideSaveButton;

	/**
	 * The lists start empty so that size() calls in onStart and the click handlers work before any
	 * data has loaded.
	 */
	public TrailViewFragment()
	{
		mTVTripItemInfo = null;
		mWaypointIds = new ArrayList<Integer>();
		mWaypointToDeleteIds = new ArrayList<Integer>();
		mTVWaypointIds = new ArrayList<WaypointDescription>();
	}

	/**
	 * All three casts run in one try block, so a failed cast leaves that field and any later ones
	 * null. The failure is only logged.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (TrailViewFragmentListener) activity;
			mActivity = (BaseORVActivity) activity;
			mSaveListener = (BaseUserInteractionManager.ORVActivityOnClick) activity;
		}
		catch (ClassCastException e)
		{
			Log.d(TAG, "Client should implement TrailViewFragmentListener interface and extend BaseORVActivity");
		}
	}

	/**
	 * Arguments are read first, so saved state can refine them: for example, the saved hide flag
	 * can only turn the save button off, never back on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			// When true, depictTrailData uses the route section icon instead of the trail or track
			// icon.
			m_bIsParentRoute = args.getBoolean("is_parent_route", false);
			mEditObjectData = args.getParcelable(TRAIL);
			mTVTripItemInfo = args.getParcelable(TRIP_LIST_ITEM_INFO);
			backText = args.getString(BACK_TEXT);
			editable = args.getBoolean(EDITABLE, false);
			m_bHideSaveButton = args.getBoolean(HIDE_SAVE_BUTTON, false);

		}
		if (savedInstanceState != null)
		{
			mHorizontalScrollPosition = savedInstanceState.getInt(HORIZONTAL_SCROLL_POS, 0);
			mIsCheckMode = savedInstanceState.getBoolean(IS_CHECK_MODE, false);
			// Replaces the empty list from the constructor with the checked ids saved by
			// onSaveInstanceState.
			mWaypointToDeleteIds = savedInstanceState.getIntegerArrayList(SELECTED_IDS);
			// The helper is rebuilt only when the saved state holds its data. Restoring also needs
			// the application's ReferenceCountable drop, so without the drop the helper stays
			// empty.
			if (WaypointSearchHelper.haveSomethingToRestored(savedInstanceState))
			{
				if (mWaypointSearch == null)
				{
					createWaypointSearch();
				}
				ObjectDrop<ReferenceCountable> drop = getReferenceCountableDrop();
				if (drop != null)
				{
					mWaypointSearch.restoreFromDrop(savedInstanceState, drop);
				}
			}
			if (!m_bHideSaveButton)
			{
				m_bHideSaveButton = savedInstanceState.getBoolean(HIDE_SAVE_BUTTON, m_bHideSaveButton);
			}
		}
	}

	/**
	 * Editable trails show descriptionGroup_2 and hide the rating bar; read-only ones do the
	 * opposite. The swap happens only if the layout contains both views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_trail_data, container, false);
		UIUtils.connectCustomScrolBar(rootView, R.id.scrollView1);

		View view_description_bar = rootView.findViewById(R.id.rating_bar);
		View view_descriptionGroup_2 = rootView.findViewById(R.id.descriptionGroup_2);
		if (view_description_bar != null && view_descriptionGroup_2 != null)
		{
			if (!editable)
			{
				view_descriptionGroup_2.setVisibility(ViewGroup.GONE);
				view_description_bar.setVisibility(ViewGroup.VISIBLE);
			}
			else
			{
				view_descriptionGroup_2.setVisibility(ViewGroup.VISIBLE);
				view_description_bar.setVisibility(ViewGroup.GONE);
			}
		}
		//Give the difficulty spacer extra weight when the custom scroll bar is shown
		View v = rootView.findViewById(R.id.customVerticalScrollBarRoot);
		if (v != null && v.getVisibility() == View.VISIBLE)
		{
			View frame = rootView.findViewById(R.id.difficulty_left_spacer);
			if (frame != null)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)frame.getLayoutParams();
				params.weight = 1;
				frame.setLayoutParams(params);
			}
		}

		// Sends key events on the root view to onKey, which reports back presses to the listener.
		rootView.setOnKeyListener(this);
		return rootView;
	}

	/**
	 * configureToolBars must run before fillTrailData. Filling looks up the follow, go and edit
	 * buttons in the bottom bar, which configureToolBars creates. Any exception in this block, for
	 * example a failed cast of the activity, is logged and the remaining steps are skipped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			//General logic : we fill fragment data and send signal to
			//activity to notify it about it and update
			//mapHelper with new data(Waypoints)
			configureToolBars();
			fillTrailData();
			if (mTVTripItemInfo != null)
			{
				//TODO It is possible to search index in search result
				mListener.showTrail(true, getTrailRect(), -1, mWaypointSearch.getList());
			}
			else
			{

				mListener.showTrail(false, getTrailRect(), mEditObjectData.getIndex(), null);
			}

			//Mark the waypoints selected for deletion on the map again
			int count = mWaypointToDeleteIds.size();
			// Each checked id is drawn on the map again with the activity's selected waypoint
			// skin, so a restored delete selection stays visible.
			if (count > 0)
			{

				BaseORVMapActivity activity = (BaseORVMapActivity) mActivity;
				MapController mc = activity.getMapFragment().getMapController();
				int skin = activity.getSelectedWaypointSkin();
				for (int i = 0; i < count; i++)
				{
					//This part of code adds picture to
					//map after restoration
					mc.addUgdsPointUserData(mWaypointToDeleteIds.get(i), skin);

				}

			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to show trail data", e);
		}
	}

	/**
	 * The scroll is posted so that it runs after the view is laid out. Scrolling before layout
	 * could have no effect.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView1);
		scrollView.post(new Runnable()
		{
			public void run()
			{
				scrollView.scrollTo(0, mHorizontalScrollPosition);
			}
		});
	}

	/**
	 * The scroll offset is captured while the view still exists, before super tears it down. The
	 * listener is told which trail's view is going away.
	 */
	@Override
	public void onDestroyView()
	{
		ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView1);
		mHorizontalScrollPosition = scrollView.getScrollY();
		mListener.onDestroyViewTrailViewFragment(mTrailID);
		super.onDestroyView();
	}


	/**
	 * In search mode, the item's own data fills the views and the listener is asked to start the
	 * waypoint search. In stored mode, the track's waypoints are read from the database and the
	 * views are built from them.
	 */
	private void fillTrailData()
	{
		if (mTVTripItemInfo != null)
		{
			//Search result is chosen
			updateFragment(mTVTripItemInfo, ((MainApplication) mActivity.getApplication()).getEngine());
			mListener.searchWaypoints();
		}
		else
		{

			int TrailId = mEditObjectData.getIndex();
			mTVWaypointIds = new ArrayList<WaypointDescription>();
			WaypointDataProvider provider = new WaypointDataProvider();
			provider.SearchByTrack(TrailId);
			// A single Waypoint object is reused: GetObject fills it for each index before its id
			// and track point index are copied out.
			Waypoint waypoint = new Waypoint();
			ArrayList<Integer> waypointIDs = new ArrayList<Integer>();
			for (int i = 0; i < provider.Size(); ++i)
			{
				provider.GetObject(i, waypoint);
				final WaypointDescription wd = new WaypointDescription();
				wd.ID = waypoint.GetID();
				wd.trailPointNumber = waypoint.GetTrkPtIdx();
				wd.trailID = TrailId;
				mTVWaypointIds.add(wd);
				waypointIDs.add(wd.ID);

			}
			// The name and index come from the TRAIL argument. Check mode is passed so that a
			// restored delete mode rebuilds its check boxes.
			updateFragment(mEditObjectData.getIndex(), waypointIDs, mEditObjectData.getName(),
					(((MainApplication) getActivity().getApplication()).getEngine()), mIsCheckMode);
		}
	}

	/**
	 * Closing the helper and clearing the listener stops late search callbacks from reaching the
	 * activity; onComplited checks mListener before calling it.
	 */
	@Override
	public void onDestroy()
	{
		if (mWaypointSearch != null)
		{
			mWaypointSearch.close();
		}
		mListener = null;
		super.onDestroy();
	}

	/**
	 * Takes the rating from the item when given, with negative values clamped to 0; otherwise it
	 * parses the loaded track's rating text. Max, star count and rating are all set to the same
	 * value, so a rating of 3 shows exactly three filled stars. A rating of 0 hides the bar but
	 * keeps its space.
	 */
	private void setRating(TTWListItem info)
	{
		RatingBar ratingBar = (RatingBar) getView().findViewById(R.id.rating_bar);
		if (ratingBar != null)
		{
			int ratingVal;
			if (info != null)
			{
				ratingVal = info.GetRating();
				if (ratingVal < 0)
				{
					ratingVal = 0;
				}
			}
			else
			{
				String rating = mTrail.GetRating().trim();
				ratingVal = UIUtils.getRaitingFromString(rating);
			}

			ratingBar.setMax(ratingVal);
			ratingBar.setNumStars(ratingVal);
			ratingBar.setRating(ratingVal);

			if (ratingVal == 0)
			{
				ratingBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Clears the waypoint container, then loads the track into mTrail, reusing the object when it
	 * exists. It returns the track name, or "" if the track cannot be loaded; in that case the
	 * container stays empty and only a log line is written.
	 */
	public String updateFragment(int trailID, ArrayList<Integer> waypointIds, String tripName, Engine engine,
								 boolean isCheckedMode)
	{
		Invalidate();
		mTrailID = trailID;
		String name = "";
		if (mTrail == null)
		{
			mTrail = new Track();
		}
		if (!TrackDataProvider.GetObjectById(trailID, mTrail))
		{
			Log.d(TAG, "The engine is still unitialized or we can't get trail with this id");
		}
		else
		{
			setRating(null);
			depictTrailData(engine);

			// The caller's ids are copied instead of kept, so later deletions change only this
			// fragment's list.
			mWaypointIds.clear();
			for (int i = 0; i < waypointIds.size(); i++)
			{
				mWaypointIds.add(waypointIds.get(i));

			}
			checkWaypointSpecificUIElementsNecessary();
			selectFollowOrGoButton();

			// The fragment becomes the check listener only in check mode. The current delete
			// selection is passed so that checked boxes are built already checked.
			UIUtils.createWaypointButtons(
					mWaypointIds,
					(LinearLayout) getView().findViewById(R.id.trail_data_waypoints_container),
					this,
					isCheckedMode ? this : null,
					getActivity().getLayoutInflater(), isCheckedMode,
					mWaypointToDeleteIds, null);
			mListener.onUpdateEnabledState();
			name = mTrail.GetName();

		}
		return name;
	}

	/**
	 * Shows exactly one of the follow and go buttons, depending on whether follow is enabled for
	 * mTrail. If the bar or buttons are missing, the exception is swallowed and nothing changes.
	 */
	public void selectFollowOrGoButton()
	{
		try
		{
			boolean isFollowMode = UIUtils.isFollowFunctionalityIsEnabled(mTrail);
			View followTrailButton = mActivity.getBarManager().getBottomBar().findViewById(R.id.btnFollowTrail);
			View goTrailButton = mActivity.getBarManager().getBottomBar().findViewById(R.id.btnGoTrail);
			if (isFollowMode)
			{
				followTrailButton.setVisibility(View.VISIBLE);
				goTrailButton.setVisibility(View.GONE);

			}
			else
			{
				followTrailButton.setVisibility(View.GONE);
				goTrailButton.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * True only for a search item whose mnemonic equals 254. It decides whether the completed
	 * count is shown.
	 */
	private boolean isSearchTrail()
	{
		return mTVTripItemInfo != null && mTVTripItemInfo.GetMnemonic() == 254;
	}

	/**
	 * Reads the IS_ROUTE_CONTENT argument; false when there are no arguments or the key is absent.
	 */
	private boolean isRouteContent()
	{
		boolean bIsRouteContent = false;
		Bundle arg = getArguments();
		if (arg != null)
		{
			bIsRouteContent = arg.getBoolean("IS_ROUTE_CONTENT", false);
		}
		return bIsRouteContent;
	}

	/**
	 * True only when the loaded track's Type2 value is "VerifiedTrail" and the fragment is not
	 * showing route content.
	 */
	private boolean isUGDSTrail()
	{
		boolean result = false;
		boolean bIsRouteContent = isRouteContent();

		if (mTrail != null)
		{
			final String trackType = mTrail.FindValue("Type2");
			if (trackType != null)
			{
				result = (trackType.equals("VerifiedTrail") && !bIsRouteContent);
			}
		}
		return result;
	}

	/**
	 * Does nothing when the view is gone. For the wish list caller state, the single information
	 * label is replaced by three: author on the left, start date in the center and completed count
	 * on the right. Any exception there, such as a host that is not an ORVMapPreviewActivity,
	 * leaves the default label and empty text.
	 */
	private void depictTrailData(Engine engine)
	{
		if (getView() != null)
		{
			depictCommonPart(mTrail.GetName(), mTrail.GetDifficulty(),
					(float) WPTrailTripManager.getTrailLength(mTrail));
			TextView label = (TextView) getView().findViewById(R.id.txtObjectInformation);
			String text = "";
			Trip trip = new Trip();


			try
			{
				if (((ORVMapPreviewActivity) getActivity()).getCallerState() == JournalActivity.SwitchState.WISH_LIST_STATE)
				{
					label.setVisibility(View.GONE);
					TextView lblLeft = (TextView) getView().findViewById
							(R.id.txtObjectInformationLeft);
					lblLeft.setVisibility(View.VISIBLE);
					//and we always need author.

					lblLeft.setText(mTrail.FindValue("Author"));
					String strDate = mTrail.GetStartTime();
					TextView lblCenter = (TextView) getView().findViewById
							(R.id.txtObjectInformationCenter);
					if (!strDate.isEmpty())
					{
						lblCenter.setVisibility(View.VISIBLE);
						lblCenter.setText(DateTimeUtils
								.IsoDateToReadableDate(DateTimeUtils
										.convertDateTimeToLocal(strDate)));
					}
					else
					{
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
								lblLeft.getLayoutParams();
						LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)
								lblCenter.getLayoutParams();
						// Gives the center label's weight to the left label, so the author takes
						// the space of the missing date. For example, weights 1 and 1 become 2 on
						// the left.
						lp.weight += lp2.weight;
						lblLeft.setLayoutParams(lp);
						lblCenter.setVisibility(View.GONE);
					}
					label = (TextView) getView().findViewById(R.id.txtObjectInformationRight);
					label.setVisibility(View.VISIBLE);
					if (TripDataProvider.GetObjectById(mTrail.GetTripId(), trip))
					{
						// The completed count is filled only when the track's trip exists and the
						// track is a verified trail outside route content. Otherwise the right
						// label stays empty.
						if (isUGDSTrail())
						{
							text = WPTrailTripManager.getTrailCompleted(mTrail) + " " + getString(R.string.ID_JOURNAL_COMPLETED);
						}
						else
						{
							text = "";
						}
					}
				}
			}
			catch (Exception e)
			{

			}

			if (label != null)
			{
				// Editable trails with no other text show their start date on whichever label is
				// current.
				if (text.isEmpty() && editable)
				{
					text = DateTimeUtils.IsoDateToReadableDate(DateTimeUtils.convertDateTimeToLocal(mTrail.GetStartTime()));
				}
				label.setText(text);
			}

			TextView label1 = (TextView) getView().findViewById(R.id.txtElevationChangeValue);
			if (label1 != null)
			{
				try
				{
					// A track without a usable elevation value throws IncorrectKeyValueException,
					// and the value view is hidden instead.
					label1.setText(UIUtils.getHeightString(WPTrailTripManager.getElevationChange(mTrail)));
					UIUtils.showView(getView(), R.id.txtElevationChangeValue);
				}
				catch (WPTrailTripManager.IncorrectKeyValueException e)
				{
					UIUtils.goneView(getView(), R.id.txtElevationChangeValue);
				}
			}
			// A recorded time of 0 hides both the label and the value.
			if (WPTrailTripManager.getRecordTime(mTrail) != 0)
			{
				UIUtils.showView(getView(), R.id.recordedTimeLabel);
				label1 = (TextView) getView().findViewById(R.id.txtRecordedTimeValue);
				if (label1 != null)
				{
					label1.setText(OdUtils.secondsToText(WPTrailTripManager.getRecordTime(mTrail)));
					UIUtils.showView(label1);
				}
			}
			else
			{
				UIUtils.goneView(getView(), R.id.recordedTimeLabel);
				UIUtils.goneView(getView(), R.id.txtRecordedTimeValue);
			}
			// Distance to. 
			label1 = (TextView) getView().findViewById(R.id.txtDistanceToValue);
			String[] distStrings = null;
			// The distance is shown only when a current location is known and GetDistAndBearing
			// returns a result. Element 0 is rounded to whole units before formatting, for example
			// 1234.6 becomes 1235. distStrings holds the value at index 0 and the unit at index 1.
			if (label1 != null)
			{
				GeographicCoord currentLocation = UIUtils.getCurrentLoaction();
				if (currentLocation != null)
				{
					// TODO Create check for verified value of distanceToPOI  < Long.MAX_VALUE
					double[] distAndBearing = mTrail.GetDistAndBearing(currentLocation.getLatitude(),
							currentLocation.getLongitude());
					if (distAndBearing != null)
					{
						distStrings = UIUtils.getDistanceStrings(Math.round(distAndBearing[0]),
								Engine.Units.UNITS_METRIC == mUnits);
						label1.setText(distStrings[0]);
					}
				}
			}
			label1 = (TextView) getView().findViewById(R.id.txtDistanceToUnits);
			// The unit label is written only when a distance was computed in the step above, so
			// with no location both labels keep their layout text.
			if (label1 != null && distStrings != null)
			{
				label1.setText(distStrings[1] + getString(R.string.ID_COMMON_DISTANCE_AWAY_POSTFIX));
			}

			//Set hashtags or hide their label if hashtags are empty
			label1 = (TextView) getView().findViewById(R.id.txtMagellanOffroad);
			if (label1 != null)
			{
				String strMaggellanOffroad = mTrail.FindValue(OdUtils.MAGELLAN_OFFROAD_KEY);
				// An empty hashtag value hides only the label; the value view is left as is.
				if (!strMaggellanOffroad.equals(""))
				{
					label1.setText(strMaggellanOffroad);
				}
				else
				{
					hideView(R.id.txtMagellanOffroadLabel);
				}
			}
			ORVImageView icon = (ORVImageView) getView().findViewById(R.id.objectImageView);
			String type2Value = mTrail.FindValue("Type2");
			if (icon != null)
			{
				// route section icon for a parent route
				if (m_bIsParentRoute)
				{
					icon.setImageFromSkin(
							WaypointDataProvider.GetMnemIdByName("ROUTE_SECTION_ICON", false),
							false);
				}
				else
				{
					icon.setImageFromSkin((type2Value != null && type2Value.equals("VerifiedTrail"))
							? WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false) :
							WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false), false);
				}
			}
			// Vehicle icons are considered only for verified trails. Other tracks hide the vehicle
			// group.
			showVehicleIconsForTrailEx((type2Value == null ? false : type2Value.equals("VerifiedTrail")));
		}
	}

	/**
	 * Reads the trail attributes as newline separated "key:value" lines and passes the value of
	 * the first line whose trimmed key is VehicleType. For example, "VehicleType: ATV, UTV" passes
	 * " ATV, UTV". Text after a second colon is dropped. If attributes exist but no such line is
	 * found, the group is left as the layout has it.
	 */
	public void showVehicleIconsForTrailEx(boolean show)
	{
		if (show && mEditObjectData != null && mEditObjectData.getTrailAttributes() != null && !mEditObjectData
				.getTrailAttributes().isEmpty())
		{
			String[] arrSeparated = mEditObjectData.getTrailAttributes().split("\n");
			for (int i = 0; i < arrSeparated.length; i++)
			{
				String[] arrKeyValue = arrSeparated[i].split(":");
				if (arrKeyValue.length > 1)
				{
					arrKeyValue[0] = arrKeyValue[0].trim();
					if (arrKeyValue[0].equals("VehicleType"))
					{
						showVehicleIconsForTrail(arrKeyValue[1]);
						return;
					}
				}
			}
		}
		else
		{
			View vehicles_group = getView().findViewById(R.id.vehicleGroup);
			if (vehicles_group != null)
			{
				vehicles_group.setVisibility(View.GONE);
			}
			return;
		}
	}

	/**
	 * Makes the group visible, then reveals one icon for each recognised comma separated code,
	 * trimming spaces around each code. Unknown codes are skipped. The loop stops after 5 matches,
	 * and a repeated code counts each time. Icons are only ever made visible here, not hidden.
	 */
	public void showVehicleIconsForTrail(String strVehicleTypes)
	{
		View vehicles_group = getView().findViewById(R.id.vehicleGroup);
		vehicles_group.setVisibility(View.VISIBLE);

		String[] arrCodedValues = strVehicleTypes.split(",");
		int nCounter = 0;
		for (int j = 0; j < arrCodedValues.length && nCounter < 5; j++)
		{
			arrCodedValues[j] = arrCodedValues[j].trim();
			if (arrCodedValues[j].equals("OHV"))
			{
				View vehicle = getView().findViewById(R.id.ID_OHV);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("ORV"))
			{
				View vehicle = getView().findViewById(R.id.ID_ORV);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("UTV"))
			{
				View vehicle = getView().findViewById(R.id.ID_UTV);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("ATV"))
			{
				View vehicle = getView().findViewById(R.id.ID_ATV);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("ATM"))
			{
				View vehicle = getView().findViewById(R.id.ID_ATM);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("OHM"))
			{
				View vehicle = getView().findViewById(R.id.ID_OHM);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
			else if (arrCodedValues[j].equals("SNO"))
			{
				View vehicle = getView().findViewById(R.id.ID_SNO);
				vehicle.setVisibility(View.VISIBLE);
				nCounter++;
			}
		}
	}

	/**
	 * Fills the views from a search result item instead of a stored track. It returns "" in every
	 * case.
	 */
	public String updateFragment(TTWListItem info, Engine engine)
	{
		String name = "";
		if (getView() != null)
		{
			depictCommonPart(info.getName(), info.getZeroBaseDifficulty(), 0);
			setText(R.id.txtDirtMiles, info.GetDirtLengthData());
			setText(R.id.txtDirtMilesUnits, info.GetDirtLengthUnits());
			setText(R.id.txtObjectInformation, info.getDate());

			// Double.MAX_VALUE from the item marks a missing elevation, and both elevation views
			// are then hidden.
			boolean bElevationVisible = info.getEvevation() != Double.MAX_VALUE;
			if (bElevationVisible)
			{
				setText(R.id.txtElevationChangeValue, UIUtils.getHeightString((float) info.getEvevation()));
			}
			UIUtils.setViewVisibility(getView(), R.id.elevationChangeLabel, bElevationVisible ? View.VISIBLE : View.GONE);
			UIUtils.setViewVisibility(getView(), R.id.txtElevationChangeValue, bElevationVisible ? View.VISIBLE : View.GONE);


			boolean bRecTimeVisible = info.getRecTime() > 0;
			if (bRecTimeVisible)
			{
				setText(R.id.txtRecordedTimeValue, OdUtils.secondsToText(info.getRecTime()));
			}
			UIUtils.setViewVisibility(getView(), R.id.recordedTimeLabel, bRecTimeVisible ? View.VISIBLE : View.GONE);
			UIUtils.setViewVisibility(getView(), R.id.txtRecordedTimeValue, bRecTimeVisible ? View.VISIBLE : View.GONE);

			// The distance runs from the current location to the item's position and is formatted
			// in the units selected by mUnits.
			String[] distanceAway = UIUtils.getDistanceStrings(
					(float) UIUtils.calculateDistance(UIUtils.getCurrentLoaction(), info.getPosition()), Engine.Units.UNITS_METRIC == mUnits);
			setText(R.id.txtDistanceToValue, distanceAway[0]);
			setText(R.id.txtDistanceToUnits, distanceAway[1] + getString(R.string.ID_COMMON_DISTANCE_AWAY_POSTFIX));

			TextView lblLeft = (TextView) getView().findViewById
					(R.id.txtObjectInformationLeft);
			lblLeft.setVisibility(View.VISIBLE);
			lblLeft.setText(info.getAuthor());

			TextView label = (TextView) getView().findViewById(R.id.txtObjectInformationRight);
			label.setVisibility(View.VISIBLE);
			final String completedText;
			// The completed count is shown only for items that isSearchTrail accepts; other items
			// get an empty right label.
			if (isSearchTrail())
			{
				completedText = Integer.toString(info.GetCompletedData()) + " " + getString(R.string.ID_JOURNAL_COMPLETED);
			}
			else
			{
				completedText = "";
			}
			label.setText(completedText);

			String hashTagData = info.GetHashtagsData();
			// Empty hashtags hide both the value and its label.
			if (hashTagData.isEmpty())
			{
				hideView(R.id.txtMagellanOffroad);
				hideView(R.id.txtMagellanOffroadLabel);
			}
			else
			{
				setText(R.id.txtMagellanOffroad, hashTagData);
			}

			ORVImageView icon = (ORVImageView) getView().findViewById(R.id.objectImageView);
			if (icon != null)
			{
				icon.setImageFromSkin(info.GetMnemonic(), false);
			}
			setRating(info);
			SearchResult searchResult = mListener.getTrailSearchResult();

			// Vehicle icons come from the listener's search result when its Type2 value is
			// "VerifiedTrail".
			if (SearchResultUtils.getFirstValueForKey(searchResult, "Type2").equals("VerifiedTrail"))
			{
				showVehicleIconsForTrail(SearchResultUtils.getFirstValueForKey
						(searchResult, "VehicleType"));
			}
		}
		return name;
	}

	/**
	 * Any previous helper is closed before a new one replaces it. On completion, the new helper
	 * fills the waypoint buttons and notifies the listener. On error, it empties the container and
	 * shows a toast.
	 */
	private void createWaypointSearch()
	{
		if (mWaypointSearch != null)
		{
			mWaypointSearch.close();
		}
		Log.i("Waypoint search", "Create search helper");
		mWaypointSearch = new WaypointSearchHelper()
		{
			@Override
			public void onComplited(float distance, SearchResultList searchResults, int itemsAdded)
			{
				Log.i("Waypoint search", "Search completed");
				populateWaypointListFromSearchResult();
				if (mListener != null)
				{
					mListener.onWaypointSearchDone(TrailViewFragment.this, searchResults);
				}
			}

			@Override
			public void onError(float distance, SearchResultList searchResults)
			{
				clearWaypointList();
				Toast.makeText(TrailViewFragment.this.getActivity(), "Error while searching waypoints", Toast.LENGTH_SHORT).show();
			}
		};
		mWaypointSearch.storeList();
	}

	/**
	 * Returns false for a null holder. If the search has already finished, the list is rebuilt and
	 * the listener notified at once, and the method still returns false. If no search is running
	 * and the helper connects, a spinner is added, the online flag set, and the helper's search
	 * result returned. While a search is in progress, the call does nothing.
	 */
	public boolean searchWaypoints(ClosableHolder<SearchResult> trailSearchResult)
	{
		boolean res = false;
		if (trailSearchResult != null)
		{
			if (mWaypointSearch == null)
			{
				createWaypointSearch();
			}
			if (mWaypointSearch.isComplited())
			{
				Log.i("Waypoint search", "Already done");
				populateWaypointListFromSearchResult();
				if (mListener != null)
				{
					mListener.onWaypointSearchDone(this, mWaypointSearch.getList());
				}
			}
			else if (!mWaypointSearch.isInProgress() && mWaypointSearch.connect())
			{
				Log.i("Waypoint search", "Start search");

				addProgressSpiner();
				mWaypointSearch
						.setSearchOnline(mListener != null ? mListener.isOnlineSearch() : false);
				res = mWaypointSearch.search(null, trailSearchResult.get());
			}
		}
		return res;
	}

	/**
	 * The spinner is appended to the waypoint container. clearWaypointList removes it together
	 * with the other children when there are no results or the search fails.
	 */
	private void addProgressSpiner()
	{
		LinearLayout layout = (LinearLayout) UIUtils.getView(getView(),
				R.id.trail_data_waypoints_container);
		View spiner = getActivity().getLayoutInflater().inflate(R.layout.view_main_progress_spinner, layout, false);
		spiner.setVisibility(View.VISIBLE);
		layout.addView(spiner);
	}

	/**
	 * Acts only after the search has finished. Results become buttons and TextView03 is shown; no
	 * results empty the container and make TextView03 invisible, keeping its space.
	 */
	private void populateWaypointListFromSearchResult()
	{
		if (mWaypointSearch.isComplited())
		{
			if (mWaypointSearch.getResultCount() > 0)
			{
				LinearLayout layout = (LinearLayout) UIUtils.getView(getView(),
						R.id.trail_data_waypoints_container);
				UIUtils.createWaypointButtons(mWaypointSearch, layout, this, LayoutInflater.from(getActivity()));
				getView().findViewById(R.id.TextView03).setVisibility(View.VISIBLE);
			}
			else
			{
				clearWaypointList();
				getView().findViewById(R.id.TextView03).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void clearWaypointList()
	{
		LinearLayout layout = (LinearLayout) UIUtils.getView(getView(),
				R.id.trail_data_waypoints_container);
		layout.removeAllViews();
	}

	/**
	 * True whenever a helper exists, including one restored from saved state.
	 */
	public boolean isWebSearchTrail()
	{
		return mWaypointSearch != null;

	}

	/**
	 * Returns null when there is no helper, which is always the case for stored trails.
	 */
	public SearchResult getWebSearchWaypoint(int index)
	{
		return mWaypointSearch != null ? mWaypointSearch.getResultItem(index) : null;
	}

	private void setText(int id, int textId)
	{
		setText(id, getString(textId));
	}

	/**
	 * Views missing from the layout are skipped silently; the same holds in hideView.
	 */
	private void setText(int id, String text)
	{
		TextView v = (TextView) getView().findViewById(id);
		if (v != null)
		{
			v.setText(text);
		}
	}

	private void hideView(int id)
	{
		View v = getView().findViewById(id);
		if (v != null)
		{
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Search mode needs both a helper and a listener; the clicked view's tag is then the index
	 * into the search results. Otherwise the clicked view must contain the waypoint name view,
	 * whose tag indexes mTVWaypointIds. In that branch the helper is null, so the listener gets
	 * false and a null search item.
	 */
	@Override
	public void onClick(View v)
	{
		if (mWaypointSearch != null && mListener != null)
		{
			mListener.onWaypointSelected(isWebSearchTrail(), getWebSearchWaypoint((Integer) v.getTag()),
					mTVTripItemInfo.getName(), null, editable);
		}
		else
		{
			TextView text = null;
			try
			{ // try to find view with id = R.id.track_or_waypoint_name for default behavior.
				text = (TextView) v.findViewById(R.id.track_or_waypoint_name);
			}
			catch (ClassCastException e)
			{
				Log.d(tag, "Suspicious handling of click");
			}
			if (text != null && mListener != null)
			{
				final int index = (Integer) text.getTag();
				mListener.onWaypointSelected(isWebSearchTrail(), getWebSearchWaypoint(index),
						mEditObjectData.getName(), mTVWaypointIds.get(index), editable);
			}
		}
	}

	/**
	 * Extends the parent's reset by also removing the waypoint buttons.
	 */
	@Override
	protected void Invalidate()
	{
		super.Invalidate();
		if (getView() != null)
		{
			LinearLayout ll = (LinearLayout) getView().findViewById(R.id.trail_data_waypoints_container);
			if (ll != null)
			{
				ll.removeAllViews();
			}
		}
	}

	/**
	 * Does nothing if the mode is unchanged or the container is missing; in the second case
	 * mIsCheckMode also keeps its old value. Leaving check mode first reports each checked id to
	 * the listener as unchecked. Either way, the selection is cleared and the buttons are rebuilt.
	 */
	public void setCheckMode(boolean isCheckMode)
	{
		if (isCheckMode != mIsCheckMode)
		{
			LinearLayout ll = (LinearLayout) getView().findViewById(R.id.trail_data_waypoints_container);
			if (ll != null)
			{
				if (!isCheckMode)
				{
					for (int id : mWaypointToDeleteIds)
					{
						mListener.onWaypointCheckedDeleted(mTrailID, id, false, false);
					}
				}
				mWaypointToDeleteIds.clear();
				UIUtils.createWaypointButtons(mWaypointIds, ll, this, this, getActivity().getLayoutInflater(),
						isCheckMode, mWaypointToDeleteIds, null);
				mIsCheckMode = isCheckMode;
			}
		}
	}

	/**
	 * The button's tag is an index into mWaypointIds; out of range tags are ignored. Because the
	 * element is an Integer, remove() takes out the id value rather than the item at that
	 * position.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Integer waypointIndex = (Integer) buttonView.getTag();
		if (waypointIndex >= 0 && waypointIndex < mWaypointIds.size())
		{
			if (isChecked)
			{
				mWaypointToDeleteIds.add(mWaypointIds.get(waypointIndex));
			}
			else
			{
				mWaypointToDeleteIds.remove(mWaypointIds.get(waypointIndex));
			}
			mListener.onWaypointCheckedDeleted(mTrailID, mWaypointIds.get(waypointIndex), isChecked, false);
		}
	}

	public int getNumOfSelectedWaypoints()
	{
		return mWaypointToDeleteIds.size();
	}

	public int getNumOfWaypoints()
	{
		return mWaypointIds.size();
	}

	/**
	 * Each checked id is deleted from the database if it can be found, then removed from
	 * mWaypointIds by value. Its descriptions are removed scanning backwards, so removals do not
	 * shift entries still to be checked. The listener is told once at the end, with id -1 and
	 * bShowDialog true. The checked list itself is cleared later by setTrailEditMode(false), which
	 * is why callers delete first. Any exception stops the loop silently.
	 */
	public void deleteSelectedWaypoints()
	{
		try
		{
			int count = mWaypointToDeleteIds.size();
			if (count != 0)
			{
				final WaypointDataProvider provider = new WaypointDataProvider();
				final Waypoint waypoint = new Waypoint();
				for (int i = 0; i < count; ++i)
				{
					Integer waypointId = mWaypointToDeleteIds.get(i);
					if (WaypointDataProvider.GetObjectById(waypointId, waypoint))
					{
						provider.DeleteObject(waypoint);
					}
					mWaypointIds.remove(waypointId);
					for (int j = mTVWaypointIds.size() - 1; j >= 0; --j)
					{
						if (mTVWaypointIds.get(j).ID == waypointId)
						{
							mTVWaypointIds.remove(j);
						}
					}
				}
				mListener.onWaypointCheckedDeleted(mTrailID, -1, false, true);
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The stored offset is the one captured in onDestroyView or restored earlier, not read
		// from the live view.
		outState.putInt(HORIZONTAL_SCROLL_POS, mHorizontalScrollPosition);
		outState.putBoolean(IS_CHECK_MODE, mIsCheckMode);
		if (mWaypointToDeleteIds != null)
		{
			outState.putIntegerArrayList(SELECTED_IDS, mWaypointToDeleteIds);
		}
		if (mWaypointSearch != null)
		{
			ObjectDrop<ReferenceCountable> drop = getReferenceCountableDrop();
			if (drop != null)
			{
				mWaypointSearch.saveToDrop(outState, drop);
			}
		}
		if (m_bHideSaveButton)
		{
			outState.putBoolean(HIDE_SAVE_BUTTON, true);
		}
	}

	/**
	 * Returns the live list, so a caller that changes it changes the fragment's delete selection.
	 */
	public ArrayList<Integer> getSelectedWaypointsIds()
	{
		return mWaypointToDeleteIds;
	}

	/**
	 * When the trail has no waypoints, hides the waypoint header and the edit button. It never
	 * shows them again. Missing views or bars are ignored.
	 */
	private void checkWaypointSpecificUIElementsNecessary()
	{
		try
		{
			if (mWaypointIds.size() == 0)
			{
				getView().findViewById(R.id.TextView03).setVisibility(View.INVISIBLE);
				mActivity.getBarManager().getBottomBar().findViewById(R.id.btnEditTrail).setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onClick(int idButton, int idDialogBar)
	{
		switch (idButton)
		{
			// Outside PND devices, verified trails need the premium subscription license before a
			// route is created; without it an upsell banner is shown. Other tracks, and any trail
			// on PND devices, go straight to the listener.
			case ID_TV_CREATE_ROUTE_COMMAND:
				boolean isRouteConten = isRouteContent();
				String type2Value;
				if (mTrail != null)
				{
					type2Value = mTrail.FindValue("Type2");
				}
				else
				{
					type2Value = "";
				}
				if (!OdUtils.isPND(getActivity()) && "VerifiedTrail".equals(type2Value))
				{
					// TRX upsell for standard premium 
					if ("VerifiedTrail".equals(type2Value) && ((MainApplication) getActivity()
							.getApplication()).getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST))
					{
						mListener.onCreateRoute(mEditObjectData.getIndex(), isRouteConten);
					}
					else
					{
						UIUtils.showTRXAdBanner(getActivity(), getActivity().getString(R.string.ID_INFO));
					}
				}
				else
				{
					mListener.onCreateRoute(mEditObjectData.getIndex(), isRouteConten);
				}
				break;
			case ID_TV_CREATE_P2P_ROUTE_COMMAND:
				// An existing route must be cancelled first; the confirmation returns through the
				// ID_YES_BUTTON_ID case, which cancels and continues.
				if (OdUtils.doWeHaveRoute())
				{
					mActivity.getBarManager()
							.showYesNoDialog(R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE, 0);
				}
				else
				{
					createRouteAskIfUseExternal();
				}
				break;
			// Both attribute commands open the same editor. startEditObjectActivity decides
			// between search data and stored data.
			case ID_TV_ATTRIBUTES:
				startEditObjectActivity();
				break;
			case ID_WS_TRAIL_ATTRIBUTES:
				startEditObjectActivity();
				break;
			// Enters delete mode: the waypoint buttons gain check boxes and the bottom bar
			// switches to cancel and delete.
			case ID_TV_EDIT_TRAIL:
				setTrailEditMode(true);
				break;
			case ID_TV_CANCEL_FROM_DELETE_WAYPOINTS:
				setTrailEditMode(false);
				mActivity.getBarManager().setDialogBarVisibility(false);
				break;
			// Deletes without asking. Deletion must run before setTrailEditMode(false), which
			// clears the checked ids.
			case ID_TV_DELETE_WAYPOINTS:
				deleteSelectedWaypoints();
				mActivity.getBarManager().setDialogBarVisibility(false);
				setTrailEditMode(false);
				break;
			// The dialog is keyed by its message id, which comes back as idDialogBar with the OK
			// or Cancel button id below.
			case ID_TV_DELETE_WAYPOINTS_CONFIRMATION:
				mActivity.getBarManager().showOkCancelDialog(R.string.ID_VIEW_TRAIL_WAYPOINTS_DELETION_MESSAGE, 0);
				break;
			case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID:
				switch (idDialogBar)
				{
					case R.string.ID_VIEW_TRAIL_WAYPOINTS_DELETION_MESSAGE:
						setTrailEditMode(false);
						break;
					// Declining the external navigation app still builds the route with the
					// internal navigator.
					case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:
						createRouteAlongTrail();
						break;
				}
				break;
			case BaseUserInteractionManager.ID_OK_BUTTON_ID:
				switch (idDialogBar)
				{
					case R.string.ID_VIEW_TRAIL_WAYPOINTS_DELETION_MESSAGE:
						try
						{
							deleteSelectedWaypoints();
							setTrailEditMode(false);
							checkWaypointSpecificUIElementsNecessary();

						}
						catch (Exception e)
						{

						}
						break;
					// Accepting builds the internal route and also hands the nearest trail end to
					// the external app.
					case R.string.ID_USE_MAPS_TO_GET_DIRECTIONS:
						createRouteAlongTrail();
						createRouteAlongTrailExternal();
						break;
				}
				break;
			case BaseUserInteractionManager.ID_YES_BUTTON_ID:
				switch (idDialogBar)
				{
					// The route cancel question raised for the point to point command ends here:
					// the route is cancelled and route creation resumes.
					case R.string.ID_COMMON_CANCEL_ROUTE_MESSAGE:
						mActivity.cancelRoute();
						createRouteAskIfUseExternal();
						break;
				}
				break;
		}
	}

	/**
	 * An empty navigation preference, or one equal to the "none" option ignoring case, builds the
	 * route internally at once. Otherwise the user is asked first. The title's ###App###
	 * placeholder becomes the saved app name and ###Dest### becomes the trail name.
	 */
	public void createRouteAskIfUseExternal()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
		//if navigation is set to None use internal navigator to create route along trek
		if (pack == null || pack.isEmpty() || getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack))
		{
			createRouteAlongTrail();
		}
		else
		{
			String strTitle = getString(R.string.ID_USE_MAPS_TO_GET_DIRECTIONS);

			String str3rdPartyAppName = settings.getString(getString(R.string.PREF_NAVIGATION_APP_NAME), "");
			strTitle = strTitle.replace("###App###", str3rdPartyAppName);
			strTitle = strTitle.replace("###Dest###", mTrail.GetName());

			mActivity.getBarManager().showOkCancelDialog(strTitle,
					R.string.ID_USE_MAPS_TO_GET_DIRECTIONS, 0);
		}
	}

	/**
	 * Routes to whichever end of the trail is nearer the current GPS position; on a tie the end
	 * point is used. For example, 800 m to the first point and 300 m to the last picks the last
	 * point. Distances are truncated to whole numbers before comparing. Any exception abandons the
	 * route silently.
	 */
	public void createRouteAlongTrail()
	{
		try
		{
			LocationProvider lp = EngineManager.getEngineManager().getEngine().getLocationProvider();
			GPSLocation location = lp.getLocation();
			GeographicCoord currentLocation = location.getPosition();
			// find the nearest end point of the trail
			GeographicCoord startPointCoord = new GeographicCoord(mTrail.GetPointLat(0), mTrail.GetPointLon(0));
			long distanceToStartPoint = (long) GeographicDistance.calculateSphericalDistance(currentLocation,
					startPointCoord);
			GeographicCoord endPointCoord = new GeographicCoord(mTrail.GetPointLat(mTrail.GetPointsCount() - 1),
					mTrail.GetPointLon(mTrail.GetPointsCount() - 1));
			long distanceToEndPoint = (long) GeographicDistance.calculateSphericalDistance(currentLocation,
					endPointCoord);
			if (distanceToStartPoint >= distanceToEndPoint)
			{
				startPointCoord = endPointCoord;
			}

			// start creating route
			OdUtils.startP2PRoute(startPointCoord.getLatitude(), startPointCoord.getLongitude(),
					getActivity()
							.getApplicationContext(), mTrail.GetName(),
					true);
			MainORVActivity.startRouteActivity(getActivity());
			location.release();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Use third party app if there is one. Is null => do nothing.
	 */
	private void createRouteAlongTrailExternal()
	{
		// Uses the same nearest end rule as createRouteAlongTrail, but passes the point and the
		// preferred app to NavigationManager. Exceptions here are not caught.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String pack = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), "");
		if (pack != null && !pack.isEmpty() && !getString(R.string.ID_NAVIGATION_NONE).equalsIgnoreCase(pack))
		{
			LocationProvider lp = EngineManager.getEngineManager().getEngine().getLocationProvider();
			GPSLocation location = lp.getLocation();
			GeographicCoord currentLocation = location.getPosition();
			// find the nearest end point of the trail
			GeographicCoord startPointCoord = new GeographicCoord(mTrail.GetPointLat(0), mTrail.GetPointLon(0));
			long distanceToStartPoint = (long) GeographicDistance.calculateSphericalDistance
					(currentLocation,
							startPointCoord);
			GeographicCoord endPointCoord = new GeographicCoord
					(mTrail.GetPointLat(mTrail.GetPointsCount() - 1),
							mTrail.GetPointLon(mTrail.GetPointsCount() - 1));
			long
					distanceToEndPoint = (long) GeographicDistance.calculateSphericalDistance
					(currentLocation,
							endPointCoord);
			if (distanceToStartPoint >= distanceToEndPoint)
			{
				startPointCoord = endPointCoord;
			}
			NavigationManager.navigateTo(getActivity(), pack, startPointCoord.getLatitude
							(),
					startPointCoord.getLongitude());
			location.release();

		}

	}

	/**
	 * Check mode is set before the bars are rebuilt, because configureToolBars picks the bottom
	 * bar from mIsCheckMode.
	 */
	public void setTrailEditMode(boolean mode)
	{
		setCheckMode(mode);
		configureToolBars();
	}

	/**
	 * Search results get fresh EditObjectData built from the listener's search result; stored
	 * trails pass their TRAIL argument. The editable flag and the caller state go along with it.
	 */
	private void startEditObjectActivity()
	{
		final Intent intent = new Intent(getActivity(), EditObjectActivity.class);
		if (mTVTripItemInfo != null)
		{
			EditObjectData editObjectData = new EditObjectData();
			editObjectData.setIndex(1);
			editObjectData.setType(4);
			editObjectData.setTrail(mListener.getTrailSearchResult(), getActivity().getApplicationContext());
			intent.putExtra("com.melvera.ORV.Test.EditNameActivity", editObjectData);
		}
		else
		{
			intent.putExtra("com.melvera.ORV.Test.EditNameActivity", mEditObjectData);
		}
		intent.putExtra("IS_TYPE_EDITABLE", editable);
		intent.putExtra("SwitchState",
				((ORVMapPreviewActivity) getActivity()).getCallerState());
		FlowHandler.startActivityForResultOnClick(getActivity(), intent, 5000);
	}

	/**
	 * Builds one of three bottom bars. Delete mode gets cancel and delete buttons, with the back
	 * button disabled. A stored trail gets edit, follow or go, and attribute buttons. A search
	 * result gets attribute and save buttons. Each button sends its command id back to
	 * onClick(int, int).
	 */
	public void configureToolBars()
	{
		String title = "";
		if (mTVTripItemInfo != null)
		{
			title = mTVTripItemInfo.getName();
		}
		else if (mEditObjectData != null)
		{
			title = mEditObjectData.getName();
		}
		mActivity.setTitle(title);
		// top bar
		ControlBar topBar = mActivity.getBarManager().createStandardTopBar(true);
		topBar.setTitle("Info");
		topBar.setBackText(backText);
		// bottom bar
		if (mTVTripItemInfo == null)
		{
			if (mIsCheckMode)
			{
				ControlBar bottomBar = mActivity.getBarManager().createBottomBar(R.layout.trail_edit_mode_bottom_bar);
				mActivity.setORVOnClickListener(bottomBar, R.id.btnDeleteWaypointsCancel,
						ID_TV_CANCEL_FROM_DELETE_WAYPOINTS, this);
				mActivity.setORVOnClickListener(bottomBar, R.id.btnDeleteWaypoints,
						ID_TV_DELETE_WAYPOINTS_CONFIRMATION, this);
				mActivity.getBarManager().getTopBar().setBackButtonEnabled(false);
			}
			else
			{
				mActivity.getBarManager().createBottomBar(R.layout.trail_view_bottom_bar);
				if (!editable)
				{
					UIUtils.hideView(mActivity.getBarManager().getBottomBar(), R.id.btnEditTrail);
				}
				ControlBar controlBar = mActivity.getBarManager().getBottomBar();
				controlBar.findViewById(R.id.btnEditTrail).setOnClickListener(
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_TV_EDIT_TRAIL, this));
				try
				{
					selectFollowOrGoButton();
					View followButtonContainer = controlBar.findViewById(R.id.btnFollowTrail);
					View followButton = followButtonContainer.findViewById(R.id.btnFollowTrailButton);

					// In the wish list caller state, follow is disabled when the trial period
					// checker reports the feature off; otherwise it is enabled and wired to the
					// create route command.
					if (JournalActivity.SwitchState.WISH_LIST_STATE
							== ((ORVMapPreviewActivity) getActivity()).getCallerState() &&
							TrailPeriodChecker.isFunctionalityDisabled(followButton.getContext()))
					{
						followButtonContainer.setEnabled(false);
						followButton.setEnabled(false);
					}
					else
					{
						followButtonContainer.setEnabled(true);
						followButtonContainer.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner
								(0, ID_TV_CREATE_ROUTE_COMMAND, this));
						followButton.setEnabled(true);
					}
					View goButtonContainer = controlBar.findViewById(R.id.btnGoTrail);
					goButtonContainer.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(
							0, ID_TV_CREATE_P2P_ROUTE_COMMAND, this));
				}
				catch (Exception e)
				{

				}
				controlBar.findViewById(R.id.btnTrailAttributes).setOnClickListener(
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_TV_ATTRIBUTES, this));
			}
		}
		else
		{
			ControlBar controlBar = mActivity.getBarManager().createBottomBar(R.layout.search_trail_view_bottom_bar);
			controlBar.findViewById(R.id.btnTrailAttributes).setOnClickListener(
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, ID_WS_TRAIL_ATTRIBUTES, this));
			if (m_bHideSaveButton)
			{
				UIUtils.hideView(controlBar, R.id.btnSaveTrail);
			}
			else
			{
				// The save command goes to mSaveListener, the host activity, rather than to this
				// fragment.
				controlBar.findViewById(R.id.btnSaveTrail).setOnClickListener(
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, ORVMapPreviewActivity.ID_WS_SAVE,
								mSaveListener));
			}
		}
	}

	/**
	 * Only sets the flag; the button is hidden the next time configureToolBars runs.
	 */
	public void hideSaveButton()
	{
		m_bHideSaveButton = true;
	}


	/**
	 * Reports the back key on release only and returns false, so the event is not consumed and
	 * other handlers still receive it.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			mListener.onBackTrailViewFragment();
		}
		return false;
	}

	/**
	 * Returns null when there is no activity or the application is not a MainApplication. In that
	 * case callers skip saving or restoring the helper.
	 */
	private final ObjectDrop<ReferenceCountable> getReferenceCountableDrop()
	{
		ObjectDrop<ReferenceCountable> drop = null;
		try
		{
			drop = ((MainApplication) getActivity().getApplication()).getReferenceCountableDrop();
		}
		catch (NullPointerException | ClassCastException e)
		{
		}
		return drop;
	}

	/**
	 * Sets the listener on the trail data layout. If the view does not exist yet, the call is
	 * ignored.
	 */
	public void addFragmentClickListener(View.OnClickListener listener)
	{
		try
		{
			LinearLayout linerLayout = ((LinearLayout) getView().findViewById(R
					.id.trail_data_linearLayout1));
			linerLayout.setOnClickListener(listener);
		}
		catch (Exception e)
		{
		}
	}

}
