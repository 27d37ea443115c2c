/*
 * A custom Android view that shows a value from zero to a maximum as a thumb drawable sliding
 * along a track made of two drawables, one on the progress side of the thumb and one on the
 * remaining side. Values come from styled XML attributes in init, from the public setters, or from
 * touch events, and each is clamped to the range before it is stored. Changes to value, size or
 * drawables recompute the drawables' bounds through calculatePositions, which depends on the track
 * length cached by calculateAvailableSpace; onDraw then only paints those stored bounds. Real
 * value changes are reported to an optional listener with a flag saying whether a touch gesture is
 * under way.
 */
package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvera.ORV.R;

public class CustomSeekbar extends View
{
	private int mProgressValue = 0;
	private int mMaxValue      = 0;

	/**
	 * Pixel length the thumb centre can travel along the orientation axis, which is the view's
	 * extent minus padding and the thumb's own size; it stays 0 until onSizeChanged or a drawable
	 * setter runs calculateAvailableSpace.
	 */
	private int        mAvailableSpace = 0;
	private OrientationType mOrientation   = OrientationType.TOP_TO_BOTTOM;

	private DrawableContainer mThumbDrawable    = new DrawableContainer();
	private DrawableContainer mProgressDrawable = new DrawableContainer();
	private DrawableContainer mOtherDrawable    = new DrawableContainer();
	/**
	 * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, and passed to the listener so
	 * programmatic changes can be told apart from touch changes.
	 */
	private boolean mbUserChanged = false;
	/**
	 * When true, each track drawable stops half a thumb short of the thumb centre, so neither one
	 * runs underneath the thumb.
	 */
	private boolean mbSpaceUnderThumb = true;
	
	private OnCustomSeekBarChangeListener mChangeListener = null;

	//**********************************************************************************************
	// { Constructor
	//**********************************************************************************************

	public CustomSeekbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	//**********************************************************************************************
	// }
	//**********************************************************************************************

	//**********************************************************************************************
	// { Inner methods
	//**********************************************************************************************

	private void init(Context context, AttributeSet attrs)
	{
		// Reads the attributes with no default style; the TypedArray must be recycled, which the
		// finally block does even if reading throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomSeekbar, 0, 0);
		try
		{
			int val=a.getInteger(R.styleable.CustomSeekbar_max, 0);
			// Max is set before progress because setProgress clamps to mMaxValue; with max 100 and
			// progress 40, the reverse order would clamp 40 down to the initial max of 0.
			setMax(val);
			
			val = a.getInteger(R.styleable.CustomSeekbar_progress, 0);
			setProgress(val);
			
			// The attribute is an index into the enum's declaration order, so 0 is TOP_TO_BOTTOM
			// and 3 is RIGHT_TO_LEFT; any other value makes values() throw
			// ArrayIndexOutOfBoundsException.
			mOrientation = OrientationType.values()[a.getInteger(R.styleable.CustomSeekbar_orientation, 0)];

			mbSpaceUnderThumb = a.getBoolean(R.styleable.CustomSeekbar_space_under_thumb, mbSpaceUnderThumb);
			
			Drawable drwbl = a.getDrawable(R.styleable.CustomSeekbar_thumb);
			setThumb(drwbl);
			
			drwbl = a.getDrawable(R.styleable.CustomSeekbar_progress_drawble);
			setProgressDrawable(drwbl);
			
			drwbl = a.getDrawable(R.styleable.CustomSeekbar_other_drawble);
			setOtherDrawable(drwbl);
			
			// The factor scales the half-thickness of the track drawables in positioning and their
			// full thickness in onMeasure.
			mProgressDrawable.setFactor(a.getInteger(R.styleable.CustomSeekbar_progress_thickness_factor, 1));
			mOtherDrawable.setFactor(a.getInteger(R.styleable.CustomSeekbar_other_thickness_factor, 1));
		}
		finally
		{
			a.recycle();
		}
	}

	//**********************************************************************************************
	// }
	//**********************************************************************************************

	//**********************************************************************************************
	// { Interface
	//**********************************************************************************************

	public void setOrientation(OrientationType type)
	{
		// Only a redraw and a layout are requested here; the drawable bounds are recomputed when
		// onSizeChanged or another setter next calls calculatePositions.
		if(type != mOrientation)
		{
			mOrientation = type;
			invalidate();
			requestLayout();
		}
	}

	public OrientationType getOrientation()
	{
		return mOrientation;
	}
	
