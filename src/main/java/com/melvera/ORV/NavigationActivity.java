/*
 * Runs the turn-by-turn navigation screen on top of the map-with-squares base activity. onCreate
 * wires the views, the drawer and the control bar, and onEngineReady finishes the setup that needs
 * the engine: simulation controls, the arrival screen, the navigation-info preference and the
 * traffic button. While the activity is resumed, two handler loops repost themselves. One polls
 * route cache download progress every 150 ms, and the other refreshes the traffic delay and the
 * chosen info readout every 500 ms. A GuidanceController lives from onStart to onStop and reports
 * guidance state, which swaps the pause/resume icon or closes the screen when guidance goes
 * inactive.
 */
package com.melvera.ORV;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvera.ORV.DistributedRoute.DistributedRouteActivity;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.SmartGPSUnused.ArrivalScreenController;
import com.melvera.ORV.SmartGPSUnused.BaseMapWithSquaresActivity;
import com.melvera.ORV.Traffic.TrafficActivity;
import com.melvera.ORV.Trip.ActionMenuFragment;
import com.melvera.ORV.TurnList.TurnListActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.GuidanceBar;
import com.melvera.ORV.Widget.RoutingOptionProgressBar;
import com.melvera.ORV.Widget.SlidingDrawer;
import com.melvera.ORV.Widget.SpeedLimitWidget;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;

import java.util.ArrayList;

public final class NavigationActivity extends BaseMapWithSquaresActivity implements ActionMenuFragment.ActionMenuListener {

