package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melvera.ORV.R;

/**
 * ScrollView with header and footer properties. 
 * Header and Footer has own inset parameters.
 * 
 * <ul>
 * <li><b>scroll_header</b>: layout id, appends it like a header to scroll</li>  
 * <li><b>scroll_header_height_percent</b>: height of header view, 
 * 		set in percent of the view height. [0-100]</li>
 * <li><b>scroll_header_behind_panels</b>: use a copy of the header (with same height) as footer. [false/true]</li>
 * <li><b>scroll_footer</b>: layout id, add it like footer to scroll</li>  
 * <li><b>scroll_footer_height_percent</b>: height of footer view, set in percent of the view height [0-100]</li>  
 * </ul>
 * Available for children: <b>LinearLayout</b>
 *
 */

public class HeaderScrollView extends ScrollView implements ControllableScroll {
	/**
	 * Class.toString() puts "class " in front of the name.
	 */
	private static final String LOG_TAG = HeaderScrollView.class.toString();
	private static final String TAG_CLASS_NAME = HeaderScrollView.class.toString();
	private static final String TAG_HEADER = ".header";
	private static final String TAG_FOOTER = ".footer";

	/**
	 * Receives vertical offsets and the scroll range, not horizontal ones.
	 */
	com.melvera.ORV.Widget.OnScrollChangeListener mHScrollListener = null; // NULL - nobody listen it

	/**
	 * True only when the first child is a LinearLayout; header and footer are attached and sized
	 * only then.
	 */
	private boolean mbHaveCorrectLayout = false;

	/**
	 * -1 passes isCorrectValue but not isValidPercentValue, so onMeasure never sizes the header.
	 */
	private int mnHeaderPercent = -1; // -1 - That's no header
	private View mHeaderView = null;

	private int mnFooterPercent = -1; // -1 - That's no footer
	private View mFooterView = null;

	private int mMaxScrollValue = 0;

	private boolean mIsForcePaddingRecalculation = false;

	/**
	 * @see android.widget.ScrollView
	 */
	public HeaderScrollView(Context context) {
		super(context);

		init(context, null, 0);
	}

	/**
	 * @see android.widget.ScrollView
	 */
	public HeaderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	/**
	 * @see android.widget.ScrollView
	 */
	public HeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	public void setOnHorizontalScrollChangeListener(com.melvera.ORV.Widget.OnScrollChangeListener listener) {
		mHScrollListener = listener;
	}

	/**
	 * Process, calculate, verify all data about initialize
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {

		// Load attributes
		final TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.HeaderScrollView, defStyle,
				0);

		// Use a copy of the header as footer
		boolean bHeaderAsFooter = customAttributes.getBoolean(R.styleable.HeaderScrollView_scroll_header_as_footer, false);

		// Header & Footer percent
		mnHeaderPercent = customAttributes.getInteger(R.styleable.HeaderScrollView_scroll_header_height_percent, mnHeaderPercent);
		// Accepted range is -1..100; the default -1 means no header.
		if (!isCorrectValue(mnHeaderPercent)) {
			throw new IllegalArgumentException("'scroll_header_height_percent' must be between 0 and 100.");
		}
		// Header
		int nLayoutId = customAttributes.getResourceId(R.styleable.HeaderScrollView_scroll_header, 0);
		if (nLayoutId != 0) {
			mHeaderView = LayoutInflater.from(context).inflate(nLayoutId, null);
			if (mHeaderView != null) {
				mHeaderView.setTag(TAG_HEADER);
			} else {
				throw new IllegalArgumentException("Can't inflate. 'scroll_header' parameter must be a valid layout.");
			}
		}

		// Header as Footer
		if (bHeaderAsFooter && mHeaderView != null) {
			// A second inflation, since one view cannot sit in two places. The footer takes the
			// header's percent and the footer attributes are not read.
			mFooterView = LayoutInflater.from(context).inflate(nLayoutId, null);
			if (mFooterView != null) {
				mFooterView.setTag(TAG_FOOTER);
			}
			mnFooterPercent = mnHeaderPercent;
		} else {
			// Continue init footer
			mnFooterPercent = customAttributes.getInteger(R.styleable.HeaderScrollView_scroll_footer_height_percent, mnFooterPercent);
			if (!isCorrectValue(mnFooterPercent)) {
				throw new IllegalArgumentException("'scroll_footer_height_percent' must be between 0 and 100.");
			}

			// Footer
			nLayoutId = customAttributes.getResourceId(R.styleable.HeaderScrollView_scroll_footer, 0);
			if (nLayoutId != 0) {
				mFooterView = LayoutInflater.from(context).inflate(nLayoutId, null);
				if (mFooterView != null) {
					mFooterView.setTag(TAG_FOOTER);
				} else {
					throw new IllegalArgumentException("Can't inflate. 'scroll_footer' parameter must be a valid layout.");
				}
			}
		}
		// Recycled only after every attribute has been read.
		customAttributes.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// layout checking
		mbHaveCorrectLayout = ((getChildLinearLayout() != null));

		// The header goes to index 0 of the child and the footer to its end; this needs the XML
		// children, which exist only once inflation finishes.
		if (mbHaveCorrectLayout) {
			// Add header view
			if (mHeaderView != null) {
				getChildLinearLayout().addView(mHeaderView, 0);
			}
			// Add footer view
			if (mFooterView != null) {
				getChildLinearLayout().addView(mFooterView);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		calculateMaxScrollValue();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (mHScrollListener != null) {
			// Y scroll changes
			if (oldt != t || l == 0) {
				mHScrollListener.onScrollChanged(this, t, oldt, mMaxScrollValue);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int nViewsForAdd = getChildCount();

		final int nHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Check new layout
		if (mbHaveCorrectLayout && isValidHeight(nHeight)) {
			// Add header to target view

			final int nHeaderViewSize = getPercentOf(nHeight, mnHeaderPercent);
			// Example: a height of 800 at 25% gives 200. A -1 percent yields a negative size,
			// which the checks below keep from being applied.
			final int nFooterViewSize = getPercentOf(nHeight, mnFooterPercent);

			if (mHeaderView != null && isValidPercentValue(mnHeaderPercent)) {
				// Heights are written before super.onMeasure so the child measures with them; with
				// fillViewport and no forced recalculation they collapse to 0.
				resizeViewHeight(mHeaderView, (isFillViewport() && !mIsForcePaddingRecalculation) ? 0 : nHeaderViewSize);
			}

			if (mFooterView != null && isValidPercentValue(mnFooterPercent)) {
				resizeViewHeight(mFooterView,
						(isFillViewport() && !mIsForcePaddingRecalculation) ? 0 : nFooterViewSize);
			}
		}

		// Process default operations
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Calculate value of scrollable area for vertical scroll direction 
		if (nViewsForAdd > 0) {
			calculateMaxScrollValue();
		}
	}

	/**
	 * Manually set percent values for header & footer sizes. (0 - 100)
	 * 
	 * @param headerPercent
	 * @param footerPercent
	 */
	public void setHeaderFooterPercent(int headerPercent, int footerPercent) {
		// Values outside 0..100 keep the previous setting, so -1 cannot be restored here.
		// invalidate() only redraws; new heights apply at the next measure pass.
		if (headerPercent >= 0 && headerPercent <= 100) {
			mnHeaderPercent = headerPercent;
		}
		if (footerPercent >= 0 && footerPercent <= 100) {
			mnFooterPercent = footerPercent;
		}

		invalidate();
	}

