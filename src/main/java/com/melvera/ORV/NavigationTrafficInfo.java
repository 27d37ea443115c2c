/*
 * Reports the traffic delay to the next destination of the active route as text formatted by
 * TimeFormat, and supplies the traffic icon resource.
 */
package com.melvera.ORV;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

public class NavigationTrafficInfo
{
    static final String TAG = "NavigationTrafficInfo";

    public String formatInfo(Engine engine)
    {
        // The boxed delay from getTrafficDelay is handed straight to TimeFormat.
        Long delay = getTrafficDelay(engine);

        return TimeFormat.stringForDelayTime(delay);
    }

    public int getIcon()
    {
        return R.drawable.adp_navigationactivity_traffic_bton;
    }

    /**
     * Returns the traffic delay to the next destination of the current route, or 0 if there is no guidance
     *
     * @param engine The Engine currently initialized
     */
    
    public Long getTrafficDelay(Engine engine) 
    {
        // Created before the try so the finally block releases it whether or not guidance is
        // active.
        ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        
        MutableLong time = new MutableLong();

        try
        {
            ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

            if (activeGuidanceManager != null)
            {
                activeGuidanceManager.getGuidanceInfo(guidanceInfo);
                MutableBoolean boolMutClosed = new MutableBoolean();
                // The delay is stored in the holder's value. Without a guidance manager, time
                // keeps its initial value.
                time.mValue = guidanceInfo.getTrafficDelayToNextDest(boolMutClosed);
            }
        }
        finally
        {
            guidanceInfo.release();
        }

        return time.mValue;
    }
 
}