    /**
     * Confirmation dialog for ending a local route. The negative button has a null listener, so it
     * only dismisses. The positive button ends guidance and leaves the distributed route.
     */
    public static class CancelRouteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ID_NAVIGATION_CANCEL_TITLE);
            builder.setMessage(R.string.ID_NAVIGATION_CANCEL_MESSAGE);

            builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
            builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing null clears the active route in the guidance manager. The
                    // distributed route manager is then told to stop participating, so the local
                    // and shared routes are ended by the same tap.
                    EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().setActive(null);
                    ((MainApplication) getActivity().getApplication()).getDistributedRouteManager().participate(false);
                }
            });

            return builder.create();
        }
    }

    /**
     * Milliseconds between passes of updateNavigationInfo, since the value goes straight into
     * Handler.postDelayed.
     */
    private static final int NAVIGATION_ICONS_UPDATE_DELAY = 500;
    /**
     * Fragment tag used both when the action menu is shown and when updateNavigationInfo looks it
     * up. If the two uses differ, the open menu stops refreshing.
     */
    private static final String NAVIGATION_MENU = "menu";

    private Handler mHandler;
    private SlidingDrawer mSlidingDrawer;
    private GuidanceBar mGuidanceBar;
    private View mLaneAssist;
    private RoutingOptionProgressBar mDownloadProgressBar;
    private ControlBar mControlBar;
    private ImageView mCancelRouteBtn;
    private BroadcastReceiver mSimulationControlsReceiver;
    private SimulationControlsManager mSimulationControlsManager;
    /**
     * The ids in these fields come from ControlBar.addAction and are the only handle for later
     * updateAction, showAction and styling calls. mGuidanceBottomIcon belongs to the action menu's
     * own control bar, not to mControlBar.
     */
    private int mRoutePauseButtonId;
    private int mTrafficInfoButtonId;
    private int mGuidanceInfoButtonId;
    private int mGuidanceBottomIcon;
    private NavigationTrafficInfo mTrafficInfo;
    /**
     * Stays null until onEngineReady reads the preference, and both updateNavigationInfo and
     * onCreateActionMenu dereference it.
     */
    private NavigationInfo mCurrentNavigationInfoType;
    private ArrivalScreenController mArrivalScreenController;
    private StoreInstance mStoreInstance;
    private GuidanceController mGuidanceController;
    private SharedPreferences.OnSharedPreferenceChangeListener mNavigationInfoPrefListener;
    private GuidanceController.GuidanceStateListener mGuidanceStateListener = new GuidanceController.GuidanceStateListener() {
        @Override
        public void onGuidanceStateChanged(ActiveGuidanceManager.State newState) {
            int icon;
            switch (newState) {
            case STATE_INACTIVE:
                // An inactive guidance state closes the screen, and the early return skips the
                // icon update for a bar that is going away.
                finish();
                return;
            case STATE_PAUSED:
                icon = R.drawable.adp_navigationactivity_resume_bton;
                break;
            default:
                icon = R.drawable.adp_navigationactivity_pause_bton;
            }
            // Only the pause button's icon follows the guidance state; the click handler never
            // sets it, so the icon stays in step even when pause or resume comes from elsewhere.
            mControlBar.updateAction(mRoutePauseButtonId, null, icon);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so every runnable posted through it by the polling loops
        // runs on the UI thread.
        mHandler = new Handler();

        setContentView(R.layout.activity_navigation);
        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        mSlidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
            @Override
            public void onDrawerSizeChanged(int state, boolean visible, int size) {
                // In landscape the drawer size becomes the guidance bar's right margin and the
                // second map padding argument. In portrait it becomes the fourth padding argument
                // instead. The guidance bar's bottom edge is passed as the third argument in both
                // cases.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Adjust margins of the guidance bar according to the new drawer state.
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
                    layout.rightMargin = size;
                    mGuidanceBar.setLayoutParams(layout);

                    // Adjust map padding related objects.
                    getMapFragment().setMapPaddings(0, size, mGuidanceBar.getBottom(), 0);
                } else {
                    getMapFragment().setMapPaddings(0, 0, mGuidanceBar.getBottom(), size);
                }

                // In this drawer state, make sure the traffic info button is hidden.
                if (state == SlidingDrawer.STATE_OPENED) {
                    mControlBar.showAction(mTrafficInfoButtonId, false);
                }
            }
        });

        mTrafficInfo = new NavigationTrafficInfo();

        mGuidanceBar = (GuidanceBar) findViewById(R.id.guidanceBar);
        // Starts with no right margin; the drawer listener above sets the real margin once the
        // drawer reports a size in landscape.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
        layout.rightMargin = 0;
        mGuidanceBar.setLayoutParams(layout);
        mLaneAssist = findViewById(R.id.laneAssist);

        mDownloadProgressBar = (RoutingOptionProgressBar) findViewById(R.id.downloadProgress);

        mCancelRouteBtn = mGuidanceBar.getCancelButton();
        mCancelRouteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCancelRouteDialog();
            }
        });

        // Tapping the manoeuvre image opens the turn list, but not while guidance is paused.
        mGuidanceBar.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActiveGuidanceManager.State state = getEngine().getActiveGuidanceManager().getState();
                if (state != ActiveGuidanceManager.State.STATE_PAUSED) {
                    Intent intent = new Intent(NavigationActivity.this, TurnListActivity.class);
                    startActivity(intent);
                }
            }
        });

        mControlBar = (ControlBar) findViewById(R.id.handleControlBar);
        // The click toggles pause and resume on the guidance manager; the icon change is left to
        // mGuidanceStateListener.
        mRoutePauseButtonId = mControlBar.addAction(R.drawable.adp_navigationactivity_pause_bton,
                ControlBar.Alignment.LEFT, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActiveGuidanceManager manager = getEngine().getActiveGuidanceManager();
                        if (manager.getState() == ActiveGuidanceManager.State.STATE_PAUSED) {
                            manager.resume();
                        } else {
                            manager.pause();
                        }
                    }
                });
        // Added with empty text and icon 0 as a placeholder that updateNavigationInfo and
        // updateNavigationInfoType fill in. It is centred in landscape and right-aligned
        // otherwise. A tap opens the action menu inside rootLayout under the NAVIGATION_MENU tag.
        mGuidanceInfoButtonId = mControlBar.addAction("",
                0,
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ControlBar.Alignment.CENTRE
                        : ControlBar.Alignment.RIGHT, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ActionMenuFragment.show(getFragmentManager(), R.id.rootLayout, NAVIGATION_MENU, true);
                    }
                });
        mControlBar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        // Registers the map fragment with the base class, so getMapFragment works later in the
        // drawer listener and in onStart.
        setMapFragment((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment));

        mStoreInstance = getMainApp().getStoreInstance();
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        setupSimulationControls();

        mArrivalScreenController = new ArrivalScreenController(this);

        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);
        final NavigationInfo defafultNavigationInfo = NavigationInfo.HEADING;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps mCurrentNavigationInfoType and the info button in step whenever the preference
        // changes. A menu selection in onCreateActionMenu also writes this key after updating the
        // button directly.
        mNavigationInfoPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(navigationInfoPrefKey)) {
                    updateNavigationInfoType(NavigationInfo.get(sharedPreferences.getString(key, null),
                            defafultNavigationInfo));
                }
            }
        };
        // Registered here and unregistered in onDestroy; the null check there covers a destroy
        // before the engine was ready.
        prefs.registerOnSharedPreferenceChangeListener(mNavigationInfoPrefListener);
        // Reads the stored choice, passing HEADING as the fallback to NavigationInfo.get for when
        // nothing is stored.
        mCurrentNavigationInfoType = NavigationInfo.get(prefs.getString(navigationInfoPrefKey, null),
                defafultNavigationInfo);

        // Added here rather than in onCreate because its text comes from the engine.
        // updateNavigationInfo then shows or hides it by id.
        mTrafficInfoButtonId = mControlBar.addAction(mTrafficInfo.formatInfo(getEngine()),
                mTrafficInfo.getIcon(),
                ControlBar.Alignment.LEFT, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(NavigationActivity.this, TrafficActivity.class);
                        startActivity(intent);
                    }
                });
        // Starts the download progress loop as soon as the engine is ready; onResume restarts it
        // on each later resume.
        showCacheDownloadProgress();

    }

    private void updateNavigationInfoType(NavigationInfo newType) {
        // The field is set before formatting so that the next periodic refresh in
        // updateNavigationInfo shows the same type.
        mCurrentNavigationInfoType = newType;
        mControlBar.updateAction(mGuidanceInfoButtonId, mCurrentNavigationInfoType.formatInfo(this, getEngine(),
                mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());
    }

    private void setupSimulationControls() {
        // If the user defaults have simulation controls enabled then create and
        // initialise the simulation controls manager.
        if (getPrefs().getBoolean(getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false)) {
            // A ViewStub can be inflated only once, because it replaces itself in the layout. The
            // receiver therefore inflates only while mSimulationControlsManager is still null.
            ViewStub stub = (ViewStub) findViewById(R.id.simulationControlsStub);
            mSimulationControlsManager = new SimulationControlsManager((ViewGroup) stub.inflate()
                    .findViewById(R.id.simulationControlsContainer), getEngine());
        }

        // Shows or hides the simulation controls on request. HIDE_VIEW before any inflation does
        // nothing, and SHOW_VIEW reuses an existing manager.
        mSimulationControlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW")) {
                    // Only create a new manager if the controls were not previously displayed.
                    if (mSimulationControlsManager == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.simulationControlsStub);
                        mSimulationControlsManager = new SimulationControlsManager((ViewGroup) stub.inflate()
                                .findViewById(R.id.simulationControlsContainer), getEngine());
                    }
                    mSimulationControlsManager.getViewGroup().setVisibility(View.VISIBLE);
                } else if (action.equals("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW")) {
                    if (mSimulationControlsManager != null) {
                        mSimulationControlsManager.getViewGroup().setVisibility(View.GONE);
                    }
                }
            }
        };

        IntentFilter simulationControlsIntentFilter = new IntentFilter();
        simulationControlsIntentFilter.addAction("com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW");
        simulationControlsIntentFilter.addAction("com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW");
        // Registered on the activity; onDestroy unregisters it when it was created.
        registerReceiver(mSimulationControlsReceiver, simulationControlsIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // Both registrations happen in onEngineReady, so either may be missing if the activity is
        // destroyed before the engine was ready.
        if (mSimulationControlsReceiver != null) {
            unregisterReceiver(mSimulationControlsReceiver);
        }
        if (mNavigationInfoPrefListener != null) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(mNavigationInfoPrefListener);
        }
        super.onDestroy();
    }

    /**
     * Runs the check once right away, then reposts it every 150 ms through mHandler while a route
     * is calculating or its download is below 1.0. The loop ends when the activity is not resumed,
     * when there is no active route director or registered result, or when progress reaches 1.0.
     * For example, progress 0.4 shows the bar and reposts, and 1.0 hides it and stops.
     */
    private void showCacheDownloadProgress() {
        final com.quanotra.EML.Navigation.ActiveGuidanceManager activeGuidanceManager = getEngine()
                .getActiveGuidanceManager();
        new Runnable() {
            @Override
            public void run() {
                if (!NavigationActivity.this.getResumed()) {
                    return;
                }
                // repeat while waiting for cache download to complete
                if ((activeGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_CALCULATING)) {
                    // No route result exists yet while calculating, so the check waits and tries
                    // again.
                    mHandler.postDelayed(this, 150);
                } else {
                    RouteDirector routeDirector = activeGuidanceManager.getActive();
                    if (routeDirector != null) {
                        // The director from getActive and the result from getRegistered are each
                        // released in a finally block, so they are freed even if reading progress
                        // throws. The result is released before the director.
                        try {
                            RouteResult routeResult = routeDirector.getRegistered();
                            if (routeResult != null) {
                                try {
                                    double progress = routeResult.getDownloadProgress();
                                    // setDownloadProgress hides the bar at 1.0 or above, so the
                                    // last pass clears it from the screen.
                                    setDownloadProgress(routeResult.getUserPrefs().mPreset, progress);
                                    if (progress < 1.0) {
                                        mHandler.postDelayed(this, 150);
                                    }
                                } finally {
                                    routeResult.release();
                                }
                            }
                        } finally {
                            routeDirector.release();
                        }
                    }
                }
            }
        }.run();
    }

    /**
     * Colours the bar by route preset: shortest and avoid-freeways have their own colours, and
     * every other preset uses the fastest colour. Progress of 1.0 or more hides the bar, and a
     * missing bar is ignored.
     */
    private void setDownloadProgress(RouteUserPreferences.Preset routeType, double progress) {
        if (progress < 1.0 && mDownloadProgressBar != null) {
            switch (routeType) {
                case PRESET_CAR_SHORTEST:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_shortest));
                    break;
                case PRESET_AVOID_FREEWAYS:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_leastfreeway));
                    break;
                default:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_fastest));
                    break;
            }
            mDownloadProgressBar.setProgress((float) progress);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
        } else if (mDownloadProgressBar != null) {
            mDownloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the traffic button, the guidance info button and, if open, the action menu. It
     * then schedules itself again after NAVIGATION_ICONS_UPDATE_DELAY while the activity is
     * resumed.
     */
    private void updateNavigationInfo() {
        Long delay = mTrafficInfo.getTrafficDelay(getEngine());

        // Show the traffic delay info as long as there is a delay and the driver is currently not
        // interacting with the drawer.
        if ((delay > 0) &&
                (mSlidingDrawer.isFullyClosed() || mSlidingDrawer.isPartiallyOpened())) {
            mControlBar.showAction(mTrafficInfoButtonId, true);
            mControlBar.updateAction(mTrafficInfoButtonId, mTrafficInfo.formatInfo(getEngine()),
                    mTrafficInfo.getIcon());

            // A delay above 900 gets the significant-delay colour; for example 1200 is coloured
            // and 300 keeps the default style.
            if (delay > 900) {
                mControlBar.setTextColor(mTrafficInfoButtonId,
                        getResources().getColor(R.color.significant_traffic_delay));
            } else {
                mControlBar.resetStyle(mTrafficInfoButtonId);
            }
        } else {
            mControlBar.showAction(mTrafficInfoButtonId, false);
            // The style is reset when hiding too, so the highlight colour does not carry over the
            // next time the button appears.
            mControlBar.resetStyle(mTrafficInfoButtonId);
        }

        mControlBar.updateAction(mGuidanceInfoButtonId, mCurrentNavigationInfoType.formatInfo(this, getEngine(),
                mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());

        // The menu is only found while shown. Its items are updated by position, which only lines
        // up because onCreateActionMenu adds them in the same NavigationInfo.values() order.
        final ActionMenuFragment menu = (ActionMenuFragment) getFragmentManager().findFragmentByTag(NAVIGATION_MENU);
        if (menu != null) {
            menu.getControlBar().updateAction(mGuidanceBottomIcon,
                    mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                    mCurrentNavigationInfoType.getWhiteIcon());

            int position = 0;
            for (NavigationInfo info : NavigationInfo.values()) {
                menu.updateItem(position++, info.formatInfo(getBaseContext(), getEngine(), false));
            }
            menu.notifyDataSetChanged();
        }

        // The resumed check happens when a pass ends. A pass already posted before onPause still
        // runs once, and then it does not reschedule.
        if (getResumed()) {
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    updateNavigationInfo();
                }
            }, NAVIGATION_ICONS_UPDATE_DELAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null until onEngineReady creates it, so an early resume skips it; onPause stops what
        // starts here.
        if (mArrivalScreenController != null) {
            mArrivalScreenController.startUpdate();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean inAppStoreDirty = preferences.getBoolean(
                getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false);

        // The dirty flag is cleared only after a refresh. If the store is not yet initialised, the
        // flag stays set and the refresh is tried on a later resume.
        if (mStoreInstance.isInitialised() && inAppStoreDirty) {
            mStoreInstance.refresh();
            preferences.edit().putBoolean(getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false).commit();
        }

        // Check that the engine is ready.
        if (getEngine() != null) {
            showCacheDownloadProgress();
            updateNavigationInfo();

            // If we're not in viewcycler mode and guidance is inactive, close this Activity.
            if (!isViewCyclerRunning() && getEngine().getActiveGuidanceManager().getState() == ActiveGuidanceManager.State.STATE_INACTIVE) {
                finish();
            }
        }
        // The speed limit runnable is created on every resume and destroyed in onPause, so the two
        // calls must stay paired.
        SpeedLimitWidget sl = (SpeedLimitWidget) findViewById(R.id.speedLimitIndicationWidget);
        createSpeedLimitWidgetRunnable(sl);
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, matching the order of the starts in onResume.
        destroySpeedLimitWidgetRunnable();
        if (mArrivalScreenController != null) {
            mArrivalScreenController.stopUpdate();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh controller is built on every start, because onStop destroys the previous one and
        // clears the field.
        mGuidanceController = new GuidanceController(this, mGuidanceBar, mLaneAssist, getMapFragment());
        mGuidanceController.addListener(mGuidanceStateListener);

        // If we are starting up in vertical mode, we need to explicitly enable the
        // next future instruction.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGuidanceController.enableNextFutureInstruction(true);
        }
    }

    @Override
    protected void onStop() {
        // The listener is removed before destroy, so no state change can reach finish() or the
        // control bar from a torn-down controller.
        if (mGuidanceController != null) {
            mGuidanceController.removeListener(mGuidanceStateListener);
            mGuidanceController.destroy();
            mGuidanceController = null;
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation through the same path as the cancel
        // button.
        showCancelRouteDialog();
    }

    /**
     * Uses the shared-route dialog when the participating preference is true, which defaults to
     * false, and the local CancelRouteDialog otherwise.
     */
    private void showCancelRouteDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false)) {
            new DistributedRouteActivity.CancelSharedRouteDialog().show(getFragmentManager(), null);
        } else {
            new CancelRouteDialog().show(getFragmentManager(), null);
        }
    }

    @Override
    protected void initRolodexViews(ArrayList<Rolodex> squares) {
        Rolodex rolodex = (Rolodex) findViewById(R.id.rolodex_aggregated_search);
        rolodex.setName("AGGREGATED_SEARCH");
        squares.add(rolodex);

        rolodex = (Rolodex) findViewById(R.id.rolodex_aggregated_alert);
        rolodex.setName("AGGREGATED_ALERT");
        squares.add(rolodex);
    }

    @Override
    protected String getSquaresOrderString() {
        // The default square order for the navigation screen, read from resources.
        return getResources().getString(R.string.ID_DEFAULT_SQUARES_NAVIGATION);
    }

    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        ControlBar bottomControlBarMenuOpened = menu.getControlBar();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);

        mGuidanceBottomIcon = bottomControlBarMenuOpened.addAction("", 0, ControlBar.Alignment.CENTRE,
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        bottomControlBarMenuOpened.updateAction(mGuidanceBottomIcon,
                mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                mCurrentNavigationInfoType.getWhiteIcon());
        for (final NavigationInfo info : NavigationInfo.values()) {
            OnClickListener listener = new OnClickListener() {
                private final NavigationInfo mInfo = info;

                @Override
                public void onClick(View v) {
                    // The button is updated straight away, and the choice is then saved under the
                    // same key that onEngineReady reads and the preference listener watches.
                    updateNavigationInfoType(mInfo);
                    SharedPreferences.Editor mutablePrefs = prefs.edit();
                    // The toString form stored here is what NavigationInfo.get later receives from
                    // the preference.
                    mutablePrefs.putString(navigationInfoPrefKey, mInfo.toString());
                    mutablePrefs.commit();
                }
            };
            menu.addItem(info.getBlackIcon(),
                    info.formatInfo(getBaseContext(), getEngine(), false),
                    listener);
        }
    }

    @Override
    public void onShowActionMenu(ActionMenuFragment menu) {
        // Nothing to do.
    }

    @Override
    public void onHideActionMenu(ActionMenuFragment menu) {
        // Nothing to do.
    }
}
