package com.quanotra.EML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.DynamicGuidance;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.ShadowRouteDirector;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.Outdoor.ShadowTrackDataProvider;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Outdoor.ShadowLiveDb;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libEML, not in this repository) where the app cannot go on
 * with a native default: the factory hands back an Engine that reports ERROR_NONE, and the
 * getters the start-up and the screens call hand back their engine objects, one each. Those
 * objects are the engine's Java faces; their own native members keep Robolectric's defaults.
 * No map, routing, search or storage behind any of it.
 */
@Implements(Engine.class)
public class ShadowEngine {
    private final Map<Class<?>, Object> mObjects = new HashMap<Class<?>, Object>();

    /** The engine's Java face for type, made as the native side makes it (from a native id). */
    public static <T> T face(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T object(Class<T> type) {
        Object object = mObjects.get(type);
        if (object == null) {
            object = face(type);
            mObjects.put(type, object);
        }
        return type.cast(object);
    }

    @Implementation
    protected static Engine createNativeJupiterEngine(String basePath, String unitID, String sdCardID,
            String fakeID, String debugFlagsString, ITaskExecutor.NativeAdapter taskExecutor,
            IAppLocaliser.NativeAdapter appLocaliser, String grammarPath, String rasterMapPath,
            POITypeMapping poiTypeMapping, float displayDensity) {
        sFolder = new File(basePath);
        sSignIn = new File(basePath, "signed-in");
        UserStore.open(basePath);
        sPasswords = new File(basePath, "passwords");
        return face(Engine.class);
    }

    @Implementation
    protected Engine.Error getError() {
        return Engine.Error.ERROR_NONE;
    }

    @Implementation
    protected GoProClient getGoProHero3Client(String host, String password) {
        return ShadowGoProClient.client(host);
    }

    @Implementation
    protected GoProClient getGoProHero4Client(String host) {
        return ShadowGoProClient.client(host);
    }

    @Implementation
    protected ActiveGuidanceManager getActiveGuidanceManager() {
        return object(ActiveGuidanceManager.class);
    }

    @Implementation
    protected LocationProvider getLocationProvider() {
        return object(LocationProvider.class);
    }

    @Implementation
    protected LocationResolver getLocationResolver() {
        return object(LocationResolver.class);
    }

    @Implementation
    protected LocationDataReceiver getLocationDataReceiver() {
        return object(LocationDataReceiver.class);
    }

    @Implementation
    protected GuidanceVoiceManager getGuidanceVoiceManager() {
        return object(GuidanceVoiceManager.class);
    }

    @Implementation
    protected DynamicGuidance getDynamicGuidance() {
        return object(DynamicGuidance.class);
    }

    @Implementation
    protected NetworkAdministrator getNetworkAdministrator() {
        return object(NetworkAdministrator.class);
    }

    @Implementation
    protected OnlineRasterMapsManager getOnlineRasterMapsManager() {
        return object(OnlineRasterMapsManager.class);
    }

    @Implementation
    protected CacheLoggingManager getCacheLoggingManager() {
        return object(CacheLoggingManager.class);
    }

    @Implementation
    protected SafetyAlertsManager getSafetyAlertsManager() {
        return object(SafetyAlertsManager.class);
    }

    @Implementation
    protected TrailDbSynchronization getTrailDbSynchronization() {
        return object(TrailDbSynchronization.class);
    }

    @Implementation
    protected TripComputerManager getTripComputerManager() {
        return object(TripComputerManager.class);
    }

    /**
     * Track recording: the engine keeps whether it records and whether that is paused, as it was
     * told; while it records and is not paused, each fix the app hands it is a point of the active
     * track (ShadowLocationDataReceiver, Outdoor.ShadowTrackDataProvider).
     */
    private static boolean mTrackRecording;
    private static boolean mTrackPaused;

    /** Whether a fix the app hands the engine now is a point of the active track. */
    static boolean recordsPoints() {
        return mTrackRecording && !mTrackPaused;
    }

    @Implementation
    protected boolean IsTrackRecordingOn() {
        return mTrackRecording;
    }

    @Implementation
    protected boolean IsTrackPauseOn() {
        return mTrackRecording && mTrackPaused;
    }

    @Implementation
    protected boolean StartTrackRecording() {
        mTrackPaused = false;
        ShadowTrackDataProvider.recording(true);
        return mTrackRecording = true;
    }

    @Implementation
    protected boolean StopTrackRecording() {
        ShadowTrackDataProvider.recording(false);
        mTrackRecording = false;
        return true;
    }

    @Implementation
    protected void PauseTrackRecording() {
        ShadowTrackDataProvider.recording(false);
        mTrackPaused = true;
    }

    @Implementation
    protected void ResumeTrackRecording() {
        ShadowTrackDataProvider.recording(mTrackRecording);
        mTrackPaused = false;
    }

    /** Distance units: the engine keeps the units it was told. */
    private Engine.Units mUnits;

    @Implementation
    protected void setUnits(Engine.Units units) {
        mUnits = units;
    }

    @Implementation
    protected Engine.Units getUnits() {
        return mUnits;
    }

    /**
     * Sign-in (the engine's account service): an address signs in with the password it first
     * signed in with (the one it signed up with), any other is refused; the user stays signed in
     * until logoutUser, across restarts too (the sign-in and the passwords are kept in files in the
     * engine's folder). The user's id and token are that address.
     */
    private static File sSignIn;
    /** The engine's folder, where it keeps what it keeps (the saved maps: ShadowNamedCacheManager). */
    static File sFolder;
    private static File sPasswords;
    private String mUser;

    /** The addresses' passwords, as kept in the engine's folder (none where it has no folder). */
    private static Properties passwords() {
        Properties passwords = new Properties();
        try {
            if (sPasswords != null && sPasswords.exists()) {
                try (InputStream in = new FileInputStream(sPasswords)) {
                    passwords.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return passwords;
    }

    private static void keep(Properties passwords) {
        try {
            if (sPasswords != null) {
                try (OutputStream out = new FileOutputStream(sPasswords)) {
                    passwords.store(out, null);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected String LoginUser(String username, String password) {
        Properties passwords = passwords();
        if (passwords.getProperty(username, password).equals(password)) {
            passwords.setProperty(username, password);
            keep(passwords);
        } else {
            return "Wrong e-mail address or password.";
        }
        mUser = username;
        try {
            if (sSignIn != null) {
                Files.write(sSignIn.toPath(), username.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "Ok";
    }

    @Implementation
    protected boolean logoutUser() {
        mUser = null;
        if (sSignIn != null) {
            sSignIn.delete();
        }
        return true;
    }

    @Implementation
    protected boolean IsLoggedIn() {
        try {
            if (mUser == null && sSignIn != null && sSignIn.exists()) {
                mUser = new String(Files.readAllBytes(sSignIn.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mUser != null;
    }

    @Implementation
    protected String getUserId() {
        return IsLoggedIn() ? mUser : null;
    }

    @Implementation
    protected String getUserToken(boolean bAppend) {
        return getUserId();
    }

    /** The signed-in user's new password (the app has checked the current one by signing in). */
    @Implementation
    protected boolean changePassword(String password) {
        if (!IsLoggedIn()) {
            return false;
        }
        Properties passwords = passwords();
        passwords.setProperty(mUser, password);
        keep(passwords);
        return true;
    }

    /** Drops the signed-in user's records on the LiveDb server and the password, and signs out. */
    @Implementation
    protected boolean deleteAllUserData() {
        if (!IsLoggedIn() || !ShadowLiveDb.deleteAll(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LiveDbServer), mUser)) {
            return false;
        }
        Properties passwords = passwords();
        passwords.remove(mUser);
        keep(passwords);
        return logoutUser();
    }

    /** Map info: the stand-in has no map data, so versions and vendor ids are empty text. */
    @Implementation
    protected String getBaseMapVersion() {
        return "";
    }

    @Implementation
    protected String getBaseMapVendorId() {
        return "";
    }

    @Implementation
    protected String getDetailMapVersion() {
        return "";
    }

    @Implementation
    protected String getDetailMapVendorId() {
        return "";
    }

    /** Routing: the route asked for, calculated at once (Navigation.ShadowRouteDirector). */
    @Implementation
    protected RouteDirector createRouteDirector(java.util.List<Location> waypoints, RouteUserPreferencesVector routePrefs,
            short bestTravelTimePresetId, IRouteDirectorListener.NativeAdapter listener) {
        return ShadowRouteDirector.create(waypoints, listener);
    }

    @Implementation
    protected SearchFactory getSearchFactory() {
        return object(SearchFactory.class);
    }

    @Implementation
    protected OffboardSearchFactory getOffboardSearchFactory() {
        return object(OffboardSearchFactory.class);
    }

    /**
     * The map: a viewport for a map view of that size (ShadowMapViewport); nothing is drawn. Its
     * one caller (MapViewRenderer) passes the OpenGL version first, then the width and height.
     */
    @Implementation
    protected MapViewport createMapViewport(int openGLVersion, int width, int height, Theme theme, float reflexScale, boolean reportClicks) {
        return ShadowMapViewport.create(width, height);
    }

    @Implementation
    protected MapViewport createTerrainViewport(int openGLVersion, int width, int height, Theme theme, float reflexScale) {
        return ShadowMapViewport.create(width, height);
    }

    @Implementation
    protected NamedCacheManager getNamedCacheManager() {
        return object(NamedCacheManager.class);
    }

    @Implementation
    protected NamedRasterCacheManager getNamedRasterCacheManager() {
        return object(NamedRasterCacheManager.class);
    }

    /** The wish list: the result becomes a trip of the user's store with its name and key/values, published. */
    @Implementation
    protected void addSearchResultToWishlist(SearchResult result) {
        Trip trip = new Trip();
        trip.SetName(result.getName());
        for (long n = 0; n < result.numberOfKeys(); n++) {
            String key = result.keyForIndex(n);
            trip.SetKeyValue(key, result.valueForKeyAtIndex(key, 0));
        }
        trip.SetDescription(trip.FindValue("description"));
        trip.SetKeyValue("Published", "True");
        new TripDataProvider().AddObject(trip);
    }
}
