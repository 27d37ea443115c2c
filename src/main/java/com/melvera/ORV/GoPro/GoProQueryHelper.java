/*
 * Rebuilds the media table from a camera by deleting all rows, then downloading the camera's JSON
 * media list over HTTP. The list's "media" array holds folders with a name "d" and a file array
 * "fs", and each file entry's "n" becomes one inserted row. The result is true only when at least
 * one file array was processed and every insert succeeded.
 */
package com.melvera.ORV.GoPro;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class GoProQueryHelper {
	private final SQLiteDatabase mDatabase;
	
	public GoProQueryHelper(SQLiteDatabase db) {
		mDatabase = db;
	}
	
	public boolean addGoProMediaListToDB(String IP) {
		// Rows are deleted before the request, so a failed fetch leaves the table empty.
		deleteAllDBRecords();
		return doQuery(IP);
	}

	private boolean doQuery(String IP) {
		boolean retVal = false;
		InputStream response = null;
		GoProResponseParcel parcer = new GoProResponseParcel();
		try {
			URL url = new URL(String.format("http://%s/gp/gpMediaList", IP));
			response = url.openStream();
			// Connection and parse failures leave the result false, and the stream is closed in
			// finally either way.
			retVal = parcer.processResponse(response);
		} 
		catch (MalformedURLException e) {
            Log.e(getClass().getName(), "GoPro Connection Error: " + e.getMessage());
		}
		catch (IOException e) {
            Log.e(getClass().getName(), "GoPro Connection Error: " + e.getMessage());
		} finally {
            try {
                if(response != null)
                    response.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return retVal;
	}

	private void deleteAllDBRecords() {
		mDatabase.delete(GoProMediaProvider.TABLE_NAME, null, null);
	}


	private class GoProResponseParcel {
		
		
		public GoProResponseParcel() {
			super();
		}

		public boolean processResponse(InputStream response) {

			boolean res = false;
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				return false;
			}
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					// Only the "media" key is processed, and the method returns right after it, so
					// endObject is not reached; other keys are skipped.
					if(reader.nextName().equals("media")) {
						res = processFolders(reader);
						return res;
					} else{
						reader.skipValue();
					}
				}
				reader.endObject();
				
			} catch (IOException e) {
				Log.e(getClass().getName(), "Json process error:"+e.getMessage());
				//skip ok
			} finally {
				try {
					reader.close();
				} catch (IOException e) { //NOSONAR
					// skip ok
				}
			}
			return res;
		}

		private boolean processFolders(JsonReader reader) throws IOException {

			boolean folderRes = false;

			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				String folderName = null;
				while (reader.hasNext()) {
					String value = reader.nextName();

					// "d" must come before "fs" in a folder object. Otherwise folderName is null,
					// the NOT NULL FOLDER_NAME column makes the insert fail, and parsing stops
					// with false.
					if(value.equals("d")) {
						folderName = reader.nextString();
					} else if(value.equals("fs")) {
						folderRes = processFolder(reader, folderName);
						if(!folderRes) {
							return false;
						}
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();

			// Holds the result of the last processed file array, so an empty "media" array or
			// folders without "fs" give false.
			return folderRes;
		}

		private boolean processFolder(JsonReader reader, String folder)  throws IOException {

			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				while (reader.hasNext()) {
					String value = reader.nextName();

					if(value.equals("n")){
						String nextString = reader.nextString();
						// Only names ending in upper-case ".MP4" count as videos. "CLIP.MP4" is a
						// video, while "CLIP.mp4" and "CLIP.JPG" are images.
						boolean isImage = !nextString.matches(".+\\.MP4$");
                        // The extension is stripped at the last dot, so "CLIP.MP4" is stored as
                        // "CLIP". The URL patterns add the extension back.
                        String strippedFile = nextString.substring(0, nextString.lastIndexOf('.'));

                        long res = insertNewItem(folder, strippedFile, isImage);
						// SQLiteDatabase.insert returns -1 on failure, which aborts the whole
						// parse.
						if(res < 0)
							return false;
					} else{
						reader.skipValue();
					}							
				}
				reader.endObject();
			}
			reader.endArray();

			return true;
		}
	}

	/**
	 * Writes the row layout the provider queries, with TYPE "1" for images and "2" for videos.
	 */
	private long insertNewItem(String folder, String name, boolean isImage) {
		ContentValues values = new ContentValues();

		values.put("_data", folder + "//" + name);
		values.put(GoProMediaProvider.TYPE, isImage?"1":"2");
		values.put(GoProMediaProvider.Store.FOLDER_NAME, folder);
		values.put(GoProMediaProvider.Store.FILE_NAME, name);

		return mDatabase.insert(GoProMediaProvider.TABLE_NAME, null, values);
	}
}
