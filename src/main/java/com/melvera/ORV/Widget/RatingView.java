/*
 * Draws the current rating as a row of copies of one drawable, rendered once into a cached bitmap
 * and positioned inside the padded area by gravity. The view measures itself for the maximum
 * number of items, so a lower rating fills only part of that width. The setters clamp the rating
 * to between zero and the maximum, lower the rating when the maximum drops below it, and clear the
 * bitmap so the next draw rebuilds it.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.melvera.ORV.R;

public class RatingView extends View{
    private Drawable mRatingItem = null;
    private int mnRatingItemsMax = 5;
    private int mnRating = 5;
    private int mGravity = Gravity.CENTER;

    /**
     * Cache of the drawn items, sized for the current rating; null means the next draw rebuilds
     * it.
     */
    private Bitmap mBitmap = null;

    private Rect mContainerRect = new Rect(0, 0, 0, 0);
    private Rect mItemRect = new Rect(0, 0, 0, 0);

    public RatingView(final Context context){
        super(context);
        init(context, null, 0);
    }

    public RatingView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RatingView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    private void init(final Context context, final AttributeSet attrs, final int defStyle){
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RatingView, 0, 0);

        try{
            mRatingItem = typedArray.getDrawable(R.styleable.RatingView_android_src);
            // The maximum is set before the rating, so the XML rating is clamped against the XML
            // maximum; android:max is read as a float and truncated.
            setRatingMaxInner((int) typedArray.getFloat(R.styleable.RatingView_android_max, mnRatingItemsMax));
            setRatingInner(typedArray.getInt(R.styleable.RatingView_rating, mnRating));

            mGravity = typedArray.getInt(R.styleable.RatingView_android_gravity, mGravity);
        }finally{
            typedArray.recycle();
        }
    }

    public void setRating(final int value){
        if(setRatingInner(value) != false){
            mBitmap = null;
            postInvalidate();
        }
    }

    /**
     * Clamps to 0..max and returns true only when the stored rating changes. E.g. with max 5 and
     * rating 5, a value of 7 clamps to 5 and returns false, so setRating does not redraw.
     */
    private boolean setRatingInner(final int value){
        boolean result = false;

        if(mnRating != value){
            int checkValue = value;

            if(checkValue >= mnRatingItemsMax){
                checkValue = mnRatingItemsMax;
            }else if(checkValue < 0){
                checkValue = 0;
            }

            if(mnRating != checkValue){
                mnRating = checkValue;
                result = true;
            }
        }

        return result;
    }

    public void setRatingMax(final int value){
        if(setRatingMaxInner(value) != false){
            mBitmap = null;
            // The measured width is sized for the maximum, so it is measured again.
            requestLayout();
            postInvalidate();
        }
    }

    /**
     * Negative values become 0. A rating at or above the new maximum is lowered to it, e.g. a
     * rating of 5 with a new maximum of 3 becomes 3.
     */
    private boolean setRatingMaxInner(final int value){
        boolean result = false;

        if(mnRatingItemsMax != value){
            int checkValue = value;

            if(checkValue < 0){
                checkValue = 0;
            }

            if(mnRatingItemsMax != checkValue){
                mnRatingItemsMax = checkValue;

                if(mnRating >= mnRatingItemsMax){
                    setRatingInner(mnRatingItemsMax);
                }

                result = true;
            }
        }

        return result;
    }

    private void createBitmap(){
        // The width covers only the rated items, not the maximum, and each item takes the
        // drawable's minimum size.
        mBitmap = Bitmap.createBitmap(mRatingItem.getMinimumWidth() * mnRating, mRatingItem.getMinimumHeight(), Bitmap.Config.ARGB_8888);
    }

    private void drawItemsOnBitmap(final Canvas needCanvas){
        // Items are placed side by side at multiples of the minimum width, e.g. at 0, 24 and 48
        // for a 24-pixel drawable and a rating of 3.
        int nextOffsetX = 0;
        for(int i = 0; i < mnRating; i++){
            mRatingItem.setBounds(nextOffsetX, 0, nextOffsetX + mRatingItem.getMinimumWidth(), mRatingItem.getMinimumHeight());
            mRatingItem.draw(needCanvas);

            nextOffsetX += mRatingItem.getMinimumWidth();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
        int desiredWidth = getPaddingLeft() + getPaddingRight();
        int desiredHeight = getPaddingBottom() + getPaddingTop();
        int resultWidth = 0;
        int resultHeight = 0;

        if(mRatingItem != null){
            // Reserves room for the maximum number of items rather than the current rating, so the
            // size does not change with the rating.
            desiredWidth += mRatingItem.getMinimumWidth() * mnRatingItemsMax;
        }

        int minimumWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        desiredWidth = Math.max(minimumWidth, desiredWidth);

        // resolveSizeAndState fits the desired size to the parent's measure spec, capping it under
        // AT_MOST and taking the given size under EXACTLY.
        resultWidth = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);



        if(mRatingItem != null){
            desiredHeight += mRatingItem.getMinimumHeight();
        }

        int minimumHeight = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();

        desiredHeight = Math.max(minimumHeight, desiredHeight);

        resultHeight = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(resultWidth, resultHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Nothing is drawn when there are no items, no rating or no drawable.
        if(mnRatingItemsMax <= 0 || mnRating <= 0 || mRatingItem == null){
            return;
        }

        if(mBitmap == null){
            createBitmap();

            drawItemsOnBitmap(new Canvas(mBitmap));
        }

        mContainerRect.left = getPaddingLeft();
        mContainerRect.top = getPaddingTop();
        mContainerRect.right = getWidth() - getPaddingRight();
        mContainerRect.bottom = getHeight() - getPaddingBottom();

        // Places the cached bitmap within the padded area by gravity, centered by default.
        Gravity.apply(mGravity, mBitmap.getWidth(), mBitmap.getHeight(), mContainerRect, 0, 0, mItemRect);

        canvas.drawBitmap(mBitmap, mItemRect.left, mItemRect.top, null);
    }
}
