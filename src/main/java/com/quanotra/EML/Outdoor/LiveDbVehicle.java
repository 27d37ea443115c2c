/*
 * Native-backed list of vehicles for one owner that also serves as an editable record. The public
 * fields describe one vehicle, clear resets them, and add copies new values into them before
 * calling the no-argument native add.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class LiveDbVehicle {

    public String   m_id;
    public String   m_createdAt;
    public String   m_updatedAt;
    public String   m_name;
    public String   m_make;
    public String   m_model;
    public int      m_year;
    public boolean  m_modified;
    public double   m_dirtMiles;
    public String   m_pictureUrl;
    
    private int     mNativeID;
    private int     mOwnerNativeID;
    private int     m_VehicleCount;
    
    @Override protected void finalize () {
        mOwnerNativeID = 0;
    }
    
    private native int  nativeConstructor( int ownerNativeID );
    
    public LiveDbVehicle( int OwnerNativeID ) {
        // Zero is logged as an empty list rather than as a failure.
        m_VehicleCount = nativeConstructor( OwnerNativeID );
        if( m_VehicleCount == 0 ) { Log.d( "LiveDbUser", "Empty LiveDBVehicle" ); }
    }

    public int getItemCount() { return m_VehicleCount; }

    /**
     * Strings become empty rather than null and numbers become zero, so no value from a previously
     * loaded vehicle stays in the fields.
     */
    public void clear() {
        m_id = "";
        m_createdAt = "";
        m_updatedAt = "";
        m_name = "";
        m_make = "";
        m_model = "";
        m_year = 0;
        m_modified = false;
        m_dirtMiles = 0;
        m_pictureUrl = "";
    }
    
    public boolean add( String name, String make, String model, int year ) {
        // Clears first so the ID, dates, dirt miles and picture URL of the last loaded vehicle are
        // not passed along. The native add receives the new values only through these fields, and
        // its boolean result is returned as is.
        clear();
        m_name = name;
        m_make = make;
        m_model = model;
        m_year = year;
        return add();
    }
    
    public native boolean updateByID( String VehicleID );
    public native boolean updateByIndex( int idx );
    
    public native boolean add();
    public native boolean remove();
    public native boolean removeByID( String VehicleID );
    public native boolean removeByIndex( int idx );
    
    public native String downloadPicture();
    public native void uploadPicture( String picturePath );
    public native boolean hasPicture();
    public native void save();
}
