/*
 * Runs an Android app's in-app store: it connects a native store controller, which reads a store
 * config XML and keeps a read-only and a writable licence database, with a licensing-server client
 * that handles registration, authentication, store config and licence downloads. After
 * construction, `initialise` must run before lookups work, because product queries return null or
 * false until the controller's `reinit` succeeds. Server calls use one-shot response handlers that
 * tear down their native adapter after the single callback. Registration tokens are kept in the
 * shared `RegistrationConfig`. A flag in default SharedPreferences asks the next `initialise` to
 * delete the writable database.
 */
package com.quanotra.SmartEco.InAppStore;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanotra.AppUtils.InAppStore.IStoreControllerListener;
import com.quanotra.AppUtils.InAppStore.LicenseBlob;
import com.quanotra.AppUtils.InAppStore.LicensingClient.ILicensingClientResponseHandler;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientInstance;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddUserResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAuthenticateResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetLicensesResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetStoreConfigResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerLicense;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreController;
import com.quanotra.AppUtils.InAppStore.StoreData;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Owns the store controller, the licensing client and a main-looper Handler; `close` releases all
 * three, so the instance must not be used afterwards.
 */
public class BaseStoreInstance implements Closeable
{
    /**
     * Receives the server's error code once a login, registration or add-user request completes;
     * `NetworkError` is passed when the request failed outright.
     */
    public interface AuthenticateHandler
    {
        public void onAuthenticated(LicensingClientErrorCodes responseCode);
    }

    public interface InitialiseHandler
    {
        public void onResult(final boolean success);
    }

    public interface UpdateLicensesHandler
    {
        public void onLicensesUpdated(LicensingClientErrorCodes errorCode);
    }

    public interface LicenceUpdateListener
    {
        public void onLicenceUpdate();
    }

    /**
     * Default for every licensing-server callback: it only releases the native adapter. Subclasses
     * override just the response they expect, and each override must call `destroy` itself, as the
     * ones below do.
     */
    public static class BaseLicensingClientResponseHandler implements ILicensingClientResponseHandler
    {

        ILicensingClientResponseHandler.NativeAdapter mNativeAdapter;

        protected BaseLicensingClientResponseHandler()
        {
        }

        /**
         * Creates the native adapter lazily on first request, so later calls in the same request
         * reuse one adapter until `destroy`.
         */
        @Override
        public NativeAdapter getNativeAdapter()
        {
            if (mNativeAdapter == null)
                mNativeAdapter = new ILicensingClientResponseHandler.NativeAdapter(this);
            return mNativeAdapter;
        }

        /**
         * Nothing happens if the adapter was never created. After this call the handler should not
         * be reused for another request.
         */
        protected void destroy()
        {
            if (mNativeAdapter != null)
                mNativeAdapter.destroy();
        }

        @Override
        public void onLicensingServerAddUserResponse(
            LicensingServerAddUserResponse licensingServerAddUserResponse)
        {
            destroy();
        }

        @Override
        public void onLicensingServerAuthenticateResponse(
            LicensingServerAuthenticateResponse licensingServerAuthenticateResponse)
        {
            destroy();
        }

        @Override
        public void onLicensingServerGetStoreConfigResponse(
            LicensingServerGetStoreConfigResponse licensingServerGetStoreConfigResponse)
        {
            destroy();
        }

        @Override
        public void onLicensingServerGetLicensesResponse(
            LicensingServerGetLicensesResponse licensingServerGetLicensesResponse)
        {
            destroy();
        }

        @Override
        public void onLicensingServerAddPurchaseResponse(
            LicensingServerAddPurchaseResponse licensingServerAddPurchaseResponse)
        {
            destroy();
        }

        @Override
        public void onLicensingServerError()
        {
            destroy();
        }
    }

    /**
     * Handles an authenticate response for a known user name. It saves the name together with the
     * returned tokens.
     */
    private class LicensingClientAuthenticateHandler extends BaseLicensingClientResponseHandler
    {
        final String mUserName;
        final AuthenticateHandler mAuthenticateHandler;

