package com.quanotra.EML.Outdoor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's trip computer behind TripComputerManager (libEML, not in this
 * repository), where the app reads it: the current trip's dirt miles are what the app last set
 * none after a reset; the cumulative dirt miles and trails are what
 * the app last set (the sync sets them from the LiveDb server), an added trail counted in, none
 * after a reset. Saving keeps the cumulative figures in a file in the engine's folder, which the
 * trip computer starts from (a restart keeps them).
 */
@Implements(TripComputerManager.class)
public class ShadowTripComputerManager {
    private double mDirtMiles;
    private int mTrails;
    private double mCurrentDirtMiles;
    private boolean mLoaded;

    /** The file of the engine's folder that keeps the cumulative figures, null where none. */
    private static File file() {
        File folder = UserStore.folder();
        return folder == null ? null : new File(folder, "trip-computer");
    }

    /** The cumulative figures last saved, once. */
    private void load() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        File file = file();
        try {
            if (file != null && file.exists()) {
                String[] figures = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split(" ");
                mDirtMiles = Double.parseDouble(figures[0]);
                mTrails = Integer.parseInt(figures[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void saveCumulativeTripcomputer() {
        load();
        File file = file();
        try {
            if (file != null) {
                Files.write(file.toPath(), (mDirtMiles + " " + mTrails).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void setCumulativeTripDirtMiles(double value) {
        load();
        mDirtMiles = value;
    }

    @Implementation
    protected double getCumulativeTripDirtMiles() {
        load();
        return mDirtMiles;
    }

    @Implementation
    protected void setCumulativeTripTrails(int value) {
        load();
        mTrails = value;
    }

    @Implementation
    protected int getCumulativeTripTrails() {
        load();
        return mTrails;
    }

    @Implementation
    protected void resetCumulativeTripData() {
        load();
        mDirtMiles = 0;
        mTrails = 0;
    }

    @Implementation
    protected void addTrails() {
        load();
        mTrails++;
    }

    @Implementation
    protected void setCurrentTripDirtMiles(double value) {
        mCurrentDirtMiles = value;
    }

    @Implementation
    protected double getCurrentTripDirtMiles() {
        return mCurrentDirtMiles;
    }

    @Implementation
    protected void resetCurrentTripData() {
        mCurrentDirtMiles = 0;
    }
}
