package com.quanotra.SmartEco.Persistence;

import java.util.Collections;
import java.util.Map;

/**
 * The content templates (by country code) of one version, as persisted.
 */
public class PersistedContentTemplateSet {

	private final String mVersion;
	private final Map<String, String> mContentTemplates;

	PersistedContentTemplateSet(String version, Map<String, String> contentTemplates) {
		mVersion = version;
		mContentTemplates = Collections.unmodifiableMap(contentTemplates);
	}
}