        public LicensingClientAuthenticateHandler(final String userName,
                                                  final AuthenticateHandler authenticateHandler)
        {
            mUserName = userName;
            mAuthenticateHandler = authenticateHandler;
        }

        @Override
        public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse licensingServerAuthenticateResponse)
        {
            // Tokens are saved before the caller is told, so `isRegistered` already returns true
            // inside `onAuthenticated` on success.
            if (licensingServerAuthenticateResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                storeAuthenticateData(mUserName, licensingServerAuthenticateResponse.getDeviceToken(), licensingServerAuthenticateResponse.getUserToken());
            mAuthenticateHandler.onAuthenticated(licensingServerAuthenticateResponse.getErrorCode());
            destroy();
        }

        /**
         * A transport failure carries no response object, so the caller always gets `NetworkError`
         * here.
         */
        @Override
        public void onLicensingServerError()
        {
            mAuthenticateHandler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
            destroy();
        }
    }

    /**
     * Differs from the handler above in taking the user name from the response's user id rather
     * than from the caller. It is used where no user name is supplied, as in `registerUserPnd`.
     */
    private class LicensingClientAuthenticateHandlerEx extends BaseLicensingClientResponseHandler
    {
        final AuthenticateHandler mAuthenticateHandler;

        public LicensingClientAuthenticateHandlerEx(final AuthenticateHandler authenticateHandler)
        {
            mAuthenticateHandler = authenticateHandler;
        }

        @Override
        public void onLicensingServerAuthenticateResponse(LicensingServerAuthenticateResponse licensingServerAuthenticateResponse)
        {
            if (licensingServerAuthenticateResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                storeAuthenticateData(licensingServerAuthenticateResponse.getUserId(), licensingServerAuthenticateResponse.getDeviceToken(), licensingServerAuthenticateResponse.getUserToken());
            Log.d(TAG, "onLicensingServerAuthenticateResponse: UserId: " + licensingServerAuthenticateResponse.getUserId() + ".");
            mAuthenticateHandler.onAuthenticated(licensingServerAuthenticateResponse.getErrorCode());
            destroy();
        }

        @Override
        public void onLicensingServerError()
        {
            mAuthenticateHandler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
            destroy();
        }
    }

    /**
     * Same save-then-notify sequence as the authenticate handler, but it reacts to the add-user
     * response, so a successful sign-up also registers the device.
     */
    private class LicensingClientAddUserHandler extends BaseLicensingClientResponseHandler
    {
        final String mUserName;
        final AuthenticateHandler mAuthenticateHandler;

        public LicensingClientAddUserHandler(final String userName,
                                             final AuthenticateHandler authenticateHandler)
        {
            mUserName = userName;
            mAuthenticateHandler = authenticateHandler;
        }

        @Override
        public void onLicensingServerAddUserResponse(LicensingServerAddUserResponse licensingServerAddUserResponse)
        {
            if (licensingServerAddUserResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                storeAuthenticateData(mUserName, licensingServerAddUserResponse.getDeviceToken(), licensingServerAddUserResponse.getUserToken());
            mAuthenticateHandler.onAuthenticated(licensingServerAddUserResponse.getErrorCode());
            destroy();
        }

        @Override
        public void onLicensingServerError()
        {
            mAuthenticateHandler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
            destroy();
        }
    }

    private final static String TAG = BaseStoreInstance.class.getSimpleName();

    /**
     * Passed to the `StoreController` constructor as its base product id, alongside the device id.
     */
    private static final String BASE_PRODUCT_ID = "android.app";
    /**
     * Preference key for a boolean that, when true, makes the next `initialise` delete the
     * writable database before `reinit`.
     */
    private static final String PREFERENCES_KEY_CLEAR_DATABASE = "com.quanotra.SmartEco.InAppStore.StoreInstance.removeDatabase";

    private static final String PATH_RESOURCES = "resources/";