	public void setMax(int max)
	{
		// A negative or unchanged max is ignored, and lowering progress to a smaller max happens
		// here without notifying the listener.
		if(max >= 0 && mMaxValue != max)
		{
			mMaxValue = max;
			if(mProgressValue > max)
			{
				mProgressValue = max;
			}

			calculatePositions();
			invalidate();
		}
	}

	public final int getMax()
	{
		return mMaxValue;
	}

	public boolean setProgress(int progress)
	{
		// Clamps into [0, max], so with max 50 a request of 80 stores 50; the listener fires and
		// true is returned only when the stored value actually changes.
		if(progress < 0)
		{
			progress = 0;
		}
		if(progress > mMaxValue)
		{
			progress = mMaxValue;
		}

		boolean bUpdated = false;
		if(mProgressValue != progress)
		{
			mProgressValue = progress;
			
			calculatePositions();
			
			invalidate();
			bUpdated = true;
			if(mChangeListener != null)
			{
				mChangeListener.onProgressChanged(this, mProgressValue, mbUserChanged);
			}
		}

		return bUpdated;
	}

	private void setInnerDrawable(DrawableContainer container, Drawable drawable)
	{
		// A null drawable is ignored, and set returns false for the drawable already held, so no
		// relayout happens in either case; a layout is requested because onMeasure depends on
		// drawable sizes.
		if(drawable != null)
		{
			if(container.set(drawable, this))
			{
				requestLayout();
				calculateAvailableSpace();
				calculatePositions();
				invalidate();
			}
		}
	}

	public void setThumb(Drawable thumb)
	{
		setInnerDrawable(mThumbDrawable, thumb);
	}
	
	public void setProgressDrawable(Drawable progress)
	{
		setInnerDrawable(mProgressDrawable, progress);
	}
	
	public void setOtherDrawable(Drawable other)
	{
		setInnerDrawable(mOtherDrawable, other);			
	}

	//**********************************************************************************************
	// }
	//**********************************************************************************************

	// Places the thumb at the current value and stretches the two track drawables on either side of it
	private void calculatePositions()
	{
		int indent = 0;
		// Distance of the thumb centre from the start of its travel, proportional to progress.
		int nValueOffset = getThumbValueOffset();
		
		if(mOrientation.isVertical())
		{
			int x = getPaddingLeft() + getRealWidth() / 2;
			// Starting half a thumb in from the padding keeps the thumb fully inside the view at
			// progress 0.
			int y = getPaddingTop() + mThumbDrawable.yoffset();
			int y2 = y;

			indent = mbSpaceUnderThumb ? mThumbDrawable.yoffset() : 0;
			
			if(mOrientation == OrientationType.TOP_TO_BOTTOM)
			{
				y2 += nValueOffset;
				mThumbDrawable.position(x, y2);
				// Example: height 220, no padding, thumb height 20 (yoffset 10), so space is 200;
				// max 100 and progress 25 give offset 50, the thumb centre at 60 spanning 50..70,
				// progress 10..50 and other 70..210.
				mProgressDrawable.position(x, y, nValueOffset - indent);
				mOtherDrawable.position(x, y2 + indent, mAvailableSpace - (nValueOffset+indent));
			}
			else if(mOrientation == OrientationType.BOTTOM_TO_TOP)
			{
				// The offset is mirrored so progress grows from the far end; the roles of the two
				// track drawables swap accordingly.
				nValueOffset = (mAvailableSpace - nValueOffset);
				y2 += nValueOffset;
				mThumbDrawable.position(x, y2);
				mOtherDrawable.position(x, y, nValueOffset - indent);
				mProgressDrawable.position(x, y2 + indent, mAvailableSpace - (nValueOffset+indent));
			}
		}
		else
		{
			// The horizontal branch uses positionV, which sets a horizontal span of the given
			// width with a thickness centred on y.
			int x = getPaddingLeft() + mThumbDrawable.xoffset();
			int y = getPaddingTop() + getRealHeight() / 2;
			int x2 = x;

			indent = mbSpaceUnderThumb ? mThumbDrawable.xoffset() : 0;
			
			if(mOrientation == OrientationType.LEFT_TO_RIGHT)
			{
				x2 += nValueOffset;
				mThumbDrawable.position(x2, y);
				mProgressDrawable.positionV(x, y, nValueOffset - indent);
				mOtherDrawable.positionV(x2 + indent, y, mAvailableSpace - (nValueOffset+indent));
			}
			else if(mOrientation == OrientationType.RIGHT_TO_LEFT)
			{
				nValueOffset = (mAvailableSpace - nValueOffset);
				x2 += nValueOffset;
				mThumbDrawable.position(x2, y);
				mOtherDrawable.positionV(x, y, nValueOffset - indent);
				mProgressDrawable.positionV(x2 + indent, y, mAvailableSpace - (nValueOffset+indent));
			}
		}
	}

