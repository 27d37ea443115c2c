/*
 * Shows a list of store products, loads their prices (from the store, or through PNDPurchaseHelper
 * when OdUtils.isPND is true), and passes a clicked product's details to the hosting activity
 * through InAppPurchasesFragmentListener. onCreateView takes the product ids from saved state or
 * else from the fragment arguments, starts a license update, and attaches a ProductAdapter that
 * draws each row's title, price and subscription state. Store callbacks may arrive off the main
 * thread, so their results are posted to a main-looper Handler before they touch the adapter or
 * show dialogs. A purchase completes through onActivityResult, postPurchase and onPurchased,
 * ending in onPurchaseResult. The product ids, prices and URLs survive recreation through
 * onSaveInstanceState.
 */
package com.melvera.ORV.Subscriptions;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.ModalProgressView;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.DateTimeUtils;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SimpleDialog;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * In-App Purchases fragment.
 */
public class InAppPurchasesFragment extends ListFragment implements
        BaseStoreInstance.UpdateLicensesHandler, ReferenceCountable, StoreInstance.PurchaseAdapter {

    private static final String TAG = "InAppPurchasesFragment";

    // Appended to the subtitle resource name of a subscription product while an earlier subscription hasn't expired yet.
    public static final String ADD_SUBSCRIPTION_SUBTITLE_SUFFIX = "_ADD";

    public static final int BUY_PRODUCT_REQUEST_CODE = 1;

    /**
     * Keys shared by the arguments bundle and the saved state: the product list key is read from
     * both, while the price and URL keys are read only from saved state.
     */
    public static final String INTENT_EXTRA_PRODUCT_LIST = "com.melvera.ORV.InAppPurchasesFragment.ProductList";
    public static final String INTENT_EXTRA_PRICE_LIST = "com.melvera.ORV.InAppPurchasesFragment.PriceList";
    public static final String INTENT_EXTRA_URL_LIST = "com.melvera.ORV.InAppPurchasesFragment.URLList";

    /**
     * Product id handed to postPurchase when the purchase flow returns.
     */
    private String mLastClickedProductId;

    protected InAppPurchasesFragmentListener mListener = null;
    private ProductAdapter mProductAdapter;
    /**
     * Set once a successful purchase flow has returned; onPurchaseResult uses it to choose between
     * replaying onActivityResult for the fake flow and reporting RESULT_OK to the activity.
     */
    private boolean mPostState;
    /**
     * Created in onStart or populate; showProgress ignores calls while it is still null.
     */
    private ModalProgressView mProgressView;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the list row that acts as the restore-purchases entry rather than a product; clicks
     * and getView compare row ids against it.
     */
    private String mIdRestorPurchaseButton = "ID_CATEGORY_LIST_RESTORE_PURCHASES";

    /**
     * Ids shown by this fragment; replaced by the saved-state list on recreation and written back
     * in onSaveInstanceState.
     */
    private ArrayList<String> productList = new ArrayList<String>();

    private StoreInstance mStoreInstance;
    /**
     * Last purchase result, written on the main thread by onPurchased and consumed by tryNotify.
     */
    private ResultCode mResult;
    /**
     * Latest expiry across all listed products; getDescription compares it with the current time
     * to choose the "_ADD" subtitle.
     */
    private long mLastExpiryTime;
    /**
     * Dialog title resource for showWarningDialog, assigned in onStart and populate.
     */
    private int mTitle;

    /**
     * Product id to price text; a non-empty map makes onCreateView reuse it instead of asking the
     * store again.
     */
    private Map<String, String> mPriceAndAvailabilityList;
    /**
     * Product id to URL; filled only by the PND path or from saved state.
     */
    private Map<String, String> mURList;

    /**
     * Array resource of product ids that share a premium subscription feature; getView uses it to
     * show one status for the whole group.
     */
    private int ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST = R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_in_app_purchases, container, false);

        UIUtils.connectCustomScrolBar(v, android.R.id.list);

        mStoreInstance = ((MainApplication) getActivity().getApplication()).getStoreInstance();

        // Starts a license update with this fragment as handler; onLicensesUpdated then redraws
        // the rows and hides the progress view and notification bar.
        restorePurchases();

        // productList is a field, and onCreateView can run again on the same instance, so clearing
        // it keeps argument ids from being appended a second time.
        if (productList != null)
            productList.clear();

        // On recreation the saved list and maps replace the fields; the casts match the HashMap
        // values written by onSaveInstanceState.
        if ((savedInstanceState != null)) {
            productList = savedInstanceState.getStringArrayList(INTENT_EXTRA_PRODUCT_LIST);
            mPriceAndAvailabilityList = (HashMap<String, String>) savedInstanceState.getSerializable(INTENT_EXTRA_PRICE_LIST);
            mURList = (HashMap<String, String>) savedInstanceState.getSerializable(INTENT_EXTRA_URL_LIST);
        }

        //Get list of products from the fragment arguments.
        if ((productList == null) || (productList.isEmpty())) {
            // Arguments are read only when saved state supplied no ids; a String array is expected
            // under INTENT_EXTRA_PRODUCT_LIST.
            Bundle bundle = getArguments();

            if (bundle != null) {
                productList.addAll(Arrays.asList(bundle.getStringArray(INTENT_EXTRA_PRODUCT_LIST)));
            }
        }

        // The adapter keeps only ids the store can find, so unknown ids disappear from the rows
        // while productList still holds them.
        mProductAdapter = new ProductAdapter(getActivity(), ((MainApplication) getActivity().getApplication()).getStoreInstance(), productList);
        setListAdapter(mProductAdapter);

        // One expiry for the whole list, taken across every listed id.
        if (mStoreInstance != null)
            mLastExpiryTime = mStoreInstance.getLastExpiry(productList.toArray(new String[productList.size()]));
        else
            Logger.e(TAG, "mStoreInstance is null!");

        // Prices are fetched only when no cached map exists; cached maps go straight to the
        // adapter in the else branch.
        if ((mPriceAndAvailabilityList == null) || (mPriceAndAvailabilityList.size() < 1)) {
            if (!OdUtils.isPND(getActivity())) { //Get prices and availability from the store.
                if (mStoreInstance != null)
                    mStoreInstance.getPricesAndAvailability(productList, new StoreInstance.GetPriceAndAvailabilityListAdapter() {
                        @Override
                        public void onResult(final Map<String, String> priceList) {
                            // The field is set on the callback thread, while the adapter update is
                            // posted to the main thread.
                            mPriceAndAvailabilityList = priceList;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProductAdapter.setPricesAndAvailability(priceList);
                                }
                            });
                        }

                        @Override
                        public void onError(final ResultCode error) {
                            //There is no access to the server.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The error dialog appears only if there are products and the
                                    // store does not report them as licensed; BillingError gets
                                    // the billing message, any other error the price-load message.
                                    if ((productList != null) && (productList.size() > 0)) {
                                        if ((mStoreInstance != null) && (!mStoreInstance.isLicensed(productList.toArray(new String[productList.size()])))) {
                                            showWarningDialog(error == ResultCode.BillingError ? R.string.ID_PRODUCT_BILLING_ERROR : R.string.ID_PRODUCT_LOAD_PRICE_ERROR);
                                        }
                                    }
                                }
                            });
                        }
                    });
                else
                    Logger.e(TAG, "mStoreInstance is null!");
            } else {
                //Get prices and URLs for PND devices.
                final PNDPurchaseHelper pndPurchaseHelper = new PNDPurchaseHelper(getActivity());

                // The PND helper returns attributes per product id, from which both the price map
                // and the URL map are built on the main thread.
                pndPurchaseHelper.getPNDPurchaseAttrebutes(productList, new PNDPurchaseHelper.GetPNDProductParametrListAdapter() {
                    @Override
                    public void onResult(final Map<String, PNDPurchaseHelper.PNDPurchaseInfo> attributeList) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPriceAndAvailabilityList = pndPurchaseHelper.getPriceList(attributeList);
                                mProductAdapter.setPricesAndAvailability(mPriceAndAvailabilityList);

                                mURList = pndPurchaseHelper.getURLList(attributeList);
                                mProductAdapter.setURLs(mURList);
                            }
                        });
                    }

                    @Override
                    public void onError(PNDPurchaseHelper.ResultCode resultCode) {
                        //There is no access to the server.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On the PND path any error shows the price-load warning, whatever
                                // the license state.
                                showWarningDialog(R.string.ID_PRODUCT_LOAD_PRICE_ERROR);

                            }
                        });
                    }
                });
            }
        } else {
            // Saved-state maps are applied directly, with no network call.
            mProductAdapter.setPricesAndAvailability(mPriceAndAvailabilityList);
            mProductAdapter.setURLs(mURList);
        }

        return v;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Subtracting the header count turns a ListView position into an adapter index: with one
        // header view, position 1 maps to item 0.
        String productId = (String) (getListAdapter()).getItem(position - getListView().getHeaderViewsCount());
        // The else branch runs for the restore row and also whenever there is no store instance.
        if (!mIdRestorPurchaseButton.equals(productId) && mStoreInstance != null) {
            StoreProduct product = mStoreInstance.findProduct(productId);
            if (product == null) {
                Logger.e(TAG, "Could not find product: " + productId + " when handling click.");
                return;
            }

            ProductAdapter adapter = mProductAdapter;

            // Normalizes the currency sign to the front: "12.99 $" becomes "12.99 " after the
            // replace, "12.99" after trim, then "$12.99".
            String price = adapter.getStringPrice(productId);
            if (price.contains("$"))
                price = "$" + price.replace("$", "").trim();
            String title = adapter.getTitle(productId);
            String description = adapter.getDescription(productId);
            boolean available = adapter.getAvailability(productId);
            String URulr = adapter.getURLs(productId);

            // These bundle keys are the contract read by the listener's onProductSelected.
            Bundle arguments = new Bundle();

            arguments.putString("subscription.product.productId", productId);
            arguments.putString("subscription.product.title", title);
            arguments.putString("subscription.product.description", description);
            arguments.putString("subscription.product.price", price);
            arguments.putBoolean("subscription.product.available", available);
            arguments.putString("subscription.product.url", URulr);

            // mListener was set in onAttach, which fails if the activity does not implement the
            // listener.
            mListener.onProductSelected(arguments);
        } else {
            // Shows a spinning-wheel notification that onLicensesUpdated hides once the restore
            // finishes.
            if ((getActivity() != null) && (getActivity() instanceof BaseORVActivity))
                ((BaseORVActivity) getActivity()).getBarManager().showNotificationDialog(R.string.ID_CATEGORY_LIST_SPINNING_WHEEL_TITLE, 0);

            restorePurchases();
        }
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
        // The license callback may come from any thread, so the row refresh and the bar update are
        // both posted to the main handler.
        notifyDataSetChanged();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((getActivity() != null) && (getActivity() instanceof BaseORVActivity))
                    ((BaseORVActivity) getActivity()).getBarManager().setDialogBarVisibility(false);
            }
        });

        showProgress(false);
    }

    /**
     * Asks the license server to refresh licenses; onLicensesUpdated is the completion callback.
     */
    private void restorePurchases() {
        if (((MainApplication) getActivity().getApplication()).getStoreInstance() != null)
            ((MainApplication) getActivity().getApplication()).getStoreInstance().updateLicensesFromLicenseServer(this);
    }

    /**
     * Performs the same progress-view and title setup as onStart, without refreshing the store.
     */
    public void populate() {
        if (getActivity() != null) {
            //noinspection ConstantConditions
            mProgressView = new ModalProgressView(getActivity());
            mProgressView.setText(R.string.ID_PRODUCT_LIST_BUYING_TITLE);

            mTitle = R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES;

            if ((getActivity() != null) && (getActivity() instanceof BaseActivity) && ((BaseActivity) getActivity()).isViewCyclerRunning()) {
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with RESULT_OK continues the purchase; any other result is
        // ignored.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                showProgress(true);

                // Once we return from the purchase flow, complete the purchase.
                mPostState = true;

                // This fragment is passed as the PurchaseAdapter, so the outcome returns through
                // onPurchased.
                if (mStoreInstance != null)
                    mStoreInstance.postPurchase(mLastClickedProductId, data, this);
                else
                    Logger.e(TAG, "mStoreInstance is null!");
            }
        }
    }

    /**
     * Trace for the fake flow: the first Success arrives with mPostState false, so
     * onActivityResult is replayed, which sets mPostState and calls postPurchase; the second
     * Success then reaches the last branch and sets RESULT_OK on the activity. LoginError shows an
     * OK dialog through the bar manager, and every other failure shows a warning.
     */
    private void onPurchaseResult(ResultCode result) {
        showProgress(false);

        if (mStoreInstance.isFakePurchaseFlowUsed() && !isPostPurchaseState() && result == ResultCode.Success)
            onActivityResult(1001, Activity.RESULT_OK, null);
        else if (result != ResultCode.Success) {
            if (result == ResultCode.LoginError) {
                ((BaseORVActivity) getActivity()).getBarManager().showOkDialog(R.string.ID_PRODUCT_LOGIN_ERROR, 0);
            } else {
                showWarningDialog(getErrorMessage(result));
            }
        } else {
            if (isPostPurchaseState())
                getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Uses mTitle as the dialog title and shows the dialog without a tag.
     */
    private void showWarningDialog(int message) {
        SimpleDialog dialog = SimpleDialog.newInstance(mTitle, message);
        dialog.show(getFragmentManager(), null);
    }

    private void showProgress(boolean visible) {
        if (mProgressView != null)
            mProgressView.setVisibility(visible);
    }

    /**
     * Only BillingError has its own message; every other code maps to the generic buying error.
     */
    private int getErrorMessage(ResultCode code) {
        switch (code) {
            case BillingError:
                return R.string.ID_PRODUCT_BILLING_ERROR;
            default:
                return R.string.ID_PRODUCT_BUYING_ERROR;
        }
    }

    /**
     * Enforces that the host activity implements InAppPurchasesFragmentListener, rethrowing the
     * cast failure with a message that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (InAppPurchasesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InAppPurchasesFragmentListener");
        }
    }

    @Override
    public void onStart() {
        // The progress view is rebuilt on each start; the store refresh is skipped while the
        // activity's view cycler is running.
        super.onStart();

        //noinspection ConstantConditions
        mProgressView = new ModalProgressView(getActivity());
        mProgressView.setText(R.string.ID_PRODUCT_LIST_BUYING_TITLE);

        mTitle = R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES;

        if ((getActivity() != null) && (getActivity() instanceof BaseActivity) && ((BaseActivity) getActivity()).isViewCyclerRunning()) {
            return;
        }

        if (((MainApplication) getActivity().getApplication()).getStoreInstance() != null)
            ((MainApplication) getActivity().getApplication()).getStoreInstance().refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Purchase results can arrive on a background thread, so they are stored and handled on the
     * main thread.
     */
    @Override
    public void onPurchased(final ResultCode result) {
        // Handle the result on the main UI thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mResult = result;
                tryNotify();
            }
        });
    }

    @Override
    public void logRefCount() {
        // Ignore.
    }

    @Override
    public void release() {
        // Ignore.
    }

    @Override
    public void retain() {
        // Ignore.
    }

    /**
     * Does nothing until onPurchased has stored a result.
     */
    private void tryNotify() {
        if (mResult != null)
            onPurchaseResult(mResult);
    }


    // Activities hosting this fragment must implement this interface.
    public interface InAppPurchasesFragmentListener {
        // Called when a product is clicked; the product's details are passed in the Bundle.
        void onProductSelected(Bundle bundle);
    }

    /**
     * Adapter for getting information about products. getView is called when it is time to display next product line.
     */
    private class ProductAdapter extends BaseAdapter {
        /**
         * Store reference passed in by onCreateView, used for every product lookup.
         */
        private final StoreInstance mStoreInstance;

        /**
         * These shadow the fragment's fields of the same name; inside the adapter they refer to
         * the copies set through setPricesAndAvailability and setURLs.
         */
        private Map<String, String> mPriceAndAvailabilityList;
        private Map<String, String> mURList;

        /**
         * Ids from the constructor's list that the store could resolve, in the original order.
         */
        private List<String> mProductList;

        /**
         * Filters the ids through findProduct, so rows exist only for products the store knows.
         */
        public ProductAdapter(Context context, StoreInstance storeInstance, List<String> productList) {
            mStoreInstance = storeInstance;

            mProductList = new ArrayList<String>();

            for (String productId : productList) {
                StoreProduct product = mStoreInstance.findProduct(productId);
                if (product != null)
                    mProductList.add(productId);
            }
        }

        /**
         * getIdentifier returns 0 when no string resource has this name in the package named by
         * ID_PACKAGE_NAME, so the raw name is shown: "FOO_TITLE" with no resource displays
         * "FOO_TITLE".
         */
        private String getString(String resourceName) {
            // Look up a string resource by name; fall back to the name itself.
            int resid = getResources().getIdentifier(resourceName, "string", getResources().getString(R.string.ID_PACKAGE_NAME));
            String str = resourceName;

            if (resid != 0)
                str = getActivity().getString(resid);

            return str;
        }

        /**
         * The restore row resolves its title from its own id; products use their list-title
         * resource, and an unknown product shows its id.
         */
        private String getTitle(String productId) {
            String title = productId;

            if (!mIdRestorPurchaseButton.equals(productId)) {
                StoreProduct product = mStoreInstance.findProduct(productId);
                if (product != null) {
                    ProdInfoBasic prodInfoBasic = product.getProdInfoBasic();

                    String titleResource = prodInfoBasic.getListTitle();
                    title = getString(titleResource);
                }
            } else
                title = getString(productId);

            return title;
        }

        /**
         * Example: subtitle "X_SUB" on a product with a nonzero subscription interval while
         * mLastExpiryTime is in the future is looked up as "X_SUB_ADD", falling back to that name
         * if the resource is missing; an unknown product shows its id.
         */
        private String getDescription(String productId) {
            String description = productId;

            StoreProduct product = mStoreInstance.findProduct(productId);

            if (product != null) {
                ProdInfoBasic prodInfoBasic = product.getProdInfoBasic();

                String descriptionResource = prodInfoBasic.getListSubtitle();

                // mLastExpiryTime is the fragment's field, so the same expiry applies to every
                // row.
                if ((prodInfoBasic.getSubscriptionInterval() != 0L) && (mLastExpiryTime > new Date().getTime()))
                    descriptionResource = descriptionResource + ADD_SUBSCRIPTION_SUBTITLE_SUFFIX;

                // Convert resource into string.
                description = getString(descriptionResource);
            }
            return description;
        }

        private Double getPrice(String productId) {
            Double price = UIUtils.extractDoubleFromString(getStringPrice(productId));


            return price;
        }

        /**
         * Returns the mapped price when the product counts as available, otherwise the
         * unknown-price text.
         */
        private String getStringPrice(String productId) {
            String price;
            if (getAvailability(productId))
                price = mPriceAndAvailabilityList.get(productId);
            else
                price = getActivity().getString(R.string.ID_PRODUCT_UNKNOWN_PRICE);

            return price;
        }

        /**
         * Null when the product is not available or no URL map has arrived.
         */
        private String getURLs(String productId) {
            String URL;
            if ((getAvailability(productId)) && mURList != null)
                URL = mURList.get(productId);
            else
                URL = null;
            return URL;
        }

        /**
         * Null when the store cannot find the product.
         */
        private StoreProduct.InstallationState getProductStatus(String productId) {
            StoreProduct.InstallationState is = null;

            StoreProduct product = mStoreInstance.findProduct(productId);

            if (product != null)
                is = product.getInstallationState();

            return is;
        }

        /**
         * Empty when no expiry is known; otherwise the date is formatted as yyyy-MM-dd.
         */
        private String getExpiryTimeString(String productId) {
            String str = "";
            Long time = getExpiryTimeLong(productId);

            if (time != null)
                str = DateTimeUtils.UnixTimeToReadableDate(time, "yyyy-MM-dd");
            return str;
        }


        private Long getExpiryTimeLong(String productId) {
            Long time = null;
            StoreProduct product = mStoreInstance.findProduct(productId);

            if (product != null) {
                ProdInfoBasic prodInfoBasic = product.getProdInfoBasic();
                time = prodInfoBasic.getExpiryTime();
            }
            return time;
        }

        private boolean getAvailability(String productId) {
            return (false);
        }

        /**
         * Calls BaseAdapter's own notifyDataSetChanged directly, so callers must be on the main
         * thread, as the posted runnables in onCreateView are.
         */
        public void setPricesAndAvailability(Map<String, String> priceAndAvailabilityList) {
            mPriceAndAvailabilityList = priceAndAvailabilityList;
            notifyDataSetChanged();
        }

        /**
         * No redraw here, since URLs are read only when a row is clicked.
         */
        public void setURLs(Map<String, String> URList) {
            mURList = URList;
        }

        @Override
        public boolean isEnabled(int position) {
            return getAvailability(mProductList.get(position));
        }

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
            // Positions double as ids, so ids are not stable when the list changes.
            return position;
        }

        /**
         * View-holder pattern: a local Tag class caches the row's child views, and the restore row
         * hides its price, icon and wheel.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            class Tag {
                public View mWheel;
                public TextView mTitleView;
                public TextView mPriceView;
                public View mIconField;
            }

            // Inflates and looks up the child views only for a new row; recycled rows reuse the
            // cached Tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.view_product_list_item_new, null);

                Tag tag = new Tag();
                tag.mTitleView = (TextView) convertView.findViewById(R.id.title);
                tag.mPriceView = (TextView) convertView.findViewById(R.id.price);
                tag.mIconField = convertView.findViewById(R.id.iconField);
                tag.mWheel = convertView.findViewById(R.id.spinningWheel);

                convertView.setTag(tag);
            }

            boolean available;

            String title = getTitle(mProductList.get(position));
            String price;

            final Tag tag = (Tag) convertView.getTag();

            tag.mTitleView.setText(title);

            if (!mIdRestorPurchaseButton.equals(mProductList.get(position))) {
                price = getStringPrice(mProductList.get(position));
                //Put a single '$' in front of prices containing it.
                if (price.contains("$"))
                    price = "$" + price.replace("$", "").replace(" ", "");

                // getTimeInMillis is epoch milliseconds, so the GMT zone does not change the value
                // compared with expiry times.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long time = (cal.getTimeInMillis());

                StoreProduct.InstallationState mInstallationState = getProductStatus(mProductList.get(position));

                // An active subscription replaces the price with the expiry date and disables the
                // row; a one-time purchase shows the purchased text.
                if (mInstallationState.equals(StoreProduct.InstallationState.isSubscribed) && getExpiryTimeLong(mProductList.get(position)) > time) {
                    price = getActivity().getString(R.string.ID_PRODUCT_SUBSCRIBED_TO, getExpiryTimeString(mProductList.get(position)));
                    available = false;
                } else {
                    if (mInstallationState.equals(StoreProduct.InstallationState.isPurchased)) {
                        price = getActivity().getString(R.string.ID_PRODUCT_PURCHASED);
                        available = false;
                    } else
                        available = getAvailability(mProductList.get(position));
                }

                // If this row belongs to the premium feature group and the group is licensed, the
                // first member found with an active subscription or purchase sets this row's text,
                // so with group {A, B} and A subscribed until next month, B's row shows A's
                // expiry.
                List<String> productlist = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)));

                if ((productlist.contains(mProductList.get(position))) && (mStoreInstance.isLicensed(ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST))) {
                    List<String> premiumSubscriptionFeatureList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)));

                    for (String item : premiumSubscriptionFeatureList) {
                        StoreProduct.InstallationState is = getProductStatus(item);

                        if (is != null) {
                            if ((is.equals(StoreProduct.InstallationState.isSubscribed)) && (getExpiryTimeLong(item) > time)) {
                                price = getActivity().getString(R.string.ID_PRODUCT_SUBSCRIBED_TO, getExpiryTimeString(item));
                                available = false;
                                break;
                            }
                            if (is.equals(StoreProduct.InstallationState.isPurchased)) {
                                price = getActivity().getString(R.string.ID_PRODUCT_PURCHASED);
                                available = false;
                                break;
                            }
                        }
                    }
                }

                // A null price means none is known yet, so the spinning wheel takes the price
                // text's place.
                tag.mWheel.setVisibility(((price == null) ? View.VISIBLE : View.INVISIBLE));
                tag.mPriceView.setVisibility(((price != null) ? View.VISIBLE : View.INVISIBLE));

                tag.mTitleView.setEnabled(available);
                tag.mWheel.setEnabled(available);
                tag.mPriceView.setEnabled(available);

                // The action icon appears only on rows that can be bought.
                tag.mIconField.setVisibility(available ? View.VISIBLE : View.INVISIBLE);

                if (price != null)
                    tag.mPriceView.setText(price);
            } else {
                // The restore row shows its title alone.
                tag.mPriceView.setVisibility(View.INVISIBLE);
                tag.mIconField.setVisibility(View.INVISIBLE);
                tag.mWheel.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    public boolean isPostPurchaseState() {
        return mPostState;
    }

    /**
     * Posts the refresh because license callbacks may arrive on a background thread.
     */
    private void notifyDataSetChanged() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProductAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The maps are saved only when non-empty, so an empty map leads onCreateView to load prices
     * again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(INTENT_EXTRA_PRODUCT_LIST, productList);

        if ((mPriceAndAvailabilityList != null) && (mPriceAndAvailabilityList.size() > 0))
            outState.putSerializable(INTENT_EXTRA_PRICE_LIST, (HashMap) mPriceAndAvailabilityList);

        if ((mURList != null) && (mURList.size() > 0))
            outState.putSerializable(INTENT_EXTRA_URL_LIST, (HashMap) mURList);
    }
}
