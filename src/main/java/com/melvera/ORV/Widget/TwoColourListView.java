/*
 * Extends ListView with optional header and footer rows inflated from XML attributes, an adapter
 * wrapper that gives rows alternating themed backgrounds, and a pixel-based vertical scroll model.
 * init reads the attributes at construction. setAdapter then adds the header and footer rows and
 * wraps the caller's adapter in TwoColourAdapter, and onMeasure sizes those rows as percentages of
 * the list height. The inner PixelScrollCalculator is refreshed from onFinishInflate and
 * computeScroll. It converts the first visible row and its offset into a pixel scroll value and
 * back, assuming equal heights within headers, within regular rows and within footers, and reports
 * changes to an OnScrollChangeListener.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;

public class TwoColourListView extends ListView implements ControllableScroll
{

    /**
     * Shared scroll model; it reads this list's child views and row counts, so its values only
     * mean something after layout.
     */
    private PixelScrollCalculator mScrollCalculator = new PixelScrollCalculator();
    private View mViewHeader = null, mViewFooter = null;
    /**
     * Header and footer values stay -1 unless init sets them, and onMeasure skips any value
     * outside 0..100. Values set from attributes are stored already scaled by percent_of_total.
     */
    private int mPercentHeader = -1, mPercentFooter = -1, mPercentOfTotal = -1;
    private boolean mbHeaderAsFooter = false, mIsUseTwoColor = true;
    private boolean mShowSelection = true;
    /**
     * Adapter positions whose rows get the no-selection background; null treats every position as
     * selectable. It is read only when setAdapter builds a new wrapper.
     */
    private ArrayList<Integer> mNoSelPositionsList = null;

    public TwoColourListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public TwoColourListView(Context context) {
        this(context, null, 0);
        init(context, null, 0);
    }

    public TwoColourListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // The local helper class below reads this TypedArray, so it must stay open until the
        // finally block recycles it.
        final TypedArray customAttributes = context.obtainStyledAttributes(attrs, com.melvera.ORV.R.styleable.TwoColourListView, defStyle, 0);
        try
        {
            LayoutInflater li = LayoutInflater.from(context);
            class FooterHeaderCreator
            {
                View getView(int index)
                {
                    View view = null;

                    int nLayoutId = customAttributes.getResourceId(index, 0);
                    if (nLayoutId != 0)
                    {
                        // Inflated without a parent, so the view gets no layout params from a root
                        // and the following lines supply them.
                        view = li.inflate(nLayoutId, null);
                        if (view != null)
                        {
                            // AbsListView.LayoutParams is needed because applyViewHeight later
                            // casts the header and footer params to that type.
                            AbsListView.LayoutParams vlp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                            view.setLayoutParams(vlp);
                        }
                    }

                    return view;
                }

                int getPercent(int index, int def)
                {
                    return customAttributes.getInteger(index, def);

                }
            }

            FooterHeaderCreator createHelper = new FooterHeaderCreator();

            mIsUseTwoColor = customAttributes.getBoolean(R.styleable.TwoColourListView_use_two_color, true);

            mViewHeader = createHelper.getView(R.styleable.TwoColourListView_header);
            // Defaults to 100, so percentages are taken of the whole list height unless the
            // attribute says otherwise.
            mPercentOfTotal = customAttributes.getInteger(R.styleable.TwoColourListView_percent_of_total, 100);
            if (mViewHeader != null)
            {
                // Scales the attribute by percent_of_total: header_height_percent 20 with
                // percent_of_total 50 gives 100.0*20/50 = 40, so 40% of the list height. With no
                // header percent set, the -1 default is scaled too and stays negative for a
                // positive total.
                mPercentHeader = (int)(100.0 * createHelper.getPercent(R.styleable.TwoColourListView_header_height_percent, mPercentHeader) / mPercentOfTotal);
            }

            mbHeaderAsFooter = customAttributes.getBoolean(R.styleable.TwoColourListView_header_as_footer, mbHeaderAsFooter);

            if (!mbHeaderAsFooter)
            {
                mViewFooter = createHelper.getView(R.styleable.TwoColourListView_footer);
                if (mViewFooter != null)
                {
                    // With no footer_height_percent, the header's already scaled percent is passed
                    // as the default and is scaled a second time.
                    mPercentFooter = (int)(100.0 * createHelper.getPercent(R.styleable.TwoColourListView_footer_height_percent, mPercentHeader) / mPercentOfTotal);
                }
            } else
            {
                if (mViewHeader != null)
                {
                    // The header layout is inflated again so the footer is a separate view; one
                    // view instance cannot sit in the list both as header and as footer.
                    mViewFooter = createHelper.getView(R.styleable.TwoColourListView_header);
                    if (mViewFooter != null)
                    {
                        mPercentFooter = (int)(100.0 * createHelper.getPercent(R.styleable.TwoColourListView_header_height_percent, mPercentHeader) / mPercentOfTotal);
                    }
                }
            }

        } catch (NullPointerException e)
        {
            Log.e("TwoColourListView", e.getLocalizedMessage());
        } finally
        {
            // Recycled on every path, including after a caught NullPointerException.
            customAttributes.recycle();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (adapter != null)
        {
            // getAdapter still returns the previous adapter here. Header and footer rows are added
            // on the first call or when the previous adapter was not a HeaderViewListAdapter.
            ListAdapter innerAdapter = getAdapter();
            if (innerAdapter == null)
            {
                addHeaderFooter();
            } else
            {
                if (!(innerAdapter instanceof HeaderViewListAdapter))
                {
                    addHeaderFooter();
                }
            }

            if (innerAdapter != null && innerAdapter instanceof TwoColourListView)
            {
                super.setAdapter(adapter);
            } else
            {
                // The wrapper takes the current two-colour flag, selection flag and no-selection
                // list. Changes made later through showSelection or setNoSelectionPositionsList
                // apply from the next setAdapter call.
                super.setAdapter(new TwoColourAdapter(adapter, getContext(), mIsUseTwoColor, mShowSelection, mNoSelPositionsList));
            }

            // Each non-null adapter starts with the list at its first row, which is the header row
            // when one exists.
            setSelection(0);
        } else
        {
            // A null adapter is passed through without a wrapper.
            super.setAdapter(null);
        }

    }

    //if header/footer weren't added we should do it;
    private void addHeaderFooter()
    {
        if (mViewHeader != null && !haveSameHeader())
        {
            // Added as non-selectable rows with no data object.
            addHeaderView(mViewHeader, null, false);
        }
        if (mViewFooter != null && !haveSameFooter())
        {
            addFooterView(mViewFooter, null, false);
        }
    }

    private boolean haveSameHeader()
    {
        int nHeadersCount = getHeaderViewsCount();
        // Scans header positions 0 to count-1 for the same object by reference.
        return nHeadersCount > 0 ? haveSameView(mViewHeader, 0, nHeadersCount - 1) : false;
    }

    private boolean haveSameFooter()
    {
        int nFootersCount = getFooterViewsCount();
        // Footers occupy the last positions: with 10 rows and 2 footers the scan covers positions
        // 8 and 9.
        return nFootersCount > 0 ? haveSameView(mViewFooter, getCount() - nFootersCount, getCount() - 1) : false;
    }

    private boolean haveSameView(View view, int nFrom, int nTo)
    {
        boolean bRet = false;
        for (int n = nFrom; n <= nTo; ++n)
        {
            // Reference comparison against the item returned for each position in the inclusive
            // range.
            if (getItemAtPosition(n) == view)
            {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    @Override
    public ListAdapter getAdapter()
    {
        return super.getAdapter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a height spec size of 800 and a header percent of 25 set the header height to
        // 200. A spec size of 0 leaves both views unchanged.
        int nHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (nHeight > 0)
        {
            if (mViewHeader != null && isPercentValueValid(mPercentHeader))
                applyViewHeight(mViewHeader, percentOf(nHeight, mPercentHeader));
            if (mViewFooter != null && isPercentValueValid(mPercentFooter))
                applyViewHeight(mViewFooter, percentOf(nHeight, mPercentFooter));
        }
    }

    public void setHeaderPercent(int percent)
    {
        // Takes a value already relative to the list height, unlike the attribute, which init
        // scales by percent_of_total; values outside 0..100 stop onMeasure from resizing the
        // header.
        mPercentHeader = percent;
    }

    public int getHeaderPercent()
    {
        return mPercentHeader;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Forced so the maximum scroll is recomputed whether or not the row count changed.
        mScrollCalculator.calculate(true);
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // The framework calls this while scrolling, so the pixel position and maximum are
        // refreshed on each pass and listeners see each change.
        mScrollCalculator.calculate(true);
    }

    private boolean applyViewHeight(View v, int height)
    {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams)v.getLayoutParams();
        boolean bReturn = false;
        if (lp != null)
        {
            // Negative heights are ignored and an equal height is not rewritten; the result is
            // true only when the params changed.
            if (height >= 0 && height != lp.height)
            {
                lp.height = height;
                bReturn = true;
            }
        }
        return bReturn;
    }

    private final int percentOf(int value, int percent)
    {
        // Integer arithmetic truncates: 333 * 25 / 100 gives 83.
        return value * percent / 100;
    }

    private final boolean isPercentValueValid(int value)
    {
        return value >= 0 && value <= 100;
    }

    /* === EXTENDED ZONE ===*/

    private boolean mEnableHeaders;


    /**
     * Wraps the caller's adapter and restyles each row's background according to its view type,
     * its position and the no-selection list.
     */
    private static class TwoColourAdapter extends HeaderViewListAdapter
    {
        private final ListAdapter mRealAdapter;
        private final Context mContext;
        private final boolean mIsTwoColorUse;
        private final Drawable mBackgroundDrawable, mBackgroundDrawableNoSelection;
        private ArrayList<Integer> mNoSelList = null;

        TwoColourAdapter(ListAdapter adapter, Context context, boolean isUseTwoColor, boolean isSelectable, ArrayList<Integer> list)
        {
            // Null info lists mean this wrapper adds no rows of its own; the list's own header and
            // footer rows are handled outside it.
            super(null, null, adapter);
            mContext = context;
            mRealAdapter = adapter;
            mIsTwoColorUse = isUseTwoColor;
            mNoSelList = list;

            class BackgroundResolver
            {
                private Drawable getDrawable(int attr, TypedValue theme)
                {
                    Drawable ret = null;
                    // Resolves the theme attribute to a drawable resource; the same TypedValue is
                    // reused across calls and overwritten each time.
                    if (mContext.getTheme().resolveAttribute(attr, theme, true))
                    {
                        ret = mContext.getResources().getDrawable(theme.resourceId);
                    }

                    Assert.assertNotNull(ret);

                    return ret;
                }
            }

            BackgroundResolver BckResolver = new BackgroundResolver();
            TypedValue themedBackground = new TypedValue();

            // The flag picks the drawable for selectable rows. The no-selection drawable is
            // resolved either way, for rows that are not selectable.
            if (isSelectable)
            {
                mBackgroundDrawable = BckResolver.getDrawable(R.attr.listviewBackgroundTwocolour, themedBackground);
            } else
            {
                mBackgroundDrawable = BckResolver.getDrawable(R.attr.listviewBackgroundTwocolourNoSelection, themedBackground);
            }

            mBackgroundDrawableNoSelection = BckResolver.getDrawable(R.attr.listviewBackgroundTwocolourNoSelection, themedBackground);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions here are relative to the wrapped adapter, because ListView's own header
            // wrapper subtracts its header count before delegating.
            View view = super.getView(position, convertView, parent);
            if (mIsTwoColorUse)
            {
                Drawable bg = view.getBackground();
                int viewType;
                boolean bIsPosSelectable = true;
                if (mNoSelList != null)
                {
                    // Autoboxed lookup in the list given through setNoSelectionPositionsList.
                    if (mNoSelList.contains(position))
                        bIsPosSelectable = false;
                }

                viewType = mRealAdapter.getItemViewType(position);
                // view type 10 keeps its own background
                if (viewType != 10)
                {
                    Drawable b;

                    // only view types 0 and 1 get the selectable background
                    if (((viewType == 0) ||
                            (viewType == 1)) && bIsPosSelectable)
                    {
                        b = mBackgroundDrawable;
                    } else
                    {
                        b = mBackgroundDrawableNoSelection;
                    }
                    if (view != null)
                    {
                        // The background is replaced only when the row does not already use this
                        // drawable's constant state.
                        if (bg == null || bg.getConstantState() != b.getConstantState())
                        {
                            // A fresh drawable from the constant state gives each row its own
                            // instance, so setting the level on one row leaves the others
                            // unchanged.
                            bg = b.getConstantState().newDrawable();
                            view.setBackgroundDrawable(bg);
                            // The level alternates by position parity (position 6 gives 0,
                            // position 7 gives 1), so the drawable can show two alternating looks.
                            bg.setLevel(position % 2);
                        }
                    }
                }
            }


            return view;
        }
    }

    public void enableHeaders(boolean enable)
    {
        mEnableHeaders = enable;
    }

    public void showSelection(boolean b)
    {
        // Read when setAdapter builds the wrapper, so a change applies from the next setAdapter
        // call.
        mShowSelection = b;
    }

    public void setNoSelectionPositionsList(ArrayList<Integer> list)
    {
        // Kept by reference: a new list applies from the next setAdapter, while the current
        // wrapper sees changes made to the same list object.
        mNoSelPositionsList = list;
    }

    /* ====== Scroll zone ====== */

    private class PixelScrollCalculator
    {
        /**
         * Both listeners are set from the outer class through its setters.
         */
        public OnShitListener shit_listener = null;
        public com.melvera.ORV.Widget.OnScrollChangeListener mHScrollListener = null;
        /**
         * Cached by calculateMaxScrollHeight: row counts, assumed per-row heights, totals and the
         * maximum pixel scroll, all reused by the position conversions.
         */
        private int mnAllItemsCount = 0, mnMaxScrollValue = 0, mnListItemHeight = 0, mnFooterItemHeight = 0, mnHeaderItemHeight = 0;
        private int mnScrollPosition = 0, mnScrollPositionOld = 0, mnTotalHeadersHeight = 0, mnTotalItemsHeight = 0, mnOffset = 0;
        private int mnHeadersCount = 0, mnFootersCount = 0;

        PixelScrollCalculator()
        {
        }

        private void writeShit(String shit)
        {
            if (shit_listener != null)
            {
                // Forwards the message with a fixed code of 0.
                shit_listener.onShitHappens(0, shit);
            }
        }

        public boolean calculate()
        {
            return calculate(false);
        }

        public boolean calculate(boolean bForce)
        {
            if (bForce || (mnAllItemsCount != getCount()))//items count has been changed -> MaxScroll recalculation is needed
                calculateMaxScrollHeight();

            return calculateScrollPosition();
        }

        private void calculateMaxScrollHeight()
        {
            mnAllItemsCount = getCount();
            mnHeadersCount = getHeaderViewsCount();
            mnFootersCount = getFooterViewsCount();
            // Regular rows exclude headers and footers; 22 rows with 1 header and 1 footer give
            // 20.
            int nItemsCount = mnAllItemsCount - (mnFootersCount + mnHeadersCount);

            // Each header and footer row is assumed to be as tall as the single header or footer
            // view created in init.
            mnHeaderItemHeight = getViewHeight(mViewHeader);
            mnFooterItemHeight = getViewHeight(mViewFooter);

            mnTotalHeadersHeight = mnHeaderItemHeight * mnHeadersCount;
            int nTotalFootersHeight = mnFooterItemHeight * mnFootersCount;
            mnTotalItemsHeight = 0;
            if (nItemsCount > 0)
            {
                // Every regular row is assumed to be as tall as the first visible regular row.
                int nFirst = getFirstVisiblePosition();
                for (int i = 0; i < getChildCount(); ++i)
                {
                    int nPos = nFirst + i;
                    if (nPos >= mnHeadersCount && nPos < mnAllItemsCount - mnFootersCount)
                    {
                        mnListItemHeight = getChildAt(i).getHeight();
                        break;
                    }
                }
                // If no regular row is visible, the height from the previous calculation is kept,
                // or 0 before any.
                mnTotalItemsHeight = mnListItemHeight * nItemsCount;
            }
            mnMaxScrollValue = mnTotalHeadersHeight + nTotalFootersHeight + mnTotalItemsHeight;
            // Example: a 100-pixel header, 20 rows of 50 and an 80-pixel footer give 1180; with a
            // 600-pixel list the maximum scroll is 580. Content shorter than the list clamps to 0.
            mnMaxScrollValue -= getHeight();

            if (mnMaxScrollValue < 0)
                mnMaxScrollValue = 0;

            if (mHScrollListener != null)
                mHScrollListener.onMaxScrollValueChanged(mnMaxScrollValue);
        }

        private boolean calculateScrollPosition()
        {
            boolean bScrollPositionChanged = true;
            // With no rows the position resets to 0; that change shows only in the return value
            // and is not sent to the listener.
            if (mnAllItemsCount == 0)
            {
                if (mnScrollPosition != 0)
                    mnScrollPosition = 0;
                else
                    bScrollPositionChanged = false;
            } else
            {
                int nTopVisibleItemPos = getFirstVisiblePosition();
                int nScrollPosition;
                // The branches cover header, regular and footer rows so each uses its own assumed
                // height.
                if (nTopVisibleItemPos < mnHeadersCount)
                {
                    //is header
                    nScrollPosition = mnHeaderItemHeight * nTopVisibleItemPos;
                } else
                {
                    if (nTopVisibleItemPos < mnAllItemsCount - mnFootersCount)
                    {
                        //is regular item
                        nScrollPosition = mnTotalHeadersHeight + mnListItemHeight * (nTopVisibleItemPos - mnHeadersCount);
                    } else
                    {
                        //is footer
                        nScrollPosition = mnTotalHeadersHeight + mnTotalItemsHeight + mnFooterItemHeight * (nTopVisibleItemPos - (mnAllItemsCount - mnFootersCount));
                    }
                }

                View v = getChildAt(0);
                if (v != null)
                {
                    // A child scrolled partly off the top has a negative top, and subtracting it
                    // adds the hidden part. Example: 1 header of 100, rows of 50, first visible
                    // position 3 with top -20 and no padding give 100 + 50*2 + 20 = 220.
                    mnOffset = v.getTop() - getPaddingTop();
                    nScrollPosition -= mnOffset;
                }

                // The old value is kept so the listener receives both the new and the previous
                // position.
                mnScrollPositionOld = mnScrollPosition;
                mnScrollPosition = nScrollPosition;
                bScrollPositionChanged = mnScrollPosition != mnScrollPositionOld;

                if (bScrollPositionChanged && mHScrollListener != null)
                    mHScrollListener.onScrollChanged(TwoColourListView.this, mnScrollPosition, mnScrollPositionOld, mnMaxScrollValue);
            }

            return bScrollPositionChanged;
        }

        /**
         * Inverse of calculateScrollPosition; returns null outside 0..max. With the numbers above,
         * 220 gives (220-100)/50 = 2, offset 220-100-100 = 20 and position 3, so the result is (3,
         * -20).
         */
        public ListPosition getListPositionFromPixel(int scroll)
        {

            ListPosition position = null;

            if ((scroll >= 0) && (scroll <= mnMaxScrollValue))
            {
                int nPosition;
                int nOffset;

                if (scroll <= mnTotalHeadersHeight)
                {
                    // A zero header height maps every header scroll to position 0.
                    nPosition = mnHeaderItemHeight > 0 ? (scroll / mnHeaderItemHeight) : 0;
                    nOffset = scroll - mnHeaderItemHeight * nPosition;
                } else
                {
                    if (scroll <= (mnTotalHeadersHeight + mnTotalItemsHeight))
                    {
                        nPosition = (scroll - mnTotalHeadersHeight) / mnListItemHeight;
                        nOffset = scroll - mnListItemHeight * nPosition;
                        nOffset -= mnTotalHeadersHeight;
                        nPosition += mnHeadersCount;

                    } else
                    {
                        nPosition = (scroll - (mnTotalHeadersHeight + mnTotalItemsHeight)) / mnFooterItemHeight;
                        nOffset = scroll - mnFooterItemHeight * nPosition;
                        nOffset -= (mnTotalHeadersHeight + mnTotalItemsHeight);
                        nPosition += mnAllItemsCount - mnFootersCount;

                    }
                }

                // Negated so it can go straight into setSelectionFromTop, where a negative top
                // shifts the row up.
                nOffset *= -1;
                position = new ListPosition(nPosition, nOffset);
            }
            return position;
        }

        public final int getMaxScroll()
        {
            return mnMaxScrollValue;
        }

        public final int getScroll()
        {
            return mnScrollPosition;
        }

        private int getViewHeight(View v)
        {

            int height;
            if (v == null)
                height = 0;
            else
            {
                height = v.getHeight();
                // Before layout a view's height is 0, so the explicit layout param height is used
                // instead; missing params leave 0.
                if (height == 0)
                {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null)
                    {
                        height = lp.height;
                    }
                }
            }
            return height;
        }

        /**
         * An adapter position plus a pixel top in the form setSelectionFromTop takes.
         */
        public class ListPosition
        {
            public final int position;
            public final int offset;

            public ListPosition(int position, int offset)
            {
                this.position = position;
                this.offset = offset;
            }
        }
    }

    public void setOnShitListener(OnShitListener listener)
    {
        mScrollCalculator.shit_listener = listener;
    }

    public void setOnHorizontalScrollChangeListener(com.melvera.ORV.Widget.OnScrollChangeListener listener)
    {
        mScrollCalculator.mHScrollListener = listener;

        // A listener set after layout gets the current maximum at once instead of waiting for the
        // next recalculation; a maximum of 0 is not reported here.
        if (listener != null && mScrollCalculator.getMaxScroll() != 0)
            listener.onMaxScrollValueChanged(mScrollCalculator.getMaxScroll());
    }

    public interface OnShitListener
    {
        public void onShitHappens(int code, String shit);
    }

    public void pageScroll(int direction)
    {
        int nHeightVisible = 0;
        // Counts rows, not pixels: visible positions minus one. With positions 10 to 17 visible it
        // is 7, so up selects 3 and down selects 17. With a single visible row nothing moves.
        nHeightVisible = (getLastVisiblePosition() - getFirstVisiblePosition());
        if (nHeightVisible > 0)
        {
            int nItemScrollTo = -1;
            if (direction == View.FOCUS_UP)
            {
                nItemScrollTo = getFirstVisiblePosition() - nHeightVisible;
                if (nItemScrollTo < 0)
                    nItemScrollTo = 0;
            } else if (direction == View.FOCUS_DOWN)
            {
                nItemScrollTo = getLastVisiblePosition();
            }

            // Only positions inside the adapter range are selected; other directions leave -1 and
            // do nothing.
            if (nItemScrollTo >= 0 && nItemScrollTo < getCount())
                setSelection(nItemScrollTo);
        }
    }

    @Override
    public void keyScrollUp()
    {
        // Each key step pages by the number of visible rows.
        pageScroll(FOCUS_UP);
    }

    @Override
    public void keyScrollDown()
    {
        pageScroll(FOCUS_DOWN);
    }

    @Override
    public void scrollVerticalTo(int scroll) {


        // Converts the pixel value with the model last computed in computeScroll, so it uses the
        // heights measured at that time.
        PixelScrollCalculator.ListPosition pos = mScrollCalculator.getListPositionFromPixel(scroll);

        // out-of-range scroll values have no list position
        if (pos != null)
            setSelectionFromTop(pos.position,pos.offset);
    }
}
