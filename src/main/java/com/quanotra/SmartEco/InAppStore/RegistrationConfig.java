/*
 * Defines storage for an ID, a device token and a user token, with read, set-all and clear
 * operations.
 */
package com.quanotra.SmartEco.InAppStore;

public interface RegistrationConfig {

	public abstract String getMagellanID();

	public abstract String getDeviceToken();

	public abstract String getUserToken();

	public abstract void setRegistrationDetails(String magellanID, String deviceToken, String userToken);
	public abstract void clearRegistrationDetails();

}
