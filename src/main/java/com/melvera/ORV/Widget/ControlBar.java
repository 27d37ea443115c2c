/*
 * Builds a toolbar as a RelativeLayout that holds three RadioGroup sub-layouts pinned to the
 * start, centre and end of its axis, horizontal by default or vertical when android:orientation is
 * vertical. Callers add buttons, radio buttons, a title and a back button through methods that
 * pick a group by Alignment, style each view from one style resource and return the generated view
 * id. Later calls then find the view by that id to enable, hide, retext or recolour it. onMeasure
 * sizes the bar from optional percent attributes and then narrows the left and centre groups so
 * that they fit around each other. A caret image can be attached to the parent layout after the
 * first layout pass and tinted with the bar's background colour.
 */
package com.melvera.ORV.Widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Util.OdUtils;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Provides a toolbar with left, centre and right sections.
 */

public class ControlBar extends RelativeLayout {
    /**
     * Dimension resource for the text size of every view styled from now on; setFontSizeId changes
     * it for later views only.
     */
    private int m_nFontSizeId = R.dimen.text_size_90_sp;
    /**
     * Status values for setTrackMeActionStatus; any value other than TRACKME_PAUSED takes the
     * tracked branch.
     */
    public static final int TRACKME_TRACKED = 0;
    public static final int TRACKME_PAUSED = 1;

    private static final String TAG = "ContolBar";

    /**
     * Kept so that getSystemService, style lookups and the back button's onBackPressed call all
     * use the context the bar was built with.
     */
    private final Context mContext;
    /**
     * Thickness of the bar across its axis: the height of a horizontal bar or the width of a
     * vertical one. It is read from XML in init and given to each sub-layout in createSublayout.
     */
    private int mToolbarHeight = LayoutParams.WRAP_CONTENT;
    private RadioGroup mLeftLayout;
    private RadioGroup mCentreLayout;
    private RadioGroup mRightLayout;
    private boolean mBackButtonAdded;
    /**
     * Stays -1 until addBackButton runs; View.findViewById returns null for -1, so lookups of the
     * back button find nothing before then.
     */
    private int mBackButtonId = -1;
    /**
     * When true, the first onLayout posts addCaret and clears this flag, so at most one caret is
     * created per true setting.
     */
    private boolean mCreateCaret;
    private ImageView mCaret = null;
    private int mActionStyle;
    /**
     * Scratch list that onMeasure fills with children too large for the bar and empties again in
     * the same pass.
     */
    private List<View> problematicViews = new ArrayList<View>();
    /**
     * Next id for generated actions; it starts above ID_TITLE so a generated id never equals the
     * title's id.
     */
    private int mLastUsedId = 2;
    private boolean mIsOrientationVertical;
    /**
     * Zero means radio buttons keep their own width; otherwise onSizeChanged sets each one to the
     * bar width divided by this.
     */
    private int mRadioButtonSizeDivisor;
    /**
     * A custom bar builds no sub-layouts, so the three group fields stay null and
     * getLayoutForPosition asserts against use.
     */
    private boolean mCustomLayout;
    /**
     * Fixed id of the title button inside the centre group, used by every title method to find it.
     */
    private static final int ID_TITLE = 1;

    /* constants */
    public enum Alignment {
        LEFT,
        CENTRE,
        RIGHT
    };

    /**
     * Drawable ids that callers can pass to addAction; a value of 0, as for ICON_SAVE and
     * ICON_TICK, adds no compound image in createTextButton.
     */
    static public final int ICON_BACK = R.drawable.adp_global_back_button;
    static public final int ICON_SAVE = 0;
    static public final int ICON_TICK = 0;
    static public final int ICON_DELETE = android.R.drawable.btn_minus;
    static public final int ICON_EDIT = R.drawable.adp_settingsactivity_register_icon;
    public static final int ICON_ADD = android.R.drawable.btn_plus;
    public static final int ICON_SETTINGS = R.drawable.adp_controlbar_settings_bton;
    public static final int ICON_GO = R.drawable.adp_global_searchresultgo_bton;
    public static final int ICON_MYPLACES = R.drawable.adp_controlbar_myplaces_bton;
    public static final int ICON_SEARCH = R.drawable.adp_controlbar_search_bton;
    public static final int ICON_ONETOUCH = R.drawable.adp_controlbar_onetouch_bton;
    public static final int ICON_MYROUTE = R.drawable.adp_navigationactivity_myroute_bton;
    public static final int ICON_SQUARES = R.drawable.adp_settingsactivity_content_icon;

    /**
     * Code-created bars have no attributes, so they get horizontal orientation, a wrap-content
     * thickness and a back button.
     */
    public ControlBar(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public void setFontSizeId(int nFontSizeId)
    {
        m_nFontSizeId = nFontSizeId;
    }

    /**
     * Constructor used when the bar is inflated from XML; the attributes control back button,
     * caret, custom mode, percents, orientation, thickness and title.
     */
    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    /**
     * defStyle is used only for attribute lookup in init.
     */
    public ControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mContext = context;
        init(attrs, defStyle);
    }

