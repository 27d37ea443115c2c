/*
 * Reference-counted Java handle to a native Mapsafe store that holds safes, items and attributes.
 * Instances come only from the static create, since the one constructor is private and no Java
 * code here calls it. Callers pair retain with release, while finalize calls checkRelease instead.
 * QuareRexResources creates one with a database path and calls identify. It releases the wrapper
 * either when identification fails or in its destroy.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class MapsafeWrapper implements ReferenceCountable
{
  	/**
  	 * Native handle, set by the private constructor and zeroed in finalize.
  	 */
  	private int mNativeID;

  	private static native void initIDs(); 

  	private native void checkRelease();
  
	static
	{
		initIDs();
	}
	
	private MapsafeWrapper(int nativeId)
	{
		mNativeID = nativeId;
	}
	
	/**
	 * QuareRexResources passes the full database file path as databaseName and dereferences the
	 * result on the next line.
	 */
	public static native MapsafeWrapper create(String applicationUserId, String apiKey, String mapsafeServer, String authenticationServer, String databaseName);

	@Override
	protected void finalize()
	{
		checkRelease ();
		mNativeID = 0; 
	}

	/**
	 * retain and release must stay paired. QuareRexResources.destroy calls release once for the
	 * instance it created.
	 */
	public native void retain();
    public native void release();

    public native String getLastError();

    /**
     * QuareRexResources treats false here as fatal: it releases the wrapper and drops it, so no
     * StorageStore is built.
     */
    public native boolean identify(String deviceId, String deviceUserId);
    
    public native String getApplicationUserId();

    public native String createSafe(MapsafeWrapperSafe aSafe);
    public native boolean updateSafe(MapsafeWrapperSafe aSafe);
    public native boolean deleteSafe(String aSafeId);

    public native MapsafeWrapperSafe getSafe(String aSafeId);
 
    public native String createItem(MapsafeWrapperItem anItem);
    public native boolean updateItem(MapsafeWrapperItem anItem);
    public native boolean deleteItem(String anItemId);
  
    public native MapsafeWrapperItem getItem(String anId);

    public native String createAttribute(MapsafeWrapperAttribute attribute, String type);
    public native boolean updateAttribute(MapsafeWrapperAttribute attribute);
    public native boolean deleteAttribute(String anAttributeId);

    public native MapsafeWrapperAttribute getAttribute(String anId);

    public native List<MapsafeWrapperItem> getItemsInSafe(String aSafeId);
    public native List<MapsafeWrapperAttribute> getItemAttributes(String aSafeId, String aType);

    public native List<MapsafeWrapperSafe> getAllSafes();
	public native List<MapsafeWrapperItem> getAllItems();
	
	public native List<MapsafeWrapperSafe> searchSafes(String aCriterium);
	public native List<MapsafeWrapperItem> searchItems(String aCriterium);
	
	public native boolean addItemToSafe(String aSafeId, String anItemId);
	public native boolean removeItemFromSafe(String aSafeId, String anItemId);
	
	public native boolean setAccessParameters(String username, String password);

    public native List<MapsafeWrapperItem> getHybridSubscriptions();
	
    public native boolean syncAllInOne();
    public native boolean sync();
    public native boolean syncInterrupt ();
    
    /**
     * The class does not override equals, so equals compares only Java references; this native
     * method is the separate comparison.
     */
    public native boolean isSameAs(MapsafeWrapper aMapsafe);
    
    public native void logRefCount();
}
