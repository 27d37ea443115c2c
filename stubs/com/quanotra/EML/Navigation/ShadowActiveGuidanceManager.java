package com.quanotra.EML.Navigation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's guidance manager behind ActiveGuidanceManager (libEML, not in
 * this repository): getConfig hands back a configuration for the caller to change and set, and
 * the state, its own and that of the guidance snapshots it fills, is always STATE_INACTIVE (no
 * route); the rest keeps Robolectric's native defaults.
 */
@Implements(ActiveGuidanceManager.class)
public class ShadowActiveGuidanceManager {
    @Implementation
    protected ActiveGuidanceManager.Config getConfig() {
        return new ActiveGuidanceManager.Config();
    }

    @Implementation
    protected ActiveGuidanceManager.State getState() {
        return ActiveGuidanceManager.State.STATE_INACTIVE;
    }

    /** The guidance snapshot's state: inactive, as its manager's. */
    @Implements(ActiveGuidanceManager.GuidanceInfo.class)
    public static class ShadowGuidanceInfo {
        @Implementation
        protected ActiveGuidanceManager.State getState() {
            return ActiveGuidanceManager.State.STATE_INACTIVE;
        }
    }
}
