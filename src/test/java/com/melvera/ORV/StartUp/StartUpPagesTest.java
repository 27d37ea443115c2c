/*
 * Tests the login reminder and the advertising pages directly under Robolectric, without Host. The
 * reminder is opened through its static open from a plain caller activity, and the intent that
 * call starts is used to build a fresh reminder. Each of the reminder's clickable views must
 * finish it with its own result code. The advertising test moves the pager through an indicator,
 * checks the last page's action bar, and checks the result codes of sign up and skip.
 */
package com.melvera.ORV.StartUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pages the dashboard and Settings put in front of the user: the login reminder and the
 * advertising pages; each tells its caller by its result how it was left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartUpPagesTest {

    @After
    public void tearDown() {
        // The engine manager is process-wide, so it is shut down and cleared after any test that
        // created one; a test that created none skips this.
        if (EngineManager.isEngineManagerValid()) {
            EngineManager.getEngineManager().notifyShutdown();
            EngineManager.clearEngineManager();
        }
    }

    /**
     * Opens the reminder the way callers do: open only starts an activity for result from the
     * caller, so the test takes that intent and builds the reminder from it.
     */
    private static ORVLoginReminderActivity reminder(String message, String postfix) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The request code 32000 is passed as it stands, and no check below reads it.
        ORVLoginReminderActivity.open(caller, 32000, message, postfix);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ORVLoginReminderActivity.class, intent).setup().get();
    }

    @Test
    public void theLoginReminderNamesWhatNeedsAnAccountAndAnswersSignInSignUpOrSkip() {
        ((MainApplication) RuntimeEnvironment.getApplication()).setEngine(new Engine(1) {
        });
        String title = RuntimeEnvironment.getApplication().getString(R.string.ID_REMINDER_LOGIN_SIGNUP_TITLE_PARAMETRIC);
        int[] views = { R.id.tv_login, R.id.tv_signup, R.id.adv_skip, R.id.sw_close_img_button };
        // The codes pair with views by index: login gives 18, sign up gives 17, and both skip and
        // the close button give 19.
        int[] results = { 18, 17, 19, 19 };
        for (int i = 0; i < views.length; i++) {
            // Each round builds a new reminder, because the click in the round before finished the
            // old one.
            ORVLoginReminderActivity shown = reminder(title, "achievements");
            // The parametric title with the postfix "achievements" must read exactly this text,
            // which shows the postfix is placed into the title.
            assertEquals("Sign in or sign up to use achievements", ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
            shown.findViewById(views[i]).performClick();
            assertTrue(shown.isFinishing());
            assertEquals(results[i], shadowOf(shown).getResultCode());
        }
        // without a postfix the message is shown as it is
        assertEquals(title, ((TextView) reminder(title, null).findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void theAdvertisingPagesFollowTheirIndicatorsAndEndInSignInSignUpOrSkip() {
        ORVAdvertizingActivity pages = Robolectric.buildActivity(ORVAdvertizingActivity.class).setup().visible().get();
        ViewPager pager = pages.findViewById(R.id.orv_adv_pages_container_view);
        ViewGroup indicators = pages.findViewById(R.id.orv_adv_indicator_container);
        assertTrue(((RadioButton) indicators.getChildAt(0)).isChecked());

        indicators.getChildAt(3).performClick();
        // Idling the main looper runs the queued page change and indicator update before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(((RadioButton) indicators.getChildAt(3)).isChecked());
        assertFalse(((RadioButton) indicators.getChildAt(0)).isChecked());
        // the last page brings its sign in / sign up bar in over the slider
        View lastPage = pages.findViewById(R.id.adv_action_bar);
        // An alpha of 1 means the action bar is fully shown on page 3, while the slider bar is
        // GONE.
        assertEquals(1f, lastPage.getAlpha(), 0);
        assertEquals(View.GONE, pages.findViewById(R.id.adv_slider_bar).getVisibility());

        // Back is ignored, so the pages stay open until one of their buttons is used.
        pages.onBackPressed();
        assertFalse(pages.isFinishing());
        // The view with id orv_adv_sing_out finishes the pages with 17, the same code sign up
        // returns in the reminder.
        pages.findViewById(R.id.orv_adv_sing_out).performClick();
        assertTrue(pages.isFinishing());
        assertEquals(17, shadowOf(pages).getResultCode());

        // A second, fresh instance checks skip from the first page, without any paging.
        ORVAdvertizingActivity skipped = Robolectric.buildActivity(ORVAdvertizingActivity.class).setup().get();
        skipped.findViewById(R.id.adv_skip).performClick();
        assertEquals(19, shadowOf(skipped).getResultCode());
    }
}
