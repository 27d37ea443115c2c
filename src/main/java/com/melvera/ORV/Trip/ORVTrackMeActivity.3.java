package com.melvera.ORV.Trip;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.Journal.TTWListItem;
import com.melvera.ORV.MapPreview.WaypointDetailsFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.OverlayViewController;
import com.melvera.ORV.Util.RecordAudio;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

public class ORVTrackMeActivity extends BaseORVMapActivity	implements BaseUserInteractionManager.ORVActivityOnClick,	ActionMenuFragment.ActionMenuListener, RecordAudio.RecordStatusUpdater, AnalitycsTools.GAMetricTrackable, MapController.ViewportInitialized, MapOptionsFragment.MapOptionsFragmentController, BaseStoreInstance.UpdateLicensesHandler{			

	private enum WPPopupMode { NONE, POPUP, DETAILS_FROM_POPUP };

	private ActivityReceiver mActivityReceiver = null;	

	private class VNPopupAutoClosing extends Thread
	{	
		public void run()
		{
			try
			{
				// Auto-closes the VN popup after 20 s. An interrupt during the sleep throws, and
				// the catch means no close; the check below covers an interrupt that arrives after
				// the sleep.
				Thread.sleep(20 * 1000L);
				if(!Thread.currentThread().isInterrupted())
					runOnUiThread(new Runnable(){ public void run()
						{
							try
							{
								closeWptFragment(false);
								// Cleared so the activity knows no auto-close timer is pending.
								mVNPopupAutoClosingThread = null;
							}
							catch(Exception e){}
						}
					});
			}
			catch(Exception e){}
		}	
	}
	
	VNPopupAutoClosing mVNPopupAutoClosingThread = null;
	
	private enum ControlBarMode { UNDEFINED, NAVIGATION, SOCIAL, WP_DETAILS_FROM_POPUP, VN_NAVIGATION };
	
	public boolean mTrackRecordStartedByUser = false;
	
	private WPPopupMode mWPPopupMode = WPPopupMode.NONE;

	private EditObjectData mEditObjectData;
	private WaypointDetailsFragment mWptFragment;
	private GeographicCoord mCurrentPosition;
	private GeographicCoord mCurrentAudioPosition;
	private float	 		mCurrentAudioElevation;
	private int 			mCurrentState;	
	private boolean 		mSaveWptToActiveTrack;
	private RecordAudio mAudioRecorder;
	private boolean mIsAudioWaypoint;
	private boolean mIsSavedToLog;
	private int mWptId;
	private int mSocialWptId;
	
	private String IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG;
	private boolean mIsMenuItemsDisabledForAudioRecording;
	
	ORVTrackMeGudanceBarController mGuidanceBarController;
	
	private OverlayViewController.TBubbleType mBubbleType;	
	private GeographicCoord mBubbleCoord;	
	private ReferenceParcelable mBubbleListData;
	private ReferenceParcelable mBubbleSearchResults;
	private int mBubbleSearchResultsStart;
	private TTWListItem mBubbleItem;
	private boolean mBubbleIsUGDSTrack;
	private ReferenceParcelable mBubbleUGDSTrackRawIds;
	private ReferenceParcelable mBubbleUGDSWaypointRawIds;	
	private ReferenceParcelable mBubbleOnlineTrackRawIds;	
	private ReferenceParcelable mBubblePreloadedTrackRawIds;
	private int mBubbleListSelectedItemIndex;
	private String mBubbleCurrentOnlineTrailID;
	
	private boolean mIsSleepMode;
	
	private final GoProUtils mGoProUtils;
	
	private TrackMeBarController mBarController;
	
	View.OnLongClickListener mShowSimulationListener;
	
	//===========================================================
	// Broadcast Receivers
	//===========================================================
		