    /**
     * Reads both attribute sets before creating any child, because createSublayout depends on
     * mIsOrientationVertical and mToolbarHeight being set first.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mActionStyle = R.style.control_bar_elements;
        // The TypedArray must be recycled, which happens once every value has been copied into
        // fields.
        final TypedArray customStyleAttributes = mContext.obtainStyledAttributes(attrs, R.styleable.ControlBar, defStyle, 0);
        boolean defaultBackButton = true;
        // The back button is on unless the XML sets backButton to false.
        defaultBackButton = customStyleAttributes.getBoolean(R.styleable.ControlBar_backButton, defaultBackButton);

        mCreateCaret = customStyleAttributes.getBoolean(R.styleable.ControlBar_fancyCaret, mCreateCaret);

        mCustomLayout = customStyleAttributes.getBoolean(R.styleable.ControlBar_custom, false);

        // Percents are stored packed as EXACTLY measure specs; isValidPercentValue later reads
        // their size bits back. When the attribute is absent, the -1 field default is packed
        // instead.
        mnWidthPercent = makeValue(
                customStyleAttributes.getInt(R.styleable.ControlBar_widthPercent, mnWidthPercent));
        mnHeightPercent = makeValue(customStyleAttributes.getInt(R.styleable.ControlBar_heightPercent, mnHeightPercent));
        // When true, percents set minimum sizes in onMeasure instead of forcing exact sizes.
        mbUsePercentsAsMinimumValues = customStyleAttributes.
                getBoolean(R.styleable.ControlBar_persent_for_min_values, mbUsePercentsAsMinimumValues);

        customStyleAttributes.recycle();

        // these values are handled by LayoutParams and not the style so we have to look for the
        // standard attribute names
        final TypedArray styleAttributes =
                mContext.obtainStyledAttributes(attrs,
                        new int[] { android.R.attr.orientation, android.R.attr.layout_width,
                                android.R.attr.layout_height, android.R.attr.title }, defStyle, 0);

        // Value 1 of android:orientation is vertical; a missing attribute gives 0, a horizontal
        // bar.
        mIsOrientationVertical = 1 == styleAttributes.getInt(0, 0);

        final TypedValue widthHeight = new TypedValue();

        // The thickness comes from the attribute across the axis: layout_width (index 1) for
        // vertical bars and layout_height (index 2) for horizontal ones.
        int which = mIsOrientationVertical ? 1 : 2;
        if (styleAttributes.getValue(which, widthHeight)) {
            // An enum value such as wrap_content resolves to a plain integer and is copied as is;
            // a dimension is converted to pixels instead.
            if (widthHeight.type == TypedValue.TYPE_INT_DEC) {
                mToolbarHeight = widthHeight.data;
            } else {
                if (mIsOrientationVertical) {
                    mToolbarHeight = styleAttributes.getDimensionPixelSize(1, LayoutParams.WRAP_CONTENT);
                } else {
                    mToolbarHeight = styleAttributes.getDimensionPixelSize(2, LayoutParams.WRAP_CONTENT);
                }
            }
        }
        // The title is read here and applied only after the sub-layouts exist, since setTitle adds
        // a button to the centre group.
        final String title = styleAttributes.getString(3);
        styleAttributes.recycle();

        // first of all check that we are not using a custom layout
        if (!mCustomLayout) {
            // create the sub-layouts, each one kept inside a radio group
            mLeftLayout = createSublayout(Alignment.LEFT);
            // Groups are created in LEFT, CENTRE, RIGHT order, so they become children 0, 1 and 2.
            mCentreLayout = createSublayout(Alignment.CENTRE);
            mRightLayout = createSublayout(Alignment.RIGHT);

            mBackButtonAdded = false; // must add the back button here if requested.
            // setTitle ignores vertical bars and only logs an error for them, so an XML title on a
            // vertical bar is dropped.
            if (title != null) {
                setTitle(title);
            }

            // The back button uses the id counter while the title uses the fixed ID_TITLE, so on a
            // default bar the back button gets id 2.
            if (defaultBackButton) {
                addBackButton();
            }
        }
        mRadioButtonSizeDivisor = 0;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children must be laid out first, since addCaret positions the caret relative to this bar
        // inside the parent.
        super.onLayout(changed, l, t, r, b);
        // The caret is added through post rather than directly, which keeps the parent's child
        // list unchanged while that parent is still running its own layout pass.
        if (mCreateCaret) {
            mCreateCaret = false;
            post(new Runnable() {
                public void run() {
                    addCaret();
                }
            });
        }
    }

    /**
     * Width percent packed as a measure spec; only sizes 0..100 count as set.
     */
    private int mnWidthPercent = -1;// Max value is 100
    /**
     * Height percent, handled the same way as the width percent.
     */
    private int mnHeightPercent = -1;
    private boolean mbUsePercentsAsMinimumValues = false;

    // Check that the value passed is between 0 and 100.
    private final boolean isValidPercentValue(int nMeasureSpecValue) {
        // Only the size bits are checked, so the mode packed by makeValue does not matter here.
        final int nPercentValue = View.MeasureSpec.getSize(nMeasureSpecValue);
        return nPercentValue >= 0 && nPercentValue <= 100;
    }

    /**
     * An UNSPECIFIED spec carries no usable size, so percents are not applied to it.
     */
    private final boolean isValidMeasureSpec(int nMeasureSpecValue) {
        return View.MeasureSpec.getMode(nMeasureSpecValue) != View.MeasureSpec.UNSPECIFIED;
    }

    private final boolean shouldBeMeasured(int nMeasureSpecValue) {
        return View.MeasureSpec.getMode(nMeasureSpecValue) != View.MeasureSpec.UNSPECIFIED;
    }

    /**
     * Packs a plain number into a measure spec with EXACTLY mode so it can be stored in the
     * percent fields.
     */
    private final int makeValue(int nMeasureSpecValue) {
        return View.MeasureSpec.makeMeasureSpec(nMeasureSpecValue, View.MeasureSpec.EXACTLY);
    }

