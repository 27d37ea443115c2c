/*
 * Fragment that shows one subscription product, taking its title, description, price and url from
 * its arguments, and runs its purchase. When OdUtils.isPND is false, tapping the price calls
 * buyProduct, then prePurchase and onPurchased, which is posted to the main thread, then
 * onPurchaseResult. The 1001 activity result, real or emulated for the fake flow, calls
 * postPurchase. Its second onPurchased, with mPostState set, reports Success to the host's
 * listener. When isPND is true, the tap opens a TransparentActivity dialog whose button can open
 * mURL in a browser, and success is reported when a license refresh (run from onStart) finds the
 * product licensed. For one product id, four preview thumbnails are decoded in background tasks.
 */
package com.melvera.ORV.Subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.ModalProgressView;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Acts as the store's license callback, its purchase callback and the TransparentActivity click
 * listener at the same time.
 */
public class ProductDetailsFragment extends Fragment implements BaseStoreInstance.UpdateLicensesHandler, ReferenceCountable, StoreInstance.PurchaseAdapter
            , BaseUserInteractionManager.ORVActivityOnClick
{

    public static final String INTENT_EXTRA_PRODUCT_LIST = "com.melvera.ORV.InAppPurchasesFragment.ProductList";
    public static final String ADD_SUBSCRIPTION_SUBTITLE_SUFFIX = "_ADD";

    /**
     * Argument keys read in onCreateView; a key missing from a non-null arguments bundle leaves
     * the matching field null, replacing its "None" default.
     */
    public static final String SUBSCRIPTION_PRODUCT_PRODUCTID = "subscription.product.productId";
    public static final String SUBSCRIPTION_PRODUCT_PRICE = "subscription.product.price";
    public static final String SUBSCRIPTION_PRODUCT_TITEL = "subscription.product.title";
    public static final String SUBSCRIPTION_PRODUCT_DESCRIPTION = "subscription.product.description";
    public static final String SUBSCRIPTION_PRODUCT_AVAILABLE = "subscription.product.available";
    public static final String SUBSCRIPTION_PRODUCT_URL = "subscription.product.url";

    public static final int BUY_PRODUCT_REQUEST_CODE = 1;
    /**
     * Passed to TransparentActivity and matched again in onClick to recognise the store-redirect
     * dialog.
     */
    public static final int DIALOG_ID = 2095846;


    private final static String TAG = "ProductDetailsFragment";

    /**
     * Main-looper handler; store callbacks and progress changes are posted through it so they
     * touch views only on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private StoreInstance mStoreInstance;
    private String mProductTitle = "None";
    private String mProductId = "None";
    private String mDescription = "None";
    private String mPrice = "None";
    /**
     * Replaced by the SUBSCRIPTION_PRODUCT_URL argument whenever arguments exist; onClick opens
     * this value.
     */
    private String mURL = "http://shopping.na2.netsuite.com";
    private boolean mAvailable = false;
    
    /**
     * Holds only the most recently started thumbnail task; each new task replaces the reference.
     */
    private ImageProcessingTask mImageProcessingTask = null;
    /**
     * Saved in buyProduct so that postPurchase in onActivityResult targets the product that was
     * bought.
     */
    private String mLastClickedProductId;
    /**
     * Latest purchase result from onPurchased; while it is null, tryNotify does nothing.
     */
    private StoreInstance.PurchaseAdapter.ResultCode mResult;
    /**
     * Created in populate; showProgress posts visibility changes to it.
     */
    private ModalProgressView mProgressView;
    /**
     * Title resource of the warning dialog, set in populate.
     */
    private int mTitle;
    /**
     * False while prePurchase runs and true once postPurchase has started; onPurchaseResult uses
     * it to tell whether a Success ends the purchase or only its first step.
     */
    private boolean mPostState;
    private int mSize = -1;
    
    /**
     * Hosting activities must implement this; onAttach enforces it.
     */
    public interface ProductDetailsFragmentListener
    {
        public enum ResultCode
        {
            Success,
            UserCancelled,
            BillingError,
            LoginError,
            InternalError
        }
        public void onPurchaseResult(ProductDetailsFragmentListener.ResultCode result);
    }

    protected ProductDetailsFragmentListener mListener = null;

    
    /**
     * Decodes a drawable and crops it to a square thumbnail off the UI thread, then shows it and
     * hides its spinner.
     */
    class ImageProcessingTask extends AsyncTask<Integer, Void, Bitmap> {
        
        ImageView mImageView;
        ProgressBar mProgressBar;
        int mImageResourceId = 0;
        int mSize = 0;
        
        private boolean mIsRunning = false;

        /**
         * Must be called before execute(); it shows the spinner at once so it is visible while
         * decoding runs.
         */
        private void setParams(ImageView imageView, ProgressBar progressBar, int imageResourceId, int size) {
            mImageView = imageView;
            mProgressBar = progressBar;
            mImageResourceId = imageResourceId;
            mSize = size;
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        private boolean isRunning() {
            return mIsRunning;
        }


        @Override
        protected Bitmap doInBackground(Integer... params) {
            mIsRunning = true;
            Bitmap bitmap = null;
            
            try {
                // extractThumbnail crops the centre and scales to mSize x mSize. Any exception
                // leaves bitmap null, so onPostExecute clears the image and still hides the
                // spinner.
                bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(), mImageResourceId), mSize, mSize);
            }
            catch(Exception e) {
            }
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mIsRunning = false;
            try {
                if (mImageView != null) {
                    mImageView.setImageBitmap(bitmap);
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The store instance comes from the application object, so the host's Application must be
        // MainApplication.
        mStoreInstance = ((MainApplication) getActivity().getApplication()).getStoreInstance();

        View v = inflater.inflate(R.layout.fragment_product_details, container, false);

        // Null when the fragment was created without arguments; the field defaults then stay.
        Bundle f = getArguments();
        if (f != null)
        {
            mProductId = f.getString(SUBSCRIPTION_PRODUCT_PRODUCTID);
            mProductTitle = f.getString(SUBSCRIPTION_PRODUCT_TITEL);
            mDescription = f.getString(SUBSCRIPTION_PRODUCT_DESCRIPTION);
            mPrice = f.getString(SUBSCRIPTION_PRODUCT_PRICE);
            mAvailable = f.getBoolean(SUBSCRIPTION_PRODUCT_AVAILABLE, false);
            mURL = f.getString(SUBSCRIPTION_PRODUCT_URL);
        }


        TextView mTitleView = (TextView) v.findViewById(R.id.title);
        TextView mDescriptionView = (TextView) v.findViewById(R.id.description);
        Button mPriceView = (Button) v.findViewById(R.id.btnPrice);

        mTitleView.setText(mProductTitle);
        mDescriptionView.setText(mDescription);
        // INVISIBLE rather than GONE keeps the button's layout space when no price was given.
        mPriceView.setVisibility(mPrice != null ? View.VISIBLE : View.INVISIBLE);
        if (mPrice != null)
            mPriceView.setText(mPrice);

        mPriceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Non-PND: buy through the store. PND: show a redirect dialog instead of buying in
                // the app.
                if (!OdUtils.isPND(getActivity()))
                {
                    final String productId = mProductId;
                    // The product must be known to the store instance; otherwise the tap is only
                    // logged.
                    StoreProduct product = mStoreInstance.findProduct(productId);
                    if (product == null)
                        Logger.e(TAG, "Could not find product: " + productId + " when handling click.");
                    else
                        buyProduct(productId);
                }
                else
                {
                    Intent intent = new Intent(getActivity(), TransparentActivity.class);
                    Bundle bundle = new Bundle();

                    // Passes this fragment as the dialog's click listener, so TransparentActivity
                    // reports button presses to onClick together with DIALOG_ID.
                    bundle.putParcelable(TransparentActivity.EXTERNAL_CLICK_LISTENER, new ReferenceParcelable(ProductDetailsFragment.this));
                    bundle.putInt(TransparentActivity.DIALOG_ID, DIALOG_ID);
                    bundle.putInt(TransparentActivity.MESSAGE_RESOURCE_ID, R.string.ID_TITEL_REDIRECT_TO_MELVERA_STORE);
                    bundle.putInt(TransparentActivity.BAR_COLOR, R.color.theme_black);
                    bundle.putInt(TransparentActivity.CONFIG_BUTTON, 3068741);

                    intent.putExtras(bundle);
                    TransparentActivity.openActivity(intent, getActivity());
                    return;
                }
            }
        });

        // Preview images are shown only for the product whose id equals this string resource.
        if (getResources().getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES).equals(mProductId)) {
            
            final View imagesGroup = v.findViewById(R.id.group_images);
            if (imagesGroup != null) {
                
                imagesGroup.setVisibility(View.VISIBLE);
                final ImageView mImageView1 = (ImageView) v.findViewById(R.id.imageView1);
                final ProgressBar mProgressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
                
                final ImageView mImageView2 = (ImageView) v.findViewById(R.id.imageView2);
                final ProgressBar mProgressBar2 = (ProgressBar) v.findViewById(R.id.progressBar2);
                
                final ImageView mImageView3 = (ImageView) v.findViewById(R.id.imageView3);
                final ProgressBar mProgressBar3 = (ProgressBar) v.findViewById(R.id.progressBar3);
                
                final ImageView mImageView4 = (ImageView) v.findViewById(R.id.imageView4);
                final ProgressBar mProgressBar4 = (ProgressBar) v.findViewById(R.id.progressBar4);

                // Each thumbnail is decoded as a 200 x 200 pixel square.
                int size = 200;
                
                // Each present image view gets its own task and opens the full image when tapped;
                // a view missing from the layout is skipped.
                if (mImageView1 != null) {
                    mImageProcessingTask = new ImageProcessingTask();
                    mImageProcessingTask.setParams(mImageView1, mProgressBar1, R.drawable.img_digitalglobe_1, size);
                    mImageProcessingTask.execute();
                    mImageView1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openImagePreviewActivity(R.drawable.img_digitalglobe_1);
                        }
                    });
                }
                
                if (mImageView2 != null) {
                    mImageProcessingTask = new ImageProcessingTask();
                    mImageProcessingTask.setParams(mImageView2, mProgressBar2, R.drawable.img_digitalglobe_2, size);
                    mImageProcessingTask.execute();
                    mImageView2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openImagePreviewActivity(R.drawable.img_digitalglobe_2);
                        }
                    });
                }
                
                if (mImageView3 != null) {
                    mImageProcessingTask = new ImageProcessingTask();
                    mImageProcessingTask.setParams(mImageView3, mProgressBar3, R.drawable.img_digitalglobe_3, size);
                    mImageProcessingTask.execute();
                    mImageView3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openImagePreviewActivity(R.drawable.img_digitalglobe_3);
                        }
                    });
                }
                
                if (mImageView4 != null) {
                    mImageProcessingTask = new ImageProcessingTask();
                    mImageProcessingTask.setParams(mImageView4, mProgressBar4, R.drawable.img_digitalglobe_4, size);
                    mImageProcessingTask.execute();
                    mImageView4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openImagePreviewActivity(R.drawable.img_digitalglobe_4);
                        }
                    });
                }
            }
        }

        return v;
    }

    /**
     * The error code is ignored. Progress is always hidden; success is reported only in PND mode
     * and only if this product is now licensed, and it is posted so the listener runs on the main
     * thread.
     */
    @Override
    public void onLicensesUpdated (LicensingClientErrorCodes result)
    {

        showProgress(false);
        
        if (OdUtils.isPND(getActivity()) && isLicensed())
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    showProgress(false);
                    mListener.onPurchaseResult(ProductDetailsFragmentListener.ResultCode.Success);
                }
            });
        }
    }
   
    /**
     * Runs only while attached. It builds the progress view, shows it, schedules a hide after 7 *
     * 1000 = 7000 ms in case no license callback arrives, then asks the license server for an
     * update.
     */
    public void populate() {
        
        if (getActivity() != null) {
            
            mProgressView = new ModalProgressView(getActivity());
            mProgressView.setText(R.string.ID_PRODUCT_LIST_BUYING_TITLE);

            mTitle = R.string.ID_SETTINGS_ITEM_IN_APP_PURCHASES;
            // show progress
            showProgress(true);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    showProgress(false);
                }
            }, 7 * 1000);
            
            restorePurchases();

            if (getActivity() != null && getActivity() instanceof BaseActivity
                    && ((BaseActivity) getActivity()).isViewCyclerRunning()) {
            }
        }
    }
    
    /**
     * 1001 marks the store's purchase result. On RESULT_OK it switches to the post-purchase state
     * before calling postPurchase, so the next Success reaches the listener; data is null in the
     * emulated flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // show progress
                showProgress(true);
                mPostState = true;
                mStoreInstance.postPurchase(mLastClickedProductId, data, this);
            }
        }
        
    }
    
    /**
     * Success before postPurchase with the fake flow emulates the store result; any failure shows
     * a dialog; Success after postPurchase notifies the listener. Success before postPurchase
     * without the fake flow does nothing here and waits for onActivityResult.
     */
    private void onPurchaseResult(StoreInstance.PurchaseAdapter.ResultCode result) {
        
        // hide progress bar
        showProgress(false);

        // The fake flow has no store screen, so a successful prePurchase calls onActivityResult
        // directly, which in turn runs postPurchase.
        if (mStoreInstance.isFakePurchaseFlowUsed() && !isPostPurchaseState()
                && result == StoreInstance.PurchaseAdapter.ResultCode.Success) {
            // emulate data returned from market
            onActivityResult(1001, Activity.RESULT_OK, null);
        } else if (result != StoreInstance.PurchaseAdapter.ResultCode.Success) {
            // Needs the host to be a BaseORVActivity. Every other failure code goes to the warning
            // dialog, whose Yes restarts the app.
            if (result == StoreInstance.PurchaseAdapter.ResultCode.LoginError) {
                ((BaseORVActivity) getActivity()).getBarManager().showOkDialog(R.string.ID_PRODUCT_LOGIN_ERROR, 0);
            } else {
                showWarningDialog(getErrorMessage(result));
            }
        }
        else if (isPostPurchaseState()) {
            mListener.onPurchaseResult(ProductDetailsFragmentListener.ResultCode.Success);
        }
    }

    /**
     * Buying needs a logged-in engine; otherwise the login reminder opens and nothing else
     * happens.
     */
    private void buyProduct(final String productId) {
        
        if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
            mLastClickedProductId = productId;
            
            // show progress
            showProgress(true);
            mPostState = false;
            mStoreInstance.prePurchase(productId, getActivity(), this);
        } else {
            startORVLoginReminderActivity();
        }
    }
    
    private void restorePurchases() {

        mStoreInstance.updateLicensesFromLicenseServer(this);
    }

    /**
     * Checks the license of this fragment's product only.
     */
    private boolean isLicensed() {

        return mStoreInstance.isLicensed(new String[] {mProductId});
    }
    
    /**
     * onStart runs again each time the fragment is restarted, so the license refresh and its
     * progress view repeat each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        populate();
    }

    /**
     * Fails during attach, instead of at the first callback, if the host does not implement the
     * listener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            this.mListener = (ProductDetailsFragmentListener) activity;
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException(activity.toString() + " must implement ProductDetailsFragmenttListener");
        }
    }
    
    /**
     * Only the positive button acts (it terminates and restarts the app); No just closes the
     * dialog.
     */
    private void showWarningDialog(final int message) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // terminate and restart application
                    UIUtils.terminateAppAndRestart(getActivity());
                    break;
                }
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setMessage(message)
                .setPositiveButton(R.string.ID_COMMON_YES_BUTTON,
                        dialogClickListener)
                .setNegativeButton(R.string.ID_COMMON_NO_BUTTON,
                        dialogClickListener).show();

    }

    /**
     * Posted so it can be called from any thread; the change happens on the main thread.
     */
    private void showProgress(final boolean visible) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(visible);
            }
        });
    }
    
    /**
     * BillingError gets its own message; every other code gets the generic buying-error message.
     */
    private int getErrorMessage(StoreInstance.PurchaseAdapter.ResultCode code) {
        int messageId;

        switch (code) {
        case BillingError:
            messageId = R.string.ID_PRODUCT_BILLING_ERROR;
            break;
        default:
            messageId = R.string.ID_PRODUCT_BUYING_ERROR;
        }
        
        return messageId;
    }

    /**
     * The store may call back on another thread, so the result is stored and handled on the main
     * thread.
     */
    @Override
    public void onPurchased(final StoreInstance.PurchaseAdapter.ResultCode result)
    {
        mHandler.post(new java.lang.Runnable()
        {
            @Override
            public void run()
            {
                mResult = result;
                tryNotify();
            }
        });
    }

    @Override
    public void retain() {
        
    }
    
    @Override
    public void release() {
        
    }
    
    @Override
    public void logRefCount() {
        
    }
    
    /**
     * Handles the latest stored result; it is called after each onPurchased.
     */
    private void tryNotify()
    {
        if (mResult != null)
        {
            onPurchaseResult(mResult);
        }
    }
    
    public boolean isPostPurchaseState()
    {
        return mPostState;
    }
	
    /**
     * Opens the login reminder with the one-year-subscription sign-up message; buyProduct calls it
     * when the engine is not logged in.
     */
    public void startORVLoginReminderActivity()
    {
    	final String message = getString(R.string.ID_REMINDER_LOGIN_SIGNUP_ONE_YEAR_SUBSCRIPTION_TITLE);
    	ORVLoginReminderActivity.open(getActivity(), 32000, message, null);		
    }



	/**
	 * For the redirect dialog, button 5093614 opens mURL with ACTION_VIEW before closing. Every
	 * other button, and every other dialog id, only closes the transparent activity.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) {
	    
        switch (idDialogBar) {
        case DIALOG_ID:
            if (idButton == 5093614) {
                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mURL));
                startActivity(intent);
                TransparentActivity.closeActivity();
            } else {
                TransparentActivity.closeActivity();
            }
            break;

        default:
            TransparentActivity.closeActivity();
        }


	    
		
	}
	
	/**
	 * Opens the photo viewer on a full-size drawable and passes the current top-bar title as its
	 * back title. If any link in that chain is null, the title stays empty.
	 */
	public void openImagePreviewActivity(final int imageResourceId) {
	    
	    final Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
	    if (intent != null) {
	        
    	    intent.putExtra("KEY_IMAGE_RESURCE_ID", imageResourceId);
    	    String title = "";
    	    try {
    	        title = ((BaseORVActivity)getActivity()).getBarManager().getTopBar().getTitle();
    	    }catch(NullPointerException e) {
    	        Log.v( TAG, "openImagePreviewActivity", e);
    	    }
            intent.putExtra("photoviewer_back_title", title);
    	    FlowHandler.startActivityOnClick(getActivity(), intent);
	    }
	}
}
