/*
 * Converts a Track's geometry into key/value entries in a KeyValue.Writer, either as one points
 * entry or as a name/points pair for each segment, optionally in reverse order. fillTrackData
 * picks the path by whether the track carries a non-empty SegmentNames value. The segment path
 * advances an entry index so successive segments get numbered keys. The same key-naming helpers
 * serve linear destinations, and a separate helper totals per-segment length values.
 */
package com.melvera.ORV.NavigationService.Routing.Destinations;

import com.melvera.ORV.Util.ArrayUtils;
import com.melvera.ORV.Util.Log;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.TrackSegment;

public class OdTrackSegment
{
    public static final String OSM_TRACK_NAME_POSTFIX = "";
    public static final String TRACK_MANEUVER_POSTFIX = "";

    public static final String KEY_SEGMENT_NAMES = "SegmentNames";
    public static final String KEY_SEGMENT_TYPE = "SegmentType";
    public static final String KEY_TRACK_NAME = "TrackName";

    public static final int SEGMENT_TYPE_OSM = 6;


    /**
     * True when the track's SegmentNames value exists and is non-empty; this decides which writer
     * fillTrackData uses.
     */
    public static boolean haveNamedSegments(Track trackUGDS)
    {
        String segNames = trackUGDS.FindValue(KEY_SEGMENT_NAMES);
        return segNames != null && segNames.length() > 0;
    }

    public static int fillTrackData(KeyValue.Writer keyValueStorage, Track trackUGDS, boolean bReversed, int iKV)
    {
        if(haveNamedSegments(trackUGDS))
            return fillTrackSegmentsKeyValues(keyValueStorage, trackUGDS, bReversed, iKV);
        else
            return fillTrackKeyValues(keyValueStorage, trackUGDS, bReversed, iKV);
    }


    /**
     * Writes every point under one points key and returns iKV unchanged, since only one entry slot
     * is used.
     */
    public static int fillTrackKeyValues(KeyValue.Writer keyValueStorage, Track trackUGDS, boolean bReversed, int iKV)
    {
        //add all points as a single entry
        TrackPoints trackPoints = TrackPoints.create().add(trackUGDS.GetPoints(), bReversed);
        keyValueStorage.add(getTrackPointsKey(iKV), trackPoints.writeToString());

        return iKV;
    }



    /**
     * Returns iKV advanced by one per segment written, so with iKV 0 and three segments it returns
     * 3; when the track reports no segments nothing is written and iKV comes back as given.
     */
    public static int fillTrackSegmentsKeyValues(KeyValue.Writer keyValueStorage, Track trackUGDS, boolean bReversed, int iKV)
    {
        int segmentsCount = trackUGDS.GetSegmentCount();
        if(segmentsCount > 0)
        {
            String arSegmentNames[] ;
            String strSegmentNames = trackUGDS.FindValue(KEY_SEGMENT_NAMES);
            // Names are split on ';' and reversed along with the counts and points, so index i
            // refers to the same segment in all three arrays.
            if(bReversed)
                arSegmentNames = ArrayUtils.reverseStringArray(strSegmentNames.split(";"));
            else
                arSegmentNames = strSegmentNames.split(";");

            int arSegmentsPointsCount[];
            if(bReversed)
                arSegmentsPointsCount = ArrayUtils.reverseIntArray(trackUGDS.GetPointsCountOnSegments());
            else
                arSegmentsPointsCount = trackUGDS.GetPointsCountOnSegments();

            double arPoints[];
            if(bReversed)
                arPoints = ArrayUtils.reverseDoubleArray(trackUGDS.GetPoints());
            else
                arPoints = trackUGDS.GetPoints();

            Destinations.getEntityTypeByUGDSTrack(trackUGDS);
            Log.d("OdTrackSegment", "---------------------------------------");
            Log.d("OdTrackSegment", "Track name: " + trackUGDS.GetName());
            Log.d("OdTrackSegment", "points count: " + trackUGDS.GetPointsCount());
            Log.d("OdTrackSegment", "segment count: " + arSegmentsPointsCount.length);
            Log.d("OdTrackSegment", "segments points count: " + writeIntArray(arSegmentsPointsCount));
            Log.d("OdTrackSegment", "segemnt names: " + writeStringArray(arSegmentNames));
            Log.d("OdTrackSegment", "points: " + writeDoubleArray(arPoints));
            Log.d("OdTrackSegment", "keys: ");

            // prevSegLen is the offset into arPoints where segment i begins; with counts [2, 3]
            // the first segment reads values 0..3 and the second reads 4..9.
            int prevSegLen = 0;
            for(int i = 0; i < arSegmentsPointsCount.length; i ++)
            {
                Log.d("OdTrackSegment", "seg count: " + arSegmentsPointsCount[i]);
                // points are stored as coordinate pairs, two values per point
                int segLen = arSegmentsPointsCount[i] * 2;
                String nameKey = getTrackNameKey(iKV);
                String nameVal = getName(arSegmentNames, i);
                // The loop index and the reversed flag are passed on because the track's own
                // segment data stays in original order.
                if(isOSMSegment(trackUGDS, arSegmentsPointsCount, i, bReversed))
                    nameVal += OSM_TRACK_NAME_POSTFIX;
                keyValueStorage.add(nameKey, nameVal);
                Log.d("OdTrackSegment", nameKey + " : " + nameVal);
                String pointsKey = getTrackPointsKey(iKV);
                StringBuilder sbPoints = new StringBuilder();
                for(int j = prevSegLen; j < prevSegLen+segLen; j++)
                {
                    // Only odd indexes emit a point, each one using the pair that ends at j, so a
                    // segment of n points yields n coordinates.
                    if(j%2 != 0)
                    {
                        if(sbPoints.length() > 0)
                            sbPoints.append(TrackPoints.ITEMS_SEPARATOR);

                        // reversing the array also swaps the order inside each pair
                        double lat, lon;
                        // With [lat0, lon0, lat1, lon1] reversed to [lon1, lat1, lon0, lat0], j =
                        // 1 reads lat = lat1 and lon = lon1.
                        if(bReversed)
                        {
                            lat = arPoints[j];
                            lon = arPoints[j-1];
                        }
                        else
                        {
                            lat = arPoints[j-1];
                            lon = arPoints[j];
                        }
                        sbPoints.append(GeoPos.writeToString(lat, lon));
                    }
                }
                String pointsVal = sbPoints.toString();
                Log.d("OdTrackSegment", pointsKey + " : " + pointsVal);
                keyValueStorage.add(pointsKey, pointsVal);
                // Move the offset past this segment's values so the next segment starts right
                // after them.
                prevSegLen = prevSegLen+segLen;
                iKV++;
            }
        }
        return iKV;
    }

