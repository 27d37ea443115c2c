package com.melvera.ORV.Searching.Adapter;

/**
 * Generik interface that provides data
 * 
 * 
 * @param <Key> Key associated with data
 * @param <Item> Real value
 */
public interface IDataProvider<Key, Item> {
	/**
	 * 
	 * @param key Key associated with the data
	 * @return Data or null if data doesn't exists
	 */
	public Item get(Key key);
}
