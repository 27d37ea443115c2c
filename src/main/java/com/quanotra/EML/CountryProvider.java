package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * This provides a class to obtain the current country through.
 * The default country can be obtained through getDefaultCountry.
 * The current country can be obtained through getCurrentCountry.
 * <p>
 * Changes to the country can be obtained by registering a callback
 * by calling addListener.
 */
public final class CountryProvider implements ReferenceCountable{

    static
    {
        // Native IDs are registered when the class loads, so they exist before either public
        // constructor runs.
        initIDs();
    }
    /**
	 * Construct an instance of this class with a default country.
	 * @param engine The Engine.
	 * @param defaultCountry A default country code to use if the country could not be determined.
	 */
	public CountryProvider(final Engine engine, final String defaultCountry)
	{
		// The native side is given the engine and the fallback country code used when the country
		// cannot be determined.
		nativeConstructor(engine, defaultCountry);
	}

	/**
	 * Construct an instance of this class with a default location.
	 * @param engine The Engine.
	 * @param defaultLatitude The default latitude.
	 * @param defaultLongitude The default longitude.
	 */
	public CountryProvider(final Engine engine, final double defaultLatitude, final double defaultLongitude)
	{
		// The fallback is given as a position instead of a code, latitude before longitude.
		nativeConstructor(engine, defaultLatitude, defaultLongitude);
	}

	/**
	 * Add a listener for country changed events.
	 * This associates a callback with this object for country changed events.
	 * @param listener The callback interface to register.
	 */
	private native void addListener(final ICountryChangedListener.NativeAdapter listener);
	
	/**
	 * Remove a listener for country changed events.
	 * This removes a callback that was previously associated with this object for country changed events using addListener.
	 * @param listener The callback interface to remove.
	 */
	private native void removeListener(final ICountryChangedListener.NativeAdapter listener);
	
	/*
	 * Control update methods
	 */
	/**
	 * Start automatic country updates
	 */
	public native void startUpdate();
	/**
	 * Stop automatic country updates
	 */
	public native void stopUpdate();

	/**
	 * Returns the current country value
	 * @return The current country value
	 */
	public native String getCurrentCountry(final boolean forceUseGPSPosition);
	/**
	 * Returns the default country
	 * @return The default country.
	 */
	public native String getDefaultCountry();

	/**
	 * Compares the wrapped native instances; equals() is not overridden.
	 */
	public native boolean isSameAs (final CountryProvider rhs);
	/**
	 * The public overloads unwrap the callback to its native adapter, so a null callback throws
	 * NullPointerException here.
	 */
	public void addListener (final ICountryChangedListener cb) {
		addListener (cb.getNativeAdapter());
	}
	public void removeListener (final ICountryChangedListener cb) {
		removeListener (cb.getNativeAdapter());
	}

	 private int mNativeID;
	   
	 /**
	  * The private constructor wraps an existing native object by ID and runs no native
	  * constructor.
	  */
	 private CountryProvider(int nativeID) {
		 mNativeID = nativeID;
	 }
	    
	 /* Native code */
	 private static native void initIDs();
	    
	 private native void nativeConstructor(final Engine engine,
			 final String defaultCountry);
	 private native void nativeConstructor(final Engine engine,
			 final double defaultLatitude, final double defaultLongitude);
	    
	 /*
	  * ReferenceCountable interface
	  */
	 public native void logRefCount();
	 /**
	  * Reference counting is done in native code; this class does not extend ReferenceCounted.
	  */
	 public native void release();
	 public native void retain();
	 private native void checkRelease();    
	    
	 @Override
	 protected void finalize() {
	    // checkRelease runs while the ID is still set, and the ID is zeroed only afterwards.
	    checkRelease();
	    mNativeID = 0;
	 }

}