	private final int getRealWidth()
	{
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private final int getRealHeight()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int getThumbValueOffset()
	{
		// The long cast keeps progress times space from overflowing int, and a max of 0 yields 0
		// instead of dividing by zero; progress 3, space 200 and max 12 give 50.
		return (mMaxValue == 0) ? 0 : (int)((long)mProgressValue * mAvailableSpace / mMaxValue);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		calculateAvailableSpace();
		calculatePositions();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		// The content width is the widest of the thumb and the factor-scaled track drawables, so a
		// thick track can widen the view beyond the thumb.
		int drwblW = Math.max(mThumbDrawable.width(),
				Math.max(mProgressDrawable.width()*mProgressDrawable.factor(),
						 mOtherDrawable.width()*mOtherDrawable.factor()));
		
		int w = Math.max(drwblW, getSuggestedMinimumWidth());
		int wspec = resolveSizeAndState(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec, 1);
		
		int drwblH = Math.max(mThumbDrawable.height(),
				Math.max(mProgressDrawable.height()*mProgressDrawable.factor(), 
						 mOtherDrawable.height()*mOtherDrawable.factor()));
		
		int h = Math.max(drwblH, getSuggestedMinimumHeight());
		int hspec = resolveSizeAndState(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec, 0);
		
		setMeasuredDimension(wspec, hspec);
	}

	private void calculateAvailableSpace()
	{
		if(mOrientation.isVertical())
		{
			mAvailableSpace = getHeight();
			// Removing the full thumb height lets the thumb centre travel from half a thumb below
			// the top padding to half a thumb above the bottom padding.
			mAvailableSpace -= getPaddingTop() + getPaddingBottom() + mThumbDrawable.height();
		}
		else
		{
			mAvailableSpace = getWidth();
			mAvailableSpace -= getPaddingLeft() + getPaddingRight() + mThumbDrawable.width();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The tracks are drawn first so the thumb paints over them.
		mProgressDrawable.draw(canvas);
		mOtherDrawable.draw(canvas);
		mThumbDrawable.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		// Accepting its own drawables lets them invalidate this view through the callback
		// installed in DrawableContainer.set.
		return who == mThumbDrawable.get() || who == mProgressDrawable.get()
				|| who == mOtherDrawable.get() || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Pushes states such as pressed or enabled to each stateful drawable so selectors change
		// appearance.
		int[] state = getDrawableState();
		updateDrawableState(mThumbDrawable.get(), state);
		updateDrawableState(mProgressDrawable.get(), state);
		updateDrawableState(mOtherDrawable.get(), state);
		invalidate();
	}

	private void updateDrawableState(Drawable drawable, int[] state)
	{
		if(drawable != null && drawable.isStateful())
		{
			drawable.setState(state);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled()) {
            return false;
        }
		
        switch (event.getAction()) 
        {
        	case MotionEvent.ACTION_DOWN:
				{
					// The flag stays true from down to up or cancel, so every change during the
					// gesture is reported as user-made.
					mbUserChanged = true;
					setProgress(getValueByEvent(event));
				}
				break;

			case MotionEvent.ACTION_MOVE:
				{
					setProgress(getValueByEvent(event));
				}
				break;

			case MotionEvent.ACTION_UP:
				{
					mbUserChanged = false;
					// performClick runs on release so click listeners and accessibility see the
					// gesture as a click.
					performClick();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				mbUserChanged = false;
				break;
		}

		// Every event is consumed while enabled; returning false on ACTION_DOWN would stop later
		// MOVE events from arriving.
		return true;
	}

	private int getValueByEvent(MotionEvent event)
	{
		// Maps the touch across the whole view size rather than the thumb travel; with height 200
		// and max 100, y 50 gives 25 top-to-bottom and 75 bottom-to-top, and setProgress clamps
		// touches outside the view.
		return  (mOrientation == OrientationType.TOP_TO_BOTTOM)
				? (int)(mMaxValue*event.getY()/getHeight())
				: (mOrientation == OrientationType.BOTTOM_TO_TOP
				? mMaxValue-(int)(mMaxValue*event.getY()/getHeight())
				: (mOrientation == OrientationType.LEFT_TO_RIGHT
				? (int)(mMaxValue*event.getX()/getWidth())
				: (mOrientation == OrientationType.RIGHT_TO_LEFT
				? mMaxValue-(int)(mMaxValue*event.getX()/getWidth())
				: 0)));			
	}

	public void setOnSeekBarChangeListener(OnCustomSeekBarChangeListener listener)
	{
		mChangeListener = listener;
	}
	
	//**********************************************************************************************
	// { Stuff for Inner types
	//**********************************************************************************************

	private enum OrientationType
	{
		/**
		 * The flag marks the vertical orientations; the no-argument constructor passes false for
		 * the horizontal ones.
		 */
		TOP_TO_BOTTOM   (true),
		BOTTOM_TO_TOP   (true),
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT;

		private final boolean mbVertical; 
		
		private final boolean isVertical() {return mbVertical;}
		
		OrientationType()
		{
			this(false);
		}
		OrientationType(boolean isVertical)
		{
			mbVertical = isVertical;
		}
	};
	
	/**
	 * Holds one drawable with its size and half-size offsets, and places it around a centre point
	 * or along a track segment.
	 */
	private static class DrawableContainer
	{
		private Drawable mDrawable = null;
		
		private int mHeight  = 0;
		private int mWidth   = 0;
		private int mXOffset = 0;
		private int mYOffset = 0;
		
		private int mFactor  = 1;
		public DrawableContainer()
		{
		}

		/**
		 * Returns true only when a different non-null drawable is installed; the old drawable's
		 * callback is cleared, and an intrinsic size of -1 counts as 0.
		 */
		public boolean set(Drawable drawable, Drawable.Callback callback)
		{
			if(mDrawable == drawable)
			{
				return false;
			}
			
			if(mDrawable != null)
			{
				mDrawable.setCallback(null);
			}
			mDrawable = drawable;
			if(mDrawable != null)
			{
				mDrawable.setCallback(callback);
				int height = mDrawable.getIntrinsicHeight() != -1 ? mDrawable.getIntrinsicHeight() : 0;
				int width  = mDrawable.getIntrinsicWidth()  != -1 ? mDrawable.getIntrinsicWidth()  : 0;
				setDimentions(width, height);
			}
			else
			{
				return false;
			}
			return true;
		}
		
		public void setDimentions(int width, int height)
		{
			// Offsets are half the size by integer division, so a width of 21 gives an x offset of
			// 10.
			setDimentions(width, height, width/2, height/2);
		}

		public void setDimentions(int width, int height, int xoffset, int yoffset)
		{
			mWidth   = width;
			mHeight  = height;
			mXOffset = xoffset;
			mYOffset = yoffset;

			if(mDrawable != null)
			{
				// The minimum size can enlarge width and height, but the offsets used for bounds
				// keep the values passed in.
				mWidth  = Math.max(mDrawable.getMinimumWidth(),  mWidth);
				mHeight = Math.max(mDrawable.getMinimumHeight(), mHeight);
			}			
		}
		
		public final void position(int x, int y)
		{
			if(mDrawable != null)
			{
				// Centres the drawable on (x, y); with offset 10 the bounds are 20 wide even when
				// the width is 21.
				mDrawable.setBounds(x-mXOffset, y-mYOffset, x+mXOffset, y+mYOffset);
			}			
		}
		public final void position(int x, int y, int height)
		{
			if(mDrawable != null)
			{
				// The thickness is twice the x offset times the factor, centred on x, and the
				// length runs down from y by the given height.
				mDrawable.setBounds(x-mXOffset*mFactor, y, x+mXOffset*mFactor, y+height);
			}						
		}
		public final void positionV(int x, int y, int width)
		{
			if(mDrawable != null)
			{
				mDrawable.setBounds(x, y-mYOffset*mFactor, x+width, y+mYOffset*mFactor);
			}						
		}		
		public final void draw(Canvas canvas)
		{
			if(mDrawable != null)
			{
				mDrawable.draw(canvas);
			}
		}
		
		public final Drawable get()           {return mDrawable;}
		public final boolean  isValid()       {return mDrawable != null;}
		public final int      xoffset()       {return mXOffset; }
		public final int      yoffset()       {return mYOffset; }
		public final int      width()         {return mWidth;   }
		public final int      height()        {return mHeight;  }
		public final int      factor()        {return mFactor;  }
		
		public final void      setFactor(int factor) {mFactor = factor; }
	}

	//**********************************************************************************************
	// }
	//**********************************************************************************************

	//**********************************************************************************************
	/**
     * A callback that notifies clients when the progress level has been
     * changed, either by the user through a touch gesture or programmatically.
     */
	//**********************************************************************************************
	public interface OnCustomSeekBarChangeListener
	{
		/**
		 * The int is the new clamped progress, and the boolean is true when the change happened
		 * during a touch gesture.
		 */
		public void onProgressChanged(CustomSeekbar sender, int i, boolean b);		
	}
}
