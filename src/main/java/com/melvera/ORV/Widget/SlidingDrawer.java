/*
 * The drawer's position is one number, mShown, the pixels of content in view along the sliding
 * axis. onMeasure sets its range (mContentExtent), onLayout seeds it from the resting state, and
 * placeChildren turns it into the handle's and content's positions. Touches on the handle drive
 * it: onInterceptTouchEvent and onTouchEvent share the down position and the tracking flags, a
 * drag writes mShown through setShown, and release hands over to moveToState, which either jumps
 * or runs a ValueAnimator that feeds setShown until it commits. After construction mState changes
 * only in moveToState, so during a drag or an animation it still names the state the drawer left.
 */
package com.melvera.ORV.Widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.melvera.ORV.R;

/**
 * Drawer that slides in from the bottom or the right edge of its own area. It holds two children
 * named by the handle and content attributes: the handle stays in view, the content slides out
 * behind it. The drawer rests in one of three states: fully closed (closedRatio of the content
 * shows), partially opened (partialClosedRatio of it shows) or fully opened. Dragging the handle
 * moves it, and on release it settles in the nearest state; a tap on the handle steps to the next
 * state. The listener hears the drawer's size (handle plus the content in view, along the sliding
 * axis) on every change, with inState true once the drawer rests in a state.
 */
public class SlidingDrawer extends ViewGroup {

    /**
     * shownForState sizes any value other than these three as closed, including an unexpected one
     * read from the state attribute.
     */
    public static final int STATE_CLOSED = -10000;
    public static final int STATE_PARTIALLY_OPENED = -10001;
    public static final int STATE_OPENED = -10002;

    /** Values of the fromEdge attribute */
    public static final int EDGE_BOTTOM = 0;
    public static final int EDGE_RIGHT = 1;

    private static final int ANIMATION_DURATION_MS = 250;

    public interface OnDrawerSizeChangedListener {
        /**
         * size is handleExtent() plus mShown; while inState is false, state is still the state
         * being left.
         */
        void onDrawerSizeChanged(int state, boolean inState, int size);
    }

    private final int mHandleId;
    private final int mContentId;
    private final int mFromEdge;
    /**
     * Both offsets are taken off the sliding axis when sizing the content; mBottomOffset also
     * keeps the handle that far from the near edge (bottom, or right).
     */
    private final int mBottomOffset;
    private final int mTopOffset;
    private final boolean mAnimateOnClick;
    private final boolean mAnimateFling;
    /**
     * Fractions of mContentExtent: 0 hides all content when closed, 0.5 shows half of it when
     * partially opened.
     */
    private final float mClosedRatio;
    private final float mPartialClosedRatio;
    private final int mTouchSlop;

    private View mHandle;
    private View mContent;
    private int mState;
    /** Content in view, in pixels along the sliding axis */
    private int mShown = -1;
    /**
     * Set in onMeasure; the content in view when fully opened.
     */
    private int mContentExtent = 0;

