/*
 * Drives the app through one scripted Host run: it records a three-fix track in Track Me, opens an
 * audio waypoint, lets the recorder run across four screen prints, and checks the duration label
 * against wall-clock time taken just before those prints. It then saves, picks the first cell of
 * the photo grid, checks that the form's first image slot holds a drawable, and taps that slot to
 * reach the photo viewer. HostScript.readLine hands out the steps in order, so each Runnable sees
 * the screen as the command before it left it.
 */
package com.melvera.ORV.Trip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Host;
import com.melvera.ORV.MapPreview.EditObjectActivity;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * An audio waypoint from Track Me's waypoint menu: its recording time is the audio the microphone
 * gave at its pace; a photo picked for it shows on its form and opens full screen.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class AudioWaypointTest {
    private final Host mHost = new Host();
    /**
     * Set by the Runnable right after the audio button tap and read by the later check; nanoTime
     * values only mean something as differences.
     */
    private long mRecordStart;

    @Test
    public void theRecordingTakesTheMicrophonesTimeAndAPickedPhotoShowsOnTheForm() throws Exception {
        mHost.run(new HostScript("tap Accept", "tap btnTrackme", "tap trackme_action_button",
                "gps 45.0 7.0", "gps 45.001 7.0", "gps 45.002 7.001",
                "tap trackme_action_button", "tap btn_waypoint_white", "tap audio_button_item",
                (Runnable) () -> mRecordStart = System.nanoTime(),
                "show", "show", "show", "show",
                (Runnable) () -> {
                    String shown = ((TextView) mHost.top().findViewById(R.id.audio_duration_text)).getText().toString();
                    // Reads the label as "MM:SS": the two characters before the colon are minutes
                    // and everything after it is seconds, so "00:03" gives 0*60+3 = 3.
                    int seconds = Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3));
                    // Integer division truncates to whole seconds, so 2.7e9 ns gives 2.
                    long elapsed = (System.nanoTime() - mRecordStart) / 1000000000L;
                    // Allowing up to elapsed+1 absorbs that truncation: with elapsed 2, labels of
                    // 1 to 3 seconds pass. The lower bound of 1 requires the recorder to have
                    // counted at least one second.
                    assertTrue(shown + " after " + elapsed + " s", seconds >= 1 && seconds <= elapsed + 1);
                },
                "tap save_text_item", "tap Add photos", HostScript.tapCell(mHost, 0, 0), "tap Add",
                HostScript.at(mHost, EditObjectActivity.class, () -> {
                    assertNotNull(((ImageView) mHost.top().findViewById(R.id.waypointImage1)).getDrawable());
                }),
                "tap waypointImage1",
                HostScript.at(mHost, PhotoViewerActivity.class, () -> {
                })), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
