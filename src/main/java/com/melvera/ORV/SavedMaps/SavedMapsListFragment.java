/*
 * Shows saved maps in a list and passes taps on to the host activity when it implements
 * SaveMapClickListener. In selection mode a tap flips the row's checkbox, updates the adapter's
 * checked set, then calls checkClick; otherwise the tapped item goes to clickSaveMapEvent. Update
 * callbacks redraw only the map image of a visible row whose image tag equals the item's ID. The
 * list adapter must be a SavedMapsListAdapter.
 */
package com.melvera.ORV.SavedMaps;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

public class SavedMapsListFragment extends ListFragment implements AdapterView.OnItemClickListener,
		SavedMapsListHeadlessFragment.SaveMapListDataChangeListener {

	/**
	 * Stays null if the activity does not implement the interface, and is reset to null on detach,
	 * so each use checks it first.
	 */
	private SaveMapClickListener mClickListener = null;

	public enum SaveMapItemFieldName {
		FIELD_MAP, FIELD_NAME, FIELD_DATE, FIELD_RIGHT_CHECKBOX, FIELD_CHECKBOX
	}

	public interface SaveMapClickListener {
		public void clickSaveMapEvent(SavedMapsListItem item);

		public void checkClick();
	}

	public SavedMapsListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View viewHierarchy = inflater.inflate(R.layout.generic_list, container, false);
		UIUtils.connectCustomScrolBar(viewHierarchy, android.R.id.list);
		return viewHierarchy;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, after onCreateView has inflated the layout that holds the list.
		this.getListView().setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// A host without the interface causes a ClassCastException, which is ignored and
			// leaves the listener null.
			mClickListener = (SaveMapClickListener) activity;
		} catch (ClassCastException e) {
			// Do nothing
		}

		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mClickListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		SavedMapsListAdapter mListAdapter = ((SavedMapsListAdapter) this.getListAdapter());
		// With one header row, a tap at position 3 reads adapter index 2.
		SavedMapsListItem item = mListAdapter.getItem(position - getListView().getHeaderViewsCount());// Header of list is counted in position!

		if (mListAdapter.isSelectionMode()) {
			CheckBox checkBx = (CheckBox) view.findViewById(R.id.SavedMaps_list_selection_checkbox);
			// An unchecked box gives true, so the item becomes checked.
			final boolean isCheckAction = checkBx.isChecked() == false;
			checkBx.setChecked(isCheckAction);
			if (isCheckAction)
				mListAdapter.checkItem(item);
			else
				mListAdapter.uncheckItem(item);
			if (mClickListener != null)
				mClickListener.checkClick();
		} else {
			if (mClickListener != null)
				mClickListener.clickSaveMapEvent(item);
		}
	}

	/**
	 * Searches only the rows now attached to the list, so it returns null for a null tag or for an
	 * item scrolled out of view.
	 */
	private View getViewByImageTag(Object tag) {
		View ret = null;

		if (tag != null) {
			ListView lv = getListView();
			int count = lv.getChildCount();
			View v;
			Object tagI;
			View img;
			for (int n = 0; n < count; n++) {
				v = lv.getChildAt(n);
				if (v != null) {
					img = v.findViewById(R.id.SavedMapsItemMapView);
					if (img != null) {
						tagI = img.getTag();
						if (tagI != null && tagI.equals(tag)) {
							ret = v;
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The position is not used; the row is found by the item's ID tag.
	 */
	private void updateMapOfSingeItem(int position, SavedMapsListItem item) {
		if (item != null) {
			View v = getViewByImageTag(item.GetID());
			if (v != null) {
				ImageView mapImgView = (ImageView) v.findViewById(R.id.SavedMapsItemMapView);
				mapImgView.setImageBitmap(item.getMap());
			}
		}

	}

	@Override
	public void onItemUpdated(int position, SavedMapsListItem info) {
		updateMapOfSingeItem(position, info);
	}
}
