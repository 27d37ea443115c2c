/*
 * Runs a long-lived Android service whose single worker thread does user-data sync, Instagram and
 * Twitter post uploads, wish-list saves, live DB updates, and periodic server and update checks.
 * Bound clients call LocalBinder methods, which set volatile request flags and notify mWait. In
 * each pass the worker loop takes at most one flagged job in a fixed priority, then waits up to a
 * minute unless it chained a follow-up. Progress goes out as local broadcasts with action
 * STATUS_MESSAGE carrying a StatysType, a string resource id and optional text. Cancellation is
 * cooperative: mCanceled is polled between steps, and a follow-up runnable is posted to mHandler
 * once the cancelled job has unwound.
 */
package com.melvera.ORV.Synchronization;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.Settings.IconsGroupListFragment.AchivementItemData;
import com.melvera.ORV.Synchronization.SyncServiceHelper.SyncErrException;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Update.MapOTA;
import com.melvera.ORV.Update.OTAFooterActivity;
import com.melvera.ORV.Update.SoftwareOTA;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.UserProfile.ORVLiveDBManager.Achivement;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.Log;
import com.melvera.ORV.Util.SearchResultUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.CacheLoggingManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ICacheDownloadListener;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.TrailDbSynchronization;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SyncService extends Service
{
	private final String TAG = "SyncService";
    private static final String SETTINGS_KEY_OTAUPDATES_NEXT_TIME_CHECKED = "OTAUpdates.LastTimeChecked"; //$NON-NLS-1$

	/**
	 * Monitor the worker waits on between passes; resetThread notifies it so new requests are
	 * served without waiting for the timeout.
	 */
	private final Object mWait = new Object();
    private Thread mMainThread;
    private final LocalBinder mBinder = new LocalBinder();
    private final SyncServiceHelper mSynchHelper = new SyncServiceHelper();
    private NotificationManager mNotificationManager = null;
	private final boolean mbDoSyncQuiet = true;
	/**
	 * Created while the service object is constructed, so posts run on that thread's looper; used
	 * only to run mRunnable.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Follow-up action set by the cancel-and-then methods; the worker posts and clears it just
	 * before its next wait, after the cancelled job has returned.
	 */
	private volatile Runnable mRunnable = null;
	/**
	 * Set when a pass schedules mDoSync itself, so the next pass starts at once; reset at the top
	 * of every pass.
	 */
	private volatile boolean bSkipWait = false;
	/**
	 * Starts at zero, so the first pass with network runs the periodic check immediately.
	 */
	private long mNextSynchronizationCheckTime = 0;
	/**
	 * Set to the current time in onCreate, so the first periodic check also runs the update
	 * branch.
	 */
	private long mNextTimeUpdateCheck;

	/**
	 * Max interval for synchronization check. Actually synchronization can start sooner than this value.
	 */
	private final static int THREAD_WAKE_INTERVAL = 60 * 1000;

	/**
	 * the interval between synchronization checks; the actual synchronization can start sooner as well.
	 */
	private final static int CHECK_INTERVAL = 15 * 60 * 1000;

	/**
	 * the interval between OTA updates
	 */
	private final static int CHECK_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

	/**
	 * Request flags written by binder callers on other threads and read and cleared by the worker;
	 * volatile makes writes visible without locking. The loop serves cancel, then sync,
	 * achievements, live DB, wish list and server check, one per pass.
	 */
	volatile boolean mUpdateLiveDB;
	volatile boolean mDoSync;
	volatile boolean mCheckDataOnServer;
	volatile boolean mStopNotify;
	volatile boolean mWhishListSave;
	volatile SearchResult mResultForWishListSave;
	volatile boolean mPublishAchivement;
	volatile boolean mPauseCheckingForAutoSync;
	volatile boolean mCanceled;
	volatile boolean mbUpdateTrialPeriod;

	public static final int STATUS_DIALOG_ID = 69208574;

	/**
	 * Broadcast action and extra keys: STATUS holds the string resource id (or -1 for none),
	 * STATUS_TYPE the StatysType enum, STATUS_TEXT optional detail, ACHIVEMENT a parcelable
	 * achievement list.
	 */
	public static final String STATUS = "com.melvera.ORV.SocialPosting.SaveTrailService.STATUS";
	public static final String STATUS_MESSAGE = "com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_MESSAGE";
	public static final String STATUS_TYPE = "com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TYPE";
	public static final String STATUS_TEXT = "com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TEXT";
	public static final String ACHIVEMENT = "com.melvera.ORV.SocialPosting.SaveTrailService.ACHIVEMENT";
	public static final String TRAIL_ID = "TRAIL_ID";
	public static final String TRIP_ID = "TRIP_ID";
	public static final String MODE = "MODE";
    /**
     * Kind of status broadcast; ERROR_RESTART_REQUIRED is chosen whenever a SyncErrException
     * reports restartRequired().
     */
    public enum StatysType
    {
    	ERROR,
    	ERROR_RESTART_REQUIRED,
    	INFO,
    	ACHIVEMENT,
        DONE,
        TIME_TO_SYNC,
        TRIAL_DATA_UPDATED
    }
    public static void startService(Context context)
    {
		Intent intent = new Intent(context, SyncService.class);
		context.startService(intent);
    }

    public static void stopService(Context context)
    {
		Intent intent = new Intent(context, SyncService.class);
		context.stopService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the client receives mBinder from
     * onBind.
     */
    public static void bind(Context context,ServiceConnection connection)
    {
    	Intent intent = new Intent(context, SyncService.class);
    	context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void unBind(Context context,ServiceConnection connection)
    {
    	context.unbindService(connection);
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

    /**
     * Sticky so the system recreates the service after killing it; the intent is ignored because
     * all work is started in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	return START_STICKY;
    }

    /**
     * Starts the worker once per service instance, then shows the update footer at once if a newer
     * downloaded version is known.
     */
    @Override
    public void onCreate()
    {
    	super.onCreate();
		mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		mNextTimeUpdateCheck = System.currentTimeMillis();
		mMainThread = new Thread(new ServiceThread(), "SyncService");
    	mMainThread.start();

    	// show update footer if new software version is available
    	if (getResources().getBoolean(R.bool.build_configuration_is_software_update)){
	    	if (hasNewSoftware(this)){
	    		OTAFooterActivity.showUpdateFooter(this);
	    	}
		}
    }

	/**
	 * Interrupting wakes the worker out of mWait.wait or a map-cache wait; joining ensures it has
	 * stopped before pending handler posts are dropped and the retained wish-list result is
	 * released.
	 */
	@Override
	public void onDestroy()
	{
		mMainThread.interrupt();
		try
		{
			mMainThread.join();
		}
		catch (InterruptedException e)
		{
		}
		mHandler.removeCallbacksAndMessages(null);
		clearSearchResultIfAny();
		super.onDestroy();
	}


	/**
	 * True only when auto-sync is not paused, the engine exists and is logged in, the helper
	 * reports a sync is required, and the user has not declined via processNoSynch.
	 */
	private boolean canActivateSync(){
		boolean rv = false;
		Engine engine = EngineManager.getEngineManager().getEngine();
		if (!mPauseCheckingForAutoSync &&
			engine != null &&
			engine.IsLoggedIn())
		{
			if (mSynchHelper.queryIfSyncRequired()){
				if (!mStopNotify){
					rv = true;
				}
			}
		}
		return rv;
	}
    /**
     * Steps run in order: trial data, Instagram, Twitter, then trips, with processCancel between
     * them. A social-post error ends the whole run with an error broadcast and skips trips; a trip
     * error is reported with its message; a cancel anywhere yields DONE with the canceled text.
     */
    private void processSync()
    {
        try {
			processCancel();

			updateteTrialPeriodData();

			processCancel();

			try {
	        	mSynchHelper.gettingTokens(this);
	        	if (mSynchHelper.getTokenManager().getInstagram() != null) {
	        		sendNotification(R.string.ID_SYNC_UPDATE_INSTAGRAM, StatysType.INFO);
	        	}
				mSynchHelper.processInstagramPosts();

	        	processCancel();
	        	if (mSynchHelper.getTokenManager().getTwitter() != null) {
	        		sendNotification(R.string.ID_SYNC_UPDATE_TWITTER, StatysType.INFO);
	        	}
	        	mSynchHelper.processTwitterPosts(this,false);
			} catch( SyncErrException ex) {
				sendNotification( ex.getStringID(), ex.restartRequired() ? StatysType.ERROR_RESTART_REQUIRED : StatysType.ERROR);
				return;
			}

			processCancel();
			try {
				syncTrips();
			} catch (SyncErrException ex ) {
				sendNotification( ex.getStringID(), ex.restartRequired() ? StatysType.ERROR_RESTART_REQUIRED : StatysType.ERROR, ex.getMessage());
			}

		} catch (CancelException e2) {
			sendNotification(R.string.ID_TRAIL_UPDATE_CANCELED, StatysType.DONE);
		}

    }

    /**
     * Returns the checker's result; the worker loop uses it to decide on a TRIAL_DATA_UPDATED
     * broadcast, while processSync ignores it.
     */
    private boolean updateteTrialPeriodData(){
    	// add trial period processing
    	TrailPeriodChecker trailChecker = new TrailPeriodChecker(this);
		return trailChecker.updateTrialPeriod();
    }
    /**
     * Needs the sync lock from ORVSyncHelper; without it a SyncErrException is thrown. If
     * mCanceled was set during the work it is left set here and consumed by the worker's next
     * pass.
     */
    private boolean syncTrips() throws SyncErrException, CancelException {
		sendNotification( R.string.ID_TRAIL_UPDATE_SYNK, StatysType.INFO);
		processCancel();
		if (getResources().getBoolean(R.bool.build_configuration_use_analytic)){
			AnalitycsTools.pushData(this);
		}
    	// Short-circuits so no lock is attempted when there is no application context.
    	boolean gotSyncLock = getApplicationContext() != null && ORVSyncHelper.doSyncEnergyLock(getApplicationContext());
		if (gotSyncLock) {
			ORVLiveDBManager liveDBManager = new ORVLiveDBManager();
	       	SortedSet<Achivement> achivements = liveDBManager.getAchivements();
	       	mSynchHelper.updateDashboardItems( achivements, this );
        	mSynchHelper.updateUserName( this );
			if (mCanceled)
				sendNotification( R.string.ID_TRAIL_UPDATE_CANCELED, StatysType.DONE);
			else
				sendNotification(R.string.ID_TRAIL_UPDATE_DONE, StatysType.DONE);
		} else {
			throw new SyncErrException( R.string.ID_TRAIL_UPDATE_SYNK_ERROR );
		}
		return true;
    }

    /**
     * Errors while updating achievement counts are swallowed, so the list is still broadcast; the
     * final DONE uses -1 so no message text is attached.
     */
    private void publishAchivements()
    {
    	sendNotification(R.string.ID_TRAIL_UPDATE_ACHIVEMENT,StatysType.INFO);

		ORVLiveDBManager liveDBManager = new ORVLiveDBManager();
		SortedSet<Achivement> achivements = liveDBManager.getAchivements();
		try
		{
			mSynchHelper.updateAchivementCount(achivements, liveDBManager, this);
		} catch( SyncErrException exx )
		{
			// ignore any error for achivements for now
		}
		sendAchivements(achivements);
		sendNotification(-1, StatysType.DONE);
    }




	private class ServiceThread implements Runnable {

		@Override
		public void run()
		{
			boolean bStop = false;
			while( !bStop && !Thread.interrupted() )
			{
				bSkipWait = false;
				// A cancel that arrives while no job is running is just consumed here, so it
				// cannot abort the next job.
				if (mCanceled)
				{
					mCanceled = false;
				}
				else if( mDoSync ) {
					// mDoSync stays true for the whole run, so isSynRunung reports it and doSync
					// ignores duplicates; mStopNotify is reset so a declined prompt lasts only
					// until the next sync.
					showSyncingNotification();
					processSync();
					mDoSync = false;
					mStopNotify = false;
					hideSyncingNotification();
				} else if (mPublishAchivement) {
					// The flag is cleared before the work, so a request arriving during the job is
					// kept for a later pass.
					mPublishAchivement = false;
					publishAchivements();
				} else if (mUpdateLiveDB) {
					mUpdateLiveDB = false;
					mSynchHelper.updateLiveDBDatabase();
				} else if (mWhishListSave) {
					// The result and flag are cleared before saving so a new request can be stored
					// meanwhile; release balances the retain taken when the request was queued.
					SearchResult wishListResult = mResultForWishListSave;
					mResultForWishListSave = null;
					mWhishListSave = false;
					doSyncForWishList(wishListResult);
					mStopNotify = false;
					if (wishListResult != null) {
						wishListResult.release();
					}
				} else if (mCheckDataOnServer) {
					mCheckDataOnServer = false;
					// When the server reports changed data, a sync runs on the very next pass
					// without waiting.
					if (doCheckDataOnServer()) {
						mDoSync = true;
						bSkipWait = true;
					}
				} else if (UIUtils.checkNetworkConnection(SyncService.this) && mNextSynchronizationCheckTime < System.currentTimeMillis()) {
					// The server check runs first; canActivateSync is evaluated only when the
					// server reports no change.
					if (doCheckDataOnServer() || canActivateSync()) {
						mDoSync = true;
						bSkipWait = true; // do sync immediatelly without waiting
					} else {
						Log.i(TAG, "Nothing to sync");
					}

					// Because the time is advanced by a fixed day rather than from now, after a
					// three-day gap this branch fires on three consecutive periodic checks.
					if (mNextTimeUpdateCheck < System.currentTimeMillis()){
						// perform check only if connected to network
						SoftwareOTA swOta = new SoftwareOTA( SyncService.this );
						MapOTA mapOTA = new MapOTA( SyncService.this );
						mNextTimeUpdateCheck += CHECK_UPDATE_INTERVAL;
						// for fast app if exist software in storage show footer
						if (getResources().getBoolean(R.bool.build_configuration_is_software_update)){
							if (hasNewSoftware(SyncService.this)){
								OTAFooterActivity.showUpdateFooter(SyncService.this);
							}
						}
					}
					// Offline Twitter posts are retried on every periodic check.
					updateTwitterOfflinePosts();
					mNextSynchronizationCheckTime = System.currentTimeMillis() + CHECK_INTERVAL;
				}

				// see if update activity was scheduled
				if( OTAFooterActivity.WaittoShow ) {
			    	OTAFooterActivity.showUpdateFooter(SyncService.this);
				}

				// Handled outside the job chain, so a forced trial update runs in the same pass as
				// any job; it broadcasts only when the checker returns true.
				if (mbUpdateTrialPeriod){
					mbUpdateTrialPeriod = false;
					if (updateteTrialPeriodData()) {
						sendNotification(R.string.ID_TRAIL_UPDATE_DONE, StatysType.TRIAL_DATA_UPDATED);
					}
				}
				try
				{
					// When skipping, neither the wait nor the mRunnable post happens, so a chained
					// follow-up waits until the scheduled sync pass finishes.
					if( !bSkipWait )
					{
						// E.g. cancelAndDoSync: cancel makes the running job throw
						// CancelException, the loop reaches here, posts doSync, and that sets
						// mDoSync and wakes the worker.
						if (mRunnable != null && mHandler!=null) {
							mHandler.post(mRunnable);
							mRunnable = null;
						}
						synchronized (mWait)
						{
							mWait.wait(THREAD_WAKE_INTERVAL);
						}

					}
				}
				catch (InterruptedException e)
				{
					// An interrupt during the wait ends the loop and lets onDestroy's join return.
					bStop = true;
				}
			}
		}

	}

	/**
	 * True only when the saved update version exceeds both the installed version code and the last
	 * shown version (default 0); e.g. installed 40, saved 42, last shown 41 gives true, last shown
	 * 42 gives false; missing update info gives 0 and false.
	 */
	private boolean hasNewSoftware(Context context){
		boolean isNewVersionExist = false;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int lastShowedVersion = preferences.getInt("OTAUpdates.LastShowedVersion", 0);
		int applicationVersion = BundleVersionChecker.getApplicationVersionCode(this);
		UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(context);
		UpdateInfoSaver.UpdateInfo updateInfo = updateInfoSaver.read();
		int newVersion = 0;
		if( updateInfo != null )
		{
			newVersion = updateInfo.getVersion();
		}
		if ((newVersion > applicationVersion) && (newVersion > lastShowedVersion)){
			Log.d(TAG, "Have new version:" + newVersion);
			isNewVersionExist = true;
		}else{
			Log.d(TAG, "no new version");
			isNewVersionExist = false;
		}

		return isNewVersionExist;

	}

	private void sendNotification(int messageID, StatysType type) {
		sendNotification(messageID, type, null );
	}
	/**
	 * A messageID of zero or less (as -1) omits both resource and text from the log line, though
	 * the intent still carries the text extra.
	 */
	private void sendNotification(int messageID, StatysType type, String text) {
		String msg = "Status: " + type ;
		if (messageID > 0) {
			String s = getResources().getString(messageID);
			if (s != null) {
				msg += " msg: " + s ;
			}

			if (text != null){
				msg += " text: " + text ;
			}
		}

		Log.i(TAG,msg);
		Intent intent = new Intent(STATUS_MESSAGE)
        .putExtra(STATUS_TYPE, type)
        .putExtra(STATUS, messageID)
        .putExtra(STATUS_TEXT, text);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Nothing is broadcast when conversion returns null.
	 */
	private void sendAchivements(SortedSet<Achivement> achivements) {
		ArrayList<AchivementItemData> achivementsArray = SyncServiceHelper.convertAchivements(achivements, this);
		if (achivementsArray != null) {
			Intent intent = new Intent(STATUS_MESSAGE)
	        .putExtra(STATUS_TYPE, StatysType.ACHIVEMENT)
	        .putParcelableArrayListExtra(ACHIVEMENT, achivementsArray);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	   /**
	    * False unless the engine manager, engine, login and sync object are all present; otherwise
	    * whatever dataOnServerChanged reports.
	    */
	   private boolean doCheckDataOnServer()
	    {
	    	boolean rv = false;
	        EngineManager engineManager = EngineManager.getEngineManager();
	        if (engineManager != null)
	        {
	            Engine engine = engineManager.getEngine();
	            if (engine != null && engine.IsLoggedIn())
	            {
		            TrailDbSynchronization syncro = engine.getTrailDbSynchronization();
		            if (syncro != null)
		            	rv = syncro.dataOnServerChanged();
	            }
	        }
	        return rv;
	    }

	/**
	 * Consumes the flag as it throws, so one cancel aborts exactly one pipeline.
	 */
	void processCancel() throws CancelException
	{
		if (mCanceled) {
			mCanceled = false;
			throw new CancelException();
		}
	}

	/**
	 * Called on client threads; each request method only sets state and wakes the worker, and the
	 * work happens later on the worker thread.
	 */
	public class LocalBinder extends Binder
	{
	    public boolean isAnyObjectToSync()
	    {
	    	// The offline check runs first; login is consulted only when it returns true.
	    	return mSynchHelper.queryIfSyncRequiredOffline() && EngineManager.getEngineManager().getEngine().IsLoggedIn();
	    }
	    public void checkNewDataOnServer()
	    {
	    	mCheckDataOnServer = true;
	    	resetThread();
	    }

	    /**
	     * Ignored while a sync is already requested or running.
	     */
	    public void doSync()
		{
			if( !mDoSync )
			{
				mDoSync = true;
		    	resetThread();
			}
		}
	    /**
	     * Affects only canActivateSync, so explicit doSync and server-change syncs still run while
	     * paused.
	     */
	    public void setPauseCheckForAutoSync( boolean bPause) {
	    	mPauseCheckingForAutoSync = bPause;
	    }


	    public void doPublishAvhivements()
		{
			mPublishAchivement = true;
	    	resetThread();
		}

	    public void doUpdateLiveDB()
		{
			mUpdateLiveDB = true;
	    	resetThread();
		}

	    /**
	     * Suppresses auto-sync activation until the worker resets the flag after the next sync or
	     * wish-list save.
	     */
	    public void processNoSynch() {
	    	mStopNotify = true;
	    }

	    public void processNoSynchReset() {
	    	mStopNotify = false;
	    }

	    /**
	     * Releases any earlier pending result, then retains this one until the worker releases it
	     * after saving; result must be non-null.
	     */
	    public void processWishListSync(SearchResult result) {
	    	clearSearchResultIfAny();
    		mWhishListSave = true;
    		mResultForWishListSave = result;
    		mResultForWishListSave.retain();
    		resetThread();
	    }

	    /**
	     * The result is stored now, but mWhishListSave is set only by the follow-up runnable, so
	     * the save starts after the current job's cancel completes.
	     */
	    public void cancelAndProcessWishListSync(SearchResult result) {
	    	clearSearchResultIfAny();
    		mResultForWishListSave = result;
    		mResultForWishListSave.retain();
    		mRunnable = new Runnable()
    		{
				@Override
				public void run()
				{
		    		mWhishListSave = true;
		    		resetThread();
				}
    		};
	    	cancel();
	    }

	    /**
	     * Also asks ORVSyncHelper to stop any in-progress sync, then wakes the worker so an idle
	     * cancel is consumed promptly.
	     */
	    public void cancel()
	    {
    		mCanceled = true;
    		ORVSyncHelper.cancelSyncIfAny(null);
	    	resetThread();
	    }

	    public void cancelAndDoSync()
	    {
    		mRunnable = new Runnable()
    		{
				@Override
				public void run()
				{
		    		doSync();
				}
    		};
	    	cancel();
	    }

	    public void forceTrialPeriodInfoUpdate(){
	    	mbUpdateTrialPeriod = true;
	    	resetThread();
	    }

	    public boolean isSynRunung(){
	    	return mDoSync;
	    }
	    /**
	     * notifyAll requires holding the monitor, hence the synchronized block.
	     */
	    private void resetThread()
	    {
	    	synchronized (mWait)
	    	{
	    		mWait.notifyAll();
			}
	    }
	}

	/**
	 * Online results with a trip_id send a copy_trip.php GET with the user token, wishlist=1 and
	 * trip_id; on HTTP 200 a synchronous sync and map caching follow, and map caching sends the
	 * final DONE. Online results without trip_id give an error; offline results are added to the
	 * engine wishlist directly.
	 */
	public void doSyncForWishList(SearchResult sr) {
		if (SearchResultUtils.isOnlineResult(sr)){
			if (sr.doesKeyExist("trip_id")){
				// we have online result, call online link
				ClosableHolder<SearchResult> hSr = new ClosableHolder<SearchResult>(sr);
				try {
					sendNotification(R.string.ID_TRAIL_UPDATE_SAVE_WISH_LIST, StatysType.INFO);

					HttpClient httpclient = new DefaultHttpClient();

					try {
		                // Clears earlier cancels so only a cancel during this save aborts it.
		                mCanceled = false;

						String tripid = hSr.get().valueForKeyAtIndex("trip_id", 0);
						Log.e("WishList", "trip_id=" + tripid);

						String strToken = EngineManager.getEngineManager().getEngine().getUserToken(false);
						String strURL = ServerURLProvider.getServerURL(com.quanotra.AppUtils.ServerURLProvider.ServerType.TrailDbServer);
						String strFetchTrailToken = "copy_trip.php";
						strURL += strFetchTrailToken;

						// The Uri builder encodes each query value.
						String strRequestURL = Uri.parse(strURL).buildUpon()
								.appendQueryParameter("token",  strToken)
								.appendQueryParameter("wishlist", "1")
								.appendQueryParameter("trip_id", hSr.get().valueForKeyAtIndex("trip_id", 0))
								.build()
								.toString();
						// the request URL carries the user token, so only the endpoint is logged
						Log.w("TRAILDB", strURL);
						HttpResponse response = httpclient.execute(new HttpGet(strRequestURL));

		                StatusLine statusLine = response.getStatusLine();
		                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		                    ByteArrayOutputStream out = new ByteArrayOutputStream();
		                    // The body is read to the end but its content is not used.
		                    response.getEntity().writeTo(out);
		                    out.close();
		                    sendNotification(R.string.ID_TRAIL_UPDATE_SYNK, StatysType.INFO);
							mSynchHelper.doSyncSynchronously(this, true);
							processCancel();
							processMapCashing(sr);
		                } else{
		                	//Closes the connection.
		                    response.getEntity().getContent().close();
		                    throw new IOException(statusLine.getReasonPhrase());
		                }

					} catch (ClientProtocolException e) {
						sendNotification(-1, StatysType.ERROR, this.getString(R.string.ID_ORV_SEARCH_RESULTS_WISH_LIST_SAVE_ERROR));
					} catch (IOException e) {
						sendNotification(-1, StatysType.ERROR, this.getString(R.string.ID_ORV_SEARCH_RESULTS_WISH_LIST_SAVE_ERROR));
					} catch (CancelException e) {
						sendNotification(R.string.ID_SYNC_SAVE_CANCELED, StatysType.DONE);
					} catch( SyncErrException ex) {
						sendNotification( ex.getStringID(), ex.restartRequired() ? StatysType.ERROR_RESTART_REQUIRED : StatysType.ERROR, ex.getMessage());
					}
				}
				catch( Exception ex ) {
					sendNotification(-1, StatysType.ERROR, this.getString(R.string.ID_ORV_SEARCH_RESULTS_WISH_LIST_SAVE_ERROR));
				}
				finally
				{
					hSr.close();
				}
			}
			else
				sendNotification(R.string.ID_ORV_SEARCH_RESULTS_WISH_LIST_SAVE_ERROR, StatysType.ERROR);
		}
		else {
			EngineManager engineManager = EngineManager.getEngineManager();
			Engine engine = engineManager.getEngine();

			engine.addSearchResultToWishlist(sr);
			sendNotification(SearchResultUtils.isTripTrail(sr) ? R.string.ID_ORV_SEARCH_RESULTS_TRAIL_SAVED_TEXT : R.string.ID_ORV_SEARCH_RESULTS_SAVED_TEXT, StatysType.DONE);
		}
	}


	private void clearSearchResultIfAny()
	{
		if( mResultForWishListSave != null )
		{
			mResultForWishListSave.release();
			mResultForWishListSave = null;
		}
	}

	/**
	 * Bridges download callbacks to a completion action run whatever bSuccess is; destroy frees
	 * the native adapter.
	 */
	static class CacheDownloadListener implements ICacheDownloadListener
	{
		ICacheDownloadListener.NativeAdapter mNativeAdapter = new NativeAdapter(this);
		private final Runnable mCompleteAction;
		CacheDownloadListener(Runnable completeAction)
		{
			mCompleteAction = completeAction;
		}

		@Override
		public void onUpdated(long downloadedBytes, long totalOverallBytes)
		{
		}

		@Override
		public void onCompleted(boolean bSuccess)
		{
			Log.i(getClass().getName(), "Map cash done with result:" + bSuccess);
			mCompleteAction.run();
		}

		@Override
		public NativeAdapter getNativeAdapter()
		{
			return mNativeAdapter;
		}

		public void destroy()
		{
			mNativeAdapter.destroy();
		}
	};
	/**
	 * Kept in a field so the listener stays reachable for the whole download; cleared by
	 * cleanCashListener.
	 */
	private volatile CacheDownloadListener mCashListener;
	volatile boolean mIsFinishedMapCashDownload;


	/**
	 * Returns false when the logging manager is not initialised, and the caller then completes at
	 * once.
	 */
	private boolean cashMaps(Runnable callComplete)
	{
		boolean rv = false;
		EngineManager engineManager = EngineManager.getEngineManager();
		Engine engine = engineManager.getEngine();
		CacheLoggingManager logginManager =  engine.getCacheLoggingManager();
		if( logginManager.isInitialised() )
		{
			mCashListener = new CacheDownloadListener(callComplete);
	    	logginManager.DownloadForWishList(mCashListener);
	    	rv = true;
		}
		return rv;
	}

	private void cancelCashMaps()
	{
		EngineManager engineManager = EngineManager.getEngineManager();
		Engine engine = engineManager.getEngine();
		CacheLoggingManager logginManager =  engine.getCacheLoggingManager();
    	logginManager.cancelDownload();
	}

	/**
	 * Blocks the worker until the completion action runs. It polls every 500 ms so a cancel calls
	 * cancelCashMaps once. The completion broadcasts DONE, using the canceled text and clearing
	 * mCanceled if cancelled. Except on interrupt, every path runs callComplete exactly once.
	 */
	private void processMapCashing( final SearchResult sr)
	{
		final Object finishDownload = new Object();
		// Reset first so a true left from an earlier save does not skip the wait.
		mIsFinishedMapCashDownload = false;
		Runnable callComplete = new Runnable()
		{

			@Override
			public void run()
			{
				int textID;
				if (mCanceled)
				{
					textID = R.string.ID_SYNC_CASH_MAP_CANCELED;
					mCanceled = false;
				}
				else if (SearchResultUtils.isTripTrail(sr))
				{
					textID = R.string.ID_ORV_SEARCH_RESULTS_TRAIL_SAVED_TEXT;
				}
				else
				{
					textID = R.string.ID_ORV_SEARCH_RESULTS_SAVED_TEXT;
				}
				sendNotification(textID, StatysType.DONE);
				synchronized (finishDownload)
				{
					mIsFinishedMapCashDownload = true;
					finishDownload.notifyAll();

				}
			}

		};
		if (getResources().getBoolean(R.bool.build_configuration_cash_map)){
			sendNotification(R.string.ID_SYNC_CASH_MAPS, StatysType.INFO);
			if (cashMaps(callComplete))
			{
				try {
					synchronized (finishDownload)
					{
						boolean bDoCheckCancel = true;
						// Testing the flag under the same lock covers a completion that fires
						// before the wait begins, and spurious wakeups.
						while (!mIsFinishedMapCashDownload)
						{
							finishDownload.wait(500);
							if (mCanceled && bDoCheckCancel)
							{
								cancelCashMaps();
								Log.i(getClass().getName(), "Map cash canceled");
								bDoCheckCancel = false;
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// Re-assert the thread's interruption
					Thread.currentThread().interrupt();
		            return;
				}
				finally
				{
					cleanCashListener();
				}
			}
			else
			{
				callComplete.run();
			}
		} else {
			callComplete.run();
		}
	}

	private void cleanCashListener()
	{
		if (mCashListener != null)
		{
			mCashListener.destroy();
			mCashListener = null;
		}
	}

	/**
	 * Errors are only logged, so the periodic check continues.
	 */
	private void updateTwitterOfflinePosts() {
		try {
			mSynchHelper.gettingTokens(this);
        	if (mSynchHelper.getTokenManager().getTwitter() != null) {
				mSynchHelper.processTwitterPosts(this, true);
			}
		} catch (SyncErrException e) {
			Log.e( getClass().getName(), "Can't post offline Twitter post:" + e.getMessage());
		}
	}

    /**
     * The string resource id doubles as the notification id, so hideSyncingNotification cancels
     * this same notification.
     */
    private void showSyncingNotification()
    {
    	if (mNotificationManager != null) {
			Notification notification = new NotificationCompat.Builder(getApplication())
					.setSmallIcon(R.drawable.adp_global_launchersmall_icon)
					.setContentTitle(getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE))
					.setContentText(getString(R.string.ID_USER_DATA_SYNCHRONIZATION))
					.setAutoCancel(true)
					.build();
    		mNotificationManager.notify(R.string.ID_USER_DATA_SYNCHRONIZATION, notification);
    	}
    }

    private void hideSyncingNotification()
    {
    	if (mNotificationManager != null) {
    		mNotificationManager.cancel(R.string.ID_USER_DATA_SYNCHRONIZATION);
    	}
    }
}
