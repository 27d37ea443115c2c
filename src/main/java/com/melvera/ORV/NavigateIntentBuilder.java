/*
 * Builds an Intent that opens an external navigation app at a given latitude and longitude. On the
 * first call to either create method, mInitializer reads navigator definitions from the
 * external_navigators XML resource into a map keyed by each entry's key attribute. create then
 * looks up one entry and either fills its URI template or puts the coordinates into extras. It
 * asks the PackageManager whether any activity can handle the result, and falls back to the
 * entry's alternate URI or to null. No locking guards the map or the initializer swap on first
 * use.
 */
package com.melvera.ORV;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavigateIntentBuilder {

    /**
     * Used both to read the XML resource and to get the PackageManager; the constructor rejects
     * null, so later calls can dereference it freely.
     */
    private final Context context;

    public NavigateIntentBuilder(Context context) {
        if (context == null) {
            throw new RuntimeException("context must be not null");
        }
        this.context = context;
    }

    /**
     * packageName is matched against the XML key attribute, not against the app package stored in
     * the entry. Throws IllegalArgumentException for an unknown key or a NaN coordinate. Returns
     * the built intent if it resolves, otherwise an ACTION_VIEW intent for the alternate URI,
     * otherwise null.
     */
    public Intent create(String packageName, double latitude, double longitude) {
        // Populates the map on first use, so a malformed resource surfaces here as a
        // RuntimeException.
        mInitializer.run();
        if (!extearnalNavigatorParams.containsKey(packageName)) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "package %s is invalid", packageName));
        }
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new IllegalArgumentException("coordinates of destination is undefined");
        }

        final ExternalNavigatorInfo navigatorInfo = extearnalNavigatorParams.get(packageName);

        final Intent intent;
        // Locale.US keeps a dot as the decimal separator; for example, a template "geo:%f,%f" with
        // 55.75 and 37.6 gives "geo:55.750000,37.600000" instead of comma decimals.
        String getUri = String.format(Locale.US, navigatorInfo.uri, latitude, longitude);

        // The constructor rejects an empty uri unless useExtraParameters is set, so this
        // action-only intent always carries its coordinates as extras.
        if (navigatorInfo.uri.isEmpty()) {
            intent = new Intent(navigatorInfo.actionName);
        } else {
            // When extras are used, the uri is parsed verbatim and the formatted string is
            // ignored.
            intent = new Intent(navigatorInfo.actionName, Uri.parse( navigatorInfo.useExtraParameters ? navigatorInfo.uri : getUri));
        }

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context such
        // as an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!navigatorInfo.packageName.isEmpty()) {
            // Pins resolution to that app, so the query below finds only its activities.
            intent.setPackage(navigatorInfo.packageName);
        }
        if (navigatorInfo.useExtraParameters) {
            intent.putExtra(navigatorInfo.latitudeParameter, latitude);
            intent.putExtra(navigatorInfo.longitudeParameter, longitude);
        }

        final PackageManager manager = context.getPackageManager();
        // Resolving before returning lets the caller avoid an ActivityNotFoundException from
        // startActivity.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        if (infos == null || infos.size() <= 0) {
            if (!navigatorInfo.alternate.isEmpty()) {
                // The alternate URI gets no coordinates, and whether anything can handle it is not
                // checked.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(navigatorInfo.alternate));
            }
            return null;
        }
        return intent;
    }

    /**
     * Only the first map entry is tried, and HashMap gives no defined order. If that entry does
     * not resolve, its alternate intent or null is returned without trying the others. An empty
     * map returns null.
     */
    public Intent create(double latitude, double longitude) {
        mInitializer.run();
        for (Map.Entry<String, ExternalNavigatorInfo> entry : extearnalNavigatorParams.entrySet()) {
            return create(entry.getKey(), latitude, longitude);
        }
        return null;
    }

    /**
     * Filled only by mInitializer; a later entry with the same key replaces the earlier one.
     */
    private final Map<String, ExternalNavigatorInfo> extearnalNavigatorParams = new HashMap<>();
    // Parses the navigators resource once, then replaces itself with a no-op.
    private Runnable mInitializer = new Runnable() {
        @Override
        public void run() {
            XmlResourceParser parser = context.getResources().getXml(R.xml.external_navigators);
            try {
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    switch (parser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            final String tagName = parser.getName();
                            if (ExternalNavigatorResource.NAVIGATOR.equals(tagName)) {
                                        final String key = parser.getAttributeValue(null, ExternalNavigatorResource.KEY_ATTR);
                                        final String packageName = parser.getAttributeValue(null, ExternalNavigatorResource.PACKAGE_NAME_ATTR);
                                        final String actionName = parser.getAttributeValue(null, ExternalNavigatorResource.ACTION_NAME_ATTR);
                                        final String uri = parser.getAttributeValue(null, ExternalNavigatorResource.URI_ATTR);
                                        final String alternate = parser.getAttributeValue(null, ExternalNavigatorResource.ALTERNATE_ATTR);
                                        final String latitudeParameter = parser.getAttributeValue(null, ExternalNavigatorResource.LATITUDE_PARAMETER_ATTR);
                                        final String longitudeParameter = parser.getAttributeValue(null, ExternalNavigatorResource.LONGITUDE_PARAMETER_ATTR);

                                        final ExternalNavigatorInfo externalNavigatorInfo = new ExternalNavigatorInfo(packageName,
                                                actionName, uri, alternate,
                                                (!(latitudeParameter == null || latitudeParameter.isEmpty())) &&
                                                        (!(longitudeParameter == null || longitudeParameter.isEmpty())),
                                                latitudeParameter, longitudeParameter);

                                        extearnalNavigatorParams.put(key, externalNavigatorInfo);
                            }
                            break;
                    }
                    parser.next();
                }
                // The swap happens only after the whole document parses. After an exception the
                // parser runs again on the next call and re-puts any entries already stored.
                mInitializer = new Runnable() {
                    @Override
                    public void run() {

                    }
                };

            } catch (XmlPullParserException e) {
                throw new RuntimeException("parsing \"external_navigators.xml\" error", e);
            } catch (IOException e) {
                throw new RuntimeException("reading \"external_navigators.xml\" error", e);
            } finally {
                // Runs on every exit, including an IllegalArgumentException from
                // ExternalNavigatorInfo, which is not wrapped and propagates as is.
                parser.close();
            }
        }
    };

    /**
     * Tag and attribute names that mInitializer looks up in the XML resource.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class ExternalNavigatorResource {
        public static final String NAVIGATOR = "navigator";
        public static final String KEY_ATTR = "key";
        public static final String PACKAGE_NAME_ATTR = "package_name";
        public static final String ACTION_NAME_ATTR = "action_name";
        public static final String URI_ATTR = "uri";
        public static final String ALTERNATE_ATTR = "alternate";
        public static final String LATITUDE_PARAMETER_ATTR = "latitude_parameter";
        public static final String LONGITUDE_PARAMETER_ATTR = "longitude_parameter";
    }

    /**
     * Normalizes every null string to an empty one, so create can call isEmpty without null
     * checks.
     */
    private static class ExternalNavigatorInfo {

        public final String packageName;

        public final String actionName;

        public final String uri;

        public final String alternate;

        public final boolean useExtraParameters;
        public final String latitudeParameter;
        public final String longitudeParameter;
        public ExternalNavigatorInfo(String packageName, String actionName, String uri, String alternate, boolean useExtraParameters, String latitudeParameter, String longitudeParameter) {
            this.packageName = packageName == null ? "" : packageName;
            this.actionName = actionName == null ? "" : actionName;
            this.uri = uri == null ? "" : uri;
            this.alternate = alternate == null ? "" : alternate;
            this.useExtraParameters = useExtraParameters;
            this.latitudeParameter = latitudeParameter == null ? "" : latitudeParameter;
            this.longitudeParameter = longitudeParameter == null ? "" : longitudeParameter;
            // Intent needs an action here because both create branches construct it from
            // actionName.
            if (this.actionName.isEmpty()) {
                throw new IllegalArgumentException("\"actionName\" must be not empty");
            }
            if (this.useExtraParameters && (this.latitudeParameter.isEmpty() || this.longitudeParameter.isEmpty())) {
                throw new IllegalArgumentException("if \"useExtraParameters\" is true \"latitudeParameter\" and \"longitudeParameter\" must be not empty");
            }
            // In URI mode the uri is the only carrier of the coordinates, so it must be present.
            if (!useExtraParameters && this.uri.isEmpty()) {
                throw new IllegalArgumentException("if \"useExtraParameters\" \"uri\" must be not empty");
            }
        }
    }
}
