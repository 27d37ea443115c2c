/*
 * Answers edition-specific questions: which safety-alert types are available, and whether use is
 * restricted to the country of origin.
 */
package com.melvera.ORV.Settings;

import android.content.Context;

import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.R;
import com.quanotra.EML.Alerts.SafetyAlert;

public class SkuSpecific {
    public static boolean isSafetyAlertTypeAvailable(final Context context, final StoreInstance storeInstance, final SafetyAlert.Type type) {
        // Red-light and fixed-speed alerts are always available; any other type needs a license
        // for a product in ID_PHANTOMALERT_FEATURE_PRODUCT_LIST.
        return type == SafetyAlert.Type.TYPE_RED_LIGHT
                || type == SafetyAlert.Type.TYPE_SPEED_FIXED
                || storeInstance.isLicensed(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST);
    }

    public static boolean isRestrictedToCountryOfOrigin() {
        // Always false.
        return false;
    }
}
