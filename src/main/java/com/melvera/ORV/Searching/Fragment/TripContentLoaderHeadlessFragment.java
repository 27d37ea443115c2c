/*
 * Runs a trail and waypoint search for each trip in a list, one entry at a time, and reports every
 * result and then the whole set to the hosting activity. requestTripContent(List) retains the
 * entries and queues them. Each entry is started by a posted runnable. Every search callback goes
 * through processResult, which stores the result and starts the next entry until mnRequestCount
 * reaches the queue size. All listener calls are posted on mCallbackHandler after CALLBACK_DELAY,
 * and onDetach discards whatever is still pending.
 */
package com.melvera.ORV.Searching.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;

import com.melvera.ORV.Search.Helper.TrailSearchHelper;
import com.melvera.ORV.Util.ClosableHolder;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

public class TripContentLoaderHeadlessFragment extends Fragment {
    public static interface OnTripContentLoaderFragmentListener {
        void onTripContentLoadStarted();
        void onTripContentLoaded(SearchResultList section);
        void onTripContentLoadComplete(List<SearchResultList> completeList);
    }

    private static final String TAG = "TripContentLoaderHeadlessFragment.TAG";
    private static final int CALLBACK_DELAY = 200;

    /**
     * Success and error both go to processResult, so a failed trip still adds one entry and the
     * queue keeps moving.
     */
    private TrailSearchHelper mTrailSearchHelper = new TrailSearchHelper() {

        @Override
        public void onComplited(float fLatitude, SearchResultList list, final int nCount) {
            processResult(list);
        }

        @Override
        public void onError(float fLatitude, SearchResultList list) {
            processResult(list);
        }
    };

    /**
     * Built with the no-argument constructor, so request steps and listener calls run on the
     * looper of the thread that creates the fragment.
     */
    private final Handler mCallbackHandler = new Handler();
    /**
     * Index of the next queued entry to start; it is raised when an entry is handed out and reset
     * to 0 on completion or cancel.
     */
    private int mnRequestCount = 0;
    private List<SearchResult> mRequestList = new ArrayList<>();
    /**
     * Holds one entry per request in request order, with null for skipped or failed ones; non-null
     * lists are retained in processResult and released in releaseResults.
     */
    private List<SearchResultList> mResultList = new ArrayList<>();
    private OnTripContentLoaderFragmentListener mListener = null;

    private SearchResult mRequstTripContentResiltTrip = null;
    private final Runnable requestTripContentRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRequstTripContentResiltTrip.getType() != SearchResultType.SEARCH_RESULT_TRIP) {
                processResult(null);
            } else {
                if (!mTrailSearchHelper.isConnected()) {
                    mTrailSearchHelper.connect();
                }

                // If connect did not succeed, no search starts for this entry and it gets a null
                // result, so the queue still moves on.
                if (mTrailSearchHelper.isConnected()) {
                    mTrailSearchHelper.searchTrailAndWaypoints(mRequstTripContentResiltTrip);
                } else {
                    processResult(null);
                }
            }
        }
    };

    /**
     * Reuses the fragment registered under TAG, so calls from the same activity share one loader;
     * returns null for a null activity.
     */
    public static TripContentLoaderHeadlessFragment attach(Activity activity) {
        TripContentLoaderHeadlessFragment fragment = null;

        if (activity != null) {
            fragment = (TripContentLoaderHeadlessFragment)activity.getFragmentManager().findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new TripContentLoaderHeadlessFragment();
                activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
            }
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnTripContentLoaderFragmentListener) {
            mListener = (OnTripContentLoaderFragmentListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbackHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRequests();
        releaseResults();
        mTrailSearchHelper.close();
    }

    private void releaseResults() {
        if (mResultList != null) {
            for (SearchResultList item : mResultList) {
                if (item != null) {
                    item.release();
                }
            }

            mResultList.clear();
        }
    }

    private void releaseRequests() {
        if (mRequestList != null) {
            for (SearchResult item : mRequestList) {
                if (item != null) {
                    item.release();
                }
            }

            mRequestList.clear();
        }
    }

    /**
     * Worked case for three entries: the first start sets mnRequestCount to 1, and the first two
     * results start entries 1 and 2 and raise it to 3. The third result finds 3 equal to the size,
     * resets it and posts completion.
     */
    private void processResult(SearchResultList result) {
        if (result != null) {
            result.retain();
        }

        mResultList.add(result);
        notifyLoaded(result);

        if (mnRequestCount < mRequestList.size()) {
            requestTripContent(mRequestList.get(mnRequestCount++));
        } else {
            mnRequestCount = 0;
            notifyCompleted();
        }
    }

    private void requestTripContent(SearchResult resultTrip) {
        mRequstTripContentResiltTrip = resultTrip;
        // Posting, instead of calling the runnable directly, lets the next search begin after the
        // current helper callback has returned.
        mCallbackHandler.postDelayed(requestTripContentRunnable, 100);
    }

    /**
     * Only a search in progress leads to dropping all pending callbacks and posting a completion;
     * the queue and stored results are released in every case.
     */
    public void cancelRequest() {
        if (mTrailSearchHelper.isInProgress()) {
            mTrailSearchHelper.cancelSearch();
            mCallbackHandler.removeCallbacksAndMessages(null);
            notifyCompleted();
        }
        mCallbackHandler.removeCallbacks(requestTripContentRunnable);
        
        mnRequestCount = 0;
        releaseRequests();
        releaseResults();
    }

    /**
     * Returns true only when the list has entries; entries retained here are released by the next
     * cancel or in onDestroy.
     */
    public boolean requestTripContent(final List<SearchResult> mTripList) {
        boolean result = false;

        cancelRequest();
        mRequestList.addAll(mTripList);
        for (SearchResult item : mTripList) {
            if (item != null) {
                item.retain();
            }
        }

        if (!mRequestList.isEmpty()) {
            notifyStarted();
            requestTripContent(mRequestList.get(mnRequestCount++));
            result = true;
        }
    
        return result;
    }

    private final Runnable notifyStartedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTripContentLoadStarted();
            }
        }
    };

    private void notifyStarted() {
        mCallbackHandler.postDelayed(notifyStartedRunnable, CALLBACK_DELAY);
    }

    private final Runnable notifyCompletedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                // Passes the live list, which this runnable reads when it runs, so a cancel before
                // then leaves the listener a cleared list.
                mListener.onTripContentLoadComplete(mResultList);
            }
        }
    };

    private void notifyCompleted() {
        mCallbackHandler.postDelayed(notifyCompletedRunnable, CALLBACK_DELAY);
    }

    private void notifyLoaded(SearchResultList result) {
        mCallbackHandler.postDelayed(new PostSingleResultRunnable(result), CALLBACK_DELAY);
    }

    /**
     * Closing the holder in finally happens even if the listener throws.
     */
    private final class PostSingleResultRunnable implements Runnable {
        private final ClosableHolder<SearchResultList> mData = new ClosableHolder<>();

        public PostSingleResultRunnable(SearchResultList sectionList) {
            mData.set(sectionList);
        }

        @Override
        public void run() {
            try {
                if (mListener != null) {
                    mListener.onTripContentLoaded(mData.get());
                }
            } finally {
                mData.close();
            }
        }
    }
}
