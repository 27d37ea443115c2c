package com.quanotra.EML.Searching;

/**
 * Told by QuareRexResources.loadSearchDataIfNeeded that the hybrid search data is ready.
 */
public interface HybridDataInitializedListener
{
	public void hybridDataInitialized();
}
