package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/** Class to define the functions of a persisted keyword search */
public final class PersistedKeywordSearch
	implements ReferenceCountable
{
    /**
     * Private, so other Java classes cannot construct a search. The keyword, name and category id
     * lists are all held natively behind this id.
     */
    private PersistedKeywordSearch(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // Runs while the id is still set, so the native check can reach the object.
        checkRelease();
        // Zeroed after the check, never before.
        mNativeID = 0;
    }
	
    /** 
     * Keyword to be searched for.
     * 
     * @return Keyword to be searched for.
     */
	public native String keyword();
	
    /** 
     * Keyword to be searched for.
     * 
     * @param aKeyword Keyword to be searched for.
     */
	public native void setKeyword(String aKeyword);

    /**
     * Sets the name of the search.
     * 
     * @param aName Name of the search.
     */
    public native void setName(String aName);
    
    /** 
     * Name of search.
     * 
     * @return The name of the search.
     */
    public native String name();

    /**
     * Sets the Id's of the categories that this search must match.
     * 
     * @param ids Category Id's.
     */
    public native void setCategoryPoiTypeIdList(List<Integer> ids);
    
    /** 
     * Category Id's.
     * 
     * @return The Id's of the categories that this search uses.
     */
    public native List<Integer> categoryPoiTypeIdList();

    /** 
     * Sets the sub category Id's.
     * 
     * @param ids The Id's of the sub categories.
     */
    public native void setSubCategoryPoiTypeIdList(List<Integer> ids);
    
    /** 
     * Sub Category Id's.
     * 
     * @return The Id's of the sub categories.
     */
    public native List<Integer> subCategoryPoiTypeIdList();
    
    /** 
     * States whether this search is to be treated the same as @e other.
     * 
     * @param other Second keyword search to compare to.
     * @return True if this and @e other are the same.
     */
    public native boolean isSameAs(PersistedKeywordSearch other);
    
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
     * Called once by the static block, ahead of any native method call.
     */
    private static native void initIDs();

    /**
     * Native handle for this search. It is 0 after finalization.
     */
    private int mNativeID;

}
