package com.quanotra.EML;

/**
 * Interface that allows read access to key/value data. A key may hold several values, reached by
 * index.
 */
public interface IKeyValuePairs
{
	/**
	 * Returns the number of distinct keys.
	 */
	public long numberOfKeys();

	/**
	 * Returns the key at the given index, from 0 to numberOfKeys() - 1.
	 */
	public String keyForIndex(long index);

	public boolean doesKeyExist(String key);

	/**
	 * Returns the number of values held under key, 0 when the key does not exist.
	 */
	public long numberOfValuesForKey(String key);

	/**
	 * Returns the value at index under key.
	 */
	public String valueForKeyAtIndex(String key, long index);
}
