package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play Store's billing service behind IInAppBillingService: it answers
 * unpaid. Nothing is on sale (getSkuDetails and getBuyIntent answer ITEM_UNAVAILABLE) and nothing
 * is owned, except what a test's own call to setPurchaseForTest puts there; consuming such a
 * purchase removes it. Response codes and bundle keys are those of billing API version 3.
 */
public final class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final UnpaidBillingService sInstance = new UnpaidBillingService();

    /** product id -> purchase data (JSON); only setPurchaseForTest adds to it */
    private static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

    private UnpaidBillingService() {
    }

    static UnpaidBillingService getInstance() {
        return sInstance;
    }

    /**
     * For tests only: records that productId was bought, with the given purchase token.
     */
    public static void setPurchaseForTest(String productId, String purchaseToken) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("productId", productId);
            purchase.put("purchaseToken", purchaseToken);
            purchase.put("purchaseState", 0);
            synchronized (sInstance) {
                sPurchases.put(productId, purchase.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: forgets every purchase set with setPurchaseForTest.
     */
    public static void clearPurchasesForTest() {
        synchronized (sInstance) {
            sPurchases.clear();
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", sPurchases.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < sPurchases.size(); i++) {
            signatures.add("");
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(sPurchases.keySet()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sPurchases.values()));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : sPurchases.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    sPurchases.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // every entry is written by setPurchaseForTest, so each one parses
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
