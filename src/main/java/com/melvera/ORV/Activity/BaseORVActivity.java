/*
 * Serves as the shared base activity for the app's screens. It inflates a dual-pane root layout
 * (or one a subclass picks) and wires left, right, overlapped and full-screen panes that
 * subclasses fill with views or fragments, hiding any pane left empty. A lazily created BarManager
 * owns the top, bottom, dialog and sync-confirm bars and is started, stopped, saved and restored
 * with the activity lifecycle. Once the engine is ready the activity binds to SyncService, and
 * each bind starts a SyncTimeReceiver that turns time-to-sync broadcasts into a confirm bar;
 * onStop unbinds and tears this down. Developer mode, toggled by a typed keyword kept in default
 * preferences, unlocks a context menu of diagnostic switches and a factory reset.
 */
package com.melvera.ORV.Activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelio.weblink.sdk.WEBLINK;
import com.melvera.MobileWebCamHttpService;
import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClick;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Synchronization.AchivementsReceiver;
import com.melvera.ORV.Synchronization.SyncService;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SimpleDialog;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.MultitrailNavigation;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;

@SuppressWarnings("deprecation")
public class BaseORVActivity extends BaseActivityWithEngine implements BaseUserInteractionManager.ORVActivityOnClick
{
	/**
	 * Extra and bundle key for the string resource id of the back button caption; onCreate reads
	 * it from saved state or intent extras, and 0 means no back button.
	 */
	public static final String BACK_BUTTON_TEXT_ID = "BACK_BUTTON_TEXT_ID";
	/**
	 * Default-preferences key holding the developer-mode flag; tryToEnableDeveloperMode toggles it
	 * and isDeveloperMode reads it, so the factory reset, which clears default preferences, also
	 * switches developer mode off.
	 */
	public static final String DEVELOPER_MODE_MAGIC_SETTING_KEY = "BaseORVActivity.DEVELOPER_MODE_MAGIC_SETTING_KEY";
	/**
	 * Default-preferences key toggled by the Turn On/Off VN developer items; when unset, the
	 * context menu falls back to the build_configuration_VNRouting resource for its label.
	 */
	public static final String VN_SETTING = "VN_INSTEAD_OF_P2P";
	private static final String LOG_TAG = "BaseORVActivity";
	private final String TAG = ORVTextItemsGroupListActivity.class.getName();
	private static final String OVERLAPPED_CONTAINER_KEY = "mIsOverlappedContainerExists";
	/**
	 * The exact, case-sensitive string tryToEnableDeveloperMode must receive before it toggles
	 * developer mode.
	 */
	private static final String DEVELOPER_MODE_MAGIC_WORD = "hiddenmenu";
	/**
	 * Page marker stored in mMultiPageDialogBarPageNumber while the second, last page of the
	 * two-page dialog bar is shown; the first page stores 0.
	 */
	public static final int MAX_MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER 		= 100;
	/**
	 * Marker for no multi-page dialog bar; onStart rebuilds the bar only for values of 0 or more.
	 */
	public static final int MAX_MULTI_PAGE_DIALOG_BAR_PAGE_INVALID_NUMBER = -1;
	private static final String MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER = "mMultiPageDialogBarPageNumber";

	private static final String IS_ALL_UI_ELEMENTS_LOCKED = "mIsAllUIElementsLocked";
	/**
	 * Whether setAllUIElementsLock last locked the root's children; saved so that onCreate
	 * re-applies the lock after recreation.
	 */
	private boolean mIsAllUIElementsLocked = false;

	private BarManager mBarManager;
	private String m_strLocaleOfCurrentActivity;
	private View mLeftRightViewContainer;
	private View mRightMainContainer;
	private FrameLayout mLeftViewLayout;
	private FrameLayout mRightViewLayout;
	private FrameLayout mOverlappedRightViewLayout;
	private View mRightSpacer;
	private View mOverlappedRightViewContainer;

	/**
	 * Layout resource chosen by a subclass through setContentViewId; 0 selects
	 * activity_orv_dual_layout. onCreate reads it, so it must be set before this class's onCreate
	 * runs.
	 */
	private int mContentViewId; 
	private ViewGroup mRootViewGroup;

	/**
	 * Full-size transparent overlay button, GONE by default; while visible it covers the whole
	 * root and receives the touches meant for views beneath it.
	 */
	private Button  mCoulisse = null;
	/**
	 * String id of the back button caption, or 0 when none was passed;
	 * addStandardBackButtonWithText adds a button only when it is non-zero.
	 */
	protected int mnBackTextId = 0;

	private OnPredrawRootView mOnPredrawRootView = null;

	/**
	 * Set only between a successful SyncService connection and onStop or a disconnect; the
	 * developer context menu shows the Synchronization item only while it is non-null.
	 */
	protected SyncService.LocalBinder mSyncServiceBinder = null;
	/**
	 * Created once in onEngineReady and reused by every later bind in onStart, so it stays null
	 * until the engine first reports ready.
	 */
	protected ServiceConnection mSyncServiceConnection = null;
	/**
	 * 0 while the first page of the two-page dialog bar is shown,
	 * MAX_MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER on the second page, otherwise the invalid marker.
	 */
	protected int mMultiPageDialogBarPageNumber = MAX_MULTI_PAGE_DIALOG_BAR_PAGE_INVALID_NUMBER;
	protected boolean mNeedRestartAfterSync = false;

    /**
     * A new receiver is created on each sync-service bind and stopped in onStop.
     */
    private SyncTimeReceiver mTimeToSyncReceiver = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(mBarManager != null)
        {
            // Starts the bar manager again when a launched activity returns its result, but only
            // if the manager already exists.
            mBarManager.start();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Compares the locale captured in onCreate with the current static setting; a language
		// change made in the settings screen while this activity was paused rebuilds it, so its
		// strings reload in the new language.
		String strNewLocale = ORVTextItemsGroupListActivity.m_strLocale;
		if (false == m_strLocaleOfCurrentActivity.equals(strNewLocale))
		{
			recreate();
		}
	}

	@Override 
	public void onClick(int idButton, int idDialogBar)
	{
		// Default handler for dialog bar buttons. Subclasses that add such buttons override it, so
		// reaching this version logs the unhandled bar and button ids as an error.
		Log.e(LOG_TAG, "Super class onClick: DialogBarId - " + idDialogBar +
				"; ButtonId - " + idButton);
	}

	/**
	 * Finds idview under root and routes its clicks through an ORVActivityOnClickListner that
	 * carries orv_reference_id to listener. Returns false, with nothing attached, when root is
	 * null or the view is not found.
	 */
	public boolean setORVOnClickListener(View root, int idview, int orv_reference_id, ORVActivityOnClick listener)
	{
		boolean bRes = false;
		if(root != null)
		{
			View view = root.findViewById(idview);
			if(view != null)
			{
				View.OnClickListener clistener = new BaseUserInteractionManager.ORVActivityOnClickListner(0,
						orv_reference_id, listener);
				view.setOnClickListener(clistener);
				bRes = true;
			}
		}
		return bRes;
	}

