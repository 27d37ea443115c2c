package com.quanotra.SmartConnect;

import com.quanotra.btproxy.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements ISocketClient
 * It adapts InputStream and OutputStream to ISocketClient
 */

public class SocketClientAdapter implements ISocketClient
{
	// the TAG used to indentify the class
	public static String TAG = "SocketClientAdapter";
	
	/**
	 * Public constants according ISocketClient
	 */
	// Error when sending data
	public static final int IO_EXCEPTION_WHILE_WRITING = -1;	
	
	// Error is returned when read operation failed
	public static final int IO_EXCEPTION_WHILE_READING = -2;
	
	// Error is returned by close() method
	public static final int IO_EXCEPTION_WHILE_CLOSING_INPUT = -3;
	/**
	 * Both close codes exist because close() tries each stream separately.
	 */
	public static final int IO_EXCEPTION_WHILE_CLOSING_OUTPUT = -4;
	
	/**
	 * The 'wrapped' input/output streams representing IO connection.
	 * Each one consists of internal buffer and native os-level fd
	 */
	private InputStream mWrappedInputConnection;
	private OutputStream mWrappedOutputConnection;
	
	/**
	 * Last error occurred in a connection
	 */
	private int mLastError;
	
	/**
	 * Standard constructor.
	 * <p>For simplify logic, takes wrapped soket's input/output streams in constuctor
	 * actually, it works in the same manner as ISocketClient
	 * @param inputStream the input stream wrapped to socket
	 * @param outputStream the output stream wrapped to socket
	 * @throws IllegalArgumentException when inputStream or outputStream are passed as null
	 */
	public SocketClientAdapter(InputStream inputStream, OutputStream outputStream)
	{
		// The fields are assigned before the null check, but a failed check throws, so no instance
		// with a null stream is ever returned.
		mWrappedInputConnection = inputStream;
		mWrappedOutputConnection = outputStream;
		
		// check correctness of passed parameters
		if ((mWrappedInputConnection == null) || (mWrappedOutputConnection == null))
		{
			// input/output streams are incorrect. Throw exception
			DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Wrong streams on construction");
			
			throw new IllegalArgumentException("Wrong passed input/output streams");
		}
	}
	
	@Override
	public boolean sendData(byte[] bufferToSend)
	{
		// Only IOException is caught. Any other exception from write reaches the caller.
		boolean dataSended = true;
		
		// transmit data
		try
		{
			mWrappedOutputConnection.write(bufferToSend);
		}
		catch (IOException e)
		{	
			// there is error while transmitting data
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Exception while writing", e);
			dataSended = false;
			// mLastError keeps the code of the most recent failure. Later successes never clear
			// it.
			mLastError = IO_EXCEPTION_WHILE_WRITING;
		}
		
		return dataSended;
	}
	
	@Override
	public int recvData(byte[] bufferToReceive)
	{
		int bytesReaded = 0;
		
		try
		{
			bytesReaded = mWrappedInputConnection.read(bufferToReceive);		
		}
		catch (IOException e)
		{
			/*
			 * there is error while receiving data
			 */
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Exception while reading", e);
			mLastError = IO_EXCEPTION_WHILE_READING;
			// A read error returns -1, which callers can tell apart from the 0 returned at end of
			// stream.
			bytesReaded = -1;
			
			return bytesReaded;
		}

		// on EOF RFCOMM connection the read(.) method returns -1;
		if (bytesReaded < 0)
		{
			DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Bytes readed < 0. Returning 0");
			// End of stream is reported as 0, the same value as a read that got no bytes.
			bytesReaded = 0;
		}
		
		return bytesReaded;	
	}
	
	@Override
	public boolean close()
	{
		boolean socketClosed = true;
		
		// close the BT streams
		try
		{
			// The output stream is still closed even if closing the input fails.
			mWrappedInputConnection.close();
		}
		catch (IOException e)
		{
			mLastError = IO_EXCEPTION_WHILE_CLOSING_INPUT;
			socketClosed = false;
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Exception close socket", e);
		}
		
		try
		{
			mWrappedOutputConnection.close();		
		}
		catch (IOException e)
		{
			// If both closes fail, the output code overwrites the input code.
			mLastError = IO_EXCEPTION_WHILE_CLOSING_OUTPUT;			
			socketClosed = false;
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Exception close socket", e);
		}
		
		return socketClosed;
	}
	
	@Override
	public int getLastError()
	{
		return mLastError;
	}
}
