package com.melvera.ORV.SmartGPSUnused;

import android.content.SharedPreferences;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.POITypeManager;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides from the POI visibility preferences ("POIVisibility." plus the POI icon type) whether a
 * search data point is shown. A type with no stored value is hidden. Listeners hear of every change
 * to a "POIVisibility." preference.
 */
public class PoiVisibilityProvider implements DataPointVisibilityProvider
{
  /** Preference key for showing POIs that carry deals or specials */
  private static final String PREFERENCE_CONTENT_SHOW_DEALS = "POIVisibility.ShowDeals";

  protected final SharedPreferences mSettings;
  private final POITypeManager mPoiTypeManager;
  private final List<OnChangeListener> mListeners = new CopyOnWriteArrayList<OnChangeListener>();

  /**
   * Held in a field because SharedPreferences keeps registered listeners only weakly.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
      if (key != null && key.startsWith(MainApplication.PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX))
      {
        for (final OnChangeListener listener : mListeners)
        {
          listener.onDataPointVisibilityChange();
        }
      }
    }
  };

  public PoiVisibilityProvider(final SharedPreferences settings, final POITypeManager poiTypeManager)
  {
    mSettings = settings;
    mPoiTypeManager = poiTypeManager;
    mSettings.registerOnSharedPreferenceChangeListener(mPreferenceListener);
  }

  @Override
  public boolean isDataPointVisible(final SearchDataPoint dataPoint)
  {
    final POIIconType iconType = getPoiIconType(dataPoint);
    // A point whose types map to no icon type has no preference, so it is hidden.
    return iconType != null
        && mSettings.getBoolean(MainApplication.PREFERENCE_CONTENT_POI_VISIBILITY_PREFIX + iconType, false);
  }

  @Override
  public void addChangeListener(final OnChangeListener listener)
  {
    mListeners.add(listener);
  }

  public void removeChangeListener(final OnChangeListener listener)
  {
    mListeners.remove(listener);
  }

  public POIIconType getPoiIconType(final SearchDataPoint dataPoint)
  {
    return mPoiTypeManager.getPOIIconType(dataPoint.getPOITypeIDs());
  }

  /**
   * Off until the preference is set.
   */
  protected boolean areDealsVisible()
  {
    return mSettings.getBoolean(PREFERENCE_CONTENT_SHOW_DEALS, false);
  }
}
