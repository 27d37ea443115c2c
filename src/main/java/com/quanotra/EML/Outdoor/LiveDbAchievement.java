/*
 * Groups the achievement categories of one live database. A native object is created for the group
 * itself, then one wrapper per category is built, each from the owner's ID rather than from this
 * object's own ID.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbAchievement  {
    
    public LiveDbAchievementDirtMiles        mLiveDbAchievementDirtMiles;
    public LiveDbAchievementPark             mLiveDbAchievementPark;
    public LiveDbAchievementParkNumber       mLiveDbAchievementParkNumber;
    public LiveDbAchievementStates           mLiveDbAchievementStates;
    public LiveDbAchievementStateNumbers     mLiveDbAchievementStateNumbers;
    public LiveDbAchievementTrailNumber      mLiveDbAchievementTrailNumber;
    public LiveDbOccasionalAchievement       mLiveDbOccasionalAchievement;
    
    private int     mNativeID;
    private int     mOwnerNativeID;
    
    /**
     * Only clears the owner reference. Unlike LiveDb, no native release happens here.
     */
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }
    
    private native boolean  nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbAchievement( int OwnerNativeID ) {
        // A failed native construction is only logged. The category wrappers are still created, so
        // the caller gets a fully populated object either way.
        if( !nativeConstructor( OwnerNativeID ) ) { Log.d( "LiveDbAchievement", "Creation failed" ); }
        mLiveDbAchievementDirtMiles = new LiveDbAchievementDirtMiles(OwnerNativeID);
        mLiveDbAchievementPark = new LiveDbAchievementPark(OwnerNativeID);
        mLiveDbAchievementParkNumber = new LiveDbAchievementParkNumber(OwnerNativeID);
        mLiveDbAchievementStates = new LiveDbAchievementStates(OwnerNativeID);
        mLiveDbAchievementStateNumbers = new LiveDbAchievementStateNumbers(OwnerNativeID);
        mLiveDbAchievementTrailNumber = new LiveDbAchievementTrailNumber(OwnerNativeID);
        mLiveDbOccasionalAchievement = new LiveDbOccasionalAchievement(OwnerNativeID);
    }
}
