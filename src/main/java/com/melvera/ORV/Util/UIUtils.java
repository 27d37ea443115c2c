/*
 * Static helpers shared by the app's screens: they build waypoint rows into a LinearLayout, render
 * waypoint and POI icons through the engine's BitmapSurface and scale them to display density, and
 * format distance, height, speed and byte sizes. They also compute great-circle and pixel
 * distances. Many helpers reach the engine through EngineManager.getEngineManager().getEngine()
 * and call release() on engine objects (formatters, locations, route directors) once their text or
 * data has been read. The view helpers go through getView, so a null root or a non-positive id
 * makes them do nothing. The map section sets track and waypoint visibility on the providers,
 * highlights waypoints along tracks or routes, and stores map-orientation preferences.
 */
package com.melvera.ORV.Util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.BaseORVMapActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Journal.AdBanner;
import com.melvera.ORV.Journal.TrxInfoActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.MainEngineServiceParams;
import com.melvera.ORV.MapPreview.TripContent.TripContentItemInfo;
import com.melvera.ORV.NavigationService.Routing.AutoReleasePool;
import com.melvera.ORV.NavigationService.Routing.Destinations.Destinations;
import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.Photo.PhotoViewerFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.WaypointType.WaypointTypeManager;
import com.melvera.ORV.Widget.ControllableScroll;
import com.melvera.ORV.Widget.CustomScrollBar;
import com.melvera.ORV.Widget.HeaderScrollView;
import com.melvera.ORV.Widget.ORVImageView;
import com.melvera.ORV.Widget.TwoColourListView;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.AppUtils.Strings.HeightFormatter;
import com.quanotra.AppUtils.Strings.SpeedFormatter;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.DistanceRounder;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.EML.Outdoor.WaypointInfo;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIUtils {
	/**
	 * Tag for some of this class's android.util.Log calls; other calls log under their own literal
	 * tags, such as "UIUtils", "logStack" and "StoreInstance".
	 */
	final private static String LOG_TAG = "IUUtils";

	/**
	 * Difficulty icons are indexed 0 to 3. getDificultyImageId(int) maps an in-range index to its
	 * drawable and any other value to 0, which setImageViewImage treats as having no image.
	 */
	private static int[] mDifficultyImageId = {R.drawable.i_difficulty_1, R.drawable.i_difficulty_2, 
		R.drawable.i_difficulty_3, R.drawable.i_difficulty_4
	};

	public static int getDificultyImagesArrayLength(){
		return mDifficultyImageId.length;
	}

	public static int getDificultyImageId(String difficulty){
		// The string form is 1-based: "3" is parsed, reduced to 2, turned back into "2" and parsed
		// again by getDificultyIdByString, which selects i_difficulty_3. An empty string stays
		// empty, becomes -1 and yields image id 0.
		return getDificultyImageId(getDificultyIdByString(difficulty.equals("") ? "" : String.valueOf(Integer.parseInt(difficulty) - 1)));
	}

	public static int getDificultyImageId(int dificultyId){
		int nIndex = dificultyId;
		// The range check stops negative ids, such as the -1 from an empty string, from indexing
		// the array.
		if(nIndex >= 0 && nIndex < mDifficultyImageId.length)
			return mDifficultyImageId[nIndex];

		// return 0 if incorrect difficulty id
		return 0;
	}

	public static int getDificultyIdByString(String difficulty)
	{
		// -1 marks an empty string. A non-numeric string logs an error and becomes 0, which
		// selects the first difficulty icon instead of no icon.
		int i = -1;
		if(!difficulty.isEmpty())
			try {
				i = Integer.parseInt(difficulty);
			}
			catch (NumberFormatException e) {
				i = 0;
				android.util.Log.e("UIUtils", "Can't get difficulty id by string. The string \"" + difficulty + "\" has no number");
			}
		return i;
	}

	/**
	 * Rebuilds ll with one inflated orv_item_to_check row for each waypoint id the provider
	 * resolves. Ids it cannot find are skipped, as are waypoints whose mnemonic is in
	 * mnemonicsToBeExclude. With isCouldBeChecked the checkbox is shown and pre-checked for ids in
	 * selectedWaypointIds, the arrow is hidden and the row is disabled; otherwise the row is a
	 * clickable item. The name TextView and the checkbox are both tagged with i, the position in
	 * waypointIds, so listeners can map a click back to that list even when rows were skipped.
	 */
	public static void createWaypointButtons(ArrayList<Integer> waypointIds,
			LinearLayout ll, 
			View.OnClickListener listener, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener, LayoutInflater inflator,
			boolean isCouldBeChecked, ArrayList<Integer> selectedWaypointIds, List<Integer> mnemonicsToBeExclude)
	{
		if( ll != null )
		{
			// Clearing existing rows first makes repeated calls replace the list instead of
			// appending to it.
			ll.removeAllViews();
			View itemView;
			// One Waypoint is reused as the output buffer for every GetObjInfoById call. Each row
			// copies its name and icon before the next lookup overwrites the buffer.
			WaypointInfo waypoint = new Waypoint();
			int level;
			TypedValue themedBackground;
			themedBackground = new TypedValue();
			// If the theme attribute is missing, only a debug line is logged and the loop still
			// runs.
			if (!ll.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolour, themedBackground, true))
				android.util.Log.d(LOG_TAG, "Cant't get background for activity theme");

			for(int i=0;i<waypointIds.size();i++)
			{
				Integer id = waypointIds.get(i);
				if (WaypointDataProvider.GetObjInfoById(id, waypoint)) 
				{
					if (mnemonicsToBeExclude != null && mnemonicsToBeExclude.contains(waypoint.GetMnemonic()))
						continue;
					itemView = inflator.inflate(R.layout.orv_item_to_check, ll, false);
					if(isCouldBeChecked)
					{
						CheckBox cb = (CheckBox)itemView.findViewById(R.id.checkBox);
						cb.setVisibility(View.VISIBLE);
						if (selectedWaypointIds != null && selectedWaypointIds.contains(id)) {
							cb.setChecked(true);
						}
					}
					View v = itemView.findViewById(R.id.waypointButtonArrowImage);
					if (v != null)
					{
						v.setVisibility(isCouldBeChecked ? View.INVISIBLE : View.VISIBLE);
					}

					// arrow should be  not avaibale
					itemView.setEnabled(!isCouldBeChecked);

					// Alternation follows i, the index in waypointIds, so the background level is
					// 0 at even input positions and 1 at odd ones. The two-colour drawable picks
					// its colour from this level.
					level = i % 2;

					// change drawable (grey for selected)
					itemView.setBackgroundResource(themedBackground.resourceId);
					itemView.getBackground().setLevel(level);

					ORVImageView bmItem = (ORVImageView)itemView.findViewById(R.id.track_or_waypoint_icon); 
					// The icon comes from the skin by mnemonic and POI flag, not from getWPBitmap.
					bmItem.setImageFromSkin(waypoint.GetMnemonic(), waypoint.IsPOI());

					// set WP name
					TextView textItem = (TextView)itemView.findViewById(R.id.track_or_waypoint_name); 
					textItem.setText(waypoint.GetName());
					textItem.setTag(i);

					// set arrow image
					ImageView arItem = (ImageView)itemView.findViewById(R.id.next_icon); 
					if (arItem != null) {
						arItem.setImageResource(R.drawable.i_arrow_next);
					}

					itemView.setOnClickListener(listener);
					ll.addView(itemView);

					// The checkbox is wired after the row is added. Any exception here is
					// swallowed, so a row without a usable checkbox still appears.
					try 
					{
						CheckBox checkbox = (CheckBox)itemView.findViewById(R.id.checkBox);

						if( checkbox != null )
						{
							checkbox.setTag(Integer.valueOf(i));
							checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
						} 

					} catch (Exception e) 
					{
					}
				}
			}
		}
	}

	/**
	 * Builds rows from an engine search result list and keeps only entries of type
	 * SEARCH_RESULT_WAYPOINT. Each row's tag is the Integer position i in results, so the click
	 * listener can index back into the same list. Skipped results leave gaps in that numbering and
	 * in the i % 2 alternation.
	 */
	public static void createWaypointButtons(ISearchResultList results, LinearLayout ll, View.OnClickListener listener, LayoutInflater inflator)
	{
		if( ll != null )
		{
			ll.removeAllViews();
			View itemView;
			int level;
			TypedValue themedBackground;
			themedBackground = new TypedValue();			
			if (!ll.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolour, themedBackground, true))
				android.util.Log.d(LOG_TAG, "Cant't get background for activity theme");

			int size = results.getResultCount();
			// One holder is reused for every result. close() in the finally block runs once per
			// iteration, including the continue paths and any exception.
			ClosableHolder<SearchResult> resultHolder = new ClosableHolder<SearchResult>();

			for(int i = 0 ; i < size ; i ++) {				
				try
				{
					resultHolder.setNoCount((SearchResult)results.getResultItem(i));

					if (!resultHolder.isValid())
					{
						continue;
					}
					if(resultHolder.get().getType() != SearchResultType.SEARCH_RESULT_WAYPOINT)
					{
						continue;
					}

					itemView = inflator.inflate(R.layout.orv_item_to_check, ll, false);

					level = i % 2;
					itemView.setBackgroundResource(themedBackground.resourceId);// change drawable (grey for selected)
					itemView.getBackground().setLevel(level);

					ORVImageView bmItem = (ORVImageView)itemView.findViewById(R.id.track_or_waypoint_icon); 
					bmItem.setImageFromSkin(SearchResultUtils.getMnemonic(resultHolder.get()), SearchResultUtils.isPOIType(resultHolder.get()));

					setText(itemView, R.id.track_or_waypoint_name, resultHolder.get().getName());
					setImageViewImage(itemView, R.id.next_icon, R.drawable.i_arrow_next, false); 
					itemView.setTag(new Integer(i));
					itemView.setOnClickListener(listener);

					ll.addView(itemView);					
				}
				finally
				{
					resultHolder.close();
				}
			}
		}
	}

	/**
	 * Rounds a decimal string to the nearest int, so "3.5" gives 4 and "2.4" gives 2. Text that
	 * does not parse as a number gives 0.
	 */
	public static int getRaitingFromString(String str) {
		int raiting = 0;
		try {
			raiting = (int) Math.round(Double.parseDouble(str));
		} catch(NumberFormatException nfe) {
			// 0 is returned by default
		}

		return raiting;
	}

	public static Bitmap getWPBitmap(WaypointInfo waypoint) { 
		return getWPBitmap(waypoint, 0);
	}
	
	public static Bitmap getWPBitmap(WaypointInfo waypoint, int width, int height) {
		return getWPBitmap(waypoint, width, height, 0);
	}

	public static Bitmap getWPBitmap(WaypointInfo waypoint, int skin) { 
		// The default request size is 64 by 64, before density scaling.
		return getWPBitmap(waypoint, 64, 64, skin);
	}

	/**
	 * Asks the waypoint what dimensions its bitmap will have for this skin and requested size,
	 * renders into a BitmapSurface of exactly that size, then scales the result by display
	 * density. A width of 0 or less from GetBitmapWidthHeight means there is no image, and null is
	 * returned. Callers must handle null here, unlike getWPPOIBitmap, which falls back to a
	 * default.
	 */
	public static Bitmap getWPBitmap(WaypointInfo waypoint, int widht, int height, int skin) { 
		Bitmap bitmap; 
		Point bitmapDimension = waypoint.GetBitmapWidthHeight(skin, widht, height); 
		if (bitmapDimension.x > 0) { 
			BitmapSurface bs = new BitmapSurface(); 
			bs.createBitmap(bitmapDimension.x, bitmapDimension.y); 
			waypoint.GetBitmap(skin, widht, height, bs, true); 

			// increase BMP in accordance with dpi

			bitmap = convertBitmapBasedOnDPI(bs.getBitmap());
		} else {
			bitmap = null; 
		} 

		return bitmap; 
	}

	public static Bitmap getWPPOIBitmap(String mnemName, boolean isPoi){
		return getWPPOIBitmap(WaypointDataProvider.GetMnemIdByName(mnemName, isPoi), isPoi);
	}

	public static Bitmap getWPPOIBitmap(int mnemId, boolean isPoi) {
		Bitmap bitmap;

		// A failed lookup falls back to getDefaultWaypointBitmap instead of returning null to the
		// caller.
		if((bitmap = getWPPOIBitmapInner(mnemId, isPoi)) == null){
			bitmap = getDefaultWaypointBitmap();
		}		

		return bitmap;
	}
	
	private static Bitmap getWPPOIBitmapInner(int mnemId, boolean isPoi) {
		Bitmap bitmap = null;

		// The provider reports one square dimension. A value of 0 or less means the mnemonic has
		// no bitmap, and null is returned so the caller can substitute the default.
		int dimen = WaypointDataProvider.GetBitmapDimension(mnemId, 64, 64, isPoi);
		if(dimen > 0) {
			boolean bRes;
			BitmapSurface bs = new BitmapSurface();

			bs.createBitmap(dimen, dimen);
			bRes = WaypointDataProvider.GetMnemBitmap(mnemId, 64, 64, bs, true, isPoi);
			// The bitmap is used only when GetMnemBitmap reports success; a surface that was
			// created but not filled is discarded.
			if(bRes) {
				bitmap = convertBitmapBasedOnDPI(bs.getBitmap());				
			}
		}

		return bitmap;
	}

	public final static Bitmap getDefaultWaypointBitmap() {
		Bitmap bitmap;

		// First tries the engine's own icon for the mnemonic name "UNKNOWN_WPT".
		bitmap = getWPPOIBitmapInner(WaypointDataProvider.GetMnemIdByName("UNKNOWN_WPT", false), false);
		if(bitmap == null){
			// Engine can't return default image. so create on his own;
			BitmapSurface bs = new BitmapSurface();

			// Nothing is drawn on this fallback surface, so it is an empty 64x64 image. Unlike the
			// engine icons, it is not density scaled.
			bs.createBitmap(64, 64);
			bitmap = bs.getBitmap();
		}

		return bitmap;
	}

	/**
	 * Returns a bitmap scaled by the display density from EngineServiceParameters. For example, a
	 * 64x64 icon becomes 128x128 at density 2.0 and 48x48 at 0.75. Filtering is off, so upscaled
	 * icons keep hard pixel edges, and the code does not recycle the source.
	 */
	private static Bitmap convertBitmapBasedOnDPI(Bitmap src ){
		float scale = EngineServiceParameters.getInstance().getDisplayDensity();
		Bitmap result;
		Matrix m = new Matrix();

		m.setScale(scale, scale);
		result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);

		return result;
	}

	public static String getWPTypeName( int mnemonic, String defName, BaseORVActivity activity) {
		WaypointTypeManager typeManager = ((MainApplication)activity.getApplication()).getWPTypeManager();
		// Falls back to defName when the application has no type manager or the manager returns an
		// empty name for the mnemonic.
		String ret = typeManager == null ? "" : typeManager.getNameByMnemonic(mnemonic);
		return ret.isEmpty() ? defName : ret;
	}

	/**
	 * Mean Earth radius in metres, used by the haversine formula in calculateDistanceEx.
	 */
	public static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Uses the spherical law of cosines. The central angle is converted to degrees, each degree
	 * counts as 60 nautical miles, and the factor 1.1515 turns that into statute miles. Unit 'K'
	 * multiplies by 1.609344 for kilometres, 'N' by 0.8684 for nautical miles, and any other
	 * character keeps miles. Example: from (0,0) to (1,0) the angle is 1 degree, which gives 69.09
	 * miles, 111.19 km with 'K', or about 60.0 with 'N'.
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
		// Taking the absolute difference does not change the result, because cosine is even.
		double theta = Math.abs(lon1 - lon2);
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = rad2deg(Math.acos(dist));
		dist = dist * 60 * 1.1515;
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}
		return dist;
	}

	/**
	 * Returns 0 when either coordinate is null, otherwise metres from calculateDistanceEx. This
	 * overload works in metres, while the five-argument calculateDistance works in miles,
	 * kilometres or nautical miles.
	 */
	public static double calculateDistance(GeographicCoord coord1, GeographicCoord coord2) {
		if(coord1 != null && coord2 != null)
			return calculateDistanceEx(coord1.getLatitude(), coord1.getLongitude(), coord2.getLatitude(), coord2.getLongitude());
		else
			return 0;
	}

	/**
	 * Haversine distance in metres: a is the squared half-chord, c is the central angle in
	 * radians, and d = R * c. Example: (0,0) to (1,0) gives dlat = 0.017453 rad, a ≈ 7.615e-5, c ≈
	 * 0.017453 and d ≈ 111195 m.
	 */
	public static double calculateDistanceEx(double lat1, double lon1, double lat2, double lon2) {
		lat1 = deg2rad(lat1);
		lon1 = deg2rad(lon1);
		lat2 = deg2rad(lat2);
		lon2 = deg2rad(lon2);
		double R = EARTH_RADIUS;

		double dlon = lon2 - lon1; 
		double dlat = lat2 - lat1; 
		double a = (Math.sin(dlat/2))*(Math.sin(dlat/2)) 
		+ Math.cos(lat1) * Math.cos(lat2) * (Math.sin(dlon/2))*(Math.sin(dlon/2)); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = R * c; 
		return d;
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	/**
	 * Links the shared customScrollBar view under root to the scrollable view with
	 * scrollableViewId. When the build_configuration_scrolls resource is false, the custom bar is
	 * hidden with GONE and true is returned without any wiring. Otherwise a null root or a
	 * non-positive id returns false. False is also returned when customScrollBar is not a
	 * CustomScrollBar, when the scrollable view is neither a HeaderScrollView nor a
	 * TwoColourListView, or when it does not implement ControllableScroll.
	 */
	public static boolean connectCustomScrolBar(View root, int scrollableViewId)
	{
		// custom scroll bars are turned off by "bool build_configuration_scrolls"
		if(root != null && !root.getResources().getBoolean(R.bool.build_configuration_scrolls))
		{
			hideCustomScrollbar(root, View.GONE);
			return true;
		}

		boolean bSuccess = root != null && scrollableViewId > 0;
		if(bSuccess)
		{
			CustomScrollBar scroll_bar = null;
			View scrollable_view = null;
			try{
				scroll_bar = (CustomScrollBar) root.findViewById(R.id.customScrollBar);
				scrollable_view = root.findViewById(scrollableViewId);
			} catch (ClassCastException e)
			{
				bSuccess = false;
			}
			if (scroll_bar != null && scrollable_view != null)
			{
				if (scrollable_view instanceof HeaderScrollView)
					((HeaderScrollView) scrollable_view).setOnHorizontalScrollChangeListener(scroll_bar);
				else if(scrollable_view instanceof TwoColourListView)
					((TwoColourListView) scrollable_view).setOnHorizontalScrollChangeListener(scroll_bar);
				else 
					bSuccess = false;
				if(bSuccess && (scrollable_view instanceof ControllableScroll))
				{
					scroll_bar.setControlledScrollView((ControllableScroll) scrollable_view);  
				}
				else 
					bSuccess = false;
			}

		}

		return bSuccess;
	}

	/**
	 * Formats a distance in the engine's current units as the value text, a space and
	 * getUnitText(true), or the value alone when the unit text is null. The formatter is released
	 * before the string is returned.
	 */
	public static String getDistanceAndUnits(float distance)
	{
		Engine engine = EngineManager.getEngineManager().getEngine();
		DistanceFormatter distanceFormatter = new DistanceFormatter(engine, distance);
		String ret = distanceFormatter.getValueText();
		String unitsText = distanceFormatter.getUnitText(true);
		distanceFormatter.release();

		if(unitsText != null)
			ret = ret + " " + unitsText;

		return ret;
	}

	/**
	 * Shows or hides the customVerticalScrollBarRoot container. Returns false when root is null or
	 * has no such view, and true once the visibility is applied.
	 */
	public static boolean hideCustomScrollbar(View root, int visibility)
	{ // use android.view.View.GONE for hide or android.view.View.VISIBLE for show scroll bar
		if(root != null)
		{
			View v = root.findViewById(R.id.customVerticalScrollBarRoot);
			if(v != null)
			{
				v.setVisibility(visibility);
				return true;
			}
		}

		return false;
	}

	/**
	 * Euclidean distance between two pixel points; (0,0) and (3,4) give 5.0.
	 */
	public static double calculatePixelDistance(int x1, int y1, int x2, int y2) {
		double dx = Math.abs(x1 - x2);
		double dy = Math.abs(y1 - y2);
		double dist = Math.sqrt(dx*dx + dy*dy);

		return dist;
	}


	/**
	 * Draws text centred on the given bitmap itself and returns that same bitmap. The 0,0 size
	 * arguments are never used, because a null bitmap is rejected first.
	 */
	public static Bitmap drawABitmapWithText(String text, Bitmap inBitmap, int fontSize)
	{
		if(inBitmap == null){
			throw new IllegalArgumentException("Bitmap should not be null");
		}

		return drawABitmapWithIndex(0, 0, text, inBitmap, fontSize);
	}

	public static Bitmap drawABitmapWithIndex(int width, int height, int index, Bitmap inBitmap)
	{
		return drawABitmapWithIndex(width, height, Integer.toString(index), inBitmap, 35);
	}

	public static Bitmap drawABitmapWithIndex(int width, int height, String text, Bitmap inBitmap)
	{
		return drawABitmapWithIndex(width, height, text, inBitmap, 35);
	}

	/**
	 * When inBitmap is null, a new width x height RGB_565 bitmap is created and filled white.
	 * Otherwise drawing happens in place on inBitmap, which must be mutable, because a Canvas
	 * cannot wrap an immutable bitmap. The text is red with a white shadow of radius 1, shifted
	 * down by one pixel.
	 */
	public static Bitmap drawABitmapWithIndex(int width, int height, String text, Bitmap inBitmap, int fontsize)
	{
		Bitmap bmp = inBitmap;
		Canvas canvas;

		if (bmp == null)
		{
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			canvas = new Canvas(bmp);
			canvas.drawColor(Color.WHITE);
		}
		else
		{
			canvas = new Canvas(bmp);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		paint.setTextSize(fontsize);

		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Centring uses the measured text bounds: x is the left margin and y is the baseline. For
		// a 64x64 bitmap and bounds of 20x24, x = 22 and y = 44.
		int x = (bmp.getWidth() - bounds.width())/2;
		int y = (bmp.getHeight() + bounds.height())/2;

		canvas.drawText(text, x, y, paint);

		return bmp;
	}

	/**
	 * Scales the bitmap to fit inside reqWidth x reqHeight while keeping its aspect ratio, then
	 * centres it on a new ARGB_4444 canvas filled with bgcolor. For example, 200x100 into 64x64
	 * gives factor 0.32, a 64x32 image drawn at (0,16). When it scales to a new bitmap, the input
	 * bitmap is recycled, so callers must use only the returned bitmap. When either requested size
	 * is 0 or less, the input is returned untouched and not recycled.
	 */
	public static Bitmap scaleBitmapProportional(Bitmap bitmap, final int reqWidth, final int reqHeight, final int bgcolor){
		final int bmpWidth = bitmap.getWidth();
		final int bmpHeight = bitmap.getHeight();
		Bitmap result = bitmap;

		double wFactor = (double)reqWidth / (double)bmpWidth;
		double hFactor = (double)reqHeight / (double)bmpHeight;
		double factor = Math.min(wFactor, hFactor);
		Bitmap scaledBitmap;
		Canvas canvas;

		if (factor > 0){
			final int newWidth = (int)Math.round(bmpWidth * factor);
			final int newHeight = (int)Math.round(bmpHeight * factor);

			scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			// createScaledBitmap can return the same object when no size change is needed.
			// Recycling the source only when it differs keeps the scaled bitmap drawable below.
			if (scaledBitmap != bitmap)
				bitmap.recycle();

			result = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_4444);
			canvas = new Canvas(result);
			canvas.drawColor(bgcolor);

			// Integer division gives any odd leftover pixel to the right or bottom margin. For
			// example, a 33-pixel image in 64 pixels is drawn at offset 15.
			canvas.drawBitmap(scaledBitmap, (reqWidth - newWidth) / 2, (reqHeight - newHeight) / 2, null);

		}

		return result;
	}

	/**
	 * Looks up a view and casts it to the type the caller expects. A null root or an id of 0 or
	 * less returns null, and the setters below check for that null and then do nothing.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getView(View root, int id)
	{
		T view = null;

		if(root != null && id > 0)
			try
			{
				view = (T)root.findViewById(id);
			} 
		catch (ClassCastException e)
		{
		}

		return view;
	}

	/**
	 * Passing bDisable as true disables the view; passing false enables it.
	 */
	public static void disableView( View root, int id, boolean bDisable ){
		View v = UIUtils.getView(root, id);

		if(v != null){
			v.setEnabled(bDisable == false);
		}
	}

	/**
	 * A disabled view takes disableAlpha, and an enabled view is reset to full opacity 1.0, so
	 * enabling it again restores its look.
	 */
	public static void disableViewWithAlpha( View root, int id, boolean bDisable, float disableAlpha){ 
		View v = UIUtils.getView(root, id);

		if(v != null){
			v.setEnabled(bDisable == false);
			v.setAlpha(bDisable ? disableAlpha : 1.0f);
		}
	}

	/**
	 * Returns whether the view existed, so callers can tell a missing id from a successful change.
	 */
	private static boolean setViewVisibility(View view, int visibility)
	{
		boolean bSuccess = view != null;			
			
		if(bSuccess)
			view.setVisibility(visibility);			

		return bSuccess;
	}

	public static boolean setViewVisibility(View root, int id, int visibility)
	{
		return setViewVisibility(getView(root, id), visibility);
	}

	/**
	 * hideView uses INVISIBLE and keeps the layout space; goneView below uses GONE and removes it.
	 */
	public static void hideView(View root, int id) { setViewVisibility(root, id, View.INVISIBLE); }
	public static void hideView(View view) { setViewVisibility(view, View.INVISIBLE); }

	public static void goneView(View view) { setViewVisibility(view, View.GONE); }
	public static void goneView(View root, int id) { setViewVisibility(root, id, View.GONE); }

	public static void showView(View root, int id) { setViewVisibility(root, id, View.VISIBLE); }
	public static void showView(View view) { setViewVisibility(view, View.VISIBLE); }

	/**
	 * null text is shown as an empty string, so the previous text is cleared rather than left in
	 * place.
	 */
	public static void setText(View root, int id, String text)
	{
		TextView view = getView(root, id);

		if(view != null)
			view.setText(text == null ? "" : text);
	}

	/**
	 * Sets both the maximum and the number of stars to rating, with a step of 1, so every drawn
	 * star is filled. A rating of 3 shows three full stars and no empty ones.
	 */
	public static void setRatingNoEmpty(RatingBar view, int rating){		
		if(view != null){
			view.setMax( rating );
			view.setStepSize(1.f);
			view.setNumStars(rating);
			view.setRating(rating);
		}
	}
	
	/**
	 * Negative ratings are clamped to 0 stars.
	 */
	public static void setRating(View root, int id, int rating){
		RatingBar view = UIUtils.getView(root, id);
		
		if(view != null)
			view.setRating(rating >= 0 ? rating : 0.0f);
	}
	
	/**
	 * With hideIfZero, a rating of zero hides the bar with INVISIBLE, keeping its layout space,
	 * instead of showing a bar with no stars.
	 */
	public static void setRatingNoEmpty(View root, int id, int rating, boolean hideIfZero)
	{
		RatingBar view = UIUtils.getView(root, id);

		if(view != null){
			if(hideIfZero && rating == 0){
				view.setVisibility(View.INVISIBLE);
			} else {
				setRatingNoEmpty(view, rating);				
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A null bitmap leaves the current image in place unless hideIfIncorrectImageId asks for the
	 * view to be hidden.
	 */
	public static void setImageViewBitmap(View root, int id, Bitmap bmp, boolean hideIfIncorrectImageId)
	{
		ImageView view = UIUtils.getView(root, id);

		if(view != null){
			if(bmp != null){
				view.setImageBitmap(bmp);
				view.setVisibility(View.VISIBLE);
			} else if(hideIfIncorrectImageId) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Resource ids of 0 or below count as no image; this is how the 0 from getDificultyImageId
	 * reaches the hide branch.
	 */
	public static void setImageViewImage(View root, int id, int imageId, boolean hideIfIncorrectImageId)
	{
		ImageView view = UIUtils.getView(root, id);

		if(view != null){
			if(imageId > 0){
				view.setImageResource(imageId);
				view.setVisibility(View.VISIBLE);
			} else if(hideIfIncorrectImageId) {
				view.setVisibility(View.INVISIBLE);
			}
		}	
	}

	public static void setDifficultyImage(View root, int id, int difficulty)
	{
		// An out-of-range difficulty index yields id 0, and because the hide flag is true the view
		// becomes INVISIBLE.
		UIUtils.setImageViewImage(root, id, UIUtils.getDificultyImageId(difficulty), true); 
	}

	public static GeographicCoord getCurrentLoaction()
	{
		return getCurrentLoaction(EngineManager.getEngineManager().getEngine());
	}	

	/**
	 * Starts from a new empty GeographicCoord, which is returned when there is no engine, no
	 * provider or no GPS location. The location object is released in finally even if getPosition
	 * throws.
	 */
	public static GeographicCoord getCurrentLoaction(Engine engine)
	{
		GeographicCoord coorResult = new GeographicCoord();
		if(engine != null)
		{
			LocationProvider lp = engine.getLocationProvider();
			if(lp != null)
			{
				GPSLocation location = null;				
				try
				{
					location = lp.getLocation();
					if(location != null)
					{						
						coorResult = location.getPosition();					
					}	
				}
				finally
				{
					if(location != null)// manual call release due to shared instance of LocationProvider
					{						
						location.release();					
					}	
				}

			}
		}

		return coorResult;
	}

	/**
	 * Reads getMostRecentPos instead of requesting a GPSLocation, so nothing needs releasing. With
	 * no engine or provider, a new empty coordinate is returned.
	 */
	public static GeographicCoord getCurrentLocation(Engine engine)
	{
		GeographicCoord coorResult = new GeographicCoord();
		if(engine != null){
			LocationProvider lp = engine.getLocationProvider();
			if(lp != null){
				MovingPos pos =  lp.getMostRecentPos();
				coorResult = pos.mGeographicCoord;
			}
		}

		return coorResult;
	}

	/**
	 * Builds a name from the current time down to milliseconds. While path + name + "." + ext
	 * exists, it appends _1, _2 and so on: if "B.jpg" is taken the result is "B_1.jpg", then
	 * "B_2.jpg". Only the file name is returned, and path is joined with no separator, so it must
	 * already end with one.
	 */
	public static String getUniqueFileName(String path, String ext){
		String fileBaseName;
		String postFix = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
		int ind = 1;

		fileBaseName = df.format(new Date());
		while(new File(path+fileBaseName+postFix+"."+ext).exists()){
			postFix = "_"+String.valueOf(ind++);
		}

		return fileBaseName+postFix+"."+ext;
	}

	/**
	 * Converts using the system display density and truncates the result: at density 2.0, 10.6 dp
	 * gives 21 px. pxToDp returns an unrounded float, so 21 px gives 10.5 dp.
	 */
	public static final int dpToPx(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static final float pxToDp( int px ) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static final int MAP_OBJECTS_TRAILS_VISIBILITY = 2;
	public static final int MAP_OBJECTS_VISIBILITY_DEFAULT_PREFERENCE = 2;

	/**
	 * These mnemonic names are passed to GetMnemIdByName for track and route icons.
	 * VERIFIED_TRAIL_SIGN is compared with a track's "Type2" value.
	 */
	public static final String TRACK_ICON_MNEMONIC_NAME = "TRACK_ICON"; 
	public static final String TRAIL_ICON_MNEMONIC_NAME = "TRAIL_ICON"; 
	public static final String VERIFIED_TRAIL_SIGN = "VerifiedTrail";
	public static final String ROUTE_SECTION_ICON_NAME = "ROUTE_SECTION_ICON";

	/**
	 * Twenty seconds expressed in milliseconds.
	 */
	public static final int AUTO_CLOSE_WP_DETAILS_TIME_MILLIS = 20 * 1000;

	/**
	 * The disabled look uses the integer 255/2 = 127, about half opacity; the enabled state
	 * restores 255.
	 */
	public static void enableDrawable(ImageView imageView, boolean enabled){ 
		imageView.setAlpha(enabled ? 255 : 255/2);
	}

	public static void enableDrawable(Drawable drawable, boolean enabled){ 
		drawable.setAlpha(enabled ? 255 : 255/2);
	}

	/**
	 * An active Wi-Fi network is first put through a separate Wi-Fi link check, and when that
	 * check returns true the network counts as not connected. A network that is still connecting
	 * counts as connected here; isNetworkConnected below requires a fully connected network.
	 */
	public static boolean checkNetworkConnection(Context context) {
		boolean isConnect = false;
		boolean mbConnectedToGoPro = false;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			mbConnectedToGoPro = GoProUtils.isConnectedToGoPro(context);
		}
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && !mbConnectedToGoPro) {
			isConnect = true;
		}
		return isConnect;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean isConnect = false;
		boolean mbConnectedToGoPro = false;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			mbConnectedToGoPro = GoProUtils.isConnectedToGoPro(context);
		}
		// Uses the same rules as checkNetworkConnection, except that only isConnected counts.
		if (activeNetwork != null && activeNetwork.isConnected() && !mbConnectedToGoPro) {
            isConnect = true;
		}
		return isConnect;
	}

	/**
	 * True when either GPS or network location is on. Network location counts only while airplane
	 * mode is off.
	 */
	public static boolean isEnabledLocationProvider(Context context) {
		final boolean isGPSEnabled =  isEnabledGPSLocationProvider(context);
		final boolean isNetworkEnabled = isEnabledNetworkLocationProvider(context);

		return isGPSEnabled || isNetworkEnabled;
	}
	
	public static boolean isEnabledGPSLocationProvider(Context context) {
		LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isEnabledNetworkLocationProvider(Context context) {
		LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		return  service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && confirmAirplaneModeOff(context);
	}
	
	/**
	 * AIRPLANE_MODE_ON defaults to 0 when unset, so a missing setting counts as airplane mode off.
	 */
	private static boolean confirmAirplaneModeOff(Context context) {
		int airplaneSetting = Settings.System.getInt(context.getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 0);
		return airplaneSetting == 0 ? true : false;
    }

	/**
	 * Runs one system ping to a fixed host and blocks the calling thread until the process exits.
	 * Exit code 0 means a reply came back; any IO failure or interrupt returns false.
	 */
	public static boolean checkInternetConnection() {
		boolean isConnect = false;
		Runtime runtime = Runtime.getRuntime();
		try {
			Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			int     exitValue = ipProcess.waitFor();
			if(exitValue == 0) {
				isConnect = true;
			}
		} catch (IOException e) { e.printStackTrace(); }
		catch (InterruptedException e) { e.printStackTrace(); }
		return isConnect;
	}

	/**
	 * Reads the active route director's registered result and releases the director in finally
	 * before walking its destinations. Returns the first value of the first KEY_DEST_NAME key
	 * found, scanning destinations in order. Returns null when there is no active guidance, no
	 * result or no named destination.
	 */
	public static String getCurrentDestinationObjectName(){
		String name = null;
		RouteDirector currentRouteDirector = null;
		List<Location> locations = null;

		try{
			currentRouteDirector = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getActive();
			if(currentRouteDirector != null){
				RouteResult result = currentRouteDirector.getRegistered();
				if(result != null){
					locations = result.getDestinations();
				}
			}
		}
		finally{
			if(currentRouteDirector != null){
				currentRouteDirector.release();
			}
		}

		if(locations != null){
			for(Location item : locations){
				long keyNum = item.numberOfKeys();
				for(int i = 0; i < keyNum; i++){
					String key = item.keyForIndex(i);
					if(key.equals(KeyValue.KEY_DEST_NAME)){
						name = item.valueForKeyAtIndex(key, 0);
						return name;
					}
				}
			}
		}

		return name;
	}	

	public static Uri getStandardAlarmSound(Context context){
		// Uses the default notification sound and falls back to the default ringtone when no
		// notification URI is returned.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    if (alert == null) {
	    	// alert is null, using backup
	        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	    }
	    return alert;
	}

	/**
	 * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect.
	 * null input gives null output, and getBitmap below decodes such arrays back, also returning
	 * null for null.
	 */
	public static byte[]  getByteArray(Bitmap bm) {
		byte[] bs = null;

		if(bm != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bs = stream.toByteArray();
		}

		return bs;
	}

	public static Bitmap getBitmap(byte[] array) {
		return array == null ? null : BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	public static <T> boolean isWeakRefValid(WeakReference<T> ref)
	{
		// True only when the reference exists and its referent has not been collected.
		return  ref != null && ref.get() != null;
	}

	/**
	 * Searches root's descendants depth-first. A matching group's own children are collected
	 * before the group itself, and root is never compared. Tags are compared with equals, so
	 * Integer.valueOf(3) matches new Integer(3).
	 */
	public static ArrayList<View> findViewsByTag(ViewGroup root, Object tag) {
		final ArrayList<View> views = new ArrayList<View>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(findViewsByTag((ViewGroup) child, tag));
			}
			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				views.add(child);
			}
		}
		return views;
	}

	/*****************************************************************************************************************************
	 * 									Trip ListUtils
	 *****************************************************************************************************************************/
	
	public static int getMnemonicForRouteTrack(Track track) {
		int retValue = WaypointDataProvider.GetMnemIdByName(UIUtils.ROUTE_SECTION_ICON_NAME, false);
		return retValue;
	}

	/**
	 * Loads the trip by id into a new Trip and checks its "Type2" field. Calling "Road".equals
	 * makes a null field give false instead of throwing.
	 */
	public static boolean isRoute(int nTripOrRouteId)
	{
		Trip trip = new Trip();
		TripDataProvider.GetObjectById(nTripOrRouteId, trip);
		return "Road".equals(trip.FindValue("Type2"));
	}

	/**
	 * Defaults to the track icon. Only a "Type2" value equal to VERIFIED_TRAIL_SIGN switches to
	 * the trail icon, and an exception, such as one from a null "Type2", keeps the default.
	 */
	public static int getMnemonicForTrack(Track track) {
		int retValue = WaypointDataProvider.GetMnemIdByName(UIUtils.TRACK_ICON_MNEMONIC_NAME, false);
		try {
			if(track.FindValue("Type2").equals(UIUtils.VERIFIED_TRAIL_SIGN))
				retValue = WaypointDataProvider.GetMnemIdByName(UIUtils.TRAIL_ICON_MNEMONIC_NAME, false);
		} catch(Exception e) {

		}

		return retValue;
	}

	/**
	 * Follow is allowed for tracks with public id 0, or otherwise for tracks whose "Type2" equals
	 * VERIFIED_TRAIL_SIGN. Any exception leaves the result false.
	 */
	public static boolean isFollowFunctionalityIsEnabled(Track track)
	{
		boolean retValue = false;

		try
		{
			if (track.GetPublicId() == 0)
				retValue = true;
			else
				retValue = false;
				
			if(retValue == false)
			{
				String type2Field = track.FindValue("Type2");// can return null
				if(type2Field != null && type2Field.equals(UIUtils.VERIFIED_TRAIL_SIGN))
				{
					retValue = true;
				}
				else
				{
					retValue = false;
				}
			}
		}
		catch(Exception e)
		{

		}

		return retValue;
	}

	/**
	 * Removes trailing ' ' characters only; tabs, other whitespace and leading spaces stay, so "ab
	 * " becomes "ab". A null string is returned as null.
	 */
	public static String trimEnd(String str) {
		if (str != null) {
			for (int i = str.length() - 1; i >= 0; i--) {
				if (str.charAt(i) != ' ') {
					str = str.substring(0, i + 1);
					break;
				}
			}
		}
		return str;
	} 

	/**
	 * Sends a HEAD request, so no body is downloaded. Only HTTP 200 counts as existing; malformed
	 * URLs and network errors are logged and give false. The connection is disconnected in finally
	 * on every path.
	 */
	public static boolean ifURLFileExists(String URI)
	{
		HttpURLConnection con = null;
		try {
			// Redirect following is turned off for this connection only, so a redirect response
			// counts as "does not exist".
			con = (HttpURLConnection) new URL(URI).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("HEAD");
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		}
		catch (IOException e) {
			android.util.Log.e(LOG_TAG, "ifURLFileExists failse with:" + e.getMessage());
		}
		finally {
			if(con != null) {
				con.disconnect();
			}
		}

		return false;
	}

	/**
	 * Schedules the app's launch intent through AlarmManager to fire two seconds later by wall
	 * clock, then ends the process with System.exit(0). Code after this call in the caller never
	 * runs.
	 */
	public static void terminateAppAndRestart(Context context){
		final Intent restartIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName() );
		PendingIntent intent = PendingIntent.getActivity(context, 0, 
				restartIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so if the device is asleep the launch waits until it next
		// wakes.
		manager.set(AlarmManager.RTC, System.currentTimeMillis()+2000, intent);

		System.exit(0);
	}

	/**
	 * Downloads a bitmap through URL.getContent and decodes it. Malformed URLs and IO errors
	 * return null, and decodeStream also returns null for data it cannot decode.
	 */
	public static Bitmap loadBitmapFromURL(String url)
	{
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			return bitmap;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return null;
	} 

	/**
	 * Opens the photo viewer in split mode for the waypoint's media item 0, using the trip's path
	 * followed by that media path as the image path. The back title comes from the activity's top
	 * bar and stays empty when any link in that chain is null.
	 */
	public static void showInstagramWaypoint(BaseORVActivity parent, Waypoint waypoint)
	{
		if(parent != null)
		{
			Trip trip = new Trip();
			TripDataProvider.GetObjectById(waypoint.GetTripId(), trip);
			String path = trip.GetPath()+waypoint.GetMediaPath(0);
			String text = waypoint.GetDescription();

			Intent intent = new Intent(parent, PhotoViewerActivity.class);
			intent.putExtra("waypoint_image_path", path);
			intent.putExtra("waypoint_display_mode", PhotoViewerFragment.Mode.SPLIT);
			intent.putExtra("waypoint_text", text);
			String title = "";
			try {
				title = parent.getBarManager().getTopBar().getTitle();
			} catch (NullPointerException npe) {
				android.util.Log.v(parent.getLocalClassName(), "showInstagramWaypoint", npe);
			}
			intent.putExtra("photoviewer_back_title", title);	
			FlowHandler.startActivityOnClick(parent, intent);
		}
	}

	/**
	 * Returns the position of the string resItemId within the string array arrResId. Returns -1
	 * when the string is absent or either resource is missing.
	 */
	public static int getIndexByValueInStringResArray(Context context, int arrResId, int resItemId)
	{
		int i = -1;
		try{
			String[] list =  context.getResources().getStringArray(arrResId);
			List<String> sList = Arrays.asList(list);
			i = sList.indexOf(context.getString(resItemId));

		}
		catch(Resources.NotFoundException e){
		}

		return i;
	}

	/**
	 * For trips whose "Type2" is "Route", unless ignoreRouteType is set, sums the lengths of the
	 * route's track items whose own "Type2" is "RouteOnTrail". For example, a route with a
	 * RouteOnTrail track of length 1200 and another track of length 800 gives 1200. For other
	 * trips, or when route type is ignored, the trip's whole GetDistance is returned.
	 */
	public static double getDirtMetersForRouteOrTrip(Trip trip, boolean ignoreRouteType)
	{
		String type2Field = trip.FindValue("Type2");
		double d;
		if("Route".equals(type2Field) && ignoreRouteType == false)
		{
			d = 0.0;

			for(int i=0;i < trip.GetListItemCount() ;i++)
			{
				// Only entries whose UGDS type maps to EntityType.TRACK are loaded; all other item
				// types are skipped.
				if(Destinations.getEntityTypeByUGDSID(trip.GetListItemType(i)).equals(Destinations.EntityType.TRACK))
				{
					int nTrackId = trip.GetListItemUgdsID(i);
					Track track = new Track();
					if(track != null && TrackDataProvider.GetObjectById(nTrackId, track))
					{
						if(track.FindValue("Type2").equals("RouteOnTrail"))
						{ // accumulate all dirt tracks along the route
							d += track.GetLength();
						}
					}

				}
			}
		}
		else
		{
			d = trip.GetDistance();
		}

		return d;
	}

	// Miles Dirt(km)
	public static String[] getDirtyMilesStrings(float distance, Context context)
	{
		// Puts the value text in [0] and a dirt unit label in [1]. Metric engines get kilometre
		// style with ID_DIRT_KMS; all others get imperial decimal with ID_DIRT_MILES. [1] stays
		// null without a context, and any exception is logged and leaves the unfilled entries
		// null.
		String[] retValue = new String[2];
		try 
		{
			DistanceRounder.Style style = DistanceRounder.Style.STYLE_IMPERIAL_DECIMAL;
			if(Engine.Units.UNITS_METRIC == EngineManager.getEngineManager().getEngine().getUnits()) // km
			{
				style = DistanceRounder.Style.STYLE_KILOMETERS_DECIMAL;
				if(context != null) 
					retValue[1] = context.getString(R.string.ID_DIRT_KMS);
			} else if(context != null) 
				retValue[1] = context.getString(R.string.ID_DIRT_MILES);
			DistanceFormatter df = new DistanceFormatter(EngineManager.getEngineManager().getEngine(), distance, style);

			retValue[0] = df.getValueText();
			df.release();
		} 
		catch(Exception e) {android.util.Log.e(LOG_TAG,"catch "+e.toString());}

		return retValue;
	}

	// Miles
	public static String[] getMilesStrings(float distance, Context context, boolean isLowerCase)
	{
		// Splits the result the same way as getDirtyMilesStrings, but with plain unit labels.
		// isLowerCase lowercases the miles label in the default locale and leaves the km label as
		// stored.
		String[] retValue = new String[2];
		try 
		{
			DistanceRounder.Style style = DistanceRounder.Style.STYLE_IMPERIAL_DECIMAL;
			if(Engine.Units.UNITS_METRIC == EngineManager.getEngineManager().getEngine().getUnits()) // km
			{
				style = DistanceRounder.Style.STYLE_KILOMETERS_DECIMAL;
				if(context != null){
					retValue[1] = context.getString(R.string.ID_UNITS_KM);
				}
			}else if(context != null){
				if(isLowerCase)
					retValue[1] = context.getString(R.string.ID_UNITS_MILES).toLowerCase(Locale.getDefault());
				else
					retValue[1] = context.getString(R.string.ID_UNITS_MILES);
			}
				
			
			DistanceFormatter df = new DistanceFormatter(EngineManager.getEngineManager().getEngine(), distance, style);

			retValue[0] = df.getValueText();
			df.release();
		} 
		catch(Exception e) {android.util.Log.e(LOG_TAG,"catch "+e.toString());}

		return retValue;
	}

	public static String[] getDistanceStrings(float distance, boolean isAbbreviatedUnit)
	{
		// Unlike the two methods above, the unit comes from the formatter and is lowercased.
		// Exceptions are swallowed silently and leave the unfilled entries null.
		String[] retValue = new String[2];
		try 
		{
			DistanceFormatter df = new DistanceFormatter(EngineManager.getEngineManager().getEngine(), distance);
			retValue[0] = df.getValueText();
			if(retValue[0] == null)
				retValue[0] = "";
			retValue[1] = df.getUnitText(isAbbreviatedUnit).toLowerCase(Locale.getDefault());
			if(retValue[1] == null)
				retValue[1] = "";
			df.release();
		} 
		catch(Exception e) {}

		return retValue;
	}

	public static String getHeightString(float height )
	{
		// Returns engine-formatted height text, or an empty string when formatting fails or the
		// text is null.
		String retValue = "";
		try 
		{
			HeightFormatter hf = new HeightFormatter(EngineManager.getEngineManager().getEngine(), height, true);
			retValue = hf.getText();
			if(retValue == null)
				retValue = "";
			hf.release();
		} 
		catch(Exception e){}

		return retValue;
	}
	
	/**
	 * Takes speed in metres per second. The formatter is released in finally even when getText
	 * throws, and engine errors or null pointers give an empty string.
	 */
	public static String getSpeedString(float speedMs){
		String text;
		SpeedFormatter formater = null;
		
		try 
		{
			formater = new SpeedFormatter(EngineManager.getEngineManager().getEngine(), speedMs, false, SpeedFormatter.SpeedUnit.eMetersPerSecond);
            text = formater.getText();
            text = text == null ? "" : text;
		} 
        catch (EngineException e) {
            text = "";
        }
        catch (NullPointerException e) {
            text = "";
        }
		finally
		{
			if (formater != null)
				formater.release();
		}
		
		return text;
	}
	
	public static void showWPS_AlongTrack(int trackId, MapController mc)
	{
		// Runs a track search on a new provider instance, reads each result into one reused
		// WaypointInfo and adds a map highlight for it. Negative ids and a null controller do
		// nothing, and highlights already on the controller are not cleared here.
		if(trackId >= 0 && mc != null)
		{
			WaypointDataProvider wpdp_track = new WaypointDataProvider();
			WaypointInfo waypointInfo;
			wpdp_track.SearchByTrack(trackId);
			ArrayList<Integer> wps = new ArrayList<Integer>();// Waypoints along track
			waypointInfo = new WaypointInfo();
			boolean b;

			for (int j=0; j < wpdp_track.Size(); j++) 
			{
				b = wpdp_track.GetObjInfo(j, waypointInfo);
				// Waypoints with mnemonic MNEMONIC_ID_USER_CLICK are not highlighted.
				if (b && waypointInfo.GetMnemonic() != Destinations.MNEMONIC_ID_USER_CLICK)
				{
					mc.addHighlightPointUserData(new GeographicCoord(waypointInfo.GetLat(), waypointInfo.GetLon()), 
							waypointInfo.GetMnemonic(), waypointInfo.IsPOI(), 1);
				}
			}
		}
	}


	/**
	 * Highlights a single waypoint, using the same user-click exclusion as showWPS_AlongTrack. An
	 * unknown id adds nothing.
	 */
	public static void showWP_AsHighLightPoint(int wpId, MapController mc)
	{
		WaypointInfo waypointInfo;
		waypointInfo = new WaypointInfo();
		boolean b;
		b = WaypointDataProvider.GetObjInfoById(wpId, waypointInfo);
		if (b && waypointInfo != null && waypointInfo.GetMnemonic() != Destinations.MNEMONIC_ID_USER_CLICK && mc != null)
		{
			mc.addHighlightPointUserData(new GeographicCoord(waypointInfo.GetLat(), waypointInfo.GetLon()), 
					waypointInfo.GetMnemonic(), waypointInfo.IsPOI(), 1);
		}
	}

	/**
	 * Handles each route item by type: a track highlights all its waypoints, a waypoint highlights
	 * itself, and other types are ignored.
	 */
	public static void showWPS_AlongRoute(ArrayList<TripContentItemInfo> routeContentList, MapController mc)
	{
		if(routeContentList != null)
		{
			TripContentItemInfo info;
			for(int i=0; i < routeContentList.size(); i++)
			{
				info =  routeContentList.get(i);
				if(info.getType() == TripContentItemInfo.Type.TRACK)
				{
					showWPS_AlongTrack(routeContentList.get(i).getID(), mc);
				}
				else if(info.getType() == TripContentItemInfo.Type.WAYPOINT)
				{
					showWP_AsHighLightPoint(info.getID(), mc);
				}
			}
		}
	}
	
	/**
	 * Applies the tracks and trails mode to the map and to the track and waypoint providers,
	 * optionally highlights the active destination's waypoints, then forces one redraw. State 0
	 * turns both layers off, 1 shows tracks and 2 shows tracks and trails. Any other value changes
	 * no visibility but still highlights and redraws.
	 */
	public static void updateTracksTrailsVisibility(Engine engine, MapController mc, 
			int state, boolean showActiveTrackWPs, ArrayList<TripContentItemInfo> routeContentList)
	{
		if(engine != null && mc != null)
		{
			NetworkMetric metric = engine.getNetworkAdministrator().getNetworkToUse();
			new AutoReleasePool.RefWrapper<NetworkMetric>(metric);
			// Only a Wi-Fi or mobile network counts as connected. States 1 and 2 pass that flag to
			// the map controller, while state 0 passes true.
			boolean connected = NetworkMetric.NetworkType.NETWORK_WIFI.equals(metric.getNetworkType() )
			                    || NetworkMetric.NetworkType.NETWORK_MOBILE.equals(metric.getNetworkType());
			
			switch(state)
			{
			case 0: // Tracks & Trails are "Off"
				mc.setTracksTrailsVisibility(false, false, true);
				TrackDataProvider.SetVisibility(0);
				WaypointDataProvider.SetVisibility(8);
				break;
				
			case 1: // "Tracks"
				mc.setTracksTrailsVisibility(true, false, connected);
				TrackDataProvider.SetVisibility(3);
				WaypointDataProvider.SetVisibility(11);
				break;

			case 2: // "Tracks & Trails" 
				mc.setTracksTrailsVisibility(false, true, connected);
				TrackDataProvider.SetVisibility(4);
				WaypointDataProvider.SetVisibility(12);
				break;
			}

			if(showActiveTrackWPs)
			{
				// activeTrackWaypoints Should be displayed
				int nTrackId = OdUtils.getCurrentDestinationTrackId();
				// An id of 0 or more means the current destination is a track.
				if(nTrackId >= 0)
				{	// In case when active destination is track -display its waypoints. 
					showWPS_AlongTrack(nTrackId, mc); 
				}
				else
				{	// In case when active destination not track -display ALL route waypoints 
					showWPS_AlongRoute(routeContentList, mc); 
				}

			}
			mc.forceRedraw();
		}
	}

	/**
	 * Finds the first number written with a decimal comma and parses it with a dot, so "12,5 km"
	 * gives 12.5. The comma part is required, so "12.5" and "12" give null; str must not be null.
	 */
	public static Double extractDoubleFromString(String str)
	{
		Pattern p = Pattern.compile("(\\d+(?:\\,\\d+))");
		Matcher m = p.matcher(str);
		return m.find() ? Double.parseDouble(m.group(1).replace(',', '.')) : null;
	}
	
	/**
	 * Stores display under PREF_KEY_MAP_ORIENTATION and applies it to the map fragment when it
	 * differs from the stored value. Switching to the 3D entry first saves the previous
	 * orientation under PREF_KEY_MAP_ORIENTATION_2D_OLD. Switching to the 2D or north-up entry
	 * applies that saved value instead, when one exists. For example, with north-up stored,
	 * choosing 3D saves north-up; choosing 2D later writes and applies north-up. Every exception
	 * is swallowed, including a failed cast when the activity is not a BaseORVMapActivity.
	 */
	public static void updateMapView(final String display, final Activity activity, final boolean isRecreateActivity)
	{
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			   String oldSetting = settings.getString(activity.getString(R.string.PREF_KEY_MAP_ORIENTATION), null);
			   String newSetting = display;
			   if (!display.equals(oldSetting)) {
				   if (display.equals(activity.getString(R.string.ID_MAP_ORIENTATION_ENTRY_3D)))
				   {
						//store 2D mode 
					   	settings.edit().putString(activity.getString(R.string.PREF_KEY_MAP_ORIENTATION_2D_OLD), oldSetting).commit();
				   }	
				   else if (display.equals(activity.getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D)) ||
						   	display.equals(activity.getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP)))
				   {
					   	//restore 2D mode
						String old2dModeSetting = settings.getString(activity.getString(R.string.PREF_KEY_MAP_ORIENTATION_2D_OLD), null);
						if (old2dModeSetting != null)
							newSetting = old2dModeSetting;				    	   
				   }
				    settings.edit().putString(activity.getString(R.string.PREF_KEY_MAP_ORIENTATION), newSetting).commit();
				    BaseORVMapActivity mapActivity = (BaseORVMapActivity) activity;
				    mapActivity.getMapFragment().setMapOrientation(newSetting, isRecreateActivity);
			   }
		}
		catch(Exception e) {}

	}

	public static void updateMapView(final String display, final Activity activity)
	{
		updateMapView(display, activity, false);
	}

	public static boolean set3DMode(BaseORVActivity activity, boolean isRecreateActivity, String clientTitle){
		boolean isUnlocked = true; 
		// 3D is applied when OdUtils reports a PND or the store reports a license for
		// ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST. Otherwise the promo banner is shown and
		// false is returned.
		if ((true == OdUtils.isPND(activity)) || 
			(activity.getMainApp().getStoreInstance().isLicensed(R.array.ID_PREMIUM_SUBSCRIPTION_FEATURE_PRODUCT_LIST)))
		{
			updateMapView(activity.getString(R.string.ID_MAP_ORIENTATION_ENTRY_3D), activity, isRecreateActivity);
		}
		else
		{
			showTRXAdBanner(activity, clientTitle);
			isUnlocked = false;
		}
		return isUnlocked;
	}

	public static boolean set3DMode(BaseORVActivity activity, String clientTitle){
		return set3DMode(activity, false, clientTitle);
	}

	/**
	 * Registers the device with the store using the engine's user token, Build.MODEL, brand plus
	 * product, the configured API key and the current time in milliseconds. The callback only logs
	 * success or failure; nothing is retried or returned to the caller.
	 */
	public static void deviceRegistration(StoreInstance storeInstance){
	    String token = EngineManager.getEngineManager().getEngine().getUserToken(false);
	    String strModelNumber = Build.MODEL;
	    String strModelName =  Build.BRAND + " " + Build.PRODUCT;
	    
	    storeInstance.registerUserPnd(token, strModelNumber, strModelName, 
	    		MainEngineServiceParams.getInstance().getQuareRexConfig().mApiKey,
				new Date().getTime(),
	    		new BaseStoreInstance.AuthenticateHandler()
	    		{
		    		@Override
		    		public void onAuthenticated(LicensingClientErrorCodes result)
		    		{
		    			if(LicensingClientErrorCodes.Success == result){
		    		    	Logger.d("StoreInstance", "StoreInstance was initialization successful." );
		    				return;
		    			}
		    		    android.util.Log.e("StoreInstance", "Failed Device registration. Device token are not received.");    		   
		    			return;
		    		}
		    	}
	    );
	}
	
	/**
	 * Uses decimal units (1000, not 1024): 2,500,000 gives "2.5MB", 1500 gives "1kb" by integer
	 * division, and exactly 1000 gives "1000b" because the kb branch needs more than 1000.
	 * Negative sizes keep their sign. String.format uses the default locale, so the decimal
	 * separator may be a comma.
	 */
	public static String getByteSize(long size) {
		String retValue;
		long absSize = Math.abs(size);
		
		if(absSize >= 1000000000)
			retValue = String.format("%.1f", 1.0 * size / 1000000000) + "GB";
		else
		if(absSize >= 1000000)
			retValue = String.format("%.1f", 1.0 * size / 1000000) + "MB";
		else
		if(absSize > 1000)
			retValue = Integer.toString((int) (size / 1000))+"kb";
		else
			retValue = Integer.toString((int) size)+"b";
		return retValue;
	}
	
	/**
	 * Logs comment, then the stack frames from index 2 up to index depth + 2, which is depth + 1
	 * frames; depth 3 prints indices 2 through 5. The first two entries of the array are skipped.
	 */
	public static void logStack(int depth, String comment)
	{
		android.util.Log.d("logStack", comment);
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int n = 0;
		int i = depth+2;
		for(StackTraceElement elem : stack)
		{
			if(n > 1)
				android.util.Log.d("logStack", " +++ " + elem.toString());
			if(++n > i)
				break;
		}
	}

	/**
	 * Builds an info banner from bundled resources and appends it to the application's shared
	 * banner list. It then makes the new entry the current index and starts TrxInfoActivity. Each
	 * call adds another entry, and earlier banners stay in the list.
	 */
	public static void showTRXAdBanner(Activity activity, String backBtnText) {
		if(activity != null) {
			Intent intent = new Intent(activity, TrxInfoActivity.class);
			MainApplication mainApplication = (MainApplication)activity.getApplication();
			if(mainApplication != null) {
				AdBanner.Banner banner = new AdBanner.Banner();
				banner.m_strType = "reference";
				banner.m_promoBmp = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.bg_trx7_info)).getBitmap();
				banner.m_strButtonText = activity.getString(R.string.ID_TRX_7_BUTTON);
				banner.m_strDescription = activity.getString(R.string.ID_TRX_7_DESCRIPTION);
				banner.m_strPromoText = activity.getString(R.string.ID_TRX_7_PROMO);
				banner.m_strRedirectionURL = "http://www.vendor.example/Outdoor-Navigation/TRX7-Off-road-GPS-Navigation";
				banner.m_BackBtnText = backBtnText;
				banner.m_MandatorySuicide = true;
				banner.m_Title = activity.getString(R.string.ID_TRX_7);
				mainApplication.m_adBanner.m_banners.add(banner);
				// size - 1 selects the entry that was just added.
				mainApplication.m_adBanner.setBannerIdx(mainApplication.m_adBanner.m_banners.size() - 1);
				FlowHandler.startActivityOnClick(activity, intent);
			}
		}
	}
}
