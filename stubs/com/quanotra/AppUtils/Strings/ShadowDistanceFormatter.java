package com.quanotra.AppUtils.Strings;

import java.util.Locale;

import com.quanotra.EML.DistanceRounder;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's distance formatter behind DistanceFormatter (libEML, not in
 * this repository), whose texts the screens cannot go on without: the distance it was handed, in
 * whole metres, with the unit "m" (no user units, rounding styles or voice forms).
 */
@Implements(DistanceFormatter.class)
public class ShadowDistanceFormatter {
    private float mValue;

    @Implementation
    protected void nativeConstructor(Engine engine, float value) {
        mValue = value;
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, DistanceRounder.Style style) {
        mValue = value;
    }

    @Implementation
    protected String getValueText() {
        return String.format(Locale.US, "%d", Math.round(mValue));
    }

    @Implementation
    protected String getUnitText(boolean plural) {
        return "m";
    }

    @Implementation
    protected String getText() {
        return getValueText() + " " + getUnitText(true);
    }
}
