/*
 * onCreate reads the product ids, the header and the icon from the intent. onEngineReady takes the
 * store instance, fills the list and asks for prices; the answers come back through callbacks that
 * are posted to the main thread. Tapping a priced row calls prePurchase. The store's buy screen
 * answers through onActivityResult, which then calls postPurchase. Both calls get this activity as
 * their PurchaseAdapter, so both report through onPurchased, and mPostState tells onPurchaseResult
 * which phase has ended. The adapter, which disables rows with no price, and buyProduct both read
 * mPriceList.
 */
package com.melvera.ORV.Subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivityWithEngine;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.ModalProgressView;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the products of one feature family (the "ProductList" extra) with their store prices, and
 * buys the one tapped. A completed purchase returns RESULT_OK to the caller.
 */
public class ProductListActivity extends BaseActivityWithEngine implements StoreInstance.PurchaseAdapter {
	private static final String TAG = "ProductListActivity";

	private ModalProgressView mProgressView;
	private StoreInstance mStoreInstance;
	private ProductAdapter mAdapter;
	private ArrayList<String> mProductList;
	/**
	 * Starts empty, so no row is enabled and nothing can be bought until the store answers. The
	 * price result replaces the whole map; it does not merge into it.
	 */
	private Map<String, String> mPriceList = new HashMap<String, String>();
	private String mLastClickedProductId;
	/**
	 * false while the store's buy screen is pending (pre-purchase), true once postPurchase runs.
	 */
	private boolean mPostState = false;
	/**
	 * Bound to the main looper so that store callbacks touch views and mPriceList only on the UI
	 * thread, whatever thread they arrive on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_list);

		final Intent intent = getIntent();
		final String[] products = intent.getStringArrayExtra("com.melvera.ORV.ProductListActivity.ProductList");
		// A missing extra gives an empty list instead of null, so getCount returns 0 and the list
		// shows no rows.
		mProductList = new ArrayList<String>(products == null ? new ArrayList<String>() : Arrays.asList(products));

		mProgressView = new ModalProgressView(this);

		ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
		// 0 means no header was passed, and the layout's title stays. The icon below follows the
		// same rule.
		final int header = intent.getIntExtra("com.melvera.ORV.ProductListActivity.Header", 0);
		if (header != 0)
			topControlBar.setTitle(getString(header));
		topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

		final int icon = intent.getIntExtra("com.melvera.ORV.ProductListActivity.Icon", 0);
		ImageView iconView = (ImageView) findViewById(R.id.productListIcon);
		if (icon != 0)
			iconView.setImageResource(icon);
	}

	// The engine is ready after this
	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		mStoreInstance = ((MainApplication) getApplication()).getStoreInstance();

		ListView listView = (ListView) findViewById(android.R.id.list);
		mAdapter = new ProductAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// index can go straight into mProductList because the adapter's positions are that
				// list's positions.
				buyProduct(mProductList.get(index));
			}
		});

		// The progress view stays up until the price request reports either a result or an error.
		mProgressView.setVisibility(true);
		mStoreInstance.getPricesAndAvailability(mProductList, new StoreInstance.GetPriceAndAvailabilityListAdapter() {
			@Override
			public void onResult(final Map<String, String> priceList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressView.setVisibility(false);
						mPriceList = priceList;
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final StoreInstance.PurchaseAdapter.ResultCode resultCode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressView.setVisibility(false);
						Logger.w(TAG, "Prices not available: " + resultCode);
						// Only BillingError has its own message; any other error code shows the
						// general price-loading message.
						showWarningDialog(resultCode == StoreInstance.PurchaseAdapter.ResultCode.BillingError
								? R.string.ID_PRODUCT_BILLING_ERROR : R.string.ID_PRODUCT_LOAD_PRICE_ERROR);
					}
				});
			}
		});
	}

	private void buyProduct(String productId) {
		// Only products the store knows and sells can be bought.
		if (mStoreInstance == null || mStoreInstance.findProduct(productId) == null || !mPriceList.containsKey(productId))
			return;
		// Kept so onActivityResult can hand it to postPurchase.
		mLastClickedProductId = productId;
		// Reset so the next result counts as the first phase, even if an earlier postPurchase left
		// it true.
		mPostState = false;
		mProgressView.setVisibility(true);
		mStoreInstance.prePurchase(productId, this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == StoreInstance.BILLING_PLAY_APP_REQUEST_CODE) {
			// The store's buy screen answered: only RESULT_OK goes on to register the purchase.
			if (resultCode == Activity.RESULT_OK) {
				mProgressView.setVisibility(true);
				mPostState = true;
				// mPostState is set before the call so that onPurchaseResult treats this outcome
				// as the final one.
				mStoreInstance.postPurchase(mLastClickedProductId, data, this);
			} else {
				mProgressView.setVisibility(false);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPurchased(final StoreInstance.PurchaseAdapter.ResultCode result) {
		// Posted because onPurchaseResult changes the progress view, shows dialogs and may finish
		// the activity, all of which belong on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseResult(result);
			}
		});
	}

	private void onPurchaseResult(StoreInstance.PurchaseAdapter.ResultCode result) {
		mProgressView.setVisibility(false);
		// A failure in either phase ends here with one dialog: LoginError has its own message and
		// every other code gets the billing message. With the real store, a Success from
		// prePurchase changes nothing here, because the buy screen's answer arrives through
		// onActivityResult.
		if (result != StoreInstance.PurchaseAdapter.ResultCode.Success) {
			showWarningDialog(result == StoreInstance.PurchaseAdapter.ResultCode.LoginError
					? R.string.ID_PRODUCT_LOGIN_ERROR : R.string.ID_PRODUCT_BILLING_ERROR);
		} else if (mPostState) {
			// Reached on Success after postPurchase: the caller gets RESULT_OK and this screen
			// closes.
			setResult(Activity.RESULT_OK);
			finish();
		} else if (mStoreInstance.isFakePurchaseFlowUsed()) {
			// The fake store flow has no buy screen of its own: its result is replayed here.
			onActivityResult(StoreInstance.BILLING_PLAY_APP_REQUEST_CODE, Activity.RESULT_OK, null);
		}
	}

	private void showWarningDialog(int message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	private class ProductAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is enabled only if the store returned a price for its product, so a product
			// with no price cannot be tapped.
			return mPriceList.containsKey(mProductList.get(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row keeps its old views, so the title and price below are set every
				// time to replace the old row's text.
				convertView = View.inflate(ProductListActivity.this, R.layout.view_product_list_item_new, null);
			}
			final String productId = mProductList.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(getTitle(productId));
			final String price = mPriceList.get(productId);
			((TextView) convertView.findViewById(R.id.price)).setText(price == null ? "" : price);
			return convertView;
		}
	}

	/**
	 * The product's list title is the name of a string resource; the product id stands in when the
	 * store does not know the product or the name.
	 */
	private String getTitle(String productId) {
		StoreProduct product = mStoreInstance == null ? null : mStoreInstance.findProduct(productId);
		if (product == null)
			return productId;
		// The list title is looked up as a string resource name in this package. getIdentifier
		// gives 0 when no such string exists, and the product id is used then.
		final int id = getResources().getIdentifier(product.getProdInfoBasic().getListTitle(), "string", getPackageName());
		return id != 0 ? getString(id) : productId;
	}
}
