package com.quanotra.SmartConnect;

import com.quanotra.Common.ReferenceCounted;
import com.quanotra.btproxy.DebugUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A proxy server that accepts connections from remote devices through an ISocketFactory and
 * exchanges datagrams (a type name and a payload) with them.
 *
 * <p>Each datagram is answered by one reply. On the wire both are frames of little-endian 32-bit
 * integers and bytes:
 * <pre>
 * kind (1 = datagram, 2 = reply) | flags (reply: 1 = type supported, else 0) |
 * type length | type (UTF-8) | payload length (-1 = no payload) | payload
 * </pre>
 * Replies come back in the order the datagrams were sent on a connection.
 *
 * <p>One thread accepts connections and one thread per connection reads its frames; the listener
 * is called on those threads, and never while this object's lock is held. Once stopListening()
 * has run, the listener hears nothing more from the connections of that run.
 */
public class SmartConnectServer extends ReferenceCounted
{
	public enum ProxyStatus
	{
		STOPPED,
		RUNNING
	}

	private static final String TAG = "SmartConnectServer";

	private static final int FRAME_DATAGRAM = 1;
	private static final int FRAME_REPLY = 2;
	private static final int FLAG_SUPPORTED = 1;
	private static final int NO_PAYLOAD = -1;

	/**
	 * Longest type name and payload taken from a remote device; a longer one ends the connection.
	 */
	private static final int MAX_TYPE_LENGTH = 1024;
	private static final int MAX_PAYLOAD_LENGTH = 16 * 1024 * 1024;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final ISocketFactory mSocketFactory;
	private final Set<String> mSupportedDatagramTypes;
	private ISmartConnectServerNotifier mListener;
	private ProxyStatus mProxyStatus = ProxyStatus.STOPPED;
	private final List<Connection> mConnections = new ArrayList<Connection>();

	SmartConnectServer(ISocketFactory socketFactory, String[] supportedDatagramTypes)
	{
		mSocketFactory = socketFactory;
		mSupportedDatagramTypes = new HashSet<String>(Arrays.asList(supportedDatagramTypes));
	}

	public synchronized void setListener(ISmartConnectServerNotifier listener)
	{
		mListener = listener;
	}

	private synchronized ISmartConnectServerNotifier getListener()
	{
		return mListener;
	}

	public synchronized ProxyStatus getProxyStatus()
	{
		return mProxyStatus;
	}

	/**
	 * One entry per connection that is up, true while it is open.
	 */
	public synchronized boolean[] getProxyConnectionsStatus()
	{
		boolean[] statuses = new boolean[mConnections.size()];
		for (int i = 0; i < statuses.length; i++)
		{
			statuses[i] = mConnections.get(i).isOpen();
		}
		return statuses;
	}

