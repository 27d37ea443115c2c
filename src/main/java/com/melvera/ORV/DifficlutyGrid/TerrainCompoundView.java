/*
 * A terrain row that packs an on/off switch, a depth choice and an avoidance choice into one byte:
 * bit 0 is the switch, bits 1–2 the depth and bits 3–4 the avoidance. The static helpers read and
 * write those fields, and DifficultyItemsConverter uses them as well. invalidateInternal redraws
 * the header and the depth label and pushes the depth and avoidance fields into the two child
 * switch views. Changes from those children are folded back into mValue and passed on to the
 * notification.
 */
package com.melvera.ORV.DifficlutyGrid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;

public class TerrainCompoundView extends LinearLayout implements CustomViewBasic {

    /**
     * For example, enabled with depth 2 and avoidance 1 packs to 1 | 2<<1 | 1<<3 = 13.
     */
    public static byte ITEM_ENABLED_MASK = 0x01;
    public static byte ITEM_DEPTH_MASK = 0x06;
    public static byte ITEM_AVOIDANCE_MASK = 0x18;

    static final String DEPTH_TEXT = "DepthName";
    static final String DEPTH_VALUES = "DepthValues";
    static final String DEPTH_AVOIDANCE = "Avoidance";

    private final Context mContext;
    private DifficultyGridInterfaces mNotification;
    private final String mDepthText;
    private final String mHeadText;
    private byte mValue = 0;

    boolean mIsEnabled = true;

    public TerrainCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        final TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.BaseDifficultyGridCompoundView, 0, 0);
        mHeadText = customAttributes.getString(R.styleable.BaseDifficultyGridCompoundView_head_text);
        mDepthText = customAttributes.getString(R.styleable.BaseDifficultyGridCompoundView_depth_text);

        customAttributes.recycle();

        // A resource value of 1 lays the row out vertically; any other value lays it out
        // horizontally.
        final int orientation = getResources().getInteger(R.integer.difficulty_grid_terrain_orientation);
        setOrientation(orientation == 1? VERTICAL: HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        invalidateInternal();
    }

    private void invalidateInternal() {
        final TextView headText = (TextView) findViewWithTag("Header");
        headText.setText(mHeadText);

        final TextView depthText = (TextView) findViewWithTag(DEPTH_TEXT);
        final boolean isDepthActive = isDepthEnable(mValue);
        // The depth and avoidance children are disabled when the row is switched off or the whole
        // view is disabled.
        final boolean disableContent = !isDepthActive || !mIsEnabled;

        depthText.setText(mDepthText);
        DifficultyGridHelper.selectView(depthText, isDepthActive);

        if (!isDepthActive) {
            DifficultyGridHelper.enableView(depthText, mIsEnabled);
        }

        if (mIsEnabled) {
            depthText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label flips only the enabled bit, so depth and avoidance survive
                    // being switched off and back on. The notification receives getValue(), which
                    // is 0 while the row is off.
                    setValue((byte) (mValue ^ ITEM_ENABLED_MASK));

                    if (mNotification != null)
                        mNotification.notify(getValue());
                }
            });
        } else {
            depthText.setOnClickListener(null);
        }

        final TextItemSwitchCompoundView compoundDepth = (TextItemSwitchCompoundView) findViewWithTag(DEPTH_VALUES);
        // The listener is detached while the child is updated and reattached afterwards, so any
        // notification raised by the update is not written back into mValue.
        compoundDepth.setChangeNotification(null);
        // The children show 0 while the row is switched off.
        compoundDepth.setValue(!isDepthActive ? 0 : getDepth(mValue));
        compoundDepth.setEnableInternal(!disableContent);
        compoundDepth.setChangeNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int value) {
                // A child change rewrites only its own field and passes the raw mValue on, enabled
                // bit included.
                mValue = setDepth((byte) value, mValue);

                if (mNotification != null)
                    mNotification.notify(mValue);
            }
        });

        final TextItemSwitchCompoundView avoidance = (TextItemSwitchCompoundView) findViewWithTag(DEPTH_AVOIDANCE);
        avoidance.setChangeNotification(null);
        avoidance.setValue(!isDepthActive ? 0 : getAvoidable(mValue));
        avoidance.setEnableInternal(!disableContent);
        avoidance.setChangeNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int value) {
                mValue = setAvoidable((byte) value, mValue);

                if (mNotification != null)
                    mNotification.notify(mValue);
            }
        });

    }

    @Override
    public byte getValue() {
        // Reports 0 while the enabled bit is clear, even though the other bits are kept.
        return isDepthEnable(mValue) ? mValue : 0;
    }

    @Override
    public void setValue(byte value) {
        mValue = value;
        invalidateInternal();
    }

    @Override
    public void setChangeNotification(DifficultyGridInterfaces notification) {
        mNotification = notification;
    }

    @Override
    public void setEnableInternal(boolean enabled) {
        mIsEnabled = enabled;
        invalidateInternal();
    }

    public static boolean isDepthEnable(byte value) {
        return (value & ITEM_ENABLED_MASK) > 0;
    }

    public static byte getDepth(byte value) {
        // Takes bits 1–2 shifted down: 13 gives 2.
        return (byte) ((value & ITEM_DEPTH_MASK) >> 1);
    }

    public static byte getAvoidable(byte value) {
        // Takes bits 3–4 shifted down: 13 gives 1.
        return (byte) ((value & ITEM_AVOIDANCE_MASK) >> 3);
    }

    public static byte setIsDepthEnable(boolean enable, byte value) {
        return enable ? (byte) (value | ITEM_ENABLED_MASK) : (byte) (value & (byte) (~ITEM_ENABLED_MASK));
    }

    public static byte setDepth(byte depth, byte value) {
        // Clears bits 1–2 and ORs in depth<<1; depths from 0 to 3 stay inside those bits.
        return (byte) (((byte) (value & (byte) (~ITEM_DEPTH_MASK))) | (depth << 1));
    }

    public static byte setAvoidable(byte isAvoidable, byte value) {
        return (byte) ((byte) (value & (byte) (~ITEM_AVOIDANCE_MASK)) | (isAvoidable << 3));
    }

    /**
     * The value is complete only when enabled with a nonzero depth and a nonzero avoidance: 13 is
     * filled and 1 is not.
     */
    public static boolean isFilled(byte value) {
        return isDepthEnable(value) && getDepth(value) > 0 && getAvoidable(value) > 0;
    }

    @Override
    public boolean isFilled() {
        return isFilled(mValue);
    }
}
