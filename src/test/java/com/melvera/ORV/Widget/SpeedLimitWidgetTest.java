/*
 * Builds a SpeedLimitWidget inside the Host harness, after a script step that taps Accept. The
 * widget finds its child TextView through the speedLimitTextView attribute, and the test checks
 * the text it writes there when given a limit in km/h. With no unit chosen, the value should come
 * out in miles.
 */
package com.melvera.ORV.Widget;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The limit shows in the units the user chose: miles where nothing is chosen. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SpeedLimitWidgetTest {
    private final Host mHost = new Host();

    @Test
    public void aLimitInKilometresShowsInMiles() throws Exception {
        // The harness output goes to a byte buffer that is never read, so only the assertions
        // inside the runnable decide the result.
        mHost.run(new HostScript("tap Accept", new Runnable() {
            @Override
            public void run() {
                SpeedLimitWidget widget = new SpeedLimitWidget(mHost.top(), Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.speedLimitTextView, "@id/speedLimitValue").build());
                TextView value = new TextView(mHost.top());
                value.setId(R.id.speedLimitValue);
                widget.addView(value);
                // Called by hand because the TextView is added in code; the attribute's id must
                // already match a child at this point.
                widget.onFinishInflate();

                widget.setSpeedLimit(new SpeedLimitLookup.SpeedLimit(50, LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR));
                // 50 km/h is 50 / 1.609344, or about 31.07 mph, so the widget shows a whole
                // number, "31".
                assertEquals("31", value.getText().toString());
            }
        }), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
