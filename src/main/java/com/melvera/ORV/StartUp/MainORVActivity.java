/*
 * Runs the main dashboard screen. Once the engine reports ready, it first routes the user through
 * the EULA and, in advertising builds, an advertising screen. Both are opened for a result. It
 * then builds the dashboard, fills the trip statistics, warns about location settings, trial or
 * subscription expiry, and starts optional GPS logging and banner loading. Exit requests arrive as
 * an ACTION_FINISH intent or a restart result and go through checkSyncAndExit, which waits for the
 * sync service binder before finishing. The exiting and screen-shown flags survive recreation
 * through the saved-instance bundle, and two static flags are shared by every instance in the
 * process.
 */
package com.melvera.ORV.StartUp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Journal.AdBanner;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MapFragment;
import com.melvera.ORV.PlaceInfo.GoogleNavigationIntentParser;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ORVSearchActivity;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Synchronization.SyncService;
import com.melvera.ORV.Trial.ORVWebFragment;
import com.melvera.ORV.Trial.ORVWebViewActivity;
import com.melvera.ORV.Trial.TrailPeriodChecker;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.Location.GPSLogRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Acts as the view click listener for the dashboard buttons, as the dialog-button callback for the
 * bar manager's dialogs, and as a source of the analytics screen name.
 */
public class MainORVActivity extends BaseORVActivity implements View.OnClickListener, BaseUserInteractionManager.ORVActivityOnClick, AnalitycsTools.GAMetricTrackable
{
    /**
     * Handled in onNewIntent, where it only sets mIsExiting; the actual exit check happens on the
     * next onResume or sync-service bind.
     */
    public static final String ACTION_FINISH =                  "com.melvera.ORV.MainActivity.Finish";
    /**
     * Sent by startRouteActivity once a map fragment is gone; onNewIntent then opens Track Me and
     * flags this resume as a hand-off so the dashboard stays hidden.
     */
    public static final String ACTION_START_ROUTE =             "StartRoute";

    public static final String ACTION_SIGN_IN =                 "SignIn";
    public static final String ACTION_SIGN_OUT =                "SignOut";
    public static final String ACTION_DASHBOARD_UPDATE =        "DashboardUpdate";
    /**
     * Reused as the bundle key that carries mWasShown across recreation.
     */
    public static final String ACTION_EXP_MESS_WAS_SHOWN =      "ExpiredMessageWasShown";

    /**
     * Bundle key only; mIsExiting is never written to preferences, so it does not outlive the
     * task.
     */
    private static final String IS_EXITING_KEY =                "com.melvera.ORV.MainORVActivity.mbIsExiting";

    private static final String SHOW_EXPIRE_MESSGAE_ONCE =      "com.melvera.ORV.MainORVActivity.showExpireMessageOnce";

    /**
     * Static, so it persists across activity instances in one process. After the first
     * sync-service bind, later binds skip the sync/server check and go straight to the expiry
     * message.
     */
    private static boolean smbIsSyncDialogShown = false;

    /**
     * Static and also written to the saved state. It starts true and is cleared once a trial
     * dialog is acknowledged, when no trial is available, or when the expired-trial web page is
     * opened, which stops further trial notices.
     */
    private static boolean showExpireMessageOnce = true;

    /**
     * Preference key (persists across launches) marking the advertising screen as finished;
     * IS_ADV_SHOWN_ACTIVITY below is the per-instance bundle counterpart.
     */
    private final String IS_ADV_SHOWN =                         "com.melvera.ORV.StartUp.MainORVActivity.IS_ADV_SHOWN";
    private final String IS_ADV_SHOWN_ACTIVITY =                "com.melvera.ORV.StartUp.MainORVActivity.mbIsAdvShown";
    /**
     * Preference key that records EULA acceptance; until it is true, showStartUpEula reopens the
     * EULA screen on every engine-ready.
     */
    private final String IS_EULA_ACCEPTED =                     "com.melvera.ORV.StartUp.MainORVActivity.IS_EULA_ACCEPTED";
    private final String IS_EULA_SHOWN_ACTIVITY =               "com.melvera.ORV.StartUp.MainORVActivity.mIsEulaShown";

    /**
     * Overwritten in initView from the units preference: "mi", or no stored value, gives imperial;
     * any other string gives metric.
     */
    private Engine.Units                            mUnits = Engine.Units.UNITS_METRIC;

    private View                                    m_btnJournal;
    private View                                    m_btnSearch;
    private View                                    m_btnSettings;

