package com.quanotra.Common;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quarerex.mapsafe.api.ServerType;

/*
 * Helpers that turn the QuareRex settings of a QuareRexConfig into what the QuareRex clients take.
 */
public final class QuareRexConfigUtils {

	private QuareRexConfigUtils() {
	}

	/*
	 * Fills the server addresses of the config from the server list (servers.xml, read by
	 * ServerURLProvider): the Mapsafe server and the authentication server.
	 */
	public static void populateConfigServers(QuareRexConfig config) {
		config.mMapsafeServer = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.MapsafeServer);
		config.mAuthenticationServer = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.AuthServer);
	}

	/*
	 * The hybrid server type as the name of the hybrid library's server constant. The config holds
	 * that name as it is ("Production", "Staging", ...).
	 *
	 * @throws IllegalArgumentException for a null or empty name
	 */
	public static String parseHybridServerType(String serverType) {
		if (serverType == null || serverType.isEmpty())
			throw new IllegalArgumentException("No hybrid server type given");
		return serverType;
	}

	/*
	 * The Mapsafe server type named in the config, e.g. "Staging" or "Production".
	 *
	 * @throws IllegalArgumentException for a name that is no ServerType
	 */
	public static ServerType parseMapsafeServerType(String serverType) {
		return ServerType.valueOf(serverType);
	}
}
