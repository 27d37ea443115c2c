/*
 * Synchronizes locally recorded outdoor data with social services and a live database, then
 * refreshes the dashboard counters. doSyncSynchronously is the main entry: it loads social tokens
 * into the shared ORVSocialTokensManager, imports Instagram pictures into tracks, posts flagged
 * waypoints to Twitter, runs ORVSyncHelper.doSyncEnergyLock and updates the user name and
 * dashboard. Failures are raised as SyncErrException, which carries either a string resource id, a
 * plain message or a restart flag. The static convert methods turn achievement sets into UI items
 * for IconsGroupListFragment.
 */
package com.melvera.ORV.Synchronization;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Settings.IconsGroupListFragment;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.ISO8601DateParser;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripComputerManager;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

/**
 * SyncServiceHelper centralizes the synchronization logic
 * (social posts, live database, dashboard items).
 */

public class SyncServiceHelper {

    /**
     * Sync error that carries either a string resource id (mStringID, -1 when absent) or a plain
     * message, plus a flag telling the caller whether a restart is required.
     */
    public static class SyncErrException extends Exception {
        final int mStringID;
        final boolean mbRestartNeeded;

        SyncErrException(int stringID, String text) {
            super(text);
            mStringID = stringID;
            mbRestartNeeded = false;
        }

        SyncErrException(int stringID) {
            mStringID = stringID;
            mbRestartNeeded = false;
        }

        SyncErrException(String text) {
            super(text);
            mStringID = -1;
            mbRestartNeeded = false; 
        }

        SyncErrException(boolean bRestartNeeded) {
            mStringID = -1;
            mbRestartNeeded = true;
        }
        
        public int getStringID(){return mStringID;}

        /**
         * A resource id above zero wins over the plain message, so exceptions built from text only
         * (id -1) fall back to getMessage().
         */
        public String getLocalizedMessage(Context context){
            return mStringID > 0 ? context.getString(mStringID) : getMessage();
        }

        /**
         * Constructs a error message by adding additional exception description to context
         * @param e
         * @param stringID
         * @param context
         * @return
         */
        static public String contstuctErrorFromException(Exception e, int stringID, Context context){
            // Joins the localized prefix and the cause's message with a colon, e.g. a prefix "Sync
            // failed" and message "timeout" give "Sync failed: timeout".
            return context.getString(stringID) + ": " + e.getMessage();
        }

        public boolean restartRequired(){
            return mbRestartNeeded;
        }

    };

    public static final int INSTAGRAM_MNEMONIC = 248;

    public static String ACHIVEMENTS_COUNT = "ACHIVEMENT_COUNT";

    private TrackDataProvider mTrackTwittProv;
    private int mToSyncTracksize = -1;
    private ORVSocialTokensManager mTokenManager = new ORVSocialTokensManager();

    public ORVSocialTokensManager getTokenManager(){
        return mTokenManager;
    }

    /**
     * Both checks are static synchronized, so they serialize on the class lock with each other but
     * not with the instance methods.
     */
    public synchronized static boolean queryIfSyncRequired() {
        return EngineManager.getEngineManager().getEngine().getTrailDbSynchronization().fullCheckSynchronizationNeeded();

    }

    public synchronized static boolean queryIfSyncRequiredOffline() {
        return EngineManager.getEngineManager().getEngine().getTrailDbSynchronization().offlineCheckSynchronizationNeeded();

    }

    /**
     * Walks every track not yet marked as Instagram-synced and imports pictures only for tracks
     * whose trip exists and is not already synced; one Track object is reused for each index.
     */
    void processInstagramPosts() throws  SyncErrException
    {
        TrackDataProvider tracProv = WPTrailTripManager.getNotInstagramSyncTrails();
        int size = tracProv.Size();
        Track track = new Track();
        for ( int i = 0; i < size; i++ )
        {
            tracProv.GetObject(i, track);
            Trip trip = new Trip();
            if ( TripDataProvider.GetObjectById(track.GetTripId(), trip) )
                if (  trip != null && ! WPTrailTripManager.isTripSync(trip) )
                {
                    // If this throws, the mark below is not set for this track, so the track is
                    // picked up again on the next sync.
                    updateTrackWithInstagram(track.GetID());
                }
            // Marking happens for every visited track, whether or not pictures were imported, so a
            // track is examined only once after it succeeds.
            WPTrailTripManager.setIntsagramUpdate(track, true, true);
        }
    }

