package com.quanotra.SmartEco.Persistence;

/**
 * A saved place whose weather is kept up to date.
 */
public class PersistedWeatherSyncLocation extends PersistedLocation {

	public PersistedWeatherSyncLocation(BackingEntity backingEntity, DataStore.Transaction transaction) {
		super(backingEntity, transaction);
	}
}
