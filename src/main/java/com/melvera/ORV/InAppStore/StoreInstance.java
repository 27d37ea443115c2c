/*
 * Connects the app's in-app store to the Google Play billing service (API version 3) and to a
 * licensing server, so that Play purchases become licences. Every billing call first binds to the
 * Play service through bindToBillingService, runs the remote call on an AsyncTask background
 * thread, releases the binding in a finally block, and handles the Bundle result back on the main
 * thread. A purchase is a chain of Runnable operations passed to executeOperation, each starting
 * the next from its callback: prePurchase opens the buy screen, postPurchase registers the
 * returned receipt with the licensing server and then consumes it. Every failing step reports to
 * the caller's PurchaseAdapter. A mutable fake-purchase flag, read each time a step runs, swaps in
 * stub receipts and the FAKE receipt type.
 */
package com.melvera.ORV.InAppStore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.R;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.Settings.SafetyAlertsSetupConfig;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InAppStore.SharedPreferencesRegistrationConfig;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInstance extends BaseStoreInstance{

    /**
     * Request code passed to startIntentSenderForResult for the Play buy screen, so the launching
     * activity can match the result it receives.
     */
    public static final int BILLING_PLAY_APP_REQUEST_CODE = 1001;

    /**
     * Receives the final outcome of a purchase chain; every operation in a chain reports its
     * failure to the same adapter, so one chain delivers at most one result to it.
     */
    public interface PurchaseAdapter {

        enum ResultCode {
            Success,
            UserCancelled,
            BillingError,
            LoginError, 
            InternalError
        }

        void onPurchased(ResultCode resultCode);
    }

    /**
     * Callback pair for getPricesAndAvailability: onResult gets a product-id-to-price map, onError
     * gets InternalError or BillingError.
     */
    public interface GetPriceAndAvailabilityListAdapter {
        void onResult(Map<String, String> productList);
        void onError(PurchaseAdapter.ResultCode resultCode);
    }

    /**
     * Gets the licensing server's result for one registration, after the licence refresh when the
     * add succeeded.
     */
    public interface RegisterPurchaseHandler {
        void onPurchaseRegistered(LicensingClientErrorCodes result);
    }

    /**
     * Callback for bindToBillingService; the wrapper handed to onBind holds the open service
     * binding, and the receiver must close it to unbind.
     */
    public interface BindAdapter {
        enum ErrorCode {
            BillingError,
            InternalError
        }

        void onBind(BillingServiceWrapper iInAppService);
        void onError(ErrorCode errorCode);
    }

    private final static String TAG = "StoreInstance";

    private final static String PLAYSTORE = "PlayStore";
    private final static String FAKE_RECEIPT_TYPE = "FAKE";
    /**
     * Google Play's reserved static test product id; prePurchase uses it instead of the caller's
     * product id whenever the fake flag is set at that point.
     */
    private final static String GOOGLE_PRODUCT_ID = "android.test.purchased";

    /**
     * Bind action and package of the Play billing service; setting the package in
     * bindToBillingService limits the intent to that package.
     */
    private final static String BILLING_INTENT_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private final static String BILLING_VENDING_PACKAGE  = "com.android.vending";
    /**
     * Every billing call in this class passes API version 3 and the one-time "inapp" item type.
     */
    private final static int    BILLING_VERSION = 3;
    private final static String BILLING_TYPE = "inapp";

    /**
     * Keys read from billing Bundles and from the JSON purchase records inside them.
     */
    private final static String BILLING_RESPONSE_CODE_KEY = "RESPONSE_CODE";
    private final static String BILLING_PURCHASE_TOKEN_KEY = "purchaseToken";
    private final static String BILLING_PURCHASE_STATE_KEY = "purchaseState";
    private final static String BILLING_PRODUCT_KEY = "productId";
    private final static String BILLING_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
    private final static String BILLING_PURCHASE_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    private final static String BILLING_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    private final static String BILLING_PRICE_KEY = "price";
    private final static String BILLING_PURCHASE_ITEM_LIST_KEY = "INAPP_PURCHASE_ITEM_LIST";
    private final static String BILLING_PURCHASE_DATA_LIST_KEY = "INAPP_PURCHASE_DATA_LIST";
    private final static String BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY = "INAPP_DATA_SIGNATURE_LIST";
    private final static String BILLING_BUY_INTENT_KEY = "BUY_INTENT";
    private final static String BILLING_ITEM_ID_LIST_KEY = "ITEM_ID_LIST";
    private final static String BILLING_DETAILS_LIST_KEY = "DETAILS_LIST";

    private final static String BILLING_PURCHASE_DEVELOPER_PAYLOAD_KEY = "developerPayload";

    /**
     * Separates signature and purchase data in the receipt sent to the licensing server, as
     * "signature|data".
     */
    private final static String PURCHASE_VALIDATE_DELIMETER = "|";

    /**
     * Debug property that controls the initial value of mUseFakePurchaseFlow in the constructor.
     */
    private final static String DEBUG_XML_USE_REAL_PURCHASE_FLOW = "UseRealPurchaseFlow";

    /**
     * Billing API v3 response codes; only OK, USER_CANCELED, ITEM_UNAVAILABLE and
     * ITEM_ALREADY_OWNED get their own handling here, and every other code becomes InternalError
     * or a log line.
     */
    private final static int BILLING_RESPONSE_RESULT_OK = 0;
    private final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    private final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
    /**
     * The app's own package name, sent as the package argument of every billing call.
     */
    private final String mGooglePlayPackageName;

    /**
     * When true, RegisterOperation skips JSON parsing and registrations carry the FAKE receipt
     * type; it is read when each step runs, so changing it during a chain affects only the steps
     * that run afterwards.
     */
    private boolean mUseFakePurchaseFlow;

    private MainApplication mApplication;

    /**
     * Sets up the base store with the SKU package name, the API key from the engine config (an
     * empty string when that config is absent) and a registration store kept in default shared
     * preferences.
     */
    public StoreInstance(MainApplication Application) {
        super(Application,
                Application.getString(R.string.SKU_PACKAGE_NAME),
                MainEngineServiceParams.getInstance().getQuareRexConfig()!=null?MainEngineServiceParams.getInstance().getQuareRexConfig().mApiKey:"",
                new SharedPreferencesRegistrationConfig(
                        PreferenceManager.getDefaultSharedPreferences(Application),
                        Application.getString(R.string.PREF_KEY_REGISTRATION_MAGELLAN_ID),
                        Application.getString(R.string.PREF_KEY_REGISTRATION_DEVICE_TOKEN),
                        Application.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN)));
        mApplication = Application;

        mGooglePlayPackageName = Application.getPackageName();
        // The fake flow is the negation of the UseRealPurchaseFlow debug property check, which is
        // called with true as its second argument.
        mUseFakePurchaseFlow = !EngineServiceParameters.getInstance().checkBoolDebugProperty(DEBUG_XML_USE_REAL_PURCHASE_FLOW, true);

        // Each licence update re-applies feature settings from the current licences.
        registerLicenceUpdateListener(new LicenceUpdateListener() {
            @Override
            public void onLicenceUpdate() {
                // Active guidance is always allowed
                ActiveGuidanceManager.Config agmConfig = mApplication.getEngine().getActiveGuidanceManager().getConfig();
                agmConfig.mActiveGuidanceAllowed = true;
                mApplication.getEngine().getActiveGuidanceManager().setConfig(agmConfig);

                // PhantomALERT provided alerts are updated only when licensed
                final SafetyAlertsManager safetyAlertsManager = mApplication.getEngine().getSafetyAlertsManager();
                // Computed once before the loop, so every PhantomALERT-provided alert type gets
                // the same enabled value.
                final boolean phantomalertProEnabled = isLicensed(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST);
                final SafetyAlertsSetupConfig config = new SafetyAlertsSetupConfig(mApplication);
                // Alert types served by other providers are skipped, so licensing never changes
                // their update setting.
                for(Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : config.getAlertConfigs().entrySet()) {
                    if (entry.getValue().mProviderType == ISafetyAlertsSetupConfig.ProviderType.PhantomALERT) {
                        safetyAlertsManager.enableUpdateByProvider(entry.getKey(), phantomalertProEnabled);
                    }
                }

                // Expiry reminders follow the licences just updated
                ExpirationReminder.initReminders(mApplication);
            }
        });
    }

    /**
     * Runs the base initialisation and then, if the device is registered, replays purchases Play
     * still holds: each one is registered with the licensing server and then consumed.
     * initialiseHandler gets the base result at once, without waiting for this replay, and a
     * failed bind or failed replay step is only logged.
     */
    @Override
    public void initialise(final InitialiseHandler initialiseHandler) {
        super.initialise(new InitialiseHandler() {
            @Override
            public void onResult(boolean result) {
                if (isRegistered()) {
                    /*
                     * Make sure already purchases is registered & consumed.
                     */
                    bindToBillingService(new BindAdapter() {
                        @Override
                        public void onError(ErrorCode errorCode) {
                            Logger.w(TAG, "bindToBillingService failed");
                        }

                        @Override
                        public void onBind(final BillingServiceWrapper billingServiceWrapper) {
                            new AsyncTask<Void, Void, Bundle>() {
                                @Override
                                protected Bundle doInBackground(Void... params) {
                                    Bundle bundle = null;

                                    try {
                                        // A null continuation token is passed; on RemoteException
                                        // the bundle stays null and onPostExecute skips the
                                        // replay.
                                        bundle = billingServiceWrapper.getService().getPurchases(BILLING_VERSION, mGooglePlayPackageName, BILLING_TYPE, null);
                                    } catch (RemoteException e) {
                                        Logger.w(TAG, "getPurchases failed");
                                    } finally {
                                        // Unbinding in finally releases the connection whether the
                                        // remote call succeeded or threw.
                                        billingServiceWrapper.close();
                                    }

                                    return bundle;
                                }

                                @Override
                                protected void onPostExecute(Bundle bundle) {
                                    if (bundle != null && bundle.getInt(BILLING_RESPONSE_CODE_KEY) == BILLING_RESPONSE_RESULT_OK) {
                                        ArrayList<String> productList = bundle.getStringArrayList(BILLING_PURCHASE_ITEM_LIST_KEY);
                                        final ArrayList<String> purchaseDataList = bundle.getStringArrayList(BILLING_PURCHASE_DATA_LIST_KEY);
                                        ArrayList<String> purchaseSignatureList = bundle.getStringArrayList(BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY);

                                        // The item, data and signature lists are parallel and are
                                        // read at the same index i, so entry i of each describes
                                        // one purchase.
                                        for (int i = 0; i < productList.size(); i++) {
                                            // One shared adapter per purchase; it only logs
                                            // failures, since nobody waits for the startup replay.
                                            final PurchaseAdapter adapter = new PurchaseAdapter() {
                                                @Override
                                                public void onPurchased(ResultCode resultCode) {
                                                    if (resultCode != ResultCode.Success) {
                                                        Logger.w(TAG, "Failed to register purchase on startup: " + resultCode);
                                                    }
                                                }
                                            };

                                            String purchaseToken;
                                            try {
                                                // The purchase token is needed later by
                                                // ConsumeOperation; an entry whose data is not valid
                                                // JSON is logged and skipped, and the loop carries
                                                // on with the next purchase.
                                                purchaseToken = new JSONObject(purchaseDataList.get(i)).getString(BILLING_PURCHASE_TOKEN_KEY);
                                            } catch (JSONException ex) {
                                                Logger.w(TAG, "JSONException on startup");
                                                continue;
                                            }
                                            // The token is copied into a final local so the
                                            // anonymous adapter below can capture it.
                                            final String purchaseToken1 = purchaseToken;

                                            // Registration runs first and the consume only runs
                                            // from onRegistered, so a purchase is never consumed
                                            // before the licensing server accepts it; a failed
                                            // registration ends that purchase's chain.
                                            executeOperation(new RegisterOperation(productList.get(i), purchaseDataList.get(i), purchaseSignatureList.get(i), adapter, new RegisterOperationAdapter() {
                                                @Override
                                                public void onRegistered() {
                                                    executeOperation(new ConsumeOperation(purchaseToken1, adapter, new ConsumeOperationAdapter() {
                                                        @Override
                                                        public void onConsumed() {
                                                        }
                                                    }));
                                                }
                                            }));
                                        }
                                    }
                                }
                            }.execute();
                        }
                    });
                }
                initialiseHandler.onResult(result);
            }
        });
    }

    /**
     * Switches between the fake and real flow at run time; steps of a chain already running read
     * the new value when they run.
     */
    public void useFakePurchaseFlow(boolean isNeed) {
        mUseFakePurchaseFlow = isNeed;
    }

    public boolean isFakePurchaseFlowUsed() { return mUseFakePurchaseFlow; }

    /**
     * Binds to the Play billing service and, once connected, checks that v3 in-app billing is
     * supported before handing a wrapper to onBind. On failure the adapter gets BillingError when
     * binding is refused or billing is unsupported, and InternalError on a RemoteException; in
     * those connected-failure cases the connection is unbound here, so only a successful onBind
     * leaves a binding open.
     */
    private void bindToBillingService(final BindAdapter adapter) {
        Intent intent = new Intent(BILLING_INTENT_BIND_ACTION);
        intent.setPackage(BILLING_VENDING_PACKAGE);

        // bindService returns at once; the outcome arrives later through onServiceConnected on the
        // main thread.
        boolean result = mApplication.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // do nothing
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService InAppService = IInAppBillingService.Stub.asInterface(service);

                try {
                    // 0 is the billing OK response code; any other value means v3 in-app billing
                    // cannot be used for this package.
                    if (InAppService.isBillingSupported(BILLING_VERSION, mGooglePlayPackageName, BILLING_TYPE) == 0) {
                        // The connection itself goes into the wrapper, so close() on the wrapper
                        // unbinds exactly this binding.
                        adapter.onBind(new BillingServiceWrapper(InAppService, this));
                    } else {
                        Logger.w(TAG, "Billing is not supported");
                        adapter.onError(BindAdapter.ErrorCode.BillingError);
                        mApplication.unbindService(this);
                    }
                } catch (RemoteException ex) {
                    Logger.w(TAG, "onServiceConnected: RemoteException: " + ex.getMessage());
                    adapter.onError(BindAdapter.ErrorCode.InternalError);
                    mApplication.unbindService(this);
                }
            }
        }, Context.BIND_AUTO_CREATE);

        // A false result means onServiceConnected will not be called, so the error is reported
        // here instead.
        if (!result) {
            Logger.w(TAG, "Cannot bind to billing service");
            adapter.onError(BindAdapter.ErrorCode.BillingError);
        }
    }

    /**
     * Maps BillingError to BillingError and every other bind error to InternalError.
     */
    private static PurchaseAdapter.ResultCode convertErrorCode(BindAdapter.ErrorCode errorCode) {
        PurchaseAdapter.ResultCode resultCode = PurchaseAdapter.ResultCode.InternalError;
        switch (errorCode) {
            case BillingError:
                resultCode = PurchaseAdapter.ResultCode.BillingError;
                break;
        }
        return resultCode;
    }

    /**
     * Starts a purchase. In the fake flow Success is posted to the handler at once, without
     * touching Play. Otherwise PrePurchaseOperation opens the Play buy screen; if Play says the
     * item is already owned, the old purchase is found, registered with the licensing server and
     * consumed, and then the buy screen is tried again. If the retry reports owned again, the
     * chain ends with InternalError rather than looping.
     */
    public void prePurchase(String productId, final Activity activity, final PurchaseAdapter adapter){
        if (isFakePurchaseFlowUsed()) {
            // Posting keeps the callback asynchronous in the fake flow too, as it is in the real
            // one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                }
            });
        } else{
            final String productIdToUse = mUseFakePurchaseFlow ? GOOGLE_PRODUCT_ID : productId;
            executeOperation(new PrePurchaseOperation(productIdToUse, activity, adapter, new PrePurchaseOperationAdapter() {
                @Override
                public void onPurchasedAlready() {
                    Logger.d(TAG, "onPurchasedAlready()");
                    executeOperation(new FindPurchaseOperation(productIdToUse, adapter, new FindPurchaseOperationAdapter() {
                        @Override
                        public void onPurchaseInfo(final String token, final String data, final String signature) {
                            Logger.d(TAG, "onPurchaseInfo()");
                            // The owned purchase is registered before it is consumed, so the
                            // licence is saved before Play forgets the purchase.
                            executeOperation(new RegisterOperation(productId, data, signature, adapter, new RegisterOperationAdapter() {
                                @Override
                                public void onRegistered() {
                                    Logger.d(TAG, "onRegistered()");
                                    executeOperation(new ConsumeOperation(token, adapter, new ConsumeOperationAdapter() {
                                        @Override
                                        public void onConsumed() {
                                            Logger.d(TAG, "onConsumed()");
                                            // The second PrePurchaseOperation handles the retry's
                                            // success and error paths itself; only its
                                            // already-owned case is overridden here, to end the
                                            // chain.
                                            executeOperation(new PrePurchaseOperation(productIdToUse, activity, adapter, new PrePurchaseOperationAdapter() {
                                                @Override
                                                public void onPurchasedAlready() {
                                                    Logger.d(TAG, "onPurchasedAlready()");
                                                    adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                                }
                                            }));
                                        }
                                    }));
                                }
                            }));
                        }
                    }));
                }
            }));
        }
    }

    /**
     * Finishes a purchase from the buy screen's result Intent. A null Intent is treated as a stub
     * purchase: it registers a receipt built from the Magellan id plus the current time and
     * reports Success. Otherwise the response code decides: cancel gives UserCancelled; OK parses
     * the purchase JSON, registers it and consumes it before reporting Success; any other code
     * gives InternalError.
     */
    public void postPurchase(final String productId, Intent data, final PurchaseAdapter adapter) {
        if (data == null) {
            // The same stub string is used as both data and signature; RegisterOperation parses
            // purchase data only when the fake flag is off.
            final String stubData = getMagellanId() + System.currentTimeMillis();
            executeOperation(new RegisterOperation(productId, stubData, stubData, adapter, new RegisterOperationAdapter() {
                @Override
                public void onRegistered() {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                }
            }));
        } else {
            // A result Intent without a response code counts as OK.
            int responseCode = data.getIntExtra(BILLING_RESPONSE_CODE_KEY, BILLING_RESPONSE_RESULT_OK);

            if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                adapter.onPurchased(PurchaseAdapter.ResultCode.UserCancelled);
            } else if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                try {
                    String purchaseData = mUseFakePurchaseFlow ? getMagellanId() + System.currentTimeMillis() : data.getStringExtra(BILLING_PURCHASE_DATA_KEY);
                    String purchaseSignature = mUseFakePurchaseFlow ? purchaseData : data.getStringExtra(BILLING_DATA_SIGNATURE_KEY);
                    JSONObject jsonObject = new JSONObject(purchaseData);

                    // The product id and token come from the signed purchase record; the record's
                    // product id is used unless the fake flag is set, in which case the caller's
                    // id is kept.
                    final String productId1 = jsonObject.getString(BILLING_PRODUCT_KEY);
                    final String purchaseToken = jsonObject.getString(BILLING_PURCHASE_TOKEN_KEY);

                    executeOperation(new RegisterOperation(mUseFakePurchaseFlow ? productId : productId1,
                            purchaseData,
                            purchaseSignature,
                            adapter,
                            new RegisterOperationAdapter() {
                                @Override
                                public void onRegistered() {
                                    // Consumption waits for registration, and Success is reported
                                    // only after both steps finish.
                                    executeOperation(new ConsumeOperation(purchaseToken, adapter, new ConsumeOperationAdapter() {
                                        @Override
                                        public void onConsumed() {
                                            adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                                        }
                                    }));
                                }
                            }));
                } catch (JSONException ex) {
                    Logger.w(TAG, "postPurchase: JSONException");
                    adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                }
            } else {
                Logger.w(TAG, "postPurchase response code: " + responseCode);
                adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
            }
        }
    }

    /**
     * Looks up a price for each requested product over one binding, one getSkuDetails call per
     * product, on a background thread. Products unknown to findProduct are skipped. For example
     * with [A, B, C], where B is unknown and C is ITEM_UNAVAILABLE, the result is {A: price of A}.
     * Any exception, including a remote failure or bad JSON, discards the whole map and reports
     * InternalError.
     */
    public void getPricesAndAvailability(final ArrayList<String> productList, final GetPriceAndAvailabilityListAdapter adapter) {
        Assert.assertNotNull(adapter);

        bindToBillingService(new BindAdapter() {
            @Override
            public void onError(ErrorCode errorCode) {
                adapter.onError(convertErrorCode(errorCode));
            }

            @Override
            public void onBind(final BillingServiceWrapper wrapper) {
                new AsyncTask<Void, Void, Map<String, String>>() {
                    @Override
                    protected Map<String, String> doInBackground(Void... params) {
                        Map<String, String> priceList = null;

                        try {
                            // LinkedHashMap keeps the prices in the order the products were
                            // requested.
                            priceList = new LinkedHashMap<>();

                            for (String product : productList) {
                                if (findProduct(product) != null) {
                                    Bundle skuDetails = new Bundle();

                                    ArrayList<String> tmpProductList = new ArrayList<>();
                                    tmpProductList.add(product);
                                    skuDetails.putStringArrayList(BILLING_ITEM_ID_LIST_KEY, tmpProductList);

                                    Bundle details = wrapper.getService().getSkuDetails(BILLING_VERSION, mGooglePlayPackageName, BILLING_TYPE, skuDetails);

                                    int responseCode = details.getInt(BILLING_RESPONSE_CODE_KEY);
                                    switch (responseCode) {
                                        case BILLING_RESPONSE_RESULT_OK:
                                            // An OK response with an empty details list adds
                                            // nothing for that product.
                                            if (details.getStringArrayList(BILLING_DETAILS_LIST_KEY).size() > 0) {
                                                JSONObject productObject = new JSONObject(details.getStringArrayList(BILLING_DETAILS_LIST_KEY).get(0));
                                                priceList.put(product, productObject.getString(BILLING_PRICE_KEY));
                                            }
                                            break;
                                        // Unavailable products are left out of the map without a
                                        // log line; other non-OK codes are logged and also left
                                        // out.
                                        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                                            break;
                                        default:
                                            Logger.w(TAG, "getPrices failed with response code: " + responseCode);
                                            break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Logger.w(TAG, "getPrices Exception " + ex.getMessage());
                            priceList = null;
                        } finally {
                            // The binding is released in finally, whether the loop finished or
                            // threw.
                            wrapper.close();
                        }

                        return priceList;
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> list) {
                        if (list != null) {
                            Logger.d(TAG, "getPrices succeded");
                            adapter.onResult(list);
                        } else {
                            adapter.onError(PurchaseAdapter.ResultCode.InternalError);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Sends one purchase receipt to the licensing server, typed FAKE or PlayStore by the current
     * flag. On success the licences are refreshed and the handler gets the refresh result, not the
     * add result; on a server error the handler gets the server's error code, and on a transport
     * failure NetworkError. destroy() is called right after starting the refresh, not after it
     * completes.
     */
    private void registerPurchase(final StoreProduct storeProduct, String purchaseData, final StoreInstance.RegisterPurchaseHandler handler) {
        Assert.assertNotNull(handler);

        try {
            mLicensingClientInstance.sendAddPurchaseRequest(
                    storeProduct.getProductID(),
                            mUseFakePurchaseFlow ? FAKE_RECEIPT_TYPE : PLAYSTORE,
                            purchaseData, new BaseStoreInstance.BaseLicensingClientResponseHandler() {
                        @Override
                        public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse response) {
                            if (response.getErrorCode() == LicensingClientErrorCodes.Success) {
                                Logger.d(TAG, "License successfully added for product: " + storeProduct.getProductID());

                                updateLicensesFromLicenseServer(new UpdateLicensesHandler() {
                                    @Override
                                    public void onLicensesUpdated(LicensingClientErrorCodes result) {
                                        handler.onPurchaseRegistered(result);
                                    }
                                });
                            } else {
                                Logger.w(TAG, "Failed to add purchase: " + response.getErrorMessage());
                                handler.onPurchaseRegistered(response.getErrorCode());
                            }
                            destroy();
                        }

                        @Override
                        public void onLicensingServerError() {
                            Logger.w(TAG, "Failed to add purchase to licensing server");
                            handler.onPurchaseRegistered(LicensingClientErrorCodes.NetworkError);
                            destroy();
                        }
                    });
        } catch (NullPointerException ex) {
            Logger.w(TAG, "Failed to add purchase to licensing server:" + ex);
        }
    }

    // Developer builds with the "freeNavigation" debug flag are treated as fully licensed
    @Override
    public boolean isLicensed(String[] productIDs) {
        // Parsed as (developer build && freeNavigation flag) ? true : super.isLicensed(...), so
        // the base check runs whenever either condition is false.
        return new BundleVersionChecker(mApplication).isDeveloperBuild()
                && EngineServiceParameters.getInstance().isAppDebugFlagSet("freeNavigation") ? true : super.isLicensed(productIDs);
    }

    /**
     * Called when Play reports the product as already owned, so the caller can clear the old
     * purchase before buying again.
     */
    interface PrePurchaseOperationAdapter {
        void onPurchasedAlready();
    }

    /**
     * Binds, asks Play for a buy intent and launches it from the given activity. Success here
     * means the buy screen was started, not that the purchase finished; the outcome comes back to
     * the activity's onActivityResult under BILLING_PLAY_APP_REQUEST_CODE. An already-owned
     * response goes to mAdapter instead of the purchase adapter.
     */
    class PrePurchaseOperation implements Runnable {
        private final String mProductId;
        private final Activity mActivity;
        private final PurchaseAdapter mPurchaseAdapter;
        private final PrePurchaseOperationAdapter mAdapter;

        public PrePurchaseOperation(String productId, Activity activity, PurchaseAdapter purchaseAdapter, PrePurchaseOperationAdapter adapter) {
            mProductId = productId;
            mActivity = activity;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override
        public void run() {
            bindToBillingService(new BindAdapter() {
                @Override
                public void onError(ErrorCode errorCode) {
                    mPurchaseAdapter.onPurchased(convertErrorCode(errorCode));
                }

                @Override
                public void onBind(final BillingServiceWrapper wrapper) {
                    Logger.d(TAG, "PrePurchaseOperation: " + mProductId + ", bind to billing service succeded");

                    new AsyncTask<Void, Void, Bundle>() {
                        @Override
                        protected Bundle doInBackground(Void... params) {
                            try {
                                // Without registration there is no device token, so no buy intent
                                // is requested; the null return is reported as InternalError.
                                if (isRegistered()) {
                                    // The device token is sent as the developer payload, so it is
                                    // stored inside the resulting purchase record.
                                    return wrapper.getService().getBuyIntent(BILLING_VERSION, mGooglePlayPackageName, mProductId, BILLING_TYPE, getDeviceToken());
                                } else {
                                    Logger.w(TAG, "PrePurchaseOperation: " + mProductId + ", DeviceToken: empty");
                                }
                            } catch (RemoteException ex) {
                                Logger.w(TAG, "PrePurchaseOperation: " + mProductId + ", RemoteException: " + ex.getMessage());
                                return null;
                            } finally {
                                // The finally block runs before either return, so the binding is
                                // always released before onPostExecute.
                                wrapper.close();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bundle bundle) {
                            if (bundle == null) {
                                Logger.w(TAG, "PrePurchaseOperation: " + mProductId + ", bundle is null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            } else {
                                int responseCode = bundle.getInt(BILLING_RESPONSE_CODE_KEY);
                                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                    try {
                                        PendingIntent pendingIntent = bundle.getParcelable(BILLING_BUY_INTENT_KEY);
                                        // The empty fill-in Intent and zero flags launch the
                                        // pending intent unchanged.
                                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_PLAY_APP_REQUEST_CODE, new Intent(), 0, 0, 0);
                                        Logger.d(TAG, "PrePurchaseOperation: " + mProductId + ", succeded");
                                        mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                                    } catch (IntentSender.SendIntentException ex) {
                                        Logger.w(TAG, "PrePurchaseOperation: " + mProductId + ", SendIntentException: " + ex.getMessage());
                                        mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                    }
                                } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                    Logger.d(TAG, "PrePurchaseOperation: " + mProductId + " owned already");
                                    mAdapter.onPurchasedAlready();
                                } else {
                                    Logger.w(TAG, "PrePurchaseOperation: " + mProductId + ", failed with response code: " + responseCode);
                                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                }
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    interface FindPurchaseOperationAdapter {
        void onPurchaseInfo(String purchaseToken, String purchaseData, String signature);
    }

    /**
     * Binds and lists the purchases Play holds, then looks up mProductId among them and passes its
     * token, raw purchase data and signature to mAdapter. A null bundle, a non-OK response, an
     * unowned product or bad purchase JSON all end the chain with InternalError.
     */
    class FindPurchaseOperation implements Runnable {
        private final String mProductId;
        private final PurchaseAdapter mPurchaseAdapter;
        private final FindPurchaseOperationAdapter mAdapter;

        public FindPurchaseOperation(String productId, PurchaseAdapter purchaseAdapter, FindPurchaseOperationAdapter adapter) {
            mProductId = productId;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override
        public void run() {
            bindToBillingService(new BindAdapter() {
                @Override
                public void onError(ErrorCode errorCode) {
                    mPurchaseAdapter.onPurchased(convertErrorCode(errorCode));
                }

                @Override
                public void onBind(final BillingServiceWrapper wrapper) {
                    Logger.d(TAG, "FindPurchaseOperation: " + mProductId + ", bind to billing service succeded");

                    new AsyncTask<Void, Void, Bundle>() {
                        @Override
                        protected Bundle doInBackground(Void... params) {
                            Bundle bundle = null;

                            try {
                                bundle = wrapper.getService().getPurchases(BILLING_VERSION, mGooglePlayPackageName, BILLING_TYPE, null);
                            } catch (RemoteException ex) {
                                Logger.w(TAG, "FindPurchaseOperation: " + mProductId + ", RemoteException: " + ex.getMessage());
                            } finally {
                                wrapper.close();
                            }

                            return bundle;
                        }

                        @Override
                        protected void onPostExecute(Bundle bundle) {
                            if (bundle == null) {
                                Logger.w(TAG, "FindPurchaseOperation: " + mProductId + ", bundle is null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            } else {
                                int responseCode = bundle.getInt(BILLING_RESPONSE_CODE_KEY);
                                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                    ArrayList<String> productList = bundle.getStringArrayList(BILLING_PURCHASE_ITEM_LIST_KEY);
                                    ArrayList<String> purchaseDataList = bundle.getStringArrayList(BILLING_PURCHASE_DATA_LIST_KEY);
                                    ArrayList<String> purchaseSignatureList = bundle.getStringArrayList(BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY);
                                    // indexOf gives the position of the first purchase of this
                                    // product, and the same index is used in the data and
                                    // signature lists below.
                                    int index = productList.indexOf(mProductId);

                                    Logger.d(TAG, "FindPurchaseOperation: product list: " + (productList != null ? productList.toString() : null));
                                    Logger.d(TAG, "FindPurchaseOperation: product purchase data list: " + (purchaseDataList != null ? purchaseDataList.toString() : null));

                                    if (index != -1) {
                                        try {
                                            // The raw data string is forwarded unchanged, since
                                            // the licensing server gets it together with its
                                            // signature.
                                            JSONObject jsonObject = new JSONObject(purchaseDataList.get(index));
                                            String token = jsonObject.getString(BILLING_PURCHASE_TOKEN_KEY);
                                            Logger.d(TAG, "FindPurchaseOperation: " + mProductId + ", succeded");
                                            mAdapter.onPurchaseInfo(token, purchaseDataList.get(index), purchaseSignatureList.get(index));
                                        } catch (JSONException ex) {
                                            Logger.w(TAG, "FindPurchaseOperation: " + mProductId + ", JSONException: " + ex.getMessage());
                                            mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                        }
                                    } else {
                                        Logger.w(TAG, "FindPurchaseOperation: " + mProductId + ", index is -1");
                                        mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                    }
                                } else {
                                    Logger.w(TAG, "FindPurchaseOperation: " + mProductId + ", failed with response code: " + responseCode);
                                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                }
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    public interface RegisterOperationAdapter {
        void onRegistered();
    }

    /**
     * Registers one purchase with the licensing server, using the receipt "signature|data". In the
     * real flow purchaseState is read from the purchase JSON and only state 0 is registered; any
     * other state skips registration and still calls onRegistered, so the caller's consume step
     * runs. In the fake flow the state stays 0 and the data is never parsed.
     */
    class RegisterOperation implements Runnable {
        private final String mProductId;
        private final String mPurchaseData;
        private final String mPurchaseSign;
        private final PurchaseAdapter mPurchaseAdapter;
        private final RegisterOperationAdapter mAdapter;

        public RegisterOperation(String productId, String purchaseData, String purchaseSign, PurchaseAdapter purchaseAdapter, RegisterOperationAdapter adapter) {
            mProductId = productId;
            mPurchaseData = purchaseData != null ? purchaseData : purchaseData;
            mPurchaseSign = purchaseSign;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override
        public void run() {
            int purchaseState = 0;

            if (!mUseFakePurchaseFlow) {
                try {
                    JSONObject jsonObject = new JSONObject(mPurchaseData);
                    purchaseState = jsonObject.getInt(BILLING_PURCHASE_STATE_KEY);
                } catch (JSONException ex) {
                    Logger.w(TAG, "JSONException exception");
                    // Bad purchase JSON ends the chain here, before any server call.
                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                    return;
                }
            }

            if (purchaseState == 0) {
                // For example a signature "S" and data "{...}" give the receipt "S|{...}";
                // findProduct resolves the id to the store's product entry.
                registerPurchase(findProduct(mProductId), mPurchaseSign + PURCHASE_VALIDATE_DELIMETER + mPurchaseData,
                        new RegisterPurchaseHandler() {
                            @Override
                            public void onPurchaseRegistered(LicensingClientErrorCodes result) {
                                if (result != LicensingClientErrorCodes.Success) {
                                    Logger.w(TAG, "RegisterOperation: " + mProductId + ", failed with error code: " +  result.toString());
                                    // A licensing login failure gets its own result code so the UI
                                    // can tell it apart; every other error becomes InternalError.
                                    if(result == LicensingClientErrorCodes.LoginFailed) {
                                        mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.LoginError);
                                    }
                                    else {
                                        mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                    }
                                } else {
                                    Logger.d(TAG, "RegisterOperation: " + mProductId + ", succeded");
                                    mAdapter.onRegistered();
                                }
                            }
                        });
            } else {
                Logger.d(TAG, "RegisterOperation: purchaseState != 0");
                mAdapter.onRegistered();
            }
        }
    }

    public interface ConsumeOperationAdapter {
        void onConsumed();
    }

    /**
     * Binds and consumes the purchase token so Play no longer lists the item as owned and it can
     * be bought again. A RemoteException gives a null result, and both null and any non-zero
     * response code end the chain with InternalError; only 0 calls onConsumed.
     */
    class ConsumeOperation implements Runnable {
        private final String mPurchaseToken;
        private final ConsumeOperationAdapter mAdapter;
        private final PurchaseAdapter mPurchaseAdapter;

        public ConsumeOperation(String purchaseToken, PurchaseAdapter purchaseAdapter, ConsumeOperationAdapter adapter) {
            mPurchaseToken = purchaseToken;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override
        public void run() {
            bindToBillingService(new BindAdapter() {
                @Override
                public void onError(ErrorCode errorCode) {
                    mPurchaseAdapter.onPurchased(convertErrorCode(errorCode));
                }

                @Override
                public void onBind(final BillingServiceWrapper wrapper) {
                    Logger.d(TAG, "ConsumeOperation: " + mPurchaseToken + ", bind to billing service succeded");

                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            try {
                                return wrapper.getService().consumePurchase(BILLING_VERSION, mGooglePlayPackageName, mPurchaseToken);
                            } catch (RemoteException ex) {
                                Logger.w(TAG, "ConsumeOperation: " + mPurchaseToken + ", RemoteException: " + ex.getMessage());
                            } finally {
                                wrapper.close();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (result == null) {
                                Logger.w(TAG, "ConsumeOperation: " + mPurchaseToken + ", result in null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            } else if (result == 0) {
                                Logger.d(TAG, "ConsumeOperation: " + mPurchaseToken + " succeded");
                                mAdapter.onConsumed();
                            } else {
                                Logger.w(TAG, "ConsumeOperation: " + mGooglePlayPackageName + ", " + mPurchaseToken + ", failed with response code: " + result);
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    /**
     * Pairs a bound billing service with the connection that bound it; every use in this class
     * calls close() in a finally block after its one remote call, which unbinds that connection.
     */
    private final class BillingServiceWrapper implements Closeable {
        private final IInAppBillingService mService;
        private final ServiceConnection mConnection;

        public BillingServiceWrapper(IInAppBillingService service, ServiceConnection connection) {
            mService = service;
            mConnection = connection;
        }

        @Override
        public void close() {
            // Unbinds the service connection created in bindToBillingService; the service object
            // must not be used after this.
            mApplication.unbindService(mConnection);
        }

        IInAppBillingService getService() {
            return mService;
        }
    }
}
