/*
 * Loads category items through a loader and shows them in a list run by a CategoryListController,
 * which passes selections to the activity when it implements the selection listener. The loader
 * starts in onCreate, and each load replaces the adapter's contents. The root view is inflated
 * once, reused each time the view is re-created, and released with the controller on detach.
 */
package com.melvera.ORV.Searching.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.MainApplication;
import com.melvera.ORV.POITypeManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.Adapter.CategoryAdapter;
import com.melvera.ORV.Searching.Loader.CategoryLoader;

import java.util.List;

public class SelectCategoryFragment extends Fragment {

	/**
	 * Identifies this fragment's category loader in the LoaderManager.
	 */
	private static final int LOADER_ID = 5;
	private CategoryAdapter mAdapter = new CategoryAdapter();
	private CategoryListController mListController = new CategoryListController();
	private View mFragmentRootView = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter inflates its rows with an inflater bound to the attaching activity.
		mAdapter.setInflater(LayoutInflater.from(activity));
		if(activity instanceof CategoryListController.ICategorySelectionListener){
			mListController
					.setListener((CategoryListController.ICategorySelectionListener) activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(LOADER_ID, null, mLoaderCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An existing root view is returned as it is, so the controller is attached to it only
		// once.
		if (mFragmentRootView == null) {
			mFragmentRootView = inflater.inflate(
					R.layout.orv_fragment_search_select_category, container,
					false);
			mListController.attach(mFragmentRootView, mAdapter);
		}
		return mFragmentRootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the root view makes the next onCreateView inflate a fresh view and attach the
		// controller again.
		mFragmentRootView = null;
		mListController.destroy();
	}

	private final LoaderManager.LoaderCallbacks<List<CategoryAdapter.CategoryItem>> mLoaderCallback = new LoaderManager.LoaderCallbacks<List<CategoryAdapter.CategoryItem>>() {

		@Override
		public Loader<List<CategoryAdapter.CategoryItem>> onCreateLoader(
				int id, Bundle args) {
			POITypeManager poiTypeManager = null;
			try {
				// A non-MainApplication application or a missing activity is caught, and the
				// loader then receives a null manager.
				poiTypeManager = ((MainApplication) (getActivity()
						.getApplication())).getPoiTypeManager();
			} catch (ClassCastException ex) {
			} catch (NullPointerException ex) {
			}
			return new CategoryLoader(
					getActivity(), poiTypeManager);
		}

		@Override
		public void onLoadFinished(
				Loader<List<CategoryAdapter.CategoryItem>> loader,
				List<CategoryAdapter.CategoryItem> data) {

			// Each finished load replaces the adapter's contents rather than adding to them.
			mAdapter.clearList();
			mAdapter.getList().addAll(data);
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onLoaderReset(
				Loader<List<CategoryAdapter.CategoryItem>> loader) {
			mAdapter.clearList();
			mAdapter.notifyDataSetChanged();
		}
	};

}
