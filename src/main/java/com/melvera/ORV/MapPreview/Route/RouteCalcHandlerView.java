/*
 * Adapts a MapController to RouteCalcHandler.IRouteCalcView with fixed defaults, leaving
 * runOnUiThread to subclasses. The same three route presets are offered for calculated, rectangle
 * and visible use. When a route rectangle changes, the camera is moved to show it unless it is in
 * explore mode. The default preferences are the fastest car preset with U-turns on trails
 * forbidden, and the error and warning intent methods throw instead of building intents.
 */
package com.melvera.ORV.MapPreview.Route;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.RouteCalcHandler;

import java.util.EnumSet;

public abstract class RouteCalcHandlerView implements RouteCalcHandler.IRouteCalcView {
   private final MapController mMapController;
   
   public RouteCalcHandlerView(MapController controller) {
      super();
      mMapController = controller;
   }
   
   @Override
   public final MapController getMapController() {
      return mMapController;
   }

   @Override
   public EnumSet<RouteCalcHandler.RouteOptType> getCalculatedPresets() {
      // EnumSet.of returns a new set on each call, so a caller changing the set affects neither
      // later calls nor the other preset methods.
      return EnumSet.of(RouteCalcHandler.RouteOptType.Fastest,
                        RouteCalcHandler.RouteOptType.Shortest,
                        RouteCalcHandler.RouteOptType.LeastFreeways);
   }

   @Override
   public EnumSet<RouteCalcHandler.RouteOptType> getRectPresets() {
      return EnumSet.of(RouteCalcHandler.RouteOptType.Fastest,
                        RouteCalcHandler.RouteOptType.Shortest,
                        RouteCalcHandler.RouteOptType.LeastFreeways);
   }

   @Override
   public EnumSet<RouteCalcHandler.RouteOptType> getVisiblePresets() {
      return EnumSet.of(RouteCalcHandler.RouteOptType.Fastest,
                        RouteCalcHandler.RouteOptType.Shortest,
                        RouteCalcHandler.RouteOptType.LeastFreeways);
   }
   
   @Override
   public void updateCurrentPreset() { }
   
   @Override
   public void updateBackgroundPreset() { }

   @Override
   public abstract void runOnUiThread(Runnable runnable);

   @Override
   public void notifyRouteCalcRectChange(GeographicRect rect) {
      // In EXPLORE mode the camera is left where it is; in every other mode it is moved to show
      // the new rectangle.
      if (mMapController.getCamera().getMode() != CameraMode.EXPLORE) {
         mMapController.getCamera().showRectangle(rect);
      }
   }

   @Override
   public RouteUserPreferences getDefaultRoutePreferences(SharedPreferences pref){
      // The SharedPreferences argument is ignored; each call builds a new preferences object from
      // the same fixed preset.
      return createRoutePreference(RouteUserPreferences.Preset.PRESET_CAR_FASTEST);
   }

   @Override
   public Intent getCalcErrorIntent(Activity sourceActivity, Routing.CalcError errorInfo) {
      // Throws an IllegalStateException subclass, so callers must not route calculation errors
      // through this view.
      throw new NotImplementedException("getCalcErrorIntent() called");
   }

   @Override
   public Intent getCalcWarningIntent(Activity sourceActivity, Routing.CalcWarning warnInfo) {
      throw new NotImplementedException("getCalcWarningIntent() called");
   }

   @Override
   public Routing.CalcWarning getCalcWarningFromIntent(Intent data) {
      throw new NotImplementedException("getCalcWarningFromIntent() called");
   }
   
   @Override
   public RouteCalcHandler.IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater() { return null; }

   private RouteUserPreferences createRoutePreference(RouteUserPreferences.Preset preset) {
      RouteUserPreferences prefs = new RouteUserPreferences();

      prefs.mPreset = preset;
      // Every preference object built here forbids U-turns on trails, whatever the preset.
      prefs.mForbidUturnsOnTrails = true;

      return prefs;
   }

   /**
    * Extends IllegalStateException, so a handler catching IllegalStateException also catches these
    * throws.
    */
   private class NotImplementedException extends java.lang.IllegalStateException {
      static final long serialVersionUID = -5891237753283313022L;

      public NotImplementedException(String message) {
         super(message);
      }
   }


}
