/*
 * Runs a SmartConnect proxy server over Bluetooth RFCOMM sockets and relays between it and the
 * clients bound to this service through a Messenger. Client commands arrive on IncomingHandler:
 * register, unregister, push a datagram, stop, state request and log configuration. Outgoing
 * pushes pass through DatagramPusherQueue, which keeps at most one push awaiting a remote reply
 * and queues the rest, while incoming datagrams go to every registered client. A Bluetooth state
 * receiver stops the server and aborts pushes when the adapter turns off, and restarts the server
 * when it turns on if the stored run-on-restart flag is set. The service monitor guards the
 * server, its factory, the start flag and the client list; the queue's own monitor guards the push
 * requests.
 */
package com.quanotra.btproxy.androidserver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import com.quanotra.SmartConnect.ISmartConnectServerNotifier;
import com.quanotra.SmartConnect.SmartConnect;
import com.quanotra.SmartConnect.SmartConnectServer;
import com.quanotra.btproxy.BTProxyServiceBaseInfo;
import com.quanotra.btproxy.DebugUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public abstract class BTProxyService extends Service {
	/**
	 * One-byte replies: ACK is returned to the remote side for every received datagram, and a
	 * reply payload equal to NAK marks a push as rejected.
	 */
	protected final static byte[] DATAGRAM_PUSH_RESPONSE_ACK = new byte[] {1};
	protected final static byte[] DATAGRAM_PUSH_RESPONSE_NAK = new byte[] {0};

	//Handler for the messages received from clients via bound Messengers
	private static class IncomingHandler extends Handler {
		/**
		 * Weak so that messages still queued on the handler do not keep a destroyed service
		 * reachable; such messages are logged and dropped.
		 */
		private final WeakReference<BTProxyService> mParent;
		
		IncomingHandler(BTProxyService parent) {
			mParent = new WeakReference<BTProxyService>(parent);
		}
		
        @Override
        public void handleMessage(Message msg) {
        	BTProxyService parent = mParent.get();
        	if (parent == null) {
        		DebugUtils.doLog(TAG, "parent service is gone, not handling message: " + msg);
        		return;
        	}
        	
            switch (msg.what) {
                // Order matters: sendStateToClient only answers registered clients, so the client
                // must be added first.
                case BTProxyServiceInfo.MSG_CMD_REGISTER: //register client
                	parent.addClient(msg.replyTo);
                	parent.sendStateToClient(msg.replyTo);
                	break;
                	
                case BTProxyServiceInfo.MSG_CMD_UNREGISTER: //unregister client
                	parent.removeClient(msg.replyTo);
                	break;
                
                // The reply to this push goes later to msg.replyTo, which is stored as the
                // requesting client.
                case BTProxyServiceInfo.MSG_CMD_DATAGRAM_PUSH: //send outgoing datagram
                	String datagramType = msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE");
                	byte[] payload = msg.getData().getByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD");
                	parent.sendDatagram(datagramType, payload, msg.replyTo);
                	break;

                case 6: //stop request
                	parent.stopRequested();
                	break;
                	
                case 7: //state request
                	parent.sendStateToClient(msg.replyTo);
                	break;
                	
                case BTProxyServiceInfo.MSG_CMD_CONFIG_LOGGING: //reconfigure log level
                	String logTags = msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.TagsToLog");
                	DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, BTProxyService.TAG, "Reconfigure log level : " + logTags);
                	DebugUtils.setDebugLevel(logTags);
                    break;
                    
                default:
                    // Any other message code falls through to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
	}

    public static final String TAG = "BTProxyService";
    
    /**
     * Keeps track of all current registered clients.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    //Target we publish for clients to send messages to IncomingHandler. 
    private final Messenger mMessenger;
    /**
     * Null whenever no server is running; replaced or cleared only while holding the service
     * monitor.
     */
    private SmartConnectServer mProxyServer = null;
	/**
	 * Set while startServer builds a server, so that a second start arriving meanwhile is skipped.
	 */
	private boolean mStartingServer = false;
	/**
	 * Kept to look up the last connected device; cleared together with mProxyServer.
	 */
	private BluetoothRfcommSocketFactory mFactoryInstalledOnProxyServer;
	
	private BroadcastReceiver mBluetoothStateReceiver = null;
	/**
	 * Lets onDestroy unregister the receiver only when onCreate registered it.
	 */
	private boolean mHasReceiversRegistered = false;
	/**
	 * Stays UNKNOWN until onCreate finds a Bluetooth adapter.
	 */
	private BTProxyServiceInfo.ProxyServiceState mServiceState = BTProxyServiceInfo.ProxyServiceState.UNKNOWN;
	/**
	 * A single listener instance is handed to every server created, so pending push requests
	 * survive a server restart.
	 */
	private DatagramPusherQueue mProxyServerEventListener = new DatagramPusherQueue(); 
	
	{
		// Runs before the constructor body; the handler holds the service only weakly.
		mMessenger = new Messenger(new IncomingHandler(this));
	}

	public BTProxyService() {
	}

	
	/**
	 * Serialises outgoing datagram pushes: one request waits for the remote reply while later ones
	 * wait in two parallel lists, and every reply or abort is reported back to the requesting
	 * client.
	 */
	private class DatagramPusherQueue implements ISmartConnectServerNotifier {
		
		/**
		 * Client whose datagram is on the wire awaiting a reply; null when nothing is in flight.
		 */
		private Messenger mActualPushRequest;
		/**
		 * Index i here and in the type list belong to the same request; both lists are pushed and
		 * popped together. push and pop both act on the head, so the newest queued request is
		 * taken next.
		 */
		private LinkedList<Pair<Messenger, byte[]>> mPendingDatagramPushRequests =
				new LinkedList<Pair<Messenger,byte[]>>();
		private LinkedList<String> mPendingDatagramTypePushRequests =
				new LinkedList<String>();
		
		/**
		 * Tells the subclass which device left, then reports DEVICE_DISCONNECTED only when no
		 * proxy connection is still up or the proxy is no longer RUNNING.
		 */
		@Override
		public void onBTConnectionLost() {
			// Read before taking the service monitor; the getter synchronises on it itself.
			BluetoothDevice deviceDisconnected = getConnectedBluetoothAddress();
			
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "onBTConnectionLost " + deviceDisconnected); 
			
			if(deviceDisconnected != null) {
				onDeviceDisconnected(deviceDisconnected);
			}
			
            synchronized (BTProxyService.this) {
            	if (mProxyServer != null) {
            		boolean connectStatuses[]=mProxyServer.getProxyConnectionsStatus();
            		
            		// Example: statuses {false, true} with the proxy RUNNING leave stopIt false,
            		// so the state is kept; {false, false} set it to DEVICE_DISCONNECTED.
            		boolean stopIt = true;
            		for (int i=0;i<connectStatuses.length;i++){
            			DebugUtils.doLog(TAG, "BTServer "+i+" status "+connectStatuses[i]);

            			if(connectStatuses[i]==true)
            				stopIt = false;
            		}
            		if(mProxyServer.getProxyStatus()!= SmartConnectServer.ProxyStatus.RUNNING)
            			stopIt = true;
            		
            		//No connection left or the proxy is not running: report the disconnection
            		if(stopIt){
            			DebugUtils.doLog(TAG, "Error on ProxyServer. Forced to stop. BTProxyServer status chaned to disconnected");
            			mServiceState = BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED;
            			sendStateToAllClients();
            		}
            		else
            		{
            			DebugUtils.doLog(TAG, "onBTConnectionLost but still other devices available");
            		}
            		
            		DebugUtils.doLog(TAG, "onBTConnectionLost() Finished");
            	}
            }
		}
		
		/**
		 * Snapshots and empties the queue under its lock, then notifies clients outside it. The
		 * in-flight client gets the event without a datagram type; each queued client gets its own
		 * type.
		 */
		private void abortPushRequests(BTProxyServiceBaseInfo.DatagramEvent event) {
			Messenger client;
			ArrayList<Pair<Messenger, byte[]>> pending;
			ArrayList<String> pendingTypes;
			synchronized (this) {
				client = mActualPushRequest;
				mActualPushRequest = null;
				pending = new ArrayList<Pair<Messenger, byte[]>>(mPendingDatagramPushRequests);
				pendingTypes = new ArrayList<String>(mPendingDatagramTypePushRequests);
				mPendingDatagramPushRequests.clear();
				mPendingDatagramTypePushRequests.clear();
			}
			if (client != null)
				sendDatagramResponse(client, event, null, null);
			for (int i = 0; i < pending.size(); i++)
				sendDatagramResponse(pending.get(i).first, event, pendingTypes.get(i), null);
		}

		@Override
		public void onBTConnectionReady() {
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "onBTConnectionReady " + getConnectedBluetoothAddress());
			
            // State change and broadcast happen as one step under the service monitor; the
            // subclass callback runs after the monitor is released.
            synchronized (BTProxyService.this) {
    			mServiceState = BTProxyServiceInfo.ProxyServiceState.DEVICE_CONNECTED;
    			sendStateToAllClients();
            }
            
            onDeviceConnected(getConnectedBluetoothAddress());
		}
		
		@Override
		public byte[] onDatagramReceived(String datagramType, byte[] payload) {
			DebugUtils.doLog(TAG, "onDatagramReceived " + getConnectedBluetoothAddress());

            synchronized (BTProxyService.this) {
            	sendIncomingDatagramEventToAllClients(datagramType, payload);
            }
			
            //Acknowledge the reception to the other side
			return DATAGRAM_PUSH_RESPONSE_ACK;
		}

		@Override
		public void onDatagramReplyReceived(boolean isSupportedByRemoteSide, String datagramType, byte[] payload) {
			DebugUtils.doLog(TAG, "onDatagramReplyReceived " + getConnectedBluetoothAddress());
			Messenger client;
			String pendingRequestType = null;
			Pair<Messenger, byte[]> pendingRequest = null;

            // Frees the in-flight slot and takes the next queued request in the same locked step.
            synchronized (this) {
            	client = mActualPushRequest;
            	mActualPushRequest = null;
            	if (mPendingDatagramPushRequests.size()>0 && mPendingDatagramTypePushRequests.size()>0) {
            		pendingRequest = mPendingDatagramPushRequests.pop();
            		pendingRequestType = mPendingDatagramTypePushRequests.pop();
            	}
            }
			
			if(client == null) {
				DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Unexpected datagram response. Ignoring and trying to deque the next request");
			} else {
				// Outcome: unsupported type or a null or NAK payload is REJECTED, anything else is
				// SUCCESS with the reply payload. Example: reply {1} gives SUCCESS, reply {0}
				// gives REJECTED.
				if(!isSupportedByRemoteSide) {
					sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.REJECTED, datagramType, payload);
				} else {
					 if(payload == null || Arrays.equals(DATAGRAM_PUSH_RESPONSE_NAK, payload)) {
						 sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.REJECTED, datagramType, payload);
					 } else {
						sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.SUCCESS, datagramType, payload);
					 }
				}
				
				// Resubmitted through the normal path. With the slot now free, it is checked again
				// and may be sent or rejected.
				if (pendingRequest != null)
					addDatagramPushRequest(pendingRequest.first, pendingRequestType, pendingRequest.second);
			}
		}
		
		/**
		 * Checks run in a fixed order. A busy slot queues the request; otherwise a null payload
		 * gives INVALID_REQUEST, disabled Bluetooth gives NO_BLUETOOTH_AVAILABLE, a missing or
		 * non-RUNNING server gives NOT_STARTED, and a state other than DEVICE_CONNECTED gives
		 * NOT_CONNECTED. Only a request passing all of them takes the slot.
		 */
		public void addDatagramPushRequest(Messenger client, String datagramType, byte[] datagramData) {
			 boolean sendDatagram = false;
			 SmartConnectServer proxyServer;
			 // The server reference is read under the service monitor, which is released before
			 // the queue monitor is taken, so this method never holds both at once.
			 synchronized (BTProxyService.this) {
				 proxyServer = mProxyServer;
			 }
			 
			synchronized (this) {
				if(mActualPushRequest != null) {
					DebugUtils.doLog(TAG, "Datagram pending for response. Enqueue this datagram for latter");
					mPendingDatagramPushRequests.push(new Pair<Messenger, byte[]>(client, datagramData));
					mPendingDatagramTypePushRequests.push(datagramType);
					return;
				}
				
				if(datagramData == null) {
					DebugUtils.doLog(TAG, "Unexpected datagram response. Ignoring");
					sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.INVALID_REQUEST, datagramType, null);
				} else if(mServiceState.equals(BTProxyServiceInfo.ProxyServiceState.BLUETOOTH_DISABLED)) {
					DebugUtils.doLog(TAG, "No bluetooth available, rejecting datagram sending");
					sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.NO_BLUETOOTH_AVAILABLE, datagramType, null);
				} else if(proxyServer == null || proxyServer.getProxyStatus() != SmartConnectServer.ProxyStatus.RUNNING) {
					DebugUtils.doLog(TAG, "Proxy connection not ready. Rejecting");
					sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.NOT_STARTED, datagramType, null);
				} else if(!mServiceState.equals(BTProxyServiceInfo.ProxyServiceState.DEVICE_CONNECTED)) {
					DebugUtils.doLog(TAG, "Proxy connection not connected to any client. Reject");
					sendDatagramResponse(client, BTProxyServiceBaseInfo.DatagramEvent.NOT_CONNECTED, datagramType, null);
				} else {
					mActualPushRequest = client;
					sendDatagram = true;
				}
            }
			
			// mProxyServer is read again because the server may have been stopped between the
			// checks and the send.
			synchronized (BTProxyService.this) {
				if(sendDatagram && mProxyServer != null)
					mProxyServer.sendDatagram(datagramType, datagramData);
			}
		}
		
		/**
		 * Unlike abortPushRequests, drops everything without telling the waiting clients.
		 */
		public synchronized void clearAllPending() {
			mActualPushRequest = null;
			mPendingDatagramPushRequests.clear();
			mPendingDatagramTypePushRequests.clear();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		DebugUtils.doLog(TAG, "onCreate()");
	
		// Without an adapter the service stops itself and keeps neither a receiver nor a server.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			//No bluetooth support on this phone
			stopSelf();
			DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "device does not support Bluetooth");
		} else {
			mServiceState = adapter.isEnabled() ? 
					BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED : BTProxyServiceInfo.ProxyServiceState.BLUETOOTH_DISABLED;
			
			mBluetoothStateReceiver = new BroadcastReceiver() {						
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// A missing extra counts as STATE_OFF; the transitional turning-on and
					// turning-off states are ignored.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					switch (state) {
						case BluetoothAdapter.STATE_OFF:
							DebugUtils.doLog(TAG, "Bluetooth has been turned off. Stopping SmartConnect");
							mServiceState = BTProxyServiceInfo.ProxyServiceState.BLUETOOTH_DISABLED;
							// The server is torn down before clients hear the new state, then
							// waiting pushes are failed with NO_BLUETOOTH_AVAILABLE.
							stopServer();
							sendStateToAllClients();
							mProxyServerEventListener.abortPushRequests(BTProxyServiceBaseInfo.DatagramEvent.NO_BLUETOOTH_AVAILABLE);
							DebugUtils.doLog(TAG, "Bluetooth has been turned off. Stopping finished");
							break;
	
						case BluetoothAdapter.STATE_ON:
							DebugUtils.doLog(TAG, "Bluetooth has been turned on. Starting SmartConnect");
							mServiceState = BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED;
							// Only restarts when run-on-restart is set; stopRequested clears it,
							// so a client-requested stop survives Bluetooth being toggled.
							if (getRunOnRestart()) {
								try {
									startServer(true);
								} catch (IOException e) {
									DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Error creating bluetooth server socket", e);
								}
							}
							sendStateToAllClients();
							break;
					}
				}
			};
			registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			mHasReceiversRegistered = true;
		
			// Creation sets the flag and forces a fresh server, replacing any existing one.
			setRunOnRestart(true);
			try {
				startServer(true);
			} catch (IOException e) {
				DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Error creating server bluetooth socket", e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
    	// Sticky, so Android restarts the service after killing it; with no adapter it is
    	// non-sticky instead.
    	int retVal = START_STICKY;
    	
    	DebugUtils.doLog(TAG, "Received start id " + startId + ": " + intent);
    	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
    	if(adapter == null) {
    		//No bluetooth support on this phone
    		stopSelf();
    		retVal = START_NOT_STICKY;
    		DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "device does not support Bluetooth");
    	} else {
			setRunOnRestart(true);
			try {
				// False keeps a server already started by onCreate instead of rebuilding it.
				startServer(false);
			} catch (IOException e) {
				DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "Error creating server bluetooth socket", e);
			}
    	}
    	

        return retVal;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		DebugUtils.doLog(TAG, "onBind(): " + intent);
		return mMessenger.getBinder();
    }
	
	@Override
	public void onRebind(Intent intent) {
		DebugUtils.doLog(TAG, "onRebind(): " + intent);
    }
	
    @Override
    public boolean onUnbind(Intent intent) {
    	DebugUtils.doLog(TAG, "onUnbind(): " + intent);
        // Returning true makes Android call onRebind when clients bind again after all had
        // unbound.
        return true;
    }
    
	@Override
	public void onDestroy() {
    	DebugUtils.doLog(TAG, "onDestroy()");
    	if(mHasReceiversRegistered) {
    		unregisterReceiver(mBluetoothStateReceiver);
    		mHasReceiversRegistered = false;
    		mBluetoothStateReceiver = null;
    	}
    	
    	// The subclass hook runs before the server is torn down here; stopRequested does it the
    	// other way round.
    	onServerStopped();
    	stopServer();
    	
        mProxyServerEventListener.clearAllPending();
        
		super.onDestroy();
		
    	DebugUtils.doLog(TAG, "onDestroy() Finished");
	}
	
	/**
	 * Clears run-on-restart before stopping, so the Bluetooth receiver will not bring the server
	 * back.
	 */
	private void stopRequested(){
    	DebugUtils.doLog(TAG, "stopRequested");
    	setRunOnRestart(false);
    	stopServer();
    	onServerStopped();
    	stopSelf();
	}
	
	/**
	 * Detaches the server and factory under the service monitor, then releases the old server
	 * outside it. Does nothing when no server exists.
	 */
	private void stopServer(){
		SmartConnectServer oldService;

        synchronized (BTProxyService.this) {
			if (mProxyServer != null) {
				mProxyServer.stopListening();
			}
			oldService = mProxyServer;
			mProxyServer = null;
			mFactoryInstalledOnProxyServer = null;      
        }

        if(oldService != null) {
			oldService.release();
        }
    }

	/**
	 * With restartIfAlreadyStarted false a running server is left alone. An IOException from
	 * creating or starting the server reaches the caller, and mStartingServer is still reset in
	 * the finally block.
	 */
	private void startServer(boolean restartIfAlreadyStarted) throws IOException {
		DebugUtils.doLog(TAG, "startServer");
	
		synchronized (BTProxyService.this) {
			if (mStartingServer	|| (mProxyServer != null && !restartIfAlreadyStarted)) {
				DebugUtils.doLog(DebugUtils.LogLevel.HIGHEST, TAG, "start not performed!! " + mProxyServer + " " + mStartingServer);
				return;
			} else {
				mStartingServer = true;
			}
		}

		// Clears any previous server before a new one is built.
		stopServer();

		synchronized (BTProxyService.this) {
			try {
				DebugUtils.doLog(TAG, "creating bluetooth factory and SmartConnect...");
				mFactoryInstalledOnProxyServer = new BluetoothRfcommSocketFactory();
				mProxyServer = SmartConnect.createSmartConnectProxyServerServer(
					mFactoryInstalledOnProxyServer,	BTProxyServiceInfo.LIST_OF_SUPPORTED_DATAGRAM_TYPES);
				// The listener is attached before listening begins.
				mProxyServer.setListener(mProxyServerEventListener);
				mProxyServer.startListening();
				onServerStarted();
			} finally {
				mStartingServer = false;
			}
		}
	}

	/**
	 * Null is ignored. Duplicates are not checked, so a client registering twice is stored twice,
	 * and each unregister removes one entry.
	 */
	private synchronized void addClient(Messenger client) {
    	if(client != null)
        	mClients.add(client);
    }
		
    private synchronized void removeClient(Messenger client) {
    	if(client != null){
        	mClients.remove(client);
        	DebugUtils.doLog(TAG, "Client removed from the list. Clients left: " + mClients.size());
    	}
    }
    
    /**
     * Sends message code 8 with the state ordinal in arg1 and, when connected or disconnected and
     * a device is known, that device in obj. A client whose send fails is dropped from the list.
     */
    private synchronized void sendStateToClient(Messenger client) {
    	if(client != null) {
    		if (!mClients.contains(client)) {
        		DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "client is not registered, not sending state");
    		} else {
				try {
					//8: state message
					Message msg = Message.obtain(null, 8, mServiceState.ordinal(), 0);
					if((mServiceState.equals(BTProxyServiceInfo.ProxyServiceState.DEVICE_CONNECTED) ||
							mServiceState.equals(BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED)) &&
							getConnectedBluetoothAddress() != null)
						msg.obj = getConnectedBluetoothAddress();
					client.send(msg);
				} catch (RemoteException e) {
					removeClient(client);
				}
			}
    	}
    }

    private synchronized void sendStateToAllClients() {
        // Walks backwards because sendStateToClient may remove the current client on failure; the
        // lower indices still to visit stay valid.
        for (int i = mClients.size()-1; i >= 0; i--) {
        	Messenger client = mClients.get(i);
        	
            sendStateToClient(client);
        }
    }

    /**
     * The bundle with type and payload is attached only when eventData is non-null. Example:
     * abortPushRequests passes null, so the client receives only the event ordinal in arg1.
     */
    private void sendDatagramEvent(Messenger client, int msgType, BTProxyServiceBaseInfo.DatagramEvent event, String datagramType, byte[] eventData) {
		Message msg = Message.obtain(null, msgType, event.ordinal(), 0);
		
		if(eventData != null) {
			Bundle data = new Bundle();
			data.putString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE", datagramType);
			data.putByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD", eventData);
			msg.setData(data);
		}

		try {
			client.send(msg);
		} catch (RemoteException e) {
			//The client is probably disconnected. The exception is only logged
			DebugUtils.doLog(DebugUtils.LogLevel.LOWEST, TAG, "Unable to send datagram response", e);
		}
    }
    
    private void sendDatagramResponse(Messenger client, BTProxyServiceBaseInfo.DatagramEvent event, String datagramType, byte[] eventData) {
    	//5: outgoing datagram response
    	sendDatagramEvent(client, BTProxyServiceInfo.MSG_REPLY_DATAGRAM_PUSH_RESPONSE, event, datagramType, eventData);
    }

    /**
     * A failed send here is only logged; the client stays registered.
     */
    private synchronized void sendIncomingDatagramEventToAllClients(String datagramType, byte[] eventData) {
        for (int i = mClients.size()-1; i >= 0; i--) {
        	Messenger client = mClients.get(i);
        	//4: incoming datagram
			sendDatagramEvent(client, BTProxyServiceInfo.MSG_REPLY_INCOMING_DATAGRAM,
					BTProxyServiceBaseInfo.DatagramEvent.SUCCESS, datagramType, eventData);
        }
    }
    
    private void sendDatagram(String datagramType, byte[] payload, Messenger sender) {
    	mProxyServerEventListener.addDatagramPushRequest(sender, datagramType, payload);
	}
    
    /**
     * False when the flag has never been stored.
     */
    private boolean getRunOnRestart() {
    	SharedPreferences p = getSharedPreferences("btproxy_service_preferences", MODE_PRIVATE);
    	return p.getBoolean("runOnRestart", false);
    }
    
    private void setRunOnRestart(boolean runOnRestart) {
    	SharedPreferences p = getSharedPreferences("btproxy_service_preferences", MODE_PRIVATE);
    	SharedPreferences.Editor e = p.edit();
    	e.putBoolean("runOnRestart", runOnRestart);
    	// Written synchronously, so a later read of the flag sees this value.
    	e.commit();
    }
    
    /**
     * Returns the factory's last connected device, or null when no server and factory exist.
     */
    private synchronized BluetoothDevice getConnectedBluetoothAddress() {
		return mFactoryInstalledOnProxyServer == null ? null 
				: mFactoryInstalledOnProxyServer.getLastConnectedAddress();
    }
    
    /**
     * Subclass hooks: server lifecycle and per-device connect and disconnect, called from the
     * service and the listener.
     */
    protected abstract void onServerStopped();
    protected abstract void onServerStarted();
	protected abstract void onDeviceConnected(BluetoothDevice connectedDevice);
	protected abstract void onDeviceDisconnected(BluetoothDevice disconnectedDevice);
}
