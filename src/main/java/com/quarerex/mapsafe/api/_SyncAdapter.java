/*
 * Keeps a local entity database and a server in step in both directions by exchanging JSON. Push
 * reads changed entities and their changed child rows in chunks, stages them in a second database,
 * and streams them into a JSON file. The file is uploaded either once or after every chunk, and
 * after each upload the push USN moves forward and the staged rows are deleted. Pull asks the
 * server repeatedly for entity ids plus a new pull USN, adds each entity's local base USN, fetches
 * the full contents, stages them, and copies them into the main database either after each chunk
 * or once at the end. Main-database work runs under the monitor's lock at Sync priority, and the
 * classes nested in PushSyncEntity build and parse the request and response bodies.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quarerex.mapsafe.api._BaseDatabaseHelper.TableNames;
import com.quarerex.mapsafe.api._DBMonitor.Priority;
import com.quarerex.mapsafe.api._UserDatabaseHelper.EntityTypes;
import com.quarerex.mapsafe.api.exception.NoCredentialsException;
import com.quarerex.mapsafe.api.exception.ServerCommunicationException;
import com.quarerex.mapsafe.api.exception.TokenRevokedException;
import com.quarerex.mapsafe.api.exception.TransactionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the static push file path, no sync progress is kept in fields; each push or pull call
 * keeps its progress in local variables and in the two databases.
 */
class _SyncAdapter {
	
	/**
	 * Key inside each structure child object that names the table the row belongs to; pullSync
	 * removes it before inserting the row.
	 */
	private static final String TABLE_NAME_KEY = "table_name";
	
	/** LogCat tag string. */
	private static final String LOG_TAG = "SyncAdapter";

	/**
	 * Sent as chunk_size in every pull request.
	 */
	private static final int PULL_CHUNK_SIZE = 15;
	/**
	 * Limits both how many entities prepareNextPushChunk reads per query and how many staged
	 * entities each write pass reads.
	 */
	private static final int PUSH_CHUNK_SIZE = 15;
	/**
	 * Static but assigned in the constructor, so every instance uses the path set by the most
	 * recently constructed one.
	 */
	private static String PUSH_JSON_FILENAME;
	/**
	 * Compared with the summed getSize estimates, which count characters: 2 * 1024 * 1024 =
	 * 2,097,152.
	 */
	private static final int MAX_PUSH_FULL_SIZE = 2 * 1024 * 1024;
	
	/** JSON keys shared by the sync entities. */
	protected static interface SyncEntity {
		/**
		 * Names matched by the fetch parser; JSONFileWriter writes the same names literally into
		 * the push file.
		 */
		public static final String JSON_ENTITY_KEY = "entity";
		public static final String JSON_STRUCTURE_KEY = "structure";
		public static final String JSON_TABLE_NAME_KEY = _SyncAdapter.TABLE_NAME_KEY;
	}

	/**
	 * Holds one changed entity plus its child rows for a push; localUSN advances the push USN and
	 * entity_local_ID is collected to mark rows as pushed.
	 */
	protected static class PushSyncEntity implements SyncEntity {
		protected String entity_ID = "";
		protected int localUSN = 0;
		protected int entity_local_ID = 0;
		
		/** Representation of the main entity. **/
		protected JSONObject entityJSON = new JSONObject();
		/** Representation of the related structure. **/		
		protected JSONArray structureJSON = new JSONArray();
		
		/**
		 * Does nothing itself; the map constructor chains to it.
		 */
		public PushSyncEntity() throws JSONException {
		}
		
		public PushSyncEntity(Map<String, Object> entityValues) throws JSONException{
			this();
			for (String key : entityValues.keySet()) {
				entityJSON.put(key, entityValues.get(key));
			}
		}

		/**
		 * Every call appends one object tagged with its table name, so the array keeps the order
		 * of the calls.
		 */
		public void addChildEntity(String tableName, Map<String, Object> values) throws JSONException {
			JSONObject child = new JSONObject();
			child.put(JSON_TABLE_NAME_KEY, tableName);
			for (String key : values.keySet()) {
				child.put(key, values.get(key));
			}
			structureJSON.put(child);
		}
		
		/**
		 * A rough size in characters, not bytes; for example a 100-character entity and a
		 * 40-character structure give 100 + 40 + 20 = 160. Both objects are serialized on every
		 * call.
		 */
		public int getSize() {
			// entity and structure lengths plus an estimate for the surrounding JSON markup
			return entityJSON.toString().length() + structureJSON.toString().length() + 20;
		}

