/*
 * Wires the buttons of a simulation controls panel to the Engine's LocationProvider. This lets a
 * simulated drive along the route be started, paused, stepped through instructions, sped up,
 * reset, or have its panel hidden. The constructor attaches one shared click listener to each
 * direct child of the panel and looks up the start toggle and the speed button, whose text shows
 * the current speed factor. The listener fetches the LocationProvider on each click and branches
 * on the clicked view's ID. Speed changes take effect only while a simulation is running.
 */
package com.melvera.ORV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

public final class SimulationControlsManager {
    /**
     * These are Intent actions, and only ACTION_HIDE_VIEW is broadcast by this class.
     */
    public static final String ACTION_SHOW_VIEW = "com.melvera.ORV.Util.SimulationControlsManager.SHOW_VIEW";
    public static final String ACTION_HIDE_VIEW = "com.melvera.ORV.Util.SimulationControlsManager.HIDE_VIEW";
    public static final String ACTION_STOP_SIMULATION = "com.melvera.ORV.Util.SimulationControlsManager.STOP_SIMULATION";

    private static final String TAG = "SimulationControlsManager";
    /**
     * The speed factor doubles on each press up to this limit, then wraps back to
     * SPEED_FACTOR_DEFAULT.
     */
    private static final int SPEED_FACTOR_MAXIMUM = 32;
    private static final int SPEED_FACTOR_DEFAULT = 1;
    private final Engine mEngine;
    private final Button mSpeedFactorButton;
    private final ToggleButton mStartSimulationButton;
    private final ViewGroup mSimulationControlsViewGroup;
    /**
     * This is initialised as a field, so it already exists when the constructor registers it on
     * the child views.
     */
    private final View.OnClickListener mControlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            LocationProvider locationProvider = mEngine.getLocationProvider();

            switch (v.getId()) {
                case R.id.previousInstructionButton: {
                    if (locationProvider.isSimulating()) {
                        // Steps back one instruction, clamped at 0: if the next instruction is 0,
                        // the index becomes -1 and is reset to 0.
                        long newInstructionIndex = locationProvider.getNextSimulationInstruction() - 1;

                        if (newInstructionIndex < 0) {
                            newInstructionIndex = 0;
                        }

                        Logger.d(TAG, "Simulation: prev instruction " + newInstructionIndex);

                        locationProvider.setNextSimulationInstruction(newInstructionIndex);
                    }

                    break;
                }

                case R.id.startToggleButton: {
                    // The toggle's checked state has already flipped when onClick runs, so it
                    // reflects the requested state. Checked starts a first run when no simulation
                    // is active, and otherwise resumes. Unchecked pauses via
                    // toggleSimulation(true).
                    if (mStartSimulationButton.isChecked()// ToggleButton is now checked -> start/resume simulation
                            ) {
                        if (!locationProvider.isSimulating()) {
                            locationProvider.startSimulation(false);
                            Logger.i(TAG, "Simulation started");
                        } else {
                            locationProvider.toggleSimulation(false);
                            Logger.i(TAG, "Simulation resumed");
                        }
                    } else {// unchecked -> pause simulation
                        locationProvider.toggleSimulation(true);
                        Logger.i(TAG, "Simulation paused");
                    }

                    break;
                }

                case R.id.nextInstructionButton: {
                    Logger.d(TAG, "Simulation: next instruction " + locationProvider.getNextSimulationInstruction());
                    locationProvider.skipToNextSimulationInstruction();

                    break;
                }

                case R.id.replaySpeedFactorButton: {
                    // Starting from 1, the sequence is 1, 2, 4, 8, 16, 32. The next press gives
                    // 64, which exceeds 32 and wraps to 1. The float is truncated to int before it
                    // is applied.
                    float newSimulationSpeedFactor = locationProvider.getSimulationSpeedFactor() * 2.00f;

                    if (newSimulationSpeedFactor > SPEED_FACTOR_MAXIMUM) // check for limit
                    {
                        newSimulationSpeedFactor = SPEED_FACTOR_DEFAULT;
                    }

                    setReplaySpeedFactor(locationProvider, (int) newSimulationSpeedFactor);

                    break;
                }

                case R.id.resetButton: {
                    // The speed is reset before stopSimulation because setReplaySpeedFactor only
                    // acts while simulating. After the stop, it would leave the speed and the
                    // button text unchanged.
                    setReplaySpeedFactor(locationProvider, SPEED_FACTOR_DEFAULT);
                    locationProvider.setSimulationProgress(0);
                    locationProvider.setNextSimulationInstruction(0);

                    // Unchecks the toggle so that the next press takes the start path rather than
                    // resume.
                    mStartSimulationButton.setChecked(false);
                    locationProvider.stopSimulation();

                    // Restart navigation from start.
                    RouteDirector activeRouteDirector = mEngine.getActiveGuidanceManager().getActive();
                    if (activeRouteDirector != null) {
                        try {
                            activeRouteDirector.recalculate();
                        } finally {
                            activeRouteDirector.release();
                        }
                    }

                    Logger.i(TAG, "Simulation stopped");
                    break;
                }

                case R.id.hideButton: {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                    String key = v.getContext().getResources().getString(R.string.PREF_KEY_SIMULATION_CONTROLS);

                    // Stores false under the simulation-controls preference key, then broadcasts
                    // ACTION_HIDE_VIEW. This class does not change the panel's visibility itself.
                    pref.edit().putBoolean(key, false).apply();
                    v.getContext().sendBroadcast(new Intent(ACTION_HIDE_VIEW));

                    break;
                }
            }
        }
    };

    public SimulationControlsManager(final ViewGroup simulationControlsView, final Engine engine) {
        Assert.assertNotNull(simulationControlsView);
        Assert.assertNotNull(engine);
        mEngine = engine;

        // Only direct children get the listener, so controls nested inside child layouts receive
        // no click handling from this class.
        for (int i = 0; i < simulationControlsView.getChildCount(); i++) {// register controls for listeners
            View v = simulationControlsView.getChildAt(i);
            v.setOnClickListener(mControlsClickListener);
        }

        LocationProvider locationProvider = engine.getLocationProvider();

        mStartSimulationButton = (ToggleButton) simulationControlsView.findViewById(R.id.startToggleButton);
        mSpeedFactorButton = (Button) simulationControlsView.findViewById(R.id.replaySpeedFactorButton);

        // The button shows the provider's current factor truncated to int; for example, 4.0 gives
        // "4x".
        String replaySpeedText = String.format("%dx", (int) locationProvider.getSimulationSpeedFactor());
        mSpeedFactorButton.setText(replaySpeedText);

        // updateControls unchecks the toggle, so the panel starts in the stopped state whatever
        // the provider is doing.
        updateControls();

        mSimulationControlsViewGroup = simulationControlsView;
    }

    public void updateControls() {
        mStartSimulationButton.setChecked(false);
    }

    public ViewGroup getViewGroup() {
        return mSimulationControlsViewGroup;
    }

    /**
     * Does nothing when no simulation is running: neither the factor nor the button text changes,
     * so speed presses while stopped have no effect.
     */
    private void setReplaySpeedFactor(final LocationProvider locationProvider, final int speedFactor) {
        if (locationProvider.isSimulating()) {
            mSpeedFactorButton.setText(String.format("%dx", speedFactor));
            locationProvider.setSimulationSpeedFactor(speedFactor);
            Logger.d(TAG, "Simulation: set speed factor " + locationProvider.getSimulationSpeedFactor());
        }
    }
}
