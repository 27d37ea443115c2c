package com.quanotra.SmartEco.QuareRex;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the QuareRex unified search service (USS).
 */
public final class USSUtils {

	private static final String TAG = "USSUtils";
	private static final int TIMEOUT_MS = 30000;

	private USSUtils() {
	}

	/**
	 * Asks the unified search server for the token of this device.
	 * 
	 * @return the token, or null when the server is not configured or did not hand one out
	 */
	public static String getDeviceToken(String deviceID, String apiKey) {
		String server = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.UnifiedSearchServer);
		if (server == null || server.length() == 0) {
			Logger.e(TAG, "No unified search server configured");
			return null;
		}
		HttpURLConnection connection = null;
		try {
			URL url = new URL(server + (server.endsWith("/") ? "" : "/") + "device_token?device_id="
					+ URLEncoder.encode(deviceID, "UTF-8") + "&apikey=" + URLEncoder.encode(apiKey, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.w(TAG, "Device token request failed: " + connection.getResponseCode());
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String token = reader.readLine();
				return token == null || token.trim().length() == 0 ? null : token.trim();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Logger.w(TAG, "Device token request failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
