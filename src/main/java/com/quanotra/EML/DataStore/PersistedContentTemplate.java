package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

/** Class to define the functions of a persisted content template */
public final class PersistedContentTemplate
    implements ReferenceCountable
{
    /**
     * Private, so no other Java class can build a template. Every template operation is a native
     * call keyed by this id. content() is overloaded: the int form takes an index, and the String
     * form takes a country, as add() and remove() do.
     */
    private PersistedContentTemplate(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // The native check must see the id, so it runs before the field is zeroed.
        checkRelease();
        // Zeroed only after checkRelease(), leaving no live id behind.
        mNativeID = 0;
    }
    
    /** 
     * States whether the content template is valid.
     * 
     * @return True if valid.
     */
	public native boolean valid();
    
    /** 
     * Content template text at the given index.
     * 
     * @param index Index
     * @return Content template text
     */
	public native String content(int index);
    
    /** 
     * Content template text for given language.
     * 
     * @param country Country name
     * @return Content template text
     */
    public native String content(String country);
    
    /** 
     * Add content template.
     * 
     * @param country Country name
     * @param content Content template text
     */
    public native void add(String country, String content);
    
    /** 
     * Remove content template.
     * 
     * @param country Country name
     */
    public native void remove(String country);
    
    /** 
     * Names of languages with templates.
     * 
     * @param index Index
     * @return Country name
     */
	public native String country(int index);
    
    /** 
     * Number of templates specified.
     * 
     * @return Number of templates specified
     */
    public native int count();
    
    /** 
     * Clear all contents.
     */
    public native void clear();
    
    /** 
     * States whether this and @e other content templates are to be treated as the same.
     * 
     * @param other Content template to compare with.
     * @return True if same.
     */
    public native boolean isSameAs(PersistedContentTemplate other);
    
    // From ReferenceCountable
    /**
     * Increments the reference count.
     */
    public native void retain();

    /**
     * Decrements the reference count.
     */
    public native void release();
    
    /**
     * Some useful debug information.
     */
    public native void logRefCount();
    
    /**
     * Native check run when this object is finalized.
     */
    private native void checkRelease();

    /**
     * Runs once, from the static block, before any instance or native call exists.
     */
    private static native void initIDs();

    /**
     * Handle to the native counterpart. It is 0 once finalized.
     */
    private int mNativeID;

}
