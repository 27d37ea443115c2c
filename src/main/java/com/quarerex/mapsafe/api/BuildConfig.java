package com.quarerex.mapsafe.api;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
