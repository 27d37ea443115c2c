/*
 * Turns child views tagged with numeric strings into a single-choice grid whose chosen number is
 * kept in mValue. Each change of value or enabled state, and the end of inflation, hands a
 * BaseItemProcess for this layout to DifficultyGridHelper.processChildredViews, which marks,
 * enables and wires the child items. Clicking an item unmarks the previous one, stores the new
 * number and reports it through mNotification.
 */
package com.melvera.ORV.DifficlutyGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * This CompoundView allows users to set Difficulty values from a grid
 */
public class TextItemSwitchCompoundView extends LinearLayout implements CustomViewBasic {
	private static String HEADER_TEXT = "Header";

	private DifficultyGridInterfaces mNotification;
	private final Context mContext;
	private boolean mIsEnabled = true;
	private byte mValue = 0;

	public TextItemSwitchCompoundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	private void invalidateInternal() {
		DifficultyGridHelper.processChildredViews(new BaseItemProcess(), 
				this
				);
	}

	@Override
	public byte getValue() {
		return mValue;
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

	private boolean isItemSelected(int item) {
		return (item == mValue);
	}

	@Override
	public void setEnableInternal(boolean enabled) {
		mIsEnabled = enabled;
		invalidateInternal();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		invalidateInternal();
	}

	@Override
	public boolean isFilled() {
		// Only a positive value counts as filled, so 0 means no item is chosen.
		return (mValue > 0);
	}

	@SuppressWarnings("deprecation")
	private class BaseItemProcess implements ItemProcess {
		@Override
		public void process(View child, final ViewGroup parent) {
			final Object tag = child.getTag();

			// Children with no tag, or tagged "Header", are skipped; any other tag must parse as
			// an integer or Integer.valueOf throws NumberFormatException.
			if (tag != null && !tag.toString().equals(HEADER_TEXT)) {

				boolean selected = isItemSelected( Integer.valueOf(tag.toString()) );

				// Apply the color to the selected item
				DifficultyGridHelper.selectView(child, selected);

				// While disabled, only the unselected items are disabled; the selected item's
				// enabled state is left unchanged.
				if (!selected || mIsEnabled) {
					DifficultyGridHelper.enableView(child, mIsEnabled);
				}

				if (mIsEnabled) {
					child.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							selectItem(v, parent, true);
						}

					});
				}
			}

		}

		private void selectItem(View v, ViewGroup parent, boolean updateValue) {
			Object aTag = v.getTag();

			// if item not already selected, select it
			if ( v.getBackground().getLevel() == 0 ) {

				// Apply the color to the selected item
				if (mValue > 0) {
					// The previous item is found by its tag text, e.g. mValue 3 looks up the child
					// tagged "3".
					View oldView = parent.findViewWithTag( String.valueOf(mValue) );
					DifficultyGridHelper.selectView(oldView, false);
				}

				if (updateValue) {
					mValue = Byte.valueOf(aTag.toString());
				}

				// Select this view
				DifficultyGridHelper.selectView(v, true);
			}

			// Fires on every click, including a click on the item that is already selected.
			if (null != mNotification && updateValue) {
				mNotification.notify(mValue);
			}
		}
	};

}
