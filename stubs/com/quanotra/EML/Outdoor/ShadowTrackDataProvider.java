package com.quanotra.EML.Outdoor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's track store behind TrackDataProvider, TrackInfo and Track
 * (libEML, not in this repository). The active track is the fixes handed to the engine while a
 * track recorded (ShadowLocationDataReceiver); its length is the distance along those points.
 * Saving it keeps a copy under the next positive id, as named by the app. A track object holds
 * the points, name and id it was filled with.
 */
@Implements(TrackDataProvider.class)
public class ShadowTrackDataProvider {
    /** The active track's points: latitude and longitude each. */
    private static final List<double[]> sActive = new ArrayList<double[]>();
    private static final List<ShadowTrackInfo> sSaved = new ArrayList<ShadowTrackInfo>();

    public static void addPoint(double lat, double lon) {
        sActive.add(new double[] {lat, lon});
    }

    /** The distance in metres along the points (great circle, mean earth radius). */
    static double length(List<double[]> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
            length += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return length;
    }

    /** What each track object holds, by object. */
    private static final Map<TrackInfo, ShadowTrackInfo> sObjects = new WeakHashMap<TrackInfo, ShadowTrackInfo>();

    private static ShadowTrackInfo of(TrackInfo track) {
        ShadowTrackInfo data = sObjects.get(track);
        if (data == null) {
            data = new ShadowTrackInfo();
            sObjects.put(track, data);
        }
        return data;
    }

    @Implementation
    protected static int GetActiveTrackLength(double lat, double lon) {
        return (int) length(sActive);
    }

    @Implementation
    protected static boolean GetActiveTrack(Track trackObj) {
        of(trackObj).mPoints = new ArrayList<double[]>(sActive);
        return true;
    }

    @Implementation
    protected static boolean GetActiveTrackInfo(TrackInfo trackInfo) {
        of(trackInfo).mPoints = new ArrayList<double[]>(sActive);
        return true;
    }

    @Implementation
    protected static boolean ClearActiveTrack() {
        sActive.clear();
        return true;
    }

    @Implementation
    protected static boolean SaveActiveTrack(String srcBasePath, Track trackObj) {
        if (sActive.isEmpty()) {
            return false;
        }
        ShadowTrackInfo track = of(trackObj);
        track.mPoints = new ArrayList<double[]>(sActive);
        track.mId = sSaved.size() + 1;
        sSaved.add(track);
        return true;
    }

    @Implementation
    protected static boolean GetObjectById(int ObjId, Track trackObj) {
        return GetObjInfoById(ObjId, trackObj);
    }

    @Implementation
    protected static boolean GetObjInfoById(int ObjId, TrackInfo trackInfo) {
        if (ObjId < 1 || ObjId > sSaved.size()) {
            return false;
        }
        ShadowTrackInfo saved = sSaved.get(ObjId - 1), track = of(trackInfo);
        track.mPoints = saved.mPoints;
        track.mName = saved.mName;
        track.mId = saved.mId;
        return true;
    }

    /** A track object: the points, name and id it holds. */
    @Implements(TrackInfo.class)
    public static class ShadowTrackInfo {
        @RealObject
        TrackInfo mReal;
        List<double[]> mPoints = new ArrayList<double[]>();
        String mName;
        int mId;

        ShadowTrackInfo data() {
            return of(mReal);
        }

        @Implementation
        protected String GetName() {
            return data().mName;
        }

        @Implementation
        protected int GetID() {
            return data().mId;
        }

        @Implementation
        protected double GetLength() {
            return length(data().mPoints);
        }

        @Implementation
        protected int GetPointsCount() {
            return data().mPoints.size();
        }

        @Implementation
        protected double[] GetPoints() {
            List<double[]> mPoints = data().mPoints;
            double[] points = new double[mPoints.size() * 2];
            for (int i = 0; i < mPoints.size(); i++) {
                points[2 * i] = mPoints.get(i)[0];
                points[2 * i + 1] = mPoints.get(i)[1];
            }
            return points;
        }
    }

    /** The name the app gives a track object. */
    @Implements(Track.class)
    public static class ShadowTrack extends ShadowTrackInfo {
        @Implementation
        protected void SetName(String name) {
            data().mName = name;
        }
    }
}
