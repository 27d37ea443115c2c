package com.melvera.ORV.Trip;
import android.content.Intent;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.ORVMapPreviewActivity;
import com.melvera.ORV.MapPreview.Route.RouteHighlight;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Search.Helper.TTWListItemHelper;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class ORVTrackMeActivity extends BaseORVMapActivity implements BaseUserInteractionManager.ORVActivityOnClick,
		ActionMenuFragment.ActionMenuListener, RecordAudio.RecordStatusUpdater, AnalitycsTools.GAMetricTrackable,
		MapController.ViewportInitialized, MapOptionsFragment.MapOptionsFragmentController,
		BaseStoreInstance.UpdateLicensesHandler {

	private Timer mTimer = null;
	private int m_nHighliteUpdateCounter = 0;
	public RouteHighlight mRouteHighlight = null;
	private WaypointDetailsFragment mWptFragment;
	private boolean mIsSavedToLog;
	private Thread mMapObjectsListThread;
	private int mWptId;
	private OverlayViewController mOverlayViewController;
	private ReferenceParcelable mBubbleSearchResults;
	private TTWListItem mBubbleItem;
	private boolean mBubbleIsUGDSTrack;
	
	private void createWPDetailsPopupBottomBar()
	{
		getBarManager().createBottomBar(R.layout.trail_view_bottom_bar);
		
		ControlBar bottomBar = getBarManager().getBottomBar();
		
		UIUtils.hideView(bottomBar,R.id.btnEditTrail);
		
		UIUtils.hideView(bottomBar,R.id.btnFollowTrailButton);
		
		UIUtils.showView(bottomBar,R.id.btnSavePopup);
		
		View btnSave = bottomBar.findViewById(R.id.btnSavePopup);
		
		if (btnSave != null)
		{
			// Once the waypoint is saved to the log, the save button stays disabled.
			btnSave.setEnabled(!mIsSavedToLog);

			btnSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The fragment closes and the confirmation shows only when the copy succeeds.
					// On failure nothing visible happens.
					if (copyWPToCurentTrip(mWptId))
					{
						closeWptFragment(true);
						
						getBarManager().showOkDialog(R.string.ID_WAYPOINT_SAVED_TO_LOG, 8);
					}
					
				}
			});
		}
		
		// POIs get no trail-attributes button. The else branch also runs when there is no
		// fragment, and then passes null to the listener.
		if (mWptFragment != null && mWptFragment.isPOI())
		{
			UIUtils.hideView(bottomBar,R.id.btnTrailAttributes);
		}
		else
		{
			View view = bottomBar.findViewById(R.id.btnTrailAttributes);
			view.setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner(0, 33, mWptFragment));
		}
		
	}
	
	private void interruptObjectsListThread()
	{
		interruptObjectsListThread(true);
	}
	/**
	 * Interrupts any running bubble lookup. Persistent map user data is cleared only when a thread
	 * existed and the flag is true.
	 */
	private void interruptObjectsListThread(boolean isUserDataToBeCleared)
	{
		try
{
			
			
			if (mMapObjectsListThread != null)
			{
				
				// remove spinner from list
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
{
							showProgressSpinner(false);
							mOverlayViewController.getListAdapter().setLoadingSign(false);
						}
						catch(Exception e)
						{
						}
						
					}
				});
				
				
				mMapObjectsListThread.interrupt();
				
				if (isUserDataToBeCleared)
				{
					
					getMapController().clearPersistentUserData();
				}
				mMapObjectsListThread = null;
				
			}
		}
		catch(Exception e)
		{}
		
		// The route highlight is redrawn whether or not a thread was interrupted.
		if(mRouteHighlight != null)
		{
			runDelayedHighlight();
		}
		
		
	}
	
	/**
	 * The first run is after 1.5 s, then every 2 s. The counter stops the timer once it passes 1,
	 * so the highlight updates at most twice, at about 1.5 s and 3.5 s.
	 */
	private void runDelayedHighlight() {
		if(mTimer==null)
		{
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// This runs on the Timer thread, not the UI thread, and skips the update until
					// the engine reports ready.
					if(isEngineReady())
					{
						if(mRouteHighlight!=null)
						{
							mRouteHighlight.update();// show highlight
						}
					}
			
					m_nHighliteUpdateCounter ++;
					if(m_nHighliteUpdateCounter>1)
					{
						try
						{
							mTimer.cancel();
							mTimer.purge();
							m_nHighliteUpdateCounter = 0;
							mTimer = null;
						}catch (Exception e) {}
					}
				}//end run of TimerTask
		}, 1500, 2000);//end TimerTask
		
	}
	else
	{
		// A timer is already pending, so resetting the counter gives it two more runs instead of
		// starting a second timer.
		m_nHighliteUpdateCounter = 0;
	}
		

	}
	
	/**
	 * Reports true when no lookup thread exists, because the null dereference is caught and the
	 * default stays true.
	 */
	private boolean isMapObjectsThreadInterrupted()
	{
		boolean retValue = true;
		
		try
{
			retValue = mMapObjectsListThread.isInterrupted();
		}
		catch(Exception e)
		{}
		
		return retValue;
	}
	
	
	@Override
	protected void onWaypointSelectedFromMap(final Waypoint wpt)
	{
		if (wpt == null)
		{
			return;
		}
		
		// Waypoints with this mnemonic never get a bubble. They open the media view only when they
		// carry media; otherwise the tap is ignored.
		if (wpt.GetMnemonic() == 248 /* Instagram */)
		{
			if (wpt.GetMediaCount() > 0)
			{
				UIUtils.showInstagramWaypoint(this, wpt);
			}
			return;
		}
		
		try
		{  
			interruptObjectsListThread();
			
			if(mOverlayViewController!=null )
			{
				mOverlayViewController.remove();
			}
			
			mBubbleItem = getTTWListItemForBubble(wpt, new GeographicCoord(wpt.GetLat(), wpt.GetLon()));
			 
			// The short layout is used when the item has neither a difficulty nor a positive
			// rating.
			mOverlayViewController = new OverlayViewController(isWaypointShortInfo(mBubbleItem) ? 
					R.layout.view_overlay_map_item_waypoint_short_info : R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
			mOverlayViewController.put(mBubbleItem);
			mOverlayViewController.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{ 
					startWaypointInspection(wpt.GetID());
				} 
			});
		}
		catch(Exception e){}
	}
 
	public void trackBubblePressHandler(Track trk, Trip trip)
	{
		boolean isUserTrack = false;
		
		// Both null means the bubble came from a trail search result, which the overlay still
		// holds.
		if(trk == null && trip == null)
		{
			SearchResult sr = mOverlayViewController.getSearchResult();
			final Intent intent = ORVMapPreviewActivity.getTrailWebSearchIntent(getApplication().getApplicationContext(), getMainApp().getReferenceCountableDrop().store(sr), "");
			intent.putExtra("WebSearch.backText",
					getString(R.string.ID_COMMON_MAP_TEXT));
			FlowHandler.startActivityOnClick(this, intent );
			return;
		}
		else if(trip != null )
		{		
			// A public id of 0 makes isUserTrack false, which opens the preview in the log state.
			// Any other id opens the wish-list state.
			isUserTrack = trip.GetPublicId() == 0 ? false : true; 
			startTripInspection(trip.GetID(),!isUserTrack, trip.GetName());
		}else{
			isUserTrack = trk.GetPublicId() == 0 ? false : true; 
			startTrackInspection(trk.GetID(),!isUserTrack);
		}
	}

	/**
	 * Returns the track's trip only when it is not a trail trip. It returns null on failure too,
	 * so the caller then builds a plain track bubble.
	 */
	private Trip getUserTripByTrack(Track trk){
		Trip retValue = null;
		if(trk != null){
		try{
			Trip trip = new Trip();
			TripDataProvider.GetObjectById(trk.GetTripId(), trip);
			if(!WPTrailTripManager.isTripTrail(trip)){
				retValue = trip;
			}
			
		}catch (Exception e) {
		}}		
		return retValue;
	}
	
	@Override
	protected void onTrackSelectedFromMap(final Track trk, final List<String> onlineTripIDs, final List<String> preloadedTripsUUIDs)
	{
		
		interruptObjectsListThread();
				
		final Trip trip = getUserTripByTrack(trk);
		
		if(mOverlayViewController!=null )
		{
			mOverlayViewController.remove();
		}
		
		showProgressSpinner(true); 
		// The lookup runs off the UI thread. Every view change is posted back with runOnUiThread.
		mMapObjectsListThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				TTWListItem bubbleItem = null;
				ArrayList<SearchResult> searchResults = null;
				SearchSession ss = null;
				try
				{
					MapController mc = getMapFragment().getMapController();
					if(trk != null)
					{
						if(trip == null)
						{
							bubbleItem = getTTWListItemForBubble(trk,mc.getMapPositionByClick());
						}else
						{
							bubbleItem = getTTWListItemForBubble(trip,mc.getMapPositionByClick(), new TrackDataProvider());
						}
					}
					else
					{
						ArrayList<TTWListItem> data = new ArrayList<TTWListItem>();
						searchResults = new ArrayList<SearchResult>(); 
						SearchFactory sf = EngineManager.getEngineManager().getEngine().getSearchFactory();
						
						ss = sf.createSearchSessionAddress(new GeographicCoord(0d,0d));
						
						// Online trip ids take priority over preloaded UUIDs. Only the first id of
						// either list is looked up.
						if(onlineTripIDs!=null && onlineTripIDs.size()>0)
						{
							getSearchResultsTrailsItems(ss,onlineTripIDs.get(0),false,data,searchResults);
						}
						else if(preloadedTripsUUIDs!=null && preloadedTripsUUIDs.size()>0)
						{
							getSearchResultsTrailsItems(ss,preloadedTripsUUIDs.get(0),true,data,searchResults);
						}

						// The session is needed only for the lookup and is released before the
						// bubble is built.
						if(ss!=null)
						{
							ss.release();
						}
						
						if(data.size()>0)
						{
							bubbleItem = data.get(0);
							bubbleItem.setPosition(mc.getMapPositionByClick());
						}
					}

					// With nothing to show, cleanup runs on the UI thread and removes the spinner.
					if(bubbleItem == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{	
								interruptObjectsListThread();
							}
						});
					}
					else
					{
						final TTWListItem finalBItem = bubbleItem;
						final ArrayList<SearchResult> finalSearchResults = searchResults;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{

								
								GeographicRect itemBoundingBox = new GeographicRect();

								mBubbleItem = finalBItem;
								
								mOverlayViewController = new OverlayViewController(R.layout.view_overlay_map_item_info, ORVTrackMeActivity.this);
								if(trk != null)
								{
									mOverlayViewController.put(finalBItem);
									mBubbleIsUGDSTrack = true;
								}
								else
								{
									// Index 0 exists here because the item and its search result
									// are added together in one synchronized block.
									SearchResult result = finalSearchResults.get(0);
									
									mOverlayViewController.put(finalBItem,result);
									mBubbleIsUGDSTrack = false;
									mBubbleSearchResults = new ReferenceParcelable(finalSearchResults);
								}
								
								getMapController().getCamera().setUseVehicleHeadingInFollowMode(false);
								
								mOverlayViewController.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										trackBubblePressHandler(trk, trip); 
									}
								});

								showProgressSpinner(false);
							}
						});
					
					}
				}
				catch (Exception e)
				{
					if ( ss != null)
					{
						ss.release();
					}
				}
			}
		});
		
		mMapObjectsListThread.start();
		
	}
	
	private TTWListItem getTTWListItemForBubble(Trip trip, GeographicCoord pos, TrackDataProvider provider) {
		TTWListItem retValue = null;
		try
		{
			WPTrailTripManager.TripParameter par = WPTrailTripManager.getTripDetails(trip,provider);
			String[] dirtyMilesStrings = UIUtils.getDirtyMilesStrings((float) par.length, getApplicationContext());
			int completed;
			// User-owned trips (public id 0) get completed = -1. The last constructor argument
			// marks them as user-owned.
			if (trip.GetPublicId() == 0)
			{
				completed = -1;
			}
			else
			{
				completed = par.completed;
			}

			retValue = new TTWListItem(0,TTWListItem.ItemType.TRIP_TYPE,trip.GetName(),"", par.difficulty
					,(String)dirtyMilesStrings[0],(String)dirtyMilesStrings[1]
					,"","",completed, 0, null ,pos,null, 0.0,"",255, 0,0,trip.GetID(),false,0,0, trip.GetPublicId() == 0);
		}
		catch(Exception e)
		{}
		
		return retValue;
	}
	
	private TTWListItem getTTWListItemForBubble(Track trk, GeographicCoord pos) 
	{
		TTWListItem retValue = null;
		try
		{
			String[] dirtyMilesStrings = UIUtils.getDirtyMilesStrings((float) WPTrailTripManager.getTrailLength(trk), getApplicationContext());
			
			int difficulty = -1; 
			
			String strDifficulty = trk.GetDifficulty();
			
			// An empty difficulty stays at -1. A non-numeric one throws, and then no bubble item
			// is built at all.
			if(!strDifficulty.isEmpty())
			{
				difficulty = Integer.parseInt(strDifficulty);
			}
			
			Trip trip = new Trip();
			TripDataProvider.GetObjectById(trk.GetTripId(), trip);
			
			int completed;
			if (trk.GetPublicId() == 0)
			{
				completed = -1;
			}
			else
			{
				completed = WPTrailTripManager.getTripCompleted(trip);
			}
			
			// A Type2 value of "VerifiedTrail" selects the trail icon; anything else, including
			// null, selects the track icon.
			String trackType = trk.FindValue("Type2");
			
			retValue = new TTWListItem(0
									,TTWListItem.ItemType.TRAIL_TYPE
									,trk.GetName()
									,""
									, difficulty
									,dirtyMilesStrings[0]
									,dirtyMilesStrings[1]				
									,"",""
									,completed
									,UIUtils.getRaitingFromString(trk.GetRating().trim())
									,null
									,pos,null,0.0,""
									,(trackType != null && trackType.equals("VerifiedTrail") ? WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false) : WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false))
									,0,0, trk.GetID(), false,0,0, trk.GetPublicId() == 0);
		}
		catch(Exception e)
		{
			
		}
		return retValue;
	}
	
	private TTWListItem getTTWListItemForBubble(Waypoint wpt, GeographicCoord pos) 
	{
		TTWListItem retValue = null;
		
		// Unparseable difficulty and rating fall back to -1 and 0, so the item is still built and
		// gets the short layout.
		int difficulty = -1;
		try
		{
			difficulty = Integer.parseInt(wpt.GetDifficulty());
		}
		catch(Exception e)
		{}
		
		int rating = 0;
		try
		{
			rating = Integer.parseInt(wpt.GetRating());
		}
		catch(Exception e)
		{}
		
		try
		{
			TTWListItem.ItemType itemType;
			// The address subtype is checked first and wins over the POI flag.
			if (Waypoint.SubType.ADDRESS == wpt.getSubtype())
			{
				itemType = TTWListItem.ItemType.ADDRESS_TYPE;
			}
			else
			{
				itemType = wpt.IsPOI() ? TTWListItem.ItemType.POI_TYPE : TTWListItem.ItemType.WAYPOINT_TYPE;
			}
			
			retValue = new TTWListItem(
					0,
					itemType,
					wpt.GetName(),				
					"",
					difficulty,
					"",
					"",				
					"","",-1,
					rating,
					null,
					pos,
					null,
					0.0,
					"",
					wpt.GetMnemonic(),
					0,
					0,
					wpt.GetID(),
					false,
					0,
					0,
					false);
		}
		catch(Exception e)
		{
			
		}
		return retValue;
	}
	
	/**
	 * Returns 'true' if short waypoint information is to be displayed (e.g. without difficulty icon, 
	 * without elevation ruler)
	 */
	private boolean isWaypointShortInfo(TTWListItem waypoint) {
		// For example, difficulty -1 and rating 0 give true. Difficulty 2 or rating 3 gives false.
		return waypoint.getDifficulty() <= -1 && waypoint.GetRating() <= 0;
	}

	@Override
	protected void onNonObjectMapTap()
	{
		try
		{
			interruptObjectsListThread();
			
			mOverlayViewController.remove();
			
			// A negative id means there is no destination track to show waypoints along.
			int nTrackId = OdUtils.getCurrentDestinationTrackId();
			if (nTrackId >= 0)
			{
				UIUtils.showWPS_AlongTrack(nTrackId, getMapController());
			}
		}
		catch(Exception e)
		{}
		
	}
	
	private  void startWaypointInspection(int ID)
	{
		showProgressSpinner(true); 
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 1);
		intent.putExtra("BACK_BUTTON_TEXT",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("WaypointInfo.WaypointID", ID);
		intent.putExtra("SwitchState", JournalActivity.SwitchState.LOG_STATE);
		intent.putExtra("EDITABLE", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only waypoint inspection waits for a result (request code 33000). Track and trip
		// previews use startActivity.
		startActivityForResult(intent, 33000);
	}
	
	private  void startTrackInspection(int ID, boolean isJournalTrackLook)
	{
		showProgressSpinner(true);
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 2);
		// Track previews pass the back text under this key, while waypoint and trip previews use
		// BACK_BUTTON_TEXT.
		intent.putExtra("WebSearch.backText",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("TRACK_ID", ID);
		intent.putExtra("SwitchState",isJournalTrackLook ? JournalActivity.SwitchState.LOG_STATE : JournalActivity.SwitchState.WISH_LIST_STATE);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private  void startTripInspection(int ID, boolean isJournalTrackLook, String name)
	{
		showProgressSpinner(true);
		
		final Intent intent = new Intent(getApplicationContext(), ORVMapPreviewActivity.class);
		intent.putExtra("TYPE", 50);
		intent.putExtra("BACK_BUTTON_TEXT",
				getString(R.string.ID_COMMON_MAP_TEXT));
		intent.putExtra("TRIP_ID", ID);
		intent.putExtra("SwitchState",isJournalTrackLook ? JournalActivity.SwitchState.LOG_STATE : JournalActivity.SwitchState.WISH_LIST_STATE);
		intent.putExtra("TRIP_NAME", name);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
	
	/**
	 * Only the first result of the id or UUID search is used. The handle and result list are
	 * released on both the success and the exception path.
	 */
	private boolean getSearchResultsTrailsItems(SearchSession ss, String ID, boolean isPreloadedTrails, ArrayList<TTWListItem> data, ArrayList<SearchResult> searchResults)
	{
		boolean retValue = false;
		SearchHandle sh = null;
		SearchResultList srl = null;
		try
		{
			ArrayList<String> IDPar = new ArrayList<String>();
			IDPar.add(ID);
			
			if(isPreloadedTrails)
			{
				sh = EngineManager.getEngineManager().getEngine().getSearchFactory().createPreloadedTripByUuidSearch(ss, IDPar);
			}
			else
			{
				sh = EngineManager.getEngineManager().getEngine().getSearchFactory().createTripByIdSearch(ss, IDPar);
			}
			
			srl = sh.executeSynchronously();
			SearchResult result = srl.getResultItem(0);
			
			synchronized (data)
			{
				searchResults.add(result);
				data.add(TTWListItemHelper.getWSearchItem(result, getApplication().getApplicationContext(), 0));
			}
			retValue = true;
			
			if(srl != null)	
			{
				srl.release();
			}
			
			if(sh != null)	
			{
				sh.release();
			}
		}
		catch(Exception e)
		{	
			if(srl != null)	
			{
				srl.release();
			}
			
			if(sh != null)	
			{
				sh.release();
			}
		}		
		
		return retValue;
	}
	
	private boolean doWeHaveList()
	{
		boolean retValue = false;
		// This one-element list is a mutable holder, so the anonymous runnable can hand its answer
		// back. It stays false if the check throws.
		final ArrayList<Boolean> res = new ArrayList<Boolean>();
		res.add(false);
		
		// The semaphore makes the calling thread wait until the UI thread has read the overlay
		// state. Both paths of the runnable release it, so acquire() cannot wait forever on an
		// exception.
		final Semaphore sem = new Semaphore(0);
		try
		{ 
			 runOnUiThread(new Runnable()
			 {
					@Override
					public void run()
					{
						try
						{
							res.set(0, mOverlayViewController != null && mOverlayViewController.getListAdapter() != null);
							sem.release();
						}
						catch(Exception e)
						{
							sem.release();
						}
					}}); 
			 
			sem.acquire();
			retValue = res.get(0);
		}
		catch(Exception e)
		{}
		
		return retValue;
	}
}
