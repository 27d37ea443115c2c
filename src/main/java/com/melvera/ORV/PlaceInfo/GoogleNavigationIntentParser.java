package com.melvera.ORV.PlaceInfo;

import android.content.Intent;
import android.net.Uri;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Utility for parsing an {@link Intent#ACTION_VIEW} Intent with "google.navigation" scheme and corresponding data.
 */
public final class GoogleNavigationIntentParser {

	private static final String LOG_TAG = "GoogleNavigationIntentParser";

	private static final String GOOGLE_NAVIGATION_URL_SCHEME = "google.navigation";
	private static final String GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL = "ll";
	private static final String GOOGLE_NAVIGATION_QUERY_PARAM_KEY_TITLE = "title";

	/** Constructor is declared private because this class only contains static utility methods. */
	private GoogleNavigationIntentParser() {
		throw new RuntimeException("No instances allowed");
	}

	/**
	 * Checks if the given {@link Intent} is a valid Intent that this class can parse (without trying to parse anything).
	 * <p>This method is an optimization for places where we know we can't parse anyway because the Intent is for other purposes.
	 */
	public static boolean canParseIntent(final Intent intent) {
		return intent != null && //
				intent.getAction() != null && //
				intent.getAction().equals(Intent.ACTION_VIEW) && //
				intent.getScheme() != null && //
				intent.getScheme().equals(GOOGLE_NAVIGATION_URL_SCHEME);
	}

	/**
	 * Parses an {@link Intent} with {@link Intent#ACTION_VIEW} action and "google.navigation" scheme and builds an {@link Location} object from it.
	 * 
	 * @param intent a valid GoogleNavigation VIEW Intent to parse. Cannot be {@code null}.
	 * @param resolver the {@link LocationResolver} used to resolve the resulting {@link Location} object and that creates the resulting {@link Location}
	 *        object if no offboard search is successful. You must {@link Location#release()} the resulting {@link Location} instance when you don't need it anymore. Cannot be {@code null}.
	 * @param offboardSearchFactory the {@link OffboardSearchFactory} used to create the {@link Location} object. Can be {@code null}.
	 * @return the resulting {@link Location} object parsed from the given Intent or {@code null} if the given Intent is not a valid Intent that this method can use to create a {@link Location}. See {@link #canParseIntent(Intent)}.
	 */
	public static Location parse(final Intent intent, final LocationResolver resolver, final OffboardSearchFactory offboardSearchFactory) {
		Assert.assertNotNull(intent);
		Assert.assertNotNull(resolver);

		Location foundLocation = null;

		if (canParseIntent(intent)) {
			Uri uri = intent.getData();

			Logger.i(LOG_TAG, "Got navigation VIEW intent: " + uri);

			// Google navigation intents are opaque URIs ("scheme:query" without "//"),
			// so their query parameters can't be read; rewrite them into a hierarchical form first.
			if (!uri.isHierarchical()) {
				uri = Uri.parse(uri.toString().replaceFirst(":", ":///?"));
			}

			// Get ll query parameter ("latitude,longitude" as decimal degrees)
			final String ll = uri.getQueryParameter(GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL);
			// Get title query parameter
			final String title = uri.getQueryParameter(GOOGLE_NAVIGATION_QUERY_PARAM_KEY_TITLE);
			// getQueryParameter leaves '+' as is, so it is turned into a space here.
			final String titleSpaces = (title != null) ? title.replace("+", " ") : null;

			// The single-pass loop lets each failed check break out and return null.
			do {
				if (ll == null) {
					Logger.e(LOG_TAG, "Missing ll query parameter");
					break;
				}

				final String[] llSplit = ll.split(",");
				// ll must split into exactly two parts, e.g. "48.85,2.35" gives latitude 48.85 and
				// longitude 2.35.
				if (llSplit.length != 2) {
					Logger.e(LOG_TAG, "Bad ll query parameter: \"" + ll + "\"");
					break;
				}
				
				final GeographicCoord coord;
				try {
					coord = new GeographicCoord(Double.parseDouble(llSplit[0]), Double.parseDouble(llSplit[1]));
				} catch (NumberFormatException e) {
					Logger.e(LOG_TAG, "Bad ll query parameter: \"" + ll + "\"");
					break;
				}

				if (offboardSearchFactory != null) {
					SearchHandle htmlSearchHandle = null;
					ISearchResult htmlSearchResult = null;
					ISearchResultList htmlResultList = null;
					try {
						htmlSearchHandle = offboardSearchFactory.createReverseGeocodeSearch(coord);
						if (htmlSearchHandle != null) {
							htmlResultList = htmlSearchHandle.executeSynchronously();
							// Only the first reverse-geocode result is used.
							if (htmlResultList != null && htmlResultList.getResultCount() > 0) {
								htmlSearchResult = htmlResultList.getResultItem(0);
							}
						}
						if (htmlSearchResult != null) {
							// Intent parsing was successful and offboard search was successful
							return htmlSearchResult.getLocation();
						}
					} finally {
						if (htmlSearchResult != null) {
							htmlSearchResult.release();
						}
						if (htmlResultList != null) {
							htmlResultList.release();
						}
						if(htmlSearchHandle != null) {
							htmlSearchHandle.release();
						}
					}
				}

				// Since Intent parsing was successful but offboard search was not, we create a Location manually
				if (titleSpaces != null) {
					foundLocation = resolver.createNetworkLocation(coord, titleSpaces);
				} else {
					foundLocation = resolver.createNetworkLocation(coord);
				}
			} while (false);
		}
		return foundLocation;
	}
}
