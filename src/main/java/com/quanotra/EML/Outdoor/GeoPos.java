/*
 * Holds an immutable latitude/longitude pair that can pass through Android Parcels and Java
 * serialization. It converts to and from GeographicCoord and is written to, or parsed from, a
 * "lat,lon" string. The no-argument constructor makes a sentinel position that isValid rejects.
 * Equality and hashing both work on the exact double values.
 */
package com.quanotra.EML.Outdoor;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanotra.Common.GeographicCoord;

import java.io.Serializable;
import java.util.Locale;

public class GeoPos implements Parcelable, Serializable {

    private static final long serialVersionUID = -2651970419711932344L;

    public static final Parcelable.Creator<GeoPos> CREATOR = new Parcelable.Creator<GeoPos>() {
        public GeoPos createFromParcel(Parcel in) {
            return new GeoPos(in);
        }

        public GeoPos[] newArray(int size) {
            return new GeoPos[size];
        }
    };

    public final double lat;
    public final double lon;

    /**
     * 200 lies outside both the latitude range of ±90 and the longitude range of ±180, so it
     * cannot be a real coordinate; the float literal widens to exactly 200.0.
     */
    private static final double INVALID_VALUE = 200F;

    private static final String WRTIE_TO_STRING_PATTERN = "%.5f,%.5f";

    public GeoPos() {
        lat = INVALID_VALUE;
        lon = INVALID_VALUE;
    }

    public GeoPos(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public GeoPos(GeoPos pos) {
        lat = pos.lat;
        lon = pos.lon;
    }

    public GeoPos(GeographicCoord cord) {
        lat = cord.getLatitude();
        lon = cord.getLongitude();
    }

    /**
     * Only the 200.0 sentinel is rejected: for example, (200, 10) is invalid while (91, 10)
     * passes.
     */
    public boolean isValid() {
        return Double.compare(INVALID_VALUE, lat) != 0 &&
                Double.compare(INVALID_VALUE, lon) != 0;
    }

    /**
     * The fields are final, so this returns a new GeoPos and leaves this one unchanged.
     */
    public GeoPos set(double lat, double lon) {
        return new GeoPos(lat, lon);
    }

    public GeographicCoord toGeographicCoord() {
        return new GeographicCoord(lat, lon);
    }

    @Override
    public int hashCode() {
        // XORs the raw bits of both doubles, then folds the high 32 bits into the low 32. Equal
        // lat and lon cancel each other out, so (1.0, 1.0) hashes to 0.
        long hashCode = Double.doubleToRawLongBits(lat);
        hashCode ^= Double.doubleToRawLongBits(lon);
        return (int) (hashCode >>> 32 ^ hashCode);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%.5f, %.5f]", lat, lon);
    }

    /**
     * Locale.US keeps '.' as the decimal mark, so the comma is the only separator. For example,
     * (52.123456, 4.3) gives "52.12346,4.30000", which parce can read back.
     */
    public String writeToString() {
        return String.format(Locale.US, WRTIE_TO_STRING_PATTERN, lat, lon);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof GeoPos) {
            GeoPos o = (GeoPos) other;
            result = Double.compare(lat, o.lat) == 0 &&
                    Double.compare(lon, o.lon) == 0;
        }
        else {
            // Object.equals is true only for the same reference, so null or any other type gives
            // false.
            result = super.equals(other);
        }
        return result;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the private Parcel constructor, which reads lat and then lon.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(lat);
        out.writeDouble(lon);
    }

    private GeoPos(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
    }

    public static GeoPos from(GeographicCoord coord) {
        return new GeoPos(coord);
    }

    public static GeographicCoord toGeographicCoord(GeoPos pos) {
        return pos.toGeographicCoord();
    }

    public static GeoPos parce(String latlon) {
        return parce(latlon, true);
    }

    /**
     * Returns null for null or empty input, for fewer than two comma-separated parts, or for a
     * number that cannot be parsed; parts after the second are ignored. With replace, all
     * whitespace is removed first, so " 52.1, 4.3 " gives (52.1, 4.3). "52.1," splits into one
     * part because split drops trailing empty strings, so it gives null.
     */
    public static GeoPos parce(String latlon, boolean replace) {
        GeoPos result = null;
        if (latlon != null && !latlon.isEmpty()) {
            String subject = replace ? latlon.replaceAll("\\s", "") : latlon;
            String[] latlons = subject.split(",");
            if (latlons != null && latlons.length > 1) {
                try {
                    double lat = Double.parseDouble(latlons[0]);
                    double lon = Double.parseDouble(latlons[1]);
                    result = new GeoPos(lat, lon);
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }

    /**
     * Parses the same way as parce but builds a GeographicCoord directly. toString output such as
     * "[52.10000, 4.30000]" fails both here and in parce because of the brackets.
     */
    public static GeographicCoord parceToGographicCoord(String latlon, boolean replace) {
        GeographicCoord result = null;
        if (latlon != null && !latlon.isEmpty()) {
            String subject = replace ? latlon.replaceAll("\\s", "") : latlon;
            String[] latlons = subject.split(",");
            if (latlons != null && latlons.length > 1) {
                try {
                    double lat = Double.parseDouble(latlons[0]);
                    double lon = Double.parseDouble(latlons[1]);
                    result = new GeographicCoord(lat, lon);
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }

    /**
     * Static form of writeToString for raw values, using the same five-decimal US format.
     */
    public static String writeToString(double lat, double lon) {
        return String.format(Locale.US, WRTIE_TO_STRING_PATTERN, lat, lon);
    }

}
