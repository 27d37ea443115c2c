/*
 * Drives the host through a search for "moab", backs out, types "mo", shows the screen and taps
 * the offered row. It then checks that the last printed screen has the field's "mo" above a "moab"
 * row.
 */
package com.melvera.ORV.Searching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.HostScript;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Search's keyword history: a word searched before drops down under the field as it is typed again. */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class SearchHistoryTest {
    @Test
    public void aSearchedWordIsOfferedAgainAndPickedFromTheDropDown() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host host = new Host();
        host.run(new HostScript("tap Accept", "tap Search", "type editText moab", "enter editText", "back",
                "type editText mo", "show", "tap moab"), new PrintStream(screen, true, "UTF-8"));

        // Each printed screen begins with "\n== ", so the last piece of the split is the newest
        // screen.
        String[] shown = screen.toString("UTF-8").split("\n== ");
        assertTrue(shown[shown.length - 1], shown[shown.length - 1].matches("(?s).*editText .*\"mo\".*text1 .*\"moab\".*"));
        // host.top() is the activity in front, so reading its field shows that the tap put the
        // picked word into the field.
        assertEquals("moab", ((TextView) host.top().findViewById(R.id.editText)).getText().toString());
    }
}
