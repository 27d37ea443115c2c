/*
 * A row of selectable difficulty items that holds either one choice or a set of bit flags,
 * depending on the type attribute. mValue holds all the state. A type of 0 stores the chosen item
 * number (NO, SOME or MUST), and any other type stores a bit mask (SOLID, LOOSE, RUTTED). Each
 * setValue or enable change runs invalidateInternal, which walks the text and image children and
 * then the tagged background children to match that state. Clicks on backgrounds go through
 * selectItem, which updates mValue and reports it to the registered notification.
 */
package com.melvera.ORV.DifficlutyGrid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;

public class FourWDLOCompoundView extends FrameLayout implements CustomViewBasic {

    private static String ITEM_TEXT = "Text";
    private static String ITEM_IMAGE = "Image";

    // These constants are used to identify all possible states.
    public static final int NO = 1;
    public static final int SOME = 2;
    public static final int MUST = 3;

    /**
     * Flag values for mask mode: item n maps to bit n-1, so item 3 is RUTTED (4).
     */
    public static final int SOLID = 1;
    public static final int LOOSE = 2;
    public static final int RUTTED = 4;

    private DifficultyGridInterfaces mNotification;
    private Context mContext;
    /**
     * Drawable level given to the first image child; each later image gets the next level.
     */
    private int mIconLevel;
    private byte mValue = 0;
    /**
     * Starting value of the text counter: 0 for type 0, 3 otherwise. The shift is subtracted again
     * wherever the counter is used, so text slots still start at 0.
     */
    private int mTextArrayShift;
    private boolean mIsEnabled = true;
    private int nType;

    private final TextView[] mTextArrays = new TextView[5];
    private String mHeadText;

    public FourWDLOCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public FourWDLOCompoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * A background at drawable level 1 shows the selected look.
     */
    private boolean isViewSelected(View v) {
        return v.getBackground().getLevel() == 1;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reads the header text, the icon level (-1 when absent) and the type (0 when absent) from
        // the layout attributes.
        final TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.BaseDifficultyGridCompoundView, defStyle, 0);
        mHeadText = customAttributes.getString(R.styleable.BaseDifficultyGridCompoundView_head_text);
        mIconLevel = customAttributes.getInteger(R.styleable.BaseDifficultyGridCompoundView_icon_level, -1);
        nType = customAttributes.getInteger(R.styleable.BaseDifficultyGridCompoundView_type, 0);

