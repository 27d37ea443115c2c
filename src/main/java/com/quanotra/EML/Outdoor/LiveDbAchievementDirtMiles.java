/*
 * Wraps the native list of dirt-mile achievement records for one owner. The constructor keeps the
 * record count returned by native code, and Java never assigns the public m_ fields.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbAchievementDirtMiles {

    public String   m_id;
    public String   m_createdAt;
    public double   m_length;

    private int     mNativeID;
    private int     mOwnerNativeID;
    private int     m_DirtMilesCount;
 
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }
 
    private native int nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbAchievementDirtMiles( int OwnerNativeID ) {
        // Zero means either a failed construction or an empty list, and both are logged the same
        // way.
        m_DirtMilesCount = nativeConstructor( OwnerNativeID );
        if( m_DirtMilesCount == 0 ) { Log.d( "LiveDbAchievementDirtMiles", "Creation failed" ); }
    }

    public int getItemCount() { return m_DirtMilesCount; }
    
    public native boolean updateByID( String dirtMileID );
    public native boolean updateByIndex( int idx );
}
