package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence. Only the members the app calls; the builder keeps
 * what it is given.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        /**
         * The real build() throws when the request id, transition types, region or expiration was
         * never set; this one checks nothing and keeps only the request id.
         */
        public Geofence build() {
            final String requestId = mRequestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return requestId;
                }
            };
        }
    }
}
