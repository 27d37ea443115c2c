package com.quanotra.SmartEco.GeoReminder;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Implement reminders using google play services api.
 * Hide all the complexity (connect, callbacks, etc) trough IReminderService interface
 *
 */
public class GooglePlayReminderService extends ReminderService {
	
	/**
	 * Log tag used by this service
	 */
	private static final String TAG = GooglePlayReminderService.class.getName();
	
	/**
	 * Callers waiting for the connection to finish. All are told once from onConnected or
	 * onConnectionFailed, and the list is cleared only after success.
	 */
	private List<IReminderService.ReminderRequestListener> mConnectionRequestListeners = new LinkedList<IReminderService.ReminderRequestListener>();
	
	/**
	 * Api client used to connect with Google Play services
	 */
	private GoogleApiClient mApiClient;

	/**
	 * Connects to Geofencing service to be able to set/reset geofences
	 */
	private GoogleApiClient.ConnectionCallbacks mGeofencingConnectionListener = new GoogleApiClient.ConnectionCallbacks() {
		
		/**
		 * Notifies that the reminder service is connected to the Location service
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			
			// This is the same lock as connectToGooglePlay, so a listener queued during connect()
			// is either notified in this loop or finds the client already connected.
			synchronized (GooglePlayReminderService.this) {
				
				// Every stored reminder is sent again as a geofence, since registered geofences
				// may have been lost (e.g. after a reboot).
				List<Reminder> reminders = getInstalledReminders();
				List<Geofence> geofences = new LinkedList<Geofence>();
				for(Reminder reminder : reminders){
					
					geofences.add(ReminderToGeofence(reminder));
					
				}
				if (geofences.size() > 0) {
					PendingIntent geofencingIntent = PendingIntent.getService(
							getApplicationContext(),
							0,
							new Intent(getApplicationContext(),
									GooglePlayReminderService.class),
							0);
					LocationServices.GeofencingApi.addGeofences(mApiClient, geofences, geofencingIntent);
				}
				
				Logger.d(TAG, "ReminderService successfully connect to Location service");
				
				for(IReminderService.ReminderRequestListener listener : mConnectionRequestListeners){
					listener.onRequestSucceeded();
				}
				
				mConnectionRequestListeners.clear();
			
			}
		}
		
		/**
		 * Notifies that the reminder service has disconnected from the Location service
		 */
		@Override
		public void onConnectionSuspended(int cause) {
			
			Logger.d(TAG, "ReminderService " + "disconnected from Location service. All users must reconnect.");
			
			// After a suspension the service stops itself, and a new connectToGooglePlay call is
			// needed.
			GooglePlayReminderService.this.stopSelf();
			
		}
	};
	
	/**
	 * Notifies that the connection with manager service has failed
	 */
	private GoogleApiClient.OnConnectionFailedListener mGeofencingConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			
			Logger.d(TAG, "ReminderService failed to connect to Location service: " + connectionResult);
			
			// Each waiting listener gets the ConnectionResult error code.
			for(IReminderService.ReminderRequestListener listener : mConnectionRequestListeners){
				
				listener.onRequestFailed(connectionResult.getErrorCode());
				
			}
			