		/**
		 * Parses one element of a fetch response: the "entity" object is required and the
		 * "structure" array is optional, and every value is kept as a string.
		 */
		protected static class FetchSyncEntity implements SyncEntity {

			/** Values of the entity row. **/
			private Map<String, String> entityValues = new HashMap<String, String>();
			/** Values of the related structure rows. **/
			private List<Map<String, String>> structureValues = new ArrayList<Map<String, String>>();

			public FetchSyncEntity(JSONObject json) throws JSONException {

				// get content for entity table
				JSONObject entityJSON = json.optJSONObject(JSON_ENTITY_KEY);
				// A missing or non-object entity fails the whole fetch response with a
				// JSONException.
				if (entityJSON == null) {
					throw new JSONException(
							"Fetch response from the server is incorrect. Entity chunk is absent.");
				}
				Iterator<String> entityIterator = entityJSON.keys();
				while (entityIterator.hasNext()) {
					String key  = entityIterator.next();
					String value = null;
					// The isNull check stores a JSON null as Java null instead of turning it into
					// text.
					if (!entityJSON.isNull(key)) {
						value = entityJSON.getString(key);
					}
					entityValues.put(key, value);
				}

				// get content for structure tables
				JSONArray structureJSON = json.optJSONArray(JSON_STRUCTURE_KEY);
				// With no structure array the entity simply has no child rows.
				if (structureJSON != null) {
					for (int i = 0; i < structureJSON.length(); i++) {
						Map<String, String> structureValue = new HashMap<String, String>();
						// Each child map still holds the table_name key; pullSync takes it out
						// when choosing the target table.
						JSONObject structure = structureJSON.optJSONObject(i);
						Iterator<String> structureIterator = structure.keys();
						while (structureIterator.hasNext()) {
							String key = structureIterator.next();
							String value = null;
							if (!structure.isNull(key)) {
								value = structure.getString(key);
							}							
							structureValue.put(key, value);
						}
						structureValues.add(structureValue);
					}
				}
			}
		}
	
		/**
		 * Turns the "data" array of a fetch response into FetchSyncEntity objects, keeping the
		 * server's order.
		 */
		protected static class FetchResponse {
			private static final String JSON_DATA_KEY = "data";
			
			private List<FetchSyncEntity> entities = new ArrayList<FetchSyncEntity>();
			
			public FetchResponse(String response) throws JSONException {
				JSONObject responseJSON = new JSONObject(response);			
				JSONArray entitiesJSON = responseJSON.optJSONArray(JSON_DATA_KEY);
				for (int i = 0; i < entitiesJSON.length(); i++) {
					FetchSyncEntity entity = new FetchSyncEntity(
							entitiesJSON.optJSONObject(i));
					entities.add(entity);
				}
			}
			
		}
	
		/**
		 * Asks for the full contents of pulled entities; each item carries the id, the server usn
		 * and the local base usn.
		 */
		protected static class FetchRequest {
			private static final String JSON_DATA_KEY = "data";
			private static final String JSON_ID_KEY = "id";
			private static final String JSON_USN_KEY = "usn";
			private static final String JSON_BASE_USN_KEY = "base_usn";
			private JSONObject json = new JSONObject();

			/**
			 * baseUsn must be filled in beforehand, which pullSync does; otherwise the field keeps
			 * its default of 0.
			 */
			public FetchRequest(List<PullResponse.PullEntity> pullEntities) throws JSONException {
				JSONArray dataJSON = new JSONArray();
				for (PullResponse.PullEntity pullEntity : pullEntities) {
					JSONObject entityJSON = new JSONObject();
					entityJSON.put(JSON_ID_KEY, pullEntity.id);
					entityJSON.put(JSON_USN_KEY, pullEntity.usn);
					entityJSON.put(JSON_BASE_USN_KEY, pullEntity.baseUsn);
					dataJSON.put(entityJSON);
				}
				json.put(JSON_DATA_KEY, dataJSON);
			}
			
			public String getJSONString() {
				return json.toString();
			}		
		}

		/**
		 * Parses a pull response: the status object supplies pull_usn and progress, and the data
		 * array supplies id and usn pairs.
		 */
		protected static class PullResponse {
			private static final String JSON_PROGRESS_KEY = "progress";
			private static final String JSON_ID_KEY = "id";
			private static final String JSON_USN_KEY = "usn";
			private static final String JSON_PULL_USN_KEY = "pull_usn";
			private static final String JSON_DATA_KEY = "data";
			private static final String JSON_STATUS_KEY = "status";

