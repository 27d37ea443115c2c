/*
 * Joins a saved Wi-Fi network picked by SSID or BSSID by scanning, enabling the matching saved
 * configuration, and waiting for broadcasts; it also disconnects, disables, adds and removes saved
 * networks. A connect request needs mState IDLE and Wi-Fi on, starts a scan and stores its target
 * in mPreConnectState. The scan-results receiver then enables the match, and the network-state
 * receiver reports success once the required network id connects. Each receiver registration sets
 * mState and arms a 60-second timeout, and each unregister returns it to IDLE. Results reach the
 * listener only through CallbackHandler posts, and saveState/restoreState carry an operation in
 * flight across a context change.
 */
package com.melvera.ORV.GoPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class WifiConnector {
	private static final int NO_NETWORK_ID = -1;
	/**
	 * Bundle keys used by saveState and restoreState; the four keys must stay distinct or one
	 * saved value would overwrite another.
	 */
	private static final String BUNDLE_KEY_STATE = "com.melvera.ORV.Util.WifiConnector.mState";
	private static final String BUNDLE_KEY_DISCONNECT_WIFI_INFO = "com.melvera.ORV.Util.WifiConnector.mDisconnectInfo";
	private static final String BUNDLE_KEY_NET_ID = "com.melvera.ORV.Util.WifiConnector.mRequiredNetworkId";
	private static final String BUNDLE_KEY_PRE_CONNECT_STATE = "com.melvera.ORV.Util.WifiConnector.PreConnectState";
	
	/**
	 * IDLE is the only state in which checkWifiState accepts a new request; the other three each
	 * mean one receiver is registered and a timeout is pending.
	 */
	private enum State {
		IDLE, CONNECTION, DISCONNECTION, SCANNING
	}

	/**
	 * Reported through onError; toString returns the readable text, so the constant can be shown
	 * to a user directly.
	 */
	public static enum WifiConnectorError {
		NOT_ENABLED("Wifi in not enabled"),
		SCANNING_ERROR("Can not start wifi scan"),
		NOT_FOUND("No wifi hotspot found"),
		NOT_CONFIGURED("No wifi hotspot found"),
		CAN_NOT_ENABLE("Can not enable hotspot"),
		CAN_NOT_DISABLE("Can not disable hotspot"),
		CAN_NOT_RECONNECT("Can not reconnect to hotspot"),
		CAN_NOT_DISCONNECT("Can not disconnect from current hotspot"),
		INCORRECT_STATE("Previous operation is not completed"),
		ERROR_AUTHENTICATING("Wifi authentication error");

		private final String error_text;

		WifiConnectorError(String error_text) {
			this.error_text = error_text;
		}

		@Override
		public String toString() {
			return error_text;
		}
	}

	public static interface OnConnectionStateChangedListener {
		public void onConnected(WifiInfo info);

		public void onDisconnected(WifiInfo info);

		public void onTimout();

		public void onError(WifiConnectorError error);
	}

	/**
	 * Delivers every listener call by posting a Runnable, so the listener runs later on the looper
	 * of the thread that created this handler, never inside the caller or receiver. A listener
	 * that is null when the Runnable runs simply skips the call. WifiConnector also keeps a strong
	 * reference in mListener, so the weak one does not let the listener be collected while the
	 * connector is alive.
	 */
	private static class CallbackHandler extends Handler implements OnConnectionStateChangedListener {
		private WeakReference<OnConnectionStateChangedListener> mListener = new WeakReference<OnConnectionStateChangedListener>(null);

		public void setListener(OnConnectionStateChangedListener listener) {
			mListener = new WeakReference<WifiConnector.OnConnectionStateChangedListener>(listener);
		}

		@Override
		public void onConnected(final WifiInfo wifiinfo) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener.get() != null) {
						mListener.get().onConnected(wifiinfo);
					}
				}
			});
		}

		@Override
		public void onDisconnected(final WifiInfo wifiinfo) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener.get() != null) {
						mListener.get().onDisconnected(wifiinfo);
					}
				}
			});
		}

		@Override
		public void onTimout() {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener.get() != null) {
						mListener.get().onTimout();
					}
				}
			});
		}

		@Override
		public void onError(final WifiConnectorError error) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener.get() != null) {
						mListener.get().onError(error);
					}
				}
			});
		}
	}

	/**
	 * Holds what the scan-results receiver needs to finish a connect request: the matcher and
	 * target id, whether to wait for the connected broadcast, and the network id that was current
	 * before the request, so it can be re-enabled afterwards. It is Serializable so saveState can
	 * put it into a Bundle.
	 */
	private static class PreConnectState implements Serializable {
		public ListMagic.Checker<ScanResult, String> checker;
		public String id;
		public boolean checkstatus;
		public int currentNetId;

		public PreConnectState(ListMagic.Checker<ScanResult, String> checker, String id, boolean checkstatus, int currentNetId) {
			this.checker = checker;
			this.id = id;
			this.checkstatus = checkstatus;
			this.currentNetId = currentNetId;
		}
	}

	/**
	 * Shared by the public requests, both receivers and the timeout handler; all of them run their
	 * logic only when this value allows it.
	 */
	private State mState = State.IDLE;
	private WifiInfo mDisconnectInfo = null;
	/**
	 * Network id the CONNECTION wait must see in the connected broadcast; NO_NETWORK_ID while not
	 * connecting.
	 */
	private int mRequiredNetworkId = NO_NETWORK_ID;
	private PreConnectState mPreConnectState = null;
	private CallbackHandler mCallback = new CallbackHandler();
	private OnConnectionStateChangedListener mListener = null;

	/**
	 * Both references are replaced together, so the posted callbacks and the field always point at
	 * the same listener.
	 */
	public void setOnConnectionStateChangedListener(OnConnectionStateChangedListener listener) {
		mListener = listener;
		mCallback.setListener(listener);
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean connect(Context context, String bssid) {		
		return connectByBSSID(context, bssid);
	}

	/**
	 * These four entry points differ only in the matcher and in whether the connected state is
	 * waited for; the NoCallback variants stop right after enabling the network, so onConnected is
	 * never sent for them, although errors still are.
	 */
	public boolean connectBySSID(Context context, String ssid) {
		return checkAndConnect(context, ssid, new ListMagic.SRSSIDChecker(), true);
	}

	public boolean connectByBSSID(Context context, String bssid) {
		return checkAndConnect(context, bssid, new ListMagic.SRBSSIDChecker(), true);
	}

	public boolean connectByBSSIDNoCallback(Context context, String bssid) {
		return checkAndConnect(context, bssid, new ListMagic.SRBSSIDChecker(), false);
	}

	public boolean connectBySSIDNoCallback(Context context, String ssid) {
		return checkAndConnect(context, ssid, new ListMagic.SRSSIDChecker(), false);
	}

	/**
	 * Returns true only when a scan was started; the connection itself finishes later in
	 * mScanReceiver. The previous network id is read before scanning so it can be re-enabled once
	 * the new connection succeeds. On failure the state stays IDLE and SCANNING_ERROR is posted.
	 */
	private boolean checkAndConnect(Context context, String id, ListMagic.Checker<ScanResult, String> checker, boolean checkstatus) {
		boolean res = false;
		WifiManager wifiManager = getWifiManager(context);

		if (checkWifiState(wifiManager)) {
			int currentNetId = getCurrentNetworkId(context);

			if (wifiManager.startScan()) {
				registerWifiScanReceiver(context);
				mPreConnectState = new PreConnectState(checker, id, checkstatus, currentNetId);

				res = true;
			} else {
				mCallback.onError(WifiConnectorError.SCANNING_ERROR);
			}
		}

		return res;
	}

	/**
	 * Matches the SSID reported by the current connection against the saved configurations; if no
	 * saved entry matches, the result is NO_NETWORK_ID, which later callers read as having no
	 * current network.
	 */
	private int getCurrentNetworkId(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		WifiInfo info = wifiManager.getConnectionInfo();
		WifiConfiguration config = ListMagic.findInList(wifiManager.getConfiguredNetworks(), new ListMagic.SSIDChecker(), info.getSSID());

		return config != null ? config.networkId : NO_NETWORK_ID;
	}

	/**
	 * Runs after the scan finished: the target must be in the fresh scan results, and its SSID
	 * must also belong to a saved configuration, otherwise NOT_FOUND or NOT_CONFIGURED is posted.
	 */
	private boolean connect(Context context, String id, ListMagic.Checker<ScanResult, String> checker) {
		boolean res = false;
		WifiManager wifiManager = getWifiManager(context);
		ScanResult sr = ListMagic.findInList(wifiManager.getScanResults(), checker, id);

		if (sr != null) {
			res = doConnectToPreconfiguredNetwork(context, wifiManager, sr.SSID);
		} else {
			mCallback.onError(WifiConnectorError.NOT_FOUND);
		}

		return res;
	}

	private boolean doConnectToPreconfiguredNetwork(Context context, WifiManager wifiManager, String ssid) {
		boolean res = false;
		final WifiConfiguration wc = ListMagic.findInList(wifiManager.getConfiguredNetworks(), new ListMagic.SSIDChecker(), ssid);

		if (wc != null) {
			res = doConnect(context, wifiManager, wc.networkId, true);
		} else {
			mCallback.onError(WifiConnectorError.NOT_CONFIGURED);
		}

		return res;
	}

	/**
	 * Passing true to enableNetwork asks the framework to connect and to disable the other saved
	 * networks, which is why tryToEnablePreviousNetwork re-enables the earlier one after success
	 * or an authentication error.
	 */
	private boolean doConnect(Context context, WifiManager wifiManager, int networkId, boolean checkstatus) {
		boolean res = true;

		if (wifiManager.enableNetwork(networkId, true)) {
			if(checkstatus) {
				// Registering here moves the state from IDLE, set by the scan receiver just
				// before, to CONNECTION, so the receiver waits only for this networkId.
				registerNetworkStateReceiver(context, State.CONNECTION, networkId);
			}
		} else {
			mCallback.onError(WifiConnectorError.CAN_NOT_ENABLE);
			res = false;
		}

		return res;
	}

	/**
	 * If the supplicant is already DISCONNECTED, onDisconnected(null) is posted at once and
	 * nothing is registered.
	 */
	public boolean disconnect(Context context) {
		boolean res = false;
		WifiManager wifiManager = getWifiManager(context);

		if (checkWifiState(wifiManager)) {
			if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.DISCONNECTED) {
				// The receiver is registered before disconnect is called so the DISCONNECTED
				// broadcast cannot arrive before anyone listens; if the call fails, unregistering
				// puts the state back to IDLE.
				registerNetworkStateDisconnectReceiver(context, getCurrentConnectionInfo(context));
				mDisconnectInfo = getCurrentConnectionInfo(context);

				if (!(res = wifiManager.disconnect())) {
					unregisterNetworkStateReceiver(context);
					mCallback.onError(WifiConnectorError.CAN_NOT_DISCONNECT);
				}
			} else {
				mCallback.onDisconnected(null);
				res = true;
			}
		}

		return res;
	}

	/**
	 * Unlike disconnect this finishes synchronously: onDisconnected is posted as soon as
	 * disableNetwork succeeds, without waiting for a broadcast or a timeout.
	 */
	public boolean disableCurrentNetwork(Context context) {
		boolean res = false;
		WifiManager wifiManager = getWifiManager(context);

		if (checkWifiState(wifiManager)) {
			int currentNetId = getCurrentNetworkId(context);

			if (currentNetId == NO_NETWORK_ID) {
				mCallback.onDisconnected(null);
				res = true;
			} else {
				mDisconnectInfo = getCurrentConnectionInfo(context);

				res = wifiManager.disableNetwork(currentNetId);

				if (res) {
					mCallback.onDisconnected(mDisconnectInfo);
				} else {
					mCallback.onError(WifiConnectorError.CAN_NOT_DISABLE);
				}
			}
		}

		return res;
	}

	/**
	 * An existing saved entry with the same SSID is removed first so repeated calls do not add
	 * duplicates. The SSID and key are wrapped in double quotes, so a name GoPro is stored as
	 * "GoPro" with quotes; the framework returns -1 when adding fails.
	 */
	public boolean addNetwork(Context context, String ssid, String password) {
		WifiManager w = getWifiManager(context);
		removeNetworkBySSID(w, ssid);

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = String.format("\"%s\"", ssid);
		wifiConfig.preSharedKey = String.format("\"%s\"", password);

		int netId = w.addNetwork(wifiConfig);

		return netId != -1;
	}

	public boolean removeNetworkBySSID(Context context, String id) {
		return removeNetworkBySSID(getWifiManager(context), id);
	}

	private boolean removeNetworkBySSID(WifiManager w, String id) {
		WifiConfiguration conf = ListMagic.findInList(w.getConfiguredNetworks(), new ListMagic.SSIDChecker(), id);

		return conf != null ? w.removeNetwork(conf.networkId) : false;
	}

	/**
	 * Every public operation that goes through this check is refused while another one is in
	 * flight, which keeps one receiver registration at a time.
	 */
	private boolean checkWifiState(WifiManager wifiManager) {
		boolean res = false;

		if (mState != State.IDLE) {
			mCallback.onError(WifiConnectorError.INCORRECT_STATE);
		} else if (!wifiManager.isWifiEnabled()) {
			mCallback.onError(WifiConnectorError.NOT_ENABLED);
		} else {
			res = true;
		}

		return res;
	}

	private void enableAllNetworks(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		List<WifiConfiguration> configlist = wifiManager.getConfiguredNetworks();

		if (configlist != null) {
			for (WifiConfiguration config : configlist) {
				wifiManager.enableNetwork(config.networkId, false);
			}
		}
	}

	private boolean enableNetwork(Context context, int netId) {
		return netId != NO_NETWORK_ID ? getWifiManager(context).enableNetwork(netId, false) : false;
	}

	/**
	 * Uses enableNetwork with false, so the earlier network becomes selectable again without a
	 * connect attempt; resetting currentNetId makes this run only once per request.
	 */
	private void tryToEnablePreviousNetwork(Context context) {
		if (mPreConnectState != null) {
			if (mPreConnectState.currentNetId != NO_NETWORK_ID) {
				enableNetwork(context, mPreConnectState.currentNetId);

				mPreConnectState.currentNetId = NO_NETWORK_ID;
			}
		}
	}

	public static WifiInfo getCurrentConnectionInfo(Context context) {
		return getWifiManager(context).getConnectionInfo();
	}
	
	public String getCurrentConnectionBSSID(Context context) {
		final WifiInfo info = getCurrentConnectionInfo(context);
		return info != null ? info.getBSSID() : "";
	}

	/**
	 * Only SupplicantState.COMPLETED counts as connected; associating or authenticating states do
	 * not.
	 */
	public static boolean isInfoConnected(WifiInfo info) {
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
	}

	public String getGatewayIp(Context context) {
		DhcpInfo dhcp = getWifiManager(context).getDhcpInfo();
		return dhcp != null ? Formatter.formatIpAddress(dhcp.gateway) : "";
	}

	/**
	 * Registered for two actions at once; unregisterNetworkStateReceiver removes both
	 * registrations with a single call.
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// A broadcast arriving after the state went back to IDLE only removes the
				// receiver, so late events cause no callback.
				if (mState == State.IDLE) {
					unregisterNetworkStateReceiver(context);
				} else {
					NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

					if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
						if (netinfo.getState() == NetworkInfo.State.DISCONNECTED && mState == State.DISCONNECTION) {
							WifiInfo info = mDisconnectInfo;

							unregisterNetworkStateReceiver(context);
							mCallback.onDisconnected(info);
						} else if (netinfo.getState() == NetworkInfo.State.CONNECTED) {
							WifiInfo wifiinfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
							
							if (wifiinfo != null && wifiinfo.getSupplicantState() == SupplicantState.COMPLETED) {
								if(mState == State.CONNECTION) {
									// The id check keeps a connected report for some other
									// network, such as the one used before the request, from
									// ending the wait early.
									if(mRequiredNetworkId == wifiinfo.getNetworkId()) {
										unregisterNetworkStateReceiver(context);
										tryToEnablePreviousNetwork(context);
										mCallback.onConnected(wifiinfo);
									}
								}
							}
						}
					}
				}
			} else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// An authentication failure ends the CONNECTION wait with the same cleanup as
				// success, including re-enabling the earlier network, but reports
				// ERROR_AUTHENTICATING.
				if(mState == State.CONNECTION) {					
					int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					if(error == WifiManager.ERROR_AUTHENTICATING) { //Wrong password
						unregisterNetworkStateReceiver(context);
						tryToEnablePreviousNetwork(context);
						mCallback.onError(WifiConnectorError.ERROR_AUTHENTICATING);
					}
				}
			}
		}
	};

	// Resets the state and reports a timeout if an operation does not finish in time
	private class TimoutHandler extends Handler {
		/**
		 * TIMEOUT_TIME is in milliseconds, so a pending operation is abandoned after 60 seconds
		 * unless an unregister clears the message first.
		 */
		private static final int TIMEOUT_MESSAGE = 0xfb37574;
		private static final int TIMEOUT_TIME = 60000;
		
		@Override
		public void handleMessage(Message m) {
			// The stored receiver context is used because this handler has none of its own;
			// unregistering also resets mState to IDLE before the timeout is reported.
			if(m.what == TIMEOUT_MESSAGE) {
				if(mState == State.SCANNING) {
					unregisterScanReceiver(mReceiverContext);
					mCallback.onTimout();
				} else if(mState != State.IDLE) {
					unregisterNetworkStateReceiver(mReceiverContext);
					mCallback.onTimout();
				}
			}
		}		
		
		public void set() {
			sendEmptyMessageDelayed(TIMEOUT_MESSAGE, TIMEOUT_TIME);
		}
		
		public void clear() {
			removeMessages(TIMEOUT_MESSAGE);
		}
	}
	
	final TimoutHandler mTimeoutHandler = new TimoutHandler();

	// Context the current receivers are registered on, used to unregister them on timeout.
	private Context mReceiverContext = null;
	
	/**
	 * The receiver is removed first, which puts the state back to IDLE, so the connect step that
	 * follows can register the network receiver and move to CONNECTION.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (mState == State.SCANNING) {
					unregisterScanReceiver(context);
					connect(context, mPreConnectState.id, mPreConnectState.checker);
				} else {
					unregisterScanReceiver(context);
				}
			}
		}
	};

	private void registerNetworkStateDisconnectReceiver(Context context, WifiInfo currenWifiInfo) {
		mDisconnectInfo = currenWifiInfo;
		registerNetworkStateReceiver(context, State.DISCONNECTION, NO_NETWORK_ID);
	}

	private void registerNetworkStateReceiver(Context context, State toState) {
		registerNetworkStateReceiver(context, toState, NO_NETWORK_ID);
	}
	
	/**
	 * Sets the state and required id before registering, so any broadcast delivered right after
	 * registration is already judged against the new wait.
	 */
	private void registerNetworkStateReceiver(Context context, State toState, int requiredNetworkId) {
		mState = toState;
		mRequiredNetworkId = requiredNetworkId;
		mReceiverContext = context;
		
		registerReceiver(context, WifiManager.NETWORK_STATE_CHANGED_ACTION, mNetworkReceiver);
		registerReceiver(context, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, mNetworkReceiver);	
		mTimeoutHandler.set();
	}

	private void registerWifiScanReceiver(Context context) {
		mState = State.SCANNING;
		mReceiverContext = context;
		registerReceiver(context, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, mScanReceiver);
		mTimeoutHandler.set();
	}

	private void registerReceiver(Context context, String action, BroadcastReceiver receiver) {		
		IntentFilter i = new IntentFilter();
		i.addAction(action);
		context.registerReceiver(receiver, i);
	}

	/**
	 * Clearing the timeout here ensures a finished scan is never reported as timed out later.
	 */
	private void unregisterScanReceiver(Context context) {
		context.unregisterReceiver(mScanReceiver);
		mState = State.IDLE;
		mTimeoutHandler.clear();
	}

	/**
	 * Resets every field used by the network wait, so the next request starts from IDLE with no
	 * leftover disconnect info or required id.
	 */
	private void unregisterNetworkStateReceiver(Context context) {
		context.unregisterReceiver(mNetworkReceiver);
		mTimeoutHandler.clear();
		mDisconnectInfo = null;
		mState = State.IDLE;
		mRequiredNetworkId = NO_NETWORK_ID;
	}

	/**
	 * Re-registers receivers on the given context for an operation saved while in flight; a saved
	 * IDLE registers nothing. Each restored wait starts a fresh 60-second timeout, and SCANNING is
	 * resumed only if its PreConnectState was saved too.
	 */
	public void restoreState(Bundle b, Context context) {
		mDisconnectInfo = b.getParcelable(BUNDLE_KEY_DISCONNECT_WIFI_INFO);

		Serializable s = b.getSerializable(BUNDLE_KEY_STATE);
		int netId = b.getInt(BUNDLE_KEY_NET_ID, NO_NETWORK_ID);

		if (s != null) {
			switch ((State) s) {
			case CONNECTION:
				mPreConnectState = (PreConnectState) b.getSerializable(BUNDLE_KEY_PRE_CONNECT_STATE);
				registerNetworkStateReceiver(context, (State) s, netId);
				break;
			case DISCONNECTION:
				registerNetworkStateReceiver(context, (State) s, netId);
				break;
			case SCANNING:
				mPreConnectState = (PreConnectState) b.getSerializable(BUNDLE_KEY_PRE_CONNECT_STATE);

				if (mPreConnectState != null) {
					registerWifiScanReceiver(context);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The state and network id are always written; the PreConnectState and disconnect info are
	 * written only when present, so restoreState reads null for them otherwise.
	 */
	public void saveState(Bundle b) {
		b.putSerializable(BUNDLE_KEY_STATE, mState);
		b.putInt(BUNDLE_KEY_NET_ID, mRequiredNetworkId);

		if (mPreConnectState != null) {
			b.putSerializable(BUNDLE_KEY_PRE_CONNECT_STATE, mPreConnectState);
		}

		if (mDisconnectInfo != null) {
			b.putParcelable(BUNDLE_KEY_DISCONNECT_WIFI_INFO, mDisconnectInfo);
		}
	}

	/**
	 * Unregisters whichever receiver the current state implies, then drops queued listener
	 * callbacks and the timeout, so nothing reaches the listener after this call.
	 */
	public void release(Context context) {
		if (mState == State.SCANNING) {
			unregisterScanReceiver(context);
		} else if (mState == State.CONNECTION || mState == State.DISCONNECTION) {
			unregisterNetworkStateReceiver(context);
		}

		mCallback.removeCallbacksAndMessages(null);
		mTimeoutHandler.clear();
	}
}
