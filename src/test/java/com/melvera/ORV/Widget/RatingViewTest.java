/*
 * Checks that RatingView's laid-out width follows its maximum rating. With the star drawable as
 * its source and a wrap-content width, the view is expected to be exactly one star's minimum width
 * per possible rating wide, before and after setRatingMax.
 */
package com.melvera.ORV.Widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RatingViewTest {

    @Test
    public void aLargerMaximumWidensTheLaidOutView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RatingView rating = new RatingView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/adp_favourratingbar_staron1_icon").build());
        activity.setContentView(rating, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 20));
        // Idling the main looper runs the pending layout pass, so getWidth reports a measured
        // value rather than 0.
        shadowOf(Looper.getMainLooper()).idle();
        int item = activity.getResources().getDrawable(R.drawable.adp_favourratingbar_staron1_icon).getMinimumWidth();
        // The expected width assumes a maximum of five stars before setRatingMax is called.
        assertEquals(5 * item, rating.getWidth());

        // Raising the maximum must cause a new layout pass, so the width is read only after idling
        // again.
        rating.setRatingMax(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8 * item, rating.getWidth());
    }
}
