package com.quanotra.SmartConnect;

/**
 * Gives a SmartConnectServer its connections to remote devices.
 */
public interface ISocketFactory
{
	/**
	 * Blocks until a remote device connects.
	 * @return the connection, or null when none can be made (after stop() or a failure;
	 *         getLastError() then tells why)
	 */
	public ISocketClient createConnection();

	/**
	 * Stops accepting: a createConnection blocked in another thread returns null.
	 */
	public void stop();

	/**
	 * The code of the last failure, 0 when none happened.
	 */
	public int getLastError();
}
