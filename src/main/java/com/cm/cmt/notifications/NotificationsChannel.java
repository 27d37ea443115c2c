package com.cm.cmt.notifications;

import android.util.Log;

import com.cm.cmt.DeviceInstance;
import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_NotificationsChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects of this class represent Notification Channels to particular servers and
 * handle connection with them.
 */
public class NotificationsChannel implements Runnable {
	
	/**
	 * Listeners for notifications. They all will be called.
	 */
	private List <INotificationsChannelListener> _listeners;

	/**
	 * CMT Notifications Channel handle.
	 */
	private volatile CMT_NotificationsChannel _notificatonsChannel;
	
	/**
	 * Currently active notifications monitors.
	 */
	private List <NotificationsMonitor> _monitors;

	/**
	 * Set to true, when it is necessary to exit the work loop and finish
	 * execution of notifications channel's work thread.
	 */
	private boolean _stop_was_commanded;
	
	/**
	 * A thread in which the channel works.
	 */
	private Thread _work_thread;
	
	/**
	 * A device on which the channel is logged in.
	 */
	private DeviceInstance _device;
	
	/**
	 * A server type (e.g. "production") to which the channel connects.
	 */
	private String _serverType;

	/**
	 * Constructor requires creation of a DeviceInstance object (in other words,
	 * the client logs in the device and does all of the additional activations
	 * like the mapping service etc). It also requires a string indicating which
	 * type of CMT server it contacts, e.g. "Production", "Staging" or whatever
	 * particular value is defined in the CMT server object's constants.
	 * @param device Device to open channel on
	 * @param serverTypeName Server to connect to
	 * @param listeners Listeners for channel events
	 */
	public NotificationsChannel(
			DeviceInstance device,
			String serverTypeName,
			List <INotificationsChannelListener> listeners) {
		
		// The caller's list is stored as is, not copied, so add_listener and later changes by the
		// caller alter the list the work thread iterates.
		_listeners = listeners;
		_device = device;
		_serverType = serverTypeName;
		_monitors = new ArrayList<NotificationsMonitor>();
	}
	
	/**
	 * @return CMT handle of this NotificationsChannel class. It is used mostly
	 * from JNI, but can be returned to Java for any purposes.
	 */
	public CMT_NotificationsChannel getHandle() {
		
		return _notificatonsChannel;
	}

	/**
	 * Requests activation of a new notifications monitor.
	 * @param aoi_name Name of AOI (as defined in DeviceProfile) whose transactions are to be monitored.
	 * @return Newly created monitor.
	 */
	public NotificationsMonitor activateMonitor(String aoi_name) {
		
		// The monitor activates itself natively with getHandle(). Before the work thread has
		// connected, that is null, and the work thread activates the monitor on its next pass.
		NotificationsMonitor monitor = new NotificationsMonitor(this, aoi_name);
		
		synchronized(_monitors) {
			
			_monitors.add(monitor);
			return monitor;
		}
	}
	
	/**
	 * You may need to find a monitor object, referenced by the other listener's messages.
	 * This can be done by using their names, which are unique between all monitors of
	 * a given notification channel object. So,
	 * notificationsChannel.getMonitorByAOI("paypass") 
	 * returns a monitor object actively listening for "paypass" transactions, if it
	 * was activated. If it has not been activated yet, or it was deactivated, then the
	 * method returns null.
	 * @param aoi_name Name of AOI (as defined in DeviceProfile) for the monitor to find
	 * @return Found monitor or null.
	 */
	public NotificationsMonitor getMonitorByAOI(String aoi_name) {
		
		synchronized(_monitors) {
			
			for (NotificationsMonitor monitor : _monitors) {
				String monitor_aoi = monitor.getAOI();
				// The == test matches when both names are null; equals handles equal but distinct
				// strings. The first match in activation order is returned.
				if (monitor_aoi == aoi_name || (aoi_name != null && aoi_name.equals(monitor_aoi)))
					return monitor;
			}
		}

		return null;
	}
	
	/**
	 * Deactivates monitor. The channel will actually take care of it, firing
	 * onMonitorDeactivated when monitor would have been really closed.
	 * @param monitor Monitor to deactivate
	 * @return Always true.
	 */
	public boolean deactivateMonitor(NotificationsMonitor monitor) {
		
		monitor.deactivate();
		return true;
	}
	
	/**
	 * Checks, if monitor's state ticked in since last check. If so, notifies the
	 * listeners about this.
	 * @param md monitor to check.
	 * @return true If monitor's state changed.
	 */
	private boolean handleMonitorState(NotificationsMonitor md) {
		
		// isNewStateTick updates the last seen state, so each change is reported to listeners only
		// once.
		if (!md.isNewStateTick())
			return false;

		String state = md.getState();

		// A state other than these six still returns true but notifies no listener.
		if (state.equals("activating")) {

			for (INotificationsChannelListener l : _listeners)
				l.onMonitorActivating(this, md);
		}
		else
		if (state.equals("active")) {
			
			for (INotificationsChannelListener l : _listeners)
				l.onMonitorActive(this, md);			
		}
		else
		if (state.equals("failed")) {

			for (INotificationsChannelListener l : _listeners)
				l.onMonitorFailed(this, md);
		}
		else
		if (state.equals("fired")) {

			for (INotificationsChannelListener l : _listeners)
				l.onMonitorFired(this, md);
		}
		else
		if (state.equals("deactivating")) {
			
			for (INotificationsChannelListener l : _listeners)
				l.onMonitorDeactivating(this, md);
		}
		else
		if (state.equals("deactivated")) {

			for (INotificationsChannelListener l : _listeners)
				l.onMonitorDeactivated(this, md);
		}
		
		return true;
	}
	
