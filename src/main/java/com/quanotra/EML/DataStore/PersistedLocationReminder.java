package com.quanotra.EML.DataStore;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;

/** Class to define the functions of a persisted location reminder */
public final class PersistedLocationReminder
	implements ReferenceCountable
{
    /**
     * Private, so no other Java class can construct a reminder. Text, name, radius, type and
     * location all live natively behind this id. setLocation() takes a Location while
     * getLocation() returns a PersistedLocation.
     */
    private PersistedLocationReminder(int nativeID)
    { mNativeID = nativeID; }

    static { initIDs(); }

    /** 
     * Destructor.
     */
    protected void finalize()
    {
        // checkRelease() must run before the id is cleared, since it works through that id.
        checkRelease();
        // Zeroed only after the check.
        mNativeID = 0;
    }

    /**
     * The text associated with this reminder.
     * 
     * @return The reminder text.
     */
    public native String getText();

    /**
     * The name associated with this reminder.
     * 
     * @return The reminder name.
     */
    public native String getName();

    /**
     * The location associated with this reminder.
     * 
     * @return The reminder location.
     */
    public native PersistedLocation getLocation();

    /**
     * The radius associated with this reminder.
     * 
     * @return The location radius.
     */
    public native int getRadius();

    /**
     * The type associated with this reminder.
     * 
     * @return The reminder type.
     */
    public native ReminderType getType();

    /** 
     * States whether this and @e other reminders have the same values.
     * 
     * @param other Reminder to compare with.
     * @return True if both reminders are the same.
     */
    public native boolean isSameAs(PersistedLocationReminder other);

    /**
     * Sets the text associated with this reminder.
     * 
     * @param aText The text.
     */
    public native void setText(String aText);

    /**
     * Sets the name associated with this reminder.
     * 
     * @param aName The name.
     */
    public native void setName(String aName);

    /**
     * Sets the location associated with this reminder.
     * 
     * @param aLocation The location.
     */
    public native void setLocation(Location aLocation);

    /**
     * Sets the radius associated with this reminder.
     * 
     * @param aRadius The location radius.
     */
    public native void setRadius(int aRadius);

    /**
     * Sets the type associated with this reminder.
     * 
     * @param aType The location type.
     */
    public native void setType(ReminderType aType);
    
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
     * Kind of reminder. Values of this enum are returned by getType() and accepted by setType().
     */
    public enum ReminderType
    {
        ENTRY,
        EXIT
    };
    
    /**
     * Native check run when this object is finalized.
     */
    private native void checkRelease();

    /**
     * Called once from the static block, before any native method is used.
     */
    private static native void initIDs();

    /**
     * Native handle for this reminder. It is 0 once finalized.
     */
    private int mNativeID;

}
