/*
 * Gives read access to a route being followed, including its current destination index and its
 * paused and reversed state, and lets callers pause or reverse it.
 */
package com.melvera.ORV.NavigationService;

import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;

public interface IRouteData
{
   public Destinations.IRoute getRoute();

   public int getCurrentDestinationIndex();

   public boolean isPaused();

   public boolean keepOn();

   public boolean isCurrentDestinationReached();

   public boolean isReversed();

   public void pause();

   public void reverseRoute();
}
