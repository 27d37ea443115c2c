/*
 * Fetches a user's recent Instagram media inside a date window and keeps the image posts in
 * memory. loadInstagramItems builds the API query from the token manager's provider and streams
 * the JSON into InstagramResponse. That parser walks each data entry and downloads its
 * standard-resolution picture. For image posts with an id and a date, it caches the bitmap under
 * the post id and appends the item to mItems. getItems and getBitmap read these shared collections
 * afterwards, and clearCash empties only the cache. Failures are recorded in mErrorID as a string
 * resource id rather than thrown.
 */
package com.melvera.ORV.Synchronization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.quanotra.Common.GeographicCoord;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstagramProcess
{
	/**
	 * Items are appended in response order, each together with a cache entry under the same id.
	 * clearCash leaves this list untouched.
	 */
	private final List<InstagramItem> mItems = new ArrayList<InstagramItem>();
	private final LruCache<String, Bitmap> mBitmapCash;

    /**
     * Error id with text for localized output
     */
    @SuppressWarnings("unused")
    int mErrorID;

	public InstagramProcess()
	{
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Capacity is a tenth of the heap limit in KB, and sizeOf also reports KB, so the units
		// match. For example, a 256 MB limit is 262144 KB, giving a capacity of 26214 KB.
		final int cacheSize = maxMemory / 10;
		mBitmapCash = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height is the pixel buffer size, and dividing by 1024 gives KB.
				// For example, a 1000x1000 ARGB_8888 bitmap counts 4000*1000/1024 = 3906.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public boolean loadInstagramItems(Date dateFrom, Date dateTo, ORVSocialTokensManager tokenManager)
	{
		// -1 means no error recorded. It is replaced by a string resource id on a non-200
		// response or a failed request.
		mErrorID = -1;

		final ORVSocialTokensManager.SocialProvider instagram = tokenManager.getInstagram();
		// Without an Instagram provider no request is made and mErrorID stays -1.
		if (instagram == null) {
			return false;
		}

		// The API expects Unix seconds, so Date milliseconds are divided by 1000. For example,
		// 1500000000123 becomes 1500000000.
		final String query = "https://api.instagram.com/v1/users/" + instagram.mUserID
				+ "/media/recent?access_token=" + instagram.mToken + "&min_timestamp="
				+ String.valueOf(dateFrom.getTime() / 1000) + "&max_timestamp="
				+ String.valueOf(dateTo.getTime() / 1000);

		HttpURLConnection urlConnection = null;
		JsonReader reader = null;
		try {
			URL url = new URL(query);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Any status other than 200 records the error and falls through to return false.
			if (urlConnection.getResponseCode() != 200) {
				mErrorID = R.string.ID_INSAGRAM_ERROR;//TODO: return error
			} else {
				reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                InstagramResponse instagramResponse = new InstagramResponse();
				instagramResponse.readInstagramResp(reader);
				// true means the response parsed, even if no image post was kept; isAnyPosts tells
				// whether anything was cached. The finally block still runs before returning.
				return true;
			}
		} catch (IOException e) {
			mErrorID = R.string.ID_INSAGRAM_ERROR;
		} finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            if(reader != null) {
                // A failure on close is ignored because the result is already decided.
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
		}

		return false;
	}

	public boolean isAnyPosts()
	{
		// Counts cached bitmaps, so entries evicted by the LRU or removed by clearCash no longer
		// count.
		return mBitmapCash.size() > 0;
	}

	/**
	 * Returns null on a malformed URL, an IO failure or data that cannot be decoded.
	 */
	private Bitmap loadImageFromURL(String aURL)
	{
		Bitmap bImage = null;
		InputStream is = null;
		try {
			is = (InputStream) new URL(aURL).getContent();
			bImage = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return bImage;
	}

	public Bitmap getBitmap(String aItemId)
	{
		return mBitmapCash.get(aItemId);
	}

	public List<InstagramItem> getItems()
	{
		return mItems;
	}

	public void clearCash()
	{
		mBitmapCash.evictAll();
	}

	class InstagramItem
	{
		private String mId;

		private Date mDate = null;

		private String mText;

		private GeographicCoord mLocation = null;

		public boolean isValid()
		{
			// A post is kept only with a non-empty id and a parsed creation date.
			return !mId.isEmpty() && mDate != null;
		}

		public String getId()
		{
			return mId;
		}

		public void setId(String mId)
		{
			this.mId = mId;
		}

		public Date getDate()
		{
			return mDate;
		}

		public void setDate(Date mDate)
		{
			this.mDate = mDate;
		}

		public String getText()
		{
			return mText;
		}

		public void setText(String mText)
		{
			this.mText = mText;
		}

		public GeographicCoord getLocation()
		{
			return mLocation;
		}

		public void setLocation(GeographicCoord location)
		{
			this.mLocation = location;
		}
	}

	class InstagramResponse
	{
		private String mPagination;

		/**
		 * Set by the nested url handler in processData and read when that post's object closes.
		 */
		private Bitmap mCurrentBitmap;

		void readInstagramResp(JsonReader in) throws IOException
		{
			// Only data and pagination are read. Every other key's value is skipped so the reader
			// stays aligned with the next name.
			in.beginObject();
			while (in.hasNext()) {
				final String name = in.nextName();
				if (name.equals("data")) {
					in.beginArray();
					while (in.hasNext()) {
						processData(in);
					}
					in.endArray();
				} else if (name.equals("pagination")) {
					findItem(in, "next_url", new ProcessItem() {
						@Override
						public void process(JsonReader in) throws IOException
						{
							mPagination = in.nextString();
						}
					});
				} else {
					in.skipValue();
				}
			}
		}

		/**
		 * The bitmap is downloaded during parsing, before type and id are known. It is stored only
		 * if the post turns out to be an image with a valid id and date; a post whose picture did
		 * not load is left out.
		 */
		void processData(JsonReader in) throws IOException
		{
			final InstagramItem instItem = new InstagramItem();
			boolean isImage = false;

			in.beginObject();
			while (in.hasNext()) {
				final String name = in.nextName();
				if (name.equals("images")) {
					findItem(in, "standard_resolution", new ProcessItem() {
						@Override
						public void process(JsonReader in) throws IOException
						{
							findItem(in, "url", new ProcessItem() {
								@Override
								public void process(JsonReader in) throws IOException
								{
									// The picture is downloaded synchronously while parsing, on
									// the caller's thread.
									mCurrentBitmap = loadImageFromURL(in.nextString());
								}
							});
						}
					});
				} else if (name.equals("caption")) {
					findItem(in, "text", new ProcessItem() {
						@Override
						public void process(JsonReader in) throws IOException
						{
							instItem.setText(in.nextString());
						}
					});
				} else if (name.equals("id")) {
					instItem.setId(in.nextString());
				} else if (name.equals("created_time")) {
					// created_time arrives as a string of Unix seconds. For example, "1500000000"
					// becomes 1500000000000 ms.
					instItem.setDate(new Date(Long.valueOf(in.nextString()) * 1000));
				} else if (name.equals("location")) {
					// A null location is skipped. Otherwise only latitude and longitude are read
					// into a new coordinate.
					if (in.peek() != JsonToken.NULL) {
						in.beginObject();
						final GeographicCoord coord = new GeographicCoord();
						while (in.hasNext()) {
							final String name2 = in.nextName();
							if (name2.equals("latitude")) {
								coord.setLatitude(in.nextDouble());
							} else if (name2.equals("longitude")) {
								coord.setLongitude(in.nextDouble());
							} else {
								in.skipValue();
							}
						}
						instItem.setLocation(coord);
						in.endObject();
					} else {
						in.skipValue();
					}
				} else if (name.equals("type")) {
					isImage = in.nextString().equals("image");
				} else {
					in.skipValue();
				}
			}

			in.endObject();
			// The check waits until the whole object is read because the JSON keys can come in any
			// order; type may follow images.
			if (isImage && instItem.isValid() && mCurrentBitmap != null) {
				mBitmapCash.put(instItem.getId(), mCurrentBitmap);
				mItems.add(instItem);
			}
		}

		/**
		 * Opens an object and hands the reader to processItem positioned at the value of itemName,
		 * and the callback must consume exactly that value. A JSON null is skipped instead, so a
		 * null caption or images block does no harm.
		 */
		private void findItem(JsonReader in, String itemName, ProcessItem processItem)
				throws IOException
		{
			if (in.peek() == JsonToken.NULL) {
				in.skipValue();
			} else {
				in.beginObject();
				while (in.hasNext()) {
					final String name = in.nextName();
					if (name.equals(itemName)) {
						processItem.process(in);
					} else {
						in.skipValue();
					}
				}
				in.endObject();
			}
		}
	}

	/**
	 * Callback that reads one JSON value from the reader's current position.
	 */
	interface ProcessItem
	{
		void process(JsonReader in) throws IOException;
	}
}