    public class ActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent != null)
			{
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{				    
					mIsSleepMode = true;
					// A screen-off while waypoint details are open finishes this activity and
					// relaunches it with CLEAR_TOP, dropping the details fragment.
					if(mWptFragment != null)
					{
						finish();						
						Intent ORVTrackMeActivityIntent = new Intent( ORVTrackMeActivity.this, ORVTrackMeActivity.class);
						ORVTrackMeActivityIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						startActivity(ORVTrackMeActivityIntent);
					}
				}
			}
		}  		
	}
	
	//===========================================================
	// Activity lifecycle
	//===========================================================
		
	private AlarmThreadActivityCommunication mAlarms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a ready engine, setup stops after super.onCreate. No receiver is registered and
		// all fields keep their defaults.
		if(EngineManager.isEngineReady() != true){
			return;
		}
		
		powerSwitchManager(true);
						
		boolean bActionBarWasShown = false;		
		ControlBarMode restoredBarMode = ControlBarMode.NAVIGATION;

		if(OdUtils.isVNRouteActivate(this) && OdUtils.isVNRoute())
			restoredBarMode = ControlBarMode.VN_NAVIGATION;		

		if (savedInstanceState != null) 
		{
			
			mSaveWptToActiveTrack 	= savedInstanceState.getBoolean("WP_CREATION_STATE", false);
			mIsAudioWaypoint	  	= savedInstanceState.getBoolean("IS_AUDIO_WP", false);
			mIsSavedToLog		  	= savedInstanceState.getBoolean("IS_SAVED_TO_LOG", false);
			mEditObjectData	  	= savedInstanceState.getParcelable("WP_EDITNAME_STATE");
			
			mWptId 				= savedInstanceState.getInt( "mWptId", -1);
			mSocialWptId 		= savedInstanceState.getInt( "mSocialWptId", -1);
			
			// The popup mode is restored from its enum ordinal; with no saved key the value is 0,
			// i.e. NONE. Reordering WPPopupMode changes what an old saved state restores to.
			mWPPopupMode = WPPopupMode.values()[ savedInstanceState.getInt( "WAYPOINT_POPUP_MODE" ) ];			
			bActionBarWasShown = savedInstanceState.getBoolean( "WPT_ACTION_MENU_WAS_SHOWN", false );
			
			if(ControlBarMode.VN_NAVIGATION != restoredBarMode)
				restoredBarMode = ControlBarMode.values()[ savedInstanceState.getInt( "BAR_MODE", ControlBarMode.NAVIGATION.ordinal() ) ];
			
			mAlarms = new AlarmThreadActivityCommunication( this, savedInstanceState);		

			mIsMenuItemsDisabledForAudioRecording = savedInstanceState.getBoolean(IS_MENU_ITEMS_DISABLED_FOR_AUDIO_RECORDING_TAG, false);
			
			mCurrentAudioPosition = savedInstanceState.getParcelable("ORVTrackMeActivity.mCurrentAudioPosition");
			mCurrentAudioElevation = savedInstanceState.getFloat("ORVTrackMeActivity.mCurrentAudioElevation", -20000.0f);

			
			mGoProUtils.restore(savedInstanceState);			
			
			// Any exception here skips everything after it in this block, so a missing
			// "mCurrentPosition" also leaves the VN popup timer and sleep mode unrestored.
			try
			{			
				mBubbleType = OverlayViewController.TBubbleType.getEnumValue(savedInstanceState.getInt("mBubbleType"));
				
				if(OverlayViewController.TBubbleType.eNone != mBubbleType)
				{		
					mBubbleSearchResults = savedInstanceState.getParcelable("mBubbleSearchResults");
											
					if(OverlayViewController.TBubbleType.eList == mBubbleType)
					{				
						mBubbleCoord = savedInstanceState.getParcelable("mBubbleCoord");
						mBubbleUGDSTrackRawIds = savedInstanceState.getParcelable("mBubbleUGDSTrackRawIds");
						mBubbleListSelectedItemIndex = savedInstanceState.getInt("mBubbleListSelectedItemIndex", -1);	
						mBubbleListData = savedInstanceState.getParcelable("mBubbleListData");
						mBubbleSearchResultsStart = savedInstanceState.getInt("mBubbleSearchResultsStart");
						
						// Online and preloaded track ids are only read back when UGDS track ids
						// were saved.
						if(mBubbleUGDSTrackRawIds != null)
						{
							mBubbleUGDSWaypointRawIds = savedInstanceState.getParcelable("mBubbleUGDSWaypointRawIds");
							mBubbleOnlineTrackRawIds = savedInstanceState.getParcelable("mBubbleOnlineTrackRawIds");
							mBubblePreloadedTrackRawIds = savedInstanceState.getParcelable("mBubblePreloadedTrackRawIds");
							mBubbleCurrentOnlineTrailID = savedInstanceState.getString("mBubbleCurrentOnlineTrailID");
						}
					}
					else
					{				
						mBubbleItem = savedInstanceState.getParcelable("mBubbleItem");
						mBubbleIsUGDSTrack = savedInstanceState.getBoolean("mBubbleIsUGDSTrack");
					}
				}	
				
				// The position is stored wrapped in a ReferenceParcelable. If it is absent, the
				// cast chain throws and the catch below absorbs it.
				mCurrentPosition = (GeographicCoord) ((ReferenceParcelable) savedInstanceState.getParcelable("mCurrentPosition")).get();
				
				if(savedInstanceState.getBoolean("doWeHaveVNPopup", false))
				{
					// After recreation the full 20 s timer starts again, not the remainder.
					mVNPopupAutoClosingThread = new VNPopupAutoClosing();
					mVNPopupAutoClosingThread.start();
				}
												
				mIsSleepMode = savedInstanceState.getBoolean("mIsSleepMode", false);
			}catch(Exception e){};
		}
		else
		{
			mAlarms = new AlarmThreadActivityCommunication( this);
		}	
		
		mAudioRecorder = AudioRecorderHeadlessFragment.attach(this).getRecorder();				
		
		mGuidanceBarController =  new ORVTrackMeGudanceBarController((ViewGroup) findViewById(R.id.ORVDualLayoutRoot));
		mGuidanceBarController.setMapFragment(getMapFragment());
		mGuidanceBarController.addGuidanceBar();
		
		updateControlBars( restoredBarMode );			
		
		// A NullPointerException here skips all remaining steps of this block silently.
		try
		{
			// A saved waypoint id means the details fragment was open; the existing overlapped
			// fragment is reattached rather than recreated.
			if( mWptId != -1 )
			{
					mWptFragment = (WaypointDetailsFragment) getOverlappedFragment();
			}
			else
			{
				if( savedInstanceState != null )
				{
					// Only when no details fragment was open can a deferred popup be pending.
					int wptID = savedInstanceState.getInt(DeferredWaypointPopupOpening.THREAD_WPT_ID_TAG, -1);
			
					if( -1 != wptID )
					{
						mDeferredWaypointPopupOpening = new DeferredWaypointPopupOpening( wptID, this );
						mDeferredWaypointPopupOpening.start();
					}
				}
			}
			
			// perfomWPClick toggles the menu. mCurrentState is not restored, so this opens the
			// menu when the track is paused. When recording, it goes to waypoint type selection
			// instead.
			if(bActionBarWasShown)
			{
				perfomWPClick();
			}
			
			// The active track is resumed only on a fresh start, never on recreation.
			if( savedInstanceState == null )
			{
				resumeActiveTrack();
			}

			getCurrentLocation(false);
			
			updateBottomBarTimeLength();
			
			searchWaypointOnTap(true);
			
		}catch(NullPointerException e){}	
				
		if (mMapFragment != null)
			mMapFragment.restoreUserActivityMapState();
		
		try
		{
			if(savedInstanceState != null)
			{
				ControlBar dialogBar = getBarManager().getDialogBar();		
				
				if( dialogBar != null )
				{							
					// Recreated views can cover the dialog bar, so a visible one is raised again.
					if( dialogBar.getVisibility() == View.VISIBLE )
						dialogBar.bringToFront();
				}
			}
			
			// Social network waypoint details close themselves after 8 s and also hide the dialog
			// bar.
			if(doWeHaveSocialNetworkWaypointDetails()) // close this in 8 sec
			{
				class socialNetworkWaypointDetailsAutoclose extends Thread
				{	
					private BaseORVActivity mActivity = null;
					
					public void setActivity(BaseORVActivity aActivity)
					{
						mActivity = aActivity;
					}
					
					public void run()
					{
						try
						{
							Thread.sleep(8000);
							mActivity.runOnUiThread( new Runnable()
							{ public void run()
								{
									closeSocialNetworkWaypointDetails();
									mActivity.getBarManager().setDialogBarVisibility(false);
								}
							} );
						}
						catch(Exception e){}
					}	
				}
				
				socialNetworkWaypointDetailsAutoclose thread = new socialNetworkWaypointDetailsAutoclose();
				thread.setActivity(this);
				thread.start();
			}
		}catch(Exception e){}
		
		if( mBarController != null )		
			if( doWeHaveMapOptionsSaveFragment() )						
			{
				mBarController.hideBar();
			}			
		
		// Saved state takes precedence; intent extras are read only on a fresh start.
		if(savedInstanceState != null)
		{
			mRouteContentList = savedInstanceState.getParcelableArrayList( "ROUTE_CONTENT" );
		}
		else
		{
			Bundle bundle = getIntent().getExtras();
			if(bundle != null)
				mRouteContentList = bundle.getParcelableArrayList("ROUTE_CONTENT");
		}
		
		showHideBottomMargin(bActionBarWasShown);
		
		mActivityReceiver = new ActivityReceiver ();
		registerReceiver(mActivityReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
	}

	DeferredWaypointPopupOpening mDeferredWaypointPopupOpening = null;

	
	//===========================================================
	// Top bar
	//===========================================================
	
	private void createMainTopBar()
	{
		// The top bar is not rebuilt while the map options save fragment is shown.
		if( false == doWeHaveMapOptionsSaveFragment() )
		{		
			ControlBar topbar = null;	
			topbar = getBarManager().getTopBar();
			if (topbar == null ) 
			{
				topbar = getBarManager().createStandardTopBar(false);
			}
			else
			{
				// A reused top bar keeps its old actions, so both sides are cleared before adding,
				// to avoid duplicates.
				topbar.clearAction(ControlBar.Alignment.LEFT);
				topbar.clearAction(ControlBar.Alignment.RIGHT);
			}
			
			topbar.addAction( getString(R.string.ID_DASHBOARD), ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner( 0, 4, this));
					
			if( mGuidanceBarController != null )
				mGuidanceBarController.setTopBar( topbar);			
			
			showTopBar( isActiveTrackPaused() );
		}
	}
	
	private void showTopBar( boolean paused )
	{
		// When not paused the title is ID_RESUME and the guidance bar moves up; when paused the
		// title is ID_PAUSED and it moves down.
		if( getBarManager().getTopBar() != null )
		{
			if( !paused)
			{
				getBarManager().getTopBar().setTitle( getString(R.string.ID_RESUME) );
				if( mGuidanceBarController != null )
					mGuidanceBarController.moveBarUp();
			}
			else
			{
				getBarManager().getTopBar().setTitle( getString(R.string.ID_PAUSED ));				
				if( mGuidanceBarController != null )
					mGuidanceBarController.moveBarDown();
			}	
		}
	}
	
	private void moveMapOptionsButtonFromUnderTheTopBar()
	{
	}
	
	private void createNavigationBottomBar() {

		// The waypoint details bar is popped first. Its mode is reapplied at the end of this
		// method.
		if (mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP) {
			getBarManager().popBottomBar();
		}

		mBarController = new TrackMeBarController() {

			@Override
			protected boolean getIsActiveTrackValid() {
				// mCurrentPosition must be non-null whenever the bar asks for validity.
				return OdUtils.isActiveTrackValid( mCurrentPosition.getLatitude(), mCurrentPosition.getLongitude() );
			}

		};
		
		mBarController.setBaseLayoutAndAddTrackMe(getRootView(), R.layout.view_trackme_bottom_bar, this);
		
		getBarManager().bringDialogBarToFront();
		
		mBarController.addTrackMeAction(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{				
				conditionallyHideActionMenu();
				
				if( null != mBarController )
					if( mBarController.isPaused() )
					{       
						pauseTrack(false);
						mTrackRecordStartedByUser = true;
					}
					else
					{
						pauseTrack(true);
						mTrackRecordStartedByUser = false;
					}
				
				updateControls();
			}
		});

		mBarController.setWaypointIconOnLongClickListener(mShowSimulationListener);
		
		mBarController.setJeepwaveOnClickListener( new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				magellanOffroadPost();
				
				conditionallyHideActionMenu();
			}
		});
		
		View.OnClickListener btn_waypoint_on_click_listenter = new View.OnClickListener()	{
			public void onClick(View v) {
				
				perfomWPClick();
			};
		};
		
		// Menu and quick-add share one listener, so both go through perfomWPClick.
		mBarController.setOpenMenuListener( btn_waypoint_on_click_listenter );
		mBarController.setQuickAddWaypointListener( btn_waypoint_on_click_listenter );
		
		mBarController.setFinishOnClickListener( new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{			
				startEditNameActivity( 5000, false );
			}
		});
		
        mBarController.setBackTrackOnClickListener( new View.OnClickListener() 
        {           
            public void onClick(View v) 
            {                                          
            	conditionallyHideActionMenu();
            	
            	showBacktrackDialog();                                                                                           
            }
        }); 
        
		if( doWeHaveMapOptionsSaveFragment() )
			mBarController.hideBar();
		else
			getBarManager().removeBottomBar();
		
		if( mWPPopupMode == WPPopupMode.DETAILS_FROM_POPUP )
			updateControlBars( ControlBarMode.WP_DETAILS_FROM_POPUP );
	}

	private void perfomWPClick()
	{
		// While paused the button toggles the action menu, with state 8 marking it shown and 0
		// hidden. While recording it opens waypoint type selection directly.
		if (isActiveTrackPaused())
		{
            if( mCurrentState == 8 )
            {
            	mCurrentState = 0;
            	getBarManager().getTopBar().setTitle(getString(R.string.ID_PAUSED));
            	
            	hideActionMenu();
            }
            else
            {
            	mCurrentState = 8;
            	getBarManager().getTopBar().setTitle(getString(R.string.ID_MARK_WAYPOINT));
            	
	            FragmentManager fragmentManager = getFragmentManager();
	            // The tag "ORVTrackMeActivity" must match the lookup in hideActionMenu.
	            ActionMenuFragment.showWithBackStack(fragmentManager, TrackMeBarController.getActionMenuContainerId(), "ORVTrackMeActivity", true, R.layout.view_action_menu_land_fragment, R.layout.view_action_menu_land_fragment);
            }
        }
        else
        {
        	startWaypointSelectTypeActivity();
        }
	}		

	/**
	 * Having no engine manager, no active track, or an inactive track all count as paused.
	 */
	public static boolean isActiveTrackPaused() 
	{    
	    boolean toReturn = true; 
	    
	    if (EngineManager.getEngineManager() != null) 
	    {
	        EngineManager.ActiveTrackManager mActiveTrackManager = EngineManager.getEngineManager().getActiveTrack();
	        
	        if (mActiveTrackManager != null && mActiveTrackManager.isActive()) 
	        {
	            toReturn = mActiveTrackManager.isPaused();
	        }
	    }
	    return toReturn;
	}

    private void hideActionMenu() 
    {
        ActionMenuFragment fragment = (ActionMenuFragment) getFragmentManager().findFragmentByTag("ORVTrackMeActivity");
        if (fragment != null)
        {
            fragment.dismiss();
        }
    }

	TripComputerManager getTripComputerManager() 
	{
		// Unlike isActiveTrackPaused, this assumes an engine manager exists.
		return EngineManager.getEngineManager().getEngine().getTripComputerManager();
	}
	
	void tryPauseTrackRecord()
	{
			if(mTrackRecordStartedByUser )
			{
				pauseTrack( true );
				updateControls();
			}
	}

	void tryResumeTrackRecord()
	{
			if(mTrackRecordStartedByUser )
			{
				pauseTrack(false);
				updateControls();
			}

	}

	void pauseTrack(boolean pause)
	{
		EngineManager.ActiveTrackManager Mng = EngineManager.getEngineManager().getActiveTrack();	

		if( pause )
		{
			if( Mng != null )
				Mng.pause();
		}
		else
		{
			if(Mng != null)
				Mng.resume();
		}
		
		// The margin and the trip computer pause bit are updated even when there is no active
		// track to pause or resume.
		showHideBottomMargin( pause );
		
		TripComputerManager tripComputerManager = getTripComputerManager();
		tripComputerManager.setCurrentTripPauseBit( pause );
	}
	
	void showHideBottomMargin(boolean bPause)
	{
		final View fragment_map_bottom_margin_1 = findViewById(R.id.fragment_map_bottom_margin_1);
		if( fragment_map_bottom_margin_1 != null )
		{	
			// The bottom margin is shown only when paused and not in landscape; otherwise it is
			// removed from layout.
			if( (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) && bPause )
			{	
				fragment_map_bottom_margin_1.setVisibility( View.VISIBLE );
			}
			else
			{	
				fragment_map_bottom_margin_1.setVisibility( View.GONE );
			}
		}
	}

}
