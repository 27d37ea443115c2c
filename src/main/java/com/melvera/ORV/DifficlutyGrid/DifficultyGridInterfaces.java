/*
 * Single-method callback that hands one int value to a listener.
 */
package com.melvera.ORV.DifficlutyGrid;

public interface DifficultyGridInterfaces {
    public void notify(int value);
}