    /**
     * The writable database lives in the app's own files folder. The read-only database and the
     * config XML live in the engine files folder.
     */
    private static final String FILE_DATABASE_RW = "StoreInfoRW.db";
    private static final String FILE_DATABASE_RO = "StoreInfoRO.db";
    private static final String FILE_STORE_CONFIG = "StoreConfig.xml";

    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms between background licence rescans.
     */
    private static final long LICENSING_CHECK_PERIOD = 1 * 60 * 60 * 1000; // 1 hour

    private static final String DEVICE_CLASS = "Android";

    /**
     * Protected so subclasses can send their own requests through the same client, which already
     * has server URL, device id and device token set.
     */
    protected final LicensingClientInstance mLicensingClientInstance;

    private final StoreController mStoreController;
    private final Application mApplication;
    private final RegistrationConfig mRegistrationConfig;
    private final String mCMApiKey;
    private final String mDeviceId;
    private final String mStoreConfigFile;
    private final String mDatabaseFile;

    private final String mLicensingServerPackageName;

    /**
     * Listeners are notified on the main thread after `initialise` and after any server licence
     * that was added. A HashSet ignores duplicate registration of the same listener.
     */
    private final Set<LicenceUpdateListener> mLicenceUpdateListeners = new HashSet<>();

    protected final Handler mHandler;
    private final String mApplicationVersion;
    /**
     * Written only in `onPostExecute` on the main thread, and read by `findProduct` and
     * `enumerateProducts`.
     */
    private boolean mInitialised;

