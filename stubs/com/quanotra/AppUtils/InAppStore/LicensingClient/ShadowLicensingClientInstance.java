package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.EML.ShadowEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native licensing client behind LicensingClientInstance (libEML, not in this
 * repository): createInstance hands back the client's Java face; its requests keep Robolectric's
 * native defaults, so no licence is ever granted.
 */
@Implements(LicensingClientInstance.class)
public class ShadowLicensingClientInstance {
    @Implementation
    protected static LicensingClientInstance createInstance() {
        return ShadowEngine.face(LicensingClientInstance.class);
    }
}