    /**
     * mTracking holds while a touch that began on the handle continues; mDragging once it has
     * moved past the slop.
     */
    private boolean mTracking = false;
    private boolean mDragging = false;
    private float mDownPos;
    /**
     * Snapshot at the down event, so a drag sets mShown relative to where it started rather than
     * adding up each move.
     */
    private int mDownShown;
    /**
     * Non-null only while an animation is running or about to run; cleared when it is cancelled or
     * ends.
     */
    private ValueAnimator mAnimator = null;
    private OnDrawerSizeChangedListener mListener = null;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
        mState = a.getInt(R.styleable.SlidingDrawer_state, STATE_CLOSED);
        mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
        mFromEdge = a.getInt(R.styleable.SlidingDrawer_fromEdge, EDGE_BOTTOM);
        mBottomOffset = a.getDimensionPixelSize(R.styleable.SlidingDrawer_bottomOffset, 0);
        mTopOffset = a.getDimensionPixelSize(R.styleable.SlidingDrawer_topOffset, 0);
        mAnimateOnClick = a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
        mAnimateFling = a.getBoolean(R.styleable.SlidingDrawer_animateFling, true);
        mClosedRatio = a.getFloat(R.styleable.SlidingDrawer_closedRatio, 0f);
        mPartialClosedRatio = a.getFloat(R.styleable.SlidingDrawer_partialClosedRatio, 0.5f);
        a.recycle();
        if (mHandleId == 0 || mContentId == 0) {
            throw new IllegalArgumentException("The handle and content attributes must refer to children.");
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDrawerSizeChangedListener(OnDrawerSizeChangedListener listener) {
        mListener = listener;
    }

    public boolean isFullyClosed() {
        // isMoving makes all three queries false during a drag or an animation, whatever mState
        // holds.
        return !isMoving() && mState == STATE_CLOSED;
    }

    public boolean isPartiallyOpened() {
        return !isMoving() && mState == STATE_PARTIALLY_OPENED;
    }

    public boolean isFullyOpened() {
        return !isMoving() && mState == STATE_OPENED;
    }

    /**
     * Always animates, whatever the animateOnClick attribute says.
     */
    public void animateOpenDrawer() {
        moveToState(STATE_OPENED, true);
    }

    private boolean isMoving() {
        return mDragging || (mAnimator != null && mAnimator.isRunning());
    }

    private boolean isVertical() {
        return mFromEdge != EDGE_RIGHT;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        if (mHandle == null || mContent == null) {
            throw new IllegalArgumentException("The handle and content attributes must refer to children.");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (isVertical()) {
            measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
            // Example: height 1000, top offset 50, bottom offset 0, handle 100 tall gives an
            // extent of 850; Math.max keeps it at 0 when the handle and offsets take all the room.
            mContentExtent = Math.max(0, height - mTopOffset - mBottomOffset - mHandle.getMeasuredHeight());
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mContentExtent, MeasureSpec.EXACTLY));
        } else {
            measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
            mContentExtent = Math.max(0, width - mTopOffset - mBottomOffset - mHandle.getMeasuredWidth());
            mContent.measure(MeasureSpec.makeMeasureSpec(mContentExtent, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The first layout, and any size change while at rest, recomputes mShown from the state so
        // a new extent is honoured; during a move the position is kept.
        if (mShown < 0 || (!isMoving() && changed)) {
            mShown = shownForState(mState);
        }
        placeChildren();
        if (changed) {
            notifySize(!isMoving());
        }
    }

    private void placeChildren() {
        final int width = getWidth();
        final int height = getHeight();
        if (isVertical()) {
            // Example: height 1000, bottom offset 0, shown 425, handle 100 tall puts the handle
            // top at 475 and the content top at 575; the 850-pixel content then runs past the
            // bottom edge, and only its first 425 pixels are in view.
            final int handleTop = height - mBottomOffset - mShown - mHandle.getMeasuredHeight();
            mHandle.layout(0, handleTop, mHandle.getMeasuredWidth(), handleTop + mHandle.getMeasuredHeight());
            final int contentTop = handleTop + mHandle.getMeasuredHeight();
            mContent.layout(0, contentTop, mContent.getMeasuredWidth(), contentTop + mContent.getMeasuredHeight());
        } else {
            final int handleLeft = width - mBottomOffset - mShown - mHandle.getMeasuredWidth();
            mHandle.layout(handleLeft, 0, handleLeft + mHandle.getMeasuredWidth(), mHandle.getMeasuredHeight());
            final int contentLeft = handleLeft + mHandle.getMeasuredWidth();
            mContent.layout(contentLeft, 0, contentLeft + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
        }
    }

    private int shownForState(int state) {
        switch (state) {
            case STATE_OPENED:
                return mContentExtent;
            case STATE_PARTIALLY_OPENED:
                // Example: extent 850 and ratio 0.5 give 425.
                return Math.round(mContentExtent * mPartialClosedRatio);
            default:
                return Math.round(mContentExtent * mClosedRatio);
        }
    }

    private int handleExtent() {
        return isVertical() ? mHandle.getHeight() : mHandle.getWidth();
    }

    private void notifySize(boolean inState) {
        if (mListener != null) {
            mListener.onDrawerSizeChanged(mState, inState, handleExtent() + mShown);
        }
    }

    private void setShown(int shown) {
        // Clamps a drag between the closed size and the full extent; with extent 850 and
        // closedRatio 0 that is 0 to 850.
        mShown = Math.max(shownForState(STATE_CLOSED), Math.min(mContentExtent, shown));
        placeChildren();
        invalidate();
        notifySize(false);
    }

    private void moveToState(final int state, boolean animate) {
        // A running animation is cancelled first; its cancel listener marks it so its end handler
        // does not commit a stale state.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        final int target = shownForState(state);
        // With no animation, or nothing to move, the state is committed at once and reported with
        // inState true.
        if (!animate || target == mShown) {
            mState = state;
            mShown = target;
            placeChildren();
            invalidate();
            notifySize(true);
            return;
        }
        // Each frame goes through setShown, so the listener hears every step with inState false.
        mAnimator = ValueAnimator.ofInt(mShown, target);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setShown((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator calls onAnimationCancel before onAnimationEnd, so a cancelled run
                // leaves mState and mAnimator to whoever cancelled it.
                if (!mCancelled) {
                    mAnimator = null;
                    mState = state;
                    mShown = target;
                    placeChildren();
                    notifySize(true);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Closed steps to partially opened, partially opened to fully opened, fully opened to closed.
     */
    private int nextState() {
        switch (mState) {
            case STATE_CLOSED:
                return STATE_PARTIALLY_OPENED;
            case STATE_PARTIALLY_OPENED:
                return STATE_OPENED;
            default:
                return STATE_CLOSED;
        }
    }

    /**
     * The state whose resting size is nearest to the size in view.
     */
    private int nearestState() {
        int best = STATE_CLOSED;
        int bestDistance = Integer.MAX_VALUE;
        // Example: extent 850, ratios 0 and 0.5 give sizes 0, 425 and 850; mShown 600 is 600, 175
        // and 250 away, so partially opened wins. The strict comparison gives a tie to the earlier
        // state.
        for (int state : new int[] { STATE_CLOSED, STATE_PARTIALLY_OPENED, STATE_OPENED }) {
            final int distance = Math.abs(shownForState(state) - mShown);
            if (distance < bestDistance) {
                best = state;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean isOnHandle(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        // Handle bounds are in this view's coordinates, the same frame as the event's.
        return x >= mHandle.getLeft() && x < mHandle.getRight() && y >= mHandle.getTop() && y < mHandle.getBottom();
    }

    private float axisPosition(MotionEvent ev) {
        return isVertical() ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // The down is recorded but never intercepted, so the handle's own children still
            // receive taps.
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A move past the touch slop turns the touch into a drag, taking it from the
                // handle's children.
                if (mTracking && Math.abs(axisPosition(ev) - mDownPos) > mTouchSlop) {
                    startDragging();
                    return true;
                }
                return false;
            default:
                // An up or cancel seen here means a child kept the whole touch, so the drawer does
                // not step to the next state.
                mTracking = false;
                return false;
        }
    }

    private void onDown(MotionEvent ev) {
        mTracking = isOnHandle(ev);
        mDragging = false;
        mDownPos = axisPosition(ev);
        // Taken even off the handle; mTracking false makes later moves ignore it.
        mDownShown = mShown;
    }

    private void startDragging() {
        mDragging = true;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch: taken if it is on the handle.
                onDown(ev);
                // A touch off the handle is declined, so its later events are not delivered here.
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                if (!mDragging && Math.abs(axisPosition(ev) - mDownPos) > mTouchSlop) {
                    startDragging();
                }
                if (mDragging) {
                    // Moving towards the far edge (up, or left) brings more content into view.
                    setShown(mDownShown + Math.round(mDownPos - axisPosition(ev)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                mTracking = false;
                // A drag settles in the nearest state; a touch that never passed the slop counts
                // as a tap and steps on.
                if (mDragging) {
                    mDragging = false;
                    moveToState(nearestState(), mAnimateFling);
                } else {
                    moveToState(nextState(), mAnimateOnClick);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still settles in a resting state rather than staying where the
                // finger left it.
                if (mDragging) {
                    mDragging = false;
                    moveToState(nearestState(), mAnimateFling);
                }
                mTracking = false;
                return true;
            default:
                return mTracking;
        }
    }
}
