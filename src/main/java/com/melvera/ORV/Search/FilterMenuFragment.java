/*
 * Holds the search filter's selections (mode, item type, sort order and nine rating and difficulty
 * toggles) and mirrors them into an inflated menu layout. User input comes in through the type
 * view's notify callback, the sort radio group's listener and onClick for the toggles. Each of
 * these updates the fields and then sends a new ORVWSearchFilterState to the registered listener.
 * setFilterState works the other way, loading a state object into the fields and reapplying them
 * to the view if one exists. The fields survive recreation through the saved-instance Bundle,
 * which onCreateView restores before binding the layout.
 */
package com.melvera.ORV.Search;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.melvera.ORV.DifficlutyGrid.DifficultyGridInterfaces;
import com.melvera.ORV.DifficlutyGrid.TextItemSwitchCompoundView;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class FilterMenuFragment extends Fragment 
implements DifficultyGridInterfaces, View.OnClickListener {
	/**
	 * MAP hides the sort-by group and LIST shows it, as applied by setUIGroupVisibility.
	 */
	public enum State {
		MAP,
		LIST
	}
	
	/**
	 * Each constant carries its radio button's resource id, so a checked id maps straight back to
	 * a constant; listeners receive the ordinal instead.
	 */
	private static enum SortBy implements IdGetter {
		DIFFICULTY(R.id.orv_search_filter_sort_by_difficulty),
		DISTANCE(R.id.orv_search_filter_sort_by_distance),
		NAME(R.id.orv_search_filter_sort_by_name),
		RATING(R.id.orv_search_filter_sort_by_rating);
		
		private int mId = -1;
		SortBy(int id) {
			mId = id;
		}
		
		public int getId() {
			return mId;
		}
	}

	/**
	 * Ids 1 to 4 are the byte values exchanged with the type view, while listeners and
	 * setFilterState use the ordinal 0 to 3. For example, TRAILS is id 3 but ordinal 2.
	 */
	private static enum Type implements IdGetter {
		ALL(1),
		TRIPS(2),
		TRAILS(3),
		PLACES(4);
		
		private int mId = -1;
		Type(int id) {
			mId = id;
		}
		
		public int getId() {
			return mId;
		}
	}

	/**
	 * Scans linearly and returns the first index whose id matches, or -1 if none does. For
	 * example, Type.values() with id 3 gives index 2.
	 */
	private static <T extends IdGetter> int getEnumIndexFromId(T[] values, int id) {
		int index = -1;
		
		int count = values.length;
		T value = null;
		for (int i=0; i < count; ++i) {
			value = values[i];
			if (value.getId() == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns defaultValue when no constant has the id, so an unexpected view id never leaves a
	 * field null.
	 */
	private static <T extends IdGetter> T getEnumFromId(T[] values, int id, T defaultValue) {
		T value = defaultValue;
		int index = getEnumIndexFromId(values, id);
		if (index != -1) {
			value = values[index];
		}
		
		return value;
	}

	/**
	 * Defaults used until restoreState or setFilterState overwrites them.
	 */
	private State mUIState = State.MAP;
	private Type mUIType = Type.ALL;
	private SortBy mUISortBy = SortBy.DISTANCE;
	
	private static final String STORED_VALUE_UISTATE = "FilterMenuFragment.mUIState";
	private static final String STORED_VALUE_UITYPE = "FilterMenuFragment.mUIType";
	private static final String STORED_VALUE_UISORTBY = "FilterMenuFragment.mUISortBy";
	private static final String STORED_VALUE_PROPS = "FilterMenuFragment.mProps";
	
	private OnFilterStateChangedListener mListener = null;
	
	/**
	 * Maps each toggle button's resource id to its checked state; the keys double as the view ids
	 * to bind in setUIStates.
	 */
	private HashMap<Integer, Boolean> mProps = new HashMap<Integer, Boolean>();
	
	/**
	 * Registers all nine toggles as unchecked, so setUIStates finds every button's key even before
	 * any click.
	 */
	public FilterMenuFragment() {
		mProps.put(R.id.orv_search_filter_rating_1_button, false);
		mProps.put(R.id.orv_search_filter_rating_2_button, false);
		mProps.put(R.id.orv_search_filter_rating_3_button, false);
		mProps.put(R.id.orv_search_filter_rating_4_button, false);
		mProps.put(R.id.orv_search_filter_rating_5_button, false);
		
		mProps.put(R.id.orv_search_filter_difficulty_1_button, false);
		mProps.put(R.id.orv_search_filter_difficulty_2_button, false);
		mProps.put(R.id.orv_search_filter_difficulty_3_button, false);
		mProps.put(R.id.orv_search_filter_difficulty_4_button, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Restored first so that setUIStates below binds the saved values, not the defaults.
		restoreState(savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_search_filter_menu, container, false);
		// Listeners are attached only here; setFilterState passes false to rebind values without
		// attaching them again.
		setUIStates(v, true);

		return v;
	}
	
	private void setUIStates(View root, boolean doSetListeners) {
		// The root is non-null here, so the visibility for mUIState is actually applied.
		setUIGroupVisibility(mUIState, root);
		
		TextItemSwitchCompoundView typeView = (TextItemSwitchCompoundView) root.findViewById(R.id.orv_search_filter_group_type);
		if (doSetListeners) {
			typeView.setChangeNotification(this);
		}
		// Sends the Type id, not its ordinal, which notify later maps back.
		typeView.setValue((byte) mUIType.getId());
		
		RadioGroup sortBy = (RadioGroup) root.findViewById(R.id.orv_search_filter_group_sort_by);
		sortBy.check(mUISortBy.getId());
		if (doSetListeners) {
			sortBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// An id matching no SortBy constant falls back to DISTANCE.
					mUISortBy = getEnumFromId(SortBy.values(), checkedId, SortBy.DISTANCE);
					notifyListenerStateChanged();
				}
			});
		}
		
		Set<Integer> keys = mProps.keySet();
		for (Integer key: keys) {
			setViewChecked(root, key, mProps.get(key));
			if (doSetListeners) {
				setViewOnClickListener(root, key, this);
			}
		}
		
		// Runs after the values are bound, so when the type is PLACES it can replace a restored
		// difficulty or rating sort with DISTANCE.
		disableUnsupportedSortByTypes(root);
		disableUnsupportedDifficultyAndRating(root);
	}
	
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mUIState = getSerializable(savedInstanceState, STORED_VALUE_UISTATE, mUIState);
			mUIType = getSerializable(savedInstanceState, STORED_VALUE_UITYPE, mUIType);
			mUISortBy = getSerializable(savedInstanceState, STORED_VALUE_UISORTBY, mUISortBy);
			mProps = getSerializable(savedInstanceState, STORED_VALUE_PROPS, mProps);
		}
	}
	
	/**
	 * A missing key, a null value or a failed cast all yield defValue, so restoring from a partial
	 * Bundle keeps the current field values.
	 */
	private <T extends Serializable> T getSerializable(Bundle savedInstanceState, String key, T defValue) {
		T result = null;
		
	    try {
			result = (T) savedInstanceState.getSerializable(key);
	    } catch(ClassCastException e) {
	    }

	    result = (result != null) ? result : defValue;
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(STORED_VALUE_UISTATE, mUIState);
		outState.putSerializable(STORED_VALUE_UITYPE, mUIType);
		outState.putSerializable(STORED_VALUE_UISORTBY, mUISortBy);
		outState.putSerializable(STORED_VALUE_PROPS, mProps);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setUIGroupVisibility(State state, View v) {
		// With a null view only the field changes; the visibility itself is applied the next time
		// setUIStates runs.
		mUIState = state;
		boolean isList = mUIState == State.LIST;
		
		if(v != null) {
			// The sort-by group is gone in MAP and visible in LIST.
			hideView(R.id.orv_search_filter_group_sort_by, isList ? false : true, v);
		}
	}
	
	private void setViewOnClickListener(View v, int id, android.view.View.OnClickListener onClickListener) {
		if (v == null) {
			v = getView();
		}
		if ((v != null) && (onClickListener != null)) {
			View view = v.findViewById(id);
			if (view != null) {
				view.setOnClickListener(onClickListener);
			}
		}
	}
	
	private void setViewChecked(View v, int id, boolean checked) {
		if (v == null) {
			v = getView();
		}
		if (v != null) {
			try {
				// Ids whose view is not a CompoundButton are skipped silently.
				CompoundButton view = (CompoundButton) v.findViewById(id);
				view.setChecked(checked);
			} catch(ClassCastException e) {
			}
		}
	}

	public void setState(State state) {
		// Passes no view, so this only records the state.
		setUIGroupVisibility(state, null);
	}

	public State getState() {
		return mUIState;
	}

	/**
	 * A missing root or child view ends in a NullPointerException, which is caught and logged
	 * instead of propagated.
	 */
	private void hideView(int id, boolean hide, View v) {
		try {
			if (v == null) {
				v = getView();
			}
			
			View view = v.findViewById(id);
			view.setVisibility(hide ? View.GONE : View.VISIBLE);
		} catch (NullPointerException e) {
			Log.e(toString(), "Can't hide control gorup. " + e.getMessage());
		}
	}
	
	@Override
	public void notify(int value) {
		// Maps the view's id value back to a Type, falling back to ALL, then updates the enabled
		// state of the dependent controls before notifying.
		mUIType = getEnumFromId(Type.values(), value, Type.ALL);
		disableUnsupportedSortByTypes(null);
		disableUnsupportedDifficultyAndRating(null);
		
		notifyListenerStateChanged();
	}
	
	private void disableUnsupportedSortByTypes(View view) {
		if (view == null) {
			view = getView();
		}
		if (view != null) {
			// The flag is true only for PLACES, and it is passed to the difficulty and rating sort
			// buttons.
			boolean show = mUIType == Type.PLACES;
			UIUtils.disableView(view, R.id.orv_search_filter_sort_by_difficulty, show);
			UIUtils.disableView(view, R.id.orv_search_filter_sort_by_rating, show);
			
			// A sort order that PLACES disables is moved to DISTANCE, and the radio group is
			// rechecked to match.
			if (show && (mUISortBy == SortBy.DIFFICULTY || mUISortBy == SortBy.RATING)) {
				mUISortBy = SortBy.DISTANCE;
				RadioGroup sortBy = (RadioGroup) view.findViewById(R.id.orv_search_filter_group_sort_by);
				sortBy.check(mUISortBy.getId());
			}
		}
	}
	
	private void disableUnsupportedDifficultyAndRating(View view) {
		if (view == null) {
			view = getView();
		}
		if (view != null) {
			boolean show = mUIType == Type.PLACES;

			// The same alpha value is used for all nine toggles.
			float alpha = 0.4f;
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_rating_5_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_rating_4_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_rating_3_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_rating_2_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_rating_1_button, show, alpha);
			
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_difficulty_4_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_difficulty_3_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_difficulty_2_button, show, alpha);
			UIUtils.disableViewWithAlpha(view, R.id.orv_search_filter_difficulty_1_button, show, alpha);
		}
	}
	
	private boolean getProp(int key) {
		boolean result = false;
		
		Boolean value = mProps.get(key);
		// Keys that are absent from mProps read as false.
		result = (value == null ? false : value.booleanValue());
		
		return result;
	}
	
	private void setProp(int key, boolean value) {
		mProps.put(key, value);
	}
	
	@Override
	public void onClick(View view) {
		try {
			// Records the button's checked state after the click; views that are not
			// CompoundButtons are ignored and send no notification.
			CompoundButton btn = (CompoundButton) view;
			setProp(btn.getId(), btn.isChecked());
			
			notifyListenerStateChanged();
		} catch (ClassCastException e) {
		}			
	}
	
	public final void setOnFilterStateChangedListener(OnFilterStateChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Does nothing until a listener is set. Type and sort are sent as ordinals, difficulty as four
	 * flags and rating as five.
	 */
	private final void notifyListenerStateChanged() {
		if (mListener != null) {
			mListener.onFilterStateChanged(new ORVWSearchFilterState(
						mUIType.ordinal(),
						mUISortBy.ordinal(),
						getProp(R.id.orv_search_filter_difficulty_1_button),
						getProp(R.id.orv_search_filter_difficulty_2_button),
						getProp(R.id.orv_search_filter_difficulty_3_button),
						getProp(R.id.orv_search_filter_difficulty_4_button),
						getProp(R.id.orv_search_filter_rating_1_button),
						getProp(R.id.orv_search_filter_rating_2_button),
						getProp(R.id.orv_search_filter_rating_3_button),
						getProp(R.id.orv_search_filter_rating_4_button),
						getProp(R.id.orv_search_filter_rating_5_button)
					)
			);
		}
	}
	
	public static interface OnFilterStateChangedListener {
		void onFilterStateChanged(ORVWSearchFilterState newState);
	}
	
	public void setFilterState(ORVWSearchFilterState state) {
		// Indexes by ordinal, the inverse of notifyListenerStateChanged, so mType must be 0 to 3
		// and mSortBy 0 to 3. mDiffuculty needs four entries and mRating five.
		mUIType = Type.values()[state.mType];
		mUISortBy = SortBy.values()[state.mSortBy];
		
		setProp(R.id.orv_search_filter_difficulty_1_button, state.mDiffuculty[0]);
		setProp(R.id.orv_search_filter_difficulty_2_button, state.mDiffuculty[1]);
		setProp(R.id.orv_search_filter_difficulty_3_button, state.mDiffuculty[2]);
		setProp(R.id.orv_search_filter_difficulty_4_button, state.mDiffuculty[3]);
		
		setProp(R.id.orv_search_filter_rating_1_button, state.mRating[0]);
		setProp(R.id.orv_search_filter_rating_2_button, state.mRating[1]);
		setProp(R.id.orv_search_filter_rating_3_button, state.mRating[2]);
		setProp(R.id.orv_search_filter_rating_4_button, state.mRating[3]);
		setProp(R.id.orv_search_filter_rating_5_button, state.mRating[4]);
		
		// Without a view the fields are updated now and bound when onCreateView runs.
		if (getView() != null) {
			setUIStates(getView(), false);
		}
	}
	
	/**
	 * Logs each field and every mProps entry under the tag dumpState, in the HashMap's iteration
	 * order.
	 */
	private void dumpState() {
		Log.i("dumpState", "--------------------");
		Log.i("dumpState", "State: " + mUIState.toString());
		Log.i("dumpState", "Type: " + mUIType.toString());
		Log.i("dumpState", "Sort by: " + mUISortBy.toString());
		Log.i("dumpState", "Props:");
		Set<Integer> keys = mProps.keySet();
		for (Integer key: keys) {
			Log.i("dumpState", "== " + key.toString() + " -> " + mProps.get(key));
		}
		Log.i("dumpState", "--------------------");
	}
	
	/**
	 * Lets getEnumIndexFromId and getEnumFromId work on both SortBy and Type.
	 */
	private static interface IdGetter {
		int getId();
	}
}
