package com.quanotra.SmartEco.UI.Viewport.Map;

import android.view.MotionEvent;

/**
 * Detects two-finger gestures that scale and rotate the map at once. The scale factor is the
 * ratio of the previous to the current finger distance, so spreading the fingers gives a factor
 * below 1 (the map scale shrinks, the map zooms in); the rotation delta is the change of the
 * angle between the fingers in radians.
 *
 * When a gesture ends with one finger still down, that finger's moves are filtered ("smart
 * scroll"): they would otherwise pan the map by the jump from the two-finger focus to the finger.
 * Once the finger has been held for SINGLE_FINGER_HOLD_TIME_MS the filter ends and the listener
 * is told, so that it can start dragging from the finger's position.
 */
final class ScaleRotateGestureDetector {

    /** Receives the gesture. */
    interface OnScaleRotateGestureListener {
        /** @return whether the gesture is accepted; if not, no further calls follow for it */
        boolean onScaleRotateBegin(ScaleRotateGestureDetector detector);

        /** @return whether the change was consumed */
        boolean onScaleRotate(ScaleRotateGestureDetector detector);

        void onScaleRotateEnd(ScaleRotateGestureDetector detector);

        void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector);
    }

    /** How long the finger left after a gesture must be held before its moves count again. */
    static final long SINGLE_FINGER_HOLD_TIME_MS = 250;

    private final OnScaleRotateGestureListener mListener;

    private boolean mInProgress;
    private int mFirstFingerId = -1;
    private float mFocusX;
    private float mFocusY;
    private float mPrevSpan;
    private float mCurrSpan;
    private float mPrevAngle;
    private float mCurrAngle;
    private boolean mFilterSingleFingerMoves;
    private long mGestureEndTime;

    ScaleRotateGestureDetector(final OnScaleRotateGestureListener listener) {
        mListener = listener;
    }

    /**
     * @return always true; the detector takes every event
     */
    boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFirstFingerId = event.getPointerId(0);
                mInProgress = false;
                mFilterSingleFingerMoves = false;
                mFocusX = event.getX();
                mFocusY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress && event.getPointerCount() >= 2) {
                    measure(event, -1);
                    mPrevSpan = mCurrSpan;
                    mPrevAngle = mCurrAngle;
                    mFilterSingleFingerMoves = false;
                    mInProgress = mListener.onScaleRotateBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    measure(event, -1);
                    mListener.onScaleRotate(this);
                    mPrevSpan = mCurrSpan;
                    mPrevAngle = mCurrAngle;
                } else if (event.getPointerCount() == 1) {
                    mFocusX = event.getX();
                    mFocusY = event.getY();
                    if (mFilterSingleFingerMoves && event.getEventTime() - mGestureEndTime >= SINGLE_FINGER_HOLD_TIME_MS) {
                        mFilterSingleFingerMoves = false;
                        mListener.onPostScaleRotateSingleFingerHeld(this);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mInProgress) {
                    final int lifted = event.getActionIndex();
                    if (event.getPointerCount() - 1 >= 2) {
                        // Carry on with the fingers left, from their current span and angle.
                        measure(event, lifted);
                        mPrevSpan = mCurrSpan;
                        mPrevAngle = mCurrAngle;
                    } else {
                        final int remaining = lifted == 0 ? 1 : 0;
                        mFocusX = event.getX(remaining);
                        mFocusY = event.getY(remaining);
                        mInProgress = false;
                        mFilterSingleFingerMoves = true;
                        mGestureEndTime = event.getEventTime();
                        mListener.onScaleRotateEnd(this);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onScaleRotateEnd(this);
                }
                mFilterSingleFingerMoves = false;
                break;

            default:
                break;
        }
        return true;
    }

    /** The pointer id of the finger that started the current touch sequence. */
    int getFirstFingerId() {
        return mFirstFingerId;
    }

    /** Whether single-finger moves should be ignored (see the class description). */
    boolean filterSingleFingerMoves() {
        return mFilterSingleFingerMoves;
    }

    /** The midpoint of the two fingers, or the single finger's position. */
    float getFocusX() {
        return mFocusX;
    }

    float getFocusY() {
        return mFocusY;
    }

    /** The ratio of the previous to the current finger distance since the last call. */
    float getScaleFactor() {
        return mCurrSpan > 0 && mPrevSpan > 0 ? mPrevSpan / mCurrSpan : 1.0f;
    }

    /** The change of the angle between the fingers since the last call, in radians. */
    float getRotationDelta() {
        float delta = mCurrAngle - mPrevAngle;
        if (delta > Math.PI) {
            delta -= 2 * Math.PI;
        } else if (delta < -Math.PI) {
            delta += 2 * Math.PI;
        }
        return delta;
    }

    /**
     * Sets focus, span and angle from the first two pointers, skipping the pointer at index skip.
     */
    private void measure(final MotionEvent event, final int skip) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; ++i) {
            if (i == skip) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        final float x1 = event.getX(first);
        final float y1 = event.getY(first);
        final float x2 = event.getX(second);
        final float y2 = event.getY(second);
        mFocusX = (x1 + x2) / 2;
        mFocusY = (y1 + y2) / 2;
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        mCurrSpan = (float) Math.hypot(dx, dy);
        mCurrAngle = (float) Math.atan2(dy, dx);
    }
}
