/*
 * Exposes route and guidance state through IRouteData by delegating to a route controller and a
 * guidance handler, either of which may be null. Every delegate call is null-checked. A missing
 * collaborator yields a neutral value instead: false, 0, null, an empty list or STATE_INACTIVE,
 * and pause and reverseRoute then do nothing.
 */
package com.melvera.ORV.NavigationService;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.GuidanceHandler;
import com.melvera.ORV.NavigationService.Routing.Maneuvers;
import com.melvera.ORV.NavigationService.Routing.RouteController.IRouteController;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

import java.util.ArrayList;
import java.util.List;

public class RouteDataProvider implements IRouteData{

	private final GuidanceHandler mGuidanceHandler;
	private final IRouteController mRouteController;

	public RouteDataProvider(IRouteController controller, GuidanceHandler guidanceHandler) {
		mRouteController = controller;
		mGuidanceHandler = guidanceHandler;
	}
	
	@Override
	public boolean isPaused() {
		return mRouteController == null ? false : mRouteController.isPaused();
	}

	@Override
	public void pause() {
		if (mRouteController != null){
			mRouteController.pause();
		}
	}

	@Override
	public boolean isReversed() {
		return mRouteController == null ? false : mRouteController.isReversed();
	}

	@Override
	public int getCurrentDestinationIndex() {
		// With no controller this returns 0, which looks the same as a real first destination.
		return mRouteController == null ? 0 : mRouteController.getCurrentDestinationIndex();
	}

	@Override
	public boolean isCurrentDestinationReached() {
		return mRouteController == null ? false : mRouteController.isCurrentDestinationReached();
	}

	@Override
	public void reverseRoute(){
		if (mRouteController != null){
			mRouteController.reverseRoute();
		}
	}
		
	@Override
	public boolean keepOn() {
		return mRouteController == null ? false : mRouteController.keepOn();
	}

	@Override
	public Destinations.IRoute getRoute() {
		// Unlike the other getters this can return null, so callers must check the result.
		return mRouteController == null ? null : mRouteController.getRoute();
	}
	
	public List<Maneuvers.IManeuver> getManeuvers(){
		// A missing handler gives a new empty list rather than null, so callers can iterate
		// without a check.
		return mGuidanceHandler != null ? mGuidanceHandler.getManeuverList() : new ArrayList<Maneuvers.IManeuver>(0);
	}
	
	public long getCurrentManeuverIndex(){
		return mGuidanceHandler != null ? mGuidanceHandler.getCurrentManeuverIndex() : 0L;
	}
	
	public ActiveGuidanceManager.State getGuidanceState(){
		// STATE_INACTIVE stands in when there is no handler.
		return mGuidanceHandler != null ? mGuidanceHandler.getGuidanceState() : ActiveGuidanceManager.State.STATE_INACTIVE;
	}
}
