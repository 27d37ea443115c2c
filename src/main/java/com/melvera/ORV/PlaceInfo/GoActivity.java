/*
 * Shows one selected place with its type icon, title, address and the current route distance and
 * arrival time, then starts navigation to it once the user is cleared to do so. The place is
 * restored through an object saver or, failing that, fetched by a long id from the launching
 * Intent, and this activity owns and releases it. Pressing Go runs a check chain of debug flag,
 * registration and licence that either activates the route at once or shows a registration or
 * purchase dialog. Their results come back through onActivityResult. After a successful
 * registration the flow is resumed in onResume.
 */
package com.melvera.ORV.PlaceInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.RegistrationDialog;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.SplitMap.RoutingSplitMapActivity;
import com.melvera.ORV.Subscriptions.ProductListActivity;
import com.melvera.ORV.Util.ViewCycler;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.LinkedList;
import java.util.List;

public final class GoActivity extends RoutingSplitMapActivity {

	/**
	 * The extra holds a long id for the reference-countable drop, not the Location itself.
	 */
	public static final String INTENT_EXTRA_LOCATION = "com.melvera.ORV.PlaceInfo.GoActivity";

	/**
	 * Request codes let onActivityResult tell the purchase screen apart from the registration
	 * dialog.
	 */
	private static final int REQUEST_CODE_BUY_PRODUCT = 1;
	private static final int REQUEST_CODE_REGISTRATION = 2;

	/**
	 * Owned by this activity. It is set through addContentTemplateType and released in onDestroy.
	 */
	private Location mLocation;

	private StoreInstance mStoreInstance;

	/**
	 * Set when registration returns RESULT_OK and consumed once in onResume. Android delivers
	 * onActivityResult before onResume, so the flow starts only after the activity is resumed.
	 */
	private boolean mStartNavigationFlow;

	public GoActivity() {
		// Starts with the car routing option. The second argument is the noActive form of that
		// same car option.
		super(RouteCalcHandler.RouteOptType.car(), RouteCalcHandler.RouteOptType.noActive(RouteCalcHandler.RouteOptType.car()));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// When no saved object exists, the fallback looks up the id from the Intent, using 0 if
		// the extra is missing. Whichever object is determined is passed through
		// addContentTemplateType before it is stored.
		addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {

			public Location provideFallbackObject() {
				final long id = getIntent().getLongExtra(INTENT_EXTRA_LOCATION, 0);
				return (Location) getMainApp().getReferenceCountableDrop().retrieve(id);
			}

			public void onObjectDetermined(final Location object) {
				mLocation = getMainApp().addContentTemplateType(object);
			}
		});
		setContentViewId(R.layout.activity_go);
		super.onCreate(savedInstanceState);

