package com.quanotra.SmartConnect;

/**
 * Creates SmartConnect servers.
 */
public final class SmartConnect
{
	private SmartConnect()
	{
	}

	/**
	 * Creates a proxy server that takes its connections from the factory and exchanges datagrams
	 * with the remote devices. Incoming datagrams of the supported types go to the server's
	 * listener; others are answered as unsupported. The server does nothing until startListening().
	 * The caller holds the server's one reference and releases it when done.
	 */
	public static SmartConnectServer createSmartConnectProxyServerServer(ISocketFactory socketFactory,
			String[] supportedDatagramTypes)
	{
		return new SmartConnectServer(socketFactory, supportedDatagramTypes);
	}
}
