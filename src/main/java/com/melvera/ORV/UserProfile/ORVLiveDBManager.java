/*
 * Connects the app's profile, vehicle and achievement screens to the LiveDb service and to a few
 * plain HTTP endpoints. Most public methods get the lazily created LiveDb and load a record with
 * update, updateByIndex or updateByID. They then copy fields to or from the app's own UserProfile,
 * VehicleItem and Achivement types and save or upload; swallowOnlyLiveDbError turns LiveDb
 * failures into error codes instead of throwing them. Sign-up, password reset and single
 * profile-field updates open an HttpURLConnection through constructConnectionNoToken or
 * constructConnection, which retry once on HTTP 401. Other outcomes are left in mRespCode,
 * mServerMsg and mErrorMsgID for the caller to read afterwards.
 */
package com.melvera.ORV.UserProfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.Log;

import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVProfileFragment;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.FollowedPublicTrails;
import com.quanotra.EML.Outdoor.LiveDb;
import com.quanotra.EML.Outdoor.LiveDbAchievement;
import com.quanotra.EML.Outdoor.LiveDbAchievementDirtMiles;
import com.quanotra.EML.Outdoor.LiveDbAchievementPark;
import com.quanotra.EML.Outdoor.LiveDbAchievementStateNumbers;
import com.quanotra.EML.Outdoor.LiveDbAchievementStates;
import com.quanotra.EML.Outdoor.LiveDbAchievementTrailNumber;
import com.quanotra.EML.Outdoor.LiveDbOccasionalAchievement;
import com.quanotra.EML.Outdoor.LiveDbUser;
import com.quanotra.EML.Outdoor.LiveDbVehicle;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An instance holds the cached LiveDb and the state of the last HTTP request, so a caller reads
 * getRetCode, getServerMsg or getErrorMsgID after the call whose outcome it wants and before
 * starting another.
 */
public class ORVLiveDBManager {