        customAttributes.recycle();
        mContext = context;
        mTextArrayShift = nType == 0 ? 0 : 3;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children exist only after inflation, so the first redraw runs here.
        invalidateInternal();
    }

    /**
     * Item numbers are 1-based. Single mode compares the item with mValue, while mask mode tests
     * bit item-1, so with mValue 5 items 1 and 3 are selected and item 2 is not.
     */
    private boolean isItemSelected(int item) {
        boolean res;
        if (nType == 0)
            res = item == mValue;
        else
            res = (mValue & (1 << (item - 1))) > 0;

        return res;
    }

    @Override
    public void setEnableInternal(boolean enabled) {
        mIsEnabled = enabled;
        invalidateInternal();
    }

    @Override
    public void setValue(byte value) {
        mValue = value;
        invalidateInternal();
    }

    @Override
    public byte getValue() {
        return mValue;
    }

    /**
     * Text and images are processed first, then backgrounds, each with a fresh processor so its
     * counters restart from their initial values.
     */
    private void invalidateInternal() {
        ViewGroup itemsView = (ViewGroup) findViewById(R.id.orv_difficulty_grid_items);
        ViewGroup itemsBckgrnd = (ViewGroup) findViewById(R.id.orv_difficulty_grid_backgrounds);

        DifficultyGridHelper.processChildredViews(new TextItemProcess(), itemsView);
        DifficultyGridHelper.processChildredViews(new BackgroundItemMainProcess(), itemsBckgrnd);
    }

    @Override
    public void setChangeNotification(DifficultyGridInterfaces notification) {
        mNotification = notification;
    }

    /**
     * In mask mode, any set flag counts as filled.
     */
    @Override
    public boolean isFilled() {
        return mValue > 0;
    }

    private class TextItemProcess implements ItemProcess {

        /**
         * The counters advance as children are visited, so items get their numbers from child
         * order.
         */
        private int textArrayInd = mTextArrayShift;
        private int IconInd = mIconLevel;

        private ImageView getImageFromChild(View child) {
            return ((ImageView) ((ViewGroup) child).getChildAt(0));
        }

        @Override
        public void process(View child, ViewGroup parent) {
            final Object tag = child.getTag();

            // The item number is one more than the count of text children already seen, so an
            // image placed before its text gets the same number as that text.
            final boolean isItemSelected = isItemSelected(textArrayInd - mTextArrayShift + 1);
            // While the view is disabled, the selected item still looks enabled, so the stored
            // choice stays visible.
            final boolean enableThisItem = mIsEnabled || isItemSelected;

            if (tag != null) {
                if (tag.toString().equals(ITEM_TEXT)) {
                    mTextArrays[textArrayInd - mTextArrayShift] = (TextView) child;
                    mTextArrays[textArrayInd - mTextArrayShift].setEnabled(enableThisItem);

                    ++textArrayInd;
                } else if (tag.toString().equals("Header")) {
                    ((TextView) child).setText(mHeadText);
                } else if (tag.toString().equals(ITEM_IMAGE)) {
                    try {
                        final Drawable cur = getImageFromChild(child).getDrawable();
                        // Each image takes the next level in turn, starting from mIconLevel.
                        cur.setLevel(IconInd++);
                        DifficultyGridHelper.enableDrawable(cur, enableThisItem);

                    } catch (NullPointerException e) {
                        // Items without an image are skipped.
                    }
                }
            }
        }
    }

    /**
     * Background children carry their item number as a string tag.
     */
    private class BackgroundItemMainProcess implements ItemProcess {

        @Override
        public void process(View child, ViewGroup parent) {
            final Object tag = child.getTag();

            if (tag != null) {
                // Selected items are redrawn without changing mValue; unselected ones lose any
                // leftover selected look and follow the enabled state.
                if (isItemSelected(Integer.valueOf(tag.toString()))) {
                    selectItem(child, parent, false);
                } else {
                    if (isViewSelected(child))
                        DifficultyGridHelper.selectView(child, false);

                    child.setEnabled(mIsEnabled);
                    DifficultyGridHelper.enableDrawable(child.getBackground(), mIsEnabled);
                }

                // Click handlers exist only while the view is enabled; disabling it removes them.
                if (mIsEnabled) {
                    child.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectItem(v, parent, true);
                        }
                    });
                } else {
                    child.setOnClickListener(null);
                }
            }
        }

        /**
         * updateValue is true only for user clicks; redraws pass false, so they leave mValue and
         * the notification untouched.
         */
        private void selectItem(View v, ViewGroup parent, boolean updateValue) {
            Object tag = v.getTag();

            if (nType == 0) {
                // In single mode, the background tagged with the old value is reset to level 0
                // before the new one is selected; clicking the item that is already selected does
                // nothing.
                if (!isViewSelected(v)) {
                    if (mValue > 0) {
                        parent.findViewWithTag(String.valueOf(mValue)).getBackground().setLevel(0);
                    }
                    if (updateValue)
                        mValue = Byte.valueOf(tag.toString());
                    DifficultyGridHelper.selectView(v, true);
                }
            } else {
                final int itemInd = Integer.valueOf(tag.toString());
                boolean sel = true;

                // In mask mode, a click flips both the look and bit itemInd-1. Level 0 gives sel
                // true and level 1 gives false, so clicking item 2 with mValue 1 makes mValue 3.
                // During redraws, sel stays true.
                if (updateValue) {
                    final int curSel = v.getBackground().getLevel();
                    sel = (curSel ^ 1) == 1;

                    mValue ^= 1 << (itemInd - 1);
                }
                DifficultyGridHelper.selectView(v, sel ? true : false);
            }

            // Listeners hear only changes the user makes, never redraws.
            if (mNotification != null && updateValue)
                mNotification.notify(mValue);
        }
    }
}
