package com.quanotra.EML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.UserStore;
import com.quanotra.mutable.MutableFloat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's map viewport behind MapViewport (libEML, not in this
 * repository): it keeps what the app sets (position, heading, map size, 3D, anchor, its size in
 * pixels) and hands it back; screen and world convert linearly around its position (at the
 * anchor, north up), the map size being the width of map it shows, in metres; the visible world
 * rectangle is the screen's corners so converted. The inspection at a pressed point answers the
 * user's stored waypoints (or tracks, by any of their points) that lie within the radius the app
 * passes, in pixels, of it (UserStore). Nothing is drawn.
 */
@Implements(MapViewport.class)
public class ShadowMapViewport {
    /** Metres of latitude in a degree. */
    private static final double METRES_PER_DEGREE = 111320;
    /** A map scale (1:x) is the metres a pixel shows times the pixels in a metre of screen (160 dpi). */
    private static final double PIXELS_PER_METRE = 160 / 0.0254;
    private static final int MIN_SCALE = 500;
    private static final int MAX_SCALE = 20000000;

    private int mWidth;
    private int mHeight;
    private GeographicCoord mPosition = new GeographicCoord(0, 0);
    private float mHeading;
    private float mMapSize = 5000;
    private boolean m3D;
    private float mAnchorX = Float.NaN;
    private float mAnchorY;

    /** A viewport of the engine, as the native side makes it for a map view of that size. */
    static MapViewport create(int width, int height) {
        MapViewport viewport = ShadowEngine.face(MapViewport.class);
        viewport.resize(width, height);
        return viewport;
    }

    @Implementation
    protected void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Implementation
    protected GeographicCoord getPosition() {
        return mPosition.clone();
    }

    @Implementation
    protected boolean setPosition(GeographicCoord coord, boolean animate) {
        if (coord != null) {
            mPosition = coord.clone();
        }
        return coord != null;
    }

    @Implementation
    protected float getHeading() {
        return mHeading;
    }

    @Implementation
    protected boolean setHeading(float heading) {
        mHeading = heading;
        return true;
    }

    @Implementation
    protected boolean manipulateHeading(float delta) {
        mHeading = ((mHeading + delta) % 360 + 360) % 360;
        return true;
    }

    @Implementation
    protected float getMapSize() {
        return mMapSize;
    }

    @Implementation
    protected boolean setMapSize(float mapSize) {
        if (mapSize > 0) {
            mMapSize = mapSize;
        }
        return mapSize > 0;
    }

    @Implementation
    protected int getMapScale() {
        return (int) Math.round(metresPerPixel() * PIXELS_PER_METRE);
    }

    @Implementation
    protected int getMinScale() {
        return MIN_SCALE;
    }

    @Implementation
    protected int getMaxScale() {
        return MAX_SCALE;
    }

    @Implementation
    protected boolean manipulateMapScale(float factor) {
        return setMapSize(mMapSize * factor);
    }

    @Implementation
    protected boolean set3DMode(boolean enable) {
        m3D = enable;
        return true;
    }

    @Implementation
    protected boolean get3DMode() {
        return m3D;
    }

    @Implementation
    protected void setAnchorPosition(float x, float y, boolean smooth) {
        mAnchorX = x;
        mAnchorY = y;
    }

    @Implementation
    protected void getAnchorPosition(MutableFloat x, MutableFloat y) {
        x.mValue = anchorX();
        y.mValue = anchorY();
    }

    @Implementation
    protected GeographicCoord convertScreenToWorld(float screenX, float screenY) {
        double lat = mPosition.getLatitude() + (anchorY() - screenY) * metresPerPixel() / METRES_PER_DEGREE;
        double lon = mPosition.getLongitude() + (screenX - anchorX()) * metresPerPixel() / metresPerDegreeOfLongitude();
        return new GeographicCoord(lat, lon);
    }

    @Implementation
    protected void convertWorldToScreen(GeographicCoord coord, MutableFloat screenX, MutableFloat screenY) {
        screenX.mValue = (float) (anchorX() + (coord.getLongitude() - mPosition.getLongitude()) * metresPerDegreeOfLongitude() / metresPerPixel());
        screenY.mValue = (float) (anchorY() - (coord.getLatitude() - mPosition.getLatitude()) * METRES_PER_DEGREE / metresPerPixel());
    }

    @Implementation
    protected GeographicRect getVisibleWorldRect() {
        GeographicRect rect = new GeographicRect(convertScreenToWorld(0, 0));
        rect.expandToIncludeCoord(convertScreenToWorld(mWidth, mHeight));
        return rect;
    }

    /** The rectangle's centre at the anchor, and as much map as shows all of it, times the factor. */
    @Implementation
    protected void setVisibleWorldRect(GeographicRect rect, float factor, boolean animated) {
        mPosition = rect.getCentre();
        double width = (rect.getLongMax() - rect.getLongMin()) * metresPerDegreeOfLongitude();
        double height = (rect.getLatMax() - rect.getLatMin()) * METRES_PER_DEGREE * Math.max(mWidth, 1) / Math.max(mHeight, 1);
        setMapSize((float) (Math.max(width, height) * factor));
    }

    @Implementation
    protected int[] inspectUgdsIcons(int screenX, int screenY, int radius) {
        return inspect(UserStore.WAYPOINT, screenX, screenY, radius);
    }

    @Implementation
    protected int[] inspectUgdsTracks(int screenX, int screenY, int radius) {
        return inspect(UserStore.TRACK, screenX, screenY, radius);
    }

    private int[] inspect(String kind, int screenX, int screenY, int radius) {
        List<Integer> found = new ArrayList<Integer>();
        MutableFloat x = new MutableFloat();
        MutableFloat y = new MutableFloat();
        for (UserStore.Obj obj : UserStore.objects()) {
            List<double[]> points = kind.equals(UserStore.WAYPOINT) ? Collections.singletonList(new double[] {obj.lat, obj.lon})
                    : obj.points;
            for (double[] point : kind.equals(obj.kind) ? points : Collections.<double[]>emptyList()) {
                convertWorldToScreen(new GeographicCoord(point[0], point[1]), x, y);
                if (Math.hypot(x.mValue - screenX, y.mValue - screenY) <= radius) {
                    found.add(obj.id);
                    break;
                }
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }

    private double metresPerPixel() {
        return mMapSize / Math.max(mWidth, 1);
    }

    private double metresPerDegreeOfLongitude() {
        return METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(mPosition.getLatitude())), 0.01);
    }

    /** The anchor is the screen's centre until the app sets it. */
    private float anchorX() {
        return Float.isNaN(mAnchorX) ? mWidth / 2f : mAnchorX;
    }

    private float anchorY() {
        return Float.isNaN(mAnchorX) ? mHeight / 2f : mAnchorY;
    }

    /** The engine's map theme: a theme object, with no styles behind it. */
    @Implements(Theme.class)
    public static class ShadowTheme {
        @Implementation
        protected static Theme create(String themesPath, String themeName, boolean dayMode) {
            return ShadowEngine.face(Theme.class);
        }
    }
}
