/*
 * Read-only content provider that serves a camera's media list as image or video rows from a local
 * SQLite table. query() reads the camera address and a refresh flag from selectionArgs. When the
 * flag is set, the query helper first rebuilds the table from the camera, and the rows are then
 * filtered by the TYPE column. insert, delete and update change nothing. Nested helpers create the
 * table, hold the authority, URIs and column names, and build the camera's HTTP media and
 * thumbnail URLs.
 */
package com.melvera.ORV.GoPro;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;

import com.melvera.ORV.Util.UIUtils;

import java.util.HashMap;

public class GoProMediaProvider extends ContentProvider {
	private static final UriMatcher mUriMatcher;

	static final String DATABASE_NAME = "MediaDB";
	static final String TABLE_NAME = "media";
	static final int DATABASE_VERSION = 1;

	public static String TYPE = "TYPE";

	/**
	 * Values stored in the TYPE column; the query helper writes "1" for images and "2" for videos.
	 */
	private static final short ALL_IMAGES = 1;
	private static final short ALL_VIDEOS = 2;
    
	/**
	 * _data holds folder + "//" + name, while FOLDER_NAME and FILE_NAME hold the two parts
	 * separately; every column is NOT NULL.
	 */
	static final String CREATE_DB_TABLE = " CREATE TABLE "
			+ TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_data"+" TEXT NOT NULL, "
			+ TYPE+" INTEGER NOT NULL, "
			+ Store.FOLDER_NAME + " TEXT NOT NULL, "
			+ Store.FILE_NAME + " TEXT NOT NULL);";
	
	private GoProQueryHelper mGoProHelper;
	private String mIPAddress;

	private SQLiteDatabase mMediaDB;
	
	/**
	 * Registers the image and video content URIs.
	 */
	static {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(Store.AUTHORITY, "image", ALL_IMAGES);
		mUriMatcher.addURI(Store.AUTHORITY, "video", ALL_VIDEOS);
	}
	
	@Override
	public boolean onCreate() {
		Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // Opening the database for the first time runs DatabaseHelper.onCreate, which creates the
        // media table.
        mMediaDB = dbHelper.getWritableDatabase();
        mGoProHelper = new GoProQueryHelper(mMediaDB);
        return (mMediaDB != null);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		Cursor res = null;
		// Callers must pass at least two selection args: index 0 is the camera address and index 1
		// is the refresh flag.
		String ipAddress = selectionArgs[0];
		mIPAddress = ipAddress;
		// Boolean.valueOf gives true only for "true" in any case, so any other value skips the
		// camera fetch.
		boolean doGoProQuery = Boolean.valueOf(selectionArgs[1]);

		String[] args = new String[1];
		switch (mUriMatcher.match(uri)) {
			case ALL_IMAGES:
				args[0] = "1";
				break;

			case ALL_VIDEOS:
				args[0] = "2";
				break;

			default:
				break;
        }

		// When a refresh was requested and failed, null is returned, and the table has already
		// been emptied by the helper. Without a refresh, the stored rows are queried directly.
		if (!doGoProQuery || mGoProHelper.addGoProMediaListToDB(ipAddress))
			res = mMediaDB.query(TABLE_NAME, projection, TYPE + " = ?", args, null, null, sortOrder);

		return res;
	}

	@Override
	public String getType(Uri uri) {
		// Both image and video URIs report the same directory MIME type.
		return "vnd.android.cursor.dir/"+Store.AUTHORITY+".media";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper  {
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_DB_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all rows and recreates the table; rows come back on the next
			// query that sets the refresh flag.
			db.execSQL("DROP TABLE IF EXISTS " +  TABLE_NAME);
			onCreate(db);
		}
		
	}
	
	public static final class Store  { 
		private static String AUTHORITY = "com.melvera.ORV.GoProMedia";
		private static String BASIC_CONTENT_URI = "content://"+AUTHORITY;

