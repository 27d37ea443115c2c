/*
 * Feeds a LocationSource.Listener with positions from the Android LocationManager, using only the
 * requested providers that the device reports. start, resume, pause and stop drive a
 * STOPPED/PAUSED/RESUMED state machine: resume registers one listener per provider, plus an NMEA
 * sentence listener for the GPS provider, and pause unregisters them all. Every NMEA sentence is
 * forwarded raw, and GGA sentences fill a bundle of fix quality, satellite count and HDOP. A
 * setting reread on each callback picks the GPS position source: either platform fixes with that
 * bundle merged into their extras, or a location built from paired RMC and GGA sentences.
 */
package com.quanotra.SmartEco.Location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;

import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

class LocationProviderLocationSource implements LocationSource {
    private static final String LOG_TAG = "LocationProviderLocationSource";

    private static final boolean USE_NETWORK_PROVIDER = false;
    /**
     * Refreshed from EngineServiceParameters at the start of every callback, so switching between
     * NMEA-built and platform positions takes effect on the next update.
     */
    private boolean USE_NMEA_FOR_LOCATION = false;
    /**
     * Static, like the publish flags and the NMEA-built location below, so all are shared by every
     * instance of the class; holds the time of day of the last RMC or GGA sentence parsed in NMEA
     * mode, in milliseconds.
     */
    private static long mPrevNmeaMils = 0;
    /**
     * Set when the current sentence's time equals mPrevNmeaMils, meaning an RMC and a GGA for the
     * same instant have both arrived; cleared after a publish.
     */
    private static boolean mToPublish = false;
    /**
     * True after a GGA reports fix quality 1 or 2; cleared after each NMEA-built publish, so every
     * further publish needs a new GGA with a fix.
     */
    private static boolean mFixAcquired = false;
    /**
     * Single Location filled field by field from RMC and GGA sentences and handed to the listener
     * as is, so later sentences keep changing the object a listener received.
     */
    private static Location mNmeaLocation = new Location(LocationManager.GPS_PROVIDER);
    /**
     * Set and cleared under this object's lock; callbacks copy it under the same lock before
     * calling it, because stop() may null it meanwhile.
     */
    private LocationSource.Listener mListener;
    private final LocationManager mLocationManager;

    private final List<String> mProvidersToEcho;
    private State mState;
 private GpsStatus.NmeaListener mNmeaListener;
    /**
     * Listeners registered by the last resume(), kept so pause() can unregister exactly those.
     */
    private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
    /**
     * Fix quality, satellite count and HDOP from the latest GGA sentence; each value stays until a
     * later GGA replaces it.
     */
    private final Bundle mExtraGPSExtras = new Bundle();

    private static final Pattern NMEA_DELIMITER = Pattern.compile(",");

    private static enum State {
        STOPPED, RESUMED, PAUSED
    }

    /**
     * Creates a location source that echos updates from all the given location providers.
     * 
     * @param locationManager the location manager from which to request location updates
     * @param providersToEcho one or more location providers from which to listen for updates
     */
    public LocationProviderLocationSource(LocationManager locationManager, List<String> providersToEcho) {
        mLocationManager = locationManager;
        mState = State.STOPPED;

        // If we get a requested provider that does not exist on the device, don't try to add a listener for it.
        // If providersToEcho won't have any listeners, throw an IllegalArgumentException
        List<String> supportedProviders = mLocationManager.getAllProviders();
        // Unsupported names are removed from the caller's own list through the iterator, so that
        // list must be mutable; the field below then wraps this same list.
        for (Iterator<String> iterator = providersToEcho.iterator(); iterator.hasNext();) {
            String provider = iterator.next();
            if (!supportedProviders.contains(provider)) {
                Logger.e(LOG_TAG, "Provider " + provider + " is not supported. Skip requesting updates for it.");
                iterator.remove();
            }
        }
        mProvidersToEcho = Collections.unmodifiableList(providersToEcho);
        // An empty list here would mean resume() registers nothing, so construction fails instead.
        if (mProvidersToEcho.isEmpty()) {
            throw new IllegalArgumentException("None of the providers given are supported by the device");
        }
    }

