package com.quanotra.EML;

import com.quanotra.EML.Searching.ISearchResult;

/**
 * Static access to the engine's location serialization. Only the static entries are used; the
 * class is never instantiated.
 */
public final class LocationSerialization
{
	private LocationSerialization() {}

	/**
	 * Reads length bytes of buffer from offset and resolves them with the given resolver. The
	 * caller owns the returned result and must release it.
	 */
	public static native ISearchResult deserialize(byte[] buffer, int offset, int length, LocationResolver resolver);
}
