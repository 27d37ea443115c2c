/*
 * Lists the purchasable feature families with their ownership state, and lets the user restore
 * purchases from the license server. onCreate builds the static UI, and onEngineReady obtains the
 * store instance and the adapter, which reads each family's latest expiry from the store. A
 * restore stores its callback in an object holder. onResume reattaches that callback to this
 * activity and onPause detaches it, while onLicensesUpdated clears it and refreshes the list on
 * success. Clicking the first or second family opens ProductListActivity with that family's header
 * and product array.
 */
package com.melvera.ORV.Subscriptions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.ModalProgressView;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Date;

public class CategoryListActivity extends BaseActivityWithEngine implements BaseStoreInstance.UpdateLicensesHandler {
	private static final String TAG = "CategoryListActivity";
	
	private ModalProgressView mProgressView;
	private CategoryAdapter mAdapter;
	private StoreInstance mStoreInstance;
	private int mRestorePurchasesActionId;

	/**
	 * Holds the in-flight restore callback; it is non-null only between restorePurchases and
	 * onLicensesUpdated.
	 */
	private ObjectHolder<UpdateLicensesCallback> mCallbackHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered ahead of super.onCreate. onObjectDetermined assigns mCallbackHolder, which
		// onResume and onPause dereference without a null check, and provideFallbackObject
		// supplies an empty holder.
		addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<UpdateLicensesCallback>>() {
			@Override
			public ObjectHolder<UpdateLicensesCallback> provideFallbackObject() {
				return new ObjectHolder<>();	
			}

			@Override
			public void onObjectDetermined(ObjectHolder<UpdateLicensesCallback> object) {
				mCallbackHolder = object;
			}
		});
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_category_list);

		mProgressView = new ModalProgressView(this);
		mProgressView.setText(R.string.ID_CATEGORY_LIST_SPINNING_WHEEL_TITLE);

		ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
		topControlBar.setTitle(getString(R.string.ID_SETTINGS_HEADER_PURCHASES));
		topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

		ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
		mRestorePurchasesActionId = bottomControlBar.addAction(getString(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restorePurchases();
			}
		});
	}
	
	// The engine is ready after this
	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// The store must be assigned before the adapter is created, because the adapter's
		// constructor calls updateExpirationTimes, which queries mStoreInstance.
		mStoreInstance = ((MainApplication)getApplication()).getStoreInstance();

		ListView productFamilyListView = (ListView) findViewById(android.R.id.list);

		mAdapter = new CategoryAdapter(this);
		productFamilyListView.setAdapter(mAdapter);
		productFamilyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				onListItemClick(index);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pending restore shows the spinner again and points its callback back at this activity,
		// so the result still reaches onLicensesUpdated.
		if (mCallbackHolder.getNonRetained() != null) {
			showProgress(true);
			mCallbackHolder.getNonRetained().setListener(this);
		}

		// mAdapter is null until onEngineReady has run; when it exists, expiry times are
		// refreshed, for example after returning from a product screen.
		if (mAdapter != null) {
			mAdapter.updateExpirationTimes();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detaching while paused stops the callback from updating this activity's views when it is
		// not in the foreground.
		if (mCallbackHolder.getNonRetained() != null) {
			mCallbackHolder.getNonRetained().setListener(null);
		}
	}

	/**
	 * The restore action is disabled while the spinner shows, which prevents a second restore from
	 * starting on top of one that is running.
	 */
	private void showProgress(boolean visible) {
		mProgressView.setVisibility(visible);

		ControlBar controlBar = (ControlBar) findViewById(R.id.bottomControlBar);
		controlBar.enableAction(mRestorePurchasesActionId, !visible);
	}

	private class CategoryAdapter extends BaseAdapter {
		private final Context mContext;
		private final String[] mNameList;
		private final String[] mDescriptionList;
		private long[] mExpiryTime;

		public CategoryAdapter(Context context) {
			mContext = context;

			mNameList = mContext.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME);
			mDescriptionList = mContext.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_DESCRIPTION);

			updateExpirationTimes();
		}

		/**
		 * ID_CATEGORY_LIST_PRODUCT_ARRAYS holds one string-array resource id per family, in the
		 * same order as the name array. getResourceId returns the default 0 for an entry that is
		 * not a resource, which is logged and asserted.
		 */
		public void updateExpirationTimes() {
			// Find out what products are in each feature family.
			Resources res = mContext.getResources();
			TypedArray productArrayRes = res.obtainTypedArray(R.array.ID_CATEGORY_LIST_PRODUCT_ARRAYS);
			int features = productArrayRes.length();
			Assert.assertEquals(features, mNameList.length);
			String[][] featureProducts = new String[features][];
			
			for (int feature = 0; feature < features; ++feature) {
				int id = productArrayRes.getResourceId(feature, 0);
				if (id > 0) {
					featureProducts[feature] = res.getStringArray(id);
				} else {
					Logger.e(TAG, "Subscription feature strings are incorrectly configured.");
					Assert.fail();
				}
			}

			// The TypedArray is recycled once all ids have been read, and before the store is
			// queried.
			productArrayRes.recycle();

			// Find out each feature family's expiration time.
			mExpiryTime = new long[features];
			
			for (int feature = 0; feature < features; ++feature) {
				// getLastExpiry yields Long.MAX_VALUE for a lifetime purchase, 0 for none, or else
				// an epoch-millisecond time, and getView branches on these values.
				mExpiryTime[feature] = mStoreInstance.getLastExpiry(featureProducts[feature]);
			}
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mNameList.length;
		}

		/**
		 * Items carry no object or id; clicks are resolved by position in onListItemClick.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(CategoryListActivity.this, R.layout.view_feature_list_item, null);
			}

			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView description = (TextView)convertView.findViewById(R.id.description);
			TextView expiry = (TextView)convertView.findViewById(R.id.expiry);
			TextView expiryLabel = (TextView)convertView.findViewById(R.id.expiryLabel);

			boolean showExpiry = true;
			
			title.setText(mNameList[position]);
			description.setText(mDescriptionList[position]);
			
			// For example, an expiry of 0 hides both expiry views. A past time shows the expired
			// text, and a future time is shown as a date in the device's locale format. A lifetime
			// entry replaces the description and greys out the title.
			if (mExpiryTime[position] == Long.MAX_VALUE) {
				// Lifetime purchase.
				title.setEnabled(false);
				expiry.setText(R.string.ID_SUBSCRIPTION_LIFETIME_EXPIRATION);
				description.setText(R.string.ID_SUBSCRIPTION_LIFETIME_OWNED_LABEL);
			} else {
				title.setEnabled(true);

				if (mExpiryTime[position] == 0) {
					// Not purchased, no expiration time.
					showExpiry = false;
				} else if (mExpiryTime[position] < (new java.util.Date()).getTime()) {
					// Expired.
					expiry.setText(R.string.ID_SUBSCRIPTION_EXPIRED);
				} else {
					// Valid.
					expiry.setText(DateFormat.getDateFormat(CategoryListActivity.this).format(new Date(mExpiryTime[position])));
				}
			}

			expiry.setVisibility(showExpiry ? View.VISIBLE : View.GONE);
			expiryLabel.setVisibility(showExpiry ? View.VISIBLE : View.GONE);

			return convertView;
		}
		
		/**
		 * Lifetime rows are disabled, so they never reach onListItemClick.
		 */
		@Override
		public boolean isEnabled(int position) {
			return (mExpiryTime[position] != Long.MAX_VALUE);
		}
	}

	/**
	 * Only positions 0 and 1 are handled, and clicks on any other row do nothing. The header and
	 * icon are passed as resource ids, and the product ids as a string array.
	 */
	private void onListItemClick(int position) {
		if (position == 0) {
			Intent intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("com.melvera.ORV.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
			intent.putExtra("com.melvera.ORV.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
			intent.putExtra("com.melvera.ORV.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
			startActivity(intent);
		} else if (position == 1) {
			Intent intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("com.melvera.ORV.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_PHANTOMALERT_SCREEN);
			intent.putExtra("com.melvera.ORV.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
			intent.putExtra("com.melvera.ORV.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST));
			startActivity(intent);
		}
	}
	
	/**
	 * The callback is put into the holder before the request starts, so onPause and onResume can
	 * find it while the request is pending.
	 */
	private void restorePurchases() {
		showProgress(true);
		mCallbackHolder.set(new UpdateLicensesCallback(this));
		mStoreInstance.updateLicensesFromLicenseServer(mCallbackHolder.getNonRetained());
	}

	@Override
	public void onLicensesUpdated(LicensingClientErrorCodes result) {
		showProgress(false);
		mCallbackHolder.set(null);

		if (result == LicensingClientErrorCodes.Success) {
			mAdapter.updateExpirationTimes();
		} else {
			Logger.w(TAG, "Restore purchases FAILURE: " + result.toString());
		}
	}
}