    @Override
    public synchronized void start(LocationSource.Listener listener, boolean startPaused) {
        // start is legal only from STOPPED, and it always passes through PAUSED so that resume()
        // below finds a state it accepts.
        if (mState != State.STOPPED) {
            throw new IllegalStateException("Already started");
        }
        mListener = listener;
        mState = State.PAUSED;

        if (!startPaused) {
            resume();
        }
    }

    @Override
    public synchronized void stop() {
        // pause() must run while the state is not yet STOPPED, because it throws in STOPPED; a
        // second stop() does nothing.
        if (mState != State.STOPPED) {
            pause();
            mListener = null;
            mState = State.STOPPED;
        }
    }

    @Override
    public synchronized void resume() {

        switch (mState) {
        case STOPPED:
            throw new IllegalStateException("Cannot resume in stopped state");
        case RESUMED:
            // Ignore
            break;
        // Reached only from PAUSED. Each provider gets a fresh listener with zero minimum time and
        // distance, so every update is delivered, called back on the main thread.
        default:
            mState = State.RESUMED;
            for (String provider : mProvidersToEcho) {
                LocationListener locationListener = new AggregatingLocationListener();
                mLocationListeners.add(locationListener);
                mLocationManager.requestLocationUpdates(provider, 0L, 0.0F, locationListener, Looper.getMainLooper());
                // If GPS is listed more than once, the earlier NMEA listener is removed first, so
                // only one stays registered and pause() can remove it.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    if (mNmeaListener != null) {
                        Logger.e(LOG_TAG, "More than one GPS provider listed!");
                        mLocationManager.removeNmeaListener(mNmeaListener);
                    }
                    mNmeaListener = new GPSExtrasNmeaListener();
                    mLocationManager.addNmeaListener(mNmeaListener);
                }
            }
            break;
        }
    }

    @Override
    public synchronized void pause() {
        switch (mState) {
        case STOPPED:
            throw new IllegalStateException("Cannot pause in stopped state");
        case PAUSED:
            // Ignore
            break;
        default:
            mState = State.PAUSED;
            // Unregisters the listeners added by resume() and forgets them, so the next resume()
            // starts from an empty list.
            for (LocationListener locationListener : mLocationListeners) {
                mLocationManager.removeUpdates(locationListener);
            }
            mLocationListeners.clear();
            if (mNmeaListener != null) {
                mLocationManager.removeNmeaListener(mNmeaListener);
                mNmeaListener = null;
            }
            break;
        }
    }

    /**
     * Handles platform fixes; they are passed on only when NMEA mode is off and only from the GPS
     * provider, and all others are dropped.
     */
    private final class AggregatingLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            EngineServiceParameters engineserviceparameters = EngineServiceParameters.getInstance();
			USE_NMEA_FOR_LOCATION = engineserviceparameters.useNMEAinsteadOfBinary();
            if (!USE_NMEA_FOR_LOCATION) {
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    Bundle extras;

                    if (location.getExtras() != null) {
                        extras = location.getExtras();
                    } else {
                        extras = new Bundle();
                    }
                    // Copies the latest GGA values into the fix's own extras, replacing keys of
                    // the same name.
                    extras.putAll(mExtraGPSExtras);
                    location.setExtras(extras);
                    if (location != null) {
                        LocationSource.Listener listener;
                        // Locking on the outer instance matches the synchronized lifecycle
                        // methods, so mListener is read consistently.
                        synchronized (LocationProviderLocationSource.this) {
                            listener = mListener;
                        }
                        if (listener != null) {
                            listener.onNewLocation(LocationSourceType.GPS, location);
                        }
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private final class GPSExtrasNmeaListener implements GpsStatus.NmeaListener {
        @Override
        public void onNmeaReceived(long timestamp, final String nmea) {
            String[] fields;
            EngineServiceParameters engineserviceparameters = EngineServiceParameters.getInstance();
            USE_NMEA_FOR_LOCATION = engineserviceparameters.useNMEAinsteadOfBinary();
            final LocationSource.Listener listener;

            synchronized (LocationProviderLocationSource.this) {
            listener = mListener;
            }
           // Each sentence goes to the listener raw first, whatever the mode and whether or not it
           // is parsed below.
           if (listener != null) {
                listener.onNewNMEA(timestamp, nmea);
            }

            String nmeaString = nmea;
            int startIndex = 0;
            int gga = 0;
            // In NMEA mode the sentence is cut to start at its RMC or GGA tag, with RMC checked
            // first: "$GPRMC,123519,..." becomes "RMC,123519,...", so fields[0] is "RMC". Outside
            // NMEA mode both indexes stay 0, nothing is cut, and fields[0] keeps its prefix such
            // as "$GPGGA", which the GGA suffix test below still matches.
            if (USE_NMEA_FOR_LOCATION) {
                startIndex = nmea.indexOf("RMC");
                gga = nmea.indexOf("GGA");
                if (startIndex == -1 && gga == -1) {
                    return;
                }
            }
            Pattern delimiter = NMEA_DELIMITER;
            if (startIndex > 0)
                nmeaString = nmea.substring(startIndex);
            else if (gga > 0) {
                nmeaString = nmea.substring(gga);
            }
            fields = delimiter.split(nmeaString);
        
            // Pattern.split drops trailing empty strings, so a string made only of commas yields
            // no fields.
            if (fields.length == 0) {
                return;
            }
            // Fields after the cut are time, status, latitude, N/S, longitude, E/W, speed, course
            // and date; the status field is not checked.
            if (USE_NMEA_FOR_LOCATION == true && fields[0].startsWith("RMC")) {
                long nmeaMils = 0;
                int ms = 0;
                // A fresh UTC Time is used for each sentence, and only hour, minute and second are
                // set before the comparison value is taken, so RMC and GGA times are built the
                // same way and can match.
                Time nmeaTime = new Time("UTC");
                // Guarantees that index 9, the date, exists before any field is read.
                if (fields.length > 9) {

                    if (fields[1].length() >= 6) {
                        try {
                            // hhmmss
                            nmeaTime.hour = Integer.parseInt(fields[1].substring(0, 2));
                            nmeaTime.minute = Integer.parseInt(fields[1].substring(2, 4));
                            nmeaTime.second = Integer.parseInt(fields[1].substring(4, 6));

                            // process msec
                            if (fields[1].length() > 7) {
                                // The fraction after "hhmmss" is converted to milliseconds. For
                                // example, "123519.250" gives 250.
                                ms = (int) Math.round(Double.parseDouble(fields[1].substring(6)) * 1000);
                                nmeaMils = ms;
                            }

                            // Example: "123519.250" gives ms 250 plus the milliseconds for
                            // 12:35:19 on the fresh Time's default date; the real date is set only
                            // after this value is taken.
                            nmeaMils += nmeaTime.toMillis(true);
                            // publish only when the RMC and GGA sentences carry the same time
                            mToPublish = (nmeaMils == mPrevNmeaMils);
                            // Stored whether or not it matched, so the next RMC or GGA compares
                            // against this one.
                            mPrevNmeaMils = nmeaMils;
                        } catch (NumberFormatException e) {
                            // whatever treat as no time
                            Logger.w(LOG_TAG, "Time bad format :" + fields[1]);
                        }

                    }

                    // Time months are 0-based, hence the minus one, and the two-digit year is read
                    // as 20yy; the fix time reuses ms and the hour, minute and second set above.
                    if (fields[9].length() == 6) {
                        // ddmmyy
                        try {
                            nmeaTime.monthDay = Integer.parseInt(fields[9].substring(0, 2));
                            nmeaTime.month = Integer.parseInt(fields[9].substring(2, 4)) - 1;
                            nmeaTime.year = Integer.parseInt(fields[9].substring(4)) + 2000;
                            mNmeaLocation.setTime(ms + nmeaTime.toMillis(true));
                        } catch (NumberFormatException e) {
                            // whatever treat as no day
                            Logger.w(LOG_TAG, "Day bad format :" + fields[9]);
                        }

                    }

                    // Two degree digits, then the minutes divided by 60: "4807.038" gives 48 +
                    // 7.038/60 ≈ 48.1173.
                    if (fields[3].length() >= 5) {
                        try {
                            // dd mm.mmmm
                            double lat = Double.parseDouble(fields[3].substring(0, 2));
                            double mins = Double.parseDouble(fields[3].substring(2));
                            lat += mins / 60.0;
                            mNmeaLocation.setLatitude(lat);
                        } catch (NumberFormatException e) {
                            // whatever treat as no fix
                            Logger.w(LOG_TAG, "Latitude bad format :" + fields[3]);
                        }

                    }

                    if ((fields[4].equals("N")) || (fields[4].equals("S"))) {

                        try {
                            // Negates whatever latitude is stored now, which is this sentence's
                            // value when field 3 parsed.
                            if ((fields[4].equals("S"))) {
                                mNmeaLocation.setLatitude(-mNmeaLocation.getLatitude());
                            }
                        } catch (NumberFormatException e) {
                            // whatever treat as no fix
                            Logger.w(LOG_TAG, "Latitude bad format :" + fields[4]);
                        }

                    }

                    // 5 -- longtitude
                    if (fields[5].length() >= 6) {
                        // Three degree digits, then the minutes: "01131.000" gives 11 + 31.000/60
                        // ≈ 11.5167.
                        try {
                            // ddd mm.mmmm
                            double longit = Double.parseDouble(fields[5].substring(0, 3));
                            double mins = Double.parseDouble(fields[5].substring(3));
                            longit += mins / 60.0;
                            mNmeaLocation.setLongitude(longit);
                        } catch (NumberFormatException e) {
                            // whatever treat as no fix
                            Logger.w(LOG_TAG, "Longitude bad format :" + fields[5]);
                        }

                    }

                    // 6 -- longtitide E\W
                    if ((fields[6].equals("E")) || (fields[6].equals("W"))) {

                        try {
                            // West flips the sign of the stored longitude, as south does for
                            // latitude.
                            if ((fields[6].equals("W"))) {
                                mNmeaLocation.setLongitude(-mNmeaLocation.getLongitude());
                            }
                        } catch (NumberFormatException e) {
                            // whatever treat as no fix
                            Logger.w(LOG_TAG, "Longitude bad format :" + fields[6]);
                        }

                    }

                    // 7 --speed
                    if (!fields[7].isEmpty()) {
                        try {
                            // Knots to metres per second: 10 knots becomes about 5.144 m/s.
                            float fspeed = Float.parseFloat(fields[7]);
                            fspeed *= 0.514444444; // converting knots to meters/sec
                            mNmeaLocation.setSpeed(fspeed);
                        } catch (NumberFormatException e) {
                            Logger.w(LOG_TAG, "Speed bad format :" + fields[7]);
                        }
                    }

                    // 8 heading
                    if (!fields[8].isEmpty()) {
                        try {
                            // Course over ground in degrees, stored unchanged as the bearing.
                            mNmeaLocation.setBearing(Float.parseFloat(fields[8]));
                        } catch (NumberFormatException e) {
                            Logger.w(LOG_TAG, "Heading bad format :" + fields[8]);
                        }
                    }
                }
                // Handles the order GGA then RMC: the GGA set the fix flag, and this RMC matched
                // its time. A zero latitude or longitude counts as no position. Both flags are
                // reset afterwards, so the check at the end of the method cannot send the same fix
                // again.
                if ((mToPublish == true) && (mFixAcquired == true)) {
                    if ((mNmeaLocation.getLatitude() != 0) && ((mNmeaLocation.getLongitude() != 0))) {
                        mNmeaLocation.setExtras(mExtraGPSExtras);
                        Logger.i(LOG_TAG, "Nmea" + mNmeaLocation.toString());
                        if (listener != null) {
                        listener.onNewLocation(LocationSourceType.GPS, mNmeaLocation);
                        }
                        mToPublish = false;
                        mFixAcquired = false;
                    }
                }
            }
            
            // GGA is parsed in both modes, because its quality, satellite and HDOP values also
            // feed the extras on platform fixes; only the time comparison is limited to NMEA mode.
            // Fields after the cut are time, latitude, N/S, longitude, E/W, quality, satellites,
            // HDOP and altitude.
            if (fields[0].endsWith("GGA")) { // we can use GPGGA also
                long nmeaMils = 0;
                int ms = 0;
                Time nmeaTime = new Time("UTC");
                if (fields.length > 9) {
                    // 1 -- hhmmss.msec UTC
                    if (USE_NMEA_FOR_LOCATION == true && fields[1].length() >= 6) {
                        try {
                            // hhmmss
                            nmeaTime.hour = Integer.parseInt(fields[1].substring(0, 2));
                            nmeaTime.minute = Integer.parseInt(fields[1].substring(2, 4));
                            nmeaTime.second = Integer.parseInt(fields[1].substring(4, 6));

                            // process msec
                            if (fields[1].length() > 7) {
                                ms = (int) Math.round(Double.parseDouble(fields[1].substring(6)) * 1000);
                                nmeaMils = ms;
                            }
                            // Same rule as in the RMC branch, so whichever sentence of the pair
                            // arrives second sets mToPublish.
                            nmeaMils += nmeaTime.toMillis(true);
                            // publish only when the RMC and GGA sentences carry the same time
                            mToPublish = (nmeaMils == mPrevNmeaMils);
                            mPrevNmeaMils = nmeaMils;
                        } catch (NumberFormatException e) {
                            // whatever treat as no time
                            Logger.w(LOG_TAG, "Time bad format :" + fields[1]);
                        }

                    }

                    // 6 -- fix quality
                    if (!fields[6].isEmpty()) {
                        try {
                            int num = Integer.parseInt(fields[6]);
                            mExtraGPSExtras.putInt("FixQuality", num);
                            // Quality 1 (GPS fix) and 2 (differential fix) count as a fix; 0 and
                            // every other value clear it.
                            if ((num == 1) || (num == 2)) {
                                mFixAcquired = true;
                            } else {
                                mFixAcquired = false;
                            }
                        } catch (NumberFormatException e) {
                            Logger.w(LOG_TAG, "EXTRA_FIX_QUALITY bad format :" + fields[6]);
                        }
                    }

                    // 7 -- number of satellites
                    if (!fields[7].isEmpty()) {
                        try {
                            int num = Integer.parseInt(fields[7]);
                            mExtraGPSExtras.putInt("satellites", num);
                        } catch (NumberFormatException e) {
                            Logger.w(LOG_TAG, "EXTRA_NUM_SATELLITES bad format :" + fields[7]);
                        }
                    }

                    if (!fields[8].isEmpty()) {
                        try {
                            float fhdop = Float.parseFloat(fields[8]);
                            mExtraGPSExtras.putFloat("HDOP", fhdop);
                        } catch (NumberFormatException e) {
                            Logger.w(LOG_TAG, "EXTRA_HDOP bad format :" + fields[8]);
                        }
                    }

                    if (!fields[9].isEmpty()) {
                        try {
                            // Parsed as a float and stored on the NMEA-built location in both
                            // modes.
                            mNmeaLocation.setAltitude(Float.parseFloat(fields[9]));
                        } catch (NumberFormatException e) {
                            // whatever treat as no fix
                            Logger.w(LOG_TAG, "ALTITUDE bad format :" + fields[9]);
                        }
                    }
               
                }
            }
            // Handles the order RMC then GGA. Example: an RMC at 12:35:19 stores the time and
            // position with mToPublish false; a GGA at 12:35:19 with quality 1 then makes both
            // flags true, and the location is sent here.
            if ((USE_NMEA_FOR_LOCATION == true) && (mToPublish == true) && (mFixAcquired == true)) {
                if ((mNmeaLocation.getLatitude() != 0) && ((mNmeaLocation.getLongitude() != 0))) {
                    mNmeaLocation.setExtras(mExtraGPSExtras);
                    Logger.i(LOG_TAG, "Nmea" + mNmeaLocation.toString());
                    if (listener != null) {
                    listener.onNewLocation(LocationSourceType.GPS, mNmeaLocation);
                    }
                    mToPublish = false;
                    mFixAcquired = false;
                }
            }
        }

    }

}