	/**
	 * Subclasses call this before super.onCreate to replace the default dual layout.
	 */
	protected void setContentViewId(int n)
	{
		mContentViewId = n;
	}

	// Guard code, looks up the left layout if it hasn't been found yet
	private boolean leftViewLayoutGuardCode()
	{
		// The root is queried only while the layout is still unknown; once the layout is cached,
		// the method returns true without looking again.
		if(mLeftViewLayout == null && mRootViewGroup != null)
		{
			 mLeftViewLayout = (FrameLayout)mRootViewGroup.findViewById(R.id.leftPlaneViewLayout);
			 return (mLeftViewLayout != null);
		}
		return true;
	}

	private boolean rightViewLayoutGuardCode()
	{
		// Unlike the left guard, this queries the root again on every call while the layout is
		// missing and reports false until it is found, so the root must already be inflated.
		if(mRightViewLayout == null)
		{
			mRightViewLayout = (FrameLayout)mRootViewGroup.findViewById(R.id.rightPlaneViewLayout);
		}
		return (mRightViewLayout != null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get current locale, needed for switching between languages in application settings.
		m_strLocaleOfCurrentActivity = ORVTextItemsGroupListActivity.m_strLocale;

		// Orientation locking and the saved locale are applied before super.onCreate and before
		// any inflation below, so restored fragments and this activity's own views use them.
		if(getResources().getBoolean(R.bool.build_configuration_is_only_landscape_mode))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	// Portrait mode isn't supported
		}
		ORVTextItemsGroupListActivity.setAppLocaleFromSettings(this, false);
		super.onCreate(savedInstanceState);

		// Without an application file path the activity cannot run: it shows a toast and finishes
		// before any view is created, so none of the view fields below are set in that case.
		if(getApplicationFilePath() == null)
		{
			Logger.w(LOG_TAG, "storage unavailable, finishing");
			Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		int layout_id = R.layout.activity_orv_dual_layout;
		if(mContentViewId != 0)
		{
			layout_id = mContentViewId;
		}
		// Inflated without a parent, because it becomes the whole content view through
		// setContentView.
		mRootViewGroup = (ViewGroup)getLayoutInflater().inflate(layout_id, null);
		
		// The pre-draw listener fires once, after the first layout pass, and hands the measured
		// root size to onActivitySizeCalculated.
		mOnPredrawRootView = new OnPredrawRootView(mRootViewGroup);
		mRootViewGroup.getViewTreeObserver().addOnPreDrawListener(mOnPredrawRootView);

		// Any of these may be null when a subclass layout lacks the id, which the guard methods
		// and the null checks further down allow for.
		mLeftViewLayout = (FrameLayout)mRootViewGroup.findViewById(R.id.leftPlaneViewLayout);
		mRightViewLayout = (FrameLayout)mRootViewGroup.findViewById(R.id.rightPlaneViewLayout);
		mRightSpacer = mRootViewGroup.findViewById(R.id.rightPanelTopSpacer);
		mRightMainContainer = mRootViewGroup.findViewById(R.id.rightPlainMainContainer);
		mLeftRightViewContainer= mRootViewGroup.findViewById(R.id.leftRightViewContainer);

		setContentView( mRootViewGroup );
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The overlay button is added after setContentView as the last child, so it starts out
		// drawn on top of the layout; it stays GONE until showCoullisse.
		mCoulisse = new Button(this);
		mRootViewGroup.addView( mCoulisse, params);
		mCoulisse.setBackgroundResource(R.color.theme_white_transparent);
		mCoulisse.setVisibility(View.GONE);	

		// Saved state takes priority over the intent extras, so the back caption survives
		// recreation through onSaveInstanceState.
		Bundle args = savedInstanceState;
		if(args == null)
			args = getIntent().getExtras();

		if(args != null)
		{
			mnBackTextId = args.getInt(BACK_BUTTON_TEXT_ID, 0);
		}

		// When an overlapped container existed before recreation it is inflated again, so
		// fragments restored into it find their container once their views are attached.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(
						OVERLAPPED_CONTAINER_KEY, false))
		{
			createOverlappedContainer();
		}

		if (savedInstanceState != null)
		{
			// Restores the bar and lock state. After the whole root is locked, the dialog bar's
			// own children are unlocked again so the dialog bar stays usable.
			getBarManager().restore(savedInstanceState);

			mIsAllUIElementsLocked =  savedInstanceState.getBoolean(IS_ALL_UI_ELEMENTS_LOCKED, false);

			if (mIsAllUIElementsLocked)
			{
				setAllUIElementsLock(true);
				setUIElementsLock(getBarManager().getDialogBar(), false);
			}

			// The restored page number is acted on in onStart, which rebuilds the bar through
			// createMultiPageBottomBar.
			mMultiPageDialogBarPageNumber = savedInstanceState.getInt(
					MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER,
					MAX_MULTI_PAGE_DIALOG_BAR_PAGE_INVALID_NUMBER);
		}

		// Panes with no child views and no fragment are hidden; this covers a fresh start as well
		// as fragments restored by super.onCreate.
		hideUnusedLayouts();