    /**
     * Dialog id passed to showOkDialog for the one-day subscription notice and the delete-account
     * warning.
     */
    private final int ID_OK =                                   0;
    /**
     * Cleared only by the restart-app result, so exitApp skips finish() and leaves finishing to
     * the post-shutdown restart runnable.
     */
    private boolean mDoFinishActivity =                         true;
    private boolean mIsExiting;
    /**
     * Set by ACTION_START_ROUTE so the following onResume hides the root view and skips refreshing
     * statistics; onResume clears it again.
     */
    private boolean mNewActivityStarting;

    /**
     * Together with mIsViewCompleted, these flags make initView and initViewComplete one-shot per
     * instance, since both onEngineReady and EULAProcessCompleted can call them.
     */
    private boolean mIsViewInit = false;
    private boolean mIsViewCompleted = false;
    /**
     * Set when the advertising/EULA screen is launched and restored from the bundle, so a
     * recreated instance does not launch it a second time while the result is still pending.
     */
    private boolean mIsAdvShown;
    private boolean mIsEulaShown;
    private String mProductID = "";
    /**
     * Filled lazily in initView; getTitle, getProductStatus and getExpiryTimeLong dereference it,
     * so they assume initView has already run.
     */
    private StoreInstance mStoreInstance;

    /**
     * Registers the receiver for exactly one action; pair each call with unregisterReceiver on the
     * same context.
     */
    private void registerReceiver(Context context, String action, BroadcastReceiver receiver)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        context.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver(Context context, BroadcastReceiver receiver)
    {
        context.unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Applied before super.onCreate, so the locale from settings is in place before the base
		// activity sets itself up.
		ORVTextItemsGroupListActivity.setAppLocaleFromSettings(this, false);

        super.setTryToMapsUpdateFlag(true);

        super.onCreate(savedInstanceState);

        // On first creation the launch intent goes through the same path as later intents.
        // ACTION_FINISH marks the activity as exiting, and ACTION_START_ROUTE opens Track Me
        // straight away.
        if (savedInstanceState == null)
        {
            onNewIntent(getIntent());
        }

        // The spinner stays up until the engine is ready and initView hides it; if the EULA is
        // pending, it remains until the EULA result arrives.
        showProgressSpinner(true);

        if (savedInstanceState != null)
        {
            mIsExiting =            savedInstanceState.getBoolean(IS_EXITING_KEY, mIsExiting);
            // No default is given, so a bundle without this key resets the shared static flag to
            // false for every instance.
            showExpireMessageOnce = savedInstanceState.getBoolean(SHOW_EXPIRE_MESSGAE_ONCE);
            mIsAdvShown =           savedInstanceState.getBoolean(IS_ADV_SHOWN_ACTIVITY, mIsAdvShown);
            mIsEulaShown =          savedInstanceState.getBoolean(IS_EULA_SHOWN_ACTIVITY, mIsEulaShown);
            mWasShown =             savedInstanceState.getBoolean(ACTION_EXP_MESS_WAS_SHOWN, false);
        }
    }