	/**
	 * If set, header and footer heights are taken from their percent values
	 * even when <b>fillViewport=true</b>; otherwise they are collapsed to 0 in that case.
	 * 
	 * @param val
	 */
	public void setForcePaddingRecalculation(boolean val) {
		// Takes effect at the next measure pass.
		mIsForcePaddingRecalculation = val;
	}

	// Local auxiliary functions
	/**
	 * Calculate new values of space of scrollable area
	 */
	private void calculateMaxScrollValue() {
		final int mOld = mMaxScrollValue;
		mMaxScrollValue = getScrollRange();

		// call listener only for change
		if (mHScrollListener != null && mOld != mMaxScrollValue) {
			mHScrollListener.onMaxScrollValueChanged(mMaxScrollValue);
		}
	}

	/**
	 * 
	 * @return LinearLayout first child of this view
	 */
	private LinearLayout getChildLinearLayout() {
		LinearLayout layout = null;

		if (getChildCount() > 0) {
			try {
				// A child of another type is logged and treated as absent.
				layout = (LinearLayout) getChildAt(0);
			} catch (ClassCastException e) {
				Log.e(LOG_TAG, "Child layout should be LinearLayout to add header and footer");
			}
		}
		return layout;
	}

	/**
	 * Move the view to the end of the layout
	 * 
	 * @param view
	 * @param layout
	 */
	private void moveViewBottom(View view, ViewGroup layout) {
		if (layout != null && view != null) {
			layout.removeView(view);
			layout.addView(view);
		}
	}

	// Auxiliary functions
	/**
	 * Resize height property of view
	 * 
	 * @param view
	 * @param nSize
	 */
	private void resizeViewHeight(View view, int nSize) {
		ViewGroup.LayoutParams mParams = view.getLayoutParams();
		if (mParams != null) {
			// Only the params field changes, with no requestLayout; onMeasure relies on calling
			// this before the child is measured.
			mParams.height = nSize;
		}
	}

	/**
	 * Return true if are correct values for % value in ScrollView
	 * 
	 * @param nValue
	 * @return
	 */
	private final boolean isValidPercentValue(int nValue) {
		return (nValue >= 0 && nValue <= 100);
	}

	/**
	 * Return true if value is -1 (disable) or valid %
	 * 
	 * @param nValue
	 * @return
	 */
	private final boolean isCorrectValue(int nValue) {
		return (nValue >= -1 && nValue <= 100);
	}

	/**
	 * Return value of <b>nPercent%</b> of <b>nValue</b>
	 * 
	 * @param nValue
	 * @param nPercent
	 * @return
	 */
	private final int getPercentOf(int nValue, int nPercent) {
		// Integer division truncates: 333 at 50% gives 166. With heights under 50000 the product
		// stays far below int overflow.
		return ((nValue * nPercent) / 100);
	}

	/**
	 * Return true if the height is usable for header and footer sizing
	 * 
	 * @param nHeight
	 * @return
	 */
	private final boolean isValidHeight(int nHeight) {
		// A zero or oversized height skips header and footer sizing.
		return (nHeight > 0 && nHeight < 50000);
	}

	/**
	 * Return the maximum vertical scroll offset of the first child
	 * 
	 * @return
	 */
	private int getScrollRange() {
		int scrollRange = 0;
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// Example: a child 1200 tall in an 800 view with 20 top and 20 bottom padding gives
			// 1200 - 760 = 440. Negative results clamp to 0.
			scrollRange = Math.max(0, child.getMeasuredHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
		}
		return scrollRange;
	}

	@Override
	public void keyScrollUp() {
		pageScroll(FOCUS_UP);
	}

	@Override
	public void keyScrollDown() {
		pageScroll(FOCUS_DOWN);
	}

	@Override
	public void scrollVerticalTo(int newY) {
		// Keeps the current horizontal offset.
		scrollTo(getScrollX(), newY);
	}

}
