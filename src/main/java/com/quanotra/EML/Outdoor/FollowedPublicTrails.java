/*
 * Wraps a native list of followed public trails, tied to an owner's native ID, and answers the
 * available count, the count, and whether a trail URI is present.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

public class FollowedPublicTrails {

    private int mNativeID;
    private int mOwnerNativeID;

    @Override
    protected void finalize() {
        mOwnerNativeID = 0;
    }

    public FollowedPublicTrails(int OwnerNativeID) {
        // A false result is only logged; the constructor still returns an instance.
        if (!nativeConstructor(OwnerNativeID)) {
            Log.d("FollowedPublicTrails", "Creation failed");
        }
    }

    private native boolean nativeConstructor(int OwnerNativeID);

    public native int getAvailableCount();

    public native int getCount();

    public native boolean hasTrail(String URI);

}
