package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

/** Class to define the functions of a persisted contact */
public final class PersistedContact
    implements ReferenceCountable
{
    /**
     * Private, so no other Java class can create a contact. The only state held on the Java side
     * is the native id. Names, phone numbers and typed locations are all read and written through
     * native calls. Phone numbers and locations are looked up by the same type strings used by
     * their setters.
     */
    private PersistedContact(int nativeID)
    { mNativeID = nativeID; }
    
    static { initIDs(); }
    
    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // checkRelease() runs while mNativeID still holds the id, so the native check can still
        // reach the object.
        checkRelease();
        // Cleared only after the check, leaving the finalized object with no live id.
        mNativeID = 0;
    }
    
    /** 
     * Returns given name.
     * 
     * @return Given name.
     */
    public native String givenName();
    
    /** 
     * Returns middle name.
     * 
     * @return Middle name.
     */
    public native String middleName();
    
    /** 
     * Returns family name.
     * 
     * @return Family name.
     */
    public native String familyName();
    
    /** 
     * Returns name prefix.
     * 
     * @return Name prefix.
     */
    public native String namePrefix();
    
    /** 
     * Returns name suffix.
     * 
     * @return Name suffix.
     */
    public native String nameSuffix();
    
    /** 
     * Returns display name.
     * 
     * @return Display name.
     */
    public native String displayName();
    
    /** 
     * Returns phone number for type.
     * 
     * @param type Type to check for.
     * @return Phone number for type.
     */
    public native String phoneNumber(String type);
    
    /** 
     * Returns location for type.
     * 
     * @param type Type to check for.
     * @return Location for type.
     */
    public native PersistedLocation location(String type);
    
    /** 
     * Returns the highest priority location for which there is a location.
     * 
     * @return Highest priority location.
     */
    public native PersistedLocation highestPriorityLocation();
    
    /** 
     * States whether this and @e other contacts are to be treated as the same.
     * 
     * @param other Contact to compare with.
     * @return True if same.
     */
    public native boolean isSameAs(PersistedContact other);
    
    /** 
     * Returns list of available location priority types.
     * 
     * @return List of available location priority types.
     */
    public native List<String> locationTypesList();
    
    /** 
     * Set display name.
     * 
     * @param displayName Display name.
     */
    public native void setDisplayName(String displayName);
    
    /** 
     * Set given name.
     * 
     * @param givenName Given name.
     */
    public native void setGivenName(String givenName);
    
    /** 
     * Set middle name.
     * 
     * @param middleName Middle name.
     */
    public native void setMiddleName(String middleName);
    
    /** 
     * Set family name.
     * 
     * @param familyName Family name.
     */
    public native void setFamilyName(String familyName);
    
    /** 
     * Set name prefix.
     * 
     * @param namePrefix Name prefix.
     */
    public native void setNamePrefix(String namePrefix);
    
    /** 
     * Set name suffix.
     * 
     * @param nameSuffix Name suffix.
     */
    public native void setNameSuffix(String nameSuffix);
    
    /** 
     * Set phone number for type.
     * 
     * @param type Type of number to set.
     * @param phoneNumber Phone number to set.
     */
    public native void setPhoneNumber(String type, String phoneNumber);
    
    /** 
     * Set location for type.
     * 
     * @param type Type of location to set.
     * @param location Location to set.
     */
    public native void setLocation(String type, PersistedLocation location);
    
    /** 
     * Set location priorities list.
     * 
     * @param priorities List of priorities.
     */
    public native void setLocationPrioritiesList(List<String> priorities);
    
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
     * Called once from the static block when the class is initialized, before any native method
     * can run.
     */
    private static native void initIDs();

    /**
     * The only link to the native object. It is 0 once finalize() has run.
     */
    private int mNativeID;

}
