/*
 * Duty status that is either a StandardStatus value or a custom one given by a string, with public
 * fields mIsCustom and mName; each public constructor passes its argument to a matching native
 * nativeConstructor overload.
 */
package com.quanotra.EML.LogbookHOS;

public final class DriverStatus {

	public enum StandardStatus {

        OFF_DUTY,
        SLEEPER_BERTH,
        DRIVING,
        ON_DUTY,
        UNKNOWN
    }

	public DriverStatus(StandardStatus status)
    {
        nativeConstructor(status);
    }

    private native void nativeConstructor(StandardStatus status);

	public DriverStatus(String name)
    {
        nativeConstructor(name);
    }

    private native void nativeConstructor(String name);

	/**
	 * This constructor does nothing, so mIsCustom stays false and mName stays null.
	 */
	private DriverStatus()
    {

    }

	public boolean mIsCustom;
	public String mName;

    static
    {
        initIDs();
    }

    private static native void initIDs();

    private native void nativeConstructor(Void nullPointer, int nativeID); // Do not construct from Java

    /**
     * The Void parameter only distinguishes this native-id overload and can only be null.
     */
    private DriverStatus(Void nullPointer, int nativeID)
    {
        nativeConstructor(nullPointer, nativeID);
    }
}
