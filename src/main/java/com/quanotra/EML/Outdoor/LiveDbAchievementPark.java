/*
 * Native-backed list of park achievements for one owner. The constructor caches the item count,
 * and the native update calls select a record either by ID or by index.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbAchievementPark {

    public String   m_id;
    public String   m_createdAt;
    public String   m_name;
    public String   m_type;
    public String   m_state;
    public String   m_country;

    private int     mNativeID;
    private int     mOwnerNativeID;
    private int     m_ParkCount;
 
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }

    private native int nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbAchievementPark( int OwnerNativeID ) {
        // A count of zero, whether from an empty list or a failed construction, is logged. The
        // object is still usable, and getItemCount returns 0.
        m_ParkCount = nativeConstructor( OwnerNativeID );
        if( m_ParkCount == 0 ) { Log.d( "LiveDbAchievementPark", "Creation failed" ); }
    }

    public int getItemCount() { return m_ParkCount; }
    
    public native boolean updateByID( String ParkID );
    public native boolean updateByIndex( int idx );
}
