/*
 * Reference-counted native handle that offers static builders of SearchResult values from a
 * location or a category. Objects come either from the public constructor, which creates the
 * native side, or from the private one, which adopts an existing handle. finalize calls
 * checkRelease and clears mNativeID.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;

public final class SearchResultFactory implements ReferenceCountable
{
  	private int mNativeID;
    
  	private static native void initIDs(); 

  	private SearchResultFactory(int nativeID)
  	{
  		this.mNativeID = nativeID;
  	}
    
	static
	{
		initIDs();
	}

	@Override
	protected void finalize()
	{
		// Calls checkRelease rather than release, as MapsafeWrapper does.
		checkRelease ();
		mNativeID = 0; 
	}
    
    public SearchResultFactory()
    {
  		nativeConstructor();
    }
    
    /**
     * The overload below omits aResultPoint.
     */
    public static native SearchResult  createFromLocation(Location aLocation, SearchResultType aWhatDidIFind, String aName, GeographicCoord aResultPoint);
    public static native SearchResult  createFromLocation(Location aLocation, SearchResultType aWhatDidIFind, String aName);
    public static native SearchResult  createFromCategory(int aCategory);
    
    private native void  nativeConstructor();
    
    public native void	retain();
    public native void	release();
    
    private native void  checkRelease();
    
    public native boolean  isSameAs(SearchResultFactory aFactory);
    
    public native void logRefCount();
    
}
