/*
 * Native-backed list of state achievements for one owner. The native constructor supplies the
 * count, and Java code never writes the public fields.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbAchievementStates {

    public String      m_id;
    public String      m_createdAt;
    public String      m_state;
    public String      m_country;

    private int        mNativeID;
    private int        mOwnerNativeID;
    private int        m_State;
 
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }

    private native int nativeConstructor( int ownerNativeID );
    
    private static native void initIDs();
    
    public LiveDbAchievementStates( int OwnerNativeID ) {
        // Despite its name, m_State holds the item count, not a state value. Zero is logged as a
        // failed creation.
        m_State = nativeConstructor( OwnerNativeID );
        if( m_State == 0 ) { Log.d( "LiveDbAchievementState", "Creation failed" ); }
    }
    
    public int getItemCount() { return m_State; }
    
    public native boolean updateByID( String StateID );
    public native boolean updateByIndex( int idx );
}
