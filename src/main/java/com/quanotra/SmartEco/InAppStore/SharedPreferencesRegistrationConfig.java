/*
 * Stores the three registration values in a SharedPreferences instance under key names chosen by
 * the caller, so several configs can share one preferences file by using different keys. Each set
 * or clear writes all three keys in one edit that is committed synchronously.
 */
package com.quanotra.SmartEco.InAppStore;

import android.content.SharedPreferences;

public class SharedPreferencesRegistrationConfig implements RegistrationConfig {

	private final SharedPreferences mPreferences;
	private final String mPrefKeyMagellanId;
	private final String mPrefKeyDeviceToken;
	private final String mPrefKeyUserToken;
	
	public SharedPreferencesRegistrationConfig(SharedPreferences preferences,
			String prefKeyMagellanId, String prefKeyDeviceToken,
			String prefKeyUserToken){
		mPreferences = preferences;
		mPrefKeyMagellanId = prefKeyMagellanId;
		mPrefKeyDeviceToken = prefKeyDeviceToken;
		mPrefKeyUserToken = prefKeyUserToken;
	}
	
	@Override
	public String getMagellanID() {
		// An absent key reads as an empty string here and for the device token, but getUserToken
		// returns null instead.
		return mPreferences.getString(mPrefKeyMagellanId, "");
	}

	@Override
	public String getDeviceToken() {
		return mPreferences.getString(mPrefKeyDeviceToken, "");
	}

	@Override
	public String getUserToken() {
		return mPreferences.getString(mPrefKeyUserToken, null);
	}

	@Override
	public void setRegistrationDetails(String magellanID, String deviceToken, String userToken) {
		mPreferences.edit()
			.putString(mPrefKeyMagellanId, magellanID)
			.putString(mPrefKeyDeviceToken, deviceToken)
			.putString(mPrefKeyUserToken, userToken)
			.commit();
	}

	@Override
	public void clearRegistrationDetails() {
		// Removing the keys makes each getter fall back to its default again.
		mPreferences.edit()
			.remove(mPrefKeyMagellanId)
			.remove(mPrefKeyDeviceToken)
			.remove(mPrefKeyUserToken)
			.commit();
	}

}
