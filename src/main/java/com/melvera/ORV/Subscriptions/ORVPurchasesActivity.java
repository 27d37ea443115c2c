/*
 * Shows a subscription offer screen with a background image, a message that includes a price, and
 * one or two buy buttons on a bottom control bar, then runs the purchase the user picks. Callers
 * start it through open(), which packs product ids, a message format, per-product button title
 * resources and a listener into the intent. onCreate reads these back, preferring saved state, and
 * loads missing prices asynchronously before populate() draws the text and buttons. In regular
 * store mode a purchase runs prePurchase, then onActivityResult with request 1001, then
 * postPurchase, and each store result comes back through onPurchased into onPurchaseResult. When
 * OdUtils.isPND is true it shows a redirect dialog and can open the product URL instead, and users
 * who are not logged in go to a login reminder whose answer becomes this activity's result code.
 */
package com.melvera.ORV.Subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseBarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.ModalProgressView;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own bar-button click handler, store purchase callback and license-update callback,
 * so the store and dialog layers report back into this instance.
 */
public class ORVPurchasesActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, StoreInstance.PurchaseAdapter , BaseStoreInstance.UpdateLicensesHandler
{
    /**
     * These three ids identify the custom bottom-bar dialog and its two buttons when presses come
     * back through onClick.
     */
    public static final int DIALOG_ID = 458123730;
    public static final int LEFT_BUTTON_ID = 458123740;
    public static final int RIGHT_BUTTON_ID = 458123750;

    /**
     * Bundle keys shared by open(), onCreate and onSaveInstanceState. The left and right ids,
     * price list and URL list are only written to saved state, never by open().
     */
    private static String BACKGROUND_RESOURCE_ID = "BACKGROUND_RESOURCE_ID";
    private static String PRODUCT_LEFT_ID = "PRODUCT_LEFT_ID";
    private static String PRODUCT_RIGHT_ID = "PRODUCT_RIGHT_ID";
    private static String PRODUCT_LIST_ID = "PRODUCT_LIST_ID";
    private static String PRICE_LIST = "PRICE_LIST";
    private static String URL_LIST = "URL_LIST";
    private static String MESSAGE_TEXT = "MESSAGE_TEXT";
    private static String BUTTON_TITEL_LIST = "BUTTON_TITEL_LIST";

    public static String EXTERNAL_CLICK_LISTENER = "mExternalClickListener";

    private int mBackgroundResourceId = -1;
    private ArrayList<String> mProductList = new ArrayList<String>();
    private String mLeftProductId = "";
    private String mRightProductId = "";
    /**
     * Kept for isLicensed(), so license checks after onLicensesUpdated refer to the product the
     * user last tried to buy. It stays empty until buyProduct runs.
     */
    private String mSelectedProductId = ""; //productId of the last clicked button
    private String mMessage = "";
    /**
     * Maps a product id to a string resource holding a format with one placeholder, which is
     * filled with that product's price for the button title.
     */
    private HashMap<String,Integer> mButtonTitelList = new HashMap<String, Integer>();
    private String mURL = "http://shopping.na2.netsuite.com"; //Default URL

    private ModalProgressView mProgressView;
    private StoreInstance mStoreInstance;
    /**
     * Remembered so that postPurchase in onActivityResult knows which product the returned store
     * data belongs to.
     */
    private String mLastClickedProductId;
    /**
     * False while a prePurchase is pending and true once postPurchase has started.
     * onPurchaseResult uses it to tell which stage a Success belongs to.
     */
    private boolean mPostState;

    private StoreInstance.PurchaseAdapter.ResultCode mResult;
    /**
     * Bound to the main looper so store callbacks, whatever thread they run on, change views only
     * on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Product id to display price. A product counts as available only when its key is present with
     * a non-null value, as checked in isAvailability.
     */
    private Map<String,String> mPriceAndAvailabilityList;
    private Map<String,String> mURList;

    protected ORVPurchasesActivityListener mListener = null;

