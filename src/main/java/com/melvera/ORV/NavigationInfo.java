/*
 * Enumerates kinds of live navigation readouts, each pairing a white and a black icon resource
 * with its own formatInfo that turns engine state into display text. Heading, speed and altitude
 * read the location provider's most recent position. ETA, time remaining and distance remaining go
 * through the shared getTimeAndDistance helper, which fills mutable holders from the active
 * guidance. Value and unit are joined with a space, or with a newline when multiline is true. get
 * maps a case-insensitive constant name back to a value, falling back to a caller-supplied
 * default.
 */
package com.melvera.ORV;

import android.content.Context;

import com.quanotra.AppUtils.Strings.HeightFormatter;
import com.quanotra.AppUtils.Strings.SpeedFormatter;
import com.quanotra.AppUtils.Strings.TimeFormatter;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.Util.HeadingFormat;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;
import com.quanotra.mutable.MutableLong;

/**
 * An enum containing types of navigation information
 */
enum NavigationInfo
{
  HEADING(R.drawable.adp_navigation_directionwhite_icon, R.drawable.adp_navigation_directionblack_icon)
  {
    // Per-constant state, overwritten with the current heading on every formatInfo call.
    private float lastMeasuredHeading = 0.0f;

    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      LocationProvider locationProvider = engine.getLocationProvider();
      MovingPos position = locationProvider.getMostRecentPos();

      lastMeasuredHeading = position.mHeadingDegrees;
      // HeadingFormat maps degrees to a string resource ID, so the result is a localized label
      // rather than a number.
      return context.getString(HeadingFormat.stringIDForHeading(lastMeasuredHeading));
    }
  },
  ETA(R.drawable.adp_navigation_etawhite_icon, R.drawable.adp_navigation_etablack_icon)
  {
    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      MutableLong time = new MutableLong();
      // Distance is not needed, so null is passed and the helper substitutes a throwaway holder.
      // Without a guidance manager, time keeps whatever a fresh MutableLong holds.
      getTimeAndDistance(engine, time, null);

      String separator = separatorSpace;
      if (multiline) separator = separatorNewline;

      String retEtaString = TimeFormat.stringForETAValue(context, time.mValue);
      String amPmString = TimeFormat.stringForAmPm(context, time.mValue).toLowerCase();

      // An empty am/pm string adds neither a separator nor a suffix, so the result is the bare
      // time.
      if (!amPmString.isEmpty())
      {
        retEtaString += separator + amPmString;
      }

      return retEtaString;
    }
  },
  TIME_REMAINING(R.drawable.adp_navigation_timeremainingwhite_icon, R.drawable.adp_navigation_timeremainingblack_icon)
  {
    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      MutableLong time = new MutableLong();
      getTimeAndDistance(engine, time, null);
      
      String separator = separatorSpace;
      if (multiline) separator = separatorNewline;

      String retTTGString = TimeFormat.stringForTTG(time.mValue);
      // The unit label comes from the same remaining time, with minutes passed as the unit
      // argument.
      String retTTGUnits = TimeFormat.stringForTimeUnit(time.mValue, TimeFormatter.TimeUnit.eMinutes);

      // Unlike the ETA case, this checks for null as well as empty before appending.
      if (retTTGUnits != null && !retTTGUnits.isEmpty())
      {
        retTTGString += separator + retTTGUnits;
      }

      return retTTGString;
    }
  },
  DISTANCE_REMAINING(R.drawable.adp_navigation_distanceremainingwhite_icon, R.drawable.adp_navigation_distanceremainingblack_icon)
  {
    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      MutableLong distance = new MutableLong();
      String separator = separatorSpace;
      if (multiline) separator = separatorNewline;

      // Time is not needed here, so null is passed for it.
      getTimeAndDistance(engine, null, distance);
      
      String retDistString = UnitFormat.stringForDistanceValue(distance.mValue);
      String distUnitString = UnitFormat.stringForDistanceUnit(distance.mValue);

      if (!distUnitString.isEmpty())
      {
        retDistString += separator + distUnitString;
      }

      return retDistString;
    }
  },
  SPEED(R.drawable.adp_navigation_speedwhite_icon, R.drawable.adp_navigation_speedblack_icon)
  {
    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      LocationProvider locationProvider = engine.getLocationProvider();
      MovingPos position = locationProvider.getMostRecentPos();

      String separator = separatorSpace;
      if (multiline) separator = separatorNewline;

      // The position's speed is passed in metres per second, and the formatter produces the value
      // and unit texts.
      SpeedFormatter formatter = new SpeedFormatter(engine, position.mSpeedMs, false,
                                                    SpeedFormatter.SpeedUnit.eMetersPerSecond);
      try
      {
        return formatter.getValueText() + separator + formatter.getUnitText();
      }
      finally
      {
        // The finally block releases the formatter even if building the text throws. The return
        // string is already computed when release runs.
        formatter.release();
      }
    }
  },
  ALTITUDE(R.drawable.adp_navigation_elevationwhite_icon, R.drawable.adp_navigation_elevationblack_icon)
  {
    @Override public String formatInfo(Context context, Engine engine, boolean multiline)
    {
      LocationProvider locationProvider = engine.getLocationProvider();
      MovingPos position = locationProvider.getMostRecentPos();

      String separator = separatorSpace;
      if (multiline) separator = separatorNewline;
      
      // The altitude is handed over in metres, and the formatter supplies the value and unit
      // texts.
      HeightFormatter formatter = new HeightFormatter(engine, position.mAltitudeMetres, true);
      try
      {
        return formatter.getValueText() + separator + formatter.getUnitText();
      }
      finally
      {
        formatter.release();
      }
    }
  };

  static final String TAG = "NavigationInfo";
  static final String separatorNewline = "\n";
  static final String separatorSpace = " ";

  NavigationInfo(int iconIdWhite, int iconIdBlack)
  {
    mWhiteIcon = iconIdWhite;
    mBlackIcon = iconIdBlack;
  }
  
  public int getWhiteIcon() { return mWhiteIcon; }
  public int getBlackIcon() { return mBlackIcon; }

  final int mWhiteIcon;
  final int mBlackIcon;
  
  /**
   * Each constant overrides this. The multiline flag only chooses the separator between value and
   * unit.
   */
  public abstract String formatInfo(Context context, Engine engine, boolean multiline);

  /**
   * Retrieves remaining time and distance for the current route. Pass null for either value
   * if it isn't needed
   * 
   * @param engine The Engine currently initialized
   * @param time A return value for the remaining time
   * @param distance A return value for the remaining distance
   */

  private static void getTimeAndDistance(Engine engine, MutableLong time, MutableLong distance)
  {
    // Created before the try so the finally block always releases it, including when the engine
    // has no guidance manager.
    ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

    try
    {
      ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

      if (activeGuidanceManager != null)
      {
        activeGuidanceManager.getGuidanceInfo(guidanceInfo);

        // A null holder is replaced with a local one so getTimeAndDistanceToEnd always has two
        // targets. Whatever it writes into the local holder is discarded.
        if (time == null)
        {
          time = new MutableLong();
        }

        if (distance == null)
        {
          distance = new MutableLong();
        }

        // Both holders are reset to 0 before the query, so a caller never sees a value left over
        // from earlier use.
        time.mValue = 0;
        distance.mValue = 0;

        guidanceInfo.getTimeAndDistanceToEnd(time, distance);
      }

    }
    finally
    {
      guidanceInfo.release();
    }
  }

  /**
   * Retrieve a NavigationInfo value from its name (case-insensitive).
   * @param ordinal Name of the NavigationInfo value
   * @param defaultInfo Value returned if the requested name doesn't exist
   * @return the NavigationInfo value with this name, or defaultInfo if it isn't found
   */
  public static NavigationInfo get(String ordinal, 
      NavigationInfo defaultInfo) 
  {
    // Compares each constant's default enum name. For example, "eta" or "Eta" both return ETA.
    for (NavigationInfo distanceunit : NavigationInfo.values())
      {
      if (distanceunit.toString().equalsIgnoreCase(ordinal))
        {
        return distanceunit;
        }
      }

      // A miss is only logged, and the default is returned even if it is null.
      Logger.d("NavigationInfo", "Ordinal " + ordinal + " not found in NavigationInfo.get(). Returning default value of " + defaultInfo);

    return defaultInfo;
    }
}
