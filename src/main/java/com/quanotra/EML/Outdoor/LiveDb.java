/*
 * Java handle for a native live database client opened from a URL. The constructor hands the URL
 * to native code, which keeps its state behind mNativeID. The user, vehicle, achievement and
 * followed-trail accessors each build their wrapper from that same ID once and then return the
 * cached instance. Native error numbers become ErrorCode values through getError, and finalize
 * releases the native side through destroy.
 */
package com.quanotra.EML.Outdoor;

import android.util.Log;

import java.util.HashMap;

public class LiveDb {
    
    /**
     * Java code here never gives this a nonzero value. The accessors below read it and pass it to
     * every child wrapper.
     */
    private int                     mNativeID;                  // used by native code
    private LiveDbUser              mLiveDbUser             = null;
    private LiveDbVehicle           mLiveDbVehicle          = null;
    private LiveDbAchievement       mLiveDbAchievement      = null;
    private FollowedPublicTrails    mFollowedPublicTrails   = null;

    /**
     * Runs destroy whether or not construction succeeded, then clears the ID so the handle is not
     * kept.
     */
    @Override protected void finalize () {
        destroy();
        mNativeID = 0;
    }
    
    /**
     * Construction never throws. A false result is logged at debug level. Any Throwable, such as
     * the declared IllegalArgumentException or a link error when the native method is not
     * available, is logged with its stack trace. The object is still returned, and its native side
     * may not exist.
     */
    public LiveDb( String liveDbUrl ) {
        try {
            if( !nativeConstructor( liveDbUrl ) )
                Log.d( "LiveDb", liveDbUrl + " open faled" );
        }
        catch ( Throwable e ) {
            Log.e( "LiveDb", liveDbUrl + " open failed: " + e.getMessage(), e );
        }
    }
    /**
     * Error kinds reported by the native layer. Because toString returns the readable text,
     * concatenating a constant yields its message rather than its name.
     */
    public enum ErrorCode
    {
        ErrorInvalidJson ("Invalid Json"),
        ErrorUserJsonParserError ("User Json parser error"),
        ErrorUserNotLoggedIn ("User not logged in"),
        ErrorFailedToRefreshToken ("Failed to refresh token"),
        ErrorFailedToOpenFileForWrite ("Failed to open file for write"),
        ErrorFailedToWriteToFile ("Failed to write to file"),
        ErrorFailedToCreateDirectory ("Failed to create directory"),
        ErrorFailedToConnect ("Failed to connect"),
        ErrorFailedToOpenFileForRead ("Failed to open file for read"),
        ErrorFailedToReadFile ("Failed to read file"),
        ErrorInvalidFileUrl ("Invalid file Url"),
        ErrorUserHasNoPicture ("User has no picture"),
        ErrorFailedToCopyFileToCache ("Failed to copy file to cache"),
        ErrorNotImplemented ("Not implemented"),
        ErrorFailedToCopyFileFromCache ("Failed to copy file from cache"),
        ErrorVehicleHasNoPicture ("Vehicle has no picture"),
        ErrorFailedToDeleteCacheFile ("Failed to delete cache file"),
        ErrorFailedToCreateJsonGenerator ("Failed to create Json generator"),
        ErrorJsonGenerationFailed ("Json generation failed"),
        ErrorVehicleNotFound ("Vehicle not found"),
        ErrorFailedToParseRequestParameters ("Failed to parse request parameters"),
        ErrorOfflineVehiclePictireNotFound ("Offline vehicle pictire not found"),
        ErrorInvalidEmailValue ("Invalid email value"),
        ErrorInvalidYearValue ("Invalid year value"),
        ErrorFailedToGetFileSize ("Failed to get file size"),
        ErrorFileForUploadIsTooBig ("File for upload is too big"),
        ErrorInvalidPictureExtensionForUpload ("Invalid picture extension for upload"),
        ErrorFailedToListDirectoryContents ("Failed to list directory contents"),
        ErrorMediaDbReturnedError ("Media DB retured error: "),
        ErrorFailedToAppendStringToCurlSlist ("Failed to append string to CURL slist."),
        ErrorFailedToOpenFile ("Failed to open file "),
        ErrorUnauthorizedRequestToServer ("Unauthorized request to server. Probably user token has expired. "),
        ErrorFailedToAppendToCurlForm ("Failed to append field to CURL post form. "),
        ErrorFailedToSetHttpHeader ("Failed to set HTTP header. "),
        ErrorFailedToSetCustomRequest ("Failed to set custom HTTP request type. "),
        ErrorFailedToSetUploadMethod ("Failed to set upload method. "),
        ErrorCurlCallFailed ("CURL library call failed. "),
        ErrorFailedToMove ("Failed to move file/directory: "),
        ErrorGoProRequestFailed ("Request to GoPro returned 'fail' status."),
        ErrorGoProStatusParseFailed ("Failed to parse GoPro status."),
        ErrorModifyingExistingTripsDenied ("Modifying existing trips was denied by calling side. Probably locking UGDS failed."),
        ErrorFailedToReadFilesStateFile ("Failed to read .files.state file."),
        ErrorFailedToCreateZipFileForTrip ("Failed to create zip file for trip."),
        ErrorFailedToExtractTripFromZipFile ("Failed to extract trip from zip file."),
        ErrorGoProMediaListParseFailed ("Failed to parse GoPro Media List response."),
        ErrorFailedToParseWishlistTripsFile ("Failed to parse wishlist trip list file."),
        ErrorRequestToServerForbidden ("Request to server forbidden."),
        ErrorServerReturnedError ("Server returned error."),
        ErrorServerReturnedGone ("Server returned Gone status."),
        ErrorGoProFailedToTurnOn ("Failed to turn on GoPro camera."),
        ErrorFailedToStartCurlPerformThread ("Failed to start cURL perform thread."),
        ErrorFailedToParseHexadecimal ("Failed to parse hexadecimal string."),
        ErrorFailedToParseMacAddress ("Failed to parse MAC address."),
        ErrorFailedToOpenSocket ("Failed to open socket."),
        ErrorFailedToSendPacketThroughSocket ("Failed to send packet through socket."),
        ErrorGroupDbServerReturnedError ("GroupDB server returned errror."),
        ErrorSynchronizationCancelled ("Synchronization was cancelled."),
        ErrorFailedToSetBasicAuthHeader ("Failed to set Basic Authentication header."),
        ErrorFailedToSetAcceptEncodingHeader ("Failed to set Accept Encoding header.");