    private StoreData mStoreData;
    /**
     * Self-rescheduling task: the rescan runs off the main thread, and the next run is posted only
     * when the current one has finished, so runs never overlap. It is first scheduled from
     * `initialise`, and `close` removes it from the Handler queue.
     */
    private Runnable mLicenseRescanTask = new Runnable()
    {
        @Override
        public void run()
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(final Void... params)
                {
                    mStoreController.rescanLicenses();
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result)
                {
                    mHandler.postDelayed(mLicenseRescanTask, LICENSING_CHECK_PERIOD);
                }
            }.execute();
        }
    };
    /**
     * Callback from the native controller, attached only after a successful `reinit`.
     */
    private final IStoreControllerListener mStoreControllerListener = new IStoreControllerListener()
    {
        NativeAdapter mNativeAdapter;

        @Override
        public NativeAdapter getNativeAdapter()
        {
            if (mNativeAdapter == null)
                mNativeAdapter = new NativeAdapter(this);
            return mNativeAdapter;
        }

        @Override
        public void onNewStoreAction()
        {
            Logger.w(TAG, "onNewStoreAction()");
            // Drains the controller's action queue until `getNextStoreAction` returns null, so
            // several queued actions are handled in one callback.
            StoreController.StoreAction storeAction = mStoreController.getNextStoreAction();
            for (; storeAction != null; storeAction = mStoreController.getNextStoreAction())
            {
                if (storeAction.mActionType == StoreController.StoreActionType.satProduct)
                {
                    Logger.w(TAG, "StoreActionType.satProduct");
                    final StoreProduct product = storeAction.mActionData.mProductActionData.mProduct;
                    // The product whose id equals the licensing package name is never installed or
                    // rescanned by this loop; only other products are.
                    if (!product.getProductID().equals(mLicensingServerPackageName))
                    {
                        Logger.i(TAG, "onNewStoreAction - " + product.getProductID() + " - "
                            + storeAction.mActionData.mProductActionData.mAction);
                        switch (storeAction.mActionData.mProductActionData.mAction)
                        {
                            case paInstall:
                                onInstall(product);
                                break;
                            case paLicense:
                                onLicense(product);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else if (storeAction.mActionType == StoreController.StoreActionType.satDataFile)
                {
                }
            }
        }
    };

    /**
     * Only sets up configuration here; nothing is read from disk until `initialise` calls
     * `reinit`.
     */
    public BaseStoreInstance(final Application application, final String packageName,
                             final String cmApiKey,
                             final RegistrationConfig registrationConfig)
    {
        mApplication = application;
        // Execute necessary operations on main thread
        mHandler = new Handler(mApplication.getMainLooper());
        mRegistrationConfig = registrationConfig;

        final String licensingServerURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LicensingServer);
        Logger.v(TAG, "Using licensing server: '" + licensingServerURL + "'");

        mLicensingClientInstance = LicensingClientInstance.createInstance();
        mLicensingClientInstance.setServerURL(licensingServerURL);

        mDeviceId = EngineServiceParameters.getInstance().getDeviceID();
        mCMApiKey = cmApiKey;
        mLicensingClientInstance.setDeviceId(mDeviceId);

        mLicensingServerPackageName = packageName;

        // Stays null if the package lookup fails, and that null is then sent as the app version in
        // add-user, authenticate and store-config requests.
        String versionName = null;
        try
        {
            final PackageInfo packageInfo =
                application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.w(TAG, "Failed to get application version");
        }
        mApplicationVersion = versionName;

        // Restores a device token saved by an earlier session, so authenticated requests work
        // before any new login. An empty token leaves the client without one.
        final String deviceToken = mRegistrationConfig.getDeviceToken();
        if (!deviceToken.isEmpty())
        {
            mLicensingClientInstance.setDeviceToken(deviceToken);
        }

        mStoreController = new StoreController(BASE_PRODUCT_ID, mDeviceId);

        // A trailing slash is appended when missing so the joins below form valid paths. For
        // example, an engine folder "/data/eng" yields "/data/eng/resources/StoreConfig.xml".
        String enginePrivateFilesFolder = EngineServiceParameters.getInstance().getEngineFilesPath();
        if (!enginePrivateFilesFolder.endsWith("/"))
            enginePrivateFilesFolder += "/";

        String androidPrivateFilesFolder = mApplication.getFilesDir().getAbsolutePath();
        if (!androidPrivateFilesFolder.endsWith("/"))
            androidPrivateFilesFolder += "/";

        mStoreConfigFile = enginePrivateFilesFolder + PATH_RESOURCES + FILE_STORE_CONFIG;
        mDatabaseFile = androidPrivateFilesFolder + FILE_DATABASE_RW;

        mStoreController.setXMLFileName(mStoreConfigFile);
        mStoreController.setBasePackageDir(enginePrivateFilesFolder);
        mStoreController.setWritablePackageDir(enginePrivateFilesFolder);
        // Base and writable package folders are the same engine folder; only the writable database
        // sits elsewhere.
        mStoreController.setReadOnlyDatabase(enginePrivateFilesFolder + FILE_DATABASE_RO);
        mStoreController.setWritableDatabase(mDatabaseFile);
    }

    public void registerLicenceUpdateListener(final LicenceUpdateListener licenceUpdateListener)
    {
        mLicenceUpdateListeners.add(licenceUpdateListener);
    }

    public void unregisterLicenceUpdateListener(final LicenceUpdateListener licenceUpdateListener)
    {
        mLicenceUpdateListeners.remove(licenceUpdateListener);
    }

    /**
     * Runs the runnable later on the main thread, even when called from the main thread.
     */
    protected void executeOperation(final Runnable runnable)
    {
        mHandler.post(runnable);
    }

    public boolean isInitialised()
    {
        return mInitialised;
    }

    /**
     * Posts to the main thread first, so the AsyncTask is started from the main looper and its
     * `onPostExecute` runs there. The database delete and `reinit` run in the background.
     */
    public void initialise(final InitialiseHandler initialiseHandler)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(final Void... voids)
                    {
                        final SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(mApplication);
                        final boolean removeDatabase =
                            sharedPreferences.getBoolean(PREFERENCES_KEY_CLEAR_DATABASE, false);
                        // The flag is set by `flagClearAuthenticationData` when a different login
                        // replaces an existing registration, so licences in the old writable
                        // database are dropped before reloading.
                        if (removeDatabase)
                        {
                            forcedClearAuthenticationData();
                        }
                        // Its boolean result drives the whole post-step; false leaves the store
                        // uninitialised, and `findProduct` then keeps returning null.
                        return mStoreController.reinit();
                    }

                    @Override
                    protected void onPostExecute(final Boolean success)
                    {
                        // Registered users still get a licence fetch and the hourly rescan even
                        // when `reinit` failed. Listeners and the handler are also told in both
                        // cases.
                        mInitialised = success;
                        if (mInitialised)
                        {
                            mStoreController.setStoreActionListener(mStoreControllerListener);
                            mStoreData = mStoreController.getStoreData();
                        }
                        // Fetches licences with a null handler, so nothing is reported back;
                        // listeners hear of it only if a licence is added.
                        if (isRegistered())
                        {
                            updateLicensesFromLicenseServer(null);

                            mHandler.postDelayed(mLicenseRescanTask, LICENSING_CHECK_PERIOD);
                        }
                        for (final LicenceUpdateListener listener : mLicenceUpdateListeners)
                        {
                            listener.onLicenceUpdate();
                        }
                        // The caller is told before the store-config request is sent, so it does
                        // not wait on that network call.
                        initialiseHandler.onResult(success);

                        // Runs after every initialise, successful or not.
                        updateStoreConfigFromServer();
                    }
                }.execute();
            }
        });
    }

    /**
     * Downloads the store config for the device's language, app id, version and device class, and
     * overwrites the XML file the controller was pointed at in the constructor. A failed request
     * or write leaves the existing file in place.
     */
    private void updateStoreConfigFromServer()
    {
        final String language = Locale.getDefault().getLanguage();

        mLicensingClientInstance.sendGetStoreConfigRequest(language, mLicensingServerPackageName,
            mApplicationVersion, DEVICE_CLASS, "", new BaseLicensingClientResponseHandler()
        {

            @Override
            public void onLicensingServerGetStoreConfigResponse(LicensingServerGetStoreConfigResponse licensingServerGetStoreConfigResponse)
            {
                if (licensingServerGetStoreConfigResponse.getErrorCode() == LicensingClientErrorCodes.Success)
                {
                    final String storeConfig = licensingServerGetStoreConfigResponse.getStoreConfig();
                    // A null or empty config is ignored, so a blank server reply never empties the
                    // file.
                    if ((storeConfig != null) && !storeConfig.isEmpty())
                    {
                        PrintWriter printWriter = null;
                        try
                        {
                            // PrintWriter truncates the file on open, then the whole config is
                            // written, flushed and closed in `finally`.
                            printWriter = new PrintWriter(mStoreConfigFile);
                            printWriter.write(licensingServerGetStoreConfigResponse.getStoreConfig());
                            printWriter.flush();
                        }
                        catch (final IOException e)
                        {
                            Logger.w(TAG, "Failed to write " + FILE_STORE_CONFIG, e);
                        }
                        finally
                        {
                            if (printWriter != null)
                            {
                                printWriter.close();
                            }
                        }
                    }
                }
                else
                {
                    Logger.w(TAG, "Failed to retrieve " + FILE_STORE_CONFIG + " from server");
                }
                destroy();
            }

            @Override
            public void onLicensingServerError()
            {
                Logger.w(TAG, "Failed to retrieve " + FILE_STORE_CONFIG + " from server");
                destroy();
            }
        });
    }

    /**
     * Clears pending Handler work first, including the scheduled rescan and any unstarted
     * `initialise` post, before releasing the native objects those tasks would use.
     */
    @Override
    public void close()
    {
        mHandler.removeCallbacksAndMessages(null);
        mStoreController.release();
        mLicensingClientInstance.cancelAllRequests();
        mLicensingClientInstance.release();
        mStoreControllerListener.getNativeAdapter().destroy();
    }

    public void refresh()
    {
        mStoreController.rescanLicenses();
    }

    /**
     * Registered means a non-empty id and device token and a non-null user token; an empty user
     * token still counts. The three reads are taken together under the config lock, so they come
     * from one consistent state.
     */
    public boolean isRegistered()
    {
        final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(mApplication);
        final String magellanID;
        final String deviceToken;
        final String userToken;
        synchronized (mRegistrationConfig)
        {
            magellanID = mRegistrationConfig.getMagellanID();
            deviceToken = mRegistrationConfig.getDeviceToken();
            userToken = mRegistrationConfig.getUserToken();
        }
        return !magellanID.isEmpty() && !deviceToken.isEmpty() && userToken != null;
    }

    public void clearRegistration()
    {
        synchronized (mRegistrationConfig)
        {
            mRegistrationConfig.clearRegistrationDetails();
        }
    }

    public String getMagellanId()
    {
        return mRegistrationConfig.getMagellanID();
    }

    protected String getDeviceToken()
    {
        return mRegistrationConfig.getDeviceToken();
    }

    public String getUserToken()
    {
        return mRegistrationConfig.getUserToken();
    }

    /**
     * Called from the response handlers on success. Replacing an existing registration marks the
     * writable database for deletion on the next `initialise`, then stores the new details and
     * gives the client the new device token if it is non-empty.
     */
    private void storeAuthenticateData(final String userName, final String deviceToken,
                                       final String userToken)
    {
        if (isRegistered())
        {
            flagClearAuthenticationData();
        }
        mRegistrationConfig.setRegistrationDetails(userName, deviceToken, userToken);
        if (!deviceToken.isEmpty())
        {
            mLicensingClientInstance.setDeviceToken(deviceToken);
        }
    }

    /**
     * `commit` writes the flag synchronously, so it is on disk before this returns.
     */
    public void flagClearAuthenticationData()
    {
        final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(mApplication);
        sharedPreferences.edit().putBoolean(PREFERENCES_KEY_CLEAR_DATABASE, true).commit();
    }

    /**
     * The flag is reset only when the delete succeeds. If the file is missing or the delete fails,
     * the flag stays set and the next `initialise` tries again.
     */
    public void forcedClearAuthenticationData()
    {
        boolean rez = new File(mDatabaseFile).delete();
        if (rez)
        {
            final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mApplication);
            sharedPreferences.edit().putBoolean(PREFERENCES_KEY_CLEAR_DATABASE, false).commit();
        }
    }

    /**
     * Sends the app's own package name, version and API key. On success the handler saves
     * `userName` with the returned tokens.
     */
    public void addUser(String userName, String password, String firstName, String lastName, String countryCode, String languageCode,
                        AuthenticateHandler authenticateHandler)
    {
        mLicensingClientInstance.sendAddUserRequest(userName, password, firstName, lastName, countryCode, languageCode,
            mLicensingServerPackageName, mApplicationVersion, mCMApiKey, new LicensingClientAddUserHandler(userName,
                authenticateHandler));
    }

    /**
     * Unlike `addUser`, this sends the caller's `cmApiKey` and device model details instead of the
     * stored package name and version.
     */
    public void addUserPND(String userName, String password,
                           String firstName, String lastName, String countryCode, String languageCode, String modelNumber, String modelName, String cmApiKey, long firstFix,
                           AuthenticateHandler authenticateHandler)
    {
        mLicensingClientInstance.sendAddUserPNDRequest(userName, password, firstName, lastName, countryCode, languageCode, modelNumber, modelName, cmApiKey, firstFix,
            new LicensingClientAddUserHandler(userName, authenticateHandler));
    }

    /**
     * Registers using an existing user token; the user id saved on success comes from the server
     * response.
     */
    public void registerUserPnd(String userToken, String modelNumber,
                                String modelName, String cmApiKey, long firstFix,
                                AuthenticateHandler authenticateHandler)
    {
        String productId = mLicensingServerPackageName;
        mLicensingClientInstance.sendRegisterPNDRequest(userToken, productId, modelNumber, modelName, cmApiKey, firstFix,
            new LicensingClientAuthenticateHandlerEx(authenticateHandler));
    }

    /**
     * On success the tokens are saved before `authenticateHandler` runs; on a transport error it
     * receives `NetworkError`.
     */
    public void authenticateUser(final String userName, final String password,
                                 final AuthenticateHandler authenticateHandler)
    {
        mLicensingClientInstance
            .sendAuthenticateRequest(userName, password, mLicensingServerPackageName,
                mApplicationVersion, mCMApiKey,
                new LicensingClientAuthenticateHandler(userName, authenticateHandler));
    }

    public void authenticatePNDUser(final String userName, final String password,
                                    final String modelNumber,
                                    final String modelName, final String cmApiKey, long firstFix,
                                    final AuthenticateHandler authenticateHandler)
    {
        mLicensingClientInstance
            .sendAuthenticatePNDRequest(userName, password, modelNumber, modelName, cmApiKey, firstFix,
                new LicensingClientAuthenticateHandler(userName, authenticateHandler));
    }

    /**
     * Returns null before a successful `initialise`, which makes the licence checks below treat
     * every product as missing.
     */
    public StoreProduct findProduct(final String productId)
    {
        return mInitialised ? mStoreData.findProduct(productId) : null;
    }

    /**
     * Returns the latest expiry among the products found, or Long.MAX_VALUE as soon as a licensed
     * product has expiry 0. For example, expiries 500 and 900 give 900; an empty array or no found
     * product gives 0.
     */
    public long getLastExpiry(String[] IDs)
    {
        long expiryTime = 0;
        // Loop through all IDs
        for (String it : IDs)
        {
            // Try to get store product
            final StoreProduct product = findProduct(it);
            if (product == null)
            {
                Logger.e(TAG, "Could not find product: " + it + ". Configuration error.");
            }
            else
            {
                // Check if expiry is zero and product state is LICENSED
                if (product.getProdInfoBasic().getExpiryTime() == 0 && product.getLicenseState().equals(StoreProduct.LicenseState.lsLicensed))
                {
                    // Return maximum value of long
                    expiryTime = Long.MAX_VALUE;
                    break;
                }
                // Check if current expiry is more than previous
                if (product.getProdInfoBasic().getExpiryTime() > expiryTime)
                    expiryTime = product.getProdInfoBasic().getExpiryTime();
            }
        }
        return expiryTime;
    }

    /**
     * Looks up a string-array resource of product ids and delegates to the array overload.
     */
    public boolean isLicensed(int productListResourceID)
    {
        return isLicensed(mApplication.getResources().getStringArray(productListResourceID));
    }

    /**
     * True once any one listed product is licensed. Missing products are logged and skipped, so an
     * uninitialised store returns false.
     */
    public boolean isLicensed(final String[] productIDs)
    {
        for (final String productID : productIDs)
        {
            final StoreProduct product = findProduct(productID);
            if (product == null)
            {
                // A missing product means the store configuration does not define it.
                Logger.e(TAG, "Could not find product: " + productID + ". Configuration error.");
                continue;
            }
            if (product.getLicenseState().equals(StoreProduct.LicenseState.lsLicensed))
            {
                return true;
            }
        }
        return false;
    }

    public List<StoreProduct> enumerateProducts()
    {
        return mInitialised ? mStoreData.enumerateProducts() : null;
    }

    /**
     * Only a downloaded product changes state; it is set to installing and then straight to
     * installed.
     */
    private void onInstall(final StoreProduct product)
    {
        // Set installing to set to installed
        if (product.getInstallationState() == StoreProduct.InstallationState.isDownloaded)
        {
            product.setInstallationState(StoreProduct.InstallationState.isInstalling);
            product.setInstallationState(StoreProduct.InstallationState.isInstalled);
        }
    }

    /**
     * Any licence action triggers a full rescan; the product argument is not used.
     */
    private void onLicense(final StoreProduct product)
    {
        refresh();
    }

    /**
     * Fetches every licence for the registered device and stores each one in the writable
     * database. `handler` may be null, and when given it receives the server error code or
     * `NetworkError`.
     */
    public void updateLicensesFromLicenseServer(final UpdateLicensesHandler handler)
    {
        mLicensingClientInstance
            .sendGetLicensesRequest(new BaseLicensingClientResponseHandler()
            {
                @Override
                public void onLicensingServerGetLicensesResponse(
                    LicensingServerGetLicensesResponse licensingServerGetLicensesResponse)
                {
                    if (licensingServerGetLicensesResponse.getErrorCode()
                        == LicensingClientErrorCodes.Success)
                    {
                        // Set only when at least one licence was added, which avoids a rescan and
                        // listener calls when nothing changed.
                        boolean licenseRescanRequired = false;
                        for (LicensingServerLicense license : licensingServerGetLicensesResponse.getLicenses())
                        {
                            try
                            {
                                // Licence ids are looked up as product ids, so a licence for a
                                // product not in the loaded config is skipped.
                                final String id = license.getLicenseID();
                                final StoreProduct product = findProduct(id);
                                if (product == null)
                                {
                                    // A missing product means the store configuration does not define it.
                                    Logger.w(TAG, "Store product not found - " + id);
                                    continue;
                                }

                                Logger.d(TAG, product.getProductID() + " received license");
                                final ProdInfoBasic prodInfoBasic = product.getProdInfoBasic();

                                final LicenseBlob licenseBlob = license.getLicenseBlob();
                                try
                                {

                                    // The database key is the product id prefixed with "PROD:".
                                    // The blob is released in `finally` whether or not adding it
                                    // succeeded.
                                    final boolean result = mStoreData
                                        .addLicense("PROD:" + product.getProductID(), licenseBlob);
                                    if (!result)
                                    {
                                        Logger.e(TAG, "Unable to add license for product: " + product.getProductID());
                                    }
                                    else
                                    {
                                        licenseRescanRequired = true;
                                    }
                                }
                                finally
                                {
                                    licenseBlob.release();
                                }

                                // Intervals of 0 or 1 leave the expiry alone. The stored expiry
                                // only moves later: with a stored 5,000,000 ms, a licence of 4,000
                                // s (4,000,000 ms) is ignored.
                                if (prodInfoBasic.getSubscriptionInterval() > 1)
                                {
                                    // If product is a subscription, update expiry time
                                    long licenseTime = license.getExpiryTime() * 1000; // Convert from seconds to milliseconds
                                    if (licenseTime > prodInfoBasic.getExpiryTime())
                                    {
                                        prodInfoBasic.setExpiryTime(licenseTime);
                                    }
                                }

                                // Move the product's installation state on to purchased and subscribed.
                                switch (product.getInstallationState())
                                {
                                    // These three states fall through: each is first set to
                                    // purchased and then, by the next case, to subscribed.
                                    case isUnpurchased:
                                    case isPurchasing:
                                    case isExpired:
                                        product.setInstallationState(
                                            StoreProduct.InstallationState.isPurchased);
                                    // An extending product goes straight to subscribed. Other
                                    // states, including installed ones, are left unchanged.
                                    case isExtending:
                                        product.setInstallationState(
                                            StoreProduct.InstallationState.isSubscribed);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            finally
                            {
                                // Each licence object is released even when its product is
                                // missing, since the `continue` above still runs this `finally`.
                                license.release();
                            }
                        }

                        // One rescan covers all licences added in this response, and listeners
                        // then see the updated state.
                        if (licenseRescanRequired)
                        {
                            mStoreController.rescanLicenses();

                            for (final LicenceUpdateListener listener : mLicenceUpdateListeners)
                            {
                                listener.onLicenceUpdate();
                            }
                        }
                    }
                    // The handler is told on both success and server error, after any rescan has
                    // finished.
                    if (handler != null)
                        handler.onLicensesUpdated(licensingServerGetLicensesResponse.getErrorCode());
                    destroy();
                }

                // A transport failure is reported as `NetworkError` to a non-null handler; the
                // stored licences are left unchanged.
                @Override
                public void onLicensingServerError()
                {
                    Logger.w(TAG, "Failed to get licenses from licensing server");
                    if (handler != null)
                        handler.onLicensesUpdated(LicensingClientErrorCodes.NetworkError);
                    destroy();
                }
            });
    }
}
