package com.melvera.ORV;

import android.content.SharedPreferences;

import com.melvera.ORV.SmartGPSUnused.PoiVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

/**
 * Extension on top of PoiVisibilityProvider - when bubbles are enabled on the map,
 * POIs with deals are visible whenever deals are visible
 */
public final class PoiMapVisibilityProvider extends PoiVisibilityProvider
{
  /** Preference key for showing POI bubbles on the map */
  public static final String PREFERENCE_CONTENT_SHOW_BUBBLES_ON_MAP = "POIVisibility.ShowBubblesOnMap";
  
  /**
   * Constructs a new visibility provider
   */
  public PoiMapVisibilityProvider(final SharedPreferences settings, final POITypeManager poiTypeManager)
  {
    super(settings, poiTypeManager);
  }
  
  @Override
  public boolean isDataPointVisible(final SearchDataPoint dataPoint)
  {
    final boolean isVisible;
    
    // Defaults to false, so no bubbles show until the preference is set.
    final boolean showBubblesOnMap = mSettings.getBoolean(PREFERENCE_CONTENT_SHOW_BUBBLES_ON_MAP, false);
    
    // If the main setting is disabled, then bubbles are not visible. Otherwise, if the main setting is enabled,
    // then bubbles are visible for certain individual POIs (based on the deals visibility, and POI types visibility)
    if (showBubblesOnMap)
    {
      final boolean defaultVisibility = super.isDataPointVisible(dataPoint);
      
      final boolean hasYelpDeal = dataPoint.hasDeal();
      final boolean hasFourSquareDeal = dataPoint.hasSpecial();
      final boolean showDeals = areDealsVisible();

      // Shown if the base rules allow it, or if deals are visible and the POI has either kind of
      // deal.
      isVisible = defaultVisibility || (showDeals && (hasYelpDeal || hasFourSquareDeal));
    }
    else
    {
      // When the main setting is off, every POI is hidden, whatever the base visibility says.
      isVisible = false;
    }
    
    return isVisible;
  }

}
