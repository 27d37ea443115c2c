package com.quanotra.EML.NetworkAdministrator;

import com.quanotra.EML.ShadowEngine;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's network choice behind NetworkAdministrator (libEML, not in this
 * repository): it keeps which networks the app marks active, and the network to use is the first
 * of them in NetworkType's order (while none is, the type keeps Robolectric's native default: none
 * chosen).
 */
@Implements(NetworkAdministrator.class)
public class ShadowNetworkAdministrator {
    private static final Map<NetworkMetric, NetworkMetric.NetworkType> sChosen = new WeakHashMap<NetworkMetric, NetworkMetric.NetworkType>();
    private final Set<NetworkMetric.NetworkType> mActive = EnumSet.noneOf(NetworkMetric.NetworkType.class);

    @Implementation
    protected void setActive(NetworkMetric.NetworkType type, boolean active, String name, String address) {
        if (active) {
            mActive.add(type);
        } else {
            mActive.remove(type);
        }
    }

    @Implementation
    protected NetworkMetric getNetworkToUse() {
        NetworkMetric metric = ShadowEngine.face(NetworkMetric.class);
        synchronized (sChosen) {
            sChosen.put(metric, mActive.isEmpty() ? null : mActive.iterator().next());
        }
        return metric;
    }

    /** The engine's description of the network it chose: its type. */
    @Implements(NetworkMetric.class)
    public static class ShadowNetworkMetric {
        @RealObject
        private NetworkMetric mMetric;

        @Implementation
        protected NetworkMetric.NetworkType getNetworkType() {
            synchronized (sChosen) {
                return sChosen.get(mMetric);
            }
        }
    }
}
