/*
 * Lets the user pick the visible map region and save it for offline use: as a vector named cache,
 * or as a raster cache when OdUtils.isPND is true. Creating the view builds the top and bottom
 * bars and starts an EstimationThread. That thread reads the region, free space, area and
 * estimated size, then fills the labels on the UI thread and enables Next only if every limit
 * passes. Next opens EditNameActivity with EditNameBottomBarHandlers; an accepted name sets
 * mMapToBeSaved and mMapSaveName on mInstance, and onActivityResult then closes this fragment and
 * calls saveMapArea. A download reports to a CacheListenerImpl subclass held in the static
 * mProgressListener, which drives the TransparentActivity progress overlay and handles its cancel
 * and dialog buttons.
 */
package com.melvera.ORV.Trip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.EditNameActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ICacheDownloadListener;
import com.quanotra.EML.ICacheEstimateListener;
import com.quanotra.EML.NamedCacheManager;
import com.quanotra.EML.NamedRasterCache;
import com.quanotra.EML.NamedRasterCacheManager;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements ORVActivityOnClick so the back action on the top bar, registered with button id 3,
 * reaches onClick below. Instance fields hold the cached region and sizes, which the static
 * listeners reach through mInstance. Static fields hold what the overlay callbacks share.
 */
public class MapSaveFragment extends Fragment implements BaseUserInteractionManager.ORVActivityOnClick
{
    /**
     * Dialog ids given to the bar managers and matched on idDialogBar in
     * CacheListenerImpl.onClick, so the three values must stay distinct.
     */
    private final static int SAVE_DOWNLOADED_PARTS_DIALOG_ID = 1;
    private final static int MAP_SAVE_COMPLETE_DIALOG_ID = 2;
    private static final int SAVE_FAILED_PARTS_DIALOG_ID = 3;
    /**
     * Shared-preference keys for the raster bytes saved on the current day and for the millisecond
     * time at which that total was last written; doWeHaveDayChanged compares against the latter.
     */
    private static final String RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE = "RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE";
    private static final String RASTER_MAP_DAYLY_SAVE_DATE_PREFERENCE = "RASTER_MAP_DAYLY_SAVE_DATE_PREFERENCE";
    /**
     * Preference key for the number used in the default name "Map N". It is read when Next is
     * pressed and incremented by saveMapArea.
     */
    private static String CURRENT_SAVE_ITEM_NUMBER_PREFERENCE = "CURRENT_SAVE_ITEM_NUMBER_PREFERENCE";
    /**
     * Daily raster cap in bytes. The remaining figure shown is this value minus today's saved
     * bytes minus the current estimate.
     */
    private final static long MAXIMUM_DAILY_SAVE_SIZE = 2000000000L;// = 2GB
    /**
     * Percent compared with strict greater-than, so keeping a partial download is offered only
     * from 11 percent; at 10 or less the partial data is discarded without asking.
     */
    private final static int ALREADY_DOWNLOADED_PART_POSSIBILITY_TO_SAVE_THRESHOLD = 10; // 10%
    /**
     * Set at the end of onCreateView and cleared after the save starts. EditNameBottomBarHandlers
     * and onActivityResult read the fragment's cached size, region and name through it.
     */
    public static MapSaveFragment mInstance = null;
    private static String IS_3D_ORIENTATION_SHOULD_BE_RESTORED = "mIs3DOrientationShouldBeRestored";
    /**
     * Parent activity shared by the static helpers and listeners, which use it for strings,
     * preferences, bar managers and runOnUiThread.
     */
    public static BaseORVActivity mActivity = null; // reference to parent activity
	/**
	 * Set when a download starts. It is cleared on completion (except a failed save with
	 * OdUtils.isPND true), on cancel, or when the outcome dialog is answered; isMapSaving reports
	 * whether it is set.
	 */
	private static CacheListenerImpl mProgressListener = null;
	/**
	 * Global holds the app-wide raster setting captured in onResume and restored in onPause. Local
	 * holds this screen's preview choice, applied in onResume and re-read in onPause, so the
	 * preview never outlives the screen.
	 */
	private boolean mIsSatelliteMapGlobal = false;// gets map type state to restore it when onPause is called
	private boolean mIsSatelliteMapLocal = false;// gets map type state to restore it when onResume is called
	private int mCurrentSaveItemNumber = 1;
    /**
     * Name accepted in the edit screen; onActivityResult passes it to saveMapArea when
     * mMapToBeSaved is set.
     */
    private String mMapSaveName;
	/**
	 * Set by rightButtonHandler and cleared by onActivityResult before it starts the save, so a
	 * second result cannot start the same save again.
	 */
	public boolean mMapToBeSaved = false; 

	/**
	 * True when onAttach switched a stored 3D orientation to 2D. It is kept across recreation and
	 * tells the back action to switch 3D on again.
	 */
	private boolean mIs3DOrientationShouldBeRestored = false;
	
	// cached values for saving
	private GeographicRect mGeoRectangle = null;
	/**
	 * Written by EstimationThread: mGeoRectangle is the region saveMapArea downloads,
	 * mEstimatedSize the predicted bytes and mTotalSize the free bytes at the raster cache path.
	 * rightButtonHandler compares the last two.
	 */
	private long mEstimatedSize = 0;
	private long mTotalSize = 0;
	/**
	 * Index returned by CreateNamedCache for the running vector save; it stays -1 for raster
	 * saves.
	 */
	private int mVectorCacheIndex = -1;
	
	/**
	 * Current estimation thread, or null when none is running. Every read and write holds
	 * mEstimationThreadSync, and a thread that is no longer referenced here stops at its next
	 * check.
	 */
	private EstimationThread mEstimationThread = null;
	private Object mEstimationThreadSync = new Object();
	
    public static boolean isMapSaving()
    {
    	return mProgressListener != null;
    }
    