	/**
	 * Function that opens the notification channel.
	 * @return true, if connection succeeded; false otherwise.
	 */
	private boolean connect() {
		
		// The server type name is resolved to a native constant before the channel is opened.
		_notificatonsChannel = CMTHybrid.CMT_notificationsChannelOpen(
				_device.getDeviceHandle(),
				CMTHybrid.CMT_constantGet(_serverType));
		
		if (_notificatonsChannel == null) {
			
			for (INotificationsChannelListener l : _listeners)
				l.onConnectionFailed(this);
		}
		else {
			
			for (INotificationsChannelListener l : _listeners)
				l.onConnectionEstablished(this);
		}
		
		return _notificatonsChannel != null;
	}
	
	@Override
	public void run() {

		// Connection failed; listeners have already been informed by connect()
		if (!connect())
			return;

		try {
			for (;;) {

				// The stop flag is read under the same lock as stop() and start(). A stop takes
				// effect at the top of the next iteration, up to about one second later if the
				// loop was sleeping.
				synchronized(this) {
					if (_stop_was_commanded)
						break;
				}

				poll();

				boolean need_sleep = true;
				
				// The list stays locked across the state checks and listener callbacks, so
				// activateMonitor and getMonitorByAOI wait until the pass ends.
				synchronized(_monitors) {

					List <NotificationsMonitor> to_remove;
					to_remove = new ArrayList <NotificationsMonitor>();

					for (NotificationsMonitor md : new ArrayList <NotificationsMonitor>(_monitors)) {

						md.activate();
						if (handleMonitorState(md)) {
							
							need_sleep = false;

							// Deactivated monitors are removed
							if (md.getState().equals("deactivated")) {

								// Removal is deferred because removing inside the for-each loop
								// would throw ConcurrentModificationException.
								to_remove.add(md);
							}
						}
					}

					for (NotificationsMonitor md : to_remove) {

						_monitors.remove(md);
					}
				}

				// The loop sleeps only when no monitor changed state; after a change it polls
				// again at once.
				if (need_sleep)
					Thread.sleep(1000);
			}

			// Reached only after a commanded stop. A failed poll or an interrupted sleep leaves
			// through the catch blocks, which report onConnectionBroken instead of
			// onConnectionClosed.
			disconnect();
			
		} catch (NotificationsChannelException e) {
			Log.e("NotificationsChannel",  "NotificationsChannel:: Exception on channel polling: " + e + "; code=" + e.getErrorCode());
			CMTHybrid.CMT_notificationsChannelClose(_notificatonsChannel);
			
			for (INotificationsChannelListener l : _listeners)
				l.onConnectionBroken(this);
			
		} catch (Exception e) {
			// Also catches InterruptedException from the sleep and runtime exceptions thrown by
			// listeners.
			Log.e("NotificationsChannel",  "NotificationsChannel:: Exception on channel polling: " + e);
			CMTHybrid.CMT_notificationsChannelClose(_notificatonsChannel);
			
			for (INotificationsChannelListener l : _listeners)
				l.onConnectionBroken(this);
			
		}
	}

	/**
	 * Starts work thread for the channel to keep this object alive and work.
	 * @throws NotificationsChannelException If the channel is already running.
	 */
	public void start() throws NotificationsChannelException {
		
		// _work_thread is never reset, so start succeeds only once per object, even after run has
		// ended.
		if (_work_thread != null) {
			throw new NotificationsChannelException(NotificationsChannelException.ALREADY_RUNNING);
		}
		
		synchronized(this) {
			_stop_was_commanded = false;
		}
		
		_work_thread = new Thread(this);
		_work_thread.start();
	}

	/**
	 * Function that disconnects the channel at user's order.
	 * @return true, unless it fails to execute the operation.
	 */
	private boolean disconnect() {
		
		boolean result = false;
		
		// The native close reports success as 1. onConnectionClosed fires only then; otherwise
		// listeners hear nothing.
		if (CMTHybrid.CMT_notificationsChannelClose(_notificatonsChannel) == 1) {
			
			result = true;
			
			for (INotificationsChannelListener l : _listeners)
				l.onConnectionClosed(this);
		}
		
		return result;
	}

	/**
	 * Sends stopping command to work thread.
	 */
	public void stop() {
		synchronized(this) {
			_stop_was_commanded = true;
		}
	}
	
	/**
	 * Adds listener, then the listener will be notified about all the notifications.
	 * @param listener New listener to add
	 */
	public void add_listener(INotificationsChannelListener listener) {
		_listeners.add(listener);
	}
	
	/**
	 * Function that checks if there are any new notifications
	 * from the notifications channel.
	 * @throws NotificationsChannelException If polling fails.
	 */
	private void poll() throws NotificationsChannelException {
		
		// The native poll returns 0 on failure, and the resulting exception ends run() with
		// onConnectionBroken.
		if (CMTHybrid.CMT_notificationsChannelPoll(_notificatonsChannel) == 0) {
			throw new NotificationsChannelException(NotificationsChannelException.CHANNEL_BROKEN);
		}
	}
}
