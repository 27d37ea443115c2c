/*
 * Callback contract through which a route controller reports route lifecycle events: start,
 * destination selection, reaching and arriving, finish, cancellation and errors. Each event passes
 * a RouteControllerData snapshot. The listener also supplies an Android Context on request and
 * receives the hand-off to external navigation with the finish destination and current location.
 */
package com.melvera.ORV.NavigationService.Routing.RouteController;

import android.content.Context;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IDestination;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations.IRoute;
import com.quanotra.EML.Outdoor.GeoPos;

public interface IRouteControllerListener {
    void onRouteCanceled(IRouteController controller, RouteControllerData data);

    /**
     * Value holder passed with each event. Its fields are final, so a snapshot's references cannot
     * be reassigned after construction.
     */
    class RouteControllerData {
        public final IRoute route;
        public final IDestination destination;
        /**
         * Is -1 when the one-argument constructor is used.
         */
        public final int destinationIndex;
        public final boolean isUpdete;
        public final boolean isReached;
        /**
         * The reached argument comes before isUpdete here, while the fields are assigned in the
         * opposite order, so callers must match parameter positions.
         */
        public RouteControllerData(IRoute route, IDestination destination, int destinationIndex, boolean reached, boolean isUpdete) {
            this.route = route;
            this.destination = destination;
            this.destinationIndex = destinationIndex;
            this.isUpdete = isUpdete;
            this.isReached = reached;
        }

        /**
         * Passes false for isUpdete.
         */
        public RouteControllerData(IRoute route, IDestination destination, int destinationIndex, boolean isReached) {
            this(route, destination, destinationIndex, isReached, false);
        }

        /**
         * Gives no destination, with both flags false.
         */
        public RouteControllerData(IRoute route, int destinationIndex) {
            this(route, null, destinationIndex, false, false);
        }

        /**
         * Chains to the four-argument form with a null destination, index -1 and reached false,
         * which in turn sets isUpdete to false.
         */
        public RouteControllerData(IRoute route) {
            this(route, null, -1, false);
        }
    }

    void onRouteStarted(IRouteController controller, RouteControllerData data);
    void onDestinationSelected(IRouteController controller, RouteControllerData data, boolean needsUpdate);

    void onReachedDestination(IRouteController controller, RouteControllerData data);
    void onRouteFinished(IRouteController controller, RouteControllerData data);
    void onRoutingToDestinationStarted(IRouteController controller, RouteControllerData data);
    void onArrivedToDestination(IRouteController controller, RouteControllerData data);
    Context onContextNeeded();
    void onRouteStartArrived(IRouteController controller, RouteControllerData data);
    /** Called when exit to external navigation from routing */
    void onExternalNavigationNeeded(IRouteController controller, IDestination finishDest, GeoPos currentLocation);
    void onRoutingError(IRouteController controller, RouteControllerData data);

}
