/*
 * Manages the Wi-Fi link to a paired camera. It reads the paired network name and password from
 * default shared preferences and hands connection requests to a WifiConnector. It then turns that
 * connector's callbacks into OnGoProConnectionStateListener events. Before switching to the
 * camera, connect() records the BSSID of the network the device was on, so disconnect can fall
 * back to it and onConnected can report when it comes back. A network counts as the camera when
 * the first six hex digits of its BSSID are in GoProMacChecker's list. Static helpers build a
 * GoProClient for the camera model saved under TAG_GO_PRO, and stop recording before
 * disconnecting.
 */
package com.melvera.ORV.GoPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melvera.ORV.Util.Log;
import com.quanotra.EML.GoProClient;
import com.quanotra.EML.GoProStatusAndError;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class GoProUtils
{
	
	/**
	 * Bundle keys written by save() and read back by restore(); the two must stay in step.
	 */
	private static final String BUNDLE_KEY_WAS_CONNECTED_TO_GOPRO = "com.melvera.ORV.Util.mbWasConnectedToGoPro";
	
	private static final String	BUNDLE_KEY_ACTION_TYPE	= "com.melvera.ORV.Util.GoProUtils";
	
	public static final int		MINIMUM_MINUTES			= 1;

	/**
	 * The previous BSSID lives in shared preferences rather than in the bundle, so it outlives
	 * this object and is also seen by other instances, such as the temporary one
	 * stopGoProRecordAndDisconnect builds.
	 */
	private static final String	SETTING_KEY_PREVIOUS_WIFI_ID	= "com.melvera.ORV.Util.provious_wifi_bssid";
	
	private Context				mContext				= null;

	private ActionType			mAction					= ActionType.NOTHING;

	private OnGoProConnectionStateListener mListener	= null;
	
	/**
	 * Only restore() changes this flag; disconnectIfNeeded() disconnects only while it is false.
	 */
	private boolean mbWasConnectedToGoPro = false;
	
	private WifiManager mWifiManager = null;

	private WifiConnector		mConnector				= new WifiConnector();

	private final GoProMacChecker	mGoProChecker	= new GoProMacChecker();
	
	
	public static String		TAG_GO_PRO		= "GO_PRO";
	
	private WifiConnector.OnConnectionStateChangedListener mWifiConnectionListener = new WifiConnector.OnConnectionStateChangedListener() {
		
		@Override
		public void onDisconnected(WifiInfo wNewInfo) {
			// A null info is reported as a camera disconnect. Otherwise only leaving a camera
			// BSSID is reported, and false means no previous network was restored.
			if (mListener != null) {
				if (wNewInfo == null) {
					mListener.onGoProDisconnected(false);
				}
				else {
					if (isGoPro(wNewInfo.getBSSID())) {
						mListener.onGoProDisconnected(false);
					}
				}
			}			
		}
		
		@Override
		public void onConnected(WifiInfo wNewInfo) {
			// Joining a camera network reports the current gateway address as the camera IP.
			// Joining the saved previous network instead clears the saved BSSID, so it is not
			// matched again, and reports the restore.
			if (isGoPro(wNewInfo.getBSSID())) {
				doAction();
				if (mListener != null) {
					mListener.onGoProConnected(getGoProIp());
				}				
			}
			else if (isPreviousNetwork(wNewInfo)) {
				forgetPreviousNetworkID();
				if (mListener != null) {
					mListener.onPreviousNetworkRestored();
				}				
			}
		}
		
		@Override
		public void onTimout() {
			if (mListener != null) {
				mListener.onGoProConnectionTimout();
			}
		}
		
		@Override
		public void onError(WifiConnector.WifiConnectorError errType) {
			// Connector errors are only logged; the listener is not told.
			Log.e("GoProUtils", errType.toString());
		}
	};
	
	public GoProUtils(Context context)
	{
		mContext = context;
		// The adapter is attached here, so connector callbacks reach mListener as soon as one is
		// set.
		mConnector.setOnConnectionStateChangedListener(mWifiConnectionListener);
	}
	
	private WifiManager getWifiManager() { 
		if (mWifiManager == null) {
			mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiManager;
	}
	
	public void setOnGoProConnectionStateListener(OnGoProConnectionStateListener listener) { 
		mListener = listener;
	}

	public String getGoProBSSID() { 
		// Returns an empty string when nothing is paired; havePairedGoPro and connect treat that
		// as no camera.
		return getStringSetting("NETWORK_CONNECTION");
	}
	
	public String getGoProPassword() { 
		return getStringSetting("NETWORK_CONNECTION_PASS");
	}
	
	public String getGoProIp() { 
		// This is the gateway of whatever network is current, so it names the camera only while
		// joined to it.
		return mConnector.getGatewayIp(mContext);
	}
	
	/**
	 * Returns false when nothing is paired. If the current network is not the camera, it saves or
	 * clears the previous BSSID and asks the connector to join. If already fully associated with
	 * the camera, it returns true and fires onGoProConnected at once.
	 */
	public boolean connect() {
		boolean bResult = false;
		String bssid = getGoProBSSID();
		if (bssid.isEmpty()) {
			bResult = false;
		}
		else {
			if (havePairedGoPro()) {
				WifiInfo info = WifiConnector.getCurrentConnectionInfo(mContext);
				if (!isWifiInfoGoPro(info)) {
					// Only a completed association with a non-empty BSSID is worth returning to;
					// otherwise a stale saved BSSID is removed so disconnect() will not aim for
					// it.
					if (isConnectedWifiInfo(info)) {
						storePreviousNetworkID(info.getBSSID());
					}
					else {
						forgetPreviousNetworkID();
					}
					
					bResult = mConnector.connectBySSID(mContext, bssid);
				}
				else {
					if (WifiConnector.isInfoConnected(info)) {
						bResult = true;
						if (mListener != null) {
							String gwIpStr = getGoProIp();
							mListener.onGoProConnected(gwIpStr);
						}	
					}
					else {
						bResult = mConnector.connectBySSID(mContext, bssid);
					}
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * True only for non-null info with a non-empty BSSID in SupplicantState.COMPLETED.
	 */
	private boolean isConnectedWifiInfo(WifiInfo info) { 
		boolean res = false;
		
		if(info != null) {
			if (info.getBSSID() != null) {
				if (!info.getBSSID().isEmpty()) {
					if (info.getSupplicantState() == SupplicantState.COMPLETED) {
						res = true;
					}
					else {
						res = false;
					}
				}
				else {
					res = false;
				}
			}
			else {
				res = false;
			}
		}
		else {
			res = false;
		}
		
		return res;
	}
	
	public boolean disconnect() {
		return disconnect(true);
	}
	
	/**
	 * On the camera with a saved previous BSSID, it only disables the current network and reports
	 * the result to the listener, dropping the saved BSSID if disabling failed. With no saved
	 * BSSID, or with restorePrevConnection false, it disconnects through the connector with no
	 * listener call here. Off the camera it returns true and reports a disconnect without restore.
	 */
	public boolean disconnect(boolean restorePrevConnection) {
		boolean result;
		
		if (isConnectedToGoPro()) {
			if (restorePrevConnection) {
				String id = getPreviousNetworkID();
				if (!id.isEmpty()) { 
					result = mConnector.disableCurrentNetwork(mContext);
					if (!result) { 
						forgetPreviousNetworkID();
					}
					
					if (mListener != null) {
						mListener.onGoProDisconnected(result);
					}					
				}
				else {
					result = mConnector.disconnect(mContext);
				}
			}
			else { 
				result = mConnector.disconnect(mContext);
			}
		}
		else {
			result = true;
			if (mListener != null) {
				mListener.onGoProDisconnected(false);
			}
		}
		
		return result;
	}
	
	public boolean disconnectIfNeeded() {
		// The disconnect result is not passed on to the caller.
		if (!mbWasConnectedToGoPro) {
			disconnect();
		}
		return false;
	}
	
	private boolean isWifiInfoGoPro(WifiInfo info) { 
		boolean bResult = false;
		if (info != null) {
			if (info.getBSSID() != null) {
				bResult = isGoPro(info.getBSSID());
			}
		}
		
		return bResult;
	}
	
	public boolean isConnectedToGoPro() 
	{
		WifiInfo info = WifiConnector.getCurrentConnectionInfo(mContext);
		// Requires both a completed association and a camera BSSID.
		return (info.getSupplicantState() == SupplicantState.COMPLETED) && isWifiInfoGoPro(info);
	}

	public boolean isGoPro(String mac)
	{
		return mGoProChecker.isGoPro(mac);
	}
	
	public boolean isPreviousNetwork(WifiInfo info) {
		boolean res = false;
		if (info != null) {
			if (info.getBSSID() != null) {
				String id = getPreviousNetworkID();
				if (id != null) {
					// Exact, case-sensitive match against the BSSID that connect() saved.
					res = info.getBSSID().equals(id);
				}
			}
		}
		
		return res;
	}

	public boolean havePairedGoPro()
	{
		String ssid = getGoProBSSID();
		return !ssid.isEmpty();
	}

	public void restore(Bundle bundle)
	{
		// The pending action is restored and run before the flag and the connector state; doAction
		// sets mAction back to NOTHING for every value.
		Serializable value = bundle.getSerializable(BUNDLE_KEY_ACTION_TYPE);
		if (value != null)
		{
			mAction = (ActionType) value;
			doAction();
		}
		
		mbWasConnectedToGoPro = bundle.getBoolean(BUNDLE_KEY_WAS_CONNECTED_TO_GOPRO, false);
		
		mConnector.restoreState(bundle, mContext);
	}

	public void save(Bundle bundle)
	{
		bundle.putSerializable(BUNDLE_KEY_ACTION_TYPE, mAction);
		bundle.putBoolean(BUNDLE_KEY_WAS_CONNECTED_TO_GOPRO, mbWasConnectedToGoPro);		
		// The connector writes its own state into the same bundle, which restore() hands back to
		// it.
		mConnector.saveState(bundle);
	}

	public void release() { 
		mConnector.release(mContext);
	}
	
	private void doAction()
	{
		switch (mAction)
		{
			default:
				mAction = ActionType.NOTHING;
		}
	}

	/**
	 * Works through a temporary GoProUtils, so no listener hears its events. When a client can be
	 * built, it stops recording only if the status says so, releases the client and the status
	 * value, then disconnects with restore.
	 */
	public static void stopGoProRecordAndDisconnect(Activity activity)
	{
		GoProUtils goproutils = new GoProUtils(activity);

		if (goproutils.isConnectedToGoPro())
		{
			GoProClient client = GoProUtils.getGoProClient(activity, goproutils.getGoProIp(), goproutils.getGoProPassword());

			if (client != null)
			{
				GoProStatusAndError stat = client.getStatus();

				// The status value may be null, so both the recording check and its release guard
				// against that.
				if ((stat.value != null) && stat.value.isRecording())
				{
					client.stopVideoRecording();
				}

				client.release();

				if (stat.value != null)
				{
					stat.value.release();
				}
			}

			goproutils.disconnect();
		}
	}
	
	public static boolean isConnectedToGoPro(Context context) { 
		GoProMacChecker checker = new GoProMacChecker();
		WifiInfo info = WifiConnector.getCurrentConnectionInfo(context);
		
		// Unlike the instance method, this uses WifiConnector.isInfoConnected and the checker
		// overload that accepts a null WifiInfo.
		return WifiConnector.isInfoConnected(info) && checker.isGoPro(info);
	}
	
	public static boolean isGoPro(Context context, String bssid) { 
		GoProMacChecker checker = new GoProMacChecker();
		
		return checker.isGoPro(bssid);
	}
	
	/**
	 * Returns null when not on a camera network or when building the client throws. The model int
	 * saved under TAG_GO_PRO picks the client: 2 gives the Hero4 client, built from the URL alone.
	 * Every other value, including the -1 default for a missing setting, gives the Hero3 client
	 * with the password.
	 */
	public static GoProClient getGoProClient(Context context, String url, String password) { 
		
		GoProClient proClient = null;
		
		try {
			if (isConnectedToGoPro(context)) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
				GoPro val = GoPro.getValue(settings.getInt(TAG_GO_PRO, -1));
				if (val == GoPro.Hero4) {
					proClient = EngineManager.getEngineManager().getEngine().getGoProHero4Client(url);
				}
				else {
					proClient = EngineManager.getEngineManager().getEngine().getGoProHero3Client(url, password); 
				}
			}
		}
		catch (Exception e){
			Log.e("GoProUtils", e.toString());
		}
		
		return proClient;
	}
	
	// - Settings -----------------------------------------------------------------------------
	
	private String getStringSetting(String key) { 
		// Missing keys read as an empty string, which callers treat as not set.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
	}
	
	private boolean setStringSetting(String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit() writes synchronously and returns whether the write succeeded.
		return settings.edit().putString(key, value).commit();
	}
	
	private boolean getBooleanSetting(String key) { 
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, false);
	}
	
	private boolean setBooleanSetting(String key, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.edit().putBoolean(key, value).commit();
	}
	
	private void storePreviousNetworkID(String id) { 
		setStringSetting(SETTING_KEY_PREVIOUS_WIFI_ID, id);
	}
	
	private String getPreviousNetworkID() { 
		return getStringSetting(SETTING_KEY_PREVIOUS_WIFI_ID);
	}
	
	private void forgetPreviousNetworkID() { 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Removes the key rather than storing a value; later reads through getStringSetting return
		// an empty string.
		settings.edit().remove(SETTING_KEY_PREVIOUS_WIFI_ID).commit();
	}
	
	// ------------------------------------------------------------------------------------------
	private static class GoProMacChecker
	{
		private static final String MAC_ADDRESS_SEPARATOR = ":";
		/**
		 * Six-digit upper-case hex prefixes compared with the start of a BSSID.
		 */
		private final List<String> mMacList = Arrays.asList("F4DD9E", "D89685", "D4D919", "044169", "D6D919");

		public boolean isGoPro(WifiInfo info)
		{
			if (info == null)
			{
				return false;
			}

			if (info.getBSSID() == null)
			{
				return false;
			}

			return isGoPro(info.getBSSID());
		}

		public boolean isGoPro(String mac)
		{
			if (mac == null)
			{
				return false;
			}

			// Separators are stripped and case is folded before comparing: "ab:cd:ef:01:02:03"
			// becomes "ABCDEF010203", giving prefix "ABCDEF". A null input, or one shorter than
			// six characters after stripping, returns false.
			mac = mac.replace(MAC_ADDRESS_SEPARATOR, "").toUpperCase();
			String prefix;

			try
			{
				prefix = mac.substring(0, 6);
			}
			catch (IndexOutOfBoundsException e)
			{
				return false;
			}

			return mMacList.contains(prefix);
		}
	}

	private static enum ActionType
	{
		NOTHING,
		START_RECORDING,
		STOP_RECORDING,
	}
	
	public enum GoPro {
		Undefined(0),
		Hero3(1), 
		Hero4(2);
		
		final int type;
		
		GoPro(int val) {
			type = val;
		}
		
		public int getType() { 
			return type;
		}
		
		/**
		 * Reverses getType: 1 gives Hero3, 2 gives Hero4, and anything else, such as the -1
		 * default, gives Undefined.
		 */
		public static GoPro getValue(int type) {
			GoPro res = GoPro.Undefined;
			
			switch (type) {
			case 1: 
				res = Hero3;
				break;
			case 2:
				res = Hero4;
				break;
			default: 
				res = Undefined;				
			}
			return res;
		}
	}
	
	public interface OnGoProConnectionStateListener {
		void onGoProConnected(String gwIP);
		/**
		 * The flag is true only when disconnect() disabled the camera network while a previous
		 * BSSID was saved.
		 */
		void onGoProDisconnected(boolean bRestoredPrevNetwork);
		void onGoProConnectionTimout();
		void onPreviousNetworkRestored();
	}
	
}
