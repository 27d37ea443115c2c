/*
 * Collects static helpers for an off-road navigation app: time and image formatting, file copy and
 * move, device-type checks, preference clearing, and starting routes on the navigation engine.
 * Trail routes are built from a TrackInfo's interleaved lat/lon array. The points become a
 * track-points string or TrackPoints object, which is attached with start, finish, trail ID and
 * direction to an off-road Location; a trail-head network Location may go in front, and the list
 * is handed to startRoute. startRoute creates a RouteDirector and either installs it at once or
 * gives it to a LocalRouteDirectorListener, which installs it when calculation finishes. A
 * LocalActiveGuidanceListener can retry without the first destination on failure, and the query
 * helpers read the active guidance destinations back by key.
 */
package com.melvera.ORV.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.R;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Outdoor.GeoPos;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.TrackPoints;
import com.quanotra.EML.Outdoor.TrackStartFinish;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class OdUtils {
	//Common variables

	final static public int COORD_SEC = 0;
	final static public int COORD_MIN = 1;
	final static public int COORD_DEG = 2;
	/**
	 * Equals 180/π, so multiplying a radian value by it gives degrees; 1 rad gives about 57.3°.
	 */
	final static public double radiansToDegree = 57.29577951308232;

	final static public int REGISTER = 0;
	final static public int ACCOUNT_REGISTER = 1;
	final static public int ACCOUNT_REGISTER_COMPLETED = 2;
	final static public int DATA_SYNCHRONIZATION_FAILED = 3;
	final static public int DISMISS_REGISTER = 4;
	final static public int NO_INTERNET_CONNECTION = 5;

	/**
	 * 500 lies outside any valid latitude or longitude range in degrees, so it cannot collide with
	 * a real coordinate.
	 */
	final static public int INVALID_COORDINATES_VALUE = 500;
	final static public int INVALID_ELEVATION_VALUE = -20000;
	final static public int MAX_WPTS_LIST_SIZE = 10;
	final static public long OD_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS = 20000L;

	final static public int MENU_GROUP_ORM = 102;
	final static public int MENU_ITEM_REGISTERED = 2;
	final static public int MENU_ITEM_SYNCHRONIZATION = 3;
	final static public int MENU_ITEM_RESET_FACTORY = 4;
	final static public int MENU_ITEM_VOICE_GUIDANCE = 5;
	final static public int MENU_ITEM_ORM_ENABLE = 6;
	final static public int MENU_ITEM_ORM_DISABLE = 7;
	final static public int MENU_ITEM_SHOW_GPS_MM_POINTS = 8;
	final static public int MENU_ITEM_HIDE_GPS_MM_POINTS = 9;
	final static public int MENU_ITEM_RECORD_MM_POINTS = 10;
	final static public int MENU_ITEM_RECORD_GPS_POINTS = 11;

	final static public int ON_CANCEL_PREVIEW = 1;
	final static public int ON_SAVE_PREVIEW = 2;
	final static public int ON_BACK = 3;
	final static public int ON_OK = 4;
	final static public int ON_POINT_ON_MAP_CLICK = 5;
	final static public int ON_BACK_MARK_WAYPOINT = 6;
	final static public int ON_CLEAR_POINT = 7;

	/**
	 * Same literals that getLocationListAlongTrail writes as key names for the start and finish
	 * GeoPos values.
	 */
	final static public String RESERVED_START_POS = "ORVReservedStartPosition";
	final static public String RESERVED_FINISH_POS = "ORVReservedFinishPosition";

    public static String MAGELLAN_OFFROAD_KEY         = "MAGELLAN_OFFROAD_KEY";
    public static String CURRENT_TRIP_NAME_FOR_ACTIVE_TRACK = "Current Trail";

    /**
     * Prefixes matched by isPndHW and isPndHW_V2 against the Android ID; only PNDMask is tested
     * against Build.SERIAL, and only PNDMask is compared with the PRODUCT_ID string by isPndApp.
     */
    public static String PNDMask          = "0908";
    public static String PNDMask2         = "0929";
    public static String PNDMask3         = "0999";

    /**
     * Splits the value by taking fractional parts. For 3725 s, hours is 1.0347, its fraction times
     * 60 gives 2.083 minutes, and that fraction times 60 gives 5.0 s, formatted "01:02:05". Hours
     * and minutes are truncated by the int casts while seconds are rounded by %02.0f. Locale.US
     * keeps ASCII digits whatever the device locale.
     */
    static public String secondsToText(double seconds)
    {
    	double hours = seconds/3600;
        double minutes = (hours - (int) hours) * 60 ;
        double sec = (minutes - (int) minutes) * 60;

        return String.format(Locale.US, "%02d:%02d:%02.0f",
                             (int) hours, (int) minutes, sec);
    }

    /**
     * Uses integer division and remainder: 3725 gives 1 h, 2 min, 5 s, so "01:02:05", or "01:02"
     * when timeOnly. Under one minute only the seconds are shown, e.g. 45 gives "45". 600 gives
     * "00:10:00", because minutes is nonzero. Hours are not wrapped at 24.
     */
    public static String secondsToText(long seconds, boolean timeOnly)
    {
    	long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long sec = seconds % 60;
        
        if ((hours == 0)&&(minutes == 0))
        	return String.format(Locale.US, "%02d", sec);
        
        return (timeOnly) ? String.format(Locale.US, "%02d:%02d", hours, minutes)
        				: String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, sec);
    }          	
    
    /**
     * Decodes in two passes. The first sets inJustDecodeBounds, so BitmapFactory fills only
     * outWidth and outHeight without allocating pixels. The second decodes with the computed
     * inSampleSize. The result can still be larger than maxWidth or maxHeight, because the sample
     * size is taken from the smaller ratio. A missing or undecodable file gives null from
     * BitmapFactory.
     */
    static public Bitmap getResizedBitmapFromFile(final File imageFile,
    											  int maxWidth,
    											  int maxHeight)
    {
    	Bitmap bitmap = null;
    	
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

        // The float ratio is truncated to int here; for a 4000x3000 image with limits 1000x1000 it
        // is 3.
        options.inSampleSize = (int) calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

    	return bitmap;
    }
    
    private static float calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight)
    {
    			return calculateInSampleSize(options.outWidth,
    									     options.outHeight,
    									     reqWidth,
    									     reqHeight);
    }
    
    /**
     * Returns 1 when the image fits both limits. Otherwise each ratio is rounded to the nearest
     * integer: 4000x3000 against 1000x1000 gives width 4 and height 3, so the result is 3. A ratio
     * can round to 0: 1200x100 against 1000x1000 gives width round(1.2)=1 and height round(0.1)=0,
     * so the result is 0, which BitmapFactory treats as 1.
     */
    private static float calculateInSampleSize(int imageWidth,
							    			   int imageHeight,
							    			   int maxWidth,
							    			   int maxHeight)
    {
		     float result = 1;
		     // Calculate ratios of height and width to requested height and width
		     if ((imageHeight > maxHeight)||(imageWidth > maxWidth))
		     {
			     final int heightRatio = Math.round((float) imageHeight / (float) maxHeight);
			     final int widthRatio = Math.round((float) imageWidth / (float) maxWidth);
		 
			     // Choose the smallest ratio as inSampleSize value, this will guarantee
			     // a final image with both dimensions larger than or equal to the
			     // requested height and width.
			     result = heightRatio < widthRatio ? heightRatio : widthRatio;
		     }
		 
		     return result;
		 }
 
    /**
     * Turns path strings into File objects; if targetFileName exists, it is overwritten, because
     * FileOutputStream truncates it.
     */
    public static void copyFile(String sourceFileName, String targetFileName)
    																	throws IOException
	{
		File in = new File(sourceFileName);
		File out = new File(targetFileName);
		
		copyOrMoveFile(in, out, false);
	}  
    
    /**
     * Same copy as copyFile, but the source file is deleted once the copy has completed.
     */
    public static void moveFile(String sourceFileName, String targetFileName)
    													throws IOException
	{
		File in = new File(sourceFileName);
		File out = new File(targetFileName);
		
		copyOrMoveFile(in, out, true);
	}
    
    /**
     * Streams in 1 KB chunks until read returns -1; the > 0 test also stops on a zero-length read.
     * The nested try/finally closes the output before the input, and closes each stream even when
     * reading or writing throws. The source is deleted only for a move, and only after both
     * streams closed without an exception, so a failed copy leaves the source in place.
     */
    private static void copyOrMoveFile(File inFile,
    								   File outFile,
    								   boolean move)
    								   throws IOException
	{
		InputStream in = new FileInputStream(inFile);
		try
		{
			OutputStream out = new FileOutputStream(outFile);
			try
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
			
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		
		if (move)
		{
			inFile.delete();
		}
	}
    
    /**
     * Maps a difficulty id string to 0 (easy) through 3 (extreme) by comparing it with localized
     * string resources; any other value gives -1. id must be non-null, because equals is called on
     * it.
     */
    public static int getDifficultyIndexFromId(Context context, String id)
    {
    	int result = -1;
    	
    	if (id.equals(context.getString(R.string.ID_DIFFICULTY_ID_TEXT_EASY)))
    	{
    		result = 0;
    	}
    	else if (id.equals(context.getString(R.string.ID_DIFFICULTY_ID_TEXT_MODERATE)))
    	{
    		result = 1;
    	}
    	else if (id.equals(context.getString(R.string.ID_DIFFICULTY_ID_TEXT_DIFFICULT)))
    	{
    		result = 2;
    	}
    	else if (id.equals(context.getString(R.string.ID_DIFFICULTY_ID_TEXT_EXTREME)))
    	{
    		result = 3;
    	}
    	
    	return result;
    }    
    
    
    /**
     * Routes to the given locations with neither the deferred-install listener nor the
     * retry-on-failure listener.
     */
    static public void startRoute(List<Location> locations) {
        startRoute(locations, false, false);
    }

    /**
     * Builds a single fastest-car preference with U-turns on trails forbidden and asks the engine
     * for a RouteDirector. Without bSetTrackStartPassed the director is installed as active
     * guidance at once. With it, a LocalRouteDirectorListener holds the director, installs it when
     * calculation finishes, then marks the track start passed. Ownership passes to this method:
     * the director and every location are released in the finally block. When no engine is
     * available, nothing is created or released.
     */
    static public void startRoute(List<Location> locations, boolean bSetTrackStartPassed, boolean trackVNCalculationError) {
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            RouteUserPreferences rutePrefs = new RouteUserPreferences();
            final RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
            rutePrefs.mPreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
            rutePrefs.mForbidUturnsOnTrails = true;
            prefs.add(rutePrefs);
            LocalRouteDirectorListener listener = null;
            if (bSetTrackStartPassed) {
                listener = LocalRouteDirectorListener.get(true);
            }
            if (trackVNCalculationError) {
                // The listener registers itself with the manager in its constructor and keeps
                // itself in a static field, so no reference is kept here; it is registered before
                // the director is created.
                new LocalActiveGuidanceListener(engine.getActiveGuidanceManager());
            }
            // listener is null here unless bSetTrackStartPassed, and that null selects the
            // immediate-install branch below.
            RouteDirector storedRouteDirector = engine.createRouteDirector(locations, prefs, (short) 0, listener);
            try {
                if (listener == null) {
                    setRouteDirectorToActiveGuidanceManager(storedRouteDirector);
                } else {
                    // setRouteDirector retains the director, which keeps it alive past the release
                    // in the finally block until onRouteCalcFinished releases it.
                    listener.setRouteDirector(storedRouteDirector);
                }
            } finally {
                storedRouteDirector.release();
                if (locations != null) {
                    for (Location loc : locations) {
                        loc.release();
                    }
                }
            }
        }
    }

    /**
     * Uses the current engine's guidance manager; with no engine, getEngine() returns null and
     * this throws NullPointerException instead of returning false.
     */
    static private boolean setRouteDirectorToActiveGuidanceManager(RouteDirector newRouteDirector) {
        return setRouteDirectorToActiveGuidanceManager(EngineManager.getEngineManager().getEngine().getActiveGuidanceManager(), newRouteDirector);
    }

    /**
     * Clears the active director first, then reads it back. Only if the manager then reports none
     * active is newRouteDirector installed and true returned. If a director is still reported,
     * that reference is released and false is returned. A null manager also gives false.
     */
    static public boolean setRouteDirectorToActiveGuidanceManager(ActiveGuidanceManager activeGuidanceManager, RouteDirector newRouteDirector) {
        boolean retValue = false;
        if (activeGuidanceManager != null) {
            activeGuidanceManager.setActive(null);
            RouteDirector guidance = activeGuidanceManager.getActive();
            if (guidance == null) {
                try {
                    activeGuidanceManager.setActive(newRouteDirector);
                    retValue = true;
                } finally {
                    if (guidance != null) {
                        guidance.release();
                    }
                }
            } else if (guidance != null) {
                guidance.release();
            }
        }
        return retValue;
    }

    static public void startRouteAlongTrail(TrackInfo trail, boolean toEnd,
                                            int lastTrailPointIdx, double waypointLatitude,
                                            double waypointLongitude, double waypointProjectionLatitude,
                                            double waypointProjectionLongitude, Context context, String name) {

        startRouteAlongTrail(trail, toEnd, lastTrailPointIdx, waypointLatitude, waypointLongitude, waypointProjectionLatitude, waypointProjectionLongitude, name, isVNRouteActivate(context), false);
    }

    static public List<Location> getLocationListAlongTrail(LocationResolver locationResolver,
                                            TrackInfo trail, boolean toEnd,
                                            int lastTrailPointIdx, double waypointLatitude,
                                            double waypointLongitude, double waypointProjectionLatitude,
                                            double waypointProjectionLongitude, String name,
                                            boolean isVNRoute, boolean setTrackStartPassedWhenCalculated) {

        // Without a resolver the method returns null, not an empty list.
        if (locationResolver == null)
                return null;

        // Created here and released after the off-road location has been built from it.
        MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
        // Calculate track points count
        int iPointsCount = lastTrailPointIdx >= 0 ? (lastTrailPointIdx + 1) : trail.GetPointsCount();
        // Calculate track points sequence
        boolean reserveTrack = (trail.IsReversed() && toEnd) || (!trail.IsReversed() && !toEnd);
        // Points are stored interleaved, latitude then longitude, so point i sits at [2i] and
        // [2i+1].
        double [] pointsArray = trail.GetPoints();
        int startPoint = 0;
        int endPoint = iPointsCount;
        int increment = 1;
        // reserveTrack is true when IsReversed() equals toEnd. Then the loop walks backwards: with
        // 3 points it visits 2, 1, 0, producing "lat2,lon2;lat1,lon1;lat0,lon0". endPoint is one
        // step past the last visited index in either direction, because the loop stops on !=.
        if (reserveTrack)
        {
            startPoint = iPointsCount - 1;
            endPoint = -1;
            increment = -1;
        }
        // Forming track points string
        StringBuilder trackPoints = new StringBuilder();
        
        for (int i = startPoint; i != endPoint; i += increment)
        {
            // Points are separated by ';' and coordinates by ','; no separator precedes the first
            // point.
            if (i != startPoint)
            {
                trackPoints.append(";");
            }
            trackPoints.append(pointsArray[i * 2]);
            trackPoints.append(',');
            trackPoints.append(pointsArray[i * 2 + 1]);        
        }
        
        double routeStartLatitude = trail.GetPointLat(lastTrailPointIdx>=0?lastTrailPointIdx:0);
        double routeStartLongitude = trail.GetPointLon(lastTrailPointIdx>=0?lastTrailPointIdx:0);
        double routeFinishLatitude = 0;
        double routeFinishLongitude = 0;

        // Forward, the finish is the last included point: lastTrailPointIdx, or the trail's last
        // point. Reversed, it is the first stored point at [0] and [1], where the backwards walk
        // ends.
        if (!reserveTrack)
        {
            routeFinishLatitude = trail.GetPointLat(lastTrailPointIdx >= 0 ? lastTrailPointIdx : iPointsCount - 1);
            routeFinishLongitude = trail.GetPointLon(lastTrailPointIdx >= 0 ? lastTrailPointIdx : iPointsCount - 1);
        }
        else
        {
            routeFinishLatitude = pointsArray[0];
            routeFinishLongitude = pointsArray[1];
        }
                
        // A projection with both coordinates within 0.00001 degrees of zero counts as absent.
        // Otherwise the waypoint's projection is appended as the final track point and becomes the
        // finish.
        if ((Math.abs(waypointProjectionLatitude) > 0.00001) || (Math.abs(waypointProjectionLongitude) > 0.00001))
        {
            trackPoints.append(";");
            trackPoints.append(waypointProjectionLatitude);
            trackPoints.append(',');
            trackPoints.append(waypointProjectionLongitude);
            
            routeFinishLatitude = waypointProjectionLatitude;
            routeFinishLongitude = waypointProjectionLongitude;
        }
        
        //Fill KeyValue pairs
        kvps.addValueForKey(name, KeyValue.KEY_DEST_NAME);
        kvps.addValueForKey(trackPoints.toString(), KeyValue.KEY_TRACK_POINTS);
        Log.e("ZZZXXX", "Old TrackPoints: " + trackPoints.toString());
        // Forward, the start is the trail's first stored point. Reversed, it is the last stored
        // point of the whole trail, indexed by GetPointsCount rather than by the iPointsCount
        // included points.
        if (!reserveTrack)
        {
            routeStartLatitude = trail.GetPointLat(0);
            routeStartLongitude = trail.GetPointLon(0);
        }
        else
        {
            routeStartLatitude = pointsArray[(trail.GetPointsCount() - 1) * 2];
            routeStartLongitude = pointsArray[(trail.GetPointsCount() - 1) * 2 + 1];
        }
        
        TrackStartFinish.Writer sf = TrackStartFinish.create().addStart(routeStartLatitude, routeStartLongitude).addFinish(routeFinishLatitude, routeFinishLongitude);
        Log.e("ZZZXXX", "Old StartFinish: " + sf.get());
        kvps.addValueForKey(sf.get(), KeyValue.KEY_START_FINISH);
        // The trail ID and direction are stored as strings; getCurrentDestinationTrackId and
        // getCurrentDestinationTrackReversed parse them back from the active guidance.
        kvps.addValueForKey(String.valueOf(trail.GetID()), KeyValue.KEY_TRAIL_ID);
        kvps.addValueForKey(Boolean.toString(reserveTrack), KeyValue.KEY_TRACK_REVERSED);
        // These literals match RESERVED_START_POS and RESERVED_FINISH_POS.
        kvps.addValueForKey(new GeoPos(routeStartLatitude, routeStartLongitude).writeToString(), "ORVReservedStartPosition");
        kvps.addValueForKey(new GeoPos(routeFinishLatitude, routeFinishLongitude).writeToString(), "ORVReservedFinishPosition");
        
        GeographicCoord geoCoord = new GeographicCoord();
        geoCoord.setLatitude(waypointLatitude);
        geoCoord.setLongitude(waypointLongitude);
        
        Location location = locationResolver.createOffroadLocation(geoCoord, kvps);
        List<Location> trips = new LinkedList<Location>();

        // For VN routes, a road-network location at the trail head (the first point, or point
        // iPointsCount-1 when reversed) is put ahead of the off-road one. With 5 points reversed,
        // th_index is 8, so pointsArray[8] and [9] are read.
        if (isVNRoute) {
            final int th_index = (reserveTrack ? iPointsCount - 1 : 0) * 2; // Reversed? last point : first point;
            final GeographicCoord trailHeadCoord = new GeographicCoord(pointsArray[th_index], pointsArray[th_index + 1]);
            final Location locTrailHead = locationResolver.createNetworkLocation(trailHeadCoord, trail.GetName());
            trips.add(locTrailHead);
        }

        trips.add(location);
        kvps.release();
        
        // The caller owns the returned locations; passing them to startRoute releases them.
        return trips;
    }
 
    /**
     * Builds the same off-road destination as getLocationListAlongTrail, but through TrackPoints
     * and KeyValue.Writer and without a trail-head location. Its flag has the opposite sense:
     * reserveTrack is true when IsReversed() differs from reversed.
     */
    static public List<Location> getLocationListAlongTrailEx(LocationResolver locationResolver,
            TrackInfo trail, boolean reversed, 
            int lastTrailPointIdx, double waypointLatitude,
            double waypointLongitude, double waypointProjectionLatitude, 
            double waypointProjectionLongitude, String name)
	{
		if (locationResolver == null)
			return null;
		
		KeyValue.Writer kv = KeyValue.Writer.createAutoReleasable();
		// Calculate track points count
		int iPointsCount = lastTrailPointIdx >= 0 ? (lastTrailPointIdx + 1) : trail.GetPointsCount();
		// Calculate track points sequence
		boolean reserveTrack = (trail.IsReversed() && !reversed) || (!trail.IsReversed() && reversed);
		
		double [] pointsArray = trail.GetPoints();
		// routeStart is read before any projection is appended and routeFinish after, so a
		// projection changes only the finish.
		final TrackPoints trackPoints = TrackPoints.create().add(pointsArray, iPointsCount, reserveTrack);
		
		final GeoPos routeStart = trackPoints.getFirst();
		GeoPos routeFinish;
		// Same 0.00001-degree threshold for an absent projection as in getLocationListAlongTrail.
		if ((Math.abs(waypointProjectionLatitude) > 0.00001) || (Math.abs(waypointProjectionLongitude) > 0.00001))
		{
			trackPoints.add(waypointProjectionLatitude, waypointProjectionLongitude);
		}
		routeFinish = trackPoints.getLast();
		
		//Fill KeyValue pairs
		kv.add(KeyValue.KEY_DEST_NAME, name);
		kv.add(trackPoints);
		Log.e("ZZZXXX", "New TrackPoints: " + trackPoints.writeToString());
		kv.add(TrackStartFinish.create().addStart(routeStart).addFinish(routeFinish));
		kv.add(KeyValue.KEY_TRAIL_ID, trail.GetID());
		kv.add(KeyValue.KEY_TRACK_REVERSED, reserveTrack);
		kv.add(KeyValue.KEY_START_POS, routeStart);
		kv.add(KeyValue.KEY_FINISH_POS, routeFinish);
		
		GeographicCoord geoCoord = new GeographicCoord();
		geoCoord.setLatitude(waypointLatitude);
		geoCoord.setLongitude(waypointLongitude);
		
		Location location = locationResolver.createOffroadLocation(geoCoord, kv.getPairs());
		List<Location> trips = new LinkedList<Location>();
		
		trips.add(location);
		
		return trips;
	}  
    
    /**
     * Builds the same destination data as getLocationListAlongTrailEx, with reserveTrack true when
     * IsReversed() equals toEnd. For VN routes it puts a trail-head location first, then calls
     * startRoute with isVNRoute as the retry-on-failure flag. Afterwards it starts safety alerts
     * over the included point range.
     */
    static public void startRouteAlongTrail(TrackInfo trail, boolean toEnd, 
			int lastTrailPointIdx, double waypointLatitude,
			double waypointLongitude, double waypointProjectionLatitude, 
			double waypointProjectionLongitude, String name,
			boolean isVNRoute, boolean setTrackStartPassedWhenCalculated)
    {
		Engine engine = EngineManager.getEngineManager().getEngine();
		if (engine != null)
		{
			KeyValue.Writer kv = KeyValue.Writer.createAutoReleasable();
			// Calculate track points count
			int iPointsCount = lastTrailPointIdx >= 0 ? (lastTrailPointIdx + 1) : trail.GetPointsCount();
			// Calculate track points sequence
			boolean reserveTrack = (trail.IsReversed() && toEnd) || (!trail.IsReversed() && !toEnd);
			
			double [] pointsArray = trail.GetPoints();
			final TrackPoints trackPoints = TrackPoints.create().add(pointsArray, iPointsCount, reserveTrack);
			
			final GeoPos routeStart = trackPoints.getFirst();
			GeoPos routeFinish;
			if ((Math.abs(waypointProjectionLatitude) > 0.00001) || (Math.abs(waypointProjectionLongitude) > 0.00001))
			{
				trackPoints.add(waypointProjectionLatitude, waypointProjectionLongitude);
			}
			routeFinish = trackPoints.getLast();
			
			//Fill KeyValue pairs
			kv.add(KeyValue.KEY_DEST_NAME, name);
			kv.add(trackPoints);
			Log.e("ZZZXXX", "New TrackPoints: " + trackPoints.writeToString());
			kv.add(TrackStartFinish.create().addStart(routeStart).addFinish(routeFinish));
			kv.add(KeyValue.KEY_TRAIL_ID, trail.GetID());
			kv.add(KeyValue.KEY_TRACK_REVERSED, reserveTrack);
			kv.add(KeyValue.KEY_START_POS, routeStart);
			kv.add(KeyValue.KEY_FINISH_POS, routeFinish);
			
			GeographicCoord geoCoord = new GeographicCoord();
			geoCoord.setLatitude(waypointLatitude);
			geoCoord.setLongitude(waypointLongitude);
			
			LocationResolver resolver = engine.getLocationResolver();
			Location location = resolver.createOffroadLocation(geoCoord, kv.getPairs());
			// Trips are ordered trail head first, then the off-road destination. So when
			// LocalActiveGuidanceListener drops the first destination after a failure, the
			// off-road destination remains.
			List<Location> trips = new LinkedList<Location>();
			// Add trail-head location for VN routes
			if (isVNRoute)
			{
				final int th_index = (reserveTrack ? iPointsCount - 1 : 0) * 2; // Reversed? last point : first point;
				final GeographicCoord trailHeadCoord = new GeographicCoord(pointsArray[th_index], pointsArray[th_index + 1]);
				final Location locTrailHead = resolver.createNetworkLocation(trailHeadCoord, trail.GetName());
				
				trips.add(locTrailHead);
			}
			
			trips.add(location);

			// startRoute releases every location in trips, so none of them is used after this
			// call.
			OdUtils.startRoute(trips, setTrackStartPassedWhenCalculated, isVNRoute);

			// Start route alerts
			final int startID;
			// The alert range follows travel direction. With lastTrailPointIdx 4, iPointsCount is
			// 5, giving 0 to 4 forward or 4 to 0 reversed.
			if( reserveTrack )
				startID = iPointsCount-1;
			else
				startID = 0;
			
			final int endID;
			if( reserveTrack )
				endID = 0;
			else
				endID = iPointsCount-1;
			
			// Alerts are started as soon as startRoute returns, whether or not calculation later
			// succeeds.
			final SafetyAlertsManager alertMgr = engine.getSafetyAlertsManager();
			alertMgr.startTrackAlerts(trail.GetID(), startID, endID );
		}
    }        

    /**
     * Routes by road to the trail's first point only, and only when the trail has at least two
     * points.
     */
    static public void startSingleLocationRouteToTrail(TrackInfo trail) {
        if (trail.GetPointsCount() > 1) {
            final GeographicCoord startCoord = new GeographicCoord(trail.GetPointLat(0), trail.GetPointLon(0));
            final Engine engine = EngineManager.getEngineManager().getEngine();
            final LocationResolver resolver = engine.getLocationResolver();
            final Location location = resolver.createNetworkLocation(startCoord, trail.GetName());
            final List<Location> locas = new ArrayList<>();
            locas.add(location);
            OdUtils.startRoute(locas);
        }
    }

    /**
     * In VN mode, a single off-road location named name at the coordinate is routed with the
     * retry-on-failure listener. Otherwise an off-road location at 0,0 is routed. Its track points
     * hold the target plus a second point 0.00001 degrees further in both latitude and longitude,
     * with a trailing ';'. showBegin adds a start-only TrackStartFinish at the target.
     */
    static public void startP2PRoute(double latitude, double longitude, Context context, String name, boolean showBegin) {
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            LocationResolver resolver = engine.getLocationResolver();
            List<Location> trips = new LinkedList<Location>();
            if (isVNRouteActivate(context)) {
                GeographicCoord wpt = new GeographicCoord(latitude, longitude);
                Location locwpt = resolver.createOffroadLocation(wpt, name);
                trips.add(locwpt);
                OdUtils.startRoute(trips, false, true);
            } else {
                MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
                GeographicCoord geoCoord = new GeographicCoord();
                
                geoCoord.setLatitude(0);
                geoCoord.setLongitude(0);

                // For 10.0,20.0 this gives roughly "10.0,20.0;10.00001,20.00001;"; the exact
                // digits depend on double addition.
                kvps.addValueForKey(latitude + "," + longitude + ";" + (latitude + 0.00001) + "," + (longitude + 0.00001) + ";", KeyValue.KEY_TRACK_POINTS);
               	kvps.addValueForKey(name, KeyValue.KEY_DEST_NAME);

                if (showBegin) {
                    TrackStartFinish.Writer sf = TrackStartFinish.create().addStart(latitude, longitude);
                    kvps.addValueForKey(sf.get(), KeyValue.KEY_START_FINISH);
                }

                Location location = resolver.createOffroadLocation(geoCoord, kvps);
                trips.add(location);
                kvps.release();
                OdUtils.startRoute(trips);
            }

        }

    }

    /**
     * Delegates to isPND: VN routing is chosen only for the PND app running on PND hardware.
     */
    public static boolean isVNRouteActivate(Context context) {
        return isPND(context);
    }
    
    /**
     * Returns the active trip ID when the waypoint goes to the active route and that ID is
     * positive. Otherwise, including an active ID of 0 or below, it returns the waypoint trip from
     * WPTrailTripManager.
     */
    public static int getWaypointTripID(boolean isWaypointAddedToActiveRoute)
    {
    	int retValue = -1;
    	
    	if(!isWaypointAddedToActiveRoute)
		{
    		// use the WP-specific trip
			WPTrailTripManager mgr = new WPTrailTripManager();
			retValue = mgr.getWPTripID(false);
		}
		else
		{
			// waypoint is added to the active trip
			retValue = TripDataProvider.GetActiveTripId();

			if( retValue <= 0 )
			{
				// no active trip is set: fall back to the WP-specific trip
				WPTrailTripManager mgr = new WPTrailTripManager();
				retValue = mgr.getWPTripID(false);
			}
		}
    	
    	return retValue;
    }
    

    /**
     * True only when the active track length exceeds 0.001 in whatever unit GetActiveTrackLength
     * returns; any exception gives false.
     */
    public static boolean isActiveTrackValid(double offsetCurLat, double offsetCurLon) {
        boolean retValue = false;
        try
        {
            retValue = ((TrackDataProvider.GetActiveTrackLength(offsetCurLat, offsetCurLon) > 0.001) ? true : false);
        }
        catch(Exception e){}

        return retValue;
    }

    /**
     * Releases the reference returned by getActive after testing it. Any exception, including a
     * missing engine, gives false.
     */
    public static boolean doWeHaveRoute() {
        boolean retValue = false;
        try
        {
            RouteDirector active = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getActive();
            retValue = active != null;
            if (active != null) {
                active.release();
            }
        }
        catch(Exception e){}

        return retValue;
    }

    /**
     * True as soon as any guidance destination lacks KEY_TRACK_POINTS. No manager, no
     * destinations, an EngineException or a NullPointerException gives false. Each fetched
     * location and the GuidanceInfo are released in finally blocks.
     */
    public static boolean isVNRoute() {
        boolean retValue = false;
        try
        {
	        ActiveGuidanceManager gman = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
	        if (gman != null)
	        {
	            ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
	            try {
	                gman.getGuidanceInfo(guidanceInfo);
	                final long count = guidanceInfo.getDestinationCount();
	                if (count > 0)
	                {
	                    for (int n = 0; n < count; ++n)
	                    {
	                        Location loc = null;
	                        try
	                        {
	                            loc = guidanceInfo.getDestination(n);
	                            if (loc != null)
	                            {
	                                retValue = !loc.doesKeyExist(KeyValue.KEY_TRACK_POINTS);
	                                if (retValue)
	                                    break;
	                            }
	                        }
	                        finally
	                        {
	                            if (loc != null)
	                            {
	                                loc.release();
	                            }
	                        }
	                    }
	                }
	            }
	            finally
	            {
	                if (guidanceInfo != null)
	                {
	                    guidanceInfo.release();
	                }
	            }
	        }
        }
        catch(EngineException e){} 
        catch(NullPointerException e){} 
        return retValue;
    }
    
    
    /**
     * Scans guidance destinations in order for the first one that has key. With checkOnlyFirst,
     * the scan stops after the first non-null destination, matched or not. Returns null when
     * nothing matches or on an EngineException or NullPointerException. A non-null result carries
     * one reference that the caller must release.
     */
    private static Location findCurrentLocationByKey(String key, boolean checkOnlyFirst)
    {
    	Location retLoca = null;
    	try
        {
	        ActiveGuidanceManager gman = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
	        if (gman != null)
	        {
	            ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
	            try {
	                gman.getGuidanceInfo(guidanceInfo);
	                final long count = guidanceInfo.getDestinationCount();
	                if (count > 0)
	                {
	                    for (int n = 0; n < count; ++n)
	                    {
	                        Location loc = null;
	                        try
	                        {
	                            loc = guidanceInfo.getDestination(n);
	                            if (loc != null)
	                            {
	                            	if (loc.doesKeyExist(key)) {
	                                	retLoca = loc;
	                                	// retain runs before the finally block's release, so the
	                                	// found location survives with exactly the caller's
	                                	// reference.
	                                	retLoca.retain();
	                                    break;
	                                }
	                            	if(checkOnlyFirst) {
	                            		break;
	                            	}
	                            }
	                        }
	                        finally
	                        {
	                            if (loc != null)
	                            {
	                                loc.release();
	                            }
	                        }
	                    }
	                }
	            }
	            finally
	            {
	                if (guidanceInfo != null)
	                {
	                    guidanceInfo.release();
	                }
	            }
	        }
        }
        catch(EngineException e){} 
        catch(NullPointerException e){} 
        return retLoca;
    }
    
    /**
     * Returns the value at index 0 under key from the first matching destination, or null; the
     * reference from findCurrentLocationByKey is released here.
     */
    public static String getValueFromCurrentLocationByKey(String key)
    {
    	String retId = null;
    	Location loca = null;
        try
        {
			 loca = findCurrentLocationByKey(key, false);
			 if( loca != null )
				 retId = loca.valueForKeyAtIndex(key, 0);
        }
        finally
        {
        	if( loca != null )
        	{
        		loca.release();
        	}
        	
        }
        return retId;
    }

    /**
     * Gives -1 when no destination carries a trail ID, the value is empty, or the stored text is
     * not an integer.
     */
    public static int getCurrentDestinationTrackId() {
        final String retId = getValueFromCurrentLocationByKey(KeyValue.KEY_TRAIL_ID);
        int id = -1;
        if (retId != null && retId.length() > 0) {
            try {
                id = Integer.valueOf(retId);
            } catch (NumberFormatException e) {

            }
        }
        return id;
    }
    
    /**
     * parseBoolean gives false for null, so a missing destination reads as not reversed; only
     * "true", in any letter case, gives true.
     */
    public static boolean getCurrentDestinationTrackReversed() {
        final String retId = getValueFromCurrentLocationByKey(KeyValue.KEY_TRACK_REVERSED);
        return Boolean.parseBoolean(retId);
    }

    /**
     * Returns the text of the last instruction, at index count-1, or "" for a null info or an
     * empty list; the instruction is released after its string is read.
     */
    public static String getLastInstructionString(ActiveGuidanceManager.GuidanceInfo guidanceinfo) {
        String result = "";
        if (guidanceinfo != null) {
            final long inscount = guidanceinfo.getInstructionCount();
            if (inscount > 0) {
                GuidanceInstruction instruction = guidanceinfo.getInstruction(inscount - 1);
                if (instruction != null) {
                    result = instruction.getInstructionString();
                    instruction.release();
                }
            }
        }
        return result;
    }
    
    /**
     * Takes the PND device id on a PND setup, otherwise the Android ID.
     */
    public static String getDeviceId(final Context ctx)
    {
		return (isPND(ctx) ? getPNDDeviceId(ctx) :  Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
	
    /**
     * Uses Build.SERIAL when it starts with PNDMask, otherwise the Android ID, which
     * Settings.Secure can return as null.
     */
    public static String getPNDDeviceId(final Context ctx)
	{
		final boolean isPndHW = ( Build.SERIAL != null && Build.SERIAL.startsWith(PNDMask) );
    	String pndDeviceID;
		if( !isPndHW )
    	{
    		final String mUUID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    		pndDeviceID =  mUUID;
    	}
		else
		{
			pndDeviceID = Build.SERIAL;
		}
		return pndDeviceID;
	}    

	/**
	 * Exact match of the PRODUCT_ID resource against PNDMask, unlike the prefix checks on the
	 * serial and Android ID.
	 */
	public static boolean isPndApp(final Context ctx)
	{
		return ctx.getString(R.string.PRODUCT_ID).compareTo(PNDMask) == 0;
	}    

    // here we check -- does this device has PND HW?
    // regardless of what this app was compiled for
    public static boolean isPndHW(final Context ctx)
	{
		boolean isPndHW = ( Build.SERIAL != null && Build.SERIAL.startsWith(PNDMask) );
		if( !isPndHW )
		{
			// fall back to the android id: on a PND it starts with one of the PND masks
			final String mUUID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			isPndHW = ( (mUUID != null) && ( (mUUID.startsWith(PNDMask)) || (mUUID.startsWith(PNDMask2)) || (mUUID.startsWith(PNDMask3)))  );
		}
		return isPndHW;
	} 
	
	/**
	 * Unlike isPndHW, a serial match leaves the result false. True comes only from the Android-ID
	 * prefix test, run when the serial does not match.
	 */
	public static boolean isPndHW_V2(final Context ctx)
	{
		boolean isPndHW = ( Build.SERIAL != null && Build.SERIAL.startsWith(PNDMask) );
		boolean isPndHW_V2 = false;
		if( !isPndHW )
		{
			// fall back to the android id: on a PND it starts with one of the PND masks
			final String mUUID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			isPndHW_V2 = ( (mUUID != null) && ( (mUUID.startsWith(PNDMask)) || (mUUID.startsWith(PNDMask2)) || (mUUID.startsWith(PNDMask3))));
			
		}
		return isPndHW_V2;
	}
	  
	/**
	 * Returns the external storage root when isPndHW_V2 holds, otherwise the app's private data
	 * directory.
	 */
	public static String getRasterCashStoragePath(final Context ctx)
	{
		final boolean isPND_v2 = isPndHW_V2(ctx);
		
		return(isPND_v2?Environment.getExternalStorageDirectory().getAbsolutePath() : ctx.getApplicationInfo().dataDir);
	}

	/**
	 * True only when both isPndApp and isPndHW hold; the hardware check is skipped when the app
	 * check fails. Any exception, such as a missing string resource, gives false.
	 */
	public static boolean isPND(final Context ctx)
    {
    	boolean retValue = false;
		try
		{
			final boolean isPNDApp = isPndApp(ctx);
			if( !isPNDApp )
			{
				return retValue;
			}
			
			final boolean isPNDHW = isPndHW(ctx);
			retValue = isPNDApp && isPNDHW;
		}
		catch(Exception e){}
		
		return retValue;
    }

    /**
     * Removes four map-related preference keys named by string resources. A null context returns
     * false and leaves preferences untouched.
     */
    public static boolean clearSharedPreferences(Context context, SharedPreferences preferences) {
        ArrayList<String> list = new ArrayList<String>();
        boolean bRes = false;
        if (context != null) {
            list.add(context.getString(R.string.PREF_KEY_MAP_NAVIGATION));
            list.add(context.getString(R.string.PREF_KEY_IS_SATELLITE_MAP));
            list.add(context.getString(R.string.ID_MAP_SAVE_SATELLITE));
            list.add(context.getString(R.string.PREF_KEY_MAP_LAYER));
            bRes = clearSharedPreferences(preferences, list);
        }
        return bRes;
    }

    /**
     * All removals go into one editor and are applied by a single synchronous commit, whose
     * success is returned; null preferences give false.
     */
    private static boolean clearSharedPreferences(SharedPreferences preferences, ArrayList<String> keys) {
        boolean bRes = false;
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            for (final String key : keys) {
                e.remove(key);
            }
            bRes = e.commit();
        }
        return bRes;
    }
    /**
     * Retries a failed route without its first destination. The static smInstance holds the most
     * recent instance until destroy clears it. destroy unregisters from the manager, destroys the
     * native adapter and clears the static field. Each step checks for null, so a second call does
     * nothing.
     */
    private static final class LocalActiveGuidanceListener implements IActiveGuidanceListener {
        private static LocalActiveGuidanceListener smInstance = null;
        private NativeAdapter mAdapter = null;
        private ActiveGuidanceManager mManager = null;

        public LocalActiveGuidanceListener(ActiveGuidanceManager manager) {
            mManager = manager;
            smInstance = this;
            // The adapter is created before registering, so getNativeAdapter already has a value
            // when the manager first sees this listener.
            mAdapter = new IActiveGuidanceListener.NativeAdapter(this);
            mManager.addListener(this);
        }
        private void destroy() {
            if (mManager != null) {
                mManager.removeListener(this);
                mManager = null;
            }
            if (mAdapter != null) {
                mAdapter.destroy();
                mAdapter = null;
            }
            if (smInstance != null) {
                smInstance = null;
            }
        }

        @Override
        public void onActiveRouteChange() {
            // Reaching STATE_NORMAL ends this listener: it removes itself and releases its
            // adapter.
            if (mManager != null && mManager.getState() == ActiveGuidanceManager.State.STATE_NORMAL) {
                destroy();
            }
        }

        // on failure, restart routing without the first destination
        @Override
        public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) {
            // With CALC_ERROR_NOT_SET or a cleared manager, it only tears down. Otherwise the
            // active destinations are restarted without the first one, e.g. [A, B, C] becomes [B,
            // C]; a single destination is not restarted. If getActive returns null, nothing is
            // released and the listener stays registered.
            if (mManager == null || calcError == Routing.CalcError.CALC_ERROR_NOT_SET) {
                destroy();
            } else {
                RouteDirector director = mManager.getActive();
                if (director != null) {
                    final List<Location> vector = director.getDestinations(true);

                    try {
                        if (vector.size() > 1) {
                            // startRoute releases the locations in the sublist. Clearing the sublist
                            // then keeps the finally loop from releasing them a second time. That
                            // loop releases only the locations startRoute did not take.
                            OdUtils.startRoute(vector.subList(1, vector.size()));
                            vector.subList(1, vector.size()).clear();
                        }
                    } finally {
                        for (final Location l : vector) {
                            l.release();
                        }
                        director.release();
                        destroy();
                    }

                }
            }
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }
    }

    /**
     * One-shot listener that defers installing a RouteDirector until its calculation finishes.
     * mInstanse holds the live instance. get returns it unchanged if present, so the
     * bSetTrackStartPassed given at first creation applies until onRouteCalcFinished clears the
     * field.
     */
    private static class LocalRouteDirectorListener implements IRouteDirectorListener {
        private static LocalRouteDirectorListener mInstanse = null;
        private NativeAdapter mAdapter;
        private RouteDirector mStoredRouteDirector = null;
        private final boolean mbSetTrackStartPassed;

        public static LocalRouteDirectorListener get(boolean bSetTrackStartPassed) {
            if (mInstanse == null) {
                mInstanse = new LocalRouteDirectorListener(bSetTrackStartPassed);
            }
            return mInstanse;
        }

        private LocalRouteDirectorListener(boolean bSetTrackStartPassed) {
            mbSetTrackStartPassed = bSetTrackStartPassed;
            mAdapter = new NativeAdapter(this);
            mInstanse = this;
        }

        /**
         * Retains the director so it outlives the release in startRoute's finally block; the
         * matching release is in onRouteCalcFinished.
         */
        public void setRouteDirector(RouteDirector routeDirector) {
            mStoredRouteDirector = routeDirector;
            if (mStoredRouteDirector != null) {
                mStoredRouteDirector.retain();
            }
        }

        @Override
        public void onRouteCalcStart(Routing.CalcType calcType, short presetIdx) {

        }

        @Override
        public void onRouteCalcProgress(Routing.CalcType calcType, short presetIdx, short progress) {

        }

        @Override
        public void onPathReady(Routing.CalcType calcType, short presetIdx) {

        }

        @Override
        public void onFirstGuidanceReady(Routing.CalcType calcType, short presetIdx) {

        }

        /**
         * Installs the stored director, then, if requested, marks the track start passed on the
         * location provider. A NullPointerException, e.g. from a missing engine, skips the rest of
         * the try. The finally block drops the director reference, destroys the adapter and clears
         * mInstanse, so the next get creates a fresh listener.
         */
        @Override
        public void onRouteCalcFinished(Routing.CalcType calcType, short presetIdx) {
            try {
                if (mStoredRouteDirector != null) {
                    OdUtils.setRouteDirectorToActiveGuidanceManager(mStoredRouteDirector);
                }
                if (mbSetTrackStartPassed) {
                    EngineManager.getEngineManager().getEngine().getLocationProvider().SetTrackStartPassed();
                }
            } catch(NullPointerException e) {

            } finally {
                if (mStoredRouteDirector != null) {
                    mStoredRouteDirector.release();
                    mStoredRouteDirector = null;
                }
                mAdapter.destroy();
                mAdapter = null;
                mInstanse = null;
            }
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }

    }

    /**
     * Prefers the location listener's most recent position and falls back to the engine's location
     * provider. Each lookup swallows its exceptions, so null means neither source gave a position.
     */
    public static GeographicCoord getRawGPSPosition(){
        GeographicCoord retValue = null;
        try {
            retValue = EngineManager.getEngineManager().getLocationListener().getMostRecentPosition();
        } catch (Exception e){}
        if( retValue == null ) {
            try {
                retValue = EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos().mGeographicCoord;
            } catch (Exception e){}
        }
        return retValue;

    }

    final public static double METERS_IN_SQUARE_MILES = 2.5899752356E06;
    /**
     * Request codes for activities started for a result; every value in this block is distinct, so
     * a result can be matched to its request.
     */
    final static public int REQUEST_CODE_MAIN_ACTIVITY = 1000;
    final static public int REQUEST_CODE_TRACK_INFO = 3000;
    final static public int REQUEST_CODE_WAYPOINT_INFO = 2000;
    final static public int REQUEST_CODE_COORDINATES = 2100;
    final static public int REQUEST_CODE_ICONS = 4000;
    final static public int REQUEST_CODE_TRACK_TO_TRAIL = 5000;
    final static public int REQUEST_CODE_JOURNAL_TRIP_CONTENT = 6000;
    final static public int REQUEST_CODE_JOURNAL_ROUTE_CONTENT = 6500;
    final static public int REQUEST_CODE_POINT_ON_MAP = 7000;
    final static public int REQUEST_CODE_JOURNAL_WP_CONTENT = 8000;
    final static public int REQUEST_CODE_JOURNAL_TRAIL_CONTENT = 9000;
    final static public int REQUEST_CODE_ADD_ENTRIES_TO_TRIP = 10000;
    final static public int REQUEST_CODE_RENAME_TRIP = 10500;
    final static public int REQUEST_CODE_ADD_NEW_JOURNAL_ENTRY = 11000;
    final static public int REQUEST_IMAGES_LIST = 12000;
    final static public int REQUEST_IMAGES_LIST_FOR_WAYPOINT = 13000;
    final static public int REQUEST_CODE_ENTER_CURRENT_PASSWORD = 14000;
    final static public int REQUEST_CODE_CHANGE_PASSWORD = 15000;
    final static public int REQUEST_CODE_CONFIRM_PASSWORD = 16000;
    final static public int REQUEST_CODE_NEW_PASSWORD = 17000;
    final static public int REQUEST_CODE_PROFILE_EDIT_NAME = 18000;
    final static public int REQUEST_CODE_PROFILE_EDIT_LOGIN = 19000;
    final static public int REQUEST_CODE_VEHICLE_PROFILE_EDIT = 20000;
    final static public int REQUEST_CODE_VEHICLE_PROFILE_ADD = 21000;
    final static public int REQUEST_CODE_WSEARCH_TRAIL = 22000;
    final static public int REQUEST_CODE_WSEARCH_WAYPOINT = 23000;
    final static public int REQUEST_CODE_FORGOT_PASSWORD = 24000;
    final static public int REQUEST_CODE_PROFILE_CONNECTION = 25000;
    final static public int REQUEST_CODE_ADV_PROFILE_CONNECTION = 26000;
    final static public int REQUEST_CODE_SWOW_WEB_FRAGMENT = 27000;
    final static public int REQUEST_CODE_NETWORK_PASSWORD = 28000;
    final static public int REQUEST_CODE_NETWORK_CONNECT = 29000;
    final static public int REQUEST_CODE_EULA_ACCEPTANCE = 30000;
    final static public int REQUEST_CODE_MAP_UPDATE = 31000;
    final static public int REQUEST_CODE_LOGIN_REMINDER = 32000;
    final static public int REQUEST_CODE_BUBBLE_WAYPOINT = 33000;
    final static public int REQUEST_CODE_PRODUCT_PURCHASE = 34000;
    final static public int REQUEST_CODE_MAP_LAYER_SATELLITE_PURCHASE = 35000;
    final static public int REQUEST_CODE_MAP_LAYER_BOTH_PURCHASE = 36000;
    final static public int REQUEST_CODE_SAVED_MAP = 37000;
    final static public int REQUEST_CODE_NAVIGATION_APP_PURCHASE = 38000;

    /**
     * RESULT_UNKNOWN shares the value 0 with Android's Activity.RESULT_CANCELED; the values skip
     * 6, 9, 21 and 22.
     */
    final static public int RESULT_UNKNOWN = 0;
    final static public int RESULT_DELETE = 1;
    final static public int RESULT_GOTO = 2;
    final static public int RESULT_EDITED = 3;
    final static public int RESULT_FROM_MAP = 4;
    final static public int RESULT_DISCARD = 5;
    final static public int RESULT_PREVIEW_CURRENT_LOCATION = 7;
    final static public int RESULT_WPT_ACTION_BAR = 8;
    final static public int RESULT_PREVIEW_BACK_TO_MARK_WAIPOINT = 10;
    final static public int RESULT_TRAIL_EDIT_COMPLETE = 11;
    final static public int RESULT_ATTRIBUTE_CHANGED = 12;
    final static public int RESULT_ACCOUNT_DELETED = 13;
    final static public int RESULT_CANCEL_FROM_TRIP_EDITION = 14;
    final static public int RESULT_WAYPOINT_TYPE_SELECTED = 15;
    final static public int RESULT_DISCARD_FROM_COORDINATES = 16;
    final static public int RESULT_ADV_START_REGISTER = 17;
    final static public int RESULT_ADV_START_LOGIN = 18;
    final static public int RESULT_ADV_SKIP = 19;
    final static public int RESULT_RESTART_APP = 20;
    final static public int RESULT_PURCHASED = 23;
    final static public int RESULT_LEFT_BUTTON = 24;
    final static public int RESULT_RIGHT_BUTTON = 25;

    /**
     * Item type tags; the values are distinct but not contiguous.
     */
    final static public int TYPE_UNKNOWN = 0;
    final static public int TYPE_WAYPOINT = 1;
    final static public int TYPE_TRACK = 2;
    final static public int TYPE_ROUTE = 3;
    final static public int TYPE_TRACK_TO_TRAIL = 4;
    final static public int TYPE_COORDINATES = 5;
    final static public int TYPE_POINT_ON_MAP = 6;
    final static public int TYPE_WAYPOINT_CREATE = 8;
    final static public int TYPE_WSEARCH_TRIP = 10;
    final static public int TYPE_WSEARCH_TRAIL = 20;
    final static public int TYPE_WSEARCH_WAYPOINT = 30;
    final static public int TYPE_TRAIL_GO = 40;
    final static public int TYPE_TRIP_AS_ROUTE = 45;
    final static public int TYPE_TRIP = 50;
    final static public int TYPE_SAVED_MAP = 51;
}
