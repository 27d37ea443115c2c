/*
 * Read-only record of one key/value entry read back from a search, tagged with the index of the
 * result it belongs to and with its type, provider, providerFK and source strings.
 */
package com.cm.cmt.unified.search;

public class SearchResult {
	private long index;
	private String key, value, type, provider, providerFK, source;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getProvider() {
		return provider;
	}

	public String getProviderFK() {
		return providerFK;
	}

	public String getSource() {
		return source;
	}

	public SearchResult(long index, String key, String value, String type,
			String provider, String providerFK, String source) {
		setIndex(index);
		this.key = key;
		this.value = value;
		this.type = type;
		this.provider = provider;
		this.providerFK = providerFK;
		this.source = source;
	}

	/**
	 * Leaves index at zero and the other four strings null, so getIndex cannot tell such an entry
	 * from one of result zero.
	 */
	public SearchResult(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public long getIndex() {
		return index;
	}

	private void setIndex(long index) {
		this.index = index;
	}
}
