package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api token, the type of LocationServices.API that
 * GoogleApiClient.Builder.addApi takes. It carries nothing here.
 */
public final class Api {

    public Api() {
    }
}
