/*
 * Drives SlidingDrawer through real touch dispatch on a drawer that setUp measures and lays out.
 * The test reads the drawer's state from its query methods and from the size listener, whose last
 * call is captured in three fields. Taps on the handle step the drawer from closed to partially
 * opened, fully opened and closed again. A drag settles in whichever state is nearest, and a touch
 * away from the handle goes unhandled.
 */
package com.melvera.ORV.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingDrawerTest {

    private SlidingDrawer mDrawer;
    /**
     * Each listener callback overwrites all three fields, so assertions see only the most recent
     * report.
     */
    private int mState;
    private boolean mInState;
    private int mSize;

    /** A 400x1000 drawer from the bottom, handle 100 high, so the content can show 900. */
    @Before
    public void setUp() {
        // Animations are switched off so that taps land in their target state at once, with no
        // frames to run. A partialClosedRatio of 0.5 makes the partial state show half of the
        // content's 900, which is 450.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.handle, "@id/handleControlBar")
                .addAttribute(R.attr.content, "@id/slidingDrawerContent")
                .addAttribute(R.attr.partialClosedRatio, "0.5")
                .addAttribute(R.attr.animateOnClick, "false")
                .addAttribute(R.attr.animateFling, "false")
                .build();
        mDrawer = new SlidingDrawer(RuntimeEnvironment.getApplication(), attrs);
        View handle = new View(RuntimeEnvironment.getApplication());
        handle.setId(R.id.handleControlBar);
        handle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        View content = new View(RuntimeEnvironment.getApplication());
        content.setId(R.id.slidingDrawerContent);
        mDrawer.addView(handle);
        mDrawer.addView(content);
        // Called by hand because the children are added in code, not inflated. The handle and
        // content ids named in the attributes refer to these two views, so both views must be
        // added before this call.
        mDrawer.onFinishInflate();
        // The listener is set before measure and layout, so the initial closed size of 100 has
        // already been reported when the tests start.
        mDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
            @Override
            public void onDrawerSizeChanged(int state, boolean inState, int size) {
                mState = state;
                mInState = inState;
                mSize = size;
            }
        });
        mDrawer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        mDrawer.layout(0, 0, 400, 1000);
    }

    private void touch(int action, float y) {
        // Every event is at x 200, the drawer's horizontal middle, so only y decides whether the
        // touch hits the handle.
        MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 200, y, 0);
        mDrawer.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void startsClosedWithOnlyTheHandleAndTapsStepThroughTheStates() {
        assertTrue(mDrawer.isFullyClosed());
        assertEquals(100, mSize);

        // The closed handle occupies y 900 to 1000, so y 950 is on it. After the tap, 100 + 450 is
        // the handle plus half of the content.
        touch(MotionEvent.ACTION_DOWN, 950);
        touch(MotionEvent.ACTION_UP, 950);
        assertTrue(mDrawer.isPartiallyOpened());
        assertEquals(SlidingDrawer.STATE_PARTIALLY_OPENED, mState);
        assertEquals(100 + 450, mSize);

        touch(MotionEvent.ACTION_DOWN, 500);
        touch(MotionEvent.ACTION_UP, 500);
        assertTrue(mDrawer.isFullyOpened());
        assertEquals(1000, mSize);

        // Fully opened, the handle sits at y 0 to 100, so y 50 taps it again.
        touch(MotionEvent.ACTION_DOWN, 50);
        touch(MotionEvent.ACTION_UP, 50);
        assertTrue(mDrawer.isFullyClosed());
        assertTrue(mInState);
    }

    @Test
    public void aDragSettlesInTheNearestStateAndTouchesBesideTheHandleAreLeftAlone() {
        touch(MotionEvent.ACTION_DOWN, 950);
        // Dragging from 950 to 600 lifts the handle by 350, so the reported size is 100 + 350 and
        // the drawer sits between states.
        touch(MotionEvent.ACTION_MOVE, 600);
        assertEquals(100 + 350, mSize);
        assertTrue(!mInState && !mDrawer.isFullyClosed());
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_UP, 200);
        // 750 shown is nearer the full 900 than the partial 450
        assertTrue(mDrawer.isFullyOpened());
        assertEquals(SlidingDrawer.STATE_OPENED, mState);
        assertTrue(mInState);

        // The handle now sits at the top; a touch on the content goes to whatever is beneath
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 500, 0);
        assertFalse(mDrawer.dispatchTouchEvent(outside));
        outside.recycle();
    }
}
