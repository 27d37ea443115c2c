package com.quanotra.SmartEco.Searching;

import com.quanotra.Common.ReferenceCounted;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A search result list over results made in Java (for example the entries of the data store's
 * history). The list takes over the caller's reference on each result and gives them back when it
 * is fully released. No results are merged: each entry is its own merged result.
 */
public final class JavaSearchResultList extends ReferenceCounted implements ISearchResultList
{
    private final ISearchResult[] mResults;

    public JavaSearchResultList(ISearchResult[] results)
    {
        mResults = results;
    }

    @Override
    public int getResultCount()
    {
        return mResults.length;
    }

    /** The result, with a reference for the caller. */
    @Override
    public ISearchResult getResultItem(int index)
    {
        final ISearchResult result = mResults[index];
        result.retain();
        return result;
    }

    /** The entry as a merged result of its own, with a reference for the caller. */
    @Override
    public IMergedSearchResult getMergedResults(int index)
    {
        return new SingleResult(mResults[index]);
    }

    /**
     * The entries were not found by a search provider, so no list is kept by provider name.
     */
    @Override
    public Map<String, SearchResultList> getResultsSegregatedByProviderName()
    {
        return Collections.emptyMap();
    }

    @Override
    protected void fullyReleased()
    {
        for (ISearchResult result : mResults)
        {
            result.release();
        }
    }

    /** One result seen as a merged result. It holds a reference on the result. */
    private static final class SingleResult extends ReferenceCounted implements IMergedSearchResult
    {
        private final ISearchResult mResult;

        SingleResult(ISearchResult result)
        {
            mResult = result;
            mResult.retain();
        }

        @Override
        public int getResultCount()
        {
            return 1;
        }

        @Override
        public ISearchResult getResultItem()
        {
            return getResultItem(0);
        }

        @Override
        public ISearchResult getResultItem(int index)
        {
            if (index != 0)
            {
                throw new IndexOutOfBoundsException();
            }
            mResult.retain();
            return mResult;
        }

        @Override
        public Set<String> getProviders()
        {
            final Set<String> providers = new HashSet<String>();
            final String provider = mResult.getProviderName();
            if (provider != null)
            {
                providers.add(provider);
            }
            return providers;
        }

        @Override
        protected void fullyReleased()
        {
            mResult.release();
        }
    }
}
