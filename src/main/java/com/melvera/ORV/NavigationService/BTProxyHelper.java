/*
 * Binds to the silent Bluetooth proxy service and handles location datagrams it receives by
 * opening the place info screen or a browser view. setup creates the service control and binds it
 * with the listener; destroy unbinds it and does nothing if setup never ran. Search results,
 * locations and datagram objects are reference counted and released in finally blocks once used. A
 * location reaches PlaceInfoActivity through the ObjectDrop as a numeric ID.
 */
package com.melvera.ORV.NavigationService;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvera.ORV.PlaceInfo.PlaceInfoActivity;
import com.melvera.ORV.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.ActionLocationDatagram;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationSerialization;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.ObjectDrop;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.btproxy.androidserver.BTProxyServiceControl;

public class BTProxyHelper
{
	private static final String LOG_TAG = "NavigatorService.BTProxyHelper";
	
	private final Context mContext;
	private final ObjectDrop<ReferenceCountable> mRefDrop;
	private BTProxyServiceControl mBTProxyServiceControl;
	private BTProxyServiceControl.BTProxyStateListener mBTProxyServiceListener = new BTProxyServiceControl.BTProxyStateListener()
	{
		@Override 
		public void onServiceConnected()
		{
		}
		
		@Override 
		public void onServiceDisconnected()
		{
		}
		
		@Override 
		public void onDeviceConnected(BluetoothDevice device)
		{
		}
		
		@Override 
		public void onDeviceDisconnected(BluetoothDevice device)
		{
		}
		
		@Override 
		public void onBluetoothDisabled()
		{
		}
		
		@Override 
		public void onDatagramReceived(String type, byte[] value)
		{
			// A push location payload is a serialized search result. It is deserialized over the
			// whole byte array with the engine's location resolver, so the engine must be
			// available.
			if ("com.quanotra.SmartGPS.PushLocation".equals(type))
			{
				Logger.d(LOG_TAG, "Received push location datagram type");
				Engine engine = EngineManager.getEngineManager().getEngine();
				if (engine == null)
				{
					Logger.e(LOG_TAG, "Unable to deserialise received location data because the engine is not available");
					return;
				}
				
				ISearchResult searchResult = LocationSerialization.deserialize(value, 0, value.length, engine.getLocationResolver());
				try
				{
					startPlaceInfoActivity(searchResult);
				}
				finally
				{
					searchResult.release();
				}
			}
			else if ("com.quanotra.SmartGPS.ActionLocation".equals(type))
			{
				Logger.d(LOG_TAG, "Received action location datagram type");
				
				Engine engine = EngineManager.getEngineManager().getEngine();
				if (engine == null)
				{
					Logger.e(LOG_TAG, "Unable to deserialise received location data because the engine is not available");
					return;
				}
				
				// The datagram object is released in the outer finally whether or not parsing
				// succeeds. The search result taken from it is released in its own inner finally.
				ActionLocationDatagram actionLocDgram = new ActionLocationDatagram();
				try
				{
					if (actionLocDgram.setFromBuffer(value))
					{
						ActionLocationDatagram.Action action = actionLocDgram.getAction();
						ISearchResult searchResult = actionLocDgram.getSearchResult(engine.getLocationResolver());
						try
						{
							switch (action)
							{
							case LOCATION_ACTION_DEFAULT:
								startPlaceInfoActivity(searchResult);
								break;
							case LOCATION_ACTION_URL:
								String url = searchResult.valueForKeyAtIndex("url", 0);
								Logger.d(LOG_TAG, "Location action with URL: " + url);
								if (searchResult.doesKeyExist("url") == false)
								{
									Logger.e(LOG_TAG, "Received LOCATION_ACTION_URL without URL to start! Ignoring");
									printSearchResultKeyValuePairs(searchResult);
									break;
								}
								
								// Clearing the component and selector leaves resolution to the
								// action, the URI and the BROWSABLE category.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								// NEW_TASK is needed because mContext need not be an Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
								break;
							default:
								Logger.e(LOG_TAG, "Ignoring unhandled action: " + action);
								break;
							}
						}
						finally
						{
							searchResult.release();
						}
						
					}
					else
					{
						Logger.e(LOG_TAG, "Unable to deserialize action location datagram");
					}
				}
				finally
				{
					actionLocDgram.release();
				}
				
			}
			else
			{
				Logger.w(LOG_TAG, "Unknown datagram type: " + type);
			}
		}
	};
	
	/**
	 * The ObjectDrop is used only to hand locations to PlaceInfoActivity.
	 */
	public BTProxyHelper(Context context, ObjectDrop<ReferenceCountable> referenceCountableDrop)
	{
		mContext = context;
		mRefDrop = referenceCountableDrop;
	}
	
	public void setup()
	{
		mBTProxyServiceControl = new BTProxyServiceControl(SilentBTProxyService.class, mContext);
		mBTProxyServiceControl.bindService(mBTProxyServiceListener);
	}
	
	public void destroy()
	{
		if (mBTProxyServiceControl != null)
		{
			mBTProxyServiceControl.unbindService();
			mBTProxyServiceControl = null;
		}
	}
	
	/**
	 * Does nothing for a null result. Otherwise it stores the result's location in the ObjectDrop
	 * and starts PlaceInfoActivity with the returned ID as a long extra. The location is released
	 * here whether or not the start succeeds.
	 */
	private void startPlaceInfoActivity(ISearchResult searchResult)
	{
		if (searchResult == null)
		{
			return;
		}
		
		Location location = searchResult.getLocation();
		try
		{
			long locationDeliveryId = mRefDrop.store(location);
			Intent intent = new Intent(mContext, PlaceInfoActivity.class);
			intent.putExtra("com.melvera.ORV.PlaceInfo.PlaceInfoActivity", locationDeliveryId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		finally
		{
			location.release();
		}
	}
	
	/**
	 * Logs the key count, then each key with only its first value (index 0).
	 */
	private static void printSearchResultKeyValuePairs(ISearchResult searchResult)
	{
		long nKeys = searchResult.numberOfKeys();
		Logger.d(LOG_TAG, "searchresult has " + nKeys + " keys");
		for (long i = 0; i < nKeys; i++)
		{
			String key = searchResult.keyForIndex(i);
			String value = searchResult.valueForKeyAtIndex(key, 0);
			Logger.d(LOG_TAG, "KEY [" + key + "]=" + value);
		}
	}
}