	/**
	 * Starts accepting connections. Does nothing while the server is running.
	 */
	public void startListening()
	{
		synchronized (this)
		{
			if (mProxyStatus == ProxyStatus.RUNNING)
				return;
			mProxyStatus = ProxyStatus.RUNNING;
		}
		Thread acceptThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				acceptConnections();
			}
		}, TAG + " accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Stops accepting and closes every connection. Datagrams still waiting for a reply get none.
	 */
	public void stopListening()
	{
		final List<Connection> connections;
		synchronized (this)
		{
			mProxyStatus = ProxyStatus.STOPPED;
			connections = new ArrayList<Connection>(mConnections);
			mConnections.clear();
		}
		mSocketFactory.stop();
		for (Connection connection : connections)
		{
			connection.closeSilently();
		}
	}

	/**
	 * Sends a datagram to the most recently connected remote device. Its reply, or the lack of one,
	 * reaches the listener's onDatagramReplyReceived; when it cannot be sent at all, that happens
	 * before this method returns, with a null payload.
	 */
	public void sendDatagram(String datagramType, byte[] payload)
	{
		final Connection connection;
		synchronized (this)
		{
			connection = mConnections.isEmpty() ? null : mConnections.get(mConnections.size() - 1);
		}
		if (connection == null || !connection.send(datagramType, payload))
		{
			DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Datagram " + datagramType + " could not be sent");
			ISmartConnectServerNotifier listener = getListener();
			if (listener != null)
				listener.onDatagramReplyReceived(true, datagramType, null);
		}
	}

	@Override
	protected void fullyReleased()
	{
		stopListening();
	}

	private void acceptConnections()
	{
		while (getProxyStatus() == ProxyStatus.RUNNING)
		{
			ISocketClient client = mSocketFactory.createConnection();
			if (client == null)
			{
				// After stop() that is the end; otherwise the factory cannot accept any more.
				synchronized (this)
				{
					if (mProxyStatus == ProxyStatus.RUNNING)
					{
						DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG,
								"Accepting failed with error " + mSocketFactory.getLastError() + ". Not accepting any more");
						mProxyStatus = ProxyStatus.STOPPED;
					}
				}
				return;
			}

			final Connection connection = new Connection(client);
			synchronized (this)
			{
				if (mProxyStatus != ProxyStatus.RUNNING)
				{
					connection.closeSilently();
					return;
				}
				mConnections.add(connection);
			}
			DebugUtils.doLog(TAG, "Connection accepted");
			ISmartConnectServerNotifier listener = getListener();
			if (listener != null)
				listener.onBTConnectionReady();

			Thread readThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					connection.readFrames();
				}
			}, TAG + " read");
			readThread.setDaemon(true);
			readThread.start();
		}
	}

	/**
	 * The listener, or null once the connection has been closed by stopListening().
	 */
	private ISmartConnectServerNotifier getListenerFor(Connection connection)
	{
		return connection.isClosedByServer() ? null : getListener();
	}

	private void onConnectionEnded(Connection connection)
	{
		synchronized (this)
		{
			mConnections.remove(connection);
		}
		connection.closeQuietly();
		ISmartConnectServerNotifier listener = getListenerFor(connection);
		if (listener == null)
			return;
		for (String datagramType : connection.takeAwaitedReplies())
		{
			listener.onDatagramReplyReceived(true, datagramType, null);
		}
		listener.onBTConnectionLost();
	}

	/**
	 * One connection to a remote device.
	 */
	private final class Connection
	{
		private final ISocketClient mClient;
		private final Object mWriteLock = new Object();
		/** types of the datagrams sent on this connection whose reply has not come yet, oldest first */
		private final LinkedList<String> mAwaitedReplies = new LinkedList<String>();
		private boolean mOpen = true;
		private boolean mClosedByServer = false;

		Connection(ISocketClient client)
		{
			mClient = client;
		}

		synchronized boolean isOpen()
		{
			return mOpen;
		}

		synchronized boolean isClosedByServer()
		{
			return mClosedByServer;
		}

		synchronized List<String> takeAwaitedReplies()
		{
			List<String> awaited = new ArrayList<String>(mAwaitedReplies);
			mAwaitedReplies.clear();
			return awaited;
		}

		private synchronized String takeAwaitedReply()
		{
			return mAwaitedReplies.poll();
		}

		/**
		 * Closed by stopListening(): the listener hears nothing more of it.
		 */
		void closeSilently()
		{
			synchronized (this)
			{
				mClosedByServer = true;
			}
			closeQuietly();
		}

		void closeQuietly()
		{
			synchronized (this)
			{
				if (!mOpen)
					return;
				mOpen = false;
			}
			mClient.close();
		}

		boolean send(String datagramType, byte[] payload)
		{
			synchronized (mWriteLock)
			{
				synchronized (this)
				{
					if (!mOpen)
						return false;
					mAwaitedReplies.add(datagramType);
				}
				if (mClient.sendData(encodeFrame(FRAME_DATAGRAM, 0, datagramType, payload)))
					return true;
				synchronized (this)
				{
					// Already taken when the connection ended; the listener has heard of it.
					if (!mAwaitedReplies.removeLastOccurrence(datagramType))
						return true;
				}
				return false;
			}
		}

		private void sendReply(boolean supported, String datagramType, byte[] payload)
		{
			synchronized (mWriteLock)
			{
				if (!mClient.sendData(encodeFrame(FRAME_REPLY, supported ? FLAG_SUPPORTED : 0, datagramType, payload)))
					DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Reply to " + datagramType + " could not be sent");
			}
		}

		void readFrames()
		{
			try
			{
				while (true)
				{
					final int kind = readInt();
					final int flags = readInt();
					final int typeLength = readInt();
					if (typeLength < 0 || typeLength > MAX_TYPE_LENGTH)
						throw new IOException("Bad datagram type length " + typeLength);
					final String datagramType = new String(readBytes(typeLength), UTF8);
					final int payloadLength = readInt();
					if (payloadLength < NO_PAYLOAD || payloadLength > MAX_PAYLOAD_LENGTH)
						throw new IOException("Bad payload length " + payloadLength);
					final byte[] payload = payloadLength == NO_PAYLOAD ? null : readBytes(payloadLength);

					if (kind == FRAME_DATAGRAM)
						onDatagram(datagramType, payload);
					else if (kind == FRAME_REPLY)
						onReply((flags & FLAG_SUPPORTED) != 0, datagramType, payload);
					else
						throw new IOException("Bad frame kind " + kind);
				}
			}
			catch (IOException e)
			{
				DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Connection ended", e);
			}
			onConnectionEnded(this);
		}

		private void onDatagram(String datagramType, byte[] payload)
		{
			byte[] reply = null;
			final boolean supported = mSupportedDatagramTypes.contains(datagramType);
			if (supported)
			{
				ISmartConnectServerNotifier listener = getListenerFor(this);
				if (listener != null)
					reply = listener.onDatagramReceived(datagramType, payload);
			}
			else
			{
				DebugUtils.doLog(TAG, "Unsupported datagram type " + datagramType);
			}
			sendReply(supported, datagramType, reply);
		}

		private void onReply(boolean supported, String datagramType, byte[] payload)
		{
			if (takeAwaitedReply() == null)
			{
				DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Reply to " + datagramType + " that was not awaited. Ignored");
				return;
			}
			ISmartConnectServerNotifier listener = getListenerFor(this);
			if (listener != null)
				listener.onDatagramReplyReceived(supported, datagramType, payload);
		}

		private int readInt() throws IOException
		{
			return ByteBuffer.wrap(readBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}

		/**
		 * Reads exactly count bytes; the end of the connection or a read error throws.
		 */
		private byte[] readBytes(int count) throws IOException
		{
			final byte[] result = new byte[count];
			int done = 0;
			while (done < count)
			{
				final byte[] chunk = new byte[Math.min(count - done, 8192)];
				final int read = mClient.recvData(chunk);
				if (read <= 0)
					throw new EOFException("Connection closed (" + read + ", error " + mClient.getLastError() + ")");
				System.arraycopy(chunk, 0, result, done, read);
				done += read;
			}
			return result;
		}
	}

	private static byte[] encodeFrame(int kind, int flags, String datagramType, byte[] payload)
	{
		final byte[] type = datagramType.getBytes(UTF8);
		final int payloadLength = payload == null ? 0 : payload.length;
		final ByteBuffer frame = ByteBuffer.allocate(4 * 4 + type.length + payloadLength).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(kind);
		frame.putInt(flags);
		frame.putInt(type.length);
		frame.put(type);
		frame.putInt(payload == null ? NO_PAYLOAD : payload.length);
		if (payload != null)
			frame.put(payload);
		return frame.array();
	}
}
