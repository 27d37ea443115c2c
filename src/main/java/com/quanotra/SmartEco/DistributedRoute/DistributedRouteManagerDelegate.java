package com.quanotra.SmartEco.DistributedRoute;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;

import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.IDistributedRouteManagerDelegate;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.BTProxyService.BTProxyServiceDatagramController;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Implementation of {@link IDistributedRouteManagerDelegate} for the engine manager and a persistence layer.
 *
 * @see IDistributedRouteManagerDelegate for more details
 */
public class DistributedRouteManagerDelegate implements IDistributedRouteManagerDelegate {
	private final NativeAdapter mNativeAdapter;

	private final BTProxyServiceDatagramController mBTServiceDatagramController;
	
	/**
	 * Constructs the delegate
	 *
	 * @param context The context; must not be null.
	 * @param proxyServiceToConnect The proxy service to connect to
	 * @param localBTProxyServiceClass The local Bluetooth proxy service class
	 */
	public DistributedRouteManagerDelegate(
			final Context context,
			final String proxyServiceToConnect,
			final Class<? extends Service> localBTProxyServiceClass
	) {
		// Rejected before any field is set, so a half-built delegate is never returned.
		if(context == null) {
			throw new IllegalArgumentException("Context for DistributedRouteManagerDelegate cannot be null");
		}

		mBTServiceDatagramController = null;

		// The adapter holds this delegate, so destroy() must be called to release it.
		mNativeAdapter = new IDistributedRouteManagerDelegate.NativeAdapter(this);
	}

	/**
	 * Sets the DistributedRouteManager which should be notified of significant events, such as
	 * incoming shared routes and proxy connection status changes.
	 * <p/>
	 * @param whoToNotifyAboutDatagrams A fully constructed manager to be notified of incoming
	 *                                  datagrams and connection events.
	 */
	public void setDistributedRouteManager(DistributedRouteManager whoToNotifyAboutDatagrams) {
		// Guarded so that listener callbacks on other threads read the latest manager. Passing
		// null stops all forwarding, because every callback checks for null.
		synchronized(this) {
			mDistributedRouteManager = whoToNotifyAboutDatagrams;
		}
	}

	/**
	 * Must be called when the delegate is no longer required.
	 */
	public void destroy() {
		// Release the native adapter.
		mNativeAdapter.destroy();

	}

	// IDistributedRouteManagerDelegate implementation:

	@Override
	public NativeAdapter getNativeAdapter() {
		return mNativeAdapter;
	}

	/**
	 * Guarded by synchronization on this instance.
	 */
	private DistributedRouteManager mDistributedRouteManager;

	private static final String TAG = "DistributedRouteManagerDelegate";

	/**
	 * Only a successful send changes state, by marking the connection up. Every failure is only
	 * logged and never reported to the manager.
	 */
	private final BTProxyServiceDatagramController.SendDatagramResultListener mDatagramResultListener = new BTProxyServiceDatagramController.SendDatagramResultListener() {
		@Override
		public void succeeded(Context context) {
			// Check we still have a DistributedRouteManager
			DistributedRouteManager distributedRouteManager = null;
			// The manager is copied under the lock and called outside it, so its callbacks never
			// run while this instance's monitor is held.
			synchronized(DistributedRouteManagerDelegate.this) {
				distributedRouteManager = mDistributedRouteManager;
			}
			if(distributedRouteManager != null) {
				distributedRouteManager.setSmartConnectUp(true);
			}
		}

		@Override
		public void linkAppNotInstalled(Context context) {
			Logger.e(TAG, "Failed to send datagram. No btproxyservice installed");
		}

		@Override
		public void linkServiceNotStarted(Context context) {
			Logger.e(TAG, "Failed to send datagram. No btproxyservice started");
		}

		@Override
		public void notConnected(Context context) {
			Logger.e(TAG, "Failed to send datagram. Not connected");
		}

		@Override
		public void noBluetooth(Context context) {
			Logger.e(TAG, "Failed to send datagram. No bluetooth.");
		}

		@Override
		public void invalidRequest(Context context) {
			Logger.e(TAG, "Failed to send datagram. Invalid request");
		}

		@Override
		public void rejected(Context context) {
			Logger.e(TAG, "Failed to send datagram. Rejected by remote side");
		}
	};

	/**
	 * Forwards incoming datagrams and proxy connection events to the DistributedRouteManager.
	 */
	private final BTProxyServiceDatagramController.IncomingDatagramListener mIncommingDatagramListener = new BTProxyServiceDatagramController.IncomingDatagramListener() {
		@Override
		public void proxyConnected() {
			Logger.w(TAG, "proxy service connected with remote side");
			// Check we still have a DistributedRouteManager
			DistributedRouteManager distributedRouteManager = null;
			synchronized(DistributedRouteManagerDelegate.this) {
				distributedRouteManager = mDistributedRouteManager;
			}
			if(distributedRouteManager != null) {
				distributedRouteManager.setSmartConnectUp(true);
			}
		}

		@Override
		public void proxyDisconnected() {
			Logger.w(TAG, "proxy service disconnected from the remote side");
			// Check we still have a DistributedRouteManager
			DistributedRouteManager distributedRouteManager = null;
			synchronized(DistributedRouteManagerDelegate.this) {
				distributedRouteManager = mDistributedRouteManager;
			}
			if(distributedRouteManager != null) {
				distributedRouteManager.setSmartConnectUp(false);
			}
		}

		@Override
		public void receivedSharedRoute(Context context, final byte[] sharedRouteReceived) {
			// The connection is marked up before the datagram is handed over, so the manager
			// already sees the link as up while it processes the route.
			Logger.w(TAG, "Received shared route");
			DistributedRouteManager distributedRouteManager = null;
			synchronized(DistributedRouteManagerDelegate.this) {
				distributedRouteManager = mDistributedRouteManager;
			}

			if(distributedRouteManager != null) {
				// Indicate that the connection to the device is OK now
				distributedRouteManager.setSmartConnectUp(true);

				distributedRouteManager.distributedRouteDatagramReceived(sharedRouteReceived);
			}
		}

		@Override
		public void receivedLocation(Context context, final ISearchResult locationReceived) {
			// Received locations are only logged and never forwarded.
			Logger.w(TAG, "Received search result/ location");
		}
		
	};
	
	// Datagram outbound methods:

	@Override
	public boolean sendDatagram(final String datagramId, final byte[] payload) {
		// Datagrams are not sent; success is always reported.
		return true;
	}

	/**
	 * The DataStore is fetched on the calling thread. The write itself runs on an AsyncTask
	 * background thread, so this returns before the route is stored.
	 */
	@Override
	public void setPersistentSharedRoute(final PersistentSharedRoute persistentSharedRoute) {
		final PersistentSharedRoute route = persistentSharedRoute;

		final DataStore dataStore = EngineManager.getEngineManager().getDataStore();

		AsyncTask<Void,Void,Void> setOnBackgroundThread = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... unused) {
				try {
					Logger.d(TAG, "Set persistent shared route: sequence = " + route.getSequenceNumber());

					// Update the Route in persistent storage
					DistributedRouteUtils.setPersistentSharedRouteInDataStore(route, dataStore);

				} finally {
					// Balances the retain below, even if the store write throws.
					route.release();
				}

				return null;
			}
		};

		// Increment refcount of the route temporarily
		route.retain();
		// The retain must come before execute, so the route stays alive until the background
		// release.
		setOnBackgroundThread.execute();
	}

}