        final String mDetails;
        ErrorCode(String details) {
            mDetails = details;
        }

        @Override
        public String toString(){
            return this.mDetails;
        }

    }

    
    /**
     * Native lookup from a numeric code to its ErrorCode constant. The overload below range-checks
     * the number before calling it.
     */
    public static native ErrorCode getError(int errorCode);
    
    // Maps an exception whose message is a numeric error code to an ErrorCode, rethrowing it otherwise
    public static ErrorCode getError(Exception e) throws Exception
    {
        int errorCode = 0;
        try
        {
            // Integer.parseInt also throws NumberFormatException for a null message, so an
            // exception without text is rethrown unchanged.
            errorCode = Integer.parseInt(e.getMessage());
        }
        catch ( NumberFormatException exc  )
        {
            throw e;
        }
        // Valid codes run from 0 to values().length minus one. A message of "3" passes and is
        // mapped by the native getError(3). A message of "-1", or a number past the last constant,
        // rethrows the original exception.
        if ((errorCode < 0) || (errorCode >= ErrorCode.values().length))
            throw e;
        return getError(errorCode);
    }

    
    /**
     * Returns false on failure. The declared IllegalArgumentException is caught by the LiveDb
     * constructor rather than passed on.
     */
    public native boolean nativeConstructor( String liveDbUrl ) throws IllegalArgumentException;
    public native boolean nativeOffLineClientConstructor();
    
    public native void deleteUser();
    public native void deleteDirtMiles();   // Delete all dirt miles record

    /**
     * Returns a raw HashMap whose key and value types are not declared here, so callers must cast
     * its entries.
     */
    public native HashMap FlushOfflineEditsToServer(String outputFilePath );
    public native void DownloadAllCache(String outputFolder );
    public native void destroy();
    
    /**
     * Creates the wrapper on the first call, using mNativeID as it is at that moment, and returns
     * the same instance afterwards. A later change to mNativeID therefore does not reach a wrapper
     * that already exists. The three getters below follow the same pattern.
     */
    public FollowedPublicTrails getFollowedPublicTrails() {
        if( mFollowedPublicTrails == null )
            mFollowedPublicTrails = new FollowedPublicTrails( mNativeID );
        return mFollowedPublicTrails;
    }

    public LiveDbUser getUser() {
        if( mLiveDbUser == null )
            mLiveDbUser = new LiveDbUser(mNativeID);
        return mLiveDbUser;
    }
    public LiveDbVehicle getVehicle() {
        if( mLiveDbVehicle == null )
            mLiveDbVehicle = new LiveDbVehicle(mNativeID);
        return mLiveDbVehicle;
    }
    public LiveDbAchievement getAchievement() {
        if( mLiveDbAchievement == null )
            mLiveDbAchievement = new LiveDbAchievement(mNativeID);
        return mLiveDbAchievement;
    }
}
