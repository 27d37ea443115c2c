package com.cm.cmt.notifications;

import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_NotificationsMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Object of this class represents single notifications monitor on the device
 * and stays in contact with the device to read current monitor's state.
 */
public class NotificationsMonitor {
	
	/**
	 * Handle of the associated notifications channel object
	 */
	private NotificationsChannel _channel;
	
	/**
	 * Handle of CMT notifications monitor object
	 */
	private volatile CMT_NotificationsMonitor _monitor_handle;
	
	/**
	 * Name of AOI to monitor, and whether the monitor has been activated natively.
	 */
	private String _AOI_name;
	private boolean _activated;
	
	/**
	 * Last seen state of the monitor. Used to determine, if a status change had appeared.
	 */
	private String _lastState;

	/**
	 * Creates a monitor in the context of particular notifications channel object and
	 * with specified AOI name.
	 * @param channel Channel the monitor is activated on
	 * @param AOI_name Name of AOI to monitor
	 */
	NotificationsMonitor(NotificationsChannel channel, String AOI_name) {
		
		_channel = channel;
		_AOI_name = AOI_name;
		// Activation needs the channel's handle. Until the work thread has connected, there is
		// none, and the work thread activates the monitor on its next pass instead.
		activate();
		// Starting from "unknown" makes the first isNewStateTick report a change, unless the
		// native state is also "unknown".
		_lastState = "unknown";
	}
	
	/**
	 * Activates the monitor natively once the channel holds a handle. Later calls do nothing.
	 */
	void activate() {
		
		if (_activated || _channel.getHandle() == null)
			return;
		_monitor_handle = CMTHybrid.CMT_notificationsMonitorActivate(_channel.getHandle(), _AOI_name);
		_activated = true;
	}
	
	/**
	 * @return CMT Monitor handle
	 */
	public CMT_NotificationsMonitor getHandle() {
		return _monitor_handle;
	}
	
	/**
	 * @return Current state of the monitor
	 */
	public String getState() {
		
       // Each call queries the native monitor; the value is not cached.
       return CMTHybrid.CMT_notificationsMonitorGetState(_monitor_handle);
	}
	
	/**
	 * You may need to track the changes in monitor's state. This can be done by polling, preferably
	 * in the context of the associated notifications channel's work thread. Since the channel
	 * polls the monitors' states internally, you don't need to do it manually. You
	 * are just informed about some interesting changes, and whenever this method returns true,
	 * that's the time to check the monitor's state using getState() and enable/disable controls
	 * in the UI accordingly.
	 * @return true, if the state have changed.
	 */
	public boolean isNewStateTick() {

		boolean new_state_tick;
		String current_state = this.getState();
		
		// Calling this consumes the change, and a repeat call without a new state returns false.
		// Because the channel's work thread relies on it, any other caller takes that tick away
		// from the channel's listeners.
		new_state_tick = !current_state.equals(_lastState);
		
		_lastState = current_state;
	       
       return new_state_tick;
	}
	
	/**
	 * @return List of names of all transaction bundles blocked now by the monitor.
	 */
	public List <String> getCurrentBundles() {
		
		List <String> result = new ArrayList <String>();
		long bundles_count = CMTHybrid.CMT_notificationsMonitorGetBundlesCount(_monitor_handle);
		
		// Bundles are fetched by index from 0 to count minus 1. A zero count gives an empty list.
		for (int i = 0; i < bundles_count; i++)
			result.add(CMTHybrid.CMT_notificationsMonitorGetBundleAtIndex(_monitor_handle, i));
		
		return result;
	}

	/**
	 * @return Name of AOI being monitored. May be used to associate a monitor with particular
	 * buttons, etc.
	 */
	public String getAOI() {
		
		return CMTHybrid.CMT_notificationsMonitorGetAOI(_monitor_handle);
	}
	
	/**
	 * Shortcut that invokes deactivation of this monitor. The monitor will be removed from
	 * the channel's list once its state becomes "deactivated", after that the
	 * onMonitorDeactivated() event will be fired to the registered listeners.
	 */
	public void deactivate() {

		// This only asks for deactivation. The monitor stays in the channel's list until its state
		// reads "deactivated".
		CMTHybrid.CMT_notificationsMonitorDeactivate(_channel.getHandle(), _monitor_handle);
	}
}