    /**
     * Created on first use by getLiveDb and replaced whenever getLiveDb(true) is called, which the
     * achievement methods do.
     */
    private LiveDb mODLiveDbProvider = null;
    /**
     * Resolved once per instance when the object is built; it is the base for the user PUT request
     * and for flushing and downloading the LiveDb cache.
     */
    private final String LIVE_DB_PATH = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LiveDbServer);
    /**
     * Key under which the user name is stored in the default shared preferences.
     */
    private static final String USER_NAME_SETTINGS = "ORVLiveDBManager.USER_NAME";
    /**
     * Upper bound in pixels for the height of a picture sent at sign-up; see convertBitmap.
     */
    static final int MAX_HEIGHT = 480;

    /**
     * HTTP 401 Unauthorized; the connection helpers treat it as an expired token and retry once.
     */
    private static final int EXPIRED_TOKEN_ERROR = 401;

    /**
     * Multipart bodies use CRLF line ends between headers, parts and boundaries.
     */
    private static final String LINE_END = "\r\n";

    /**
     * Replaced by each connection helper call; after a true return the caller reads the response
     * from it and must disconnect it.
     */
    private HttpURLConnection mUrlConnection;
    /**
     * Reader over the body of the last reset-password or sign-up response, closed in that method's
     * finally block.
     */
    private JsonReader mResponse;
    /**
     * Last "message" value from a reset-password or sign-up response; left unchanged when the
     * response has none.
     */
    private String mServerMsg;
    /**
     * String resource ID of the last error. Only resetError sets it back to 0, so a value can
     * carry over from an earlier call.
     */
    private int mErrorMsgID;

    /**
     * Status code of the last HTTP response, 0 until a request is made; after a 401 retry it holds
     * the retry's code.
     */
    private int mRespCode = 0;


    /**
     * Form field names accepted by setUserProfileParameter; getName gives the key written into the
     * PUT body.
     */
    private enum AccountProfileTextItemsType {
        NAME         ("name"),
        REAL_NAME    ("real_name"),
        CITY         ("city"),
        STATE        ("state");

        private String valueName;
        AccountProfileTextItemsType(String name) {valueName = name;}
        String getName() {return valueName;}

    }

    /**
     * Immutable snapshot of the user's text fields and decoded picture, built by
     * requestUserProfile.
     */
    public static class UserProfile {
        private final String name;
        private final String realName;
        private final String city;
        private final String state;
        private final Bitmap picture;

        UserProfile(String name, String realName, String city, String state, Bitmap picture) {
            this.name = name;
            this.realName = realName;
            this.city = city;
            this.state = state;
            this.picture = picture;
        }

        public String getName() {
            return name;
        }

        public String getRealName() {
            return realName;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public Bitmap getPicture() {
            return picture;
        }

        /**
         * Maps a profile-screen item to its text. Password yields an empty string, and any item
         * not listed, such as Photo or Email, yields null.
         */
        public String getValue(ORVProfileFragment.ProfileItem item) {
            String bRet = null;
            switch (item) {
                case UserName:
                    bRet = getName();
                    break;

                case RealName:
                    bRet = getRealName();
                    break;

                case City:
                    bRet = getCity();
                    break;

                case State:
                    bRet = getState();
                    break;

                case Password:
                    bRet = "";
                    break;
            }
            return bRet;
        }
    }

    /**
     * Builds a new LiveDb from the current LiveDb server URL when none is cached or when
     * forceToRecreate is true. Otherwise it returns the cached instance, so all callers share one
     * object.
     */
    private LiveDb getLiveDb(boolean forceToRecreate) {
        if(mODLiveDbProvider == null || forceToRecreate) {
            mODLiveDbProvider = new LiveDb(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.LiveDbServer));
        }
        return mODLiveDbProvider;
    }

    /**
     * User accessor of the shared LiveDb, null only if getLiveDb returned null.
     */
    private LiveDbUser getLiveDBUser() {
        return getLiveDb(false) != null ?
                getLiveDb(false).getUser() : null;
    }

    /**
     * Returns null when getVehicle throws, after the error has passed through
     * swallowOnlyLiveDbError.
     */
    private LiveDbVehicle getLiveDbVehicle() {

        if(getLiveDb(false) != null) {
            try {
                return getLiveDb(false).getVehicle();
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
        }

        return null;
    }

    /**
     * Refreshes the user record from LiveDb and then builds a UserProfile. Returns null if there
     * is no user object or the refresh fails with a LiveDb error.
     */
    public UserProfile requestUserProfile() {
        UserProfile bRet = null;

        LiveDbUser ldbUser = getLiveDBUser();
        if(ldbUser != null) {
            try {
                ldbUser.update();
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
                return bRet;
            }

            String pictureFn = null;
            // A failed picture download is ignored so the profile is still returned, just without
            // a picture.
            try {
                pictureFn = ldbUser.downloadPicture();
            } catch (Exception ignored) {
            }
            Bitmap picture = null;
            // downloadPicture gives a file name, and only a non-empty one is decoded; decodeFile
            // itself yields null for a file it cannot decode.
            if(pictureFn != null && !pictureFn.isEmpty())
                picture = BitmapFactory.decodeFile(pictureFn);
            bRet = new UserProfile(ldbUser.m_name, ldbUser.m_realName, ldbUser.m_city, ldbUser.m_state, picture);
        }
        return bRet;
    }

    /**
     * Loads a bitmap through UIUtils; a null result also records ID_LOAD_IMAGE_ERROR as the error
     * message.
     */
    public Bitmap loadImageFromURL(String fileUrl) {
        Bitmap bitmap = UIUtils.loadBitmapFromURL(fileUrl);
        if(bitmap == null) {
            mErrorMsgID = R.string.ID_LOAD_IMAGE_ERROR;
        }
        return bitmap;
    }

    /**
     * Opens baseRequest as given, with no token, runs connInit and reads the status. On a 401 it
     * closes that connection, opens baseRequest with a freshly requested token appended and runs
     * connInit again. Returns true only for HTTP 200 and leaves that connection open in
     * mUrlConnection; any other code disconnects and returns false, with the code in mRespCode.
     */
    private boolean constructConnectionNoToken(String baseRequest, ConnectInitialization connInit) throws IOException {

        Engine engine = EngineManager.getEngineManager().getEngine();
        URL url = new URL(baseRequest);

        mUrlConnection = (HttpURLConnection)url.openConnection();
        if(connInit != null)
            connInit.updateConnection(mUrlConnection);

        // getResponseCode sends the request, so connInit must set the method, the headers and any
        // body before this line.
        mRespCode = mUrlConnection.getResponseCode();

        // Token expired: retry once with a refreshed token
        if(mRespCode == EXPIRED_TOKEN_ERROR) {
            URL refreshToken = new URL(baseRequest + engine.getUserToken(true));

            // The first connection is closed before the retry replaces the only field that refers
            // to it.
            mUrlConnection.disconnect();

            mUrlConnection = (HttpURLConnection)refreshToken.openConnection();
            if(connInit != null)
                connInit.updateConnection(mUrlConnection);
        }

        // Read again so that after a retry the result reflects the new connection; without a retry
        // getResponseCode returns the same code as before.
        mRespCode = mUrlConnection.getResponseCode();

        if(mRespCode == HttpURLConnection.HTTP_OK) {
            return true;
        }
        else {
            mUrlConnection.disconnect();
            return false;
        }
    }

    /**
     * Same flow as constructConnectionNoToken, except that the first attempt already appends the
     * cached token from getUserToken(false). baseRequest must therefore end with the token
     * parameter, as in LIVE_DB_PATH + "user?token=". Only one retry is made, so a second 401
     * returns false.
     */
    private boolean constructConnection(String baseRequest, ConnectInitialization connInit) throws IOException {

        Engine engine = EngineManager.getEngineManager().getEngine();
        URL getUserData = new URL(baseRequest + engine.getUserToken(false));

        mUrlConnection = (HttpURLConnection)getUserData.openConnection();
        if(connInit != null)
            connInit.updateConnection(mUrlConnection);

        // First status; a 401 here triggers the single refresh-and-retry below.
        mRespCode = mUrlConnection.getResponseCode();

        // Token expired: retry once with a refreshed token
        if(mRespCode == EXPIRED_TOKEN_ERROR) {
            URL refreshToken = new URL(baseRequest + engine.getUserToken(true));

            mUrlConnection.disconnect();

            mUrlConnection = (HttpURLConnection)refreshToken.openConnection();
            if(connInit != null)
                connInit.updateConnection(mUrlConnection);
        }

        // Decides the result: only 200 keeps the connection open for the caller.
        mRespCode = mUrlConnection.getResponseCode();

        if(mRespCode == HttpURLConnection.HTTP_OK) {
            return true;
        }
        else {
            mUrlConnection.disconnect();
            return false;
        }
    }

    /**
     * Reads a top-level JSON object from the connection and offers each key to action. A false
     * return means the action did not read the value, so it is skipped. The reader is closed and
     * the connection disconnected in every case; an I/O error returns false and sets
     * ID_RESPONSE_ERROR.
     */
    private boolean parseResult(HttpURLConnection urlConnection, ParseResultAction action) {
        JsonReader response = null;

        boolean bRet = true;
        try {
            response = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

            response.beginObject();
            while (response.hasNext()) {
                final String name = response.nextName();
                if(!action.onAction(name, response)) {
                    response.skipValue();
                }
            }
        } catch (IOException e) {
            mErrorMsgID = R.string.ID_RESPONSE_ERROR;
            bRet = false;
        } finally {
            try {
                if(response != null)
                    response.close();
                if(urlConnection != null)
                    urlConnection.disconnect();
            } catch (IOException e) {
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Callback for parseResult. When it returns true it must already have consumed the value for
     * name from reader, or the next nextName call fails.
     */
    private interface ParseResultAction {
        boolean onAction(String name, JsonReader reader);
    }

    public String getServerMsg() {
        return  mServerMsg;
    }

    /**
     * Status code of the most recent HTTP response; see mRespCode.
     */
    public int getRetCode() {
        return  mRespCode;
    }

    /**
     * Sends GET User/ResetPassword?email=... to the content-manager server and returns the
     * response's success flag. It is false on a connection failure, a non-200 status or an
     * unreadable body; any message is kept in mServerMsg.
     */
    public boolean requestResetPassword(String email) {
        String baseRequest = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ContentManagerServer) + "User/ResetPassword";
        boolean bRet = false;
        try {
            // If UTF-8 encoding is reported unsupported, the query is left off and the request
            // goes out without an email.
            baseRequest += "?email=" + UTF8Encode(email);
        } catch (UnsupportedEncodingException ignored) {}

        try {

            // No token is sent at first; one is added only after a 401.
            if (!constructConnectionNoToken(baseRequest, new ConnectInitialization() {
                @Override
                public void updateConnection(HttpURLConnection urlConnection) throws IOException {
                    // Sets GET on mUrlConnection, which is the same object passed in as
                    // urlConnection.
                    mUrlConnection.setRequestMethod("GET");
                }
            })) {
                return bRet;
            }

            try {
                mResponse = new JsonReader(new InputStreamReader(mUrlConnection.getInputStream(), "UTF-8"));

                mResponse.beginObject();
                // Only the success and message keys are read; bRet stays false when success is
                // absent.
                while (mResponse.hasNext()) {
                    final String name = mResponse.nextName();
                    if(name.equals("success")) {
                        bRet = mResponse.nextBoolean();
                    } else if (name.equals("message")) {
                        mServerMsg = mResponse.nextString();
                    }
                }
            } catch (IOException e) {
                mErrorMsgID = R.string.ID_RESPONSE_ERROR;
            } finally {
                try {
                    if(mResponse != null)
                        mResponse.close();
                    if(mUrlConnection != null)
                        mUrlConnection.disconnect();
                } catch (IOException ignored) {}
            }

        } catch (MalformedURLException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IOException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IllegalStateException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } finally {
            // Disconnects again in case an exception skipped the inner finally block.
            if(mUrlConnection != null)
                mUrlConnection.disconnect();
        }

        return bRet;
    }

    /**
     * Posts a multipart sign-up form to User/SignUp and returns the server's success flag. Returns
     * false at once when login or password is null; other null fields are just left out of the
     * form. A given picture is first scaled to at most MAX_HEIGHT pixels high.
     */
    public boolean createNewAccount(String login, String password, String name, Bitmap picture, String realName, String city, String state, String club) {
        String baseRequest = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ContentManagerServer) + "User/SignUp";
        boolean bRet = false;

        // The boundary is made unique per request from the clock, giving ===<millis>===, and must
        // not occur inside any part.
        String boundary = "===" + System.currentTimeMillis() + "===";

        if(login == null || password == null)
            return bRet;

        try {

            // Scaled before the connection opens, so the callback, which may run twice on a token
            // retry, writes the same bitmap each time.
            final Bitmap bitmap = (picture != null) ? convertBitmap(picture) : null;

            // The whole body is written inside the callback because constructConnectionNoToken
            // reads the status right after calling it. On a 401 retry the body is written again to
            // the new connection.
            if (!constructConnectionNoToken(baseRequest, new ConnectInitialization() {
                @Override
                public void updateConnection(HttpURLConnection urlConnection) throws IOException {
                    mUrlConnection.setDoOutput(true);//indicates POST method
                    mUrlConnection.setUseCaches(false);
                    mUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                    // The boundary is quoted here; every part below and the closing line use the
                    // same string.
                    mUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");

                    // Request headers must be set before getOutputStream, which starts the request
                    // body.
                    DataOutputStream request = new DataOutputStream(mUrlConnection.getOutputStream());
                    addMultipartFormField(request, boundary, "user", login);
                    addMultipartFormField(request, boundary, "password", password);
                    addMultipartFormField(request, boundary, "name", name);
                    addMultipartFormField(request, boundary, "real_name", realName);
                    addMultipartFormField(request, boundary, "city", city);
                    addMultipartFormField(request, boundary, "state", state);
                    addMultipartFormField(request, boundary, "club", club);

                    // Skipped when no picture was given; the extension of the file name decides
                    // the part's content type.
                    addMultipartBitmapField(request, boundary, "picture", "VehicleImgae.png", bitmap);

                    request.flush();
                    // The closing delimiter is the boundary with two trailing dashes, and it ends
                    // the multipart body.
                    request.writeBytes("--" + boundary + "--");
                    request.writeBytes(LINE_END);
                    request.close();
                }
            })) {
                return bRet;
            }

            try {
                mResponse = new JsonReader(new InputStreamReader(mUrlConnection.getInputStream(), "UTF-8"));

                mResponse.beginObject();
                while (mResponse.hasNext()) {
                    final String name2 = mResponse.nextName();
                    if(name2.equals("success")) {
                        bRet = mResponse.nextBoolean();
                    } else if (name2.equals("message")) {
                        mServerMsg = mResponse.nextString();
                    }
                }
            } catch (IOException e) {
                mErrorMsgID = R.string.ID_RESPONSE_ERROR;
            } finally {
                try {
                    if(mResponse != null)
                        mResponse.close();
                    if(mUrlConnection != null)
                        mUrlConnection.disconnect();
                } catch (IOException ignored) {}
            }

        } catch (MalformedURLException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IOException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IllegalStateException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } finally {
            if(mUrlConnection != null)
                mUrlConnection.disconnect();
        }
        return bRet;
    }

    /**
     * Writes one text part: the delimiter line, Content-Disposition with the field name, a
     * text/plain UTF-8 type, a blank line, then the value and CRLF. For field city and value Moab
     * the part ends with the line Moab. Nothing is written when request, fieldName or data is
     * null.
     */
    private void addMultipartFormField(DataOutputStream request, String boundary, String fieldName, String data) throws IOException {
        if(request != null && fieldName != null && data != null) {
            request.writeBytes("--" + boundary);
            request.writeBytes(LINE_END);
            request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"");
            request.writeBytes(LINE_END);
            request.writeBytes("Content-Type: text/plain; charset=\"UTF-8\"");
            request.writeBytes(LINE_END);
            request.writeBytes(LINE_END);
            // writeBytes keeps only the low byte of each char, so the value goes through getBytes
            // to keep non-ASCII text intact; the header lines above assume ASCII field names.
            request.write(data.getBytes("UTF-8"));
            request.writeBytes(LINE_END);
            request.flush();
        }
    }

    /**
     * Writes one file part holding the bitmap encoded as PNG; nothing is written when request,
     * fieldName or bmp is null.
     */
    private void addMultipartBitmapField(DataOutputStream request, String boundary, String fieldName, String fileName, Bitmap bmp) throws IOException {
        if(request != null && fieldName != null && bmp != null) {
            request.writeBytes("--" + boundary);
            request.writeBytes(LINE_END);
            request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"");
            request.writeBytes(LINE_END);
            request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName));
            request.writeBytes(LINE_END);
            request.writeBytes("Content-Transfer-Encoding: binary");
            request.writeBytes(LINE_END);
            request.writeBytes(LINE_END);
            request.flush();
            // PNG is lossless, so the quality argument 0 does not change the output; the encoded
            // bytes go straight into the request stream.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, request);
            request.writeBytes(LINE_END);
            request.flush();
        }
    }

    /**
     * Sends PUT to LIVE_DB_PATH + "user?token=<token>" with a single URL-encoded form pair such as
     * city=Salt+Lake. Returns true on 200. A 400 sets ID_RESPONSE_ERROR_INVALID_ATTRIBUTE; other
     * failures leave only mRespCode or a log entry.
     */
    private boolean setUserProfileParameter(final String value, final AccountProfileTextItemsType type) {

        String baseRequest = LIVE_DB_PATH + "user?token=";
        boolean bRet = false;

        try {
            if (constructConnection(baseRequest, new ConnectInitialization() {
                @Override
                public void updateConnection(HttpURLConnection urlConnection) throws IOException {
                    String urlParameters = type.getName() + "=" + UTF8Encode(value);
                    mUrlConnection.setDoOutput(true);
                    mUrlConnection.setRequestMethod("PUT");
                    // Fixed-length streaming needs the exact byte count. The pair is URL-encoded,
                    // so its chars are ASCII and the count equals its UTF-8 length, e.g. 14 for
                    // city=Salt+Lake.
                    mUrlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mUrlConnection.getOutputStream(),"UTF-8"));
                    writer.write(urlParameters);
                    writer.close();
                }
            })) {
                bRet = true;
            } else if(mRespCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                mErrorMsgID = R.string.ID_RESPONSE_ERROR_INVALID_ATTRIBUTE;
            }

        } catch (MalformedURLException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IOException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } catch (IllegalStateException e) {
            Log.e(getClass().toString(), "Error: " + e);
        } finally {
            if(mUrlConnection != null)
                mUrlConnection.disconnect();
        }

        return bRet;
    }

    /**
     * Scales the bitmap down to MAX_HEIGHT pixels high, keeping the aspect ratio, and returns the
     * input unchanged when it is already low enough. Example: 1280x960 becomes 640x480, since 1280
     * * 480 / 960 = 640; multiplying before dividing keeps integer rounding to the last step.
     */
    public static Bitmap convertBitmap(Bitmap inputBitmap) {
        if (inputBitmap.getHeight() > MAX_HEIGHT) {
            int afterScaleWidth = inputBitmap.getWidth() * MAX_HEIGHT / inputBitmap.getHeight();
            return Bitmap.createScaledBitmap(inputBitmap, afterScaleWidth, MAX_HEIGHT, false);
        } else {
            return inputBitmap;
        }
    }

    /**
     * Updates one user field in LiveDb: it refreshes the user, applies the value and saves. For
     * Photo, value is the path of the picture to upload and no save follows. Password and Email
     * return true without any change, and items not listed return false.
     */
    public boolean setUserProfile(ORVProfileFragment.ProfileItem item, Bitmap bp, String value) {
        boolean bRet = false;
        LiveDbUser ldbUser = getLiveDBUser();

        try {
            // The record is refreshed before editing so that the other fields hold loaded values
            // when save runs.
            ldbUser.update();
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
            return false;
        }

        switch (item) {
            case Photo:
                try {
                    ldbUser.uploadPicture(value);
                    bRet = true;
                } catch (Exception e) {
                    swallowOnlyLiveDbError(e);
                    bRet = false;
                }
                return bRet;

            case UserName:
                ldbUser.m_name = value;
                break;

            case RealName:
                ldbUser.m_realName = value;
                break;

            case City:
                ldbUser.m_city = value;
                break;

            case State:
                ldbUser.m_state = value;
                break;

            case Password:
            case Email:
                return true;

            default:
                return false;
        }

        try {
            ldbUser.save();
            bRet = true;
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
        }

        return bRet;
    }

    /**
     * The order fixes the ordinal used as an index into the field-name array in
     * VehicleItem.getRequest; only the first five constants have a name there.
     */
    private enum Type {
        NAME,
        MAKE,
        MODEL,
        YEAR,
        MODIFED,
        DIRT_MILES,
        PIONEER
    };



    /**
     * Plain vehicle record passed between LiveDb and the UI; everything except the picture path is
     * fixed at construction.
     */
    public static class VehicleItem {

        private final String mName;
        private final String mId;
        private final String mModel;
        private final String mMake;
        private String mPath;
        private final int mYear;
        private final double mDirtMiles;

        public VehicleItem(String id, String name, String make, String model, int year, String path, double dirtMiles) {
            mName = name;
            mId = id;
            mModel = model;
            mMake = make;
            mPath = path;
            mYear = year;
            mDirtMiles = dirtMiles;
        }

        public String getName() {
            return mName;
        }

        public String getModel() {
            return mModel;
        }

        public String getMake() {
            return mMake;
        }

        public String getPath() {
            return mPath;
        }
        public void setPath(String val) {
            mPath = val;
        }

        public String getId() {
            return mId;
        }

        public int getYear() {
            return mYear;
        }

        public double getDirtMiles() {
            return mDirtMiles;
        }

        /**
         * Builds a URL-encoded form string from the vehicle, skips empty values and joins the
         * pairs with &. Example: name My Jeep, make Jeep, model TJ and year 0 give
         * name=My+Jeep&make=Jeep&model=TJ&modifed=false, because a year of 0 or less is left out.
         */
        public String getRequest() throws UnsupportedEncodingException {

            String[] fields = {"name", "make", "model", "year", "modifed"};

            String request = "";

            // DIRT_MILES and PIONEER leave value empty, so they are skipped before
            // fields[item.ordinal()] is read; their ordinals 5 and 6 have no entry in fields.
            for(Type item : Type.values()) {
                String value = "";
                switch (item) {
                    case NAME:
                        value = mName;
                        break;

                    case MAKE:
                        value = mMake;
                        break;

                    case MODEL:
                        value = mModel;
                        break;

                    case YEAR:
                        value = mYear > 0 ? String.valueOf(mYear) : "";
                        break;

                    case MODIFED:
                        value = "false";
                        break;
                }

                if(!value.isEmpty())
                    request += (request.isEmpty() ? "" : "&")
                            + fields[item.ordinal()]
                            + "="
                            + UTF8Encode(value);
            }

            return request;
        }

        /**
         * Copies the id, text fields, year and dirt miles onto veh and returns it; the picture
         * path is not copied.
         */
        public LiveDbVehicle copyTo(LiveDbVehicle veh, boolean bUploadPicture) {

            veh.m_name = mName;
            veh.m_id = mId;
            veh.m_model = mModel;
            veh.m_make = mMake;
            veh.m_year = mYear;
            veh.m_dirtMiles = mDirtMiles;

            return veh;
        }

        /**
         * Builds a VehicleItem from veh's current fields. The picture path is the server URL when
         * veh has one, otherwise the downloaded file name if bRequestPicture is set. It is an
         * empty string when neither applies or the download fails.
         */
        public static VehicleItem copyFrom(LiveDbVehicle veh, boolean bRequestPicture) {

            String name = veh.m_name;
            String id = veh.m_id;
            String model = veh.m_model;
            String make = veh.m_make;

            String path = "";
            if(veh.m_pictureUrl != null && !veh.m_pictureUrl.isEmpty()) {
                path = veh.m_pictureUrl;
            }
            else if(bRequestPicture) {
                try {
                    path = veh.downloadPicture();
                } catch (Exception ignored) {
                }
            }

            int year = veh.m_year;
            double dirtMiles = veh.m_dirtMiles;
            return new VehicleItem(id, name, make, model, year, path, dirtMiles);
        }
    };

    /**
     * Adds a vehicle through LiveDb and returns its new id; an empty string means add returned
     * false or a LiveDb error occurred.
     */
    public String addVehicleProfile(final String name, final String make, final String model, final int year) {

            try {
                LiveDbVehicle veh = getLiveDb(false).getVehicle();
                if(veh.add(name, make, model, year)) {
                    return veh.m_id;
                }
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
        return "";
    }

    /**
     * Lists the vehicles by walking indices 0 to getItemCount()-1 on one LiveDbVehicle. Each
     * successful updateByIndex loads that record into veh, and copyFrom reads it, downloading a
     * picture when no URL is set. Indices that fail to load are skipped, so the list can be
     * shorter than the count; with no vehicle access it is empty.
     */
    public Collection<VehicleItem> getVehicleProfilesList() {
        LiveDbVehicle veh = getLiveDbVehicle();
        Collection<VehicleItem> result;
        if(veh == null) {
            result = new ArrayList<>();
        } else {
            final int count = veh.getItemCount();
            result = new ArrayList<>(count);
            for(int n = 0; n < count; n++) {

                boolean bRes = false;
                try {
                    bRes = veh.updateByIndex(n);
                } catch (Exception e) {
                    swallowOnlyLiveDbError(e);
                }

                if(bRes) {
                    try {
                        result.add(VehicleItem.copyFrom(veh, true));
                    } catch (NumberFormatException e) {
                        mErrorMsgID = R.string.ID_RESPONSE_ERROR;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Result holder for getVehicleBitmap; both fields stay null when nothing was found.
     */
    public class VehicleBitmap {
        public Bitmap m_Bitmap;
        public String m_BitmapPath;
    }

    /**
     * Loads the vehicle with the given id and decodes its downloaded picture. A VehicleBitmap is
     * always returned. The bitmap and path are null when the vehicle can't be loaded or the
     * download fails, and the path can be set while the bitmap is null if decoding fails.
     */
    public VehicleBitmap getVehicleBitmap(String id) {
        VehicleBitmap vehicleBitmap = new VehicleBitmap();

        Bitmap bmp = null;

        LiveDbVehicle veh = getLiveDbVehicle();
        if(veh == null) {
            vehicleBitmap = new VehicleBitmap();
        } else {
            boolean bRes = false;
            try {
                bRes = veh.updateByID(id);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }

            if(bRes) {
                String fn = null;

                try {
                    fn = veh.downloadPicture();
                } catch (Exception ignored) {
                }

                if (fn != null) {
                    bmp = BitmapFactory.decodeFile(fn);
                    vehicleBitmap.m_BitmapPath = fn;
                }
            }

            vehicleBitmap.m_Bitmap = bmp;
        }

        return vehicleBitmap;
    }

    /**
     * Uploads the file at path as the picture of vehicle id. Returns true only when path is
     * non-null, the vehicle loads and the upload does not throw.
     */
    public boolean setVehicleBitmap(String id, String path) {
        boolean bRes = false;

        LiveDbVehicle veh = getLiveDbVehicle();
        if(veh == null) {
            bRes = false;
        } else {

            try {
                if(path != null) {
                    if(veh.updateByID(id)) {
                        veh.uploadPicture(path);
                        bRes = true;
                    }
                }
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
        }

        return bRes;
    }

    /**
     * Changes one field of vehicle idVehicle and saves it. Photo uploads value as a file path and
     * returns without saving. Year must parse as an int or false is returned, and items other than
     * those listed return false.
     */
    public boolean setVehicleItem(String idVehicle, ORVProfileFragment.ProfileItem item, Bitmap bp, String value) {
        boolean bRet = false;
        LiveDbVehicle veh = getLiveDbVehicle();
        if(veh != null) {
            boolean bRes;
            try {
                bRes = veh.updateByID(idVehicle);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
                return bRet;
            }

            if(bRes) {
                switch (item) {
                    case Photo:
                        if (value != null) {
                            try {
                                veh.uploadPicture(value);
                                return true;
                            } catch (Exception e) {
                                swallowOnlyLiveDbError(e);
                            }
                        }
                        return bRet;

                    case NickName:
                        veh.m_name = value;
                        break;

                    case Make:
                        veh.m_make = value;
                        break;

                    case Model:
                        veh.m_model = value;
                        break;

                    case Year:
                        int year;
                        try {
                            year = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return bRet;
                        }
                        veh.m_year = year;
                        break;

                    default:
                        return bRet;
                }

                try {
                    veh.save();
                    bRet = true;
                } catch (Exception e) {
                    swallowOnlyLiveDbError(e);
                }
        }
        }
        return bRet;
    }

    /**
     * Removes the vehicle with the given id; returns false when removeByID says so or a LiveDb
     * error occurs.
     */
    public boolean deleteVehicleItem(String id) {
        boolean bRes = false;
        try {
            bRes = getLiveDb(false).getVehicle().removeByID(id);
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
        }
        return bRes;
    }

    /**
     * Parses str as an int and returns 0 when it isn't a valid number, null included; "12" gives
     * 12 and "12a" gives 0.
     */
    private static int getInt(String str) {
        int res = 0;
        try {
            res = Integer.parseInt(str);
        }catch (NumberFormatException ignored){
        }
        return res;
    }

    /**
     * A single achievement of any kind, with -1 or an empty string in the fields its kind does not
     * use. Entries sort by date string, then by kind, then by per-kind keys, which is the order in
     * which getAchivements returns them.
     */
    public static class Achivement implements Comparable<Achivement> {

        public Achivement(String name, String country, String state, int id, int length, int number, Type type, String date, String parkType) {
            mName = name;
            mCountry = country;
            mState = state;
            mId = id;
            mLenght = length;
            mNumber = number;
            mType = type;
            mDate = date;
            mParkType = parkType;
        }

        public String getName() {
            return mName;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getState() {
            return mState;
        }

        public int getId() {
            return mId;
        }

        public int getLenght() {
            return mLenght;
        }

        public int getNumber() {
            return mNumber;
        }

        public Type getType() {
            return mType;
        }

        public String getDate() {
            return mDate;
        }

        public String getParkType() {
            return mParkType;
        }

        /**
         * mDate is compared as a plain string, so the order is chronological only if the date
         * format sorts that way. Equal dates fall back to the Type declaration order, e.g. MILES
         * before PARKS, and equal types to per-kind keys: of two MILES entries with lengths 100
         * and 250, the 100 comes first.
         */
        @Override
        public int compareTo(Achivement another) {
            int res = mDate.compareTo(another.getDate());
            if(res == 0) {

                if(mType.ordinal() < another.getType().ordinal())
                    res = -1;
                else if(mType.ordinal() > another.getType().ordinal())
                    res = 1;
                else {
                    switch (mType) {
                        case MILES:
                            res = Integer.valueOf(mLenght).compareTo(another.getLenght());
                            break;

                        case STATES:
                            res = mCountry.compareTo(another.getCountry());
                            if(res == 0)
                                res = mState.compareTo(another.getState());
                            break;

                        case STATE_NUMBER:
                            res = mCountry.compareTo(another.getCountry());
                            if(res == 0)
                                res = Integer.valueOf(mNumber).compareTo(another.getNumber());
                            break;

                        case PARKS:
                            res = mParkType.compareTo(another.getParkType());
                            if(res == 0)
                                res = mName.compareTo(another.getName());
                            break;

                        case TRAILS:
                            res = Integer.valueOf(mNumber).compareTo(another.getNumber());
                            break;
                    }
                }
            }
            return res;
        }

        /**
         * Kinds in sort order; getValue gives the lower-case key for each kind.
         */
        public enum Type {
            MILES ("dirt_miles"),
            STATES ("states"),
            STATE_NUMBER ("state_number"),
            PARKS ("parks"),
            TRAILS ("trails"),
            PIONEER ("pioneer");

            private final String mValue;
            Type(String val) {
                mValue = val;
            }
            public String getValue() {
                return mValue;
            }
        };

        private final String mName;
        private final String mCountry;
        private final String mState;
        private final int mId;
        private final int mLenght;
        private final int mNumber;
        private final Type mType;
        private final String mDate;
        private final String mParkType;

    }

    /**
     * Adds one MILES entry for each dirt-miles achievement that loads. The length is cast to int,
     * which drops any fraction (12.7 becomes 12), and the other unused fields get -1 or an empty
     * string.
     */
    private void addAchievementDirtMiles(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbAchievementDirtMiles achi = achievement.mLiveDbAchievementDirtMiles;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        "",
                        "",
                        "",
                        getInt(achi.m_id),
                        (int)achi.m_length,
                        -1,
                        Achivement.Type.MILES,
                        achi.m_createdAt,
                        ""
                ));
            }
        }
    }

    /**
     * Adds PARKS entries carrying the park name and park type, which compareTo uses after the
     * date.
     */
    private void addAchievementPark(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbAchievementPark achi = achievement.mLiveDbAchievementPark;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        achi.m_name,
                        "",
                        "",
                        getInt(achi.m_id),
                        -1,
                        -1,
                        Achivement.Type.PARKS,
                        achi.m_createdAt,
                        achi.m_type
                ));
            }
        }
    }

    /**
     * Adds STATES entries keyed by country and state.
     */
    private void addAchievementStates(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbAchievementStates achi = achievement.mLiveDbAchievementStates;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            }   catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        "",
                        achi.m_country,
                        achi.m_state,
                        getInt(achi.m_id),
                        -1,
                        -1,
                        Achivement.Type.STATES,
                        achi.m_createdAt,
                        ""
                ));
            }
        }
    }

    /**
     * Adds STATE_NUMBER entries keyed by country and m_number.
     */
    private void addAchievementStateNumbers(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbAchievementStateNumbers achi = achievement.mLiveDbAchievementStateNumbers;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        "",
                        achi.m_country,
                        "",
                        getInt(achi.m_id),
                        -1,
                        achi.m_number,
                        Achivement.Type.STATE_NUMBER,
                        achi.m_createdAt,
                        ""
                ));
            }
        }
    }


    /**
     * Adds TRAILS entries keyed by m_number.
     */
    private void addAchievementTrailNumber(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbAchievementTrailNumber achi = achievement.mLiveDbAchievementTrailNumber;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        "",
                        "",
                        "",
                        getInt(achi.m_id),
                        -1,
                        achi.m_number,
                        Achivement.Type.TRAILS,
                        achi.m_createdAt,
                        ""
                ));
            }
        }
    }

    /**
     * Adds PIONEER entries from the occasional-achievement list; each carries only the name, id
     * and date.
     */
    private void addAchivementPioneer(LiveDbAchievement achievement, SortedSet<Achivement> list) {
        LiveDbOccasionalAchievement achi = achievement.mLiveDbOccasionalAchievement;
        final int count = achi.getItemCount();
        for(int n = 0; n < count; n++) {

            boolean bRes = false;
            try {
                bRes = achi.updateByIndex(n);
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
            }
            if(bRes) {
                list.add(new Achivement(
                        achi.m_name,
                        "",
                        "",
                        getInt(achi.m_id),
                        -1,
                        -1,
                        Achivement.Type.PIONEER,
                        achi.m_createdAt,
                        ""
                ));
            }
        }
    }

    /**
     * Recreates the shared LiveDb, then collects every kind of achievement into one TreeSet
     * ordered by Achivement.compareTo. An empty set is returned when the achievements can't be
     * read.
     */
    public SortedSet<Achivement> getAchivements() {
        LiveDbAchievement ach = null;
        try {
            // getLiveDb(true) replaces the cached instance for every later call, not just this
            // one.
            ach = getLiveDb(true).getAchievement();
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
        }

        SortedSet<Achivement> result = new TreeSet<>();
        if(ach != null) {
            addAchievementDirtMiles(ach, result);
            addAchievementPark(ach, result);
            addAchievementStates(ach, result);
            addAchievementStateNumbers(ach, result);
            addAchievementTrailNumber(ach, result);
            addAchivementPioneer(ach, result);
        }

        return result;
    }

    /**
     * Sums the raw item counts of the six lists after recreating the shared LiveDb. The total can
     * exceed the size of getAchivements, which drops entries that fail to load.
     */
    public int getTotalAchivementsCount() {
        LiveDbAchievement ach = null;
        try {
            ach = getLiveDb(true).getAchievement();
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
        }

        int count = 0;
        if(ach != null) {
            count += ach.mLiveDbAchievementDirtMiles.getItemCount();
            count += ach.mLiveDbAchievementPark.getItemCount();
            count += ach.mLiveDbAchievementStates.getItemCount();
            count += ach.mLiveDbAchievementStateNumbers.getItemCount();
            count += ach.mLiveDbAchievementTrailNumber.getItemCount();
            count += ach.mLiveDbOccasionalAchievement.getItemCount();
        }
        return count;
    }


    /**
     * Returns the user's m_dirtMiles after a refresh, or -1 when there is no user or the refresh
     * fails; only the no-user case sets ID_RESPONSE_ERROR.
     */
    public double getDirtMiles() {
        double result = -1;
        LiveDbUser usr = getLiveDBUser();
        if(usr != null) {
            try {
                usr.update();
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
                return result;
            }
            result = usr.m_dirtMiles;
        } else {
            mErrorMsgID = R.string.ID_RESPONSE_ERROR;
        }
        return result;
    }

    /**
     * Deletes the dirt-miles record and returns null on success, or the LiveDb error code as text
     * otherwise.
     */
    public String ResetDirtMiles() {
        String err = null;

        try {
            getLiveDb(false).deleteDirtMiles();
        } catch (Exception e) {
            LiveDb.ErrorCode code = swallowOnlyLiveDbError(e);
            err = code.toString();
        }

        return err;
    }

    /**
     * Returns m_dirtMilesRecordCount after refreshing the user, with the same -1 and error rules
     * as getDirtMiles.
     */
    public int getTrailNumbers() {
        int result = -1;
        LiveDbUser usr = getLiveDBUser();
        if(usr != null) {
            try {
                usr.update();
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
                return result;
            }
            result = usr.m_dirtMilesRecordCount;
        } else {
            mErrorMsgID = R.string.ID_RESPONSE_ERROR;
        }
        return result;
    }

    /**
     * Form-style URL encoding: a space becomes + and a non-ASCII char becomes its UTF-8 bytes as
     * %XX, e.g. é becomes %C3%A9.
     */
    private static String UTF8Encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    public int getErrorMsgID() {
        return mErrorMsgID;
    }

    /**
     * Sets mErrorMsgID back to 0, which getErrorMsgID returns until some later call records a new
     * error.
     */
    public void resetError() {
        mErrorMsgID = 0;
    }

    /**
     * Refreshes the user and stores its name in preferences. When there is no user or the refresh
     * fails, the stored name is left as it was.
     */
    public void updateUserNameLocally(Context context) {
        LiveDbUser usr = getLiveDBUser();

        if (usr != null) {
            try {
                usr.update();
            } catch (Exception e) {
                swallowOnlyLiveDbError(e);
                return;
            }
            saveNameToSettings(context, usr.m_name);
        }
    }

    /**
     * apply writes asynchronously: the value can be read at once from the preferences but may
     * reach disk later.
     */
    public static void saveNameToSettings(Context context, String userName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(USER_NAME_SETTINGS, userName).apply();
    }

    public static String getUserNameLocally(Context context) {
        // Returns an empty string when no name has been saved or it was cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_NAME_SETTINGS, "");
    }

    public static void clearUserNameLocally(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(USER_NAME_SETTINGS).apply();
    }

    /**
     * Pushes offline edits to the server before downloading the full cache, so pending local
     * changes are sent before the cache is refreshed. A flush error is absorbed and the download
     * still runs.
     */
    public void updateLiveDBCash() {
        try {
            getLiveDb(false).FlushOfflineEditsToServer(LIVE_DB_PATH);
        } catch (Exception e) {
            swallowOnlyLiveDbError(e);
        }
        getLiveDb(false).DownloadAllCache(LIVE_DB_PATH);
    }

    /**
     * Turns a LiveDb exception into its error code. When LiveDb.getError throws for e, the
     * original message is logged and e is rethrown wrapped in a RuntimeException, so that such
     * failures still reach the caller.
     */
    private LiveDb.ErrorCode swallowOnlyLiveDbError(Exception e) {
        try {
            return LiveDb.getError(e);
        } catch (Exception e2) {
            Log.e("Exception", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the followed trails from the shared LiveDb instance.
     */
    public FollowedPublicTrails getFollowedPublicTrails() {
        LiveDb db = getLiveDb(false);
        return db.getFollowedPublicTrails();
    }

    /**
     * Setup hook run on each newly opened connection before its status is read. It may run twice
     * for one request when a 401 triggers a retry, so it must work when repeated.
     */
    interface ConnectInitialization {
        void updateConnection(HttpURLConnection connection) throws IOException;
    }
}
