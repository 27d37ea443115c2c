package com.quanotra.SmartConnect;

/**
 * Told by a SmartConnectServer what happens on its connections. Called on the server's own
 * threads.
 */
public interface ISmartConnectServerNotifier
{
	/**
	 * A remote device has connected.
	 */
	public void onBTConnectionReady();

	/**
	 * A connection to a remote device has ended; SmartConnectServer.getProxyConnectionsStatus()
	 * tells whether others are still up.
	 */
	public void onBTConnectionLost();

	/**
	 * A remote device sent a datagram of a type this server supports.
	 * @return the reply payload sent back to the remote device
	 */
	public byte[] onDatagramReceived(String datagramType, byte[] payload);

	/**
	 * The remote device replied to a datagram sent with SmartConnectServer.sendDatagram.
	 * @param isSupportedByRemoteSide false when the remote device does not handle this datagram type
	 * @param payload the reply payload; null when no reply can come (the datagram could not be
	 *        sent, or the connection ended first)
	 */
	public void onDatagramReplyReceived(boolean isSupportedByRemoteSide, String datagramType, byte[] payload);
}
