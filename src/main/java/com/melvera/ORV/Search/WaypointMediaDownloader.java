/*
 * Downloads the media files attached to a waypoint search result into one directory and reports
 * each file to a listener and, for pictures, to an image grid adapter. requestMedia walks the
 * result's media list, names each file from its key, a value parsed from its URL or a random
 * fallback, adds a type extension and queues it on a lazily created FileDownloader. After each
 * download a post-process step decodes the file into a square thumbnail, which reaches
 * onDownloadCompleted with a tag holding the media type and list index. The adapter is held by a
 * weak reference.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.melvera.ORV.Util.BaseItemCache;
import com.melvera.ORV.Util.FileDownloader;
import com.melvera.ORV.Util.SearchResultUtils;
import com.quanotra.EML.Searching.ISearchResult;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

public class WaypointMediaDownloader implements FileDownloader.DownloadListener {

	/**
	 * Side in pixels of the square thumbnail made after each download.
	 */
	private static final int DEFAULT_BITMAP_SIZE = 150;
	/**
	 * Query parameter searched in the URL when a media item has an empty key.
	 */
	private static final String MEDIA_ID_STRING = "Signature";
	
	public interface WaypointMediaReadyListener {
		void onMediaReady(SearchResultUtils.MediaType mediaType, Object itemTag, String imagePath, Bitmap image);
		void onMediaDownloadProcess(boolean bStart);
	}
	
	/**
	 * Download tag pairing the media type with the item's index in the waypoint's media list; the
	 * downloader hands it back in onDownloadCompleted.
	 */
	private static class MediaItemTag {
		public final SearchResultUtils.MediaType type;
		public final Object innerTag;
		
		public MediaItemTag(SearchResultUtils.MediaType type, Object tag) {
			this.type = type;
			innerTag = tag;
		}
	}

	/**
	 * Runs for each finished download: decodes the saved file and returns a 150x150 scaled and
	 * center-cropped thumbnail, or null when the name or path is missing or the file can't be
	 * decoded.
	 */
	private final FileDownloader.PostProcessListener mPostProcessor = new FileDownloader.PostProcessListener() {
		@Override
		public Object doPostProcessAction(FileDownloader.ActionDesription actionDescription) {
			Bitmap result = null;
			if (actionDescription.mFileName != null && actionDescription.mDestPath != null) {
				String fullpath = actionDescription.mDestPath + actionDescription.mFileName;
				Bitmap realSizeBitmap = BitmapFactory.decodeFile(fullpath);
				if (realSizeBitmap != null) {
					result = ThumbnailUtils.extractThumbnail(realSizeBitmap, DEFAULT_BITMAP_SIZE, DEFAULT_BITMAP_SIZE);
				}
			}
			return result;
		}
	};
	
	private final String mDownloadPath;
	
	private WeakReference<WaypointImagesGridAdapter> mAdapter = null;
	private WaypointMediaReadyListener mListener = null;
	
	private FileDownloader mDownloader = null;

    /**
     * Its load returns null, so a missing key is never filled on demand.
     */
    final BaseItemCache<String, Bitmap> mThumbnailCache = new BaseItemCache<String, Bitmap>() {
        @Override
        protected Bitmap load(String key) {
            // Nothing is loaded on demand for missing keys.
            return null;
        }
    };


	/**
	 * Adds a trailing slash when absent, so "a/b" becomes "a/b/" and later mDownloadPath +
	 * fileName forms a full path.
	 */
	public WaypointMediaDownloader(String destpath) {
		if (destpath.endsWith("/")) {
			mDownloadPath = destpath;
		} else {
			mDownloadPath = destpath + "/";
		}
	}
	
	/**
	 * Created on first request with this object as its listener; destroyDownloader shuts it down
	 * and clears it, so the next request creates a fresh one.
	 */
	private FileDownloader getDownloader() {
		if (mDownloader == null) {
			mDownloader = new FileDownloader(mDownloadPath, mPostProcessor, true);
			mDownloader.setListener(this);
		}
		return mDownloader;
	}
	
	private void destroyDownloader() {
		if (mDownloader != null) {
			mDownloader.shutdown();
			mDownloader = null;
		}
	}
	
	public void setWaypointMediaReadyListener(WaypointMediaReadyListener listener) {
		mListener = listener;
	}
	
	public void setWaypointImagesGridAdapter(WaypointImagesGridAdapter adapter) {
		mAdapter = new WeakReference<>(adapter);
	}
	
	public boolean requestMedia(ISearchResult wpt) {
		boolean requested = false;
		if (wpt != null && SearchResultUtils.isWaypontType(wpt)) {
			Collection<SearchResultUtils.MediaItem> mediaList = SearchResultUtils.getMediaList(wpt, null);
			if (mediaList != null && mediaList.size() > 0) {
				final int count = mediaList.size();
				Iterator<SearchResultUtils.MediaItem> iterator = mediaList.iterator();
				// The count is taken once and hasNext guards each step; n becomes the tag index,
				// so three items get tags 0, 1 and 2. A non-empty list returns true whatever the
				// later download outcome.
				for (int n = 0; n < count; ++n) {
					if (iterator.hasNext()) {
						SearchResultUtils.MediaItem item = iterator.next();
						requestSingleItem(n, item.type, item.url, item.key);
					}
				}
				requested = true;
			}
	    }
		return requested;
	}
	
	private void requestSingleItem(int tag, SearchResultUtils.MediaType type, String url, String key) {
		MediaItemTag innerTag = new MediaItemTag(type, tag);
		getDownloader().downloadFile(innerTag, url, getFileName(key, url) + getFileExtention(type));
	}

	@Override
	public void onDownloadCompleted(Object tag, String fileName, Object postProcessResult) {
		MediaItemTag mediaTag = castSafe(tag);
		Bitmap bmp = castSafe(postProcessResult);
		
		if (mListener != null) {
			mListener.onMediaReady(mediaTag != null ? mediaTag.type : null, 
					mediaTag != null ? mediaTag.innerTag : null, 
							mDownloadPath + fileName,
							bmp);
		}
		
		// Only pictures with a decoded thumbnail reach the grid; sounds and failed decodes go only
		// to the listener.
		if (mediaTag != null && bmp != null && mediaTag.type == SearchResultUtils.MediaType.PICTURE) {
			addItemToAdapter(bmp, mDownloadPath + fileName);
		}
	}

	@Override
	public void onDownloadError(Object tag, String errorCode) {
	}

	@Override
	public void onDownloadStarted() {
		if (mListener != null) {
			mListener.onMediaDownloadProcess(true);
		}
	}

	@Override
	public void onDownloadEnded() {
		if (mListener != null) {
			mListener.onMediaDownloadProcess(false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> T castSafe(Object obj) {
		return (T) obj;
	}
	
	/**
	 * The name comes from the key, else the Signature value in the URL, else "x" + current millis
	 * + a random number from 0 to at most 298. For an empty key and URL "p?Signature=ab12&q=1" the
	 * result is "wptmedia_ab12".
	 */
	private String getFileName(String mediaKey, String url) {
		String result = "wptmedia_";
		String mediaId = mediaKey;
		if (mediaId.isEmpty()) {
			mediaId = getValueFromUrl(MEDIA_ID_STRING, url);
		}
		if (mediaId.isEmpty()) {
			Random rand = new Random();
			mediaId = "x" + System.currentTimeMillis() +
					rand.nextInt(rand.nextInt(200) + 100);
		}
		return (result + mediaId);
	}
	
	/**
	 * PICTURE gives ".jpg", SOUND gives ".mp3", and any other type gets no extension.
	 */
	private String getFileExtention(SearchResultUtils.MediaType type) {
		String result = "";
		switch (type) {
		case PICTURE:
			result = ".jpg";
			break;
		case SOUND:
			result = ".mp3";
			break;
		}
		return result;
	}
	
	/**
	 * Finds the last occurrence of key, then takes the text after the next "=" up to the next "&"
	 * or the end; "p?Signature=k9&b=2" gives "k9", and a missing key or "=" gives "".
	 */
	private String getValueFromUrl(String key, String url) {
		String result = "";
		int beginpos = url.lastIndexOf(key);
		if (beginpos != -1) {
			beginpos = url.indexOf("=", beginpos);
			if (beginpos != -1) {
				int endpos = url.indexOf("&", beginpos);
				if (endpos == -1) {
					endpos = url.length();
				}
				result = url.substring(beginpos + 1, endpos);
			}
		}
		return result;
	}
	
	/**
	 * Returns the external cache directory path, which has no trailing slash; the constructor adds
	 * one.
	 */
	public static String getMediaDownloadPath(Context context) {
		return context.getExternalCacheDir().toString();		
	}

	/**
	 * Skipped when no adapter was set or it has already been collected.
	 */
	private void addItemToAdapter(Bitmap bmp, String dest) {
		if (mAdapter != null && mAdapter.get() != null) {
			mAdapter.get().addItem(bmp, dest);
		}
	}
	
}
