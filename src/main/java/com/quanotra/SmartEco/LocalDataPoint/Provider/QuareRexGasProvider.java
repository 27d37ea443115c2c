package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The gas stations and prices of the provider a content template names (its "Provider" value).
 * The user's fuel type is translated to the provider's name for it through the translation table,
 * which maps a fuel type to the names of the providers' fuel types; the first name is searched.
 */
public class QuareRexGasProvider extends GasDataPointProvider
{
	private final Map<String, ArrayList<String>> mFuelTypeTranslationTable;

	public QuareRexGasProvider(CommonConfig config, Engine engine, DoughnutSearchParameters parameters,
			GasSettingsProvider gasSettingsProvider, Map<String, ArrayList<String>> fuelTypeTranslationTable,
			boolean doAlongRoute) throws CommonConfig.ConfigurationException
	{
		super(engine, parameters, gasSettingsProvider, doAlongRoute, config.getRequiredString(QuareRexPoiProvider.CONFIG_PROVIDER));
		mFuelTypeTranslationTable = fuelTypeTranslationTable;
	}

	/** The provider's name of the user's fuel type, or the user's fuel type untranslated. */
	@Override
	protected String getFuelType()
	{
		final String fuelType = super.getFuelType();
		if (fuelType == null || mFuelTypeTranslationTable == null)
		{
			return fuelType;
		}
		final List<String> names = mFuelTypeTranslationTable.get(fuelType);
		return names == null || names.isEmpty() ? fuelType : names.get(0);
	}
}