    /**
     * Keeps the size and sets the mode to EXACTLY when bMeasured is true, or to 0 (UNSPECIFIED)
     * when it is false.
     */
    private final int setShouldBeMeasured(int nMeasureSpecValue, boolean bMeasured) {
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(nMeasureSpecValue),
                bMeasured ? View.MeasureSpec.EXACTLY : 0);
    }

    // Calculate measureSpec value which match a percent value of the other measure spec value.
    private final int percentFromMeasureSpec(int nPercentsMeasureSpecVal, int nMeasureSpecValue) {
        final int nSizeVal = View.MeasureSpec.getSize(nMeasureSpecValue);
        final int nPercentValue = View.MeasureSpec.getSize(nPercentsMeasureSpecVal);
        // Integer maths rounds down; for example, a size of 1080 and 33 percent gives 1080 * 33 /
        // 100 = 356.
        final int nPercentSize = nSizeVal * nPercentValue / 100;
        final int nMode = View.MeasureSpec.getMode(nMeasureSpecValue);
        return nPercentSize;
    }

    /**
     * Runs in four stages: turn percents into specs, measure the children, squeeze children that
     * are too large, then balance the left and centre groups in horizontal bars.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is handled on its own, so a width percent with no height percent only changes
        // the width spec.
        boolean bHasWidthPercents = isValidPercentValue(mnWidthPercent);
        boolean bHasHeightPercents = isValidPercentValue(mnHeightPercent);

        if (bHasWidthPercents && isValidMeasureSpec(widthMeasureSpec)) {
            // Extract width in percents and width should be greater that 0
            // Start processing width measure spec
            ViewGroup.LayoutParams oLParams = getLayoutParams();
            if (oLParams != null) {
                // On the first pass the params width differs from the offered size, so the percent
                // is applied. With 1080 offered and 50 percent, the spec and params.width both
                // become 540. On the next pass the parent offers 540, which matches params.width,
                // so the else branch keeps 540 instead of taking 50 percent again.
                if (oLParams.width != View.MeasureSpec.getSize(widthMeasureSpec)) {
                    int nWidth = percentFromMeasureSpec(mnWidthPercent, widthMeasureSpec);
                    // In minimum mode the spec is left alone and the percent only sets a floor,
                    // which the second super.onMeasure at the end honours.
                    if (mbUsePercentsAsMinimumValues) {
                        setMinimumWidth(nWidth);
                    } else {
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.EXACTLY);
                        oLParams.width = nWidth;
                    }
                } else {
                    // Repeats the exact size already stored in the layout params.
                    final int nWidth = oLParams.width;
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.EXACTLY);
                }
            }
        }

        // Same steps as for the width above, applied to the height.
        if (bHasHeightPercents && isValidMeasureSpec(heightMeasureSpec)) {
            // Extract height in percents and height should be greater that 0
            // Start processing height measure spec
            ViewGroup.LayoutParams oLParams = getLayoutParams();
            if (oLParams != null) {
                if (oLParams.height != View.MeasureSpec.getSize(heightMeasureSpec)) {
                    int nHeight = percentFromMeasureSpec(mnHeightPercent, heightMeasureSpec);
                    if (mbUsePercentsAsMinimumValues) {
                        setMinimumHeight(nHeight);
                    } else {
                        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY);
                        oLParams.height = nHeight;
                    }
                } else {
                    final int nHeight = oLParams.height;
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY);
                }
            }
        }

        // Space along the bar's axis inside the padding, taken from the spec after any percent
        // rewrite.
        int totalAvailableSpace = 0;
        if (mIsOrientationVertical) {
            totalAvailableSpace =
                    View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        } else {
            totalAvailableSpace =
                    View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        }

        // RelativeLayout measures the three groups here; the code below corrects their sizes
        // afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Custom layouts keep whatever RelativeLayout measured.
        if (!mCustomLayout) {
            int spaceTaken = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View v = getChildAt(i);
                int requestedSpace = 0;
                if (mIsOrientationVertical) {
                    requestedSpace = v.getMeasuredHeight();
                } else {
                    requestedSpace = v.getMeasuredWidth();
                }
                // A child that would fill the whole axis by itself is held back and resized later.
                // For example, with 1000 px free and children of 300, 1200 and 200, the 1200 child
                // is held and spaceTaken becomes 500.
                if (requestedSpace >= totalAvailableSpace) {
                    problematicViews.add(v);
                } else {
                    spaceTaken += requestedSpace;
                }
            }

            if (problematicViews.size() > 0) {
                int freeSpace = totalAvailableSpace - spaceTaken;
                // Each held-back child gets an equal share of what is left; in the example above,
                // the single child gets exactly 500 px.
                int chunkSize = freeSpace / problematicViews.size();
                int cellWidthSpec;
                int cellHeightSpec;
                if (mIsOrientationVertical) {
                    cellHeightSpec = MeasureSpec.makeMeasureSpec(chunkSize, MeasureSpec.EXACTLY);
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    width -= (getPaddingLeft() + getPaddingRight());
                    int mode = MeasureSpec.getMode(widthMeasureSpec);
                    cellWidthSpec = MeasureSpec.makeMeasureSpec(width, mode);
                    spaceTaken += chunkSize * problematicViews.size();
                } else {
                    cellWidthSpec = MeasureSpec.makeMeasureSpec(chunkSize, MeasureSpec.EXACTLY);
                    int height = MeasureSpec.getSize(heightMeasureSpec);
                    height -= (getPaddingBottom() + getPaddingTop());
                    int mode = MeasureSpec.getMode(heightMeasureSpec);
                    cellHeightSpec = MeasureSpec.makeMeasureSpec(height, mode);
                    spaceTaken += chunkSize * problematicViews.size();
                }
                // Along the axis each held child gets its exact share; across the axis it gets the
                // parent size minus padding, with the parent's mode.
                for (View v : problematicViews) {
                    v.measure(cellWidthSpec, cellHeightSpec);
                }
                // Emptied here because the list is a field reused on every measure pass.
                problematicViews.clear();
            }

            if (!mIsOrientationVertical) {
                // A spec of 0 is UNSPECIFIED, so each group reports its natural width, not a width
                // clamped by the earlier pass.
                mLeftLayout.measure(0, 0);
                mCentreLayout.measure(0, 0);
                mRightLayout.measure(0, 0);
                int wL = mLeftLayout.getMeasuredWidth();
                int wC = mCentreLayout.getMeasuredWidth();
                int wR = mRightLayout.getMeasuredWidth();
                // Balancing runs only when every group that has children has measured a non-zero
                // width.
                if ((wL != 0 || mLeftLayout.getChildCount() == 0)
                        && (wC != 0 || mCentreLayout.getChildCount() == 0)
                        && (wR != 0 || mRightLayout.getChildCount() == 0)) {
                    int availW = totalAvailableSpace;
                    // Checks whether a centred centre group would overlap the left or right group.
                    // For example, with availW 1000, wL 300, wC 500 and wR 200: 500 < 250 + 300,
                    // so the groups are resized.
                    if ((availW / 2 < wC / 2 + wL) || (availW / 2 < wC / 2 + wR)) {
                        // With no centre content, the left group takes all space the right group
                        // does not use; for example, 1000 with wR 200 gives wL 800.
                        if (mCentreLayout.getChildCount() == 0 && availW > wR + wL) {
                            wL = availW - wR;
                        } else if (mRightLayout.getChildCount() == 0) {
                            // With no right content, the left group ends where a centred centre
                            // group starts; for example, 1000 and wC 400 gives wL 300.
                            wL = availW / 2 - wC / 2;
                        } else {
                            // The wider of the left and centre groups gives up space. In this
                            // branch, with 1000, wL 600, wC 200 and wR 100, wL becomes 500 - 100 =
                            // 400, which is above the 200 floor, and the sum 700 fits.
                            if (wL > wC) {
                                wL = availW / 2 - wC / 2;
                                if (wL < availW / 5) {
                                    wL = availW / 5;
                                }
                                if (availW < wL + wC + wR) {
                                    wC = availW - (wL + wR);
                                }
                            } else {
                                // Here the centre group shrinks to leave symmetric room for the
                                // wider side group. With 1000, wL 300, wC 500 and wR 200, wC
                                // becomes 1000 - 600 = 400; the floor is availW / 5 = 200.
                                wC = availW - (wL > wR ? wL : wR) * 2;
                                if (wC < availW / 5) {
                                    wC = availW / 5;
                                }
                                if (availW < wL + wC + wR) {
                                    wL = availW - (wC + wR);
                                }
                            }
                        }
                    }

                    // This branch sits inside the horizontal-only block, so only the width-based
                    // else part runs here.
                    if (mIsOrientationVertical) {
                        if (mbUsePercentsAsMinimumValues) {
                            updateLayoutHeight(mLeftLayout, wL);
                            updateLayoutHeight(mCentreLayout, wC);
                        } else {
                            mLeftLayout.measure(mLeftLayout.getMeasuredWidth(),
                                    View.MeasureSpec.makeMeasureSpec(wL, View.MeasureSpec.EXACTLY));
                            mCentreLayout.measure(mCentreLayout.getMeasuredWidth(),
                                    View.MeasureSpec.makeMeasureSpec(wC, View.MeasureSpec.EXACTLY));
                        }
                    } else {
                        // Only the left and centre groups get new widths; the right group keeps
                        // the size from super.onMeasure.
                        if (mbUsePercentsAsMinimumValues) {
                            updateLayoutWidth(mLeftLayout, wL);
                            updateLayoutWidth(mCentreLayout, wC);
                        } else {
                            // Re-measures with an exact width so the group's children lay out
                            // within the balanced width.
                            mLeftLayout.measure(View.MeasureSpec.makeMeasureSpec(wL,
                                    View.MeasureSpec.EXACTLY), mLeftLayout.getMeasuredHeight());
                            mCentreLayout.measure(View.MeasureSpec.makeMeasureSpec(wC,
                                    View.MeasureSpec.EXACTLY), mCentreLayout.getMeasuredHeight());
                        }
                    }
                }
            }
            // The minimum sizes set above only take effect through a second measure of this
            // layout.
            if (mbUsePercentsAsMinimumValues) {
                // Process width/height measure specs once again after getMinimumWidth/Height has been called
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Reuses the existing params so the rules and gravity set in createSublayout are kept;
     * setLayoutParams then requests a new layout.
     */
    private void updateLayoutWidth(View oView, int width) {
        // this keeps the layout xml attributes
        final ViewGroup.LayoutParams layoutParams = oView.getLayoutParams();
        layoutParams.width = width;
        oView.setLayoutParams(layoutParams);
    }

    /**
     * Same as updateLayoutWidth but for the height.
     */
    private void updateLayoutHeight(View oView, int height) {
        // this below keeps the layout xml attributes
        final ViewGroup.LayoutParams layoutParams = oView.getLayoutParams();
        layoutParams.height = height;
        oView.setLayoutParams(layoutParams);
    }

    /**
     * Equal-width radio buttons are set here, not in onMeasure, so they are recomputed only when
     * the bar's size actually changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // resize the radiobutton widths. This assures all the buttons will have equal width.
        if (!mIsOrientationVertical && mRadioButtonSizeDivisor != 0) {
            // Each direct child is cast to RadioGroup, which holds while the three sub-layouts are
            // the only children.
            for (int i = 0; i < getChildCount(); i++) {
                // For example, a 900 px bar with a divisor of 3 gives each radio button a width of
                // 300 px.
                RadioGroup group = (RadioGroup) getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    View v = group.getChildAt(j);
                    if (v instanceof RadioButton) {
                        ((RadioButton) v).setWidth(w / mRadioButtonSizeDivisor);
                    }
                }
            }
        }
    }

    /**
     * Builds one sub-layout, adds it to this bar with rules for its alignment and returns it.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private RadioGroup createSublayout(final Alignment alignment) {
        // The group saves and restores only its own state, not the state of its children.
        RadioGroup rg = new RadioGroup(mContext) {
            // Freezes and thaws only the group itself, so child buttons' states are not saved or
            // restored through it.
            @Override
            protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
                super.dispatchFreezeSelfOnly(container);
            }

            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                super.dispatchThawSelfOnly(container);
            }
        };

        // Across the axis each group is as thick as the bar; along the axis it wraps its content.
        LayoutParams lp = null;
        if (mIsOrientationVertical) {
            lp = new LayoutParams(mToolbarHeight, LayoutParams.WRAP_CONTENT);
            rg.setOrientation(RadioGroup.VERTICAL);
        } else {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, mToolbarHeight);
            lp.addRule(CENTER_VERTICAL);
            rg.setOrientation(RadioGroup.HORIZONTAL);
        }

        //If left align left
        if (alignment == Alignment.LEFT) {
            // LEFT pins the group to the top of a vertical bar or to the left of a horizontal one;
            // RIGHT mirrors this, and CENTRE centres it.
            if (mIsOrientationVertical) {
                lp.addRule(ALIGN_PARENT_TOP);
                rg.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                lp.addRule(ALIGN_PARENT_LEFT);
                rg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        } else if (alignment == Alignment.RIGHT) {
            if (mIsOrientationVertical) {
                lp.addRule(ALIGN_PARENT_BOTTOM);
                rg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            } else {
                lp.addRule(ALIGN_PARENT_RIGHT);
                rg.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else {
            if (mIsOrientationVertical) {
                lp.addRule(CENTER_VERTICAL);
                rg.setGravity(Gravity.CENTER);
            } else {
                lp.addRule(CENTER_HORIZONTAL);
                rg.setGravity(Gravity.CENTER);
            }
        }
        // Adds the group through RelativeLayout.addView; the overloads that take an Alignment are
        // separate public methods.
        addView(rg, lp);
        return rg;
    }

    /**
     * initialises a view based on the resourceId specified then adds it to the action bar and returns it
     *
     */
    public View addView(int resourceId, Alignment alignment) {
        // The group is passed as root with attachToRoot false, so the inflated view gets
        // group-style layout params without being attached yet.
        final LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching is left to addView(View, Alignment), which also styles the view and removes
        // any title from the centre group.
        View v = inflater.inflate(resourceId, getLayoutForPosition(alignment), false);

        addView(v, alignment);
        return v;
    }

    /**
     * Reads the text of the centre group's ID_TITLE button, which setTitle, changeTitle or
     * setMultilineTitle creates.
     */
    public String getTitle() {
        final Button oTitleButton = (Button) mCentreLayout.findViewById(ID_TITLE);
        return oTitleButton.getText().toString();
    }

    /**
     * A null group, as in a custom layout when assertions do not stop the call, makes this a
     * no-op.
     */
    public void clearAction(Alignment alignment) {
        RadioGroup group = getLayoutForPosition(alignment);
        if (group != null) {
            group.removeAllViews();
            // Clearing the left group removes the back button too, so the flag is reset to let
            // addBackButton add it again.
            if (alignment == Alignment.LEFT) {
                mBackButtonAdded = false;
            }
        }
    }

    /**
     * Removes the right group's views without requesting a new layout.
     */
    public void clearRightViews() {
        mRightLayout.removeAllViews();
    }

    /**
     * Maps an Alignment to its group; the assertion marks that custom layouts have no groups.
     */
    private RadioGroup getLayoutForPosition(Alignment alignment) {
        Assert.assertTrue(!mCustomLayout);
        RadioGroup parent = null;
        switch (alignment) {
            case LEFT:
                parent = mLeftLayout;
                break;
            case CENTRE:
                parent = mCentreLayout;
                break;
            case RIGHT:
                parent = mRightLayout;
                break;
        }
        return parent;
    }

    /**
     * Add a view to the bar
     *
     * @param v view to add
     */
    public void addView(View v, Alignment alignment) {
        // The target group must exist, so this works only on non-custom bars.
        ViewGroup parent = getLayoutForPosition(alignment);
        // Adding anything to the centre group first removes the title button, so the title and
        // other centre views never show together.
        if (alignment == Alignment.CENTRE) {
            // under this circumstance the title is the only thing that should be present
            View titleView = parent.findViewById(ID_TITLE);
            if (titleView != null) {
                parent.removeView(titleView);
            }
        }
        // Styled before attaching, so applyStyle's default LinearLayout params are created when
        // the view has none.
        applyStyle(v);
        parent.addView(v);
        // A new view changes group widths, so the bar is measured again and onMeasure rebalances
        // the groups.
        requestLayout();
        invalidate();
    }

    /**
     * This might be needed when you want to add buttons of the default style on top of the
     * onetouch buttons defined in the style for example.  applyStyle() will override the onetouch style
     * buttons as applyStyle tries to match the buttons to the controlbar style.
     */
    public void addDefaultStyleView(View v, Alignment alignment) {
        // Same as addView(View, Alignment) but without applyStyle, so the view keeps the look it
        // already has.
        ViewGroup parent = getLayoutForPosition(alignment);
        if (alignment == Alignment.CENTRE) {
            // under this circumstance the title is the only thing that should be present
            View titleView = parent.findViewById(ID_TITLE);
            if (titleView != null) {
                parent.removeView(titleView);
            }
        }
        parent.addView(v);
        requestLayout();
        invalidate();
    }

    /**
     * Empties the chosen group; unlike clearAction, it leaves mBackButtonAdded unchanged.
     */
    public void RemoveView(Alignment alignment) {
        ViewGroup parent = getLayoutForPosition(alignment);
        parent.removeAllViews();
        requestLayout();
        invalidate();
    }

    /**
     * Styles one action view from mActionStyle, the font size resource and the bar's orientation.
     * Views that are not TextViews get only the background, padding and params.
     */
    public void applyStyle(View v) {
        // Attribute values are read by their index in this array: 0 appearance, 2 style, 3 colour,
        // 4 background; index 1 is not read.
        final TypedArray styleAttributes =
                mContext.obtainStyledAttributes(mActionStyle, new int[] {
                        android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.textStyle,
                        android.R.attr.textColor, android.R.attr.background });
        // Used when the style defines no background.
        int buttonOrientationSelector = R.drawable.adp_global_selectable_bkgr;
        int backgroundImage = styleAttributes.getResourceId(4, buttonOrientationSelector);
        int textAppearance = styleAttributes.getResourceId(0, 0);
        // Text size always comes from m_nFontSizeId, not from the style.
        float textSize = getContext().getResources().getDimension(m_nFontSizeId);
        // Can be null when the style defines no text colour.
        ColorStateList textColour = styleAttributes.getColorStateList(3);
        int textStyle = styleAttributes.getInteger(2, Typeface.NORMAL);
        styleAttributes.recycle();

        v.setBackgroundResource(backgroundImage);

        // Button is checked before TextView because every Button is also a TextView.
        if (v instanceof Button) {
            Button b = (Button) v;
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setGravity(Gravity.CENTER);
            // The text appearance is applied before the size and colour below, so those take
            // precedence over it.
            if (textAppearance != 0) {
                b.setTextAppearance(mContext, textAppearance);
            }
            if (textSize != 0.0f) {
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // A style colour only acts as a switch here: the final text colour is the
            // buttontextcolor_1 state list.
            if (textColour != null) {
                b.setTextColor(textColour);
                b.setTextColor(getResources().getColorStateList(R.drawable.buttontextcolor_1));
            }
            // Keeps the current typeface family and applies the style's bold or italic flags.
            b.setTypeface(b.getTypeface(), textStyle);
        } else if (v instanceof TextView) {
            // Plain text views get vertical centring only, and the same colour switch as buttons.
            TextView tv = (TextView) v;
            tv.setGravity(Gravity.CENTER_VERTICAL);
            if (textColour != null) {
                tv.setTextColor(getResources().getColorStateList(R.drawable.buttontextcolor_1));
            }
            tv.setTypeface(tv.getTypeface(), textStyle);
            if (0.0f != textSize) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        // Padding is swapped for vertical bars, so the horizontal value always runs along the
        // bar's axis.
        int hpadding =
                mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_item_horizontal_padding);
        int vpadding =
                mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_item_vertical_padding);
        if (mIsOrientationVertical) {
            v.setPadding(vpadding, hpadding, vpadding, hpadding);
        } else {
            v.setPadding(hpadding, vpadding, hpadding, vpadding);
        }

        // Existing params are kept as they are; the cast needs them to be LinearLayout params,
        // which holds for views inflated with a group as root.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Fresh views fill the bar's thickness and wrap along its axis.
        if (params == null) {
            if (mIsOrientationVertical) {
                params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            v.setLayoutParams(params);
        }
    }

    /**
     * Builds an icon-only action; the view gets the next generated id, which addAction returns.
     */
    private ImageButton createImageButton(int id, OnClickListener clickListener) {
        ImageButton ib = new ImageButton(mContext);
        // Post-increment: the view gets the current counter value and the counter moves one up.
        ib.setId(mLastUsedId++);
        ib.setImageResource(id);
        applyStyle(ib);
        // Without a listener the view is made non-clickable, so touches pass to the bar.
        if (clickListener != null) {
            ib.setOnClickListener(clickListener);
        } else {
            ib.setClickable(false);
        }
        return ib;
    }

    /**
     * Builds a text action with an optional icon above the text in vertical bars or before it in
     * horizontal bars.
     */
    private Button createTextButton(String text, int imageResource, OnClickListener clickListener) {
        Button button = new Button(mContext);
        button.setId(mLastUsedId++);
        button.setText(text);
        // An image resource of 0 means no icon.
        if (imageResource != 0) {
            if (mIsOrientationVertical) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, imageResource, 0, 0);
            } else {
                button.setCompoundDrawablePadding(mContext.getResources().
                        getDimensionPixelSize(R.dimen.controlbar_icon_padding));
                button.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
            }
        }
        applyStyle(button);
        if (clickListener != null) {
            button.setOnClickListener(clickListener);
        } else {
            button.setClickable(false);
        }
        return button;
    }

    /**
     * Builds a radio-style action; the listener is optional, as for other actions.
     */
    private RadioButton createRadioButton(String text, int selectionIndicatorImageResource,
                                          OnClickListener clickListener) {
        RadioButton rb = new RadioButton(mContext);
        rb.setId(mLastUsedId++);
        rb.setText(text);
        applyStyle(rb);
        // applyStyle's padding and background are replaced just after it runs, so radio buttons
        // keep their own background.
        rb.setPadding(0, 0, 0, 0);
        rb.setBackgroundResource(R.drawable.adp_controlbar_radiobutton_bkgr);
        // With no indicator resource, an empty GradientDrawable replaces the default radio circle.
        if (selectionIndicatorImageResource != 0) {
            rb.setButtonDrawable(selectionIndicatorImageResource);
        } else {
            rb.setButtonDrawable(new GradientDrawable());
        }
        if (clickListener != null) {
            rb.setOnClickListener(clickListener);
        } else {
            rb.setClickable(false);
        }
        return rb;
    }

    /**
     * @brief Adds a text string as a clickable action to the control bar
     * @param text a string of text to display as an action.
     * @param alignment the part of the bar the action is added to
     * @param clickListener the OnClickListener to be invoked for this item
     * @return the id of the view representing the action
     */
    public int addAction(String text, Alignment alignment, OnClickListener clickListener) {
        // A Button is used despite the TextView type, so getBackButton and the title casts also
        // work on these.
        TextView tv = createTextButton(text, 0, clickListener);
        addView(tv, alignment);
        return tv.getId();
    }

    /**
     * The icon is set through setImageResource and is not a compound drawable, so updateAction
     * later changes it through the ImageView branch.
     */
    public int addAction(int imageResource, Alignment alignment, OnClickListener clickListener) {
        ImageButton ib = createImageButton(imageResource, clickListener);
        addView(ib, alignment);
        return ib.getId();
    }

    /**
     * Styles the button a second time after it is attached, when its layout params already exist.
     */
    public int addAction(String text, int imageResource, Alignment alignment,
                         OnClickListener clickListener) {
        TextView tv = createTextButton(text, imageResource, clickListener);
        addView(tv, alignment);
        applyStyle(tv);
        return tv.getId();
    }

    /**
     * The colour is resolved before adding, and set after addView has styled the view, so it
     * overrides the style colour.
     */
    public int addAction(String text, int imageResource, int colorResource, Alignment alignment,
                         OnClickListener clickListener) {
        TextView tv = createTextButton(text, imageResource, clickListener);
        int color = mContext.getResources().getColor(colorResource);
        addView(tv, alignment);
        // A later applyStyle, for example through resetStyle, replaces this colour again.
        tv.setTextColor(color);
        return tv.getId();
    }

    /**
     * The cast needs the id to belong to a TextView or subclass.
     */
    public void setActionColor(int actionId, int color) {
        TextView textView = (TextView) findViewById(actionId);
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Adds a radio button to the chosen group; the group's own checked state ties its radio
     * buttons together.
     */
    public int addRadioAction(String text, Alignment alignment, OnClickListener clickListener) {
        RadioGroup rg = getLayoutForPosition(alignment);
        int imageResource = 0; // if this is not the first action we add a seperator
        // Every radio button after the first shows the separator drawable as its indicator.
        if (rg.getChildCount() > 0) {
            imageResource = R.drawable.adp_controlbar_separator_icon;
        }
        RadioButton rb = createRadioButton(text, imageResource, clickListener);
        // addDefaultStyleView is used so that the radio background set in createRadioButton is not
        // replaced.
        addDefaultStyleView(rb, alignment);
        return rb.getId();
    }

    /**
     * Enabling restores the buttontextcolor_1 state list and disabling sets the disabled colour;
     * views that are not text views only change their enabled state.
     */
    public void enableAction(int id, boolean enable) {
        View v = findViewById(id);
        if (v != null) {
            v.setEnabled(enable);
            // The Button and TextView branches do the same thing, since Button is a TextView
            // subclass.
            if (enable) {
                if (v instanceof Button) {
                    ((Button) v).setTextColor(getResources().getColorStateList(
                            R.drawable.buttontextcolor_1));
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColorStateList(
                            R.drawable.buttontextcolor_1));
                }
            } else {
                if (v instanceof Button) {
                    ((Button) v).setTextColor(mContext.getResources().getColor(
                            R.color.control_bar_text_disabled));
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(mContext.getResources().getColor(
                            R.color.control_bar_text_disabled));
                }
            }
        }
    }

    /**
     * Show or hide (View.INVISIBLE) the view of the given id
     *
     * @param id The id of the view to show or hide
     * @param show True to show. False to hide.
     */
    public void showAction(int id, boolean show) {
        // INVISIBLE keeps the view's space, so the group widths and balance stay the same.
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Show or hide (View.GONE) the view of the given id
     *
     * @param id The id of the view to show or hide
     * @param show True to show. False to hide.
     */
    public void showActionWithGone(int id, boolean show) {
        View v = findViewById(id);
        if (v != null) {
            // GONE removes the view from measuring, so onMeasure rebalances the groups on the next
            // pass.
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update a view that is already added to the bar
     *
     * @param id The id of the view to be update
     * @param text The new text to update.
     * @param resourceId The new resource id to update.
     */
    public void updateAction(int id, String text, int resourceId) {
        // An unknown id does nothing.
        View v = findViewById(id);
        if (v != null) {
            // CheckBox comes before TextView because it is a TextView subclass; checkboxes only
            // get the new background and ignore the text.
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                cb.setBackgroundResource(resourceId);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(text);
                // Vertical bars place the icon above the text and allow several lines; horizontal
                // bars place it before the text with the standard padding.
                if (mIsOrientationVertical) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
                    tv.setSingleLine(false);
                } else {
                    tv.setCompoundDrawablePadding(mContext.getResources().
                            getDimensionPixelSize(R.dimen.controlbar_icon_padding));
                    tv.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
                }
            } else if (v instanceof ImageView) {
                // Covers ImageButtons made by createImageButton; the text argument is ignored for
                // them.
                ImageView iv = (ImageView) v;
                iv.setImageResource(resourceId);
            }
        }
    }

    /**
     * Checking through the group unchecks the group's other radio buttons.
     */
    public void setCheckedRadioAction(int id, Alignment alignment) {
        RadioGroup rg = getLayoutForPosition(alignment);
        rg.check(id);
    }

    /**
     * Takes effect at the next onSizeChanged and only on horizontal bars; 0 turns equal widths
     * off.
     */
    public void setRadioActionSizeDivisor(int divisor) {
        mRadioButtonSizeDivisor = divisor;
    }

    /**
     * Only Button views are changed; other ids are ignored.
     */
    public void setButtonSingleLine(int id, boolean bSetSingleLine) {
        View v = findViewById(id);
        if (v != null && v instanceof Button) {
            Button b = (Button) v;
            b.setSingleLine(bSetSingleLine);
        }
    }

    /**
     * Any TextView, including buttons, is changed; other ids are ignored.
     */
    public void setTextColor(int id, int nTextColor) {
        View v = findViewById(id);
        if (v != null && v instanceof TextView) {
            TextView b = (TextView) v;
            b.setTextColor(nTextColor);
        }
    }

    /**
     * Restyles a view with the current mActionStyle and font size, undoing colours set since then.
     */
    public void resetStyle(int id) {
        View v = findViewById(id);
        applyStyle(v);
    }

    /**
     * @brief Adds a back button to the left hand side of the control bar.
     *
     * This method adds a back button to the left hand side of the control bar, to the left of any actions
     * that have previously been added to the left layout. Pressing it calls onBackPressed() of the
     * owning activity.
     */
    public void addBackButton() {
        // Adding a second time does nothing until clearAction(LEFT) or removeAllElements resets
        // the flag; custom layouts never get a back button.
        if (!mBackButtonAdded && !mCustomLayout) {
            ArrayList<View> views = new ArrayList<View>();
            // Existing left views are taken out so that the back button can become the group's
            // first child.
            for (int i = 0; i < mLeftLayout.getChildCount(); i++) {
                views.add(mLeftLayout.getChildAt(i));
            }
            // Removing them first lets the back button be added to an empty group at index 0.
            mLeftLayout.removeAllViews();

            OnClickListener clickListener = new OnClickListener() {
                public void onClick(View v) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).onBackPressed();
                    }
                }
            };
            // The back button is a text button with an empty label, so setBackText can add text
            // beside the icon later.
            mBackButtonId = addAction("",R.drawable.adp_global_back_button, Alignment.LEFT, clickListener);
            // Re-added with the group's own addView, so these views are not styled again.
            for (View iv : views) {
                mLeftLayout.addView(iv);
            }
            // Set only after the button is in place; setBackButtonVisibility checks this flag.
            mBackButtonAdded = true;
        }
        return;
    }

    /**
     * Sets the back label on one line and ends it with an ellipsis when too long; no back button
     * means no effect.
     */
    public void setBackText(String newBackText){
        final TextView oBackButton = getBackButton();
        if (oBackButton != null){
            oBackButton.getText().toString();

            // setText is what changes the label; the line above has no effect on the button.
            oBackButton.setText(newBackText);

            oBackButton.setSingleLine(true);
            oBackButton.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Changes only the text and keeps the current line and ellipsis settings.
     */
    public void changeBackText(String backText)
    {
        final TextView oBackButton = getBackButton();
        if (oBackButton != null){
            oBackButton.setText(backText);
        }
        return;
    }

    /**
     * Adds a search entry: an icon button on vertical bars, or an inflated search bar on
     * horizontal ones.
     */
    public void addFakeTextInput(Alignment alignment, android.view.View.OnClickListener clickListener) {
        if (mIsOrientationVertical) {
            addAction(R.drawable.adp_controlbar_search_bton, alignment, clickListener);
        } else {
            // Inflated into the chosen group and styled there, then restyled below once its input
            // is turned off.
            ViewGroup fakeText = (ViewGroup) addView(R.layout.view_searchbar, alignment);
            EditText editText = (EditText) fakeText.findViewById(R.id.keywordEditText);
            // TYPE_NULL, no hint and no cursor stop the field from taking input, so it only looks
            // like a text box.
            editText.setInputType(InputType.TYPE_NULL);
            editText.setHint(null);
            editText.setCursorVisible(false);
            // The listener is on the whole inflated group, which acts as one button.
            fakeText.setOnClickListener(clickListener);
            applyStyle(fakeText);
        }
    }

    /**
     * Links track-me buttons that must already exist in this bar's view tree under fixed ids;
     * vertical bars are skipped.
     */
    public void addTrackMeAction(final android.view.View.OnClickListener clickListener) {
        if (!mIsOrientationVertical) {
            // The lookup runs once and the views are cached in the fields below for
            // setTrackMeActionStatus.
            if (mTrackMeActionView == null) {
                mTrackMeActionView = findViewById(R.id.bottomControlBarTransparent);
                mTrackmeActionButton = (ImageButton) mTrackMeActionView.findViewById(R.id.trackme_action_button);
                mTrackMeActionJeepwave = mTrackMeActionView.findViewById(R.id.jeepwave_action_button);
                mTrackMeActionBackTrack = mTrackMeActionView.findViewById(R.id.backtrack_action_button);
                mTrackMeActionFinish = mTrackMeActionView.findViewById(R.id.btn_finish);
            }

            // The listener is replaced on every call, so the last caller's listener wins.
            mTrackmeActionButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Stays null until addTrackMeAction runs on a horizontal bar.
     */
    private View mTrackMeActionView = null;
    private View mTrackmeActionButton = null;
    private View mTrackMeActionJeepwave = null;
    private View mTrackMeActionBackTrack = null;
    private View mTrackMeActionFinish = null;

    /**
     * Switches the track-me controls between the paused and tracked looks; coordinates are used
     * only in the paused case.
     */
    public void setTrackMeActionStatus(int nTrackMeStatus, double latitude, double longitude) {
        // Before addTrackMeAction has linked the views this does nothing.
        if (mTrackMeActionView != null) {
            if (nTrackMeStatus == TRACKME_PAUSED) {
                // Backtrack, finish and jeepwave are enabled only when OdUtils.isActiveTrackValid
                // accepts the coordinates.
                boolean bIsJeepwave = OdUtils.isActiveTrackValid(latitude, longitude);
                mTrackmeActionButton.setBackgroundResource(R.drawable.orv_trackme_action_resume_button_bkgr);
                mTrackMeActionBackTrack.setVisibility(View.VISIBLE);
                mTrackMeActionBackTrack.setEnabled(bIsJeepwave);
                if(mTrackMeActionFinish != null)
                {
                    mTrackMeActionFinish.setVisibility(View.VISIBLE);
                    mTrackMeActionFinish.setEnabled(bIsJeepwave);
                }
                if (mTrackMeActionJeepwave != null)
                {
                    mTrackMeActionJeepwave.setVisibility(View.VISIBLE);
                    // Jeepwave additionally needs ORVSocialTokensManager.isTwitter to be true;
                    // both conditions are evaluated, because & does not short-circuit.
                    mTrackMeActionJeepwave.setEnabled(ORVSocialTokensManager.isTwitter(mContext) & bIsJeepwave);
                }
            } else {
                // In the tracked state the extra buttons are hidden with INVISIBLE, so the bar's
                // layout does not shift.
                mTrackmeActionButton.setBackgroundResource(R.drawable.orv_trackme_action_pause_button_bkgr);
                mTrackMeActionJeepwave.setVisibility(View.INVISIBLE);
                mTrackMeActionBackTrack.setVisibility(View.INVISIBLE);
                if(mTrackMeActionFinish != null)
                {
                    mTrackMeActionFinish.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Creates, updates or removes the title button in the centre group; only horizontal,
     * non-custom bars are allowed.
     */
    public void setTitle(String title) {
        if (!mIsOrientationVertical && !mCustomLayout) {
            final Button oTitleButton = (Button) mCentreLayout.findViewById(ID_TITLE);
            // Both null and empty titles count as a request to remove the title.
            boolean bRemoveTitle = title == null || title.isEmpty();

            // if we request to set up a null title remove the title if it exists
            if (!bRemoveTitle) {
                if (oTitleButton == null) {
                    // The title uses the fixed ID_TITLE instead of the counter, so each title
                    // method finds the same button again.
                    Button titleButton = new Button(mContext);
                    titleButton.setId(ID_TITLE);
                    titleButton.setText(title);

                    applyStyle(titleButton);

                    // Made non-clickable with its own background and text colour, replacing what
                    // applyStyle set just before.
                    titleButton.setClickable(false);
                    titleButton.setBackgroundColor(0x000000FF);
                    titleButton.setTextColor(getResources().getColor(R.color.build_configuration_common_text));
                    mCentreLayout.addView(titleButton);
                } else {
                    oTitleButton.setText(title);
                }
            } else {
                if (oTitleButton != null) {
                    mCentreLayout.removeView(oTitleButton);
                }
            }
        } else {
            // Vertical and custom bars only log an error; no title is created.
            Logger.e(TAG, "Error: never set title for vertical bars or custom layouts");
        }
    }

    /**
     * Unlike setTitle, this never removes the title; it creates or updates the button with any
     * text, and a new button keeps the clickable state and colours from applyStyle.
     */
    public void changeTitle(String title) {
        if (!mIsOrientationVertical && !mCustomLayout) {
            final Button oTitleButton = (Button) mCentreLayout.findViewById(ID_TITLE);
            if (oTitleButton == null) {
                final Button titleButton = new Button(mContext);
                titleButton.setId(ID_TITLE);
                titleButton.setText(title);
                applyStyle(titleButton);
                mCentreLayout.addView(titleButton);
            } else {
                oTitleButton.setText(title);
            }
        } else {
            Logger.e(TAG, "Error: never set title for vertical bars or custom layouts");
        }
    }

    /**
     * Only affects a title button that already exists; call it after setting a title.
     */
    public void setTitleOnLongClickListener(View.OnLongClickListener listener) {
        final Button oTitleButton = (Button) mCentreLayout.findViewById(ID_TITLE);
        if (oTitleButton != null) {
            oTitleButton.setOnLongClickListener(listener);
        }
    }


    /**
     * Like setTitle, but a new button uses applyMultiLineStyle, and the highlight background and
     * text colour are reapplied on every update.
     */
    public void setMultilineTitle(String title) {
        if (!mIsOrientationVertical && !mCustomLayout) {
            Button oTitleButton = (Button) mCentreLayout.findViewById(ID_TITLE);
            boolean bRemoveTitle = title == null || title.isEmpty();

            // if we request to set up a null title remove the title if it exists
            if (!bRemoveTitle) {
                if (oTitleButton == null) {
                    oTitleButton = new Button(mContext);
                    oTitleButton.setId(ID_TITLE);
                    oTitleButton.setText(title);

                    // Allows up to five lines instead of the one line that applyStyle sets.
                    applyMultiLineStyle(oTitleButton);
                    oTitleButton.setClickable(false);
                    mCentreLayout.addView(oTitleButton);
                } else {
                    oTitleButton.setText(title);
                }
                // Applied after both branches, so an existing single-line title also takes the
                // highlight colours, though not the multi-line layout.
                oTitleButton.setBackgroundColor(getResources().getColor(
                        R.color.build_configuration_common_highlight_bg));
                oTitleButton.setTextColor(getResources().getColor(R.color.build_configuration_common_text));
            } else {
                if (oTitleButton != null) {
                    mCentreLayout.removeView(oTitleButton);
                }
            }
        } else {
            Logger.e(TAG, "Error: never set title for vertical bars or custom layouts");
        }
    }

    /**
     * Restyles through applyStyle and then allows up to five lines with no padding.
     */
    void applyMultiLineStyle(View v) {
        applyStyle(v);
        // Clears the padding applyStyle just set, letting more lines fit within the bar's
        // thickness.
        v.setPadding(0, 0, 0, 0);

        if (v instanceof TextView) {
            Button b = (Button) v;
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setSingleLine(false);
            b.setMaxLines(5);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (params == null) {
            if (mIsOrientationVertical) {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            v.setLayoutParams(params);
        }
    }

    /**
     * Finds the colour the background draws by rendering it into a small bitmap and reading one
     * pixel.
     */
    @SuppressWarnings("deprecation")
    private int getBackgroundColour() {
        // The bar must have a background drawable set before this is called.
        Drawable bg = getBackground();
        Rect oldBounds = bg.copyBounds();
        // 4x4 is enough to sample a solid or state-based background; gradients would be sampled
        // only at this small size.
        Rect tempBounds = new Rect(0, 0, 4, 4);
        Bitmap dummy = Bitmap.createBitmap(tempBounds.width(), tempBounds.height(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dummy);
        bg.setBounds(tempBounds);
        bg.draw(c);
        // Reads the bottom-right pixel, at (3, 3).
        int r = dummy.getPixel(tempBounds.right - 1, tempBounds.bottom - 1);
        dummy.recycle();
        // The original bounds are put back so the background keeps drawing across the whole bar.
        bg.setBounds(oldBounds);
        return r;
    }

    /**
     * The pressed state can change the background drawable, so the caret's tint is refreshed to
     * match.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (mCaret != null) {
            // Sampled after super.setPressed, so the drawable already reflects the new state.
            mCaret.setColorFilter(getBackgroundColour());
        }
    }

    /**
     * Builds the caret image and attaches it to the parent layout, next to this bar.
     */
    private void addCaret() {
        int caretSize = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_caret_size);
        ImageView caret = new ImageView(mContext);
        if (mIsOrientationVertical) {
            caret.setImageResource(R.drawable.adp_controlbar_caret_vertical_icon);
        } else {
            caret.setImageResource(R.drawable.adp_controlbar_caret_icon);
        }
        caret.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Tinted with the bar's current background colour so it looks like part of the bar.
        caret.setColorFilter(getBackgroundColour());
        LayoutParams params;

        final View currentParent = (View) getParent();
        // Only a RelativeLayout parent gets the caret; otherwise the caret is created but never
        // attached, and show, hide and tint calls act on a detached view.
        if (currentParent instanceof RelativeLayout) {
            if (mIsOrientationVertical) {
                params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, caretSize);
                params.addRule(RIGHT_OF, getId());
                params.addRule(ALIGN_TOP, getId());
                params.topMargin = caretSize;
            } else {
                params = new RelativeLayout.LayoutParams(caretSize, LayoutParams.WRAP_CONTENT);
                params.addRule(BELOW, getId());
                params.addRule(ALIGN_RIGHT, getId());
                params.rightMargin = caretSize;
            }
            // Inserted at this bar's current index, which moves the bar one place later, so the
            // caret is drawn before the bar.
            final int idx = ((RelativeLayout) currentParent).indexOfChild(this);
            ((RelativeLayout) currentParent).addView(caret, idx, params);
        }

        // Saved so that setPressed, hideCaret and showCaret can reach it.
        mCaret = caret;
    }

    public boolean getIsVerticalOrientation() {
        return mIsOrientationVertical;
    }

    /**
     * Affects only views styled after this call; views already added keep their style until
     * resetStyle is called.
     */
    public void specifyActionStyle(int nStyle) {
        mActionStyle = nStyle;
    }

    /**
     * The caret lives in the parent, not inside the bar, so it has to be hidden separately.
     */
    public void hideBar() {
        hideCaret();
        setVisibility(View.GONE);
    }

    /**
     * Shows the bar first, then the caret; with no caret only the bar changes.
     */
    public void showBar() {
        setVisibility(View.VISIBLE);
        showCaret();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing until addCaret has run.
     */
    public void hideCaret() {
        if (mCaret != null) {
            mCaret.setVisibility(View.GONE);
        }
    }

    public void showCaret() {
        if (mCaret != null) {
            mCaret.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the back button's space, so the left group's width does not change.
     */
    public void setBackButtonVisibility(boolean bVisible) {
        if (mBackButtonAdded) {
            final View v = findViewById(mBackButtonId);
            if (v != null) {
                if (bVisible) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Unlike setBackButtonVisibility, this does not check mBackButtonAdded; it relies on the id
     * lookup finding nothing.
     */
    public void setBackButtonEnabled(boolean isEnabled) {
        final View v = findViewById(mBackButtonId);
        if (v != null) {
            v.setEnabled(isEnabled);
        }
    }


    /**
     * Only takes effect at the next onLayout; a caret added earlier stays in place.
     */
    public void setCreateCaret(boolean isCreateCaret) {
        mCreateCaret = isCreateCaret;
    }

    /**
     * The cast works because addBackButton creates the back button as a Button.
     */
    public TextView getBackButton() {
        return (TextView) findViewById(mBackButtonId);
    }

    /**
     * Empties all three groups, including the title and back button.
     */
    public void removeAllElements() {
        RemoveView(Alignment.LEFT);
        RemoveView(Alignment.CENTRE);
        RemoveView(Alignment.RIGHT);

        // Reset so addBackButton can run again.
        mBackButtonAdded = false;
    }

    /**
     * Measures from the first finger's down time, not from when this pointer went down.
     */
    private boolean isEventLongPress(MotionEvent event) {
        // The threshold is in milliseconds, matching MotionEvent event and down times.
        final long LONG_PRESS_TIME_OUT = 200;
        return (event.getEventTime() - event.getDownTime()) > (LONG_PRESS_TIME_OUT);
    }

    /**
     * Set when a second finger lifts after the long-press threshold; read when the gesture ends.
     */
    private boolean mFirstTouch = false;

    /**
     * Opens the context menu for a long two-finger press. For example, two fingers down at 0 ms,
     * one lifted at 250 ms and the last lifted at 300 ms: both checks exceed 200 ms, so the menu
     * shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each new gesture starts with the flag cleared.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mFirstTouch = false;
        }
        
        // getPointerCount still includes the lifting finger, so 2 means exactly two fingers were
        // down.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && 
                event.getPointerCount() == 2 && isEventLongPress(event)) {
            mFirstTouch = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            // Both steps of the gesture must pass the threshold; a quick final lift shows no menu.
            if (isEventLongPress(event)) {
                if (mFirstTouch) {

                        showContextMenu();
                }
            }
        }
        // The event is always passed on, so normal touch handling still runs.
        return super.onTouchEvent(event);
    }

}