    public interface ORVPurchasesActivityListener {
        /**
         * Within this class only Success is ever delivered, from onLicensesUpdated in PND mode.
         */
        enum ResultCode {
            Success,
            UserCancelled,
            BillingError,
            LoginError,
            InternalError
        }

        void onPurchaseResult(ResultCode resultCode);
    }

    /**
     * The message is a format string that receives the right-hand product's price. The listener is
     * wrapped in a ReferenceParcelable so it can travel in the extras, and requestcode is what the
     * caller later sees in its own onActivityResult.
     */
    public static void open(Activity parentActivity, int bgResourceId, String[] productIds, int requestcode,String mMessage, HashMap<String,Integer> buttonTitleList , ORVPurchasesActivityListener listener) {
        Intent intent = new Intent(parentActivity, ORVPurchasesActivity.class);
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_RESOURCE_ID, bgResourceId);
        args.putStringArray(PRODUCT_LIST_ID, productIds);
        args.putString(MESSAGE_TEXT,mMessage);
        args.putSerializable(BUTTON_TITEL_LIST,buttonTitleList);
        args.putParcelable(EXTERNAL_CLICK_LISTENER, new ReferenceParcelable(listener));
        intent.putExtras(args);
        parentActivity.startActivityForResult(intent,requestcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStoreInstance = ((MainApplication) getApplication()).getStoreInstance();
        setLeftView(R.layout.trail_download_limits);
        mProgressView = new ModalProgressView(ORVPurchasesActivity.this);

        // Saved state wins over the intent extras, so a recreated activity keeps the chosen
        // products and fetched prices instead of the original arguments.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            Intent intent = getIntent();
            if (intent != null)
                bundle = intent.getExtras();
        }

        if (bundle != null) {
            mBackgroundResourceId = bundle.getInt(BACKGROUND_RESOURCE_ID);
            // From the intent extras these keys are absent and the fields become null. The product
            // selection below and isAvailability both handle a null id.
            mLeftProductId = bundle.getString(PRODUCT_LEFT_ID);
            mRightProductId = bundle.getString(PRODUCT_RIGHT_ID);
            String[] mStringArray = bundle.getStringArray(PRODUCT_LIST_ID);
            mProductList = new ArrayList<String>(Arrays.asList(mStringArray));
            mPriceAndAvailabilityList = (HashMap<String,String>) bundle.getSerializable(PRICE_LIST);
            mURList = (HashMap<String,String>) bundle.getSerializable(URL_LIST);
            mButtonTitelList = (HashMap<String, Integer>) bundle.getSerializable(BUTTON_TITEL_LIST);
            mMessage = bundle.getString(MESSAGE_TEXT);

            ReferenceParcelable listenerPar = bundle.getParcelable(EXTERNAL_CLICK_LISTENER);
            if (listenerPar != null)
                mListener = listenerPar.get();
        }