			/**
			 * id and usn come from the server; baseUsn is set later from the local database.
			 */
			protected static class PullEntity {
				private String id;
				private int usn;
				private int baseUsn;

				public PullEntity() {}
			}

			private List<PullEntity> entities = new ArrayList<PullEntity>();
			private String progress;
			/**
			 * New "pull usn" value sent by the server.
			 */
			private int pullUsn;
			private JSONObject json;
			private JSONObject statusJSON;
			private JSONArray dataJSON;

			
			public PullResponse(String response) throws JSONException {
				json = new JSONObject(response);
				statusJSON = json.optJSONObject(JSON_STATUS_KEY);
				// Both the status object and the data array are required, and a response missing
				// either one is rejected.
				if (statusJSON == null) {
					throw new JSONException(
							"Pull response from the server is incorrect. Status chunk is absent.");
				}
				dataJSON = json.optJSONArray(JSON_DATA_KEY);
				if (dataJSON == null) {
					throw new JSONException(
							"Pull response from the server is incorrect. Data chunk is absent.");
				}

				// getInt and getString throw JSONException when the key is absent, so pull_usn and
				// progress are required.
				pullUsn = statusJSON.getInt(JSON_PULL_USN_KEY);
				progress = statusJSON.getString(JSON_PROGRESS_KEY);
				// An empty data array yields no entities, which is how pullSync recognises the
				// last round.
				for (int i = 0; i < dataJSON.length(); i++) {
					JSONObject entityJSON = dataJSON.optJSONObject(i);
					PullEntity entity = new PullEntity();
					entity.id = entityJSON.getString(JSON_ID_KEY);
					entity.usn = entityJSON.getInt(JSON_USN_KEY);
					entities.add(entity);
				}
			}
			
		}

		/**
		 * Builds {"status": {"pull_usn", "chunk_size", "filter": {"apikeys": [...],
		 * "object_types": [...]}}}.
		 */
		protected static class PullRequest {

			private static final String JSON_STATUS_KEY = "status";
			private static final String JSON_FILTER_KEY = "filter";
			private static final String JSON_CHUNK_SIZE_KEY = "chunk_size";
			private static final String JSON_PULL_USN_KEY = "pull_usn";
			private static final String JSON_APIKEYS_KEY = "apikeys";
			private static final String JSON_OBJECT_TYPES_KEY = "object_types";

			private JSONObject json = new JSONObject();

			public PullRequest(int pullUsn, int chunkSize, String[] apiKeys,
					String[] objectTypes) throws JSONException {
				JSONObject statusJson = new JSONObject();
				// The nested objects are attached before they are filled; they are held by
				// reference, so later puts still show up in the output.
				json.put(JSON_STATUS_KEY, statusJson);
				statusJson.put(JSON_PULL_USN_KEY, pullUsn);
				statusJson.put(JSON_CHUNK_SIZE_KEY, chunkSize);

				JSONObject filterJson = new JSONObject();
				statusJson.put(JSON_FILTER_KEY, filterJson);

				JSONArray apiKeysJSON = new JSONArray();
				// Empty strings are dropped; for example "a,,b" split on commas gives a, empty and
				// b, and only a and b are sent.
				for (String apiKey : apiKeys) {
					if (!TextUtils.isEmpty(apiKey)) {
						apiKeysJSON.put(apiKey);
					}
				}

				JSONArray objectTypesJSON = new JSONArray();
				for (String objectType : objectTypes) {
					if (!TextUtils.isEmpty(objectType)) {
						objectTypesJSON.put(objectType);
					}
				}

				filterJson.put(JSON_APIKEYS_KEY, apiKeysJSON);
				filterJson.put(JSON_OBJECT_TYPES_KEY, objectTypesJSON);

			}

			public String getJSONString() {
				return json.toString();
			}

		}
		
	}

	/**
	 * Writes {"data":[...]} to a file piece by piece, so the push body never has to be built whole
	 * in memory. Calls go in this order: construct (or reset), any number of writeEntity calls,
	 * then finishWriting, with reset starting a new file.
	 */
	private static class JSONFileWriter {
		private FileOutputStream ioStream = null;
		private boolean firstEntity = true;
		private String filename;
		private boolean isOpen = false;  
		
		
		/**
		 * Opens the file at once through reset, so constructing a writer removes any earlier push
		 * file.
		 */
		public JSONFileWriter(Context context, String filename) throws IOException {
			this.filename = filename;
			reset();
		}

