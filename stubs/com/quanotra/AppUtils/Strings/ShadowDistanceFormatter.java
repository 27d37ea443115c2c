package com.quanotra.AppUtils.Strings;

import java.util.Locale;

import com.quanotra.EML.DistanceRounder;
import com.quanotra.EML.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's distance formatter behind DistanceFormatter (libEML, not in
 * this repository), whose texts the screens cannot go on without: the distance it was handed (in
 * metres) in the rounding style the app asks for, else in the engine's units: decimal kilometres
 * or miles; metric as metres below a kilometre, imperial as feet below a tenth of a mile; a plain
 * number. Decimals have one place below 100, none from there (no voice forms).
 */
@Implements(DistanceFormatter.class)
public class ShadowDistanceFormatter {
    private static final double METRES_PER_MILE = 1609.344, METRES_PER_FOOT = 0.3048;

    private String mValue;
    private String mUnit;

    @Implementation
    protected void nativeConstructor(Engine engine, float value) {
        Engine.Units units = engine == null ? null : engine.getUnits();
        format(value, units == Engine.Units.UNITS_METRIC ? DistanceRounder.Style.STYLE_METRIC : DistanceRounder.Style.STYLE_IMPERIAL);
    }

    @Implementation
    protected void nativeConstructor(Engine engine, float value, DistanceRounder.Style style) {
        format(value, style);
    }

    private void format(double metres, DistanceRounder.Style style) {
        switch (style) {
            case STYLE_KILOMETERS_DECIMAL:
                decimal(metres / 1000, "km");
                break;
            case STYLE_IMPERIAL_DECIMAL:
                decimal(metres / METRES_PER_MILE, "mi");
                break;
            case STYLE_METRIC:
            case STYLE_METRIC_COARSE:
                if (metres < 1000) {
                    decimal(Math.round(metres), "m");
                } else {
                    decimal(metres / 1000, "km");
                }
                break;
            case STYLE_NUMBER:
                decimal(metres, "");
                break;
            default:
                if (metres < METRES_PER_MILE / 10) {
                    decimal(Math.round(metres / METRES_PER_FOOT), "ft");
                } else {
                    decimal(metres / METRES_PER_MILE, "mi");
                }
        }
    }

    private void decimal(double value, String unit) {
        mValue = value < 100 && value != Math.rint(value) ? String.format(Locale.US, "%.1f", value)
                : String.format(Locale.US, "%d", Math.round(value));
        mUnit = unit;
    }

    @Implementation
    protected String getValueText() {
        return mValue;
    }

    @Implementation
    protected String getUnitText(boolean plural) {
        return mUnit;
    }

    @Implementation
    protected String getText() {
        return mUnit.isEmpty() ? mValue : mValue + " " + mUnit;
    }
}