		public static Uri IMAGE_CONTENT_URI = Uri.parse(BASIC_CONTENT_URI+"/image");
		public static Uri VIDEO_CONTENT_URI = Uri.parse(BASIC_CONTENT_URI+"/video");

		public static String FOLDER_NAME = "FOLDER_NAME";
		public static String FILE_NAME = "FILE_NAME";
	}

	public static class GoProPathsResolution {
		/**
		 * Each pattern takes the camera address, folder and base file name, and appends the
		 * extension itself.
		 */
		private static final String mThumbNailImagePatern = "http://%s/gp/gpMediaMetadata?p=/%s/%s.JPG";
		private static final String mLowImagePatern = "http://%s/gp/gpMediaMetadata?p=/%s/%s.JPG&t=scr";
		private static final String mFullImagePatern = "http://%s/videos/DCIM/%s/%s.JPG";
		private static final String mLowVideoPatern = "http://%s/videos/DCIM/%s/%s.LRV";
		private static final String mFullVideoPatern = "http://%s/videos/DCIM/%s/%s.MP4";

		public static String getVideoFullResPath(String IP, String folder, String name) {
			return String.format(mFullVideoPatern, IP, folder, name);
		}
		
		public static String getVideoLowResPath(String IP, String folder, String name) {
			return String.format(mLowVideoPatern, IP, folder, name);
		}
		
		public static String getImageFullResPath(String IP, String folder, String name) {
			return String.format(mFullImagePatern, IP, folder, name);
		}
		
		public static String getImageLowResPath(String IP, String folder, String name) {
			return String.format(mLowImagePatern, IP, folder, name);
		}
		
		public static String getImageThumbnailPath(String IP, String folder, String name) {
			return String.format(mThumbNailImagePatern, IP, folder, name);
		}

		/**
		 * Returns null when no candidate URL exists on the camera. Videos prefer the
		 * low-resolution LRV file and fall back to the MP4. For images, 100x100 selects the
		 * thumbnail and 200x100 the preview, because both dimensions must be below the limits.
		 */
		public static String resolvePath(String IP, String folder, String name, boolean isImage, int w, int h) {
			String mediaURL;

			if (isImage) {
				// small targets use the camera's thumbnail, larger ones its screen-sized preview
				if(w < 192.0F && h < 144.0F) 
					mediaURL = getImageThumbnailPath(IP, folder, name);
				else
					mediaURL = getImageLowResPath(IP , folder, name);

				if(!UIUtils.ifURLFileExists(mediaURL)) {
					mediaURL = null;
				}
			} else {
				mediaURL = getVideoLowResPath(IP, folder, name);
				if(!UIUtils.ifURLFileExists(mediaURL)) {
					mediaURL = getVideoFullResPath(IP, folder, name);
					if(!UIUtils.ifURLFileExists(mediaURL)) {
						mediaURL = null;
					}
				}
			}

			return mediaURL;
		}

		@SuppressLint("NewApi")
		public static Bitmap getThumbnail(String mediaURL, boolean isImage, int width, int height) {
			Bitmap bmFrame = null;

			if(isImage) {
				bmFrame = UIUtils.loadBitmapFromURL(mediaURL);
			}
			else {
				MediaMetadataRetriever metaRetr = new MediaMetadataRetriever();
				try {
					if (Build.VERSION.SDK_INT>=14){
						metaRetr.setDataSource(mediaURL, new HashMap<String, String>());
						bmFrame = metaRetr.getFrameAtTime(-1);
					}
				} catch (IllegalArgumentException ex) {
				} catch (RuntimeException ex) {
				} finally {
					try {
						metaRetr.release();
					} catch (Exception ex) {
					}
				}
			}

			if(bmFrame != null) {
				return ThumbnailUtils.extractThumbnail(bmFrame,
														width,
														height,
														ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			else
				return null;
		}
	}
}
