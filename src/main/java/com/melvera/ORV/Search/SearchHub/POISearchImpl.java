/*
 * Forms a tree of POI search connections that all drive one POIConnectionSharedState. The root
 * connection creates that state. Each child reuses its parent's state, retains the parent, and
 * adds itself to the parent's child list. Every connection attaches to the shared state with its
 * own category and item result listeners and a priority. rebuildPriority renumbers the whole tree
 * from the root whenever a child is added or removed. Category and item results are passed on to
 * each connection's own subscribers through dispatchResults.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Handler;

import com.melvera.ORV.Search.SearchHub.SearchConnection.ISearchResultListener;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class POISearchImpl extends SearchHub.ConnectionImpl
	implements IPOISearchConnection
{
	//------------------------------------------//
	//       Private Field Initialization       //
	//------------------------------------------//
	private final POIConnectionSharedState mSharedState;
	/**
	 * Subscribers for category results and item results are kept in separate sets, so each kind of
	 * result reaches only its own listeners.
	 */
	private final Set<ISearchResultListener> mCategoryResultListeners;
	private final Set<ISearchResultListener> mItemResultListeners;
	/**
	 * Null for the root connection; destroy and rebuildPriority use this to tell the root apart
	 * from a child.
	 */
	private final POISearchImpl mParentConnection;
	private final ArrayList<POISearchImpl> mChildConnections
		= new ArrayList<POISearchImpl>();
	private final boolean mAttachedToSharedState;
	/**
	 * 0 for the root. Descendants get 1, 2, 3 and so on in depth-first order.
	 */
	private int mConnectionPriority;
	/**
	 * POI Category Search: Search Result Listener
	 * - Dispatch results to listeners of this connection
	 */
	private final ISearchResultListener mCategoryResultListener = new ISearchResultListener()
	{ 
		@Override
		public void onResultsReady(SearchProgress progress, float searchPercent,
			SearchResultList results)
		{
			dispatchResults(mCategoryResultListeners, progress, searchPercent, results);
		}
	};
	/**
	 * POI Item Search: Search Result Listener
	 * - Dispatch results to listeners of this connection
	 */
	private final ISearchResultListener mItemResultListener = new ISearchResultListener()
	{
		@Override
		public void onResultsReady(SearchProgress progress, float searchPercent,
			SearchResultList results)
		{
			dispatchResults(mItemResultListeners, progress, searchPercent, results);
		}
	};
	
	//------------------------------------------//
	//                Constructor               //
	//------------------------------------------//
	POISearchImpl(POISearchImpl parent, int connectionID,
		SearchResult subcategory)
	{
		super(parent.mSearchHub, connectionID, parent.mHandler,
			parent.mSearchFactory,
            parent.mQuareRexSearchFactory);
            
            
		// Keeps the parent alive while this child exists; destroy balances it by releasing the
		// parent.
		parent.retain();
		mParentConnection = parent;
		mSharedState = parent.mSharedState;
		parent.mChildConnections.add(this);
		mCategoryResultListeners = new HashSet<ISearchResultListener>();
		mItemResultListeners = new HashSet<ISearchResultListener>();
		// Renumbering runs before mAttachedToSharedState is set. The new child's priority is
		// therefore only stored in its field, and attachConnection then passes that value in.
		// Connections whose numbers shift are updated in the shared state.
		parent.rebuildPriority();
		mAttachedToSharedState = true;
		mSharedState.attachConnection(this, subcategory, mCategoryResultListener,
            mItemResultListener, mConnectionPriority);
	}
	
	/**
	 * Construct a root POI Search Connection
	 */
	POISearchImpl(SearchHub searchHub, int connectionID, Handler handler,
            SearchFactory searchFactory,
            QuareRexSearchFactory quareRexSearchFactory,
			GeographicCoord basePosition)
	{
		super(searchHub, connectionID, handler, searchFactory, quareRexSearchFactory);
		mParentConnection = null;
		
		// Only the root creates shared state; every descendant reuses it.
		mSharedState = new POIConnectionSharedState(searchFactory, handler,basePosition);
		mCategoryResultListeners = new HashSet<ISearchResultListener>();
		mItemResultListeners = new HashSet<ISearchResultListener>();
		mAttachedToSharedState = true;
		// mConnectionPriority is still 0 here, which is the root's fixed priority.
		mSharedState.attachConnection(this, null, mCategoryResultListener,
            mItemResultListener, mConnectionPriority);
	}
	
	//------------------------------------------//
	//         Package-Private Methods          //
	//------------------------------------------//
    void setSearchForTrip(boolean trip)
    {
    	// The shared state only lives while a connection is attached to it.
    	if (mSharedState != null){
        	mSharedState.setSearchForTrips(trip);	
    	}
    }
    
	@Override
	void destroy()
	{
		// Detaching always comes first. A child then leaves its parent's list, renumbers the tree
		// and releases the parent, while the root destroys the shared state itself.
		mSharedState.detachConnection(this);
		
		if (mParentConnection != null)
		{
			mParentConnection.mChildConnections.remove(this);
			mParentConnection.rebuildPriority();
			mParentConnection.release();
		}
		else
		{ mSharedState.destroy(); }
	}
	
	//------------------------------------------//
	//              Private Methods             //
	//------------------------------------------//
	private void rebuildPriority()
	{
		// Climbs to the root, so any change renumbers the whole tree. Example: a root with
		// children A and B, where A has child A1, gives root 0, A 1, A1 2, B 3.
		if (mParentConnection != null)
		{ mParentConnection.rebuildPriority(); }
		else
		{
			mConnectionPriority = 0;
			updateChildPriorities(1);
		}
	}
	
	private int updateChildPriorities(int connectionPriority)
	{
		for (POISearchImpl connection : mChildConnections)
		{ connectionPriority = connection.updatePriority(connectionPriority); }
		return connectionPriority;
	}
	
	private int updatePriority(int connectionPriority)
	{
		// Only a changed number is pushed to the shared state, and only once this connection is
		// attached.
		if (mConnectionPriority != connectionPriority)
		{
			mConnectionPriority = connectionPriority;
			if (mAttachedToSharedState)
			{ mSharedState.updateConnectionPriority(this, mConnectionPriority); }
		}
		// Children are numbered right after this connection, and the returned value is the next
		// free number for its later siblings.
		return updateChildPriorities(connectionPriority + 1);
	}
	
	//------------------------------------------//
	//             Public Methods               //
	//------------------------------------------//
	@Override
	public void setCategorySearchesEnabled(boolean enabled)
	{ mSharedState.setCategorySearchesEnabled(this, enabled); }

	@Override
	public void setItemSearchesEnabled(boolean enabled)
	{ mSharedState.setItemSearchesEnabled(this, enabled); }
	
	@Override
	public void subscribeToCategoryResults(ISearchResultListener listener)
	{ mCategoryResultListeners.add(listener); }
	
	@Override
	public void subscribeToItemResults(ISearchResultListener listener)
	{ mItemResultListeners.add(listener); }
	
	@Override
	public void unsubscribeFromCategoryResults(ISearchResultListener listener)
	{ mCategoryResultListeners.remove(listener); }
	
	@Override
	public void unsubscribeFromItemResults(ISearchResultListener listener)
	{ mItemResultListeners.remove(listener); }
	
	@Override
	public void changeItemSearchKeyword(String keyword)
	{ mSharedState.changeItemSearchKeyword(this, keyword); }
	
	@Override
	public SearchConnection createSubcategoryConnection(SearchResult subcategory)
	{
		// The hub is passed this connection, which becomes the parent of the new subcategory
		// connection.
		return mSearchHub.createPOISubcategoryConnection(this, subcategory);
	}
	
	@Override
	public void changeBasePosition(GeographicCoord basePosition) {
		// The shared state is common to the whole tree, so the new base position applies to every
		// connection in it.
		mSharedState.changeBasePosition(basePosition);
	}
	@Override
	public void setAlongRouteSearch(RouteResult route) {
		// Like the base position, the route is set once on the shared state for the whole tree.
		mSharedState.setAlongRouteSearch(route);
	}
}