    /**
     * Builds the dashboard exactly once per instance. It hides the spinner, inflates layouts and
     * bars, wires click listeners, reads units, may open the expired-trial page, and schedules a
     * one-day subscription-expiry notice. It expects the engine to be ready, because it is reached
     * only from onEngineReady and EULAProcessCompleted.
     */
    private void initView()
    {
        if (!mIsViewInit)
        {
            showProgressSpinner(false);

            // Must come before the findViewById calls below, which all look into this layout.
            setRightView(R.layout.view_main_dashboard);

            getBarManager().addStandardTopBar(false);
            if(null != getBarManager().getTopBar())
            {
                getBarManager().getTopBar().setTitle(getString(R.string.ID_LABEL_TOP_DASHBOARD_TITLE));
            }

            getBarManager().addBottomBar(R.layout.view_controlbar_bottom_main_orv);

            LayoutInflater ltInflater = getLayoutInflater();

            ((TextView)findViewById(R.id.main_dashboard_track_me_text)).setText(R.string.ID_LABEL_DASHBOARD_TRACKME);

            LinearLayout mainScreenData = (LinearLayout) findViewById(R.id.mainScreenData);

            if (mainScreenData != null)
            {
                // Attached to mainScreenData (third argument true), so its views become reachable
                // through findViewById on this activity.
                ltInflater.inflate(R.layout.view_main_dashboard_data, mainScreenData, true);
            }

            m_btnJournal = findViewById(R.id.btn_journal_id);
            m_btnSearch = findViewById(R.id.btn_search_id);
            m_btnSettings = findViewById(R.id.btn_settings_id);

            View btnTrackme = findViewById(R.id.btnTrackme);
            if (btnTrackme != null)
            {
                btnTrackme.setOnClickListener(this);
            }

            TextView miles = (TextView)findViewById(R.id.txtTrails);
            if (miles != null)
            {
                miles.setOnClickListener(this);
            }

            if (m_btnJournal != null)
            {
                m_btnJournal.setOnClickListener(this);
            }

            if (m_btnSearch != null)
            {
                m_btnSearch.setOnClickListener(this);
            }

            if (m_btnSettings != null)
            {
                m_btnSettings.setOnClickListener(this);
            }

            ViewGroup rootView = getRootView();
            if(null != rootView)
            {
                Context context = rootView.getContext();
                if(null != context)
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
                    // The preference is read from the root view's context; if the root view or its
                    // context is null, mUnits keeps its metric default.
                    String szUnits = settings.getString(context.getString(R.string.PREF_KEY_UNITS), "mi");
                    mUnits = szUnits.contentEquals("mi") ? Engine.Units.UNITS_IMPERIAL : Engine.Units.UNITS_METRIC;
                }
            }

            // Can clear showExpireMessageOnce, which later suppresses the trial dialogs in
            // showExpireInDaysMessage.
            showTrialExpiredActivity();

            if(mStoreInstance == null)
            {
                mStoreInstance = getMainApp().getStoreInstance();
            }


            // The top-level array holds references to string arrays of product ids, which are
            // flattened into productList; for example, two sub-arrays of 3 and 2 ids give 5 ids.
            // Entries with no resource id (0) are skipped.
            TypedArray ta = this.getResources().obtainTypedArray(R.array.ID_CATEGORY_ORV_LIST_PRODUCT_ARRAYS);
            ArrayList<String> productList = new ArrayList<String>();
            int productArrayCount = ta.length();

            for(int i = 0; i < productArrayCount; i++)
            {
                try {
                    int id = ta.getResourceId(i, 0);
                    if (id > 0) {
                        productList.addAll(Arrays.asList(this.getResources().getStringArray(id)));
                    }
                }
                catch (Throwable e) {
                    // Recycled before rethrowing so the TypedArray is released on the failure path
                    // as well as after the loop.
                    ta.recycle();
                    throw e;
                }
            }
            ta.recycle();

            String[] arrayProductList = productList.toArray(new String[productList.size()]);

            // getTimeInMillis is epoch milliseconds whatever the calendar's time zone, so this is
            // simply the current time.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long time = cal.getTimeInMillis();

            long lastExpiry = mStoreInstance.getLastExpiry(arrayProductList);

            // Fires only for an expiry in the past 24 hours (86,400,000 ms). Expired 10 hours ago
            // shows the notice; 30 hours ago, a future expiry, or 0 (none) does not.
            if(lastExpiry > 0 && lastExpiry < time && time - lastExpiry < 1000*60*60*24)
            {
                // Posted to the main looper with a DELAY_MESSAGE_IN_MS (2000 ms) delay, so the
                // dialog appears after the dashboard has been laid out.
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Recorded in mWasShown, which onSaveInstanceState writes under
                        // ACTION_EXP_MESS_WAS_SHOWN.
                        MainORVActivity.this.mWasShown = true;
                        String createDateStr =
                                MainORVActivity.this.getString(R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_DAY_MESSAGE, "");
                        getBarManager().showOkDialog(createDateStr, ID_OK, 0);
                    }
                }, DELAY_MESSAGE_IN_MS);
            }

            mIsViewInit = true;
        }
    }

    /**
     * Second one-shot stage after initView: fills statistics, starts GPS logging if the preference
     * is on, prompts about location providers, and starts the banner download.
     */
    private void initViewComplete() {
        if (!mIsViewCompleted) {
            fillTextInfo();

            try
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The preference defaults to false, so GPS logging runs only when it was switched
                // on explicitly.
                if(prefs.getBoolean(getString(R.string.PREF_KEY_RECORD_GPS),false))
                    GPSLogRecorder.getGPSLogRecorder().startLocationRecorder(this.getApplicationContext());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            boolean enableCertainLocation = UIUtils.isEnabledLocationProvider(this);
            boolean gpsOn = UIUtils.isEnabledGPSLocationProvider(this);

            // If the general location check passes but GPS is off, ID_GPS_OFF is asked; if the
            // general check fails, ID_DISABLE_CERTAIN_LOCATION is asked. A Yes on either opens the
            // system location settings in onClick(int, int).
            if(enableCertainLocation && !gpsOn)
            {
                getBarManager().showYesNoDialog(R.string.ID_GPS_OFF, 0);
            }

            else if(!enableCertainLocation)
            {
                getBarManager().showYesNoDialog(R.string.ID_DISABLE_CERTAIN_LOCATION, 0);
            }


            MainApplication mainApplication = getMainApp();
            // A new banner replaces the application's banner on each first completion, but the
            // download starts only when the application reports ads as visible.
            mainApplication.m_adBanner = new AdBanner(mainApplication.getApplicationContext());
            if(mainApplication.isAdVisible())
            if (mainApplication.m_adBanner != null)
            {
                mainApplication.m_adBanner.execute("https://banners.example/1/0921/3_00/banners/banners.json");
            }

            mIsViewCompleted = true;
        }
    }

	/**
	 * On the first bind in the process: without network it just shows the trial message; with
	 * pending objects it starts a sync (no message); otherwise it checks the server and shows the
	 * message. checkSyncAndExit does nothing without the binder, so an exit requested earlier is
	 * carried out here.
	 */
	@Override
	protected void onSyncServiceBind(ComponentName name, SyncService.LocalBinder service)
	{
		super.onSyncServiceBind(name,service);
        if(!smbIsSyncDialogShown)
        {
            if(!UIUtils.checkNetworkConnection(this))
            {
                showExpireInDaysMessage();
            }
            else if (service.isAnyObjectToSync())
            {
                service.doSync();
            }
            else
            {
                service.checkNewDataOnServer();
                showExpireInDaysMessage();
            }
        }
        else
        {
            showExpireInDaysMessage();
        }

        smbIsSyncDialogShown = true;
        if(mIsExiting) {
            checkSyncAndExit();
        }
	}


	/**
	 * Compares the view id against each button in turn. Any exception, including a missing
	 * button's field being null, is caught and ends the click silently. The search button needs a
	 * network connection unless the build is configured for offline trails.
	 */
	@Override
	public void onClick(View v)
	{
		try
		{
			if(v.getId() == m_btnJournal.getId())
			{
                // The static visibility flag is raised before the journal opens, for the journal
                // screen to pick up.
                AdBanner.m_bIsVisible = true;
				startJournalActivity();
			}

			if (v.getId() == m_btnSearch.getId())
			{
                if (!v.getResources().getBoolean(R.bool.build_configuration_offline_trail) && !UIUtils.checkNetworkConnection(this))
                {
                    showWarningDialog(R.string.ID_NO_INTERNET);
                    return;
                }
				startSearchActivity();
			}

			if (v.getId() == R.id.txtTrails)
			{
			}

			if (v.getId() == m_btnSettings.getId())
			{
				startTextListActivity();
			}

			if (v.getId() == R.id.btnTrackme)
			{
                startTrackMeActivity();
			}
		}
		catch (Exception e)
		{
		}
	}

    protected void startTrackMeActivity()
    {
        Intent intent = new Intent(this, ORVTrackMeActivity.class);
        // CLEAR_TOP reuses a Track Me instance already in the task and closes anything above it,
        // instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void startJournalActivity()
    {
		Intent intent = new Intent(this, JournalActivity.class);
		
		Bundle args = new Bundle();
		// Opens the journal on its log view with the back action enabled.
		args.putSerializable("SwitchState", JournalActivity.SwitchState.LOG_STATE);
		args.putBoolean("BackActive", true);
		intent.putExtras(args);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

    protected void startSearchActivity()
    {
		Intent intent = new Intent(this, ORVSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the settings list with no item resource; it differs from startSignUp only in the KEY
     * extra (9 here, 33 there).
     */
    private void startSignIn()
    {
        Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
        intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
        intent.putExtra("KEY", 9);
        intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_DASHBOARD));
        FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_ADV_PROFILE_CONNECTION);
    }

    /**
     * Reports a cancelled result to the caller, then leaves through the base back handling.
     */
    private void skip()
    {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void startSignUp()
    {
        Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
        intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
        intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), getString(R.string.ID_DASHBOARD));
        intent.putExtra("KEY", 33);
        FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_ADV_PROFILE_CONNECTION);
    }

    public void startORVLoginReminderActivity()
    {
        ORVLoginReminderActivity.open(this,
                32000,
                getString(R.string.ID_REMINDER_LOGIN_SIGNUP_WISH_LIST_TITLE),
                null);
    }

    private String getTitle(String productId)
    {
        StoreProduct product = mStoreInstance.findProduct(productId);
        // Falls back to returning the raw product id when the store has no such product.
        return product != null ? getString(product.getProdInfoBasic().getListTitle()): productId;
    }

    private StoreProduct.InstallationState getProductStatus(String productId)
    {
        StoreProduct product = mStoreInstance.findProduct(productId);
        return product == null ? null : product.getInstallationState();
    }

    /**
     * Boxed return value: null means the product is unknown, which keeps it distinct from an
     * expiry time of 0.
     */
    private Long getExpiryTimeLong(String productId)
    {
        Long expiryTimeObject = null;
        StoreProduct product = mStoreInstance.findProduct(productId);

        if(product != null)
        {
            ProdInfoBasic prodInfoBasic = product.getProdInfoBasic();
            long expiryTime = prodInfoBasic.getExpiryTime();
            expiryTimeObject = expiryTime;
        }

        return expiryTimeObject;
    }

    /**
     * Resolves a string resource by name in the package named by ID_PACKAGE_NAME. An unknown name,
     * e.g. "foo", comes back unchanged as "foo". Calls with an int id still resolve to
     * Activity.getString(int).
     */
    private String getString(String resourceName)
    {
        int id = getResources().getIdentifier(resourceName, "string", getResources().getString(R.string.ID_PACKAGE_NAME));
        return (id != 0) ? getString(id) : resourceName;
    }

    /**
     * Does nothing until the engine is ready. A failed login query counts as logged out and picks
     * the logged-off settings list. The result returns under REQUEST_CODE_MAIN_ACTIVITY, where
     * choosing the resets item opens its submenu.
     */
    protected void startTextListActivity()
    {
        if(mEngineReady)
        {
            boolean isLoggedIn = false;
            try
            {
                isLoggedIn = EngineManager.getEngineManager().getEngine().IsLoggedIn();
            }
            catch (Exception e)
            {

            }
            int resId = getSettingsResID(isLoggedIn);
            Intent intent = getSettingsIntent(resId,
                    getString(R.string.ID_SETTINGS), getString(R.string.ID_DASHBOARD),  0);
            FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_MAIN_ACTIVITY);
        }
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
        if (intent.getAction() != null)
        {
            if (intent.getAction().equals(ACTION_FINISH))
        	{
        		mIsExiting = true;
        	}
            else if(intent.getAction().equals(ACTION_START_ROUTE))
            {
                // Setting this before starting Track Me keeps the dashboard hidden and unrefreshed
                // in the resume that follows.
                mNewActivityStarting = true;
                startTrackMeActivity();
            }
        }
        else if (GoogleNavigationIntentParser.canParseIntent(intent))
        {
        }
	}

    /**
     * No while exiting exits without syncing; when not exiting, the trial message is shown. Yes
     * while exiting does nothing here, because the opened sync activity's result calls exitApp.
     */
    @Override
	protected void onSyncBarClose(boolean isYes)
	{
    	if(!isYes && mIsExiting)
    	{
    		exitApp();
    	}
        else if(!mIsExiting)
        {
            showExpireInDaysMessage();
        }
	}

    /**
     * With no binder yet it does nothing, and onSyncServiceBind retries. A running sync opens the
     * sync screen attached to it; pending objects ask for confirmation when online, or exit
     * directly when offline; nothing to sync exits at once.
     */
    private void checkSyncAndExit()
    {
        if(mSyncServiceBinder != null)
        {
            if(mSyncServiceBinder.isSynRunung())
            {
                ORVSynchronizeActivity.openAndAttach(this);
            }
            else if (mSyncServiceBinder.isAnyObjectToSync())
            {
                if(UIUtils.checkNetworkConnection(this))
                {
                    getBarManager().showSyncConfirmDialog(R.string.ID_SYNC_REQUEST_TEXT);
                }
                else
                {
                    exitApp();
                }
            }
            else
            {
                exitApp();
            }
        }
    }

    private void exitApp()
    {
        /* Disconnecting GoPro if connected */
        GoProUtils.stopGoProRecordAndDisconnect(this);

        // The route is cancelled and the application flagged as exiting before finish(), so
        // cleanup happens even when mDoFinishActivity is false.
        cancelRoute();
        getMainApp().setExitingFlag(true);

        if (mDoFinishActivity)
        {
            finish();
        }
    }

    /**
     * Ignores activities that are not map activities. The restart intent is sent only from the
     * fragment's destroy callback, so the dashboard opens Track Me after the map has been torn
     * down, not while the asynchronous removal commit is still pending.
     */
    public static void startRouteActivity(final Activity activity)
    {
        if(activity instanceof BaseORVMapActivity)
        {
            final BaseORVMapActivity mapActivity = (BaseORVMapActivity) activity;

            mapActivity.getMapFragment().setOnDestroyListener(new MapFragment.OnMapFragmentDestroyListener()
            {
                @Override
                public void onMapFragmentDestroyed()
                {
                    Intent intent = new Intent(activity, MainORVActivity.class);
                    intent.setAction(ACTION_START_ROUTE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });

            mapActivity.getFragmentManager().beginTransaction().remove(mapActivity.getMapFragment()).commit();
        }
    }

    @Override
    protected void onEngineReady()
    {
        super.onEngineReady();

        // just execute device registration
        if(this.getMainApp().getStoreInstance() != null && !this.getMainApp().getStoreInstance().isRegistered())
        {
            if(EngineManager.getEngineManager().getEngine().IsLoggedIn())
            {
                UIUtils.deviceRegistration(this.getMainApp().getStoreInstance());
            }
        }
        // call init

        if(!showStartUpEula())
        {
            loadAdvertising();
            initView();
            initViewComplete();
        }
    }

    /**
     * Applies only to builds with free advertising. It launches the advertising screen at most
     * once per instance and not at all once IS_ADV_SHOWN is stored, returning true when it
     * launched.
     */
    private boolean loadAdvertising()
    {
        boolean res = false;
        if(this.getResources().getBoolean(R.bool.build_configuration_free_advertising))
        if(!mIsAdvShown)
        {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isShown = defaultSharedPreferences.getBoolean(IS_ADV_SHOWN, false);
            if(!isShown) {
                mIsAdvShown = true;
                res = true;
                Intent intent = new Intent(this, ORVAdvertizingActivity.class);
                FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_MAIN_ACTIVITY);
            }
        }
        return res;
    }

    /**
     * Returns true only when it launches the EULA screen, which happens when the EULA is not yet
     * accepted and this instance has not already opened it.
     */
    private boolean showStartUpEula() {
        boolean res = false;
        if(!mIsEulaShown)
        {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isEUlaAccepted = defaultSharedPreferences.getBoolean(IS_EULA_ACCEPTED, false);
            if(!isEUlaAccepted) {
                mIsEulaShown = true;
                res = true;
                Intent intent = new Intent(this, EULAStartUpActivity.class);
                FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_EULA_ACCEPTANCE);
            }
        }
        return res;
    }

    private void advertizingProcessCompleted()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean(IS_ADV_SHOWN, true).apply();

        // ACCELEROMETER_ROTATION of 0 means auto-rotate is off, and only then is the screen locked
        // to landscape.
        if (Settings.System.getInt(this.getContentResolver(),   Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The acceptance is stored before the dashboard is built, so later engine-ready calls skip the
     * EULA.
     */
    private void EULAProcessCompleted()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean(IS_EULA_ACCEPTED, true).apply();

        initView();
        initViewComplete();

    }

 	@Override
 	protected void onResume()
 	{
        // Set before super.onResume, so a route hand-off never flashes the dashboard on screen.
        this.getRootView().setVisibility(mNewActivityStarting ? View.GONE : View.VISIBLE);

 		super.onResume();
 		
 		if (mEngineReady && !mNewActivityStarting)
        {
        	fillTextInfo();
        }

        mNewActivityStarting = false;

        // Also reached after returning from other screens, so an exit requested while they were
        // open is carried out on the way back.
        if(mIsExiting)
        {
            checkSyncAndExit();
        }
 	}
 	
 	/**
 	 * Returns without changes if the engine has no trip computer. The distance is rounded before
 	 * formatting (12.6 becomes 13). getDirtyMilesStrings returns two strings: [0] for txtMiles and
 	 * [1] for txtMilesData. Achievements stay -1 when logged out and display as "--".
 	 */
 	private void fillTextInfo()
 	{
        TripComputerManager tripComputerManager = EngineManager.getEngineManager().getEngine().getTripComputerManager();
 		
 		if (null != tripComputerManager )
        {
            boolean isLoggedIn = EngineManager.getEngineManager().getEngine().IsLoggedIn();

            String[] s = UIUtils.getDirtyMilesStrings(Math.round(tripComputerManager.getCumulativeTripDirtMiles()),this);
 			View milesView = findViewById(R.id.txtMiles);
 			if (milesView != null)
        	{
                ((TextView)milesView).setText(s[0]);
        	}

            View m2View = findViewById(R.id.txtMilesData);
            if (m2View != null)
            {
                ((TextView)m2View).setText(s[1]);
            }

 			View trailsView = findViewById(R.id.txtTrails);
 			if (trailsView != null)
        	{
                ((TextView)trailsView).setText(Integer.toString(tripComputerManager.getCumulativeTripTrails()));
        	}

            int achivementsCount = -1;
            if(isLoggedIn)
            {
                ORVLiveDBManager liveDB = new ORVLiveDBManager();
                achivementsCount = liveDB.getTotalAchivementsCount();
            }
 			View jeepWaveView = findViewById(R.id.txtJeepVawe);
 			if (jeepWaveView != null)
        	{
                ((TextView)jeepWaveView).setText(achivementsCount >= 0 ? Integer.valueOf(achivementsCount).toString() : "--");
        	}
 		}
 	}

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data)
 	{
 		super.onActivityResult(requestCode, resultCode, data);
 		
 		switch (requestCode)
 		{
            // settings and advertising results
            case OdUtils.REQUEST_CODE_MAIN_ACTIVITY:
 				switch (resultCode)
 				{
 					case RESULT_OK:
 						if (data != null)
 						{
 							String res = data.getStringExtra(getString(R.string.ID_KEY_ITEM_TEXT));
 							if (res != null && res.equals(getString(R.string.ID_SETTINGS_ITEM_RESETS)))
 							{
 								// Chooses the resets list matching the engine's current units and
 								// passes KEY 1 instead of the 0 used for the main settings list.
 								Intent intent = getSettingsIntent(
 												Engine.Units.UNITS_METRIC == (EngineManager.getEngineManager().getEngine().getUnits())
 														? R.array.resets_for_metric_system // metric system
 														: R.array.resets_for_imperial_system, // english system
 														getString(R.string.ID_SETTINGS_ITEM_RESETS), getString(R.string.ID_SETTINGS),
 														1);
 								FlowHandler.startActivityForResultOnClick(this, intent, OdUtils.REQUEST_CODE_MAIN_ACTIVITY);
 							}
 						}
 						break;

                    case OdUtils.RESULT_ACCOUNT_DELETED:
                        getBarManager().showOkDialog(R.string.ID_WARNING_DELETE_ACCOUNT, ID_OK);
                        break;

                    case OdUtils.RESULT_ADV_START_REGISTER:
                        startSignUp();
                        advertizingProcessCompleted();
                        break;

                    case OdUtils.RESULT_ADV_START_LOGIN:
                        startSignIn();
                        advertizingProcessCompleted();
                        break;

                    case OdUtils.RESULT_ADV_SKIP:
                        advertizingProcessCompleted();
                        break;

                    // restart the application after the engine shut down
                    case OdUtils.RESULT_RESTART_APP:
                    {
                        // Wraps a copy of the launch intent. FLAG_CANCEL_CURRENT drops any earlier
                        // pending intent with the same request, and FLAG_IMMUTABLE is required on
                        // recent Android versions.
                        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        final Activity mainActivity = this;
                        EngineManager.getEngineManager().registerOnPostShutdownListener(new EngineManager.OnPostShutdownListener()
                        {
                            @Override
                            public void onPostShutdown()
                            {
                                // Runs on the main thread after engine shutdown: schedules a
                                // relaunch 1000 ms later through AlarmManager, finishes, and ends
                                // the process with status 2.
                                new Handler(MainORVActivity.this.getMainLooper()).post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
                                        mainActivity.finish();
                                        System.exit(2);
                                    }
                                });
                            }
                        });
                        // Goes through the normal exit path, but with finishing disabled, so the
                        // shutdown listener above decides when the activity ends.
                        mIsExiting = true;
                        mDoFinishActivity = false;
                        checkSyncAndExit();
                        break;
                    }
 				}
 				
                break;

 			case OdUtils.REQUEST_CODE_PROFILE_CONNECTION:
				switch (resultCode)
				{
				case RESULT_OK:
					if(EngineManager.getEngineManager().getEngine().IsLoggedIn())
					{
						startSearchActivity();
					}
					break;
				}
 				break;

            case 27000:
                if (RESULT_OK == resultCode)
                {
                    TrailPeriodChecker.disableFunctionality(this);
                }

                break;

            case OdUtils.REQUEST_CODE_EULA_ACCEPTANCE:
                switch (resultCode)
                {
                    // On acceptance the dashboard is built first and the advertising screen is
                    // launched afterwards; any other result, including back, exits the app.
                    case RESULT_OK:
                        EULAProcessCompleted();
                        loadAdvertising();
                        break;

                    default:
                        exitApp();
                        break;
                }
                break;

            case ORVSynchronizeActivity.REQUESTCODE_SYNC_ACTIVITY:
            case ORVSynchronizeActivity.REQUESTCODE_SYNC_ACTIVITY_ATTACH:
                // The sync screen has closed; if an exit was pending, the app leaves now instead
                // of waiting for another resume.
                if(mIsExiting)
                {
                    exitApp();
                }
                break;
 		}
 	}

	/**
	 * Every settings list opened from here shows arrows and carries KEY 0 unless the caller's
	 * value differs, such as 1 for resets.
	 */
	private Intent getSettingsIntent(int resId, String title, String btnCaption, int key)
	{
		Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
		intent.putExtra(getString(R.string.ID_KEY_RESOURCE), resId);
		intent.putExtra(getString(R.string.ID_KEY_EDIT_TITLE), title);
		intent.putExtra(getString(R.string.ID_KEY_BUTTON_CAPTION), btnCaption);
        intent.putExtra(getString(R.string.ID_KEY_SHOW_ARROW), true);
        intent.putExtra("KEY", 0);
		return intent;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_EXITING_KEY, mIsExiting);
        // Saves the static flag so onCreate can restore it into the shared field after process
        // recreation.
        outState.putBoolean(SHOW_EXPIRE_MESSGAE_ONCE, showExpireMessageOnce);
        outState.putBoolean(IS_ADV_SHOWN_ACTIVITY, mIsAdvShown);
        outState.putBoolean(IS_EULA_SHOWN_ACTIVITY, mIsEulaShown);
        outState.putBoolean(ACTION_EXP_MESS_WAS_SHOWN, mWasShown);
    }

	/**
	 * OK on any dialog except the delete-account warning clears showExpireMessageOnce, so trial
	 * notices stop repeating. Yes on either location dialog opens the system location settings.
	 * The sync confirmation bar is removed before its choice is passed on.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar)
	{
        switch(idButton)
        {
            case BaseUserInteractionManager.ID_OK_BUTTON_ID:
                switch (idDialogBar) {
                    case R.string.ID_WARNING_DELETE_ACCOUNT:
                        break;
                    case R.string.ID_TR_EXPIRED_TEXT:
                        showExpireMessageOnce = false;
                        break;
                    default:
                        showExpireMessageOnce = false;
                        break;
                }
                break;
            case BaseUserInteractionManager.ID_YES_BUTTON_ID:
                switch (idDialogBar) {
                    case R.string.ID_GPS_OFF:
                    case R.string.ID_DISABLE_CERTAIN_LOCATION:
                        Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                        break;
                    default:
                        break;
                }
                break;
            default:
        }

        if(R.string.ID_SYNC_REQUEST_TEXT == idDialogBar)
        {
            getBarManager().removeSyncConfirmControlBar();

            if(BaseUserInteractionManager.ID_YES_BUTTON_ID == idButton)
            {
                onSyncBarClose(true);
                // mNeedRestartAfterSync is passed to the sync screen so it knows whether a restart
                // follows the sync.
                ORVSynchronizeActivity.open(this, mNeedRestartAfterSync);
            }
            else
            {
                onSyncBarClose(false);
            }
        }
	}

    /**
     * Shows at most one trial dialog per call and only while showExpireMessageOnce is set. With 1
     * day left it uses the singular unit; with 5 days it reads text, " 5 ", then the plural unit.
     * If no trial is available, the flag is cleared.
     */
    private void showExpireInDaysMessage()
    {
        if(showExpireMessageOnce)
        {
            TrailPeriodChecker checker = new TrailPeriodChecker(this);
            if (checker.isTrialAvailable())
            {
                if(!checker.isExpired())
                {
                    long days = checker.getDaysToExpire();
                    String s = days == 1 ? getResources().getString(R.string.ID_TR_EXPIRED_IN_DAY) :
                                  getResources().getString(R.string.ID_TR_EXPIRED_IN_DAYS);

                    getBarManager().showOkDialog(getResources().getString(R.string.ID_TR_EXPIRED_IN_TEXT) + " " + days + " " + s, R.string.ID_TR_EXPIRED_IN_TEXT, 0);
                }
                else
                {
                    getBarManager().showOkDialog(R.string.ID_TR_EXPIRED_TEXT, 0);
                }
            }
            else
            {
                showExpireMessageOnce = false;
            }
        }
    }

    private int getSettingsResID(boolean logon)
    {
        return logon ? R.array.settings_logon : R.array.settings_logoff;
    }

    private void showTrialExpiredActivity()
    {
        // Requires an expired and final trial date plus a non-empty URL. Only opening the page
        // clears the flag, so a missing URL leaves later trial dialogs enabled.
        if(showExpireMessageOnce && TrailPeriodChecker.isExpired(this) && TrailPeriodChecker.isExpireDateFinal(this))
        {
            String url = TrailPeriodChecker.getTrialExpiredURL(this);
            if(!url.isEmpty())
            {
                showExpireMessageOnce = false;
                ORVWebViewActivity.startORVWebViewActivity(this, ORVWebFragment.convertStrToUrlStr(url, "https://play.google.com"));
            }
        }
    }

    @Override
    public String getGAMetricTrakableName()
    {
        // Screen name reported to the analytics tracker for this dashboard.
        return "Dashboard_1.0";
    }
    
    /**
     * Delay before the one-day subscription-expiry dialog posted in initView.
     */
    private final long DELAY_MESSAGE_IN_MS = 2000;
    private boolean mWasShown = false;
}
