package com.quanotra.EML.Navigation;

import java.util.ArrayList;

/**
 * An ordered list of route preferences, one per preset to calculate, as handed to
 * Engine.createRouteDirector and returned by RouteDirector.getPrefs.
 */
public class RouteUserPreferencesVector extends ArrayList<RouteUserPreferences>
{
	private static final long serialVersionUID = 1L;
}
