/*
 * Native-backed user record for one owner. The public profile fields are never assigned in Java,
 * so they are left for native calls such as updateByID or update to fill. Save and the picture
 * calls act on native state.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbUser {

    public String   m_id;
    public String   m_createdAt;
    public String   m_updatedAt;
    public String   m_name;
    public double   m_dirtMiles;
    public int      m_dirtMilesRecordCount;

    public String   m_realName;
    public String   m_email;
    public String   m_city;
    public String   m_state;
    public String   m_country;
    public String   m_street;
    public String   m_house;
    public String   m_zip;
    
    private int     mNativeID;
    private int     mOwnerNativeID;

    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }

    private native boolean    nativeConstructor( int ownerNativeID );
    
    public LiveDbUser( int OwnerNativeID ) {
        // Unlike the list wrappers, this native constructor reports only success or failure, so
        // the class has no item count.
        if( !nativeConstructor( OwnerNativeID ) ) { Log.d( "LiveDbUser", "Creation failed" ); }
    }

    public native boolean updateByID( String UserID );
    public native boolean updateByIndex( int idx );
    
    public native String downloadPicture();
    public native void   uploadPicture( String picturePath );
    
    public native boolean save();
    public native boolean update();

}
