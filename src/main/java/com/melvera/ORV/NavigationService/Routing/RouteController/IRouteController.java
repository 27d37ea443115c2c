package com.melvera.ORV.NavigationService.Routing.RouteController;

import com.melvera.ORV.NavigationService.IRouteData;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;

/**
 * universal route driver (controller)
 *
 */

public interface IRouteController extends IRouteData {

    //region enums declaration
    enum State {
        IDLE                    (true),
        ERROR                   (true),
        DESTINATION_SELECTED    (false),
        SEGMENT_SELECTED        (false),
        CALCULATING             (true),
        CALCULATION_FAILED      (false),
        ROUTING                 (true),
        REACHED                 (false),
        ARRIVED                 (false),
        FINISHED                (true),
        PAUSED                  (true);
        /**
         * True for IDLE, ERROR, CALCULATING, ROUTING, FINISHED and PAUSED; false for the rest.
         */
        final public boolean constantState;

        State(final boolean bConstantState) {
            constantState = bConstantState;
        }
    }

    enum RouteType {VEHICLE, P2P, EXTERNAL}
    //endregion enums declaration

    //region routing_driving_interface
    @Override
    boolean keepOn();
    void arrived();
    @Deprecated
    boolean canRouteNext();
    boolean routeCurrent();
    /**
     * if some operation why driving force must be to a halt
     *   (Usual it is operation of switching to other type.)
     */
    void halt();
    //endregion routing_driving_interface


	/**
	 * Required by route type for pausing itself.
	 *
	 * @return {@code true} if should be paused. {@code false} otherwise.
	 */
	@Override
    boolean isPaused();

	/**
	 * Use to change the route's status
	 */
	void updateState();

    /**
     * Update internal data structures, make initial setup.
     */
    void start();

    /**
     * Finalize everything.
     */
    void destroy();


    /**
     * Use for changing route destination point
     * @param destination route new destination
     * @param bTrackDestination true if need track destination, else false
     */
    void setRoute(Destinations.IRoute destination, boolean bTrackDestination);


    /**
     * The two overloads differ only by listener type. The static type of the argument picks one,
     * so a null argument needs a cast.
     */
    void setListener(IRouteControllerListener listener);
    void setListener(IRouteControllerActionListener listener);

    void cancelRoute();

    /**
     * Separate from IRouteControllerListener: reports pause, resume, cancel and calculation
     * events, not route progress.
     */
    interface IRouteControllerActionListener {
        void onRouteControllerPaused();
        void onRouteControllerResumed();
        void onRouteControllerRouteCanceled();
        void onRouteControllerRouteCalculation();
    }
}