		// Both branches use btnExit without a null check, so every layout used here must contain
		// it. By default the button shows only while connected to WebLink and a click opens the
		// WebLink home app; with build_configuration_exit_always a long press recreates the
		// activity instead.
		final View button = findViewById(R.id.btnExit);
		if(!getResources().getBoolean(R.bool.build_configuration_exit_always) )
		{
			button.setVisibility(isConnectedToWebLink() ? View.VISIBLE : View.GONE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WEBLINK.instance.activateHomeApp();

				}
			});
		}
		else
		{
			button.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v)
				{
		    		recreate();
		    		return true;
				}
			});
		}
	}

	/**
	 * Brings the overlay to the front first, since views added after onCreate, such as control
	 * bars, could otherwise sit above it.
	 */
	public void showCoullisse()
	{
		if(mCoulisse != null)
		{
			mCoulisse.bringToFront();
			mCoulisse.setVisibility(View.VISIBLE);
		}
	}
	public void hideCoullisse()
	{
		if(mCoulisse != null)
		{
			mCoulisse.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		// The bar manager starts before super.onStart, and the sync service is rebound only if
		// onEngineReady has already created the connection.
		if(mBarManager != null)
		{
			mBarManager.start();
		}

		if (isEngineReady() && null != mSyncServiceConnection)
		{
			SyncService.bind(BaseORVActivity.this, mSyncServiceConnection);
		}

		super.onStart();

		// Rebuilds a two-page dialog bar that was open before a stop or recreation; the base
		// createMultiPageBottomBar is empty, so the bar comes back only in subclasses that
		// override it.
		if ( mMultiPageDialogBarPageNumber >= 0 )
		{
			createMultiPageBottomBar(mMultiPageDialogBarPageNumber);
		}

	}

	/**
	 * Hook for subclasses: pageNumber is 0 for the first page or
	 * MAX_MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER for the last.
	 */
	protected void createMultiPageBottomBar(int pageNumber)
	{

	}

	@Override
	protected void onEngineReady()
	{
		super.onEngineReady();

		// The connection is created and bound only on the first engine-ready call; later starts
		// reuse it through onStart.
		if(null == mSyncServiceConnection)
		{

			mSyncServiceConnection = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mSyncServiceBinder = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// If the cast fails, the field keeps its previous value; the callback below
					// runs only when the field ends up non-null.
					try
					{
						mSyncServiceBinder = (SyncService.LocalBinder)service;
					}
					catch(ClassCastException err)
					{}
					if(mSyncServiceBinder != null)
					{
						onSyncServiceBind(name, mSyncServiceBinder);
					}
				}
			};


			SyncService.bind(BaseORVActivity.this, mSyncServiceConnection);
		}
	}

	@Override
	protected void onStop() {
		
		// Mirrors onStart: the bars stop, the time-to-sync receiver stops, and the service is
		// unbound with its binder cleared and any sync-confirm bar removed, all before
		// super.onStop.
		if(mBarManager != null)
		{
			mBarManager.stop();
		}

		if(mTimeToSyncReceiver != null)
		{
			mTimeToSyncReceiver.stop(this);
		}

		if(mSyncServiceConnection != null)
		{
			SyncService.unBind(this, mSyncServiceConnection);
			mSyncServiceBinder = null;
			getBarManager().removeSyncConfirmControlBar();
		}

		super.onStop();
	}

	/**
	 * Each bind creates and starts a new receiver. The receiver turns a time-to-sync broadcast
	 * into the bar manager's sync confirm dialog and passes on the broadcast's string id.
	 */
	protected void onSyncServiceBind(ComponentName name, SyncService.LocalBinder service)
	{
		mTimeToSyncReceiver = new SyncTimeReceiver() {
	    	@Override
	    	protected  void doOnTimeToSync(int stringID)
	    	{
	    		getBarManager().showSyncConfirmDialog(stringID);
	    	}
	    };

	    mTimeToSyncReceiver.start(BaseORVActivity.this);
	}

	/**
	 * Hook for subclasses; empty here.
	 */
	protected void onSyncBarClose(boolean bStart)
	{
	}

	@Override
    protected void updateConnectionStatus(boolean isConnected)
    {
        super.updateConnectionStatus(isConnected);
        // Shows btnExit only while connected, whichever behaviour the exit_always setting chose in
        // onCreate.
        findViewById(R.id.btnExit).setVisibility(isConnected ? View.VISIBLE : View.GONE);        
    }
    
	/**
	 * Acts on the whole right container rather than the right frame layout, matching how
	 * hideUnusedLayouts hides an empty right pane.
	 */
	protected void hideRightView(boolean bHide)
	{
		if(mRightMainContainer != null)
		{
			mRightMainContainer.setVisibility(bHide ? View.GONE : View.VISIBLE);		
		}
	}

	public boolean isRightViewVisible()
	{
		boolean retValue = false;
		// A missing right container throws here and is reported as not visible.
		try
		{
			retValue = (mRightMainContainer.getVisibility() == View.VISIBLE) ? true : false;
		}
		catch (Exception e)
		{
		}
		return retValue;
	}

	protected void hideLeftView(boolean bHide)
	{
		if(leftViewLayoutGuardCode())
		{
			mLeftViewLayout.setVisibility(bHide ? View.GONE : View.VISIBLE);
		}
	}

	protected void hideOverlappedView(boolean bHide)
	{
		if(mOverlappedRightViewLayout != null)
		{
			mOverlappedRightViewLayout.setVisibility(bHide ? View.GONE : View.VISIBLE);		
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pre-draw listener in case it never fired. A null root, when onCreate
		// finished early, or a dead observer throws, and both exceptions are ignored.
		super.onDestroy();
		try {
			mRootViewGroup.getViewTreeObserver().removeOnPreDrawListener(mOnPredrawRootView);
		} catch (NullPointerException e) {
		} catch (IllegalStateException e) {
		}
		mOnPredrawRootView = null;
		mBarManager = null;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only non-default values are written for the back caption and the overlapped flag, since
		// onCreate reads them with defaults of 0 and false.
		if (mnBackTextId != 0)
			outState.putInt(BACK_BUTTON_TEXT_ID, mnBackTextId);
		if (mOverlappedRightViewContainer != null)
			outState.putBoolean(OVERLAPPED_CONTAINER_KEY, true);
		Fragment frag = null;

		// The fragment manager stores references to the current right and left fragments under
		// fixed keys.
		frag = getRightFragment();
		if(frag != null)
			getFragmentManager().putFragment(outState, "rightFragment", frag);
		frag = getLeftFragment();
		if(frag != null)
			getFragmentManager().putFragment(outState, "leftFragment", frag);
		// getBarManager creates the manager if needed, so bar state is always written; onCreate
		// reads back the lock flag and the page number.
		getBarManager().save(outState);
		outState.putBoolean(IS_ALL_UI_ELEMENTS_LOCKED, mIsAllUIElementsLocked);
		outState.putInt(MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER, mMultiPageDialogBarPageNumber);
	}

	/**
	 * On the right side the whole right main container is hidden rather than just the frame. The
	 * overlapped check applies only once createOverlappedContainer has inflated that container.
	 */
	private final void hideUnusedLayouts()
	{
		if(leftViewLayoutGuardCode() &&
		   mLeftViewLayout.getChildCount() == 0 &&
		   getLeftFragment() == null)
		{
			mLeftViewLayout.setVisibility(View.GONE);
		}
		if(rightViewLayoutGuardCode() &&
		   mRightViewLayout.getChildCount() == 0 &&
		   getRightFragment() == null)
		{
			mRightMainContainer.setVisibility(View.GONE);
		}
		if(mOverlappedRightViewLayout != null &&
		   mOverlappedRightViewLayout.getChildCount() == 0 &&
		   getOverlappedFragment() == null)
		{
			mOverlappedRightViewContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// After the back stack pops, panes whose fragment went away are hidden and the dialog bar
		// is closed.
		super.onBackPressed();
		hideUnusedLayouts();
		getBarManager().setDialogBarVisibility(false);
	}
	
	/**
	 * Only meaningful after layout, since a view reports a height of 0 before its first layout
	 * pass.
	 */
	protected int getRootViewHeight()
	{
		return mRootViewGroup.getHeight();
	}

	/**
	 * Called once from the pre-draw listener with the root's laid-out size; empty here so
	 * subclasses can override it.
	 */
	protected void onActivitySizeCalculated(int nWidth, int nHeight)
	{
	}
	
    /**
     * One-shot listener: it unregisters itself on the first pre-draw, then reports the size, and
     * returns true so that frame still draws.
     */
    private class OnPredrawRootView implements ViewTreeObserver.OnPreDrawListener{
    	
    	public OnPredrawRootView(View view){
    		connectedView = view;
    	}

		@Override
		public boolean onPreDraw() {
			try
			{
				// Exceptions from a dead observer or a missing view are swallowed, so the size is
				// still reported.
				connectedView.getViewTreeObserver().removeOnPreDrawListener(this);
			} catch (NullPointerException e) {
			} catch (IllegalStateException e) {
			}
			onActivitySizeCalculated(mRootViewGroup.getWidth(), mRootViewGroup.getHeight());
			return true;
		}
		
		View connectedView;
    }
    
	/**
	 * Returns null until the right frame has been found.
	 */
	protected final FrameLayout getRightViewLayout()
	{
		return (!rightViewLayoutGuardCode()) ? null : mRightViewLayout;
	}
	
	/**
	 * Inflated with the frame as parent but not attached, so the frame's layout params apply; the
	 * view is then added through setRightView(View).
	 */
	protected final void setRightView(int id)
	{
		try
		{
			if(rightViewLayoutGuardCode())
			{
				View v = getLayoutInflater().inflate(id, mRightViewLayout, false);
				setRightView(v);
			}
		}
		catch (NullPointerException e) 
		{
			Log.e(LOG_TAG, "NullPointerException in setLeftView: " + e.getMessage());
		}
	}
	
	/**
	 * Appends v after any views already in the right frame and reveals the right container.
	 */
	protected final void setRightView(View v)
	{
		if(rightViewLayoutGuardCode())
		{
			mRightViewLayout.addView(v);
			mRightMainContainer.setVisibility(View.VISIBLE);
		}
	}	

	/**
	 * Inflating against the root gives the view the root's layout params; the null branch only
	 * logs.
	 */
	protected final void setFullView(int id)
	{
		View v = getLayoutInflater().inflate(id, mRootViewGroup, false);
		if(v != null)
		{
			setFullView(v);
		}
		else
		{
			Log.e(LOG_TAG, "Can't create full view with id:" + id);
		}
	}
	
	/**
	 * Index 0 puts the full view beneath every other child of the root, including the overlay and
	 * the control bars, and the dual-pane container is hidden.
	 */
	protected final void setFullView(View v)
	{
		mRootViewGroup.addView(v, 0);
		mLeftRightViewContainer.setVisibility(View.GONE);
	}	

	
	protected final FrameLayout getLeftViewLayout()
	{
		return (!leftViewLayoutGuardCode()) ? null : mLeftViewLayout;
	}	
	
	/**
	 * Same as setRightView(int), for the left pane.
	 */
	protected final void setLeftView(int id)
	{
		try
		{
			if(leftViewLayoutGuardCode())
			{
				View v = getLayoutInflater().inflate(id, mLeftViewLayout, false);
				setLeftView(v);
			}
		}
		catch (NullPointerException e) 
		{
			Log.e(LOG_TAG, "NullPointerException in setLeftView: " + e.getMessage());
		}
	}	
	
	/**
	 * Unlike the right side, this reveals the left frame itself rather than a surrounding
	 * container.
	 */
	protected final void setLeftView(View v)
	{
		if(leftViewLayoutGuardCode())
		{
			mLeftViewLayout.addView(v);
			mLeftViewLayout.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * Created lazily on first use, so calls from onCreate, onSaveInstanceState or onStop always
	 * get an instance; onDestroy drops it, and any later call would build a fresh one.
	 */
	public BarManager getBarManager()
	{
		if(mBarManager == null)
			mBarManager = new BarManager(this);
		return mBarManager;
	}

	/**
	 * Toggles the right spacer when the layout has one.
	 */
	protected void showRightSpacer(boolean bShow)
	{
		if(mRightSpacer != null)
		{
			mRightSpacer.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Defaults: added to the back stack, with no tag, no arguments and no forced recreation.
	 */
	protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f)
	{
		return addRightFragment(f, true, null, null);
	}
	protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag)
	{
		return addRightFragment(f, bAddToBackStack, tag, null);
	}
	protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag, Bundle args)
	{
		return addRightFragment(f, bAddToBackStack, tag, args, false);
	}
	/**
	 * Targets the cached right frame's id, or the fixed right pane id when the frame is not found,
	 * then makes the right container visible; that visibility step has no null check, so the
	 * layout must have a right container.
	 */
	protected <T extends Fragment> T addRightFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag, Bundle args, boolean forceRecreation)
	{
		T ret;

		if(!rightViewLayoutGuardCode())
		{
			ret = addFragment(R.id.rightPlaneViewLayout, f, bAddToBackStack, tag, args, forceRecreation);
		}
		else
		{
			ret = addFragment(mRightViewLayout.getId(), f, bAddToBackStack, tag, args, forceRecreation);
		}

		if(mRightMainContainer.getVisibility() == View.GONE)
		{
			mRightMainContainer.setVisibility(View.VISIBLE);
		}

		return ret;
	}

	/**
	 * Removes the fragment synchronously so hideUnusedLayouts sees the pane empty at once; the
	 * removal is not put on the back stack. Returns false when there is no right fragment.
	 */
	protected boolean removeRightFragmentFromFragmentManager()
	{
		boolean retValue = false;
		Fragment frag = getRightFragment();
		if(frag != null)
		{
			getFragmentManager().beginTransaction().remove(frag).commit();
			getFragmentManager().executePendingTransactions();
			hideUnusedLayouts();
			retValue = true;
		}

		return retValue;
	}

	/**
	 * Defaults match addRightFragment: back stack on, with no tag and no arguments.
	 */
	protected Fragment addLeftFragment(Class<? extends Fragment> f)
	{
		return addLeftFragment(f, true, null, null);
	}
	protected <T extends Fragment> T addLeftFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag)
	{
		return addLeftFragment(f, bAddToBackStack, tag, null);
	}
	/**
	 * Unlike the right variant, there is no forced recreation, and only addFragment reveals the
	 * left frame.
	 */
	protected <T extends Fragment> T addLeftFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag, Bundle args)
	{
		T retValue = null;
		
		if(!leftViewLayoutGuardCode())
		{
			retValue = addFragment(R.id.leftPlaneViewLayout, f, bAddToBackStack, tag, args, false);
		}
		else
		{
			retValue = addFragment(mLeftViewLayout.getId(), f, bAddToBackStack, tag, args, false);
		}
		return retValue;
	}

	/**
	 * Places the fragment in the root layout itself, replacing any fragment held there.
	 */
	protected <T extends Fragment> T addFullFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag, Bundle args)
	{
		return addFragment(R.id.ORVDualLayoutRoot, f, bAddToBackStack, tag, args, false);
	}

	/**
	 * Inflates or reveals the overlapped container first, then adds the fragment into it.
	 */
	protected <T extends Fragment> T addOverlappedFragment(Class<? extends Fragment> f, boolean bAddToBackStack, String tag)
	{
		return addFragment(createOverlappedContainer(), f, bAddToBackStack, tag, null, false);
	}
	
	/**
	 * A ViewStub can inflate only once and then leaves the hierarchy, so the inflated container is
	 * cached and later calls only make it visible. Returns the fixed container id for fragment
	 * transactions.
	 */
	private int createOverlappedContainer()
	{
		if(mOverlappedRightViewContainer == null)
		{
			ViewStub stub = (ViewStub)findViewById(R.id.main_layout_overlapped_fragment_stub);
			mOverlappedRightViewContainer = stub.inflate();
			mOverlappedRightViewLayout = (FrameLayout)mOverlappedRightViewContainer.findViewById(R.id.main_layout_overlapped_fragment_container);
		}
		mOverlappedRightViewContainer.setVisibility(View.VISIBLE);
		return R.id.main_layout_overlapped_fragment_container;
	}

	/**
	 * Reuses the fragment already registered under tag unless fourceRecreation is set. Otherwise
	 * it creates f by reflection, which needs a public no-argument constructor, replaces whatever
	 * the frame holds and commits. Exceptions are logged, and the result may then be null or a
	 * fragment whose transaction did not complete. The frame view is made visible at the end.
	 */
	private <T extends Fragment> T addFragment(int frame_id, Class<? extends Fragment> f, boolean bAddToBackStack, String tag, Bundle args, boolean fourceRecreation)
	{
		T fInstNew = null;
		try
		{
			T fInst = (T)getFragmentManager().findFragmentByTag(tag);
			if(fInst == null || fourceRecreation)
			{
				fInstNew = (T)f.newInstance();

				if(args != null)
				{
					fInstNew.setArguments(args);
				}

				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.replace(frame_id, fInstNew, tag);
				if(bAddToBackStack)
				{
					// For a forced recreation of an existing fragment, the top back-stack entry is
					// popped first, so recreating a fragment that sits on top leaves one entry for
					// it instead of one per call.
					if (fourceRecreation && fInst != null)
					{
						getFragmentManager().popBackStack();
					}

					trans.addToBackStack(tag);
				}
				trans.commit();
				// Executes at once, so the new fragment is attached and can be found by id when
				// this method returns.
				getFragmentManager().executePendingTransactions();
			}
			else
			{
				fInstNew  = fInst;
			}
		}
		catch (NullPointerException e2)
		{
			Log.e(LOG_TAG, "NullPointerException in addRightFragment() : " + e2.getMessage());
		}
		catch (IllegalStateException e2)
		{
			Log.e(LOG_TAG, "IllegalStateException in addRightFragment() (can't commit transaction) :" + e2.getMessage());
		}
		catch (Exception e2)
		{
			Log.e(LOG_TAG, "Exception in addRightFragment() : " + e2.getMessage());
		}

		// The container is revealed even when no transaction ran, such as when an existing
		// fragment was reused.
		View v = findViewById(frame_id);
		if(v != null)
		{
			if(v.getVisibility() == View.GONE)
			{
				v.setVisibility(View.VISIBLE);
			}
		}

		return fInstNew;
	}


	/**
	 * These casts are unchecked: a caller that expects the wrong fragment type gets a
	 * ClassCastException at its own assignment.
	 */
	protected  <T extends Fragment> T getLeftFragment()
	{
		return (!leftViewLayoutGuardCode()) ? getFragment(R.id.leftPlaneViewLayout) : getFragment(mLeftViewLayout.getId());
	}	
	
	public  <T extends Fragment> T getRightFragment()
	{
		return (!rightViewLayoutGuardCode()) ? getFragment(R.id.rightPlaneViewLayout) : getFragment(mRightViewLayout.getId());
	}	
	
	protected  <T extends Fragment> T getOverlappedFragment()
	{
		// Null until the overlapped container has been inflated.
		return (mOverlappedRightViewLayout == null) ? (T) null : getFragment( mOverlappedRightViewLayout.getId());
	}	
	
	protected  <T extends Fragment> T getFragment(int fragment_id)
	{
		Fragment frag = getFragmentManager().findFragmentById(fragment_id);
		return (T)frag;
	}

	public ControlBar addControlBar(int id)
	{
		return addControlBar(id, mRootViewGroup);
	}
	
	/**
	 * Inflates the bar with the root's layout params and inserts it just below layoutExit when
	 * that is a direct child, so the exit layout keeps drawing above it; otherwise the bar is
	 * appended on top. Inflation or cast failures return null.
	 */
	private ControlBar addControlBar(int id, ViewGroup view)
	{
		ControlBar controlBar = null;
		 
		try
		{
			controlBar = (ControlBar)getLayoutInflater().inflate(id, view, false);
			View exitLayout = this.findViewById(R.id.layoutExit);
			int index = -1;
			if (exitLayout != null)
			{
				index = view.indexOfChild( exitLayout );
			}
			
			if ( index != -1)
			{
				view.addView(controlBar,index);
			}
			else
			{
				view.addView(controlBar);
			}
		}
		catch (NullPointerException e) 
		{
			Log.e(LOG_TAG, "NullPointerException in addControlBar() : " + e.getMessage());
		}
		catch (InflateException e2) 
		{
			Log.e(LOG_TAG, "InflateException in addControlBar() : " + e2.getMessage());
		}
		catch (ClassCastException e3) 
		{
			Log.e(LOG_TAG, "Can't cast view to ControlBar in addControlBar() : " + e3.getMessage());
		}
		
		return controlBar;
	}	
	
	protected void addStandardBackButtonWithText(View.OnClickListener listner)
	{
		// Needs all three: a caption id, an existing top bar and a listener; otherwise nothing is
		// added.
		if(mnBackTextId != 0 && getBarManager().getTopBar() != null && listner != null)
		{
			String backText = getString(mnBackTextId);
			getBarManager().getTopBar().addAction(backText, R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, listner);
		}
	}
	
	public ViewGroup getRootView()
	{
		return mRootViewGroup;
	}

	public void setDialogBarVisibility(boolean bVisible)
	{
		getBarManager().setDialogBarVisibility(bVisible, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Everything here appears only in developer mode, where the base menu is cleared first;
		// super runs afterwards in both cases.
		if( isDeveloperMode() )
		{
			menu.clear();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// The recording and playback flags decide the first entries. While recording, only
			// Stop Recording Log appears; while playing, only Stop GPS Playback; otherwise a Play
			// Log submenu plus Record Log.
			boolean isRecordNow = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_GPS), false);
			boolean isPlayingNow = settings.getBoolean( "PLAY_LOG_FILE", false);
			if (!isRecordNow)
			{
				if ( !isPlayingNow )
				{
					SubMenu sm = menu.addSubMenu("Play Log");
					String path = "/sdcard/gps_logs";
					Log.d("Files", "Path: " + path);
					File f = new File(path);
					File file[] = null;
					boolean success = true;
					// The log directory is created if it is absent; if that fails, neither the
					// file entries nor Record Log are added. listFiles returns null on an I/O
					// error, which is treated as an empty list.
					if (!f.exists())
					{
						success = f.mkdir();
					}
					if (success)
					{
						file = f.listFiles();
						if (file == null)
						{
							file = new File[0];
						}
						Log.d("Files", "Size: " + file.length);
						for (int i = 0; i < file.length; i++)
						{
							// Only .log files are offered, in group 1 with the file name as title,
							// because onContextItemSelected rebuilds the path from that title.
							if(file[i].getName().endsWith(".log"))
							{
								sm.add(1, 0, 0, file[i].getName()).setIcon(R.drawable.od_menu_tracks_icon);
							}
						}
	
						menu.add(2, 1, 0, "Record Log" ).setIcon(R.drawable.od_menu_tracks_icon);
					}
				}
				else
				{
					menu.add(3, 0, 0, "Stop GPS Playback" ).setIcon(R.drawable.od_menu_tracks_icon);
				}
			}
			else
			{
				menu.add(2, 1, 0, "Stop Recording Log" ).setIcon(R.drawable.od_menu_tracks_icon);
			}
			// Group 0 items with a non-zero id are handled by id in onContextItemSelected; those
			// with id 0 are matched by title.
			menu.add(0, 2, 0, "Register");

			if(mSyncServiceBinder != null)
			{
				menu.add(0, 3, 0, "Synchronization");
			}
			menu.add(0, 4, 0, "Factory Reset");
			menu.add(0, 5, 0, "Voice guidance");
			if ( OdUtils.isPND(this) )
			{
				// The VN toggle is offered only on PND devices, labelled from the stored setting
				// or the build default.
				boolean vn_use = settings.getBoolean(VN_SETTING, getResources().getBoolean(R.bool.build_configuration_VNRouting));
				menu.add(0, 0, 0, vn_use ? "Turn Off VN" : "Turn On VN");
			}
			if(MobileWebCamHttpService.bStartedServer)
			{
				menu.add(0, 0, 0, "TURN OFF MJPEG STREAM");
			}
			else
			{
				menu.add(0, 0, 0, "TURN ON MJPEG STREAM");
			}
			SubMenu sm = menu.addSubMenu("Shaded relief mode" );
			// The shaded relief submenu is a single-choice group 101 whose item ids equal the
			// stored mode; when unset it defaults to 2, Shade Only.
			int nShadedReliefMode = settings.getInt(getString(R.string.PREF_KEY_MAP_SHADED_RELIEF_MODE), 2);

			sm.add(101, 0, 0, "No Coloring").setChecked(nShadedReliefMode == 0);
			sm.add(101, 1, 0, "Color Only").setChecked(nShadedReliefMode == 1);
			sm.add(101, 2, 0, "Shade Only").setChecked(nShadedReliefMode == 2);
			sm.add(101, 3, 0, "Color And Shade").setChecked(nShadedReliefMode == 3);
			sm.setGroupCheckable(101, true, true);

			menu.add(0, 0, 0, getString(R.string.ID_SETTINGS_SOFTWARE_VERSION)+": "+((MainApplication)getApplication()).getSoftwareVersion());
			EngineServiceParameters engineServiceParams = EngineServiceParameters.getInstance();
			boolean isNMEA = engineServiceParams.useNMEAinsteadOfBinary();
			if ( isNMEA )
				menu.add(0, 0, 0, "Use Binary");
			else
				menu.add(0, 0, 0, "Use NMEA");
			if ( getMainApp().getStoreInstance().isFakePurchaseFlowUsed() )
				menu.add(0, 0, 0, "Turn Off Fake Purchase");
			else
				menu.add(0, 0, 0, "Turn On Fake Purchase");
			menu.add(0, 0, 0, "load Tracks to ExternalDB");
	
			// Show and Hide use ids 8 and 9, and the record pair uses 10 and 11, so each toggle is
			// handled by id.
			boolean isDrawingGpsMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_MAP_DRAW_GPS_MM_POINTS), false);
			if(isDrawingGpsMmPositions)
			{
				menu.add(0, 9, 0, "Hide GPS & MM positions");
			}
			else
			{
				menu.add(0, 8, 0, "Show GPS & MM positions");
			}
			boolean isRecordMmPositions = settings.getBoolean(getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS), true);
			if(isRecordMmPositions)
			{
				menu.add(0, 11, 0, "Record GPS positions");
			}
			else
			{
				menu.add(0, 10, 0, "Record MM positions");
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	// onContextItemSelected called when developer mode of options menu selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// All preference edits go through editor1 and are applied together at the end; branches
		// that edit nothing apply nothing.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor1 = settings.edit();

		// The group checks must stay ahead of the id checks. Shade Only has id 2 in group 101 and
		// would otherwise be taken for Register, and the Play Log and Stop GPS Playback entries
		// share id 0 with the title-matched items.
		if ( item.getGroupId() == 1 )
		{
			// Replays the chosen file and marks playback, so the next menu offers Stop GPS
			// Playback.
			String file = "/sdcard/gps_logs/" + item.getTitle();
			WrappedLocationManager.getSharedInstance().playBackLog(file);
			editor1.putBoolean( "PLAY_LOG_FILE", true );
		}
		else if (item.getGroupId() == 2 && item.getItemId() == 1)
		{
			// The title tells the two states apart: Record Log stores true, and Stop Recording Log
			// stores false.
			editor1.putBoolean( getString(R.string.PREF_KEY_RECORD_GPS), item.getTitle().equals("Record Log") ? true : false );
		}
		else if ( item.getGroupId() == 3 )
		{
			// Ends playback by switching the location source back to GPS.
			WrappedLocationManager.getSharedInstance().useGPSLocation();
			editor1.putBoolean( "PLAY_LOG_FILE", false );
		}
		else if(item.getGroupId() == 101)
		{
			// The item id is the mode itself, 0 to 3.
			editor1.putInt(getString(R.string.PREF_KEY_MAP_SHADED_RELIEF_MODE), item.getItemId());
		}
		else if(item.getGroupId() == 102)
		{
			EngineManager engineManager = EngineManager.getEngineManager();
			OnlineRasterMapsManager manager = engineManager.getEngine().getOnlineRasterMapsManager();

			if (item.getItemId() == 6)
			{//start to use OnlineRasterMaps
				manager.Enable();

			}else if (item.getItemId() == 7)
			{
				manager.Disable();
			}
		}
		else if ( item.getItemId() == 2 )
		{
			// launch Settings for registration
			Intent intent = new Intent(this, ORVTextItemsGroupListActivity.class);
	    	// Opens the settings screen with two fixed extras, whose meaning is up to
	    	// ORVTextItemsGroupListActivity.
	    	intent.putExtra(
					getString(R.string.ID_KEY_RESOURCE),
					0);
	    	intent.putExtra(
					"KEY",
					8);
			FlowHandler.startActivityOnClick(this, intent);
		}
		else if ( item.getItemId() == 3 )
		{
			// Synchronization item: nothing to do here
		}
		else if ( item.getItemId() == 5)
		{
			// Reads the current voice guidance setting, defaulting to the VN routing build flag,
			// and asks whether to flip it. On Yes, the engine is updated only if the preference
			// write succeeded, so the two stay in step.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final boolean spokenGuidance = prefs.getBoolean(getString(R.string.PREF_KEY_SPOKEN_GUIDANCE), getResources().getBoolean(R.bool.build_configuration_VNRouting));
			final String s = spokenGuidance ? "Turn off voice guidance" : "Turn on voice guidance";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(s);
            builder.setCancelable(true);
            builder.setTitle("Voice guidance");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	SharedPreferences.Editor editor = prefs.edit();
                        	editor.putBoolean(getString(R.string.PREF_KEY_SPOKEN_GUIDANCE), !spokenGuidance);
                            if(editor.commit())
                                EngineManager.getEngineManager().getEngine().getDynamicGuidance().setGuidanceSpeechEnabled(!spokenGuidance);
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialogAndroid = builder.create();
            alertDialogAndroid.show();
		}
		else if ( item.getItemId() == 4 )
		{	
			// Factory Reset button
			ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait...", "Factory Reset", true);
			// Steps run in order: stop and clear the active track, return to GPS location, then
			// reset and save cumulative trip data. Next comes logout if logged in, otherwise
			// deleting all stored trips; then update info is cleared and the default and last-GPS
			// preferences are wiped. Any exception ends the sequence with its message in a toast,
			// and the progress dialog is dismissed either way.
			try
			{
				EngineManager engineManager = EngineManager.getEngineManager();
				engineManager.getActiveTrack().stop();
				TrackDataProvider.ClearActiveTrack();
				WrappedLocationManager.getSharedInstance().useGPSLocation();
				TripComputerManager tripComputerManager = engineManager.getEngine().getTripComputerManager();
				tripComputerManager.resetCumulativeTripData();
				tripComputerManager.resetCumulativeTripData();
				tripComputerManager.saveCumulativeTripcomputer();
				
				if(engineManager.getEngine().IsLoggedIn())
				{
					engineManager.getEngine().logoutUser();
				}
				else
				{
					TripDataProvider mTripDataProvider = new TripDataProvider();
					if( mTripDataProvider != null)
					{
						if( !mTripDataProvider.QueryObjects("search(trips), sort_by(date)") )
						{
							Log.d(TAG, "Search trip objects query is failed.");
						}
						else if ( !mTripDataProvider.DeleteAll() )
						{
							Log.d(TAG, "Impossible to delete all objects.");
						}
					}
				}
				
				UpdateInfoSaver uis = new UpdateInfoSaver(this);
				if ( uis != null )
				{
					uis.clearUpdateInfo();
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Clearing default preferences also clears the developer mode flag and every
				// setting the developer menu wrote there.
				clearSharedPreferences(prefs);
				
				prefs = getSharedPreferences("com.melvera.ORV.Settings.LastGPS",	Context.MODE_PRIVATE);
				clearSharedPreferences(prefs);
				Toast.makeText(this, "Factory reset OK", Toast.LENGTH_SHORT).show();

			}
			catch (Exception e)
			{
				Toast.makeText(this, "Factory reset Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			finally
			{
				progressDialog.dismiss();
			}
		}
		else if ( item.getTitle() == "TURN ON MJPEG STREAM" )
		{
			MobileWebCamHttpService.start(this);
		}
		else if ( item.getTitle() == "TURN OFF MJPEG STREAM" )
		{
			MobileWebCamHttpService.stop(this);
		}
		else if ( item.getTitle() == "Turn Off VN" )
		{
				editor1.putBoolean( VN_SETTING, false );
		}
		else if ( item.getTitle() == "Turn On VN" )
		{
				editor1.putBoolean( VN_SETTING, true );	
		}
		else if ( item.getTitle().equals("Use NMEA") )
		{
			// NMEA_OVER_BINARY records the choice made through the Use NMEA and Use Binary labels.
			editor1.putBoolean("NMEA_OVER_BINARY", true);
		}
		else if ( item.getTitle().equals("Use Binary") )
		{
			editor1.putBoolean("NMEA_OVER_BINARY", false);
		}
		else if ( item.getTitle().equals("Turn Off Fake Purchase") )
		{
			getMainApp().getStoreInstance().useFakePurchaseFlow(false);
		}
		else if ( item.getTitle().equals("Turn On Fake Purchase") )
		{
			getMainApp().getStoreInstance().useFakePurchaseFlow(true);
		}
		else if ( item.getTitle().equals("load Tracks to ExternalDB") )
		{
			// Prepares multitrail navigation with the application's engine and asks it to change
			// the routing mode.
			boolean ChangeRoutingMode = true;
			MultitrailNavigation.prepare( ((MainApplication)getApplication()).getEngine(), ChangeRoutingMode );
		}
		else if( item.getItemId() == 8)
		{
			editor1.putBoolean(
					getString(R.string.PREF_KEY_MAP_DRAW_GPS_MM_POINTS),
					true);
		}
		else if( item.getItemId() == 9)
		{
			editor1.putBoolean(
					getString(R.string.PREF_KEY_MAP_DRAW_GPS_MM_POINTS),
					false);
		}
		else if(item.getItemId() == 10)
		{
			editor1.putBoolean(
					getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS),
					true);
		}
		else if(item.getItemId() == 11)
		{
			editor1.putBoolean(
					getString(R.string.PREF_KEY_RECORD_MM_GPS_POINTS),
					false);
		}
		// apply writes asynchronously; the item is then handed to super, and its result is
		// returned.
		editor1.apply();
		return super.onContextItemSelected(item);
	}

	public void goToFirstActivity()
	{
		Intent inte = new Intent(this, MainORVActivity.class);
		// CLEAR_TOP finishes every activity above an existing MainORVActivity in the task instead
		// of stacking a new copy on top.
		inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		FlowHandler.startActivityOnClick(this, inte);
	}

	public boolean checkInternetConnection()
	{
		return UIUtils.checkNetworkConnection(this);
	}
	
	public void showWarningDialog(int nStringId)
	{
		// Shows a SimpleDialog with the common warning title and the given message id, with no
		// fragment tag.
		SimpleDialog dialog = SimpleDialog.newInstance(R.string.ID_COMMON_WARNING, nStringId);
		dialog.show(getFragmentManager(), null);
	}

	public void showProgressSpinner(boolean bShow)
	{
		// The spinner lives in a ViewStub. If setting its visibility fails, the stub is inflated
		// (it exists only until its first inflation, hence the null check) and the visibility is
		// set again.
		if ( !UIUtils.setViewVisibility(getWindow().getDecorView(), R.id.main_layout_progress_spinner, bShow ? View.VISIBLE : View.GONE) )
		{
			ViewStub stub = (ViewStub)findViewById(R.id.main_layout_progress_spinner_stub);
			if (stub != null)
			{
				stub.inflate();
			}
			UIUtils.setViewVisibility(getWindow().getDecorView(), R.id.main_layout_progress_spinner, bShow ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True only when the active track has more than nPoints points; for example, nPoints 10 needs
	 * at least 11.
	 */
	public boolean hasActiveTrackByPoints(int nPoints)
	{
		Track activeTrack = new Track();
		TrackDataProvider.GetActiveTrack(activeTrack);
		return (activeTrack.GetPointsCount() > nPoints);
	}

	/**
	 * Does nothing unless the active track has more than nPoints points. Otherwise it stops and
	 * clears the track and saves the cumulative totals before resetting the current trip, so they
	 * are kept. It then deletes the active trip record when its id is non-zero.
	 */
	public void discardTrailByPoints(int nPoints)
	{
		TripComputerManager cm = EngineManager.getEngineManager().getEngine().getTripComputerManager();
		if ( hasActiveTrackByPoints(nPoints) )
		{
			EngineManager.getEngineManager().getActiveTrack().stop();
			TrackDataProvider.ClearActiveTrack();
			cm.saveCumulativeTripcomputer();
			cm.resetCurrentTripData();
			TripDataProvider tdp = new TripDataProvider();
			int tid = TripDataProvider.GetActiveTripId();
			if ( tid != 0 )
			{
				TripDataProvider.StopActiveTrip();
				Trip trip = new Trip();
				TripDataProvider.GetObjectById(tid, trip);			
				tdp.DeleteObject(trip);
			}
		};
	}
	
	/**
	 * Commits synchronously; returns false for null prefs or a failed write.
	 */
	protected boolean clearSharedPreferences(final SharedPreferences prefs)
	{
		boolean bRes = false;
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			bRes = editor.commit();
		}
		return bRes;
	}

	@SuppressWarnings("deprecation")
	public boolean isOrientationLandscape()
	{
		return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
	}

	public void setAllUIElementsLock(final boolean bIsLocked)
	{
		try {
			// The flag is stored before the views are walked, so it is saved even if locking
			// throws; such exceptions are ignored.
			mIsAllUIElementsLocked = bIsLocked;
			setUIElementsLock(getRootView(), bIsLocked);
		} catch (Exception e) {
		}
	}

	/**
	 * Only direct children of vg change, not deeper descendants. A locked child gets a listener
	 * that consumes every touch event and calls performClick on ACTION_UP, so its own press,
	 * long-press and scroll handling is bypassed while its click listener still runs. Unlocking
	 * removes any touch listener, including ones set elsewhere.
	 */
	public void setUIElementsLock(final ViewGroup vg, final boolean bIsLocked)
	{
		try {
			if (vg != null)
			{
				for (int i = 0; i < vg.getChildCount(); i++)
				{
					if(bIsLocked)
					{

						vg.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View view, MotionEvent event) {

								int actionMask = event.getAction();
								if (MotionEvent.ACTION_UP == actionMask)
								{
									view.performClick();
								}
								return true;
							}
						});
					}
					else
					{
						vg.getChildAt(i).setOnTouchListener(null);
					}

				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Optionally removes the current bottom bar, then adds the first-page layout in the given
	 * color; Next rebuilds the bar as the second page with the same arguments. The page number
	 * becomes 0 only when both the Next button and the message view are found.
	 */
	protected void addTwoPagesDialogBar(
			final int color,
			final String nextButton,
			final String firstPageMessage,
			final String prevButton,
			final String secondPageMessage,
			final boolean isBottomBarShouldBeRemoved )
	{
		BarManager barManager = getBarManager();
		if( barManager != null )
		{
			if ( isBottomBarShouldBeRemoved )
			{
				barManager.removeBottomBar();
			}
			barManager.addBottomBar( R.layout.view_controlbar_bottom_first_page_message );
			ControlBar bar = getBarManager().getBottomBar();
			if( bar != null )
			{
				bar.setBackgroundColor( color );
				Button btn = (Button)bar.findViewById( R.id.btnNext );
				if ( btn != null )
				{	
					btn.setText( nextButton );
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addSecondPageOfTwoPagesDialogBar(color, nextButton, firstPageMessage, prevButton, secondPageMessage, true);
						}
						});
					TextView tv = (TextView)bar.findViewById( R.id.txtMessage );
					if ( tv != null )
					{
						tv.setText(firstPageMessage);
						mMultiPageDialogBarPageNumber = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Second page: Prev rebuilds the first page, while OK removes the bar, pops the previous
	 * bottom bar back and clears the page number. The page number becomes
	 * MAX_MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER only when Prev, the message view and OK are all found.
	 */
	protected void addSecondPageOfTwoPagesDialogBar(
			final int color,
			final String nextButton,
			final String firstPageMessage,
			final String prevButton,
			final String secondPageMessage,
			final boolean isBottomBarShouldBeRemoved )	
	{
		final BarManager barManager = getBarManager();
		if( barManager != null )
		{
			if ( isBottomBarShouldBeRemoved )
			{
				barManager.removeBottomBar();
			}
			barManager.addBottomBar( R.layout.view_controlbar_bottom_last_page_message );
			ControlBar bar = getBarManager().getBottomBar();
			if( bar != null )
			{
				bar.setBackgroundColor( color );
				Button btn = (Button)bar.findViewById( R.id.btnPrev );
				if ( btn != null )
				{	
					btn.setText( prevButton );
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addTwoPagesDialogBar(color, nextButton, firstPageMessage, prevButton, secondPageMessage, true);
						}
						});
					TextView tv = (TextView)bar.findViewById( R.id.txtMessage );
					if ( tv != null )
					{
						tv.setText(secondPageMessage);
						btn = (Button)bar.findViewById( R.id.btnOK );
						if ( btn != null )
						{
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									barManager.removeBottomBar();
									barManager.popBottomBar();
									mMultiPageDialogBarPageNumber = MAX_MULTI_PAGE_DIALOG_BAR_PAGE_INVALID_NUMBER;
								}
								});
							mMultiPageDialogBarPageNumber = MAX_MULTI_PAGE_DIALOG_BAR_PAGE_NUMBER;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Toggles developer mode only when str matches exactly, commits synchronously and shows a
	 * toast naming the new state; null or any other string changes nothing.
	 */
	public void tryToEnableDeveloperMode(String str)
	{
		if(str != null && str.equals(DEVELOPER_MODE_MAGIC_WORD))
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if(settings.getBoolean(DEVELOPER_MODE_MAGIC_SETTING_KEY,  false))
			{
				settings.edit().putBoolean(DEVELOPER_MODE_MAGIC_SETTING_KEY, false).commit();
				Toast.makeText(this, getString(R.string.ID_DEVELOPER_MODE) + getString(R.string.ID_ENTRIES_ALLOWED_NETWORKS_DISABLED), Toast.LENGTH_LONG).show();
			}
			else
			{
				settings.edit().putBoolean(DEVELOPER_MODE_MAGIC_SETTING_KEY, true).commit();
				Toast.makeText(this, getResources().getString(R.string.ID_DEVELOPER_MODE), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Read fresh from default preferences on each call, so a toggle takes effect the next time the
	 * context menu opens.
	 */
	protected boolean isDeveloperMode()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDeveloperMode = settings.getBoolean(DEVELOPER_MODE_MAGIC_SETTING_KEY,  false) ;
		return isDeveloperMode;
	}

	/**
	 * Receiver for SyncService status broadcasts. It reacts only to TIME_TO_SYNC and passes the
	 * STATUS string id, 0 when absent, to doOnTimeToSync; other status types are ignored. Started
	 * in onSyncServiceBind and stopped in onStop.
	 */
	public abstract static class SyncTimeReceiver extends AchivementsReceiver
	{
    	public SyncTimeReceiver()
    	{
    		super(null, null);
    	}
    	@Override
    	protected void doOnReceive(Context context, Intent intent)
    	{
    		SyncService.StatysType statusType = (SyncService.StatysType)intent.getSerializableExtra(
                    "com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TYPE");
    		if(statusType == SyncService.StatysType.TIME_TO_SYNC)
    		{
    			int stringId = intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS", 0);
    			doOnTimeToSync(stringId);
			}
    	}

    	protected abstract void doOnTimeToSync(int stringID);
    }

}