    /**
     * Looks up the segment's SegmentType and reports whether it parses to SEGMENT_TYPE_OSM; a
     * missing, empty or non-numeric type, or unreadable segment data, gives false.
     */
    private static boolean isOSMSegment(Track trackUGDS, int[] arSegmentsPointsCount, int iIndex, boolean bReversed)
    {
        boolean bResult = false;
        TrackSegment ugdsSegment = new TrackSegment();
        int index = iIndex;
        // iIndex counts in reversed order, so it is mapped back to the track's own segment index:
        // with 3 segments, iIndex 0 reads segment 2.
        if(bReversed)
            index = arSegmentsPointsCount.length - 1 - iIndex;
        if(trackUGDS.GetSegmentData(index, ugdsSegment))
        {
            String strType = ugdsSegment.FindValue(KEY_SEGMENT_TYPE);
            if(strType != null && strType.length() > 0)
            {
                try
                {
                    int type = Integer.parseInt(strType);
                    if(type == SEGMENT_TYPE_OSM)
                        bResult = true;
                }
                catch(NumberFormatException e)
                {
                }
            }
        }
        return bResult;
    }
    /**
     * Index 0 uses the bare key and later indexes append the number, so 0 and 2 give
     * KEY_TRACK_POINTS and KEY_TRACK_POINTS followed by 2.
     */
    private static String getTrackPointsKey(int index)
    {
        String key = KeyValue.KEY_TRACK_POINTS;
        if(index >0)
            key += Integer.toString(index);
        return key;
    }

    /**
     * Numbered the same way as the points key (TrackName, TrackName1, TrackName2), so a segment's
     * name and points share a suffix.
     */
    private static String getTrackNameKey(int index)
    {
        String key = KEY_TRACK_NAME;
        if(index >0)
            key += Integer.toString(index);
        return key;
    }

    /**
     * Returns an empty name when there are fewer names than segments, instead of indexing past the
     * array.
     */
    private static String getName(String[] segmentNames, int index)
    {
        String strResult = "";
        if(index < segmentNames.length)
            strResult = segmentNames[index];

        return strResult;
    }

    /**
     * Debug formatting only; each element, including the last, is followed by "; ", as in [a; b;
     * ].
     */
    private static String writeStringArray(String[] arStrs)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i = 0; i < arStrs.length; i++)
        {
            sb.append(arStrs[i].toString());
            sb.append("; ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Same bracketed layout as writeStringArray, used to log the raw coordinate values.
     */
    private static String writeDoubleArray(double[] arPoints)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i = 0; i < arPoints.length; i++)
        {
            sb.append(Double.toString(arPoints[i]));
            sb.append("; ");
        }
        sb.append("]");
        return sb.toString();
    }
    /**
     * Same bracketed layout, used to log the per-segment point counts.
     */
    private static String writeIntArray(int[] arPoints)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i = 0; i < arPoints.length; i++)
        {
            sb.append(Integer.toString(arPoints[i]));
            sb.append("; ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Copies the route's points in order into one points entry at iKV. Unlike the track writers it
     * returns nothing, so the caller keeps its own index.
     */
    public static void fillLinearDestinationData(KeyValue.Writer keyValueStorage, Destinations.ILinearDestination walkingRoute, int iKV)
    {
        TrackPoints trackPoints = TrackPoints.create();
        int pointsCount = walkingRoute.getPointsCount();
        for (int i = 0; i < pointsCount; i++)
            trackPoints.add(walkingRoute.getPoint(i));
        keyValueStorage.add(getTrackPointsKey(iKV), trackPoints.writeToString());
    }


    /**
     * Sums each segment's "length" value. Segments whose data cannot be read, or whose value is
     * missing or non-numeric, add nothing, so a track with no usable values returns 0.0.
     */
    public static double getTrackLengthBySegments(Track trackUGDS)
    {
        // One TrackSegment object is passed to every GetSegmentData call and read afterwards.
        TrackSegment ugdsSegment = new TrackSegment();
        double fResult = 0.0;
        int segmentCount = trackUGDS.GetSegmentCount();
        for(int i = 0; i < segmentCount; i ++)
        {
            if(trackUGDS.GetSegmentData(i, ugdsSegment))
            {
                String strLen = ugdsSegment.FindValue("length");
                if(strLen != null && strLen.length() > 0)
                {
                    try
                    {
                        double len = Double.parseDouble(strLen);
                        fResult+= len;
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }
            }
        }
        return fResult;
    }
}
