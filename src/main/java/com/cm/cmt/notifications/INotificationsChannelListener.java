package com.cm.cmt.notifications;

/**
 * Objects implementing this interface can be used as listeners
 * for NotificationsChannel objects.
 */
public interface INotificationsChannelListener {
	
	/**
	 * Called by NotificationsChannel when its communications channel is
	 * established, and the object is ready to operate.
	 * @param channel Notification channel that got connected
	 */
	void onConnectionEstablished(NotificationsChannel channel);
	
	/**
	 * Called by NotificationsChannel when its communications channel
	 * is closed properly, on requests from the client's side.
	 * @param channel Notification channel that disconnected
	 */
	void onConnectionClosed(NotificationsChannel channel);
	
	/**
	 * Called by NotificationsChannel when its communications channel is
	 * broken for some technical reason.
	 * @param channel Notification channel that got broken
	 */
	void onConnectionBroken(NotificationsChannel channel);
	
	/**
	 * Called by NotificationsChannel if its communications channel could
	 * not be established.
	 * @param channel Notification channel that could not connect
	 */
	void onConnectionFailed(NotificationsChannel channel);

	/**
	 * Called by NotificationsChannel when some of notifications monitor is
	 * activated.
	 * @param channel Channel sending the event
	 * @param monitor Monitor being activated
	 */
	void onMonitorActivating(NotificationsChannel channel, NotificationsMonitor monitor);

	/**
	 * Called by NotificationsChannel when some of notifications monitor is
	 * active (when it have been actually activated).
	 * @param channel Channel sending the event
	 * @param monitor Monitor being activated
	 */
	void onMonitorActive(NotificationsChannel channel, NotificationsMonitor monitor);
	
	/**
	 * Called by NotificationsChannel when some of notifications monitor is
	 * deactivating at the device site.
	 * @param channel Channel sending the event
	 * @param monitor Monitor being deactivated
	 */
	void onMonitorDeactivating(NotificationsChannel channel, NotificationsMonitor monitor);
	
	/**
	 * Called by NotificationsChannel when some of notifications monitor
	 * fails activation. When the monitor is "failed", application has to
	 * deactivate it, otherwise it will be only partially closed in the device.
	 * @param channel Channel sending the event
	 * @param monitor Monitor to deactivate
	 */
	void onMonitorFailed(NotificationsChannel channel, NotificationsMonitor monitor);
	
	/**
	 * Called by NotificationsChannel when some of notifications monitor
	 * is "fired" by detecting some transactions. When the monitor have been
	 * fired, application has to deactivate it, because the monitor will
	 * be only partially closed in the device.
	 * @param channel Channel sending the event
	 * @param monitor Monitor to deactivate
	 */
	void onMonitorFired(NotificationsChannel channel, NotificationsMonitor monitor);
	
	/**
	 * Called by NotificationsChannel when some of notifications monitor have
	 * been finally deactivated. After that point, the monitor is removed
	 * from the channel.
	 * @param channel Channel sending the event
	 * @param monitor Monitor that have been deactivated
	 */
	void onMonitorDeactivated(NotificationsChannel channel, NotificationsMonitor monitor);
}
