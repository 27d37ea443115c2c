package com.cm.cmt;

import com.cm.jni.CMTHybrid.CMTHybrid;
import com.cm.jni.CMTHybrid.CMT_Device;

/**
 * Device instance class
 */
public class DeviceInstance {
	private CMT_Device deviceHandle;
	
	/**
	 * Constructor
	 * @param apiKey - QuareRex API key
	 * @param identifier - reporting instance identifier
	 * @throws DeviceException can raise an instance initialization error
	 */
	public DeviceInstance(String apiKey, String identifier) throws DeviceException {
		super();
		deviceHandle = CMTHybrid.CMT_deviceNew(apiKey, identifier);
		if (deviceHandle==null) throw new DeviceException(DeviceException.INITIALIZATION_ERROR);
	}
	
	/**
	 * Initialize instance (can be overridden)
	 * @throws DeviceException can raise an initialization error
	 */
	public void initialize() throws DeviceException {
	}
	
	/**
	 * Deinitialize instance (can be overridden)
	 * @throws DeviceException can raise a deinitialization error
	 */
	public void deinitialize() throws DeviceException {
		if (deviceHandle==null) throw new DeviceException(DeviceException.DEVICE_STATE_ERROR);
		CMTHybrid.CMT_deviceFree(deviceHandle);
		deviceHandle = null;
	}
	
	/**
	 * Enable or disable network interaction
	 * @param enabled - is network enabled
	 * @throws DeviceException can raise device error
	 */
	public void setNetworkEnabled(boolean enabled) throws DeviceException {
		if (deviceHandle==null) throw new DeviceException(DeviceException.DEVICE_STATE_ERROR);
		CMTHybrid.CMT_deviceNetworkEnabled (deviceHandle, enabled ? '\u0001' : '\0');
	}
	
	/**
	 * Update device location
	 * @param lon - longitude
	 * @param lat - latitude
	 * @throws DeviceException can raise device error
	 */
	public void updateLocation(double lon, double lat) throws DeviceException {
		if (deviceHandle==null) throw new DeviceException(DeviceException.DEVICE_STATE_ERROR);
		CMTHybrid.CMT_deviceUpdateLocation(deviceHandle, lon, lat);
	}
	
	/**
	 * Get device handle
	 * @return reference to CMT_Device instance
	 */
	public CMT_Device getDeviceHandle() {
		return deviceHandle;
	}
}
