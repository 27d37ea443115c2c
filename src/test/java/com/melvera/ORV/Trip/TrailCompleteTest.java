package com.melvera.ORV.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Host;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The trail-complete screen as Track Me starts it for a saved trail (the engine, stood in for,
 * saves none, so it is started the way Track Me does, with the save form's data), and the turn
 * list Track Me opens from its guidance bar.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class TrailCompleteTest {
    private final Host mHost = new Host();

    private static String tap(int text) {
        return "tap " + RuntimeEnvironment.getApplication().getString(text);
    }

    private String title() {
        return ((BaseORVActivity) mHost.top()).getBarManager().getTopBar().getTitle();
    }

    private Runnable at(final Class<? extends Activity> type, final Runnable check) {
        return new Runnable() {
            @Override
            public void run() {
                assertTrue(String.valueOf(mHost.top()), type.isInstance(mHost.top()));
                check.run();
            }
        };
    }

    @Test
    public void trailCompleteAndTurnList() throws Exception {
        mHost.run(new HostScript("tap Accept", "tap btnTrackme",
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        mHost.top().startActivity(new Intent(mHost.top(), TurnListActivity.class));
                    }
                }),
                at(TurnListActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(mHost.top().getString(R.string.ID_DESTINATIONS_LIST), title());
                    }
                }),
                tap(R.string.ID_DONE),
                at(ORVTrackMeActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        EditObjectData trail = ReflectionHelpers.getField(mHost.top(), "mEditObjectData");
                        trail.setName("Morning loop");
                        trail.setDifficulty(mHost.top().getString(R.string.ID_DIFFICULTY_ID_TEXT_DIFFICULT));
                        ReflectionHelpers.callInstanceMethod(mHost.top(), "startTrailCompleteActivity",
                                ClassParameter.from(int.class, 7), ClassParameter.from(int.class, 3));
                    }
                }),
                "back",
                at(TrailCompleteActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        // back is no way out of it
                        assertEquals("Morning loop", ((TextView) mHost.top().findViewById(R.id.nameTrailComplete)).getText().toString());
                        assertEquals("0", ((TextView) mHost.top().findViewById(R.id.dataHashtagsTrailComplete)).getText().toString());
                        assertEquals(2, ((ImageView) mHost.top().findViewById(R.id.common_object_icon_difficulty)).getDrawable().getLevel());
                        assertEquals(mHost.top().getString(R.string.ID_FINISH_TEXT), title());
                    }
                }),
                tap(R.string.ID_COMMON_OKAY_BUTTON),
                at(JournalActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        assertEquals(JournalActivity.SwitchState.LOG_STATE, ((JournalActivity) mHost.top()).getMode());
                    }
                })), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }
}