		/**
		 * Closes any open stream, deletes the old file and writes the opening text; setting
		 * firstEntity again keeps the first entity free of a leading comma.
		 */
		public void reset() throws IOException {
			close();
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}

			ioStream = new FileOutputStream(filename);
			isOpen = true;
			firstEntity = true;
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			ioStream.write("{ \"data\" : [".getBytes());
		}

		public boolean isOpen() {
			return isOpen;
		}
		
		/**
		 * Both arguments must already be JSON text because they are written as given. A comma goes
		 * before every entity except the first, so two entities give { "data" : [{...},{...}.
		 */
		public void writeEntity(String entityJSON, String structureJSON) throws IOException {
			if (firstEntity) {
				firstEntity = false;
			} else {
				ioStream.write(',');
			}
			ioStream.write("{ \"entity\" : ".getBytes());
			ioStream.write(entityJSON.getBytes());
			ioStream.write(',');
			ioStream.write("\"structure\" : ".getBytes());
			ioStream.write(structureJSON.getBytes());
			ioStream.write('}');
		}
		
		/**
		 * Closes the array and the object and then the stream, so isOpen turns false and further
		 * writes need a reset.
		 */
		public void finishWriting() throws IOException {
			ioStream.write(']');
			ioStream.write('}');			
			close();
		}
		
