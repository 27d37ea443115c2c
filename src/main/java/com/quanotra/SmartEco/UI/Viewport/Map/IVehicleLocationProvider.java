package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;

/**
 * Interface for the location of a vehicle.
 */
public interface IVehicleLocationProvider {

    /**
     * Vehicle location data returned by {@code getCurrent()}.
     */
    public static final class Result {

        /**
         * The vehicle position.
         */
        public final GeographicCoord mPosition;

        /**
         * The vehicle heading.
         */
        public final float mHeading;
        /** Whether the location is current. */
        public final boolean mIsCurrent;
        /**
         * The vehicle elevation.
         */
        public final float mElevation;

        /**
         * Constructor
         *
         * @param position
         *            The position.
         * @param heading
         *            The heading.
         * @param elevation
         *            The elevation.
         * @param isCurrent
         *            Whether the location is current.
         */
        public Result(GeographicCoord position, float heading, float elevation, boolean isCurrent) {
            // The position is stored as given, not copied. Constructor parameters come in the
            // order heading, elevation, isCurrent, which differs from the field order.
            this.mPosition = position;
            this.mHeading = heading;
            this.mIsCurrent = isCurrent;
            this.mElevation = elevation;
        }
    }

    /**
     * @return The current item of type {@code IVehicleLocationProvider.Result}.
     */
    Result getCurrent();
}
