/*
 * Wraps a numeric connection ID and, while open, a reference to the shared hub's connection
 * implementation, and hands callers typed views of that implementation. A connection built by the
 * hub starts out holding its implementation. One rebuilt from a Parcel holds only the ID until
 * openConnection looks it up in the shared SearchHub and retains it. Each typed getter casts the
 * held implementation to the requested search interface, and logs and returns null when the
 * connection is not open or the implementation lacks that interface. closeConnection gives up the
 * reference, which can lead the hub to destroy the implementation.
 */
package com.melvera.ORV.Search.SearchHub;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Util.Logger;

public class SearchConnection implements Parcelable {

    /**
     * Leaves the implementation unset, as used when unparcelling, so openConnection must run
     * before any typed getter can return non-null.
     */
    SearchConnection(int connectionID) {
        mConnectionID = connectionID;
    }

    /* package */ SearchConnection(SearchHub.ConnectionImpl connectionInterface) {
        // Stores the hub's freshly created implementation directly without calling retain, unlike
        // openConnection, and copies its ID so this object can later be parcelled and reattached.
        mConnectionInterface = connectionInterface;
        mConnectionID = connectionInterface.getConnectionID();
    }

    protected SearchHub.ConnectionImpl getConnectionInterface() {
        return mConnectionInterface;
    }

    /**
     * ResultRelay calls this on the thread of the Handler the connection was built with, once per
     * delivered state. The list can be null when no result list has been reported yet, and the
     * relay's own retain on it lasts only for the duration of the call.
     */
    public interface ISearchResultListener {
        void onResultsReady(SearchProgress searchProgress, float distance, SearchResultList resultList);
    }

    /*
     * openConnection and closeConnection attach to and release the shared
     * connection implementation identified by the connection ID.
     */

    public void openConnection() {
        // Attaches only when not already holding an implementation, so repeated calls don't retain
        // twice. If the hub has no entry for the ID, attachToConnection returns null and the
        // object stays unconnected.
        if(mConnectionInterface == null) {
            mConnectionInterface = SearchHub.getSharedInstance().attachToConnection(mConnectionID);
        }
    }

    public void closeConnection() {
        if(mConnectionInterface != null) {
            // The field is cleared before release because release can make the hub destroy the
            // implementation, and by then this object no longer points at it.
            SearchHub.ConnectionImpl connectionInterface = mConnectionInterface;
            mConnectionInterface = null;
            connectionInterface.release();
        }
        mConnectionInterface = null;
    }

    /*
     * IAddressSearchConnection
     */

    public IAddressSearchConnection getAddressSearchConnection() {
        // Every typed getter starts with this check, so an unopened or closed connection logs and
        // yields null rather than throwing.
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request an address search connection from an unconnected connection.");
            return null;
        }

        IAddressSearchConnection addressSearchConnection;
        try {
            // The cast succeeds only if the concrete implementation class implements this
            // interface. A mismatch is caught and turned into a logged null, so callers must
            // null-check what they get back.
            addressSearchConnection = (IAddressSearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request an address search connection from something that doesn't support it.", e);
            addressSearchConnection = null;
        }

        return addressSearchConnection;
    }

    /*
     * IPOISearchConnection
     */

    public IPOISearchConnection getPOISearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a POI search connection from an unconnected connection.");
            return null;
        }

        IPOISearchConnection poiSearchConnection;
        try {
            poiSearchConnection = (IPOISearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a POI search connection from something that doesn't support it.", e);
            poiSearchConnection = null;
        }

        return poiSearchConnection;
    }

    /*
     * IPOICategorySearchConnection
     */

    public IPOICategorySearchConnection getPOICategorySearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a POI category search connection from an unconnected connection.");
            return null;
        }

        IPOICategorySearchConnection poiCategorySearchConnection;
        try {
            poiCategorySearchConnection = (IPOICategorySearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a POI category search connection from something that doesn't support it.", e);
            poiCategorySearchConnection = null;
        }

        return poiCategorySearchConnection;
    }

    /*
     * IKeywordSearchConnection
     */

    public IKeywordSearchConnection getKeywordSearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Keyword search connection from an unconnected connection.");
            return null;
        }

        IKeywordSearchConnection keywordSearchConnection;
        try {
            keywordSearchConnection = (IKeywordSearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Keyword search connection from something that doesn't support it.", e);
            keywordSearchConnection = null;
        }

        return keywordSearchConnection;
    }

    /*
     * ITripSearchConnection
     */

    public ITripSearchConnection getTripSearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Trip search connection from an unconnected connection.");
            return null;
        }

        ITripSearchConnection tripSearchConnection;
        try {
            tripSearchConnection = (ITripSearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Trip search connection from something that doesn't support it.", e);
            tripSearchConnection = null;
        }

        return tripSearchConnection;
    }

    /*
     * ITripAndKeywordSearch
     */
    public ITripAndKeywordSearch getTripAndKeywordSearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request Trip and Keyword search connection from an unconnected connection.");
            return null;
        }
        ITripAndKeywordSearch tripKeySearchConnection;
        try {
            // The casts only test the runtime type, so one implementation can satisfy several of
            // these getters at once.
            tripKeySearchConnection = (ITripAndKeywordSearch)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request Trip and Keyword search connection from something that doesn't support it.", e);
            tripKeySearchConnection = null;
        }

        return tripKeySearchConnection;
    }

    /*
     * ITrailSearchConnection
     */

    public ITrailSearchConnection getTrailSearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Trail search connection from an unconnected connection.");
            return null;
        }

        ITrailSearchConnection trailSearchConnection;
        try {
            trailSearchConnection = (ITrailSearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Trail search connection from something that doesn't support it.", e);
            trailSearchConnection = null;
        }

        return trailSearchConnection;
    }

    /*
     * IWaypointSearchConnection
     */

    public IWaypointSearchConnection getWaypointSearchConnection() {
        if(mConnectionInterface == null) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Waypoint search connection from an unconnected connection.");
            return null;
        }

        IWaypointSearchConnection waypointSearchConnection;
        try {
            waypointSearchConnection = (IWaypointSearchConnection)mConnectionInterface;
        } catch (ClassCastException e) {
            Logger.e(SearchConnection.class.getSimpleName(), "Tried to request a Waypoint search connection from something that doesn't support it.", e);
            waypointSearchConnection = null;
        }

        return waypointSearchConnection;
    }

    /*
     * Parcelable: only the connection ID is written.
     */

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the ID crosses the Parcel; the implementation reference and its retain do not, so
        // the copy must be opened and closed on its own.
        out.writeInt(mConnectionID);
    }

    public static final Parcelable.Creator<SearchConnection> CREATOR = new Parcelable.Creator<SearchConnection>() {
        @Override
        public SearchConnection createFromParcel(Parcel source) {
            // Reads the single int written by writeToParcel and builds an unconnected instance.
            // Its ID resolves only against the SearchHub shared instance in the receiving process.
            int connectionID = source.readInt();
            return new SearchConnection(connectionID);
        }

        @Override
        public SearchConnection[] newArray(int size) {
            return new SearchConnection[size];
        }
    };

    /*
     * Fields.
     */

    private final int mConnectionID;
    /**
     * Null while unconnected; non-null means this object holds a reference that closeConnection
     * must release.
     */
    private SearchHub.ConnectionImpl mConnectionInterface;
}
