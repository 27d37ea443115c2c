package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;

/**
 * The places of the provider a content template names (its "Provider" value) around the vehicle
 * or along the route, as the visibility provider shows them.
 */
public class QuareRexPoiProvider extends SearchDataPointProvider
{
	/** Template entry naming the provider searched. */
	public static final String CONFIG_PROVIDER = "Provider";

	private final DataPointVisibilityProvider mVisibilityProvider;

	public QuareRexPoiProvider(CommonConfig config, Engine engine, DoughnutSearchParameters parameters,
			DataPointVisibilityProvider visibilityProvider, boolean doAlongRoute) throws CommonConfig.ConfigurationException
	{
		super(engine, parameters, LocalDataPointManager.PointType.POI, config.getRequiredString(CONFIG_PROVIDER), doAlongRoute);
		mVisibilityProvider = visibilityProvider;
	}

	@Override
	protected boolean isVisible(LocalDataPointManager.LocalDataPoint point)
	{
		return mVisibilityProvider.isDataPointVisible((SearchDataPoint) point);
	}
}