        ImageView ivBackground = (ImageView)findViewById(R.id.bg_iv);
        // Any id of zero or below falls back to the default background, including the -1 field
        // default used when the bundle has no value.
        ivBackground.setImageResource(mBackgroundResourceId > 0 ? mBackgroundResourceId : R.drawable.bg_download_trail);

        ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
        // A tap on the bar itself buys the right-hand product. When both products are shown, the
        // separate left and right buttons are handled in onClick instead.
        bottomControlBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyProduct(mRightProductId);
            }
        });

        ImageView button = (ImageView)findViewById(R.id.sw_close_img_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Prices are fetched only when none were restored. onSaveInstanceState stores the price
        // list only when it is non-empty, so an empty list also triggers a fresh fetch.
        if(mPriceAndAvailabilityList == null || mPriceAndAvailabilityList.size() < 1){
            showProgress(true);
            if (!OdUtils.isPND(ORVPurchasesActivity.this)) {
                mStoreInstance.getPricesAndAvailability(mProductList, new StoreInstance.GetPriceAndAvailabilityListAdapter() {
                    @Override
                    public void onError(final StoreInstance.PurchaseAdapter.ResultCode error) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A BillingError gets the billing message and any other error gets
                                // the price-load message. populate() still runs, so whatever data
                                // exists is shown, and the bar is disabled if none does.
                                showWarningDialog(error == StoreInstance.PurchaseAdapter.ResultCode.BillingError ? R.string.ID_PRODUCT_BILLING_ERROR : R.string.ID_PRODUCT_LOAD_PRICE_ERROR);
                                populate();
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onResult(final Map<String, String> priceList) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                mPriceAndAvailabilityList = (HashMap<String, String>) priceList;

                                // Walks the products in the order given and skips ids the store
                                // does not know. For example, with [A, B, C] where A is unknown, B
                                // becomes the right product and C the left. If a right id was
                                // already restored, the first known product goes left.
                                for (String productId : mProductList) {
                                    StoreProduct product = mStoreInstance.findProduct(productId);
                                    if (product == null)
                                        continue;

                                    // the first known product goes right, the second one left
                                    if (mRightProductId == null || mRightProductId.isEmpty()) {
                                        mRightProductId = productId;
                                    } else if (mLeftProductId == null || mLeftProductId.isEmpty()) {
                                        mLeftProductId = productId;
                                        break;
                                    } else {
                                        break;
                                    }
                                }

                                populate();

                                showProgress(false);
                            }
                        });
                    }
                });
            }  else {
                // In PND mode prices and per-product URLs come from PNDPurchaseHelper. Only a
                // right product is chosen: the first listed id that has a price entry.
                PNDPurchaseHelper pndPurchaseHelper = new PNDPurchaseHelper(this);
                pndPurchaseHelper.getPNDPurchaseAttrebutes(mProductList, new PNDPurchaseHelper.GetPNDProductParametrListAdapter() {
                    @Override
                    public void onError(PNDPurchaseHelper.ResultCode resultCode) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(R.string.ID_PRODUCT_LOAD_PRICE_ERROR);
                                populate();
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onResult(Map<String, PNDPurchaseHelper.PNDPurchaseInfo> attributeList) {
                        mPriceAndAvailabilityList = pndPurchaseHelper.getPriceList(attributeList);
                        mURList = pndPurchaseHelper.getURLList(attributeList);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (String productId : mProductList) {
                                    if(mPriceAndAvailabilityList.containsKey(productId)){
                                        mRightProductId = productId;
                                        break;
                                    }
                                }
                                populate();
                                showProgress(false);
                            }
                        });
                    }
                });
            }
        }
        populate();
    }

    private void buyProduct(String productId){

        // Purchasing needs a logged-in engine user. Otherwise the login reminder opens with
        // request 32000, whose answer onActivityResult turns into a result code for this activity.
        if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
            mSelectedProductId = productId;

            if (!OdUtils.isPND(ORVPurchasesActivity.this)) {
                mLastClickedProductId = productId;
                showProgress(true);
                // Reset so that the next Success is treated as the pre-purchase stage until
                // onActivityResult starts postPurchase.
                mPostState = false;
                mStoreInstance.prePurchase(productId, this, this);
            } else {
                // In PND mode no in-app purchase runs. A transparent dialog is opened with this
                // activity as its click listener and DIALOG_ID as its id, and its buttons are
                // handled in onClick under DIALOG_ID.
                Intent intent = new Intent(this, TransparentActivity.class);
                Bundle args = new Bundle();
                args.putParcelable(TransparentActivity.EXTERNAL_CLICK_LISTENER, new ReferenceParcelable(ORVPurchasesActivity.this));
                args.putInt(TransparentActivity.DIALOG_ID, DIALOG_ID);
                args.putInt(TransparentActivity.MESSAGE_RESOURCE_ID, R.string.ID_TITEL_REDIRECT_TO_MELVERA_STORE);
                args.putInt(TransparentActivity.BAR_COLOR, R.color.theme_black);
                args.putInt(TransparentActivity.CONFIG_BUTTON, 3068741);
                intent.putExtras(args);
                TransparentActivity.openActivity(intent, this);
            }
        } else {
            startORVLoginReminderActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            // Request 1001 is the store purchase step. Only RESULT_OK continues to postPurchase
            // with the returned data, and any other result code does nothing here.
            // onPurchaseResult also calls this path with null data for the fake purchase flow.
            case 1001:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        showProgress(true);
                        mPostState = true;
                        mStoreInstance.postPurchase(mLastClickedProductId,data,ORVPurchasesActivity.this);
                        break;
                }
                break;
            // Answers from the login reminder are passed on: 17 stays 17, 18 stays 18, and 0
            // becomes 19 through skip(). Each of these closes this activity.
            case 32000:
                switch (resultCode){
                    case 17:
                        startSignUp();
                        break;
                    case 18:
                        startSignIn();
                        break;
                    case 0:
                        skip();
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown while licenses refresh and is hidden after at most 7000 ms, even if
        // onLicensesUpdated never arrives.
        showProgress(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        },7000);

        // Runs on every start, so returning to the screen re-checks licenses from the server.
        restorePurchases();
        boolean isValid = isViewCyclerRunning();
        if(!isValid && this instanceof BaseActivity){
        }
    }

    @Override
    public void onPurchased(final StoreInstance.PurchaseAdapter.ResultCode result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before tryNotify so the result is read on the main thread, where the
                // dialogs and finish() in onPurchaseResult must run.
                mResult = result;
                tryNotify();
            }
        });
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });

        // Only PND mode reports success here, since that purchase happens outside the app. The
        // listener fires when the product the user last tried to buy is now licensed.
        if (OdUtils.isPND(ORVPurchasesActivity.this)) {
            if(isLicensed()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        if (mListener != null) {
                            mListener.onPurchaseResult(ORVPurchasesActivityListener.ResultCode.Success);
                        }
                    }
                });
            }
        }
    }
    private void restorePurchases(){
        mStoreInstance.updateLicensesFromLicenseServer(this);
    }

    private boolean isLicensed(){
        return mStoreInstance.isLicensed(new String[]{mSelectedProductId});
    }

    private void tryNotify(){
        if(mResult != null)//purchase result available
            onPurchaseResult(mResult);
    }

    private void onPurchaseResult(StoreInstance.PurchaseAdapter.ResultCode result){

        showProgress(false);

        // When the store fakes purchases, the first Success arrives at the pre-purchase stage and
        // replays the store step by calling onActivityResult(1001, RESULT_OK, null). That sets
        // mPostState, so the following Success reaches the last branch and finishes with result
        // 23.
        if( mStoreInstance.isFakePurchaseFlowUsed() && !isPostPurchaseState() && result == StoreInstance.PurchaseAdapter.ResultCode.Success) { //simulate the store's purchase result
            onActivityResult(1001, Activity.RESULT_OK, null);
        }else if (result != StoreInstance.PurchaseAdapter.ResultCode.Success) {
            // LoginError gets a plain OK dialog. Every other failure gets the restart-or-not
            // warning dialog with the text chosen by getErrorMessage.
            if(result == StoreInstance.PurchaseAdapter.ResultCode.LoginError)
                getBarManager().showOkDialog(R.string.ID_PRODUCT_LOGIN_ERROR, 0);
            else
                showWarningDialog(getErrorMessage(result));
        }else if(isPostPurchaseState()){
            setResult(23);
            finish();
        }
    }

    @Override
    public void showWarningDialog(int message) {
        // Both buttons share this listener, but only the positive button acts: it terminates and
        // restarts the app. The negative button just closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        UIUtils.terminateAppAndRestart(ORVPurchasesActivity.this);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.ID_COMMON_YES_BUTTON, dialogClickListener)
                .setNegativeButton(R.string.ID_COMMON_NO_BUTTON, dialogClickListener).show();
    }

    public boolean isPostPurchaseState(){
        return mPostState;
    }

    /**
     * BillingError maps to the billing message, and every other code maps to the generic buying
     * error text.
     */
    private int getErrorMessage(StoreInstance.PurchaseAdapter.ResultCode code){
        switch (code){
            case BillingError:
                return R.string.ID_PRODUCT_BILLING_ERROR;
            default:
                return R.string.ID_PRODUCT_BUYING_ERROR_WITHOUT_RESTORE_PURCHASES;
        }
    }

    private void showProgress(final boolean visible) {
        mProgressView.setVisibility(visible);
    }

    public void populate(){

        // The body message always uses the right product's price, or the unknown-price text when
        // that product has no price.
        String strPrice = getStringPrice(mRightProductId);
        String message = mMessage;
        if(!message.isEmpty())
            message = String.format(mMessage,priceFormater(strPrice));

        TextView bodyTv = (TextView) findViewById(R.id.sw_body_tv);
        bodyTv.setText(message);

        //LEFT button
        int btLeftTitelId = -1;
        String btLeftTitel = null;
        // A title is built only for an available product. Otherwise its id stays -1 and its title
        // stays null, and the branches below never use them.
        if(isAvailability(mLeftProductId))//check if product is available
        {
            strPrice = getStringPrice(mLeftProductId);
            btLeftTitelId = mButtonTitelList.get(mLeftProductId);
            btLeftTitel = getString(btLeftTitelId);
            btLeftTitel = String.format(btLeftTitel,priceFormater(strPrice));
        }

        //RIGHT button
        int btRightTitelId = -1;
        String btRightTitel = null;
        if(isAvailability(mRightProductId))//check if product is available
        {
            strPrice = getStringPrice(mRightProductId);
            btRightTitelId = mButtonTitelList.get(mRightProductId);
            btRightTitel = getString(btRightTitelId);
            btRightTitel = String.format(btRightTitel,priceFormater(strPrice));
        }

        //store URL of the right product
        if(mURList != null && mURList.containsKey(mRightProductId))
            mURL = mURList.get(mRightProductId);

        ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
        // Both available shows the separate left and right buttons. One available puts that
        // product's title on the bar. Neither available disables the bar and shows the
        // subscription-disabled text.
        if (isAvailability(mLeftProductId) && isAvailability(mRightProductId)) {// LEFT + RIGHT available
            addButtons(btLeftTitelId, btRightTitelId);
            bottomControlBar.setClickable(true);
        }else if(isAvailability(mLeftProductId)){ //only LEFT available
            bottomControlBar.setMultilineTitle(btLeftTitel);
            bottomControlBar.setClickable(true);
        }else if(isAvailability(mRightProductId)){ //only RIGHT available
            bottomControlBar.setMultilineTitle(btRightTitel);
            bottomControlBar.setClickable(true);
        }else if(!isAvailability(mLeftProductId) && !isAvailability(mRightProductId)){ //LEFT AND RIGHT not available, show No Price Data Info
            bottomControlBar.setClickable(false);
            String mBottomMessage = getString(R.string.ID_SUBSCRIPTION_DISABLED);
            bottomControlBar.setMultilineTitle(mBottomMessage);
        }

        boolean isValid = isViewCyclerRunning();
        if(!isValid){
        }
    }

    private String priceFormater(String strPrice){
        // A price containing "$" has every "$" and space removed and one "$" put in front, so "$
        // 4.99" becomes "$4.99". Prices without "$" pass through unchanged.
        return strPrice.contains("$")?"$"+strPrice.replace("$","").replace(" ",""):strPrice;
    }

    private void addButtons(int btLeftTitelId,int btRightTitelId){
        // Shows the bottom-bar dialog with LEFT_BUTTON_ID and RIGHT_BUTTON_ID under DIALOG_ID,
        // which is how presses are matched in onClick.
        getBarManager()
                .showCustomDialog(
                        -1,
                        R.style.notification_control_bar_elements,
                        BaseBarManager.OutputPosition.BOTTOM,
                        BaseUserInteractionManager.PatternButtonTypes.CUSTOM,
                        LEFT_BUTTON_ID,
                        btLeftTitelId,
                        RIGHT_BUTTON_ID,
                        btRightTitelId,
                        -1,
                        null,
                        DIALOG_ID,
                        -1,
                        0);
    }

    /**
     * Closes the screen through the base back handling with RESULT_CANCELED, so the caller can
     * tell a dismissal apart from codes 17, 18, 19 and 23.
     */
    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    public void startORVLoginReminderActivity() {
        ORVLoginReminderActivity.open(this, 32000,
                getString(R.string.ID_REMINDER_LOGIN_SIGNUP_ONE_YEAR_SUBSCRIPTION_TITLE), null);
    }

    private void startSignUp() {
        setResult(17);
        super.onBackPressed();
    }

    private void startSignIn() {
        setResult(18);
        super.onBackPressed();
    }

    private void skip() {
        setResult(19);
        super.onBackPressed();
    }

    private Double getPrice(String productId) {
        return UIUtils.extractDoubleFromString(getStringPrice(productId));
    }

    private String getStringPrice(String productId){
        // An unavailable product shows the unknown-price resource text instead of a value from the
        // map.
        return isAvailability(productId) ? mPriceAndAvailabilityList.get(productId) : getString(R.string.ID_PRODUCT_UNKNOWN_PRICE);
    }

    private boolean isAvailability(String productId){
        // False when prices were never loaded, when the id is missing, or when its price is null.
        return mPriceAndAvailabilityList != null && mPriceAndAvailabilityList.containsKey(productId) && mPriceAndAvailabilityList.get(productId) != null;
    }

    @Override
    public void onClick(int idButton, int idDialogBar) {
        switch (idDialogBar) {
            case DIALOG_ID:
                switch (idButton) {

                    case LEFT_BUTTON_ID:
                        // The two-button bar is shown again before buying, using the title
                        // resources from mButtonTitelList.
                        addButtons(mButtonTitelList.get(mLeftProductId),mButtonTitelList.get(mRightProductId));
                        buyProduct(mLeftProductId);
                        break;

                    case RIGHT_BUTTON_ID:
                        addButtons(mButtonTitelList.get(mLeftProductId),mButtonTitelList.get(mRightProductId));
                        buyProduct(mRightProductId);
                        break;

                    case 5027583:
                        TransparentActivity.closeActivity();
                        break;

                    // Opens the right product's URL (set in populate from the PND URL list, or the
                    // default) in a viewer, then closes both this screen and the transparent
                    // dialog.
                    case 5093614:
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mURL));
                        startActivity(intent);
                        finish();
                        TransparentActivity.closeActivity();
                        break;

                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BACKGROUND_RESOURCE_ID, mBackgroundResourceId);
        outState.putString(PRODUCT_LEFT_ID, mLeftProductId);
        outState.putString(PRODUCT_RIGHT_ID, mRightProductId);
        outState.putString(MESSAGE_TEXT, mMessage);

        if (mProductList != null) {
            String[] mStringArray = new String[mProductList.size()];
            mStringArray = mProductList.toArray(mStringArray);
            outState.putStringArray(PRODUCT_LIST_ID, mStringArray);
        }

        // The maps are saved only when non-empty, so onCreate fetches again after recreation if no
        // prices had arrived.
        if (mPriceAndAvailabilityList != null && mPriceAndAvailabilityList.size() > 0)
            outState.putSerializable(PRICE_LIST, (HashMap<String,String>)mPriceAndAvailabilityList);

        if (mURList != null && mURList.size() > 0)
            outState.putSerializable(URL_LIST, (HashMap<String,String>)mURList);

        outState.putSerializable(BUTTON_TITEL_LIST, mButtonTitelList);
    }
}