		/**
		 * Close errors are printed rather than thrown, which lets the method run inside finally
		 * blocks.
		 */
		public void close() {
			if (ioStream != null) {
				try {
					isOpen = false;
					ioStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * Guards the main database; push and pull take its lock at Sync priority before touching it.
	 */
	private _DBMonitor dbMonitor = null;
	private _ServerOps serverOps;
	/**
	 * Works on the main database: it finds changed rows, reads and writes USNs, and attaches the
	 * staging file.
	 */
	private _MapsafeDAO dao;
	/**
	 * Works on the staging database that holds push and pull data between steps.
	 */
	private _MapsafeSyncDAO syncDAO;
    private Context context;
    	
	_SyncAdapter(Context context, _ServerOps serverOps, _DBMonitor dbMonitor,
			_MapsafeSyncDAO syncDAO, _MapsafeDAO dao) {
		this.context = context;
		// Sets the shared static push file path inside the external cache directory.
		PUSH_JSON_FILENAME = context.getExternalCacheDir() + "/sync_push.json";
		this.serverOps = serverOps;
		this.dbMonitor = dbMonitor;
		this.syncDAO = syncDAO;
		this.dao = dao;
	}

	/**
	 * Reads up to chunkSize changed entities, as selected by the dao query from startingUsn, and
	 * turns each row and its changed child rows into a PushSyncEntity. The Sync lock is held for
	 * the whole read and released in finally, even on the empty early return. JSON errors are
	 * rethrown as ServerCommunicationException.
	 */
	private List<PushSyncEntity> prepareNextPushChunk(int startingUsn, int chunkSize) throws ServerCommunicationException {
    	Cursor entityCursor = null;
    	List<PushSyncEntity> result = new ArrayList<PushSyncEntity>();
    	Set<Integer> pushed_IDs = new HashSet<Integer>();
		try {
			dbMonitor.lockIfRequired(Priority.Sync);
			// The dao takes the chunk size as a string.
			entityCursor = dao.getChangedEntities(startingUsn, chunkSize + "");
			if (entityCursor.getCount() <= 0) {
				//Nothing to push. Exiting
				return result;
			}
			
			while (entityCursor.moveToNext()) {
				Map<String,Object> entityValues = new HashMap<String, Object>();
				for (int i = 0; i < entityCursor.getColumnCount(); i++) {
					String columnName = entityCursor.getColumnName(i);
					// Every column is read as a string; the deleted and system flags become
					// booleans, with "1" giving true and any other value giving false.
					Object value = entityCursor.getString(i);
					//Convert 1 and 0 values to true and false for deleted and system flag if its need
					if (columnName.equalsIgnoreCase("deleted") || columnName.equalsIgnoreCase("system")) {
						if (value.toString().equalsIgnoreCase("1")) {
							value = true;
						} else {
							value = false;
						}
					}

					entityValues.put(columnName, value);
				}
				// Local bookkeeping columns are removed so they never reach the server: _id
				// becomes entity_local_ID, local_usn becomes localUSN, and mod_time_push_usn
				// limits which children are read.
				entityValues.remove("read_only");
				// The _id, local_usn and mod_time_push_usn columns must be present and non-null,
				// and the first two must be numeric, or this step throws.
				int pushedID = Integer.parseInt(entityValues.remove("_id").toString());
				pushed_IDs.add(pushedID);
				// remove unique id of entity
				entityValues.remove("entity_local_id");
				int usn = Integer.parseInt(entityValues.remove("local_usn").toString());
				String modTimePushUsn = entityValues.remove("mod_time_push_usn").toString();
				PushSyncEntity pushEntity = new PushSyncEntity(entityValues);
				pushEntity.localUSN = usn;
				pushEntity.entity_local_ID = pushedID;
				pushEntity.entity_ID = entityValues.get("id").toString();
				// The type column must exactly match an EntityTypes constant name, otherwise
				// valueOf throws IllegalArgumentException.
				EntityTypes entitytype = EntityTypes.valueOf(entityValues.get("type").toString());
				
				// Select related data
				String entityID = entityValues.get("id").toString();
				String[] tableNames = null;
				// Picks which child tables to scan: Item uses five, Safe two and Tag one; any
				// other type aborts the chunk.
				switch (entitytype) {
				case Item:
					tableNames = new String[]{
							TableNames.ITEM_ENTITIES,
							TableNames.ITEM_ADDRESSES,
							TableNames.ITEM_GEOMETRIES,
							TableNames.ITEM_ATTRIBUTES,
							TableNames.LINK_ENTITIES
							};
					break;
				case Safe:
					tableNames = new String[]{
							TableNames.SAFE_ENTITIES,
							TableNames.LINK_ENTITIES
							};
					break;
				case Tag:
					tableNames = new String[]{
							TableNames.TAG_ENTITIES
							};
					break;
				default:
					throw new RuntimeException("Unknown entity type");
				}
				
				for (int i = 0; i < tableNames.length; i++) {
					String tableName = tableNames[i];
					Cursor childCursor = null;
					try {
						// Reads only this entity's child rows that changed relative to the
						// entity's mod_time_push_usn value.
						childCursor = dao.getChangedChilds(tableName, entityID, modTimePushUsn);
						// One map serves every row of this table; because addChildEntity copies
						// the entries into a new JSONObject, each row still becomes its own child
						// object.
						Map<String, Object> childValues = new HashMap<String, Object>();					
						while (childCursor.moveToNext()) {
							for (int j = 0; j < childCursor.getColumnCount(); j++) {
								String columnName = childCursor.getColumnName(j);
								Object value = childCursor.getString(j);
								if (columnName.equalsIgnoreCase("deleted") || columnName.equalsIgnoreCase("system")) {
									if (value.toString().equalsIgnoreCase("1")) {
										value = true;
									}
									else {
										value = false;
									}
								}								 
								// Local-only id columns are stripped from each child row,
								// including to_entity_local_id.
								childValues.put(columnName, value);							
								// remove unique id of entity. Edge case is the link.
								childValues.remove("read_only");
								childValues.remove("_id");
								childValues.remove("local_usn");
								childValues.remove("entity_local_id");
								childValues.remove("to_entity_local_id");
							}
						pushEntity.addChildEntity(tableName, childValues);
						}
					}
					finally {
						if (childCursor != null) {
							childCursor.close();
						}
					}
				}			
				result.add(pushEntity);
			}		
			entityCursor.close();
		}
		catch (JSONException ex) {
			throw new ServerCommunicationException(ex);
		}		
		finally {
			if (entityCursor != null) {
				entityCursor.close();
			}
			dbMonitor.unlock();
		}

		return result;
	}
	
	/**
	 * Works in two phases. Phase one stages every changed entity in the sync database while moving
	 * startingUsn forward. Phase two reads the staged entities back in USN order and writes them
	 * to the push file. With fullPush the file is uploaded once at the end; otherwise it is
	 * uploaded after each chunk. The push USN is advanced only after a successful upload.
	 */
	void pushSync(_Credential credential, boolean fullPush) throws ServerCommunicationException, NoCredentialsException, TokenRevokedException, TransactionException, IOException {
		int startingUsn = 0;
		int maxUsn = 0; // highest local USN written to the push file
		int sendChunkSize = PUSH_CHUNK_SIZE;
		int prepareChunkSize = PUSH_CHUNK_SIZE;
		int currentSize = 0;
		List<PushSyncEntity> sendChunkEntities = null;
		List<PushSyncEntity> prepareChunkEntities = null;
		boolean hasDataToPush = false;
		Set<Integer> pushed_IDs = new HashSet<Integer>();
		JSONFileWriter pushWriter = null;
		
		//read the value of push usn from the bd
		startingUsn = dao.getSyncSettings().getPushUsn();
		
		try {
			pushWriter = new JSONFileWriter(context, PUSH_JSON_FILENAME);
			// prepare data to push to server
			while (true) {
				// startingUsn moves to the highest local USN seen so the next query continues past
				// it; for example a chunk with USNs 12, 15 and 13 sets it to 15, and an empty
				// chunk ends staging.
				prepareChunkEntities = prepareNextPushChunk(startingUsn, prepareChunkSize);
				if (prepareChunkEntities.size() == 0) {
					break;
				}

				// store entities to temporary DB
				syncDAO.startTransaction();
				for (PushSyncEntity pushSyncEntity : prepareChunkEntities) {
					if (pushSyncEntity.localUSN > startingUsn) {
						startingUsn = pushSyncEntity.localUSN;
					}
					//In full push mode sum up the request size
					if (fullPush) {
						// Check size of push and turn off full push if push to large 
						currentSize += pushSyncEntity.getSize();
					}
					syncDAO.storePushData(pushSyncEntity);
				}
				syncDAO.commitTransaction();
			}
			
			// For example 3,000,000 characters of staged data exceeds 2,097,152, so the upload
			// switches to one request per chunk.
			if (currentSize > MAX_PUSH_FULL_SIZE) {
				fullPush = false;
				Log.e(LOG_TAG, "Too much data to push in a single chunk. Current limit is=" + MAX_PUSH_FULL_SIZE + " bytes"
						+ ". Switching to chunk-by-chunk push. Chunk size=" + PUSH_CHUNK_SIZE);
			}

			//Write data to the push file
			Log.v(LOG_TAG, "Starting writing to push file");
			while (true) {
				Log.v(LOG_TAG, "Start of cycle");
				
				// Reads staged entities past maxUsn, which starts at 0 and rises to the highest
				// USN already written, so each pass moves forward until nothing is left.
				sendChunkEntities = syncDAO.getPushData(maxUsn, sendChunkSize);
				if (sendChunkEntities.size() == 0) {
					break;
				}
				hasDataToPush = true;
				for (PushSyncEntity pushSyncEntity : sendChunkEntities) {
					pushWriter.writeEntity(pushSyncEntity.entityJSON.toString(), pushSyncEntity.structureJSON.toString());
					pushed_IDs.add(pushSyncEntity.entity_local_ID);
					if (pushSyncEntity.localUSN > maxUsn) {
						maxUsn = pushSyncEntity.localUSN;
					}
				}
				Log.v(LOG_TAG, "End of cycle");
				
				// In chunk mode the file is finished and uploaded first, so a failed upload throws
				// before any USN changes. Then the push USN, the pushed rows' markers and the
				// staged data are updated together in one locked transaction, and the file and ID
				// set are reset for the next chunk.
				if (!fullPush) {
					pushWriter.finishWriting();
					serverOps.push(credential.getAccessToken(), credential.getProvider(), PUSH_JSON_FILENAME);
					
					//All entities are pushed - need to change modified_push_usn in users.db to local_usn
					dbMonitor.lockIfRequired(Priority.Sync);
					// The main-database transaction starts before the staging one, and the commits
					// run in reverse order.
					dbMonitor.startTransaction();
					syncDAO.startTransaction();

					dao.updatePushUsn(maxUsn);
					dao.updateModTimePushUsn(pushed_IDs);
					syncDAO.deletePushedData(maxUsn);
					
					syncDAO.commitTransaction();
					dbMonitor.commitTransaction(Priority.Sync);
					dbMonitor.unlock();
					
					pushWriter.reset();
					pushed_IDs = new HashSet<Integer>();
				}
			}
			Log.v(LOG_TAG, "Before full push");
			// In full mode every chunk went into one file, which is uploaded once, followed by the
			// same bookkeeping under the monitor's transaction.
			if (hasDataToPush) {
				if (fullPush) {
					//Close JSON and send it to the server
					pushWriter.finishWriting();
					serverOps.push(credential.getAccessToken(), credential.getProvider(), PUSH_JSON_FILENAME);
					
					//All entities are pushed - need to change modified_push_usn in users.db to local_usn
					dbMonitor.lockIfRequired(Priority.Sync);
					dbMonitor.startTransaction();
					dao.updatePushUsn(maxUsn);
					dao.updateModTimePushUsn(pushed_IDs);
					syncDAO.deletePushedData(maxUsn);
					dbMonitor.commitTransaction(Priority.Sync);
					dbMonitor.unlock();
				}
			} else {
				//Nothing to push. Return
				return;
			}				
		} finally {
			// finishWriting already closes the stream, so this only closes a writer left open by
			// an early exit or an exception.
			if ((pushWriter != null) && (pushWriter.isOpen())) {
				pushWriter.close();
			}
		}
	}
	
	/**
	 * Each round sends a pull request, adds local base USNs, fetches full contents and stages
	 * them; without fullSync every round is merged into the main database at once, while with
	 * fullSync all rounds are merged once at the end.
	 */
	void pullSync(_Credential credential, boolean fullSync) throws ServerCommunicationException, TokenRevokedException, NoCredentialsException, TransactionException {
		int pullUsn = 0;
		boolean moreChunks = true;
		boolean hasPulledData = false;
		PushSyncEntity.PullResponse pullResponse = null;

		//read usn to pull starting from bd
		pullUsn = dao.getSyncSettings().getPullUsn();

		// Pull new data from the server to temporary DB
		while (moreChunks) {
			PushSyncEntity.PullRequest pullData;
			try {
				// Both filters are stored as comma-separated strings; PullRequest drops any empty
				// pieces.
				pullData = new PushSyncEntity.PullRequest(pullUsn, PULL_CHUNK_SIZE, dao.getSyncSettings().getApiKeysFilter().split(","), dao.getSyncSettings().getObjectTypesFilter().split(","));
			} catch (JSONException ex) {
				throw new ServerCommunicationException(ex);
			}
			pullResponse = serverOps.pull(credential.getAccessToken(), credential.getProvider(), pullData);
			// pullUsn is taken even from the final empty response.
			pullUsn = pullResponse.pullUsn;
			// A response with no entities ends the loop.
			if (pullResponse.entities.size() == 0) {
				moreChunks = false;
				continue;
			}
			else {
				hasPulledData = true;
			}
			
			// The lock is held only while base USNs are read from the main database.
			dbMonitor.lockIfRequired(Priority.Sync);
				// get local_usn from bd for updated entity
				for (PushSyncEntity.PullResponse.PullEntity pullentity : pullResponse.entities) {
					// Each entity's local base USN is looked up by id and sent in the fetch
					// request.
					pullentity.baseUsn = dao.getBaseUsn(pullentity.id);
				}
			dbMonitor.unlock();
			

			PushSyncEntity.FetchResponse fetchResponse;
			try {
				PushSyncEntity.FetchRequest fetchRequest = new PushSyncEntity.FetchRequest(pullResponse.entities);
				fetchResponse = serverOps.fetch(credential.getAccessToken(), credential.getProvider(), fetchRequest);
			} catch (JSONException ex) {
				throw new ServerCommunicationException(ex);
			}

			//for each pulled new data from server
			try {
				// A whole chunk is staged in one transaction; any failure rolls it back and
				// rethrows.
				syncDAO.startTransaction();
				
				for (PushSyncEntity.FetchSyncEntity fetchSyncEntity : fetchResponse.entities) {
					//writing entity data to the bd
					//Create content values - have to do it here in order to parse boolean values from server
					ContentValues entityContentValues = new ContentValues();
					for (Entry<String, String> columnEntry : fetchSyncEntity.entityValues.entrySet()) {
						String columnName = columnEntry.getKey();
						String value = columnEntry.getValue();
						//Process boolean values
						if (columnName.equalsIgnoreCase("deleted") || columnName.equalsIgnoreCase("system") || columnName.equalsIgnoreCase("read_only")) {
							if (value.toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
								value = "1";
							}
							else {
								value = "0";
							}
						}
						entityContentValues.put(columnName, value);						
					}

					// insert content values into sync db
					syncDAO.insertPullData(TableNames.ENTITIES, entityContentValues);
					
					for (Map<String, String> structureValue : fetchSyncEntity.structureValues) {
						// Removing table_name both picks the target table and keeps it from being
						// inserted as a column.
						String tableName = structureValue.remove(TABLE_NAME_KEY);
						//Create content values - have to do it here in order to parse boolean values from server
						ContentValues childValues = new ContentValues();
						for (Entry<String, String> columnEntry : structureValue.entrySet()) {
							String columnName = columnEntry.getKey();
							String value = columnEntry.getValue();
							//Process boolean values
							if (columnName.equalsIgnoreCase("deleted") || columnName.equalsIgnoreCase("system") || columnName.equalsIgnoreCase("read_only")) {
								if (value.toString().equalsIgnoreCase(Boolean.TRUE.toString())) {
									value = "1";
								}
								else {
									value = "0";
								}
							}							
							childValues.put(columnName, value);
						}
						// insert linked data
						syncDAO.insertPullData(tableName, childValues);
					}
				}
				
				syncDAO.commitTransaction();
			}
			catch (Exception e){
				syncDAO.rollbackTransaction();
				throw e;
			}

			// Merges this chunk right away: attach the staging file, start a transaction, copy
			// rows, fix foreign-key local ids, record the pull USN, then commit. On failure it
			// rolls back and rethrows. The finally block always detaches, unlocks and clears the
			// staged pull data.
			if (!fullSync) {
				// Copy pulled entities into main DB
				try {					
					dbMonitor.lockIfRequired(Priority.Sync);
					// Each step's duration in milliseconds is written to the verbose log.
					long start = System.currentTimeMillis();
					dao.attachSyncDB(syncDAO.getPathToDB());
					long end = System.currentTimeMillis();
					Log.v(LOG_TAG, "DB attached in:" + (end - start));
					
					start = System.currentTimeMillis();
					dbMonitor.startTransaction();
					end = System.currentTimeMillis();
					Log.v(LOG_TAG, "transaction started in:" + (end - start));
					
					start = System.currentTimeMillis();
					dao.copyPullObjects();
					end = System.currentTimeMillis();
					Log.v(LOG_TAG, "copy pulled:" + (end - start));
					
					start = System.currentTimeMillis();
					dao.updateForeignKeyLocalIds();
					end = System.currentTimeMillis();
					Log.v(LOG_TAG, "update FK:" + (end - start));
					
					start = System.currentTimeMillis();
					// The new pull USN is saved in the same transaction as the copied rows.
					dao.updatePull(pullResponse.pullUsn);
					end = System.currentTimeMillis();
					Log.v(LOG_TAG, "update Pull:" + (end - start));
					
					start = System.currentTimeMillis();
					dbMonitor.commitTransaction(Priority.Sync);
					end = System.currentTimeMillis();
					Log.v(LOG_TAG, "commit transaction:" + (end - start));
				} catch (Exception e) {
					e.printStackTrace();
					dbMonitor.rollbackTransaction(Priority.Sync);
					throw e;
				}
				finally {
					dao.detachSyncDB();
					dbMonitor.unlock();
					// Staged pull data is cleared even after a failed merge.
					syncDAO.startTransaction();
					syncDAO.deletePulledData();
					syncDAO.commitTransaction();
				}
			}
		}	//while moreChunks
		// Nothing is left to merge when no data came back or when each chunk was already merged.
		if ((!hasPulledData) || (!fullSync)) {
			return;
		}

		// Copy pulled entities into main DB
		try {
			dbMonitor.lockIfRequired(Priority.Sync);
			long start = System.currentTimeMillis();
			dao.attachSyncDB(syncDAO.getPathToDB());
			long end = System.currentTimeMillis();
			Log.v(LOG_TAG, "DB attached in:" + (end - start));
			
			start = System.currentTimeMillis();
			dbMonitor.startTransaction();
			end = System.currentTimeMillis();
			Log.v(LOG_TAG, "transaction started in:" + (end - start));
			
			start = System.currentTimeMillis();
			dao.copyPullObjects();
			end = System.currentTimeMillis();
			Log.v(LOG_TAG, "copy pulled:" + (end - start));
			
			start = System.currentTimeMillis();
			dao.updateForeignKeyLocalIds();
			end = System.currentTimeMillis();
			Log.v(LOG_TAG, "update FK:" + (end - start));
			
			start = System.currentTimeMillis();
			dao.updatePull(pullResponse.pullUsn);
			end = System.currentTimeMillis();
			Log.v(LOG_TAG, "update Pull:" + (end - start));
			
			start = System.currentTimeMillis();
			dbMonitor.commitTransaction(Priority.Sync);
			end = System.currentTimeMillis();
			Log.v(LOG_TAG, "commit transaction:" + (end - start));
		} catch (Exception e) {
			e.printStackTrace();
			dbMonitor.rollbackTransaction(Priority.Sync);
		}
		finally {
			// As in the per-chunk merge, the staging file is detached, the lock is released and
			// the staged pull data is cleared whatever the outcome.
			dao.detachSyncDB();
			dbMonitor.unlock();
			syncDAO.startTransaction();
			syncDAO.deletePulledData();
			syncDAO.commitTransaction();
		}
	}
}
