/*
 * Turns route controller and guidance callbacks into local broadcasts, and gives the app static
 * helpers to read those broadcasts and to send commands to NavigatorService. Each route event
 * builds an intent with the shared route-state action and a numeric state code. It then adds the
 * route, the destination with its index, or both as ReferenceParcelable extras, plus a reached
 * flag for some events. Receivers register through registerReceiver with one action and unpack
 * extras with the static getters, which return null, -1 or false when an extra is missing.
 * Commands go the other way, as service intents carrying only an action, or a route or route id
 * plus a reversed flag.
 */
package com.melvera.ORV.NavigationService.Routing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.melvera.ORV.NavigationService.Routing.Maneuvers.IManeuver;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteController;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteControllerListener;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Outdoor.GeoPos;

public class GuidanceAndAlarmNotifier implements IRouteControllerListener,
		GuidanceHandler.IGuidanceHandlerListener {

	/**
	 * Broadcasts stay inside this app's process through LocalBroadcastManager.
	 */
	private final LocalBroadcastManager mBroadcast;

	public GuidanceAndAlarmNotifier(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");
		this.mBroadcast = LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void onDestinationSelected(IRouteController controller,
			RouteControllerData data, boolean isReached) {
		Intent intent = getRouteStateIntent(5);
		add(intent, data.destination, data.destinationIndex);
		addReachedState(intent, data.isReached);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onExternalNavigationNeeded(IRouteController controller,
			IDestination destTo, GeoPos pos) {
		Intent intent = getRouteStateIntent(9);
		// Sends index 0 because only the destination is passed in.
		add(intent, destTo, 0);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onReachedDestination(IRouteController controller,
			RouteControllerData data) {
		Intent intent = getRouteStateIntent(7);
		add(intent, data.destination, data.destinationIndex);
		// The route comes from the controller, not from data, for this event and the next two.
		add(intent, controller.getRoute());
		addReachedState(intent, data.isReached);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onArrivedToDestination(IRouteController controller,
			RouteControllerData data) {
		Intent intent = getRouteStateIntent(8);
		add(intent, data.destination, data.destinationIndex);
		add(intent, controller.getRoute());
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onRoutingToDestinationStarted(IRouteController controller,
			RouteControllerData data) {
		Intent intent = getRouteStateIntent(6);
		add(intent, data.destination, data.destinationIndex);
		add(intent, controller.getRoute());
		addReachedState(intent, data.isReached);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onRoutingError(IRouteController controller, RouteControllerData data) {
		Intent intent = getRouteStateIntent(4);
		add(intent, data.destination, data.destinationIndex);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onRouteStarted(IRouteController controller, RouteControllerData data) {
		Intent intent = getRouteStateIntent(1);
		add(intent, data.route);
		addReachedState(intent, data.isReached);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onRouteStartArrived(IRouteController controller, RouteControllerData data) {
		Intent intent = getRouteStateIntent(2);
		add(intent, data.route);
		// The index is fixed at 0 for this event.
		add(intent, data.destination, 0);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public void onRouteFinished(IRouteController controller, RouteControllerData data) {
		Intent intent = getRouteStateIntent(3);
		add(intent, data.route);
		mBroadcast.sendBroadcast(intent);
	}
	
	@Override
	public void onRouteCanceled(IRouteController controller, RouteControllerData data) {
		Intent intent = getRouteStateIntent(10);
		add(intent, data.route);
		mBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * Route leave, return and closeness events take the route as an argument instead of
	 * RouteControllerData.
	 */
	public void onRouteLeave(IRouteController controller, IRoute route) {
		Intent intent = getRouteStateIntent(11);
		add(intent, route);
		mBroadcast.sendBroadcast(intent);
	}
	
	public void onRouteReturn(IRouteController controller, IRoute route) {
		Intent intent = getRouteStateIntent(12);
		add(intent, route);
		mBroadcast.sendBroadcast(intent);
	}
	
	public void onRouteCloseToDestination(IRouteController controller, 
			IRoute route, IDestination destination, int destinationIndex) {
		Intent intent = getRouteStateIntent(13);
		add(intent, route);
		add(intent, destination, destinationIndex);
		mBroadcast.sendBroadcast(intent);
	}

	@Override
	public Context onContextNeeded() {
		// Returns no context; the notifier uses the constructor's context only to get the
		// broadcast manager.
		return null;
	}

	@Override
	public void onGuidanceStateChanged(State state) {
		// Sends the state as its enum ordinal under the route-to action, so a receiver has to map
		// it back with State.values() in the same enum order.
		mBroadcast.sendBroadcast(new Intent(
				"GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_TO")
				.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_GUIDANCE_STATE",
						state.ordinal()));
	}

	@Override
	public void onGuidanceManeuverChanged(IManeuver currentManeuver,
			IManeuver nextManeuver) {
		// Both maneuvers travel as ReferenceParcelable references and are read back with
		// getManeuver and getNextManeuver.
		ReferenceParcelable current = new ReferenceParcelable(currentManeuver);
		ReferenceParcelable next = new ReferenceParcelable(nextManeuver);
		mBroadcast.sendBroadcast(new Intent(
				"GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_MANEUVER")
				.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER", current)
				.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER_NEXT",
						next));
	}

	@Override
	public void onGuidanceRouteChanged() {

	}

	@Override
	public void onGuidanceOSMSegmentEnter(boolean enter) {
		// Read back with getIsOSMEnter, which gives false when the extra is absent.
		mBroadcast.sendBroadcast(new Intent("GuidanceAndAlarmHandler.INTENT_ACTION_GUIDANCE_OSM_ENTER")
		.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_OSM_ENTER", enter));
	}

	/**
	 * State codes sent by the callbacks: 1 route started, 2 start arrived, 3 finished, 4 routing
	 * error, 5 destination selected, 6 routing to destination started, 7 reached, 8 arrived, 9
	 * external navigation needed, 10 canceled, 11 left route, 12 returned, 13 close to
	 * destination. Receivers compare against these numbers.
	 */
	public Intent getRouteStateIntent(int routeState) {
		Intent intent = new Intent(
				"GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE");
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE",
				routeState);
		return intent;
	}

	/**
	 * Builds the same action and key as getRouteStateIntent.
	 */
	public Intent getGuidanceStateIntent(int routeState) {
		Intent intent = new Intent(
				"GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_STATE");
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_STATE",
				routeState);
		return intent;
	}

	/**
	 * Replaces any route already in the intent, since extras are keyed by name.
	 */
	public Intent add(Intent intent, IRoute object) {
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE",
				new ReferenceParcelable(object));
		return intent;
	}

	public Intent addReachedState(Intent intent, boolean isReached) {
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST_REACHED",
				isReached);
		return intent;
	}

	/**
	 * A destination and its index always travel together under two keys.
	 */
	public Intent add(Intent intent, IDestination object, int index) {
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST",
				new ReferenceParcelable(object));
		intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_INDEX", index);
		return intent;
	}

	/**
	 * Returns null when the extra is absent or is some other Parcelable type.
	 */
	private static Object getReferenceFromIntent(Intent intent,
			String extraKey) {
		Parcelable p = intent.getParcelableExtra(extraKey);
		if (p != null && p instanceof ReferenceParcelable) {
			try {
				return ((ReferenceParcelable) p).get();
			} catch (ClassCastException cce) {
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T safeCastTo(Object obj) {
		T t = null;
		if (obj != null)
			t = (T) obj;
		return t;
	}

	public static IRoute getRoute(Intent intent) {
		IRoute route = safeCastTo(getReferenceFromIntent(intent,
				"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE"));
		return route;
	}

	public static IDestination getDestination(Intent intent) {
		IDestination dest = safeCastTo(getReferenceFromIntent(intent,
				"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST"));
		return dest;
	}

	public static IManeuver getManeuver(Intent intent) {
		IManeuver maneuver = safeCastTo(getReferenceFromIntent(intent,
				"GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER"));
		return maneuver;
	}

	public static IManeuver getNextManeuver(Intent intent) {
		IManeuver maneuver = safeCastTo(getReferenceFromIntent(intent,
				"GuidanceAndAlarmHandler.BUNDLE_KEY_MANEUVER_NEXT"));
		return maneuver;
	}
	
	public static boolean getIsOSMEnter(Intent intent){
		return intent.getBooleanExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_OSM_ENTER", false);
	}

	/**
	 * Returns -1 for a null intent or when no index was added; events 2 and 9 add index 0.
	 */
	public static int getDestinationIndex(Intent intent) {
		int index = -1;
		if (intent != null) {
			index = intent.getIntExtra(
					"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_INDEX", -1);
		}
		return index;
	}

	/**
	 * Defaults to false for a null intent or for events that never add the reached flag, such as 4
	 * or 8.
	 */
	public static boolean getIsReached(Intent intent) {
		boolean isReached = false;
		if (intent != null) {
			isReached = intent
					.getBooleanExtra(
							"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_DEST_REACHED",
							false);
		}
		return isReached;
	}

	/**
	 * Sends nothing when context or route is null. The service receives the route itself, which
	 * getRoute reads back, with the reversed flag beside it.
	 */
	public static void startRoute(Context context, IRoute route,
			boolean isReversed) {
		if (context != null && route != null) {
			Intent intent = new Intent(context, NavigatorService.class);
			intent.setAction("GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_TO");
			intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE",
					new ReferenceParcelable(route));
			intent.putExtra(
					"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_IS_REVERSED",
					isReversed);
			context.startService(intent);
		}
	}

	/**
	 * Only positive ids are sent, so 0 or -1 starts nothing. The id goes under its own key instead
	 * of the route key.
	 */
	public static void startRoute(Context context, int routeId,
			boolean isReversed) {
		if (context != null && routeId > 0) {
			Intent intent = new Intent(context, NavigatorService.class);
			intent.setAction("GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_TO");
			intent.putExtra("GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_ID",
					routeId);
			intent.putExtra(
					"GuidanceAndAlarmHandler.BUNDLE_KEY_ROUTE_IS_REVERSED",
					isReversed);
			context.startService(intent);
		}
	}

	public static void sendContinueRoute(Context context) {
		sendIntentWithAction(context,
				"GuidanceAndAlarmHandler.INTENT_ACTION_CONTINUE_ROUTE");
	}

	public static void sendUpdateState(Context context) {
		sendIntentWithAction(context,
				"GuidanceAndAlarmHandler.INTENT_ACTION_UPDATE");
	}

	public static void sendUpdateManeuver(Context context) {
		sendIntentWithAction(context,
				"GuidanceAndAlarmHandler.INTENT_ACTION_UPDATE_MANEUVER");
	}
	
	public static void sendCancelRoute(Context context){
		sendIntentWithAction(context, "GuidanceAndAlarmHandler.INTENT_ACTION_CANCEL_ROUTE");
	}
	
	public static void sendReverseRoute(Context context){
		sendIntentWithAction(context, "GuidanceAndAlarmHandler.INTENT_ACTION_REVERSE_ROUTE");
	}

	public static void sendRouteToClosest(Context context){
		sendIntentWithAction(context, "GuidanceAndAlarmHandler.INTENT_ACTION_ROUTE_FROM_LAST_CLOSEST");
	}

	public static void sendUseExternalNavigation(Context context){
		sendIntentWithAction(context, "GuidanceAndAlarmHandler.INTENT_ACTION_USE_EXTERNAL_NAVIGATION");
	}
	
	/**
	 * Each send helper starts NavigatorService with a bare action and no extras. startService
	 * delivers the intent to the running service or starts the service first.
	 */
	private static void sendIntentWithAction(Context context, String action) {
		Intent intent = new Intent(context, NavigatorService.class);
		intent.setAction(action);
		context.startService(intent);
	}
	
	/**
	 * Each call filters on exactly one action, so a receiver that needs several actions is
	 * registered once per action.
	 */
	public static void registerReceiver(Context context, String actionFilter, BroadcastReceiver receiver){
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(actionFilter));
	}
	
	/**
	 * Removes the receiver from every action it was registered for.
	 */
	public static void unregisterReceiver(Context context, BroadcastReceiver receiver){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
	
}
