package com.quanotra.btproxy.androidserver;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The Class BTProxyServiceControl.
 * Controller to bind and interact with the @{BTProxyService}.
 */
public class BTProxyServiceControl {
	
	/** The TAG for the log. */
	private static final String TAG = "BTProxyServiceControl";
	
	/** The flag to indicate the the object is bound to the BTProxyService. */
	private boolean mIsBound = false;
	
	/** The flag to indicate that a bind request succeeded and has not been released yet. */
	private boolean mBindingHeld = false;
	
	/** The messenger used to send messages to the BTProxyService */
	private Messenger mServiceMessenger = null;
	
	/** The service connection used to know the state of the asynchronous bind. */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.d(TAG, "BTProxyService connected");
            // The messenger is set and the flag raised before registering, so a failed send below
            // can clear the flag again.
            mServiceMessenger = new Messenger(service);
            mIsBound = true;
            try {
                // Register this client with the service.
                Message msg = Message.obtain(null, BTProxyServiceInfo.MSG_CMD_REGISTER);
                // replyTo tells the service where to send its replies, which arrive at
                // mIncomingHandler.
                msg.replyTo = mIncomingMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // Unexpected error.
                Log
                        .d(
                        		TAG,
                                "Unexpected error trying to reply to incomming message.",
                                e);
                mIsBound = false;
            } finally {
            	// Runs in finally, so the listener hears onServiceConnected even when registration
            	// failed and mIsBound is false.
            	if (mListener != null)
            		mListener.onServiceConnected();
            }

        }

        // mIsBound is left unchanged; with the messenger null, stopProxyService, configureLogLevel
        // and the unregister step in unbindService do nothing.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
            
            if (mListener != null) {
            	mListener.onServiceDisconnected();
            }

            Log.d(TAG, "BTProxyService disconnected");
        }
    };

    /** The handler used to receive replies from the BTProxyService(s). */
	private final IncomingHandler mIncomingHandler = new IncomingHandler(this);

	/** The incoming messenger used for replies. */
	private final Messenger mIncomingMessenger = new Messenger(
	        mIncomingHandler);
	
	/** The class of the local BTProxyService. */
	private final Class<? extends Service> mLocalBTProxyServiceClass;
	
	/** The context of the parent object. */
	private final Context mContext;
	
	/** The listener for events from the BTProxyService. */
	private BTProxyStateListener mListener;
	
	/**
	 * Instantiates a new bT proxy service control.
	 *
	 * @param localBTProxyServiceClass The local service class object to use if the remote service is not available.
	 * @param theContext The context of the parent Service.
	 */
	public BTProxyServiceControl(final Class<? extends Service> localBTProxyServiceClass, final Context theContext) {
		mLocalBTProxyServiceClass = localBTProxyServiceClass;
		// Holds the application context, so a long-lived binding does not keep the calling Service
		// or Activity alive.
		mContext = theContext.getApplicationContext();
	}
	
	/**
	 * Checks if this package is installed with a remote BTProxyService available.
	 *
	 * @return true, if there is a remote service available, false otherwise.
	 */
	public boolean isRemoteService() {
		// Try remote service.
        final Intent remoteIntent = new Intent(
                "com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService");
        final PackageManager pm = mContext.getPackageManager();
        final List<ResolveInfo> resolvedServices = pm.queryIntentServices(remoteIntent, 0);
        // Only checks whether some installed service handles the action; nothing is started or
        // bound.
        return ! resolvedServices.isEmpty();
        
	}
	
	
	/**
	 * Attempts to start the BTProxyService, first as a remote service (installed on the same device), or locally if
	 * the remote service does not exist.
	 */
	public void startProxyService() {
		Intent serviceIntent = null;

        Log.d(TAG, "Trying to start remote service...");
        
        // Try remote service.
        serviceIntent = new Intent("com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService");
        // startService returns null when no service matches the action, and that null is what
        // triggers the local fallback.
        if (mContext.startService(serviceIntent) != null) {
            Log.d(TAG, "Started remote service.");
        } else if (mLocalBTProxyServiceClass != null) {
            Log.d(TAG, "No remote service, trying local service...");
            serviceIntent = new Intent(mContext, mLocalBTProxyServiceClass);
            if (mContext.startService(serviceIntent) != null) {
                Log.d(TAG, "Started local service.");
            } else {
                Log.d(TAG, "No remote or local service.");
            }
        } else {
            Log.d(TAG, "No remote or local service.");
        }
	}
	
	/**
	 * Stops the proxy service.
	 * Requires the @{BTProxyService} to be bound.
	 */
	public void stopProxyService() {
		if (mServiceMessenger != null) {
            try {
                // Code 6 carries Integer 0 in obj. Nothing is sent if the service is not connected
                // yet.
                Message msg = Message.obtain(null, 6, Integer.valueOf(0));
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has
                // crashed.
                Log.d(TAG, "Exception stoping proxy service", e);
            }
        }
	}
	
	/**
	 * Sends code 100 with the tag list under a Bundle key. The message is built either way but
	 * dropped when no service is connected.
	 */
	public void configureLogLevel(String tagsToLog) {
		Message configLogsMsg = Message.obtain(null, BTProxyServiceInfo.MSG_CMD_CONFIG_LOGGING);
		Bundle bdl = new Bundle();
		bdl.putString("com.quanotra.btproxy.BTProxyServiceBaseInfo.TagsToLog", tagsToLog);
		configLogsMsg.setData(bdl);
		
		if (mServiceMessenger != null) {
            try {
                mServiceMessenger.send(configLogsMsg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has
                // crashed.
                Log.d(TAG, "Exception sending configureLogLevel message", e);
            }
        }
	}

	/**
	 * Initializes the service and binds to it.
	 * @param listener The listener that will receive events from the service, see {@link BTProxyStateListener}.
	 */
	public void bindService(BTProxyStateListener listener) {
		
		// Set before binding, because onServiceConnected reads mListener when the asynchronous
		// bind completes.
		mListener = listener;
		
		Intent bindIntent = null;
		boolean bindResult = false;
		
		
		// First try for remote BTProxyService.
        bindIntent = new Intent(
                "com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService");
        // BIND_AUTO_CREATE creates the service if it is not running. The remote action is tried
        // first, and the local class is used only if that bind fails.
        bindResult = mContext.bindService(bindIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        if (bindResult) {
            mBindingHeld = true;
            Log.d(TAG, "Bound to remote service.");
        } else if (mLocalBTProxyServiceClass != null) {
            // Try local BTProxyService.
            bindIntent = new Intent(mContext, mLocalBTProxyServiceClass);
            bindResult = mContext.bindService(bindIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            if (bindResult) {
                mBindingHeld = true;
                Log.d(TAG, "Bound to local service.");
            } else {
                Log.d(TAG, "Could not bind to any service.");
            }
        } else {
            Log.d(TAG, "Could not bind to any service.");
        }

	}
	
	/**
	 * Unbinds this object from any instance of the {@link BTProxyService}.
	 */
	public void unbindService() {
		// Cleared first so no listener callbacks are delivered once unbinding starts.
		mListener = null;
        // If we have received the service, and hence registered with
        // it, then now is the time to unregister.
        if (mIsBound) {
            if (mServiceMessenger != null) {
                try {
                    // Code 2 uses the same replyTo messenger as the code 1 registration, so the
                    // service can match the two.
                    Message msg = Message.obtain(null, BTProxyServiceInfo.MSG_CMD_UNREGISTER);
                    msg.replyTo = mIncomingMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the
                    // service has crashed.
                    Log.d(TAG, "Exception on 'unbindService'", e);
                } finally {
                    // Detach our existing connection.
                    mContext.unbindService(mServiceConnection);
                    mBindingHeld = false;
                    // Unbinding and clearing the flag sit in finally, so they also happen when the
                    // unregister send fails.
                    mIsBound = false;
                }
            }
        }
        if (mBindingHeld) {
            // Release a binding that was never registered or whose service went away.
            mContext.unbindService(mServiceConnection);
            mBindingHeld = false;
            mIsBound = false;
        }
	}
	
	/**
	 * Handle received proxy state messages.
	 *
	 * @param msg The msg containing the proxy status.
	 */
	private void handleProxyStateMessage(Message msg) {
		// arg1 is an ordinal of ProxyServiceState. Sender and receiver must agree on the enum
		// order, and a value outside the range throws ArrayIndexOutOfBoundsException.
		BTProxyServiceInfo.ProxyServiceState state = BTProxyServiceInfo.ProxyServiceState.values()[msg.arg1];
		switch (state) {
        case DEVICE_CONNECTED:
        	// Phone connected.
        	if (mListener != null) {
        		// msg.obj is cast unchecked; a null obj reaches the listener as a null device.
        		mListener.onDeviceConnected((BluetoothDevice) msg.obj);
        	}
            break;
        case DEVICE_DISCONNECTED:
        	// Phone disconnected.
        	if (mListener != null) {
        		mListener.onDeviceDisconnected((BluetoothDevice) msg.obj);
        	}
            break;
        case BLUETOOTH_DISABLED:
        	// Bluetooth is no longer usable.
        	if (mListener != null) {
        		mListener.onBluetoothDisabled();
        	}
        	break;
        default:
            // Unhandled message.
            Log.d(TAG, "Unhandled message");
            break;
		}
	}
	
	public void handleProxyDatagramReceived(Message msg) {
		if (mListener != null) {
			// Bundle getters return null for a missing key, so the listener can get a null type or
			// payload. Datagrams are dropped when no listener is set.
			String datagramType = msg.getData().getString("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE");
			byte[] datagramValue = msg.getData().getByteArray("com.quanotra.btproxy.BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD");
			mListener.onDatagramReceived(datagramType, datagramValue);
		}
	}
    
	/**
	 * The Class IncomingHandler.
	 * Handle incoming messages from the BTProxyService.
	 */
	private static class IncomingHandler extends Handler {
		
		/** The parent where to forward the messages. */
		private final WeakReference<BTProxyServiceControl> mParent;
		
		/**
		 * Instantiates a new incoming handler.
		 *
		 * @param theParent The parent to receive the incoming messages.
		 */
		IncomingHandler(final BTProxyServiceControl theParent) {
			// Bound to the main looper, so all listener callbacks run on the main thread, whatever
			// thread built this object.
			super(Looper.getMainLooper());
			// Held weakly so queued replies do not keep the control object from being collected.
			mParent = new WeakReference<BTProxyServiceControl>(theParent);
		}
		
		@Override
        public void handleMessage(Message msg) {
			
			BTProxyServiceControl parent = mParent.get();
			if (parent == null) {
		        Log.d(TAG,
		        		"parent activity is gone, not handling message: "
		                        + msg);
		        return;
		    }
			
            // Code 8 is a proxy state update and code 4 a datagram; every other code goes only to
            // the base handler.
            switch (msg.what) {
	            case 8:
	                // Proxy state updated.
	                parent.handleProxyStateMessage(msg);
	                break;
	            case BTProxyServiceInfo.MSG_REPLY_INCOMING_DATAGRAM:
	            	// Datagram received; also passed on to the base handler.
	            	parent.handleProxyDatagramReceived(msg);
	            default:
	                super.handleMessage(msg);
            }
        }
	}
	
	
	public interface BTProxyStateListener {
		/**
		 * Called when the device is connected.
		 *
		 * @param device the device that was connected
		 */
		void onDeviceConnected(BluetoothDevice device);
		
		/**
		 * Called when a device disconnects.
		 *
		 * @param device the device that was disconnected
		 */
		void onDeviceDisconnected(BluetoothDevice device);
		
		/**
		 * Called when the conditions required to use Bluetooth are no longer there (disabled, not available).
		 */
		void onBluetoothDisabled();
		
		/**
		 * Called when the service is connected.
		 */
		void onServiceConnected();
		
		/**
		 * Called when the service was unexpectedly disconnected.
		 */
		void onServiceDisconnected();
		
		/**
		 * Called every time a datagram is successfully read.
		 *
		 * @param datagramType The type of the datagram.
		 * @param datagramValue The value of the datagram.
		 */
		void onDatagramReceived(final String datagramType, final byte[] datagramValue);

	}

}
