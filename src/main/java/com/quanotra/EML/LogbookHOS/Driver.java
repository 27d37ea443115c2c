/*
 * Reference-counted native driver record with user id, user name, password, license number and
 * employee number, each read through a getter; the static CreateDriver builds one from those five
 * strings. The private id constructor only stores the native id, and finalize runs checkRelease
 * before clearing it.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;

public final class Driver implements ReferenceCountable {

	public static native Driver CreateDriver(String userID, String userName, String password, String licenseNumber, String employeeNumber);

	public native boolean isSameAs(Driver driver);

	public native String getUserId();
	public native String getUserName();
    public native String getPassword();
	public native String getLicenseNumber();
	public native String getEmployeeNumber();
	
	@Override public native void release();
	@Override public native void retain();
	@Override public native void logRefCount();

    @Override protected void finalize()
	{
        checkRelease();
		mNativeID = 0;
	}

    static
    {
        initIDs();
    }

    static private native void initIDs();
    private native void checkRelease();

    private Driver(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