			GooglePlayReminderService.this.stopSelf();
			
		}
	};
	
	
	/**
	 * Connects to Google Play services. This must be done first in order to use the API!
	 * 
	 * @param resultListener Listens for connection results
	 * @return always true
	 */
	public boolean connectToGooglePlay(final IReminderService.ReminderRequestListener resultListener){
		
		synchronized (GooglePlayReminderService.this) {
			
			boolean result = true;

			// The state is read under the lock so it cannot change between the check and queuing
			// the listener.
			boolean connecting = this.mApiClient.isConnecting();
			boolean connected = this.mApiClient.isConnected();

			// If already done do it just return success
			if (connected) {
				Logger.d(TAG, "Connection already done");
				if (null != resultListener) {
					resultListener.onRequestSucceeded();
				}
			} else {

				// A listener is only queued while not connected. The connection callbacks report
				// the outcome to it later.
				if (null != resultListener) {
					mConnectionRequestListeners.add(resultListener);
				}
				
				// A second connect() is not issued while one is in progress. The queued listener
				// gets the result of the attempt already running.
				if(!connecting){
					this.mApiClient.connect();
				}
			}
			return result;
		}
	}
	
	/**
	 * Adds a reminder to the db. This will set a geofence in the corresponding position
	 * 
	 * @param reminder Reminder to be added
	 * @param location Location attached to the request
	 * @param resultListener Reminder request result listener
	 * @return Successful if the request is could be correctly requested 
	 */
	@Override
	public boolean addReminder(Reminder reminder, Location location, final IReminderService.ReminderRequestListener resultListener){
		
		boolean result = false; 

		
		// Are we ready? (ret = true)
		result = this.checkRemindersServiceReady();

		// When the client is not ready, false is returned and resultListener is never called.
		if (result) {

			List<Geofence> geofences = new LinkedList<Geofence>();
			Reminder previousReminder = super.getReminderById(reminder.getId());
			
			// If a reminder with the same id is stored and equal, no geofence request is made.
			// True is still returned, and the listener is not called.
			if(!reminder.equals(previousReminder)){
				geofences.add(ReminderToGeofence(reminder));
			}

			if (geofences.size() > 0) {

				List<Reminder> remindersAdded = new LinkedList<Reminder>();
				remindersAdded.add(reminder);
				// The intent targets this service, so transitions arrive in onStartCommand.
				// Request code 0 and flags 0 make every add share one PendingIntent.
				PendingIntent geofencingIntent = PendingIntent.getService(
						getApplicationContext(),
						0,
						new Intent(getApplicationContext(),
								GooglePlayReminderService.class),
						0);
				PendingResult<Status> pendingResult = LocationServices.GeofencingApi
						.addGeofences(this.mApiClient, geofences,
								geofencingIntent);

				// The reminder is stored locally only when this callback reports success.
				AddRequestListenerWrapper pendingResultCallback = new AddRequestListenerWrapper(
						reminder, location, resultListener);
				pendingResult.setResultCallback(pendingResultCallback);

			}

		}

		return result;

	}
	
	

	/**
	 * Remove a list of reminders given their IDs
	 * @param remindersIdList List of reminder ID to remove
	 * @param resultListener Listener for the requess
	 * @return if the call could be made successfully
	 */
	@Override
	public boolean removeRemindersById(List<String> remindersIdList, final IReminderService.ReminderRequestListener resultListener) {
		
		boolean result = false; 

		result = this.checkRemindersServiceReady();

		if (result) {

			// An empty list sends no request. The method returns true without calling the
			// listener.
			if (remindersIdList.size() > 0) {

				PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(this.mApiClient, remindersIdList);
				RemoveRequestListenerCallbackImpl pendingResultCallback = new RemoveRequestListenerCallbackImpl(remindersIdList, resultListener);
				pendingResult.setResultCallback(pendingResultCallback);

			}

		}

		return result;
	}

	@Override
	public boolean removeReminders(List<Reminder> remindersList, final IReminderService.ReminderRequestListener resultListener) {
		
		boolean result = this.checkRemindersServiceReady();
		if(result){
		
			// Reminder ids double as geofence request ids (see ReminderToGeofence).
			List<String> remindersIds = new LinkedList<String>();
			
			for(Reminder reminder : remindersList){
				remindersIds.add(reminder.getId());
				
			}
			
			if (remindersList.size() > 0) {
	
				PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(this.mApiClient, remindersIds);
				RemoveRequestListenerCallbackImpl pendingResultCallback = new RemoveRequestListenerCallbackImpl(remindersIds, resultListener);
				pendingResult.setResultCallback(pendingResultCallback);
	
			}
		}

		return result;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create the API client
		this.mApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(mGeofencingConnectionListener)
				.addOnConnectionFailedListener(mGeofencingConnectionFailedListener)
				.addApi(LocationServices.API)
				.build();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY lets Android restart the service, and a restart delivers a null intent,
		// which is ignored below.
		int result = Service.START_STICKY;
		
		
		Logger.d(TAG, "Received geofecene intent " + startId + ": " + intent);
		
		if(null == intent){
			
			Logger.d(TAG, "Received null intent. Ignore");
			
		}else{
		
			// First check for errors
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
			// On an error the service stops and asks not to be restarted.
			if (geofencingEvent.hasError()) {
				
				Logger.d(TAG, "Received geofecene intent error!!! Stoping reminder service.");
	
				this.stopSelf();
				
				result = Service.START_NOT_STICKY;
				
				
			} else {
				
				int transition = geofencingEvent.getGeofenceTransition();
					
				// Geofences are registered for ENTER and EXIT only, so any other transition is
				// treated as EXIT.
				Reminder.ReminderType type = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? Reminder.ReminderType.ENTRY  : Reminder.ReminderType.EXIT;
				
				List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
				
				for(Geofence geoRef : triggeringGeofences){
					
					Logger.d(TAG, "Received Geofence with transition: " + transition + " for geofence ID: " + geoRef.getRequestId());
					
					// A false result means no installed reminder has this id. The stale geofence
					// is removed so it stops firing.
					if(!this.onReminderEvent(geoRef.getRequestId(), type)){
						
						Logger.d(TAG, "Received intent to a not installed reminder... this means that this reminder is outdated and should not be installed. Trying to remove");
						
						// Without a connection the removal is skipped, and the geofence can
						// trigger again later.
						if(this.mApiClient.isConnected()){
							
							List<String> stringList = new LinkedList<String>();
							stringList.add(geoRef.getRequestId());
							
							PendingResult<Status> pendingResult = LocationServices.GeofencingApi.removeGeofences(this.mApiClient, stringList);
							RemoveRequestListenerCallbackImpl pendingResultCallback = new RemoveRequestListenerCallbackImpl(stringList, null);
							pendingResult.setResultCallback(pendingResultCallback);
							
						}else{
							
							Logger.d(TAG, "Not connected to googleplay. Ignoring outdated geofence.");
							
						}
							
					}
					
					
				}
					
			}
		}
		
		return result;
	}
	
	/**
	 * Tells if the reminders service is up and ready to receive calls
	 * @return `true` if the reminder service is ready
	 */
	private boolean checkRemindersServiceReady(){
	
		boolean result = true;
		
		int isGooglePlayServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(isGooglePlayServiceAvailable != ConnectionResult.SUCCESS){
        	
        	result = false;
			Logger.e(TAG, "GooglePlayServices not available" + isGooglePlayServiceAvailable);
			
		}else{

	        boolean mIsConnecting = this.mApiClient.isConnecting();	
	        boolean mIsConnected = this.mApiClient.isConnected();
	        
	        if(mIsConnecting){
	        	
	        	result = false;
				Logger.e(TAG, "GooglePlayServices not connected yet");
				
	        }else if(!mIsConnected){
	        	
	        	result = false;
				Logger.e(TAG, "Disconnected from googlePlay");
				
	        }
		}
		return result;
	}
	
	/**
	 * Transform a reminder into a geofence
	 * @param reminder Reminder to be transformed into geofence
	 * @return a geofence with the same data as the reminder
	 */
	private static Geofence ReminderToGeofence(Reminder reminder){
		
		// The request id is the reminder id, which lets onStartCommand and the removals map
		// geofences back to reminders. Both transitions are registered whatever the reminder type.
		return new Geofence.Builder()
		.setRequestId(reminder.getId()) // The reminder ID is used as geofence request ID
		.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
		.setCircularRegion(reminder.getLatitude(), reminder.getLongitude(), reminder.getRadius())
		.setExpirationDuration(Geofence.NEVER_EXPIRE)
		.build();
	}
	
	/**
	 * Class defined to notify request events for add reminder calls mapping to Geofence results
	 *
	 */
	private class AddRequestListenerWrapper implements ResultCallback<Status> {

		public AddRequestListenerWrapper(Reminder requestReminder, Location location, IReminderService.ReminderRequestListener listenerToAdapt) {
			
			this.mListener = listenerToAdapt;
			
			this.mRequestReminder = requestReminder;
			
			this.mRequestLocation = location;
			
			// The retain is paired with the release in onResult, so the location is held until the
			// geofence result arrives.
			this.mRequestLocation.retain();
			
		}
		
		/**
		 * To which listener the event will be dispatched
		 */
		private IReminderService.ReminderRequestListener mListener;
		
		/**
		 * Reminder for which the request was done
		 */
		private Reminder mRequestReminder;
		
		private Location mRequestLocation;
		
		
		@Override
		public void onResult(Status operationResult) {
			
			Logger.d(TAG, "onAddGeofencesResult Status: " + operationResult.getStatusCode() + " with listener: " + this.mListener);

			try {
				
				if (operationResult.getStatusCode() != GeofenceStatusCodes.SUCCESS) {

					if (null != this.mListener) {
						this.mListener.onRequestFailed(operationResult
								.getStatusCode());
					}

				} else {
					
					// Add the reminder to the list
					addReminder(this.mRequestReminder, this.mRequestLocation);
					
					if(null != this.mListener){
						this.mListener.onRequestSucceeded();
					}
					
				}
			} finally {

				// The release runs in finally so it stays balanced with the constructor's retain
				// even if a listener throws.
				this.mRequestLocation.release();
			}
			
		}
		
	}
	
	/**
	 * Implementation for callback when a remove group of reminders have been requested
	 *
	 */
	private class RemoveRequestListenerCallbackImpl implements ResultCallback<Status>{

		/**
		 * Listener for the onResult callback
		 */
		private IReminderService.ReminderRequestListener mListener;
		
		/**
		 * Reminder ID which request to remove
		 */
		private List<String> mRequestRemindersIds;
		
		/**
		 * Default constructor
		 * @param requestRemindersIds Reminder IDs requested to be removed
		 * @param listenerToAdapt Request listener for those requests
		 */
		public RemoveRequestListenerCallbackImpl(List<String> requestRemindersIds, IReminderService.ReminderRequestListener listenerToAdapt) {
			
			this.mListener = listenerToAdapt;
			
			this.mRequestRemindersIds = requestRemindersIds;
			
		}

		@Override
		public void onResult(Status operationResult) {
			
			Logger.d(TAG, "onRemoveGeofencesByRequestIdsResult Status: " + operationResult.getStatusCode() + " with listener: " + this.mListener);

			if (operationResult.getStatusCode() != GeofenceStatusCodes.SUCCESS) {
				
				Logger.d(TAG, "Error adding geofences...");
				
				if(null != this.mListener){
					this.mListener.onRequestFailed(operationResult.getStatusCode());
				}
				
			} else {
				
				// The local copies are dropped only after the geofences were removed successfully.
				GooglePlayReminderService.this.removeReminders(this.mRequestRemindersIds);
				
				if(null != this.mListener){
				
					this.mListener.onRequestSucceeded();
					
				}
				
			}
			
		}
		
	}
}
