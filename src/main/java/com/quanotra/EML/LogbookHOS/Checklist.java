/*
 * Reference-counted native inspection checklist tied to a Driver and a CalendarDay, holding a
 * CheckStatus per element; setElement sets the status of one CheckType. The only constructor is
 * private and takes a native id, so Java code gets instances from the static CreateChecklist
 * factories, one of which also takes initial element statuses. finalize runs checkRelease before
 * clearing the id.
 */
package com.quanotra.EML.LogbookHOS;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class Checklist implements ReferenceCountable
{

    public native boolean isSameAs(Checklist other);

    public native void setElement(CheckType element, CheckStatus value);

    public native Driver getDriver();
    public native CalendarDay getDate();
    public native List<CheckStatus> getCheckedElements();


    public static native Checklist CreateChecklist(Driver driver, CalendarDay day, List<CheckStatus> elements);
    public static native Checklist CreateChecklist(Driver driver, CalendarDay day);

    @Override public native void logRefCount();
    @Override public native void retain();
    @Override public native void release();

    public enum CheckType {
        ServiceBrakes,
        ParkingBrake,
        SteeringMechanism,
        LightingDevicesAndReflectors,
        Tires,
        Horn,
        WindshieldWipers,
        RearVisionMirrors,
        CouplingDevices,
        WheelsAndRims,
        EmergencyEquipment,
        IntermodalBrakes,
        IntermodalLighting,
        IntermodalWheels,
        IntermodalAirLineConnections,
        IntermodalKingPinUpperCouplingDevice,
        IntermodalRails,
        IntermodalTieDownBolsters,
        IntermodalLockingPins,
        IntermodalSliders,
        /**
         * CheckTypeEnumSize is last, so its ordinal, 20, equals the number of constants declared
         * before it.
         */
        CheckTypeEnumSize
    }

    public enum CheckStatus {
        Pass,
        Failed,
        NotChecked
    }

    @Override protected void finalize()
	{
        checkRelease();
		mNativeID = 0;
	}

    static
    {
        initIDs();
    }

    private static native void initIDs();
    private native void checkRelease();

    private Checklist(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
