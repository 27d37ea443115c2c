package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Alerts.SafetyAlert;

/**
 * Consulted on every refresh, so enabling or disabling a type takes effect immediately.
 */
public interface SafetyAlertTypeFilter
{
	/** Used to make a safety alert list filterable in realtime 
	 * 
	 * @param alertType The alert type in question
	 * @return <code>true</code> if the alert type should be included in list
	 */
	boolean isAlertEnabled(SafetyAlert.Type alertType);
}
