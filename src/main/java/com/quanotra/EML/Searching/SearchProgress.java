package com.quanotra.EML.Searching;

/**
 * State of a running search, as reported to an ISearchProgressListener. Values cross into native
 * code by ordinal.
 */
public enum SearchProgress
{
	/**
	 * More results may follow.
	 */
	SearchProgressContinuing,
	/**
	 * The search has finished; no more results follow.
	 */
	SearchProgressCompleted,
	/**
	 * The search stopped on an error; no more results follow.
	 */
	SearchError
};
