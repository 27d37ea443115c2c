/*
 * Feeds hand-built MotionEvents into a ScaleRotateGestureDetector whose listener multiplies the
 * reported scale factors together, adds up the rotation deltas and counts the end and held
 * callbacks. Two fingers go down, one move changes their distance and angle, and the second finger
 * is lifted. After the lift the detector filters the remaining finger's moves until
 * SINGLE_FINGER_HOLD_TIME_MS has passed, then reports it held once and tracks it.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two fingers scale and rotate the map; the finger left after the gesture is ignored until held.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleRotateGestureDetectorTest {

    /**
     * Starts at 1 so the running product of the reported factors is the total scale.
     */
    private float mScale = 1.0f;
    private float mRotation;
    private int mEnds;
    private int mHeld;

    private final ScaleRotateGestureDetector mDetector = new ScaleRotateGestureDetector(
            new ScaleRotateGestureDetector.OnScaleRotateGestureListener() {
                @Override
                public boolean onScaleRotateBegin(ScaleRotateGestureDetector detector) {
                    return true;
                }

                @Override
                public boolean onScaleRotate(ScaleRotateGestureDetector detector) {
                    mScale *= detector.getScaleFactor();
                    mRotation += detector.getRotationDelta();
                    return true;
                }

                @Override
                public void onScaleRotateEnd(ScaleRotateGestureDetector detector) {
                    mEnds++;
                }

                @Override
                public void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector) {
                    mHeld++;
                }
            });

    /**
     * Builds an event at the given time with one pointer per x,y pair, pointer ids counted from 0;
     * the down time is 0 and the other obtain arguments are fixed.
     */
    private static MotionEvent event(long time, int action, float... xy) {
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingAndTurningZoomsInAndRotatesAroundTheMidpoint() {
        mDetector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index shifted into the action marks pointer 1 as the one going down; the
        // fingers start 100 pixels apart on a horizontal line.
        mDetector.onTouchEvent(event(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // the fingers move apart to twice the distance and turn by a quarter turn
        mDetector.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        // The span goes from 100 to 200 and the expected product is 0.5, that is the previous span
        // over the new one. The vector between the fingers turns from (100,0) to (0,200), which is
        // +π/2.
        assertEquals(0.5f, mScale, 1e-4);
        assertEquals(Math.PI / 2, mRotation, 1e-4);
        // The focus is the midpoint of (100,100) and (100,300).
        assertEquals(100, mDetector.getFocusX(), 1e-4);
        assertEquals(200, mDetector.getFocusY(), 1e-4);
        assertEquals(0, mDetector.getFirstFingerId());

        // lifting the second finger ends the gesture; the remaining finger is filtered until held
        mDetector.onTouchEvent(event(30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300));
        // Lifting one of two fingers ends the gesture exactly once.
        assertEquals(1, mEnds);
        assertTrue(mDetector.filterSingleFingerMoves());
        // Half the hold time after the lift, a move by the remaining finger is still filtered.
        mDetector.onTouchEvent(event(30 + ScaleRotateGestureDetector.SINGLE_FINGER_HOLD_TIME_MS / 2, MotionEvent.ACTION_MOVE, 110, 100));
        assertTrue(mDetector.filterSingleFingerMoves());
        // At exactly the hold time after the lift the finger counts as held. Filtering stops, the
        // held callback runs once, and the focus follows the single finger to x = 120.
        mDetector.onTouchEvent(event(30 + ScaleRotateGestureDetector.SINGLE_FINGER_HOLD_TIME_MS, MotionEvent.ACTION_MOVE, 120, 100));
        assertFalse(mDetector.filterSingleFingerMoves());
        assertEquals(1, mHeld);
        assertEquals(120, mDetector.getFocusX(), 1e-4);
    }
}
