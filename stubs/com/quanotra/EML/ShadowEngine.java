package com.quanotra.EML;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.DynamicGuidance;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.Outdoor.ShadowTrackDataProvider;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;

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
        sSignIn = new File(basePath, "signed-in");
        UserStore.open(basePath);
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
     * Sign-in (the engine's account service): the address and password the app's form sends sign
     * in; the user stays signed in until logoutUser, across restarts too (kept in a file in the
     * engine's folder). The user's id and token are that address.
     */
    private static File sSignIn;
    private String mUser;

    @Implementation
    protected String LoginUser(String username, String password) {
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

    /** Routing: a route director is made for the route asked for; it never calculates a route. */
    @Implementation
    protected RouteDirector createRouteDirector(java.util.List<Location> waypoints, RouteUserPreferencesVector routePrefs,
            short bestTravelTimePresetId, IRouteDirectorListener.NativeAdapter listener) {
        return face(RouteDirector.class);
    }

    @Implementation
    protected SearchFactory getSearchFactory() {
        return object(SearchFactory.class);
    }

    @Implementation
    protected OffboardSearchFactory getOffboardSearchFactory() {
        return object(OffboardSearchFactory.class);
    }
}
