/*
 * Tests the start sequence step by step under Robolectric. The dashboard hands off to
 * EngineLoadActivity with a request code while its spinner shows. The loader opens
 * BundleDownloadActivity when servers.xml is missing, and starts NavigatorService when the file
 * exists or a download finishes. An init that reports stop closes the loader with no message, and
 * the EULA ignores Back and cancels on Decline.
 */
package com.melvera.ORV.StartUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.NavigationService.NavigatorService;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleDownloadActivity;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the dashboard loads the engine through EngineLoadActivity, which first makes sure the
 * resources are there; the EULA has to be accepted explicitly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartUpTest {

    /** The manager is one per process: shut it down so the next test can make its own. */
    @After
    public void tearDown() {
        if (EngineManager.isEngineManagerValid()) {
            EngineManager.getEngineManager().notifyShutdown();
            EngineManager.clearEngineManager();
        }
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals text exactly;
     * contentEquals compares by content, so any CharSequence type matches. It returns null when
     * nothing matches, and the caller's performClick then throws.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDashboardWaitsForTheEngineBehindItsSpinner() {
        MainORVActivity dashboard = Robolectric.buildActivity(MainORVActivity.class).setup().get();

        // After setup's full lifecycle, the dashboard has already asked for EngineLoadActivity
        // with request code 666, which is checked as it stands.
        ShadowActivity.IntentForResult next = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(EngineLoadActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(666, next.requestCode);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.main_layout_progress_spinner).getVisibility());
        // While the spinner shows, the track button is not yet in the view tree.
        assertNull(dashboard.findViewById(R.id.btnTrackme));
    }

    @Test
    public void withoutServersFileTheResourcesAreDownloadedFirst() {
        // Only create is run, and no servers.xml exists yet, so the loader goes straight to the
        // download.
        EngineLoadActivity loader = Robolectric.buildActivity(EngineLoadActivity.class).create().get();

        ShadowActivity.IntentForResult next = shadowOf(loader).getNextStartedActivityForResult();
        assertEquals(BundleDownloadActivity.class.getName(), next.intent.getComponent().getClassName());
        // The title id is carried as an int extra under this key; the default of 0 would fail the
        // check if the extra were absent.
        assertEquals(R.string.ID_MAG_STARTUP_RESOURCE_MISSING_TITLE,
                next.intent.getIntExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", 0));
        assertNull(shadowOf(app()).getNextStartedService());
        // While the download is pending, no service has been started and the load state reads
        // FAILURE.
        assertEquals(MainApplication.EngineLoadState.FAILURE, app().getEngineLoadState());

        // A finished download starts the engine's service; a cancelled one closes the loader.
        shadowOf(loader).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals(NavigatorService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // A finished download leaves the loader open.
        assertFalse(loader.isFinishing());
    }

    @Test
    public void withResourcesTheEngineServiceStartsAndAFailedInitIsHandled() throws Exception {
        // An empty servers.xml under the application file path is enough here for the loader to
        // skip the download.
        File servers = new File(app().getApplicationFilePath(), "servers.xml");
        // mkdirs runs first because the directory may not exist yet; createNewFile returns false
        // if the file is already there, which fails the test.
        servers.getParentFile().mkdirs();
        assertTrue(servers.createNewFile());
        EngineLoadActivity loader = Robolectric.buildActivity(EngineLoadActivity.class).create().get();

        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(NavigatorService.class.getName(), service.getComponent().getClassName());
        // No activity is started, because the download step is skipped.
        assertNull(shadowOf(loader).getNextStartedActivity());

        // the user stopped the engine's start: the loader closes without a message
        EngineManager.getEngineManager().notifyInitComplete(app(), true);
        // Idling the main looper runs whatever notifyInitComplete queued there before the loader's
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loader.isFinishing());
        assertNull(shadowOf(loader).getNextStartedActivity());
    }

    @Test
    public void theEulaIgnoresBackAndDeclineCancels() {
        // An engine is set on the application before the EULA is built, the same way as in the
        // other tests.
        app().setEngine(new Engine(1) {
        });
        EULAStartUpActivity eula = Robolectric.buildActivity(EULAStartUpActivity.class).setup().get();
        View root = eula.getWindow().getDecorView();
        assertNotNull(eula.findViewById(R.id.eulaWebView));

        eula.onBackPressed();
        assertFalse(eula.isFinishing());

        // The Decline button is found by its displayed text, searched from the decor view, rather
        // than by an id.
        findText(root, eula.getString(R.string.ID_EULA_START_UP_DECLINE)).performClick();
        assertTrue(eula.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
    }
}
