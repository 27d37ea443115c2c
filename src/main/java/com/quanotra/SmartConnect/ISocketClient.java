package com.quanotra.SmartConnect;

/**
 * One connection of a SmartConnectServer to a remote device, as a socket factory hands it over.
 */
public interface ISocketClient
{
	/**
	 * Sends the whole buffer.
	 * @return false when sending failed; getLastError() then tells why
	 */
	public boolean sendData(byte[] bufferToSend);

	/**
	 * Blocks until some data arrives and reads at most bufferToReceive.length bytes of it.
	 * @return the number of bytes read, 0 at the end of the connection, -1 on an error
	 */
	public int recvData(byte[] bufferToReceive);

	/**
	 * Closes the connection; a recvData blocked on it returns.
	 * @return false when closing failed
	 */
	public boolean close();

	/**
	 * The code of the last failure, 0 when none happened.
	 */
	public int getLastError();
}
