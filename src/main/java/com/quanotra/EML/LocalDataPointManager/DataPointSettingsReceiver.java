/*
 * Java handle for a native settings object that takes data-point preferences: alert toggles,
 * favorite and hidden brand lists, deal visibility, fuel type, POI visibilities and sort order,
 * each through a native setter. Its only constructor is private and just stores the native id, so
 * instances can only be made through JNI or reflection.
 */
package com.quanotra.EML.LocalDataPointManager;

import com.quanotra.EML.Alerts.SafetyAlert;

import java.util.List;

public final class DataPointSettingsReceiver {

    public native boolean isSameAs(DataPointSettingsReceiver dataPointSettingsReceiver);

    public native void setAlertEnabled(SafetyAlert.Type alert, boolean enabled);
    public native void setAlertsEnabled(List<SafetyAlert.Type> enabledAlerts);
    public native void setBrandLists(List<String> favorite, List<String> hidden);

    public native void setDealsVisible(boolean showHidden);
    public native void setFuelType(String fuelType);
    public native void setPOIVisibility(int id, boolean visible);
    public native void setPOIVisibilities(List<Integer> idLists);
    public native void setSortOrder(String sortOrder);

    static
    {
        initIDs();
    }

    private static native void initIDs();

    private DataPointSettingsReceiver(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
