package com.quanotra.EML.Searching;

/**
 * Request formats for Engine.configureOffboard: each is a server URL followed by a format string.
 * A plain value holder read by native code.
 */
public class OffboardFactoryConfig
{
	public String mKeywordRequestFormat;
	public String mPoiCategoryRequestFormat;
	public String mReverseGeocodeRequestFormat;
	public String mBatchReverseGeocodeRequestFormat;
}
