package com.quanotra.SmartEco.LocalDataPoint;

/**
 * Decides which places found by the search providers are shown.
 */
public interface DataPointVisibilityProvider
{
	/** Told when the visibility settings change. */
	interface OnChangeListener
	{
		void onDataPointVisibilityChange();
	}

	boolean isDataPointVisible(SearchDataPoint dataPoint);

	void addChangeListener(OnChangeListener listener);
}
