/*
 * Lays out children in runs along a horizontal or vertical axis, placing each one with Android's
 * Gravity.apply inside the padded area. Children that share a gravity also share one running
 * offset, so each is pushed past the previous child anchored to the same edge or center. Children
 * without a gravity of their own use the layout gravity and a single default offset.
 * processMeasureChild registers an offset holder for each child gravity during measurement, and
 * onLayout relies on those holders, zeroing them all before it walks the children in index order.
 * A child's own orientation, when set, overrides the layout orientation for that child only.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;

public class ORVSequenceLayout extends ORVAbstractPercentLayout {

    /**
     * Mutable int box, so that every child with the same gravity can share one running offset and
     * advance it.
     */
    private static class OffsetHolder {
        public int value;

        public OffsetHolder(final int value) {
            this.value = value;
        }

        public void clear() {
            value = 0;
        }
    }

    public static class LayoutParams extends ORVAbstractPercentLayout.LayoutParams {
        /**
         * onLayout treats 0 as horizontal and any other set value as vertical, because
         * haveOrientation already filters out NO_ORIENTATION.
         */
        public final int NO_ORIENTATION = -1;
        public final int HORIZONTAL = 0;
        public final int VERTICAL = 1;

        /**
         * 0 means the child has no gravity of its own, so the layout's gravity and default offset
         * apply.
         */
        private int mLayoutGravity = 0;
        private int mLayoutOrientation = NO_ORIENTATION;

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            
            TypedArray listOfAttributes = null;
            try{
                listOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.ORVSequenceLayout);
                mLayoutGravity = listOfAttributes.getInt(R.styleable.ORVSequenceLayout_android_layout_gravity, mLayoutGravity);
                mLayoutOrientation = listOfAttributes.getInt(R.styleable.ORVSequenceLayout_layout_orientation, mLayoutOrientation);
            }finally{
                // The TypedArray is recycled even if reading an attribute throws.
                if(listOfAttributes != null){
                    listOfAttributes.recycle();
                }
            }
        }

        /**
         * Only width and height are copied, so the child gets no gravity or orientation of its
         * own.
         */
        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source.width, source.height);
        }

        /**
         * Copy constructor that also keeps the gravity and orientation.
         */
        public LayoutParams(final ORVSequenceLayout.LayoutParams source) {
            super(source);

            mLayoutGravity = source.mLayoutGravity;
            mLayoutOrientation = source.mLayoutOrientation;
        }

        public boolean haveGravity() {
            return (mLayoutGravity != 0);
        }

        public boolean haveOrientation() {
            return mLayoutOrientation != NO_ORIENTATION;
        }
    }


    // 0 = horizontal, 1 = vertical
    private int mOrientation = 0;
    private int mGravity = Gravity.CENTER;

    /**
     * Offsets keyed by child gravity value, with fresh holders put in during each measure pass.
     */
    private SparseArray<OffsetHolder> mOffsetMap = new SparseArray<OffsetHolder>();
    /**
     * Shared offset for children that set no gravity of their own.
     */
    private OffsetHolder mDefaultOffset = new OffsetHolder(0);

    /**
     * Reused across layout passes, so no rects are allocated per child.
     */
    private Rect mLayoutContainerRect = new Rect();
    private Rect mLayoutViewRect = new Rect();

    public ORVSequenceLayout(final Context context) {
        super(context);
    }

    public ORVSequenceLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ORVSequenceLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs){
        TypedArray listOfAttributes = null;

        try{
            listOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.ORVSequenceLayout);

            mOrientation = listOfAttributes.getInt(R.styleable.ORVSequenceLayout_android_orientation, mOrientation);
            mGravity = listOfAttributes.getInt(R.styleable.ORVSequenceLayout_android_gravity, mGravity);
        }finally{
            if(listOfAttributes != null){
                listOfAttributes.recycle();
            }
        }
    }


    @Override
    protected void processMeasureChild(final View child, final ORVAbstractPercentLayout.LayoutParams params) {
        final LayoutParams lp = (LayoutParams) params;

        if(lp.haveGravity() != false){
            // Children with the same gravity map to one key, so the last put wins and they all
            // share that holder.
            mOffsetMap.put(lp.mLayoutGravity, new OffsetHolder(0));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int childCount = getChildCount();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        // The bounds are relative to this view, so the right and bottom edges are measured from
        // zero and exclude padding; e.g. l=100, r=400 and paddingRight 10 give 290.
        final int containerBottom = b - t - paddingBottom;
        final int containerRight = r - l - paddingRight;

        // Offsets persist between calls, so they must be zeroed here or each layout pass would
        // push the children further out.
        mDefaultOffset.clear();
        for(int i = 0; i < mOffsetMap.size(); i++){
            mOffsetMap.valueAt(i).clear();
        }

        mLayoutContainerRect.set(paddingLeft, paddingTop, containerRight, containerBottom);

        for(int i = 0; i < childCount; i++){
            final View singleChild = getChildAt(i);

            // GONE children take no space and leave the offsets untouched.
            if(singleChild.getVisibility() == GONE){
                continue;
            }

            final LayoutParams lp = (LayoutParams) singleChild.getLayoutParams();

            final int childWidth = singleChild.getMeasuredWidth();
            final int childHeight = singleChild.getMeasuredHeight();
            int childGravity = mGravity;
            int childOrientation;

            OffsetHolder offsetHolder = null;

            if(lp.haveGravity() != false){
                childGravity = lp.mLayoutGravity;
                offsetHolder = mOffsetMap.get(childGravity);
            }else{
                offsetHolder = mDefaultOffset;
            }

            if(lp.haveOrientation() != false){
                childOrientation = lp.mLayoutOrientation;
            }else{
                childOrientation = mOrientation;
            }

            // Horizontal runs advance the x adjustment by width, and vertical runs advance the y
            // adjustment by height.
            if(childOrientation == 0){
                additionalOffsetCorrection(offsetHolder, childWidth, childGravity);

                // Gravity.apply moves the child away from its anchor by the offset: rightward for
                // LEFT, leftward for RIGHT, and right of center for centered gravity. E.g. LEFT
                // children of widths 40 and 60 start at 0 and 40 from the left, with the offset
                // ending at 100.
                Gravity.apply(childGravity, childWidth, childHeight, mLayoutContainerRect, offsetHolder.value, 0, mLayoutViewRect);

                correctOffset(offsetHolder, mLayoutViewRect.width(), childGravity);
            }else{
                additionalOffsetCorrection(offsetHolder, childHeight, childGravity);

                Gravity.apply(childGravity, childWidth, childHeight, mLayoutContainerRect, 0, offsetHolder.value, mLayoutViewRect);

                correctOffset(offsetHolder, mLayoutViewRect.height(), childGravity);
            }


            singleChild.layout(mLayoutViewRect.left, mLayoutViewRect.top, mLayoutViewRect.right, mLayoutViewRect.bottom);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        return (p instanceof LayoutParams);
    }

    /**
     * Advances a group's offset after a child is placed. For fully centered gravity only half the
     * size plus one is added, because the next child adds its own half. E.g. centered widths 40
     * then 60 around c: the first spans c-20..c+20 and the offset becomes 21; the second reaches
     * 51 and spans c+21..c+81.
     */
    private void correctOffset(final OffsetHolder offset, final int dx, final int gravity){
        if(haveMask(gravity, Gravity.CENTER) != false){
            offset.value += dx / 2 + 1;
        }else{
            offset.value += dx;
        }
    }

    /**
     * Before a centered child that is not first in its group is placed, half its size is added so
     * it starts past the previous child instead of centering over it; the first child, at offset
     * 0, stays centered.
     */
    private void additionalOffsetCorrection(final OffsetHolder offset, final int dx, final int gravity){
        if(offset.value != 0 && haveMask(gravity, Gravity.CENTER) != false){
            offset.value += dx / 2;
        }
    }

    /**
     * True only when each axis of data carries exactly the mask's gravity on that axis. Gravity.CENTER needs both horizontal and vertical
     * centering, so CENTER_HORIZONTAL alone takes the full-size path.
     */
    private boolean haveMask(final int data, final int mask){
        return ((data & Gravity.HORIZONTAL_GRAVITY_MASK) == (mask & Gravity.HORIZONTAL_GRAVITY_MASK))
                && ((data & Gravity.VERTICAL_GRAVITY_MASK) == (mask & Gravity.VERTICAL_GRAVITY_MASK));
    }

}
