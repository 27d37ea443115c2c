package com.quanotra.EML.NetworkAdministrator;

import com.quanotra.EML.ShadowEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's network choice behind NetworkAdministrator (libEML, not in this
 * repository): the network to use is the NetworkMetric face, whose type keeps Robolectric's native
 * default (none chosen).
 */
@Implements(NetworkAdministrator.class)
public class ShadowNetworkAdministrator {
    @Implementation
    protected NetworkMetric getNetworkToUse() {
        return ShadowEngine.face(NetworkMetric.class);
    }
}