	/**
	 * Opens the progress overlay with mProgressListener as its external click listener, so the
	 * left cancel button reaches CacheListenerImpl.onClick, and the listener's current message
	 * becomes the first title. mProgressListener must be set first; with a null listener the call
	 * throws inside the try and no overlay opens.
	 */
	public static void openTransparentActivity() 
	{
		try 
		{
			Intent intent = new Intent(mActivity, TransparentActivity.class);
			Bundle args = new Bundle();
			args.putParcelable(TransparentActivity.EXTERNAL_CLICK_LISTENER, new ReferenceParcelable(mProgressListener));
			args.putString(TransparentActivity.INITIAL_TITLE, mProgressListener.getProgressMessage());
			args.putInt(TransparentActivity.CONFIG_BUTTON, TransparentActivity.ID_CONFIG_BUTTON_LEFT_CANCEL);
			intent.putExtras(args);
			TransparentActivity.openActivity(intent, mActivity);
		} catch (Exception e) {}
	}

	/**
	 * Blocks touches on the parent window before closing the overlay; closeTransparentActivity is
	 * the call that clears this flag.
	 */
	public static void intermediateCloseTransparentActivity()
	{
		try
		{
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			TransparentActivity.closeActivity();
		}
		catch (Exception e) {}
	}

	/**
	 * Closes the overlay and lets the parent window take touches again.
	 */
	public static void closeTransparentActivity()
	{
		try
		{
			TransparentActivity.closeActivity();
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		catch (Exception e) {}
	}
	
    /**
     * Reports whether the current date falls on a later calendar day than the stored millisecond
     * time, in the default time zone used by Calendar.getInstance. A negative value, the -1
     * default when nothing is stored, counts as the same day, so callers then read a stored total
     * that defaults to 0. Example: stored day-of-year 40 and today 41 in the same year gives true;
     * any earlier stored year gives true whatever the day.
     */
    private static boolean doWeHaveDayChanged(long previousDay)
    {
    	boolean retValue = false;
	    
		// initialize calendar
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(previousDay);
		Calendar currentCalendar = Calendar.getInstance();
	    
	    // no date stored yet
	    if (previousDay < 0)
	    	retValue = false;
	    // check year is bigger
	    else if (currentCalendar.get(Calendar.YEAR) > calendar.get(Calendar.YEAR))
	    	retValue = true;
	    // check dayOfYear is bigger
	    else if (currentCalendar.get(Calendar.DAY_OF_YEAR) > calendar.get(Calendar.DAY_OF_YEAR))
	    	retValue = true;
	    
		return retValue;
    }
    
    /**
     * Switches the online raster layer while the user previews on this screen and records the
     * choice in mIsSatelliteMapLocal. Satellite needs a licence for the raster tile products.
     * Without one, the purchase screen opens and the radio group is set back to vector, which
     * fires the change listener again and so disables the layer.
     */
    public void mapTypeSelectionPreview(RadioGroup rg, int checkedId)
    {
    	try
    	{
	    	EngineManager engineManager = EngineManager.getEngineManager();
	    	OnlineRasterMapsManager manager = engineManager.getEngine().getOnlineRasterMapsManager();
	    	
	    	switch (checkedId)
	    	{
	    		case R.id.map_save_map_type_vector_preview:
                    mIsSatelliteMapLocal = false;
                    manager.Disable();
	    			break;
	    		case R.id.map_save_map_type_satellite_preview:
                    BaseORVActivity activity = (BaseORVActivity) getActivity();
                    if(activity.getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
                        mIsSatelliteMapLocal = true;
                        manager.Enable();
                    }
                    else {
                        {
                            HashMap<String, Integer> mapTitels = new HashMap<>();
                            mapTitels.put( getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
                            ORVPurchasesActivity.open(activity, R.drawable.bg_satellite, activity.getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 34000, activity.getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
                            rg.check(R.id.map_save_map_type_vector_preview);
                        }
	    			}
	    			break;
	    		default:
	    			break;
	    	}
    	}
    	catch (Exception e) {}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retValue = null;

		try
		{
			super.onCreateView(inflater, container, savedInstanceState);
			
			if (savedInstanceState != null)
			{
				mIs3DOrientationShouldBeRestored = savedInstanceState.getBoolean(IS_3D_ORIENTATION_SHOULD_BE_RESTORED, false);
			}
			
			retValue = inflater.inflate(R.layout.fragment_map_save, container, false);
			// A clickable root consumes taps, so they do not reach views beneath the fragment.
			retValue.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			
			// UI part
			Context ctx = retValue.getContext();
            TextView tv = (TextView)retValue.findViewById(R.id.mapSaveDateValue);
            tv.setText(DateTimeUtils.formatDateTimeToLocal(null, "MM/dd/yyyy"));
            
            tv = (TextView)retValue.findViewById(R.id.mapSaveTypeLabelValue);
            // The map type label and the daily-limit row both follow OdUtils.isPND, the same test
            // saveMapArea uses to pick the raster branch.
            tv.setText(OdUtils.isPND(ctx)?ctx.getString(R.string.ID_MAP_OPTIONS_SATELLITE):ctx.getString(R.string.ID_MAP_OPTIONS_MAP));
            
            View v = retValue.findViewById(R.id.dailyLimitContainer);
            v.setVisibility(OdUtils.isPND(ctx)?View.VISIBLE:View.GONE);
            initUI(getActivity());
            
            // this function needs to be called after UI is inited
            updateMapRegionDependentValues(getView());
            // Assigned only after the bars and estimate are set up; an exception earlier leaves
            // mInstance unchanged.
            mInstance = this;
		}
		catch (Exception e) {}
		return retValue;
	}
	
	/**
	 * If the stored map orientation is 3D, switches the map to 2D for this screen and remembers to
	 * restore 3D on the back action. This runs before onCreateView, which may overwrite the flag
	 * from saved state.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);


			if (settings != null)
			{
				String mapOrientation = settings.getString(activity.getString(R.string.PREF_KEY_MAP_ORIENTATION), null);


				if (mapOrientation != null)
				{
					if (mapOrientation.equals(activity.getString(R.string.ID_MAP_ORIENTATION_ENTRY_3D)) == true)
					{
						UIUtils.updateMapView(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D),(BaseORVActivity)activity, true);
						mIs3DOrientationShouldBeRestored = true;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(IS_3D_ORIENTATION_SHOULD_BE_RESTORED, mIs3DOrientationShouldBeRestored);
	}
	
	@Override
	public void onDestroy()
	{
		// Stops an estimate still running, so it halts at its next termination check instead of
		// posting results for this fragment.
		super.onDestroy();
		
		synchronized (mEstimationThreadSync)
		{
			if (mEstimationThread != null)
			{
				mEstimationThread.terminate();
				mEstimationThread = null;
			}
		}
	}
	
	/**
	 * Builds a standard top bar whose back action carries button id 3 for onClick, then adds the
	 * bottom bar. When OdUtils.isPND is true, the map type radio group drives the preview;
	 * otherwise its container is hidden but keeps its space.
	 */
	public void initUI(Activity activity)
	{
		try 
		{
			BarManager barManager = ((BaseORVActivity)activity).getBarManager();
			ControlBar bar = barManager.createStandardTopBar(false);
			bar.addAction(activity.getString(R.string.ID_MAP_SAVE_BACK_TITLE), R.drawable.adp_global_back_button,ControlBar.Alignment.LEFT,
						  new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			bar.setTitle(activity.getString(R.string.ID_MAP_SAVE_TITLE));
			
			// prepare and display controlbar
			barManager.addBottomBar(R.layout.view_controlbar_map_save);
			
			bar = barManager.getBottomBar(); 
			if (OdUtils.isPND(activity))
			{
				RadioGroup rg = (RadioGroup) bar.findViewById(R.id.map_save_map_type_selection_preview);
				
		        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public void onCheckedChanged(RadioGroup group, int checkedId) 
					{
						mapTypeSelectionPreview(group, checkedId);
					}
				});
		        
			}
			else
				bar.findViewById(R.id.map_save_map_type_selection_preview_container).setVisibility(View.INVISIBLE);

			View v = bar.findViewById(R.id.btnMapSaveNext);
			v.setOnClickListener(new View.OnClickListener() 
			{
	
				// Next requires an internet connection. With one, it loads the save counter and
				// opens EditNameActivity prefilled with "Map N"; without one, it shows a
				// no-internet dialog. One EditNameBottomBarHandlers object serves as both
				// bottom-bar and dialog-bar handler, so the discard question from
				// leftButtonHandler is answered in its onClick.
				@Override
				public void onClick(View v) 
				{
		            if (mActivity!=null && mActivity.checkInternetConnection() == true)
		            {
						Intent intent = new Intent(getActivity(), EditNameActivity.class);
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(v.getContext());
						
						// The counter defaults to 1 when nothing is stored; saveMapArea writes the
						// next value.
						mCurrentSaveItemNumber = settings.getInt(CURRENT_SAVE_ITEM_NUMBER_PREFERENCE, 1);
						
						Bundle args = new Bundle();
						args.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_MAP_OPTIONS_SAVE_MAP));
						args.putString(getString(R.string.ID_KEY_EDIT_TITLE), getString(R.string.ID_NAME));
						args.putBoolean("HIDE_KEYBOARD", true);
						args.putInt("BOTTOM_BAR_ID", R.layout.view_controlbar_map_save_enter_name);
						
						args.putString(getString(R.string.ID_NAME), "Map " + Integer.toString(mCurrentSaveItemNumber));
						args.putBoolean("IS_EDIT_PREFIX_VISIBLE", true);
						
						ReferenceParcelable editNameBottomBarHandlers = new ReferenceParcelable(new EditNameBottomBarHandlers(!OdUtils.isPND(v.getContext())));
						args.putParcelable("CUSTOM_BOTTOM_BAR_BUTTONS_HANDLER", editNameBottomBarHandlers);
						
						args.putParcelable("DIALOG_BAR_CUSTOM_HANDLER", editNameBottomBarHandlers);
						args.putBoolean("CLOSE_SCREEN_BY_KEYBOARD", false);
						intent.putExtras(args);
						
						// REQUEST_CODE_SAVED_MAP is matched in onActivityResult.
						startActivityForResult(intent, OdUtils.REQUEST_CODE_SAVED_MAP);
		            }
		            else
		            {
		            	if (mActivity != null)
	                 		mActivity.getBarManager().showOkDialog(R.string.ID_NO_INTERNET, 0);
		            }
				}
			});
		}
		catch (Exception e) {}
	}
	 
