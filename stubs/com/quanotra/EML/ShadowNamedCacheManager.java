package com.quanotra.EML;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Outdoor.UserStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's saved maps (libEML, not in this repository): the named vector
 * map caches behind NamedCacheManager, the raster ones behind NamedRasterCacheManager and the map
 * data cache behind CacheLoggingManager. No map data is made or fetched. A rectangle's area is
 * what its degrees span on the ground, and its estimated size a plain figure from that area
 * (BYTES_PER_SQ_KM). A named cache that is made is kept (name, rectangle, creation time, layer) in
 * the engine's folder, a line of its file "saved-maps" each; its download, as the cache's, is
 * reported done a second later from a thread of the engine's, as is the map data cache's of the wish list. The list hands the kept caches back, in the
 * order made; delete removes one. This device saves vector maps only (it is no PND), so the
 * raster list is empty.
 */
@Implements(NamedCacheManager.class)
public class ShadowNamedCacheManager {
    /** The plain size figure: bytes of map for a square kilometre. */
    static final long BYTES_PER_SQ_KM = 20000;
    private static final double METRES_PER_DEGREE = 111320;

    /** The file of the kept caches, in the engine's folder. */
    private static File file() {
        return new File(ShadowEngine.sFolder, "saved-maps");
    }

    private static List<String> kept() {
        try {
            return file().exists() ? new ArrayList<String>(Files.readAllLines(file().toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<String>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void keep(List<String> lines) {
        try {
            Files.write(file().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static double squareMetres(GeographicRect rect) {
        double midLat = Math.toRadians((rect.getLatMin() + rect.getLatMax()) / 2);
        return (rect.getLatMax() - rect.getLatMin()) * METRES_PER_DEGREE
                * (rect.getLongMax() - rect.getLongMin()) * METRES_PER_DEGREE * Math.cos(midLat);
    }

    static long estimatedSize(GeographicRect rect) {
        return (long) (squareMetres(rect) / 1E6 * BYTES_PER_SQ_KM);
    }

    @Implementation
    protected void GetNamedCachesInfo(List<NamedCacheManager.NamedCacheInfo> list) {
        for (String line : kept()) {
            String[] field = line.split("\t");
            NamedCacheManager.NamedCacheInfo info = new NamedCacheManager.NamedCacheInfo();
            info.mName = field[0];
            info.mCreationTime = Integer.parseInt(field[1]);
            info.mRect = rect(line);
            info.mStatus = NamedCacheManager.NamedCacheInfo.Status.COMPLETED;
            info.mAreaSqKm = squareMetres(info.mRect) / 1E6;
            info.mFileSize = estimatedSize(info.mRect);
            list.add(info);
        }
    }

    @Implementation
    protected int CreateNamedCache(String name, GeographicRect rect) {
        List<String> lines = kept();
        lines.add(name.replaceAll("[\t\n]", " ") + "\t" + java.time.Instant.now().getEpochSecond() + "\t" + rect.getLongMin() + "\t"
                + rect.getLatMin() + "\t" + rect.getLongMax() + "\t" + rect.getLatMax() + "\tvector");
        keep(lines);
        return lines.size() - 1;
    }

    @Implementation
    protected boolean StartDownload(long cacheIndex, ICacheDownloadListener.NativeAdapter notify) {
        List<String> lines = kept();
        if (cacheIndex < 0 || cacheIndex >= lines.size()) {
            return false;
        }
        ShadowDownloadAdapter.done(notify, estimatedSize(rect(lines.get((int) cacheIndex))));
        return true;
    }

    private static GeographicRect rect(String line) {
        String[] field = line.split("\t");
        return new GeographicRect(Double.parseDouble(field[2]), Double.parseDouble(field[3]), Double.parseDouble(field[4]),
                Double.parseDouble(field[5]));
    }

    @Implementation
    protected boolean DeleteNamedCache(long cacheIndex) {
        List<String> lines = kept();
        if (cacheIndex < 0 || cacheIndex >= lines.size()) {
            return false;
        }
        lines.remove((int) cacheIndex);
        keep(lines);
        return true;
    }

    @Implementation
    protected double GetAreaInSqMeters(GeographicRect rect) {
        return squareMetres(rect);
    }

    @Implementation
    protected long GetEstimatedSize(GeographicRect rect) {
        return estimatedSize(rect);
    }

    @Implementation
    protected long GetEstimatedSize(GeographicRect rect, ICacheEstimateListener.NativeAdapter notify) {
        return estimatedSize(rect);
    }

    /** Raster maps: the area and size as the vector ones; none is kept on this device. */
    @Implements(NamedRasterCacheManager.class)
    public static class ShadowNamedRasterCacheManager {
        @Implementation
        protected List<NamedRasterCache> getCachesList() {
            return new ArrayList<NamedRasterCache>();
        }

        @Implementation
        protected long getAreaInSqMeters(GeographicRect rect) {
            return (long) squareMetres(rect);
        }

        @Implementation
        protected long getEstimatedSize(GeographicRect rect) {
            return estimatedSize(rect);
        }
    }

    /**
     * The map data cache, there once the engine runs: an area's download is reported done, as is the wish
     * list's (a square kilometre's plain figure for the device's own area and one for each trip of the wish list
     * in the user's store).
     */
    @Implements(CacheLoggingManager.class)
    public static class ShadowCacheLoggingManager {
        @Implementation
        protected boolean isInitialised() {
            return true;
        }

        @Implementation
        protected void Download(GeographicRect area, ICacheDownloadListener.NativeAdapter listener) {
            ShadowDownloadAdapter.done(listener, estimatedSize(area));
        }

        @Implementation
        protected void DownloadForWishList(ICacheDownloadListener.NativeAdapter listener) {
            long size = BYTES_PER_SQ_KM;
            for (UserStore.Obj trip : UserStore.objects()) {
                if (trip.kind.equals(UserStore.TRIP) && trip.key("Published").equalsIgnoreCase("true")) {
                    size += BYTES_PER_SQ_KM;
                }
            }
            ShadowDownloadAdapter.done(listener, size);
        }
    }

    /** The engine's side of a download listener: it knows the app's listener it was made for. */
    @Implements(ICacheDownloadListener.NativeAdapter.class)
    public static class ShadowDownloadAdapter {
        private static final Map<Integer, ICacheDownloadListener> sListeners = new HashMap<Integer, ICacheDownloadListener>();

        @Implementation
        protected static synchronized int createNativeStub(ICacheDownloadListener listener) {
            sListeners.put(sListeners.size() + 1, listener);
            return sListeners.size();
        }

        /** The download is done a second later: all of it came, reported from a thread of the engine's. */
        static synchronized void done(ICacheDownloadListener.NativeAdapter adapter, final long size) {
            try {
                Field id = ICacheDownloadListener.NativeAdapter.class.getDeclaredField("mNativeID");
                id.setAccessible(true);
                final ICacheDownloadListener listener = sListeners.get(id.getInt(adapter));
                if (listener != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            listener.onUpdated(size, size);
                            listener.onCompleted(true);
                        }
                    }, "engine cache download").start();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
