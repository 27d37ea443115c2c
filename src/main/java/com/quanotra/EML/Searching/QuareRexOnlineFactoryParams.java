package com.quanotra.EML.Searching;

import com.cm.cmt.DeviceInstance;

/**
 * Settings for Engine.configureQuareRexOnline. A plain value holder read by native code.
 */
public class QuareRexOnlineFactoryParams
{
	public QuareRexConfig mConfig;
	public DeviceInstance mDevice;
}