    void gettingTokens(Context context){
        mTokenManager.loadSocialTokensFromSettings(context);
    }

    /**
     * With no Twitter token, pending markers are dropped unless attempts are being counted; with a
     * token, each qualifying waypoint is posted through updateWPWithTwitter.
     */
    void processTwitterPosts(Context context, boolean useAttempts) throws SyncErrException {
        WaypointDataProvider twittToSynch = WPTrailTripManager.getNotTwitterSyncWPs();
        int size = twittToSynch.Size();

        if( mTokenManager.getTwitter() == null ){
            if (size > 0 && !useAttempts) {
                twittToSynch.DeleteAll();   // Clear markers to synch even if there is no token to prevent this not needed data
            }
        }
        else {
            // Iterating from the last index down keeps the indices still to be visited unaffected
            // when updateWPWithTwitter deletes the current waypoint from the provider.
            for (int i = size - 1; i >= 0; i--) {
                Waypoint wp = new Waypoint();
                twittToSynch.GetObject(i, wp);
                // Only waypoints with mnemonic 246 that belong to a trip (id not -1) which exists
                // and is not a wish list are posted.
                if (wp.GetMnemonic() == 246)    // only by mnemonic
                {
                    if (wp.GetTripId() != -1) {
                        Trip trip = new Trip();
                        if (TripDataProvider.GetObjectById(wp.GetTripId(), trip)) {
                            if (!WPTrailTripManager.isTripWishList(trip)) {
                                updateWPWithTwitter(wp, context, twittToSynch, useAttempts);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a SocialPost from the waypoint's position, elevation and jeepwave data and posts it;
     * "OK_TWITTER" is the only reply treated as success.
     */
    private void updateWPWithTwitter(Waypoint wp, Context context, WaypointDataProvider dataProvider, boolean useAttempts){
        EditObjectData objData = new EditObjectData();
        objData.set(wp);
        SocialPost post = new SocialPost(objData.getPosition().getLatitude(), objData.getPosition().getLongitude(),
                objData.getElevation(), objData.getJeepwaveDistance(), objData.getJeepwaveDestName());
        String text = post.postTwitt(SocialPost.getTwittText(context, objData.getJeepwaveDistance(), objData.getJeepwaveDestName()),
                mTokenManager.getTwitter());

        if(!text.equals("OK_TWITTER")) {
            // The attempt count is kept as a string value on the waypoint; an empty value means no
            // earlier attempt.
            String  postAttemps = wp.FindValue("TwittPostAttemps");
            long postAttempsValue = 0;
            if (!postAttemps.isEmpty())
                postAttempsValue = Long.valueOf(postAttemps);
            // With counting on, each failure increments the count: an empty count becomes 1, and
            // after the fifth failure the stored 5 no longer passes, so the sixth failure deletes
            // the waypoint. With counting off, the first failure deletes it.
            if (useAttempts && (postAttempsValue == 0 || postAttempsValue < 5)) {
                ++postAttempsValue;
                WPTrailTripManager.setTwitterAttempt(wp, postAttempsValue, dataProvider, true);
            } else dataProvider.DeleteObject(wp);
        } else {
            AnalitycsTools.reportEvent("SocialPostingConfirmation_2.4", AnalitycsTools.GAAction.POST);
            // On success the sent status is written into objData and copied back into the waypoint
            // before it is marked as Twitter-synced.
            objData.setSentStatus(EditObjectData.STATUS_YES_TAG);
            objData.get(wp);
            WPTrailTripManager.setTwitterSync(wp,
                    true, dataProvider, true);
        }
    }

    /**
     *  Loads the Instagram items created between the track's start and end time
     *  and adds those lying on the track as waypoints with a picture to the track's trip.
     */
    private void updateTrackWithInstagram(int id)  throws  SyncErrException{
        // Id -1 means there is no track, so nothing is imported.
        if ( id == -1 )
            return;
        Track track = new Track();
        WaypointDataProvider provider = new WaypointDataProvider();
        new TripDataProvider();
        Trip trip = new Trip();
        TrackDataProvider.GetObjectById(id, track);
        int tripID = track.GetTripId();
        TripDataProvider.GetObjectById(tripID, trip);
        InstagramProcess instagram = new InstagramProcess();
        try {
            // The track's start and end times bound the Instagram query; if either time fails to
            // parse, the ParseException is caught below and no pictures are added, but the cache
            // is still cleared.
            Date start = ISO8601DateParser.parse(track.GetStartTime());
            Date end = ISO8601DateParser.parse(track.GetEndTime());
            // An error is raised only when loading fails with a positive error id; a failed load
            // without an id continues with whatever items are present.
            if(!instagram.loadInstagramItems(start, end, mTokenManager)&&instagram.mErrorID>0){
                throw new SyncErrException(instagram.mErrorID);
            }
            List<InstagramProcess.InstagramItem> items = instagram.getItems();
            for ( InstagramProcess.InstagramItem item : items ) {
                Waypoint wp = new Waypoint();
                wp.SetName("Instagram");
                wp.SetDateTime(ISO8601DateParser.toString(item.getDate()));
                wp.SetDescription(item.getText());
                wp.SetMnemonic(INSTAGRAM_MNEMONIC);
                boolean bSetTrackPtId = false;
                // Items without a location are matched to a track point by time, items with one by
                // position; items matching no track point are skipped.
                if ( item.getLocation() == null ) {
                    if ( WaypointDataProvider.SetTrackPtIdByTime(id, wp) )
                        bSetTrackPtId = true;
                }
                else {
                    wp.SetLat(item.getLocation().getLatitude());
                    wp.SetLon(item.getLocation().getLongitude());
                    if ( WaypointDataProvider.SetTrackPtId(id, wp) )
                        bSetTrackPtId = true;
                }
                if ( ! bSetTrackPtId )
                    continue; // not inside track
                // Each picture gets a unique jpg name inside the trip directory and is written at
                // JPEG quality 100.
                String fileName = UIUtils.getUniqueFileName(trip.GetPath(), "jpg");
                Bitmap bitmap = instagram.getBitmap(item.getId());
                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(trip.GetPath() + fileName);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    // The waypoint is added to the trip only after the bitmap was written. If the
                    // file cannot be opened, the error is reported to the caller.
                    wp.AddMedia(fileName, "Picture");
                    provider.AddToTrip(wp, tripID);
                }
                catch (FileNotFoundException e) {
                    throw new SyncErrException(e.getMessage());
                }
                finally
                {
                    // The stream is closed on every path, including the FileNotFoundException one;
                    // errors from close are ignored.
                    if (out != null)
                    {
                        try {
                            out.close();
                        }
                        catch (IOException ex) {}
                    }
                }

            }
        } catch (ParseException e) { } finally {
            // Runs after success, parse failure or a thrown SyncErrException, so cached Instagram
            // data does not outlive one track.
            instagram.clearCash();
        }
    }

    /**
     *
     * @param context
     * @param setDashboardItems
     * @return result of ORVSyncHelper.doSyncEnergyLock, false if context is null
     */
    public boolean doSyncSynchronously(Context context, boolean setDashboardItems) throws SyncErrException {
        // Order matters: tokens must be loaded before the Instagram and Twitter steps, which read
        // them from mTokenManager. Posts are processed with attempts off, so failed Twitter posts
        // are discarded.
        boolean restartRequired = false;
        if ( context != null )
        {
            gettingTokens(context);
            processInstagramPosts();
            processTwitterPosts(context, false);
            // A CancelException from the energy lock sync is swallowed, leaving the result false
            // while the remaining steps still run.
            try {
                restartRequired = ORVSyncHelper.doSyncEnergyLock(context);
            } catch (CancelException e) {
            }
            updateUserName(context);
            if(setDashboardItems) {
                // Passing null makes updateAchivementCount fetch the achievements from the live
                // database.
                updateDashboardItems(null, context);
            }
        }
        return restartRequired;
    }

    /**
     * Updates information displayed in Dashboard
     * (dirt miles, number of trails and number of achivements)
     */
    void updateDashboardItems(Collection<ORVLiveDBManager.Achivement> achivements, Context context) throws SyncErrException 
    {

        // A negative value from the live database is treated as a failed read and turned into a
        // SyncErrException.
        ORVLiveDBManager liveDB = new ORVLiveDBManager ();
        double dirMiles = liveDB.getDirtMiles();
        int trailNumbers = liveDB.getTrailNumbers();
        TripComputerManager tripComputerManager =  EngineManager.getEngineManager().getEngine().getTripComputerManager();
        if (  dirMiles >= 0) tripComputerManager.setCumulativeTripDirtMiles(dirMiles);
        else throw new SyncErrException(R.string.ID_TRAIL_UPDATE_DIRT_ERROR);
        // The dirt miles are already set on the trip computer when the trail count check throws,
        // but saveCumulativeTripcomputer is not reached in that case.
        if (  trailNumbers >= 0) tripComputerManager.setCumulativeTripTrails(trailNumbers);
        else throw new SyncErrException(R.string.ID_TRAIL_UPDATE_TRAIL_NUMBER_ERROR);
        tripComputerManager.saveCumulativeTripcomputer();
        updateAchivementCount(achivements, liveDB, context);
    }

    void  updateLiveDBDatabase(){
        ORVLiveDBManager liveDB = new ORVLiveDBManager ();
        liveDB.updateLiveDBCash();
    }

    void updateUserName(Context context){
        ORVLiveDBManager liveDB = new ORVLiveDBManager();
        liveDB.updateUserNameLocally(context);
    }

    /**
     * Stores the achievement count as a string in default shared preferences under
     * ACHIVEMENTS_COUNT; a null collection means the count is read from liveDB, created here when
     * null.
     */
    void updateAchivementCount(Collection<ORVLiveDBManager.Achivement> achivements, ORVLiveDBManager liveDB, Context context) throws SyncErrException {
        if (liveDB == null) {
            liveDB = new ORVLiveDBManager ();
        }
        int achivementsCount = -1;
        if (  achivements == null ) achivementsCount = liveDB.getAchivements().size();
        else achivementsCount = achivements.size();

        if (  achivementsCount >= 0)  {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                    ACHIVEMENTS_COUNT, String.valueOf(achivementsCount)).apply();
        }
        else {
            throw new SyncErrException(R.string.ID_TRAIL_UPDATE_ACHIVEMENTS_NUMBER_ERROR);
        }
    }

    /**
     * Converts achivements into form acceptable for UI presentation
     * @param achivements
     * @return null if list is empty or null
     */
    public static  ArrayList<IconsGroupListFragment.AchivementItemData> convertAchivements(SortedSet<ORVLiveDBManager.Achivement > achivements, Context context ){
        // Returns null, not an empty list, for a null or empty set; converted items keep the set's
        // sorted order and items the converter maps to null are left out.
        ArrayList<IconsGroupListFragment.AchivementItemData> achivementItems = null;
        if ( achivements != null && achivements.size() != 0) {
            achivementItems = new ArrayList<>();
            for ( ORVLiveDBManager.Achivement item : achivements ) {
                IconsGroupListFragment.AchivementItemData achivementItem = IconsGroupListFragment.ResourseConverter.getItem(item, context);
                if ( achivementItem != null )
                    achivementItems.add(IconsGroupListFragment.ResourseConverter.getItem(item, context));
            }
        }
        return achivementItems;
    }

    /**
     * same as previous one but dirtMiles are added to the end of list
     * @param achivements
     * @param context
     * @return null if list is empty or null
     */
    public static  ArrayList<IconsGroupListFragment.AchivementItemData> convertAchivementsDirtMilesExclusive(SortedSet<ORVLiveDBManager.Achivement> achivements, Context context ){
        // Like convertAchivements, except the MILES achievement is held back and appended last,
        // e.g. a set A, MILES, B yields A, B, MILES.
        ArrayList<IconsGroupListFragment.AchivementItemData> achivementItems = null;
        if ( achivements != null && achivements.size() != 0) {
            achivementItems = new ArrayList<>();
            ORVLiveDBManager.Achivement miles = null;
            for ( ORVLiveDBManager.Achivement item : achivements ) {
                // If several MILES achievements are present, only the last one iterated is kept
                // and appended.
                if ( item.getType() == ORVLiveDBManager.Achivement.Type.MILES ) miles = item;
                else {
                    IconsGroupListFragment.AchivementItemData achivementItem = IconsGroupListFragment.ResourseConverter.getItem(item, context);
                    if ( achivementItem != null )
                        achivementItems.add(IconsGroupListFragment.ResourseConverter.getItem(item, context));
                }
            }
            // If no MILES achievement exists, the list holds only the other converted items and
            // may be empty but not null.
            if (miles != null){
                IconsGroupListFragment.AchivementItemData achivementItemMile = IconsGroupListFragment.ResourseConverter.getItem(miles, context);
                if ( achivementItemMile != null )
                    achivementItems.add(IconsGroupListFragment.ResourseConverter.getItem(miles, context));
            }
        }
        return achivementItems;
    }

}
