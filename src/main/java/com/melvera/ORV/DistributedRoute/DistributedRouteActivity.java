/*
 * Shows one prompt about a shared route from any context by launching a dialog-only activity. A
 * static start method posts a StartDialogRunner to the main looper after 500 ms. The runner builds
 * an intent carrying a DialogToStart type and, for an incoming route, an ID from the application's
 * reference-countable store. The activity reads that intent in onCreate or onNewIntent and shows
 * the matching DialogFragment, kept in mDialog so it survives recreation. A dialog finishes the
 * activity on dismiss only while it is still mDialog, and its buttons act on the engine's active
 * guidance and the distributed route manager.
 */
package com.melvera.ORV.DistributedRoute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.GuidanceUtility;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * Shows distributed route dialogs (if needed from outside the application).
 */
public class DistributedRouteActivity extends BaseActivity {

	private static String LOG_TAG = DistributedRouteActivity.class.getSimpleName();

	private static final String KEY_PERSISTENT_DIALOG_INSTANCE = "DistributedRouteActivity.PersistentDialogInstance";
	private static final String KEY_PERSISTENT_SHARED_ROUTE_ID = "DistributedRouteActivity.PersistentSharedRouteId";
	public static final String KEY_TYPE_OF_DIALOG_TO_START = "DistributedRouteActivity.TypeOfDialogToStart";

	/**
	 * The dialog currently shown; startDialog requires it to be null before showing another.
	 */
	private DialogFragment mDialog;

	/**
	 * Start the dialog requested the user for an incoming shared route
	 * @param context the context to use to create the intent
	 * @param route the incoming route
	 */
	public static void startOnNewSharedRouteReceivedDialog(Context context, RouteDirector route) {
		StartDialogRunner onNewSharedRouteDialogStarter = new StartDialogRunner(context, route, DialogToStart.ON_NEW_ROUTE_DIALOG);
		// The route is retained by the runner's constructor, so it stays alive for the 500 ms
		// until run stores it.
		new Handler(context.getMainLooper()).postDelayed(onNewSharedRouteDialogStarter, 500);
	}