		// While the view cycler runs, the store is never fetched and onEngineReady skips all
		// setup.
		if (isViewCyclerRunning()) {
			ViewCycler.setActivity(this);
		} else {
			mStoreInstance = getMainApp().getStoreInstance();
		}
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		if (!isViewCyclerRunning()) {
			// Without a place there is nothing to show or route to. The return stops every later
			// mLocation dereference.
			if (mLocation == null) {
				Toast.makeText(this, R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			((ImageView) findViewById(R.id.goPlaceType)).setImageResource(getMainApp().getResourceProvider().getIcon(mLocation.getPOITypeIDs(), DataStore.getDefaultSearchResultType(mLocation)));
			final TextView ptv = (TextView) findViewById(R.id.goPlaceName);
			// Areas, streets, intersections and house numbers get a generic label because their
			// name alone is not descriptive. Every other result type, such as a point of interest,
			// shows the location's own name.
			switch (DataStore.getDefaultSearchResultType(mLocation)) {
			case SEARCH_RESULT_AREA:
				ptv.setText(R.string.ID_PLACEINFO_CITY_CENTER);
				break;
			case SEARCH_RESULT_STREET:
				ptv.setText(R.string.ID_PLACEINFO_STREET);
				break;
			case SEARCH_RESULT_INTERSECTION:
				ptv.setText(R.string.ID_PLACEINFO_INTERSECTION);
				break;
			case SEARCH_RESULT_HOUSE_NUMBER:
			case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
				ptv.setText(R.string.ID_PLACEINFO_ADDRESS);
				break;
			default:
				ptv.setText(mLocation.getName());
				break;
			}

			populateAddress();

			// The single destination is wrapped in a SmartList, which is released in finally even
			// if restarting the routes throws.
			final SmartList<Location> trips = new SmartList<Location>();
			try {
				trips.add(mLocation);

				getRouteCalcHandler().restartRoutesIfRequired(trips, PreferenceManager.getDefaultSharedPreferences(this));
			} finally {
				trips.release();
			}

			// Called once directly so the distance and time bar is filled before any later route
			// update arrives.
			onRouteCalculationUpdated();

			final ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
			topControlBar.setTitle(getString(R.string.ID_GO_TITLE));
			topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener() {

				public void onClick(final View v) {
					close();
				}
			});

			final View navigationModeButton = findViewById(R.id.goNavigationModeButton);
			// The label is set before the listener exists, so it matches the mode restored by the
			// base class.
			updateNavigationModeButtonValue();
			navigationModeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					toggleNavigationMode();
				}
			});
		}
	}

	private void close() {
		finish();
	}

	/**
	 * Flips the pedestrian flag and then relabels the button, so driving becomes walking and
	 * walking becomes driving.
	 */
	private void toggleNavigationMode() {
		setPedestrianMode(!isPedestrianMode());
		updateNavigationModeButtonValue();
	}

	private void updateNavigationModeButtonValue() {
		final TextView navigationModeButtonValue = (TextView) findViewById(R.id.goNavigationModeButtonValue);
		if (!isPedestrianMode()) {
			navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_DRIVING);
		} else {
			navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_WALKING);
		}
	}

	private void populateAddress() {
		final TextView address = (TextView) findViewById(R.id.goAddress);
		// The layout may lack the address view. The FormattedAddress is released even if setting
		// the text throws.
		if (address != null) {
			final FormattedAddress fa = mLocation.getFormattedAddressNoName(false);
			try {
				address.setText(fa.joinAllFields());
			} finally {
				fa.release();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mStartNavigationFlow) {
			// Cleared before the call so a later resume does not start the flow a second time.
			mStartNavigationFlow = false;
			startNavigationFlow();
		}
	}

	@Override
	protected void onPause() {
		// A pending start that has not run by the time of a pause is dropped.
		mStartNavigationFlow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the place obtained in onCreate and nulls it so it is not used or released
		// again.
		if (mLocation != null) {
			mLocation.release();
			mLocation = null;
		}
		super.onDestroy();
	}

	@Override
	public void onGoClicked() {
		if (FlowHandler.canStartActivity()) {
			startNavigationFlow();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the two local request codes are handled here. Anything else goes to the base class.
		switch (requestCode) {
		case REQUEST_CODE_BUY_PRODUCT:
			if (resultCode == Activity.RESULT_OK) {
				startNavigationFlow();
			}
			break;
		case REQUEST_CODE_REGISTRATION:
			if (resultCode == Activity.RESULT_OK) {
				mStartNavigationFlow = true;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void startNavigationFlow() {
		// The checks run in order. A developer build with the freeNavigation debug flag activates
		// immediately. A registered and licensed user also activates. A registered but unlicensed
		// user sees the activation dialog. An unregistered user sees the registration dialog,
		// whose result arrives as REQUEST_CODE_REGISTRATION.
		if (((new BundleVersionChecker(this)).isDeveloperBuild()) && EngineServiceParameters.getInstance().
				isAppDebugFlagSet("freeNavigation")) {
			activateRoute();
		} else if (mStoreInstance.isRegistered()) {
			if (mStoreInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST)) {
				activateRoute();
			} else {
				final DialogFragment newFragment = new NavigationActivationDialog();
				newFragment.show(getFragmentManager(), null);
			}
		} else {
			final DialogFragment newFragment = RegistrationDialog.newInstance(REQUEST_CODE_REGISTRATION);
			newFragment.show(getFragmentManager(), null);
		}
	}

	private void createSharedRouteIfEnabled() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Sharing is off unless the preference was stored as true.
		final boolean createSharedRoute = prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE), false);
		if (createSharedRoute) {
			final RouteUserPreferences.Preset routePreset = RouteCalcHandler.getPreset(getRouteCalcHandler().getCurrentOpt());
			// Without a preset for the current option, fall back to the car fastest preset
			final RouteUserPreferences.Preset finalRoutePreset = (routePreset == null) ? RouteUserPreferences.Preset.PRESET_CAR_FASTEST : routePreset;
			final List<Location> destinations = new LinkedList<Location>();
			destinations.add(mLocation);

			// The shared route has exactly one destination, the current place, and uses the
			// resolved preset. It is released in finally once it has been handed to the route
			// manager.
			final PersistentSharedRoute route = DistributedRouteUtils.createPersistentSharedRouteFromLocations(destinations, finalRoutePreset);
			try {
				getMainApp().getDistributedRouteManager().startNewRoute(route);
			} finally {
				if (route != null) {
					route.release();
				}
			}
		}
	}
	
	/**
	 * Static and public, as DialogFragment needs, so the framework can recreate it without a
	 * GoActivity reference.
	 */
	public static class NavigationActivationDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_TITLE).
			setMessage(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_MESSAGE).
			setPositiveButton(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_BUTTON_BUY, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {

					final Intent i = new Intent(getActivity(), ProductListActivity.class);
					i.putExtra("com.melvera.ORV.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
					i.putExtra("com.melvera.ORV.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
					i.putExtra("com.melvera.ORV.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
					// The request is started from the host activity, so the purchase result
					// reaches GoActivity.onActivityResult as REQUEST_CODE_BUY_PRODUCT, where
					// RESULT_OK restarts the navigation flow.
					getActivity().startActivityForResult(i, REQUEST_CODE_BUY_PRODUCT);
				}
			}).
			setNegativeButton(R.string.ID_COMMON_CONTINUE_BUTTON, new DialogInterface.OnClickListener() {

				// Continue activates the route without buying. The cast means this dialog works
				// only when hosted by GoActivity.
				public void onClick(final DialogInterface dialog, final int id) {
					((GoActivity) getActivity()).activateRoute();
				}
			});

			return builder.create();
		}
	}

	/**
	 * Rendering is paused first. The route is then activated for the current option and optionally
	 * shared, and the place is saved under "RecentlySelected" with its first "provider" value.
	 * Finally RESULT_OK is set before finishing so the caller learns navigation was started.
	 */
	private void activateRoute() {
		getViewportView().pauseRendering();
		getRouteCalcHandler().choosePresetAndActivate(getRouteCalcHandler().getCurrentOpt());
		createSharedRouteIfEnabled();
		getMainApp().savePlace("RecentlySelected", mLocation, DataStore.getDefaultSearchResultType(mLocation), mLocation.valueForKeyAtIndex("provider", 0), null);
		setResult(Activity.RESULT_OK);
		finishToNavigationActivity();
	}

	private void finishToNavigationActivity() {
		finish();
	}

	@Override
	protected void onRouteCalculationUpdated() {
		super.onRouteCalculationUpdated();

		final TextView etaDistanceView = ((TextView) findViewById(R.id.goEtaBarDistance));
		final TextView etaTimeView = ((TextView) findViewById(R.id.goEtaBarTime));

		final RouteCalcHandler rch = getRouteCalcHandler();

		// A missing handler, or a negative distance or ETA, blanks both fields instead of showing
		// stale or meaningless values.
		if (rch == null) {
			etaDistanceView.setText(null);
			etaTimeView.setText(null);
		} else {
			final long distance = rch.getCurrentDistance();
			final long etaTime = rch.getCurrentETA();

			if (distance < 0 || etaTime < 0) {
				etaDistanceView.setText(null);
				etaTimeView.setText(null);
			} else {
				etaDistanceView.setText(UnitFormat.stringForDistance(distance));

				// An empty am/pm string shows the ETA value alone. Otherwise the lowercased marker
				// is appended, so "5:30" with "PM" becomes "5:30 pm".
				final String amPmString = TimeFormat.stringForAmPm(this, etaTime).toLowerCase();

				if (amPmString.isEmpty()) {
					etaTimeView.setText(TimeFormat.stringForETAValue(this, etaTime));
				} else {
					etaTimeView.setText(TimeFormat.stringForETAValue(this, etaTime) + " " + amPmString);
				}
			}
		}
	}
}
