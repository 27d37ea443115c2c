package com.quanotra.EML.Searching;

import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;

/**
 * Settings for Engine.configureQuareRexHybrid. A plain value holder read by native code.
 */
public class QuareRexHybridFactoryParams
{
	public QuareRexConfig mConfig;
	public DeviceInstance mDevice;
	public HybridClient mHybrid;
}