	/**
	 * Start the dialog informing the user that the navigation will restart
	 * @param context the context to use to create the intent
	 */
	public static void startOnResumeRouteNavigationDialog(Context context) {
		StartDialogRunner onNewSharedRouteDialogStarter = new StartDialogRunner(context, null, DialogToStart.ON_RESUME_DIALOG);
		new Handler(context.getMainLooper()).postDelayed(onNewSharedRouteDialogStarter, 500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the dialog itself, so only the reference is
		// looked up here instead of showing a second dialog.
		if (savedInstanceState == null) {
			startDialog();
		} else {
			mDialog = (DialogFragment) getFragmentManager().getFragment(savedInstanceState, KEY_PERSISTENT_DIALOG_INSTANCE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the created Dialog in order to restore on activity recreation
		getFragmentManager().putFragment(outState, KEY_PERSISTENT_DIALOG_INSTANCE, mDialog);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Launched when already running: close any active dialog and show the new one (if requested).
		if (mDialog != null) {
			// mDialog is cleared before dismiss so the old dialog's onDismiss sees it is no longer
			// current and does not finish the activity; it also meets startDialog's null
			// assertion.
			DialogFragment oldDialog = mDialog;
			mDialog = null;
			oldDialog.dismiss();
		}

		setIntent(intent);
		startDialog();
	}

	private void startDialog() {
		Assert.assertNull(mDialog);

		// The intent must carry a DialogToStart value here; the switch cannot run on a missing
		// one.
		DialogToStart typeOfDialogToStart = (DialogToStart) getIntent().getSerializableExtra(KEY_TYPE_OF_DIALOG_TO_START);

		switch (typeOfDialogToStart) {
		case ON_NEW_ROUTE_DIALOG: {
			// A missing ID defaults to -1, and any negative ID ends the activity without a dialog.
			long persistentSharedRouteId = getIntent().getLongExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, -1);
			if (persistentSharedRouteId < 0) {
				Logger.e(LOG_TAG, "No persistent shared route received to create the activity. Abort");
				finish();
				return;
			}

			mDialog = new NewRouteReceivedDialog();
			Bundle bundle = new Bundle();
			bundle.putLong(KEY_PERSISTENT_SHARED_ROUTE_ID, persistentSharedRouteId);
			// The ID travels as fragment arguments so NewRouteReceivedDialog can fetch the route
			// when it builds its dialog.
			mDialog.setArguments(bundle);
			mDialog.show(getFragmentManager(), null);
			break;
		}
		case ON_RESUME_DIALOG: {
			mDialog = new ResumeNavigationDialog();
			mDialog.show(getFragmentManager(), null);
			break;
		}
		}
	}

	private static ContextThemeWrapper getContextThemeWrapper(DialogFragment dialogFragment) {
		// The dialogs are built on the day theme layered over their hosting activity.
		return new ContextThemeWrapper(dialogFragment.getActivity(), R.style.Theme_Navman_Day);
	}

	private static RouteDirector createRouteDirector(Context context, List<Location> destinations, RouteUserPreferences.Preset preset) {
		MainApplication mainApplication = (MainApplication) context.getApplicationContext();
		Assert.assertNotNull(mainApplication);

		// A single preferences entry is built from the default shared preferences, with only its
		// preset replaced.
		RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
		RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
		newPrefs.mPreset = preset;
		prefs.add(newPrefs);

		// The caller owns the returned director and releases it after use, as
		// changeActiveRoutePreset does.
		return EngineManager.getEngineManager().getEngine().createRouteDirector(destinations, prefs, (short) 0, null);
	}

	private static void stopNavigation(Context context) {
		MainApplication mainApplication = (MainApplication) context.getApplicationContext();

		// stop navigation
		mainApplication.getEngine().getActiveGuidanceManager().setActive(null);
		mainApplication.getDistributedRouteManager().participate(false);
	}

	/**
	 * Carries the launch request from the static start methods to the main looper.
	 */
	private static class StartDialogRunner implements Runnable {
		private Context mContext;
		private RouteDirector mRoute;
		private DialogToStart mDialogType;

		StartDialogRunner(Context context, RouteDirector route, DialogToStart whatToStart) {
			mContext = context;
			mRoute = route;
			if (mRoute != null) {
				mRoute.retain();
			}
			mDialogType = whatToStart;
		}

		@Override
		public void run() {
			Intent intentForThisActivity = new Intent(mContext, DistributedRouteActivity.class);
			// NEW_TASK lets the activity start from a context that need not be an activity.
			intentForThisActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApplication mainApplication = (MainApplication) mContext.getApplicationContext();

			intentForThisActivity.putExtra(KEY_TYPE_OF_DIALOG_TO_START, mDialogType);

			if (mRoute != null) {
				// Only the long ID goes into the intent; after storing, the runner drops the
				// reference it took in its constructor.
				long ID = mainApplication.getReferenceCountableDrop().store(mRoute);
				intentForThisActivity.putExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, ID);
				mRoute.release();
			}

			mContext.startActivity(intentForThisActivity);
		}
	}

	public static class NewRouteReceivedDialog extends DialogFragment {
		private RouteDirector mRoute;
		/**
		 * -1 means the route has not yet been stored for saved state.
		 */
		private long mPersistentSharedRouteId = -1;

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			MainApplication mainApplication = (MainApplication) getActivity().getApplication();
			// The route is stored once per instance; onCreateDialog reads saved state before
			// arguments, so this id is used after recreation.
			if (mPersistentSharedRouteId < 0) {
				mPersistentSharedRouteId = mainApplication.getReferenceCountableDrop().store(mRoute);
			}
			savedInstanceState.putLong(KEY_PERSISTENT_SHARED_ROUTE_ID, mPersistentSharedRouteId);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restore previously stored arguments
			if (savedInstanceState == null) {
				// On first creation the state comes from the arguments set in startDialog.
				savedInstanceState = getArguments();
			}
			Assert.assertNotNull(savedInstanceState);

			long persistentSharedRouteId = savedInstanceState.getLong(KEY_PERSISTENT_SHARED_ROUTE_ID);
			Assert.assertFalse(persistentSharedRouteId < 0);

			final MainApplication mainApplication = (MainApplication) getActivity().getApplication();
			// The retrieved route is held until onDestroy releases it.
			mRoute = (RouteDirector) mainApplication.getReferenceCountableDrop().retrieve(persistentSharedRouteId);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
			builder.setMessage(R.string.ID_SHARED_ROUTE_NEW_ROUTE_MESSAGE_TEXT);
			// Ignore has no listener, so it only closes the dialog and, through onDismiss, the
			// activity.
			builder.setNegativeButton(R.string.ID_SHARED_ROUTE_NEW_ROUTE_IGNORE_BUTTON_TEXT, null);
			builder.setPositiveButton(R.string.ID_ACCEPT, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accept hands the route to DistributedRouteListener.processNewSharedRoute.
					DistributedRouteListener.processNewSharedRoute(mainApplication, mRoute);
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// A dialog replaced by onNewIntent is no longer mDialog, so its dismissal leaves the
			// activity open for the new dialog.
			if (getActivity() != null && ((DistributedRouteActivity) getActivity()).mDialog == this) {
				getActivity().finish();
			}
			super.onDismiss(dialog);
		}

		@Override
		public void onDestroy() {
			// Drops the reference taken by retrieve in onCreateDialog.
			if (mRoute != null) {
				mRoute.release();
				mRoute = null;
			}
			super.onDestroy();
		}
	}

	public static class CancelSharedRouteDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final MainApplication mainApplication = (MainApplication) getActivity().getApplication();

			AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
			builder.setMessage(R.string.ID_SHARED_ROUTE_CANCEL_TITLE);
			// Stop navigation only ends guidance and participation, while delete also completes
			// the shared route first.
			builder.setNegativeButton(R.string.ID_SHARED_ROUTE_CANCEL_STOP_NAVIGATION_BUTTON_TEXT, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopNavigation(mainApplication);
				}
			});
			builder.setPositiveButton(R.string.ID_SHARED_ROUTE_CANCEL_DELETE_SHARED_ROUTE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mainApplication.getDistributedRouteManager().completeRoute();
					stopNavigation(mainApplication);
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Unlike the other dialogs, this one finishes the activity without checking mDialog.
			if (getActivity() != null) {
				getActivity().finish();
			}
			super.onDismiss(dialog);
		}
	}

	public static class ResumeNavigationDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final MainApplication mainApplication = (MainApplication) getActivity().getApplication();

			AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
			builder.setMessage(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_MESSAGE_TEXT);
			// Walk resumes guidance when the active route is already pedestrian; otherwise it
			// rebuilds the route with the pedestrian preset.
			builder.setNegativeButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_WALK_BUTTON_TEXT, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Engine engine = EngineManager.getEngineManager().getEngine();
					ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

					RouteDirector routeDirector = activeGuidanceManager.getActive();
					if (routeDirector != null) {
						try {
							if (routeDirector.isInPedestrianMode()) {
								activeGuidanceManager.resume();
							} else {
								changeActiveRoutePreset(mainApplication, routeDirector, RouteUserPreferences.Preset.PRESET_PEDESTRIAN);
							}
						} finally {
							// The director from getActive is released in every branch, including
							// when a call throws.
							routeDirector.release();
						}
					} else {
						Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
					}

				}
			});
			// Drive resumes a non-pedestrian route as is; a pedestrian route is rebuilt with the
			// preset from the saved preferences.
			builder.setPositiveButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_DRIVE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Engine engine = EngineManager.getEngineManager().getEngine();
					ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

					RouteDirector routeDirector = activeGuidanceManager.getActive();
					if (routeDirector != null) {
						try {
							if (!routeDirector.isInPedestrianMode()) {
								activeGuidanceManager.resume();
							} else {
								// restore the current preset
								SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mainApplication);
								RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(sharedPrefs, mainApplication);
								changeActiveRoutePreset(mainApplication, routeDirector, newPrefs.mPreset);
							}
						} finally {
							routeDirector.release();
						}
					} else {
						Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
					}
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			((MainApplication) getActivity().getApplication()).getDistributedRouteManager().participate(false);

			super.onCancel(dialog);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Finishes the activity only while this dialog is still the current one.
			if (getActivity() != null && ((DistributedRouteActivity) getActivity()).mDialog == this) {
				getActivity().finish();
			}
			super.onDismiss(dialog);
		}

		/**
		 * Rebuilds the route to the same destinations with another preset and makes it the active
		 * guidance.
		 */
		private void changeActiveRoutePreset(Context context, RouteDirector routeDirector, RouteUserPreferences.Preset preset) {
			Engine engine = EngineManager.getEngineManager().getEngine();
			RouteDirector newRoute = null;
			List<Location> destinations = null;

			// create a new route based on the source one and start navigation on it
			try {
				destinations = routeDirector.getDestinations(true, Routing.CalcType.CALC_TYPE_REGISTERED);
				newRoute = createRouteDirector(context, destinations, preset);
				engine.getActiveGuidanceManager().setActive(newRoute);
			} finally {
				// The new route and every destination are released even if creating or activating
				// the route fails.
				if (newRoute != null) {
					newRoute.release();
				}

				if (destinations != null) {
					for (Location loc : destinations) {
						loc.release();
					}
				}
			}
		}
	}

	/**
	 * Sent as a serializable intent extra to tell startDialog which dialog to show.
	 */
	public enum DialogToStart {
		ON_RESUME_DIALOG,
		ON_NEW_ROUTE_DIALOG,
	}
}
