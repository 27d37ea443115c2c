/*
 * Native-backed store of Checklist records per Driver. It lists the years that have data, fetches
 * checklists for one day or a start-to-end range, steps to the next or previous checklist, adds
 * checklists, and removes one or all of a driver's. addChecklist reports through
 * AddChecklistResult, which includes UNKNOWN_DRIVER. The private id constructor means instances
 * come only through JNI or reflection, and the class neither implements ReferenceCountable nor has
 * a finalize.
 */
package com.quanotra.EML.LogbookHOS;

import java.util.List;

public final class ChecklistManager {

    public native boolean isSameAs(ChecklistManager other);

    public native List<Integer> getAvailableYears(Driver driver);

    public native List<Checklist> getChecklist(Driver driver, CalendarDay start, CalendarDay end);
    public native List<Checklist> getChecklist(Driver driver, CalendarDay day);
    public native Checklist getNextChecklist(Checklist checklist);
    public native Checklist getPreviousChecklist(Checklist checklist);

    public native AddChecklistResult addChecklist(Checklist checklist);

    public native boolean removeChecklist(Checklist checklist);
    public native void removeAllChecklist(Driver driver);

    public static enum AddChecklistResult {
        ADD_SUCCESS,
        ADD_INTERNAL_ERROR,
        UNKNOWN_DRIVER
    }

    private static native void initIDs();

    static
    {
        initIDs();
    }

    private ChecklistManager(int nativeID)
    {
        mNativeID = nativeID;
    }

    private int mNativeID;
}
