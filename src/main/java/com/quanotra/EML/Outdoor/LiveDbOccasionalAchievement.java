/*
 * Native-backed list of occasional achievements for one owner. The count comes from the native
 * constructor, and the public fields are left for native code to fill.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbOccasionalAchievement {

    public String   m_id;
    public String   m_createdAt;
    public String   m_name;

    private int     mNativeID;
    private int     mOwnerNativeID;
    private int     m_Occasional;
 
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }

    private native int nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbOccasionalAchievement( int OwnerNativeID ) {
        // Zero is logged as a failure, and getItemCount then reports 0.
        m_Occasional = nativeConstructor( OwnerNativeID );
        if( m_Occasional == 0 ) { Log.d( "LiveDbOccasionalAchievement", "Creation failed" ); }
    }

    public int getItemCount() { return m_Occasional; }
    
    public native boolean updateByID( String OccasionalID );
    public native boolean updateByIndex( int idx );
}
