package com.quanotra.AppUtils.InAppStore;

import com.quanotra.EML.ShadowEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native store controller behind StoreController (libEML, not in this
 * repository): reinit answers that the store is set up and getStoreData hands back the store's
 * Java face; everything else keeps Robolectric's native defaults (no products, no licences).
 */
@Implements(StoreController.class)
public class ShadowStoreController {
    @Implementation
    protected boolean reinit() {
        return true;
    }

    @Implementation
    protected StoreData getStoreData() {
        return ShadowEngine.face(StoreData.class);
    }
}