	/**
	 * Back action: removes this fragment, pops the back stack and, if onAttach forced 2D, puts the
	 * map back into 3D mode. Other button ids are ignored.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) 
	{
		switch (idButton)
		{
			case 3:
				try
                {
					getFragmentManager().beginTransaction().remove(this).commit();
					getFragmentManager().popBackStack();
					
					if (mIs3DOrientationShouldBeRestored == true)
						UIUtils.set3DMode((BaseORVActivity)getActivity(), true, getActivity().getString(R.string.ID_MAP_OPTIONS_TITLE));
				}
				catch (Exception e) {}
				break;
		}
	}

	/**
	 * Captures the app-wide raster state first and only then applies this screen's preview choice,
	 * which starts as false (vector).
	 */
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			
	    	// map type check box functionality
	    	EngineManager engineManager = EngineManager.getEngineManager();
	    	OnlineRasterMapsManager onlineRasterMapsManager = engineManager.getEngine().getOnlineRasterMapsManager();
	    	mIsSatelliteMapGlobal = onlineRasterMapsManager.IsEnabled();
	    	
        	if (mIsSatelliteMapLocal == true)
        		onlineRasterMapsManager.Enable();
        	else
        		onlineRasterMapsManager.Disable();
		}
		catch (Exception e) {}	
	}

	/**
	 * Reads the preview state before restoring the app-wide state captured in onResume; reversing
	 * the two would store the restored value as the preview.
	 */
	@Override
	public void onPause()
	{
		try
		{
			super.onPause();

	    	// map type check box functionality
	    	EngineManager engineManager = EngineManager.getEngineManager();
	    	OnlineRasterMapsManager onlineRasterMapsManager = engineManager.getEngine().getOnlineRasterMapsManager();
	    	mIsSatelliteMapLocal = onlineRasterMapsManager.IsEnabled();
            
        	if (mIsSatelliteMapGlobal == true)
        		onlineRasterMapsManager.Enable();
        	else
        		onlineRasterMapsManager.Disable();
		}
		catch (Exception e) {}	
	}
	
	/**
	 * Result code 5 leaves the screen open. Any other result from the name screen closes this
	 * fragment and its bars. The save starts only if rightButtonHandler accepted a name; it runs
	 * through mInstance, whose cached region and name it uses, and mInstance is then cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case OdUtils.REQUEST_CODE_SAVED_MAP:
				switch(resultCode)
				{
					case 5:
						break;
					default:
						getFragmentManager().beginTransaction().remove(this).commit();
						getFragmentManager().popBackStack();

						BarManager barManager = ((BaseORVActivity)(this.getActivity())).getBarManager();
						barManager.removeTopBar();
						barManager.removeBottomBar();

						if (mMapToBeSaved)
						{
							mMapToBeSaved = false;
							mInstance.saveMapArea(mInstance.mMapSaveName);
                            mInstance = null;
						}
						break;
				}
				break;
			default:
				break;
		}	
	}

    // EstimationThread
	class EstimationThread extends Thread implements ICacheEstimateListener
	{
		/**
		 * Limits checked on the UI step. An area of 1e11 square metres or more always blocks
		 * saving. An estimate of 500,000,000 bytes or more blocks it only when OdUtils.isPND is
		 * false; when it is true, the daily cap applies instead.
		 */
		private static final double MAXIMUM_ACCEPTABLE_SQUARE = 100000000000.0;// = 100000 sq km
		private static final double MAXIMUM_ACCEPTABLE_SAVE_SIZE = 500000000;// = 500MB
		private View mNextButton = null;
		private EstimationThread mThread = null;
		private NativeAdapter mNativeAdapter = null;
		private boolean mIsSizeEstimatingTerminate = false;
		View mFragmentView = null;

        /**
         * Background job that reads the region, free space, area and estimated size, then posts
         * one UI update. It holds the Next button to enable and the view whose labels it fills; a
         * null view means getView() is used at run time. It passes itself as the listener for the
         * vector estimate.
         */
        public EstimationThread(View nextButton, View fragmentView)
        {
            mNextButton = nextButton;
            mFragmentView = fragmentView;
            mNativeAdapter = new NativeAdapter(this);
            mThread = this;
        }

		/**
		 * Returns false only while this thread is still the fragment's current estimation thread
		 * and has not been interrupted. A replacement from updateMapRegionDependentValues, or
		 * clearing by terminateEstimationThread or onDestroy, makes it stop at the next check.
		 */
		public boolean shouldBeThreadTerminated()
		{
			boolean retValue = true;
			
			synchronized (mEstimationThreadSync)
			{
				if (mThread == mEstimationThread)
				{
					if (mThread == null || mThread.isInterrupted() == false)
					{
						retValue = false;
					}
				}
			}
			
			return retValue;
		}

		@Override
		public NativeAdapter getNativeAdapter()
		{
			return mNativeAdapter;
		}
		/**
		 * Returns false once terminate() has run, as the answer to each vector estimate progress
		 * callback.
		 */
		@Override
		public boolean onUpdated(long size) 
		{
			return !mIsSizeEstimatingTerminate;
		}

		@Override
		public void onCompleted(long size)
		{
		}
		
		/**
		 * Interrupting wakes any sleep early, but a caught InterruptedException clears the
		 * interrupt status. Stopping therefore rests on the caller also replacing or clearing
		 * mEstimationThread, which each of the three callers here does.
		 */
		public void terminate()
		{
			mIsSizeEstimatingTerminate = true;
			interrupt();
		}

		@TargetApi(19)

	    @Override
		public void run()
		{
			// The one-second delay lets rapid region changes replace this thread before any engine
			// work starts.
			try	{ Thread.sleep(1000); } catch (InterruptedException e) {}
			if (shouldBeThreadTerminated())
				return;

            View fragmentView = mFragmentView == null?getView():mFragmentView;

			GeographicRect rect = new GeographicRect();
			int count = 0;
			// Polls the activity for the region every 100 ms and gives up after the hundredth
			// failed try, about ten seconds.
			while (((ORVTrackMeActivity)getActivity()).getGeographicRect(rect) == false)
			{
				try	{ Thread.sleep(100); } catch (InterruptedException e) {}
				if (shouldBeThreadTerminated() == true || 100 == ++count)
					return;
			}
			
			if (shouldBeThreadTerminated() == true)
				return;

			EngineManager engineManager = EngineManager.getEngineManager();
			NamedRasterCacheManager rasterManager = engineManager.getEngine().getNamedRasterCacheManager();
			
			String rasterMapPath = OdUtils.getRasterCashStoragePath(mActivity);
			StatFs stat = new StatFs(rasterMapPath);
			
		    // getAvailableBytes needs API 18. On older devices, block size is multiplied by free
		    // blocks: for example, 4,096 bytes times 1,000,000 blocks gives 4,096,000,000.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		    	mTotalSize = stat.getAvailableBytes();
		    else
		    {
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				mTotalSize = blockSize * availableBlocks;
		    }
	    	
			if (shouldBeThreadTerminated() == true)
				return;

			// getAreaInSqMeters
			long square = rasterManager.getAreaInSqMeters(rect);
			if (shouldBeThreadTerminated() == true)
				return;
			
            // The estimate source matches the save branch: the raster manager when OdUtils.isPND
            // is true, the vector named cache manager otherwise.
            if (OdUtils.isPND(mActivity))
            {
                mEstimatedSize = rasterManager.getEstimatedSize(rect);
            }
            else
            {
                mEstimatedSize = engineManager.getEngine().getNamedCacheManager().GetEstimatedSize(rect, mThread);
            }
            if (shouldBeThreadTerminated())
                return;


			// The region is cached only after every termination check passes, so a stopped thread
			// never leaves its region for saveMapArea.
			mGeoRectangle = rect;
	    	final View view = fragmentView;
	    	
	    	mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Saving stays enabled only if no check below fails; each failing check
						// disables its label and shows its warning icon.
						boolean isSaveFunctionalityEnabled = true;
						
						View icon = view.findViewById(R.id.spaceWarningSign);
						TextView tv = (TextView)view.findViewById(R.id.mapSaveSizeValue);
						if (tv != null)
						{
							tv.setText(UIUtils.getByteSize(mEstimatedSize));
							if (OdUtils.isPND(mActivity) || (mEstimatedSize < MAXIMUM_ACCEPTABLE_SAVE_SIZE) )
							{
								tv.setEnabled(true);
								icon.setVisibility(View.INVISIBLE);
							}
							else
							{
								tv.setEnabled(false);
								icon.setVisibility(View.VISIBLE);
								isSaveFunctionalityEnabled = false;
							}
						}
						
						tv = (TextView)view.findViewById(R.id.totalSizeValue);
						if (tv != null)
						{
							tv.setText("/" + UIUtils.getByteSize(mTotalSize) + " Max");
						}

						if (OdUtils.isPND(mActivity))
						{
							tv = (TextView)view.findViewById(R.id.mapSaveDailyLimitValue);
							// Remaining daily budget: today's saved total is subtracted only while
							// the stored time is still today. Example: 1,500,000,000 saved today
							// and an estimate of 600,000,000 leave -100,000,000, which shows the
							// warning and disables Next.
							long mapSaveDailyLimitValue = MAXIMUM_DAILY_SAVE_SIZE;// is a maximum size that the user can save within a day = 2GB

							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
							long previousDay = settings.getLong(RASTER_MAP_DAYLY_SAVE_DATE_PREFERENCE, -1);
							if (!doWeHaveDayChanged(previousDay))
							{
								long saveSize = settings.getLong(RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE, 0);
								mapSaveDailyLimitValue -= saveSize;
							}

							mapSaveDailyLimitValue -= mEstimatedSize;
							tv.setText(UIUtils.getByteSize(mapSaveDailyLimitValue));
							
							icon = view.findViewById(R.id.dailyLimitWarningSign);
							if (mapSaveDailyLimitValue < 0)
							{
								tv.setEnabled(false);
								icon.setVisibility(View.VISIBLE);
								isSaveFunctionalityEnabled = false;
							}
							else
							{
								tv.setEnabled(true);
								icon.setVisibility(View.INVISIBLE);
							}

							tv = (TextView)view.findViewById(R.id.totalDailyLimitValue);
							if (tv != null)
							{
								tv.setText("/" + UIUtils.getByteSize(MAXIMUM_DAILY_SAVE_SIZE) + " Max");
							}
						}
						
						icon = view.findViewById(R.id.areaWarningSign);
						tv = (TextView)view.findViewById(R.id.mapSaveAreaValue);
						if (tv != null)
						{
							// The area arrives in square metres. It is divided by 1E06 for square
							// kilometres or by 2.5899752356E06 for square miles, so 250,000,000
							// shows as 250.00 or 96.53.
							if (EngineManager.getEngineManager().getEngine().getUnits() == Engine.Units.UNITS_METRIC)
								tv.setText(String.format("%.2f", new Double(((double)square) / 1E06)) + " " + getString(R.string.ID_MAP_SAVE_SQ_KM_LABEL));
							else
								tv.setText(String.format("%.2f", new Double(((double)square) / 2.5899752356E06)) + " " + getString(R.string.ID_MAP_SAVE_SQ_MILES_LABEL));
							if (square < MAXIMUM_ACCEPTABLE_SQUARE)
							{
								tv.setEnabled(true);
								icon.setVisibility(View.INVISIBLE);
							}
							else
							{
								tv.setEnabled(false);
								icon.setVisibility(View.VISIBLE);
								isSaveFunctionalityEnabled = false;
							}
						}
						
						if (mNextButton != null)
						{
							mNextButton.setEnabled(isSaveFunctionalityEnabled);
						}

						// Clearing the field marks the estimate done, so onDestroy and the next
						// refresh find nothing to stop.
						synchronized (mEstimationThreadSync)
						{
							mEstimationThread = null;
						}
					}
					catch (Exception e) {}
				}
			});
		}
	}
	// EstimationThread class end
	private void saveMapAreaToVector(String name)
	{
		try
		{
			EngineManager engineManager = EngineManager.getEngineManager();
			NamedCacheManager mngr = engineManager.getEngine().getNamedCacheManager();
			// Creates the named cache for the cached region and sets the listener before opening
			// the overlay, which reads it; only then does the download start reporting to that
			// listener.
			mVectorCacheIndex = mngr.CreateNamedCache(name, mGeoRectangle);
			mProgressListener = new VectorCacheListenerImpl(mngr, mVectorCacheIndex);
			openTransparentActivity();
			mngr.StartDownload(mVectorCacheIndex, mProgressListener);
		}
		catch (Exception e) {}
	}
	

	/**
	 * The listener exists before the overlay opens. The cache object returned by download is
	 * attached afterwards, and cancelLoading and deleteCache need it to delete the files.
	 */
	private void saveMapAreaToRaster(String name)
	{
		try
		{
			EngineManager engineManager = EngineManager.getEngineManager();
			NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
			mProgressListener = new RasterCacheListenerImpl(mngr);
			openTransparentActivity();
			((RasterCacheListenerImpl)mProgressListener).setCache(mngr.download(mGeoRectangle, name, (ICacheDownloadListener) mProgressListener));
		}
		catch (Exception e) {}
	}

	/**
	 * Chooses raster when OdUtils.isPND is true and vector otherwise, then advances the stored
	 * name counter. Both branches catch their own exceptions, so the counter advances even if no
	 * download started. Example: counter 3 gives the default name "Map 3" and stores 4.
	 */
	public void saveMapArea(String name)
	{
		try
		{
			Context ctx = getActivity().getApplicationContext();
			if (OdUtils.isPND(ctx))
			{
				saveMapAreaToRaster(name);
			}
			else
			{
				saveMapAreaToVector(name);
			}
			mCurrentSaveItemNumber++;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(CURRENT_SAVE_ITEM_NUMBER_PREFERENCE, mCurrentSaveItemNumber);
			editor.apply();
		}
		catch(Exception e) {}
	}

	/**
	 * Disables Next, then under the lock stops any running estimate and starts a fresh one, so
	 * only the newest thread passes its termination checks. The bottom bar must already exist,
	 * since Next is looked up on it.
	 */
	public void updateMapRegionDependentValues(View fragmentViewPar)
	{
		BaseORVActivity activity = null;
		try {
			activity = (BaseORVActivity)getActivity();
		} catch (Exception e) {}

		BarManager barManager = null;
		if (activity != null)
			barManager = activity.getBarManager();
		
		ControlBar bar = null;
		if (barManager != null)
			bar = barManager.getBottomBar();
		
		View nextButton = bar.findViewById(R.id.btnMapSaveNext);
		if (nextButton != null)
			nextButton.setEnabled(false);

		synchronized (mEstimationThreadSync)
		{
			// terminate old thread
			if (mEstimationThread != null)
			{
				mEstimationThread.terminate();
			}
		
			// create a new thread
			mEstimationThread = new EstimationThread(nextButton, fragmentViewPar);
			mEstimationThread.start();
		}	
	}
	
	/**
	 * Stops and forgets the running estimate; does nothing when none is running.
	 */
	public void terminateEstimationThread()
	{
		synchronized (mEstimationThreadSync)
		{
			if (mEstimationThread != null)
			{
				mEstimationThread.terminate();
				mEstimationThread = null;
			}
		}	
	}
	
	///////////Listener
	public static class EditNameBottomBarHandlers implements com.melvera.ORV.EditNameActivity.CustomBottomBarButtonsHandler, BaseUserInteractionManager.ORVActivityOnClick
	{
		/**
		 * Set when the discard question is shown, so its OK button (ID_OK_BUTTON_ID in onClick) closes the
		 * name screen.
		 */
		private boolean mCloseEditNameByOK = false;
		/**
		 * True for the vector branch; it picks which cache list isNameDublicate searches.
		 */
		private boolean mIsVectorMap = false;

		public EditNameBottomBarHandlers(boolean isVectorMap)
		{
			super();
			mIsVectorMap = isVectorMap;
		}

		/**
		 * Exact, case-sensitive match of the entered name against existing cache names of the
		 * current kind; any exception counts as no duplicate.
		 */
		private boolean isNameDublicate(String name)
		{
			boolean retValue = false;
			try
			{
				if (mIsVectorMap)
				{
					List<NamedCacheManager.NamedCacheInfo> list = new ArrayList<NamedCacheManager.NamedCacheInfo>();
					EngineManager engineManager = EngineManager.getEngineManager();
					NamedCacheManager mngr = engineManager.getEngine().getNamedCacheManager();
					mngr.GetNamedCachesInfo(list);
					int count = list.size();
					for (int i = 0; i < count; ++i)
					{
						if (name.equals(list.get(i).mName))
						{
							retValue = true;
							break;
						}
					}
				}
				else
				{
					EngineManager engineManager = EngineManager.getEngineManager();
					NamedRasterCacheManager mngr = engineManager.getEngine().getNamedRasterCacheManager();
					List<NamedRasterCache> list = mngr.getCachesList();
					int count = list.size();
					for (int i = 0; i < count; ++i)
					{
						if (name.equals(list.get(i).getName()))
						{
							retValue = true;
							break;
						}
					}
				}
			}
			catch (Exception e) {}
			return retValue;
		}
		
		@Override
		public void leftButtonHandler()
		{
			try
			{
				EditNameActivity.getActivityBarManager().showOkCancelDialog(R.string.ID_MAP_SAVE_DISCARD_QUESTION, 0);
				mCloseEditNameByOK = true;
			}
			catch(Exception e) {}
		}

		/**
		 * Checks in order: duplicate name, then free space, then internet. Only when all pass does
		 * it hand the name to the fragment and close the name screen, after which onActivityResult
		 * starts the save. Space example: an estimate of 1,200,000,000 with 1,000,000,000 free
		 * gives a message reporting 200,000,000 bytes missing.
		 */
		@Override
		public void rightButtonHandler()
		{
			try
			{
				if (isNameDublicate(EditNameActivity.getEnteredText()) == true)
				{
					String message = mActivity.getString(R.string.ID_MAP_SAVE_NAME_ALREADY_EXISTS);
					EditNameActivity.getActivityBarManager().showOkDialog(message, -1, 0);
				}
				else if (mInstance.mEstimatedSize > mInstance.mTotalSize)
				{
					String message = mActivity.getString(R.string.ID_MAP_SAVE_INSUFFICIENT_PLACE_MESSAGE);
					message = String.format(message, UIUtils.getByteSize(mInstance.mEstimatedSize - mInstance.mTotalSize));
					EditNameActivity.getActivityBarManager().showOkDialog(message, -1, 0);
					// Cleared so that OK on this message does not close the name screen.
					mCloseEditNameByOK = false;
				}
                else if (mActivity!=null && mActivity.checkInternetConnection() == true)
                {
                    mInstance.mMapToBeSaved = true;
                    mInstance.mMapSaveName = EditNameActivity.getEnteredText();
                    EditNameActivity.closeActivity();
                }
                else
                {
                     com.melvera.ORV.Activity.Addition.BarManager barManager = EditNameActivity.getActivityBarManager();
                     barManager.showOkDialog(R.string.ID_NO_INTERNET, 0);
                }
                
			}
			catch(Exception e) {}
		}
		
		/**
		 * Only OK is handled. The flag is cleared before closing, so a later OK from another
		 * dialog leaves the screen open.
		 */
		@Override
		public void onClick(int idButton, int idDialogBar)
		{
			switch (idButton)
			{
				case BaseUserInteractionManager.ID_OK_BUTTON_ID:

					try
					{
						if (mCloseEditNameByOK == true)
						{
							mCloseEditNameByOK = false;
							EditNameActivity.closeActivity();
						}
					}
					catch(Exception e) {}
					
					break;
			}
		}
	}

	/**
	 * Cancels a vector save by cache index, stopping the download and, unless caches are kept,
	 * deleting the partial cache.
	 */
	public static class VectorCacheListenerImpl extends CacheListenerImpl
	{
		private NamedCacheManager mMngr = null;
		private int mIndex = -1;
		
		public VectorCacheListenerImpl(NamedCacheManager mngr, int index)
		{
			super();
			mMngr = mngr;
			mIndex = index;
		}
		
		@Override
		protected void cancelLoading(final boolean keepMapCaches)
		{
			try
			{
				// start thread
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							mMngr.StopDownload(mIndex);
							if (keepMapCaches == false)
							{
								mMngr.DeleteNamedCache(mIndex);
							}
						}
						catch (Exception e) {}
					}
				}).start();
				
				// The stop and delete run on their own thread, so this returns at once; super then
				// closes the overlay and clears mProgressListener before they finish.
				super.cancelLoading(keepMapCaches);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Raster counterpart: cancellation goes through the manager, deletion through the cache object
	 * set by setCache, and a successful save updates the daily totals.
	 */
	public static class RasterCacheListenerImpl extends CacheListenerImpl
	{
		private NamedRasterCacheManager mMngr = null;
		private NamedRasterCache mCache = null;
		
		public RasterCacheListenerImpl(NamedRasterCacheManager mngr)
		{
			super();
			mMngr = mngr;
		}
		public void setCache(NamedRasterCache cache)
		{
			mCache = cache;
		}
		
		@Override
		protected void cancelLoading(final boolean keepMapCaches)
		{
			try
			{
				// start thread
				new Thread( new Runnable()
				{

					@Override
					public void run()
					{
						try {
							mMngr.cancelDownload();
							if (keepMapCaches == false)
							{
								mCache.Delete();
							}
						}
						catch (Exception e) {}
					}
				}).start();
				
				super.cancelLoading(keepMapCaches);
			}
			catch (Exception e) {}
		}
		
		/**
		 * Used after the download has ended, so it deletes directly without cancelling first.
		 */
		@Override
		protected void deleteCache()
		{
			try {
				mCache.Delete();
			}
			catch (Exception e) {}
		}

		/**
		 * After the base handling, a successful save adds the size of the last entry in
		 * getCachesList() to today's total, or starts a new total after a day change, then stores
		 * the current time. Example: 300,000,000 saved today plus a 150,000,000 cache stores
		 * 450,000,000; on a new day it stores 150,000,000.
		 */
		@Override
		public void onCompleted(boolean bSuccess)
		{
            Logger.d("MapSaveFragment", "RasterCacheListenerImpl.onCompleted()");
            super.onCompleted(bSuccess);
            if(bSuccess && mMngr != null ) {
                List<NamedRasterCache> list = mMngr.getCachesList();
                if(list.size() > 0) {
                    NamedRasterCache cache = list.get(list.size() - 1);
                    if(cache != null) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        SharedPreferences.Editor editor = settings.edit();
                        Calendar calendar = Calendar.getInstance();
                        long previousDay = settings.getLong(RASTER_MAP_DAYLY_SAVE_DATE_PREFERENCE, -1);
                        if (!MapSaveFragment.doWeHaveDayChanged(previousDay))
                        {
                            long saveSize = settings.getLong(RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE, 0);
                            saveSize += cache.getSizeInBytes();
                            editor.putLong(RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE, saveSize);
                        } else {
                            editor.putLong(RASTER_MAP_DAYLY_SAVE_SIZE_PREFERENCE, cache.getSizeInBytes());
                        }
                        editor.putLong(RASTER_MAP_DAYLY_SAVE_DATE_PREFERENCE, calendar.getTimeInMillis());
                        // commit writes synchronously, so both values are stored before this
                        // callback returns.
                        editor.commit();
                    }
                }
            }
        }
	}

	/**
	 * Base download listener: it turns progress callbacks into the overlay title, reports the
	 * outcome, and handles the overlay's cancel button and outcome dialogs. mShowProgress and
	 * mProgress are guarded by this object's monitor, because progress callbacks and button clicks
	 * can arrive on different threads.
	 */
	public static class CacheListenerImpl implements ICacheDownloadListener, BaseUserInteractionManager.ORVActivityOnClick
	{
		private NativeAdapter mNativeAdapter = null;
		private boolean mShowProgress = true;
		private int mProgress = 0;
		private String mProgressMessage;

		public CacheListenerImpl()
		{
			super();
			mNativeAdapter = new NativeAdapter(this);

			// Sets the title to 0 percent so the overlay has text before the first progress
			// callback; mActivity must be set.
			mProgressMessage = mActivity.getApplicationContext().getString(R.string.ID_MAP_SAVE_MESSAGE);
			mProgressMessage = String.format(mProgressMessage, 0) + "%";
		}
		
		public String getProgressMessage()
		{
			return mProgressMessage;
		}

		/**
		 * Hides any open dialog bar on the activity, then shows an OK dialog tagged
		 * MAP_SAVE_COMPLETE_DIALOG_ID.
		 */
		private void showOKMessage(int messageID)
		{
			BarManager barManager = mActivity.getBarManager();
			ControlBar dialogBar = barManager.getDialogBar();
			if (dialogBar != null)
				dialogBar.hideBar();
			
			barManager.showOkDialog(mActivity.getString(messageID), MAP_SAVE_COMPLETE_DIALOG_ID, 0);
		}

		/**
		 * A failed save with OdUtils.isPND true keeps mProgressListener and the overlay and shows
		 * the failure in the overlay's own bar. That dialog uses MAP_SAVE_COMPLETE_DIALOG_ID, the
		 * id onClick handles by offering to keep the partial download. Every other outcome clears
		 * the listener, closes the overlay and shows the result on the activity.
		 */
		@Override
		public void onCompleted(final boolean bSuccess)
		{
			try
			{
                Logger.d("MapSaveFragment", "CacheListenerImpl.onCompleted()");
				try 
				{
					mNativeAdapter.destroy();
					if (bSuccess == true || !OdUtils.isPND(mActivity))
					{
						mProgressListener = null;
					}
				}
				catch (Exception e) {}
				
				final boolean success = bSuccess;
				
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
                            int i = R.string.ID_MAP_SAVE_FAILED_MESSAGE;
                            if (OdUtils.isPND(mActivity) && !success)
                            {
                                TransparentActivity.getMyBarManager().showOkDialog(mActivity.getString(R.string.ID_MAP_SAVE_FAILED_MESSAGE), MAP_SAVE_COMPLETE_DIALOG_ID, 0);
                            }
                            else
                            {
                                closeTransparentActivity();
                                showOKMessage(success ? R.string.ID_MAP_SAVE_COMPLETE_MESSAGE : i);
                            }
                        }
						catch (Exception e) {}
					}
				});
			}
			catch (Exception e) {}	
		}
		
		/**
		 * Called from native code with the caching progress; updates the progress title.
		 */
		@Override
		public void onUpdated(long total, long loaded)
		{
			try
			{
				synchronized (this)
				{
					// After a dialog is shown, mShowProgress is false, so later callbacks leave
					// the title unchanged.
					if (mShowProgress == false)
					{
						return;
					}
				}
				
				mProgressMessage = mActivity.getString(R.string.ID_MAP_SAVE_MESSAGE);
				synchronized (this)
				{
					// The percent is truncated toward zero: loaded 37 of total 200 gives 18.5,
					// shown as 18%.
					double ratio = (1.0 * loaded / total);
					mProgress = (int) (ratio * 100);
					mProgressMessage = String.format(mProgressMessage, String.valueOf(mProgress)) + "%";
				}
				TransparentActivity.setTitle(mProgressMessage);
                Logger.d("MapSaveFragment", "CacheListenerImpl.onUpdated(), loaded = " + loaded + ", total = " + total);
			}
			catch (Exception e) {}
		}

		@Override
		public NativeAdapter getNativeAdapter()
		{
			return mNativeAdapter;
		}
		
		/**
		 * Subclasses start their stop and optional delete in the background, then call this. It
		 * frees the native adapter, closes the overlay and clears mProgressListener, so
		 * isMapSaving turns false.
		 */
		protected void cancelLoading(boolean keepMapCaches)
		{
			mNativeAdapter.destroy();
			TransparentActivity.closeActivity();
			mProgressListener = null;
		}
		
		/**
		 * Does nothing here; only the raster listener deletes data after the download has ended.
		 */
		protected void deleteCache()
		{
		}

		/**
		 * Dispatches on the dialog id first; a click that matches no dialog falls to the default
		 * case, where only the cancel button acts.
		 */
		@Override
		public void onClick(int idButton, int idDialogBar)
		{
			try
			{
				switch (idDialogBar)
				{
					// The download is still running here. ID_YES_BUTTON_ID cancels but keeps the caches;
					// ID_NO_BUTTON_ID cancels and deletes them.
					case SAVE_DOWNLOADED_PARTS_DIALOG_ID:
					{
						switch (idButton)
						{
							
							case BaseUserInteractionManager.ID_YES_BUTTON_ID:
							{
								cancelLoading(true);
								showOKMessage(R.string.ID_MAP_SAVE_SAVE_SATELLITE_IMAGERY_INCOMPLETE);
								break;
							}
							case BaseUserInteractionManager.ID_NO_BUTTON_ID:
							{
								cancelLoading(false);
								break;
							}
							default:
								break;
						}
					}
					break;
					
					// The download has already ended. The overlay closes, the listener is cleared
					// for either button, and only ID_NO_BUTTON_ID deletes the cache.
					case SAVE_FAILED_PARTS_DIALOG_ID:
					{
						closeTransparentActivity();
						switch (idButton)
						{
							case BaseUserInteractionManager.ID_YES_BUTTON_ID:
							{
								showOKMessage(R.string.ID_MAP_SAVE_SAVE_SATELLITE_IMAGERY_INCOMPLETE);
								break;
							}
							case BaseUserInteractionManager.ID_NO_BUTTON_ID:
							{
								deleteCache();
								break;
							}
							default:
								break;
						}
						mProgressListener = null;
					}
					break;
					
					// Answer to the failure dialog from onCompleted. Progress updates stop; above
					// the 10 percent threshold, the user is asked whether to keep what was
					// downloaded; otherwise the cache is deleted, the overlay closes and the
					// listener is cleared.
					case MAP_SAVE_COMPLETE_DIALOG_ID:
						{
							synchronized (this)
							{
								mShowProgress = false;
							}
							
							int progress;
							synchronized (this)
							{
								progress = mProgress;
							}
							if (progress > ALREADY_DOWNLOADED_PART_POSSIBILITY_TO_SAVE_THRESHOLD)
							{
								TransparentActivity.showCustomDialog(TransparentActivity.ID_CONFIG_BUTTON_YES_NO, mActivity.getString(R.string.ID_MAP_SAVE_SAVE_ALREADY_DOWNLOADED), SAVE_FAILED_PARTS_DIALOG_ID);
							}
							else
							{
								deleteCache();
								closeTransparentActivity();
								mProgressListener = null;
							}
							break;
						}

					default:
						// This handles the overlay button ID_CANCEL_BUTTON_ID outside any dialog. On PND, once
						// more than 10 percent is downloaded, it asks before cancelling. Otherwise
						// it cancels and discards the caches.
						if (BaseUserInteractionManager.ID_CANCEL_BUTTON_ID == idButton)
						{
							if (OdUtils.isPND(mActivity))
							{
								synchronized (this)
								{
									mShowProgress = false;
								}
								
								int progress;
								synchronized (this)
								{
									progress = mProgress;
								}
								if (progress > ALREADY_DOWNLOADED_PART_POSSIBILITY_TO_SAVE_THRESHOLD)
								{
									TransparentActivity.showCustomDialog(TransparentActivity.ID_CONFIG_BUTTON_YES_NO, mActivity.getString(R.string.ID_MAP_SAVE_SAVE_ALREADY_DOWNLOADED), SAVE_DOWNLOADED_PARTS_DIALOG_ID);
								}
								else
								{
									cancelLoading(false);
								}
							}
							else
							{
								cancelLoading(false);
							}	
						}
						
						break;
				}
			}
			catch (Exception e) {}	
		}
	}
}
