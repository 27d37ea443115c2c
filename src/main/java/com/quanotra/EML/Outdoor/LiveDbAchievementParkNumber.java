/*
 * Native-backed list of park-count achievements for one owner. The count returned by the native
 * constructor is kept and reported by getItemCount, and Java never assigns the public fields.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbAchievementParkNumber {

    public String   m_id;
    public String   m_createdAt;
    public int      m_number;

    private int     mNativeID;
    private int     mOwnerNativeID;
    private int     m_StateNumberCount;
 
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }

    private native int nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbAchievementParkNumber( int OwnerNativeID ) {
        // Zero from native code is only logged. No exception is raised, and the caller still
        // receives the object.
        m_StateNumberCount = nativeConstructor( OwnerNativeID );
        if( m_StateNumberCount == 0 ) { Log.d( "LiveDbAchievementParkNumber", "Creation failed" ); }
    }

    public int getItemCount() { return m_StateNumberCount; }
    
    public native boolean updateByID( String StateNumberID );
    public native boolean updateByIndex( int idx );
}
