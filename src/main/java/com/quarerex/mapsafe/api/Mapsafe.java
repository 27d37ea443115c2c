package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quarerex.mapsafe.api.MapSafeContract.Items;
import com.quarerex.mapsafe.api._BaseDatabaseHelper.TableNames;
import com.quarerex.mapsafe.api._DBMonitor.Priority;
import com.quarerex.mapsafe.api.exception.IllegalConcurrentAccessException;
import com.quarerex.mapsafe.api.exception.NoCredentialsException;
import com.quarerex.mapsafe.api.exception.ServerCommunicationException;
import com.quarerex.mapsafe.api.exception.TokenRevokedException;
import com.quarerex.mapsafe.api.exception.TransactionException;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The root object, this class provides access to all the data
 * in the Map Safe cloud for a single user and all the
 * operations you might want to do on the data or synchronize it.
 *
 */
public class Mapsafe {

	private final static String LOG = "MapsafeInit";
	/**
     * Maximum amount of data to push in one go
     */
    public final static int PUSH_LIMIT_BYTES = 2 * 1024 * 1024;
    
    private Context context;
    protected _UserDatabaseHelper dao;
    private _SyncDatabaseHelper syncDao;
    private _ServerOps serverOps = null;
    private _SyncAdapter syncAdapter = null;
    private _SettingsDatabaseHelper settingsDbHelper;
    /**
     * Static: shared by every Mapsafe instance, so locking and transactions are process-wide
     * rather than per instance.
     */
    private static _DBMonitor dbMonitor = null;
    private static Boolean syncInProgress = false;
    /**
     * Static, so at most one user transaction is open at a time across all instances and threads.
     */
    private static Boolean isInUserTransaction = false;
    
	private boolean dbInitException = false;
    
    /**
     * Application Developer User Id.
     * 
     * It should be set when initializing Mapsafe and it can't be changed
     * for a same instance of Mapsafe.
     */
    private String applicationUserId;

    private String apiKey;
    private String deviceID;

	private String cacheLocation = "";
	private String metaDataLocation = "";

	private String cacheDB_name = "";
    
    /**
     * Mapsafe instance constructor. If the existing databases are found invalid
     * they are deleted and created again.
     * 
     * @param context 		Needed to access the SQLite databases.
     * @param apiKey 		Key used by Map Safe to identify requests.
     * @param applicationUserId	Unique Id of the application user whose data is accessed.
     * @param cacheLocation Cache database location.
     * @param metaDataLocation Metadata database location. Metadata info such as account info is stored in this database.
     * @param serverType    Server type.
     * @param deviceID      Device unique identifier.
     * 
     * @see ServerType
     */
    public Mapsafe(Context context, String apiKey, String applicationUserId,
                   String cacheLocation, String metaDataLocation,
                   ServerType serverType, String deviceID) {
		this.applicationUserId = applicationUserId;
		this.apiKey = apiKey;
		this.deviceID = deviceID;
		this.context = context;
		this.cacheLocation = cacheLocation;
		this.metaDataLocation = metaDataLocation;
		// Only the first instance builds the static monitor. Later instances lock the existing
		// one, swap in their own dao and unlock in the finally block, so every Mapsafe in the
		// process shares one lock and one current dao.
		boolean initMonitor = true;
		try {
			if (dbMonitor != null) {
				dbMonitor.lockIfRequired(Priority.Auto);
				initMonitor = false;
			}
			this.settingsDbHelper = new _SettingsDatabaseHelper(context, metaDataLocation, applicationUserId, apiKey);
			// The cache file name must be known before checkDBValidity, because clearDBFiles uses
			// cacheDB_name to find the cache file to delete.
			cacheDB_name = this.settingsDbHelper.CACHE_DB_FILENAME;
			
			this.syncDao = new _SyncDatabaseHelper(context, cacheLocation);

			try {
				this.dao = _UserDatabaseHelper.getInstance(context, cacheLocation, applicationUserId, cacheDB_name);
				if (initMonitor) {
					dbMonitor = new _DBMonitor(dao);
				} else {
					dbMonitor.setDao(dao);
				}
			} catch (_BaseDatabaseHelper.DBInitException ex) {
				Log.e(LOG, "Error while creating/opening cache DB.");
				ex.printStackTrace();
				// The failure is not thrown here. The flag makes the next checkDBValidity call
				// fail, which sends the constructor into the delete-and-recreate path below.
				dbInitException = true;
			}
			
			// An invalid or unopenable database is deleted and every helper is rebuilt once. If
			// the rebuilt database still fails the test, construction ends with a RuntimeException
			// rather than retrying.
			if (!checkDBValidity()) {
				Log.e(LOG, "Existing DB found invalid. Going to delete...");
				clearDBFiles();
				this.settingsDbHelper = new _SettingsDatabaseHelper(context, metaDataLocation, applicationUserId, apiKey);
				this.syncDao = new _SyncDatabaseHelper(context, cacheLocation);
				try {
					this.dao = _UserDatabaseHelper.getInstance(context, cacheLocation, applicationUserId, 
																							this.settingsDbHelper.CACHE_DB_FILENAME);
					if (initMonitor) {
						dbMonitor = new _DBMonitor(dao);
					} else {
						dbMonitor.setDao(dao);
					}
				} catch (_BaseDatabaseHelper.DBInitException e) {
					throw new RuntimeException("Error during Mapsafe initialization. Geometry can't be initialize.");
				}
				if (!checkDBValidity()) {
					throw new RuntimeException("Error during Mapsafe initialization. Geometry can't be initialize.");
				}
			}			
			
			// Created only after any recovery, so the token is read from the settings helper that
			// survives, not from one whose file was just deleted.
			serverOps = new _ServerOps(context, apiKey);
	        serverOps.setHaasToken(this.settingsDbHelper.getHaasToken());
			syncAdapter = new _SyncAdapter(context, serverOps, dbMonitor, syncDao, dao);
			serverOps.getServerSettings().setServerType(serverType);
			serverOps.getServerSettings().setDeviceID(deviceID);
		} finally {
			// initMonitor is false exactly when an existing monitor was locked above, so unlock
			// runs only for a lock this constructor took, even when initialisation throws.
			if (!initMonitor) {
				dbMonitor.unlock();
			}
		}
    }
    
    /**
     * Same as the public constructor, except the cache DB file name comes from the caller and is
     * not taken from the settings helper.
     */
    protected Mapsafe(Context context, String apiKey, String applicationUserId,
                      String cacheLocation, String metaDataLocation,
                      ServerType serverType, String deviceID, String cacheDBName) {
        this.applicationUserId = applicationUserId;
        this.apiKey = apiKey;
        this.deviceID = deviceID;
        this.context = context;
        this.cacheLocation = cacheLocation;
        this.metaDataLocation = metaDataLocation;
        boolean initMonitor = true;
        try {
            if (dbMonitor != null) {
                dbMonitor.lockIfRequired(Priority.Auto);
                initMonitor = false;
            }
            this.settingsDbHelper = new _SettingsDatabaseHelper(context, metaDataLocation, applicationUserId, apiKey);
            this.syncDao = new _SyncDatabaseHelper(context, cacheLocation);
            cacheDB_name = cacheDBName;

            try {
                this.dao = _UserDatabaseHelper.getInstance(context, cacheLocation, applicationUserId, cacheDBName);
                if (initMonitor) {
                    dbMonitor = new _DBMonitor(dao);
                } else {
                    dbMonitor.setDao(dao);
                }
            } catch (_BaseDatabaseHelper.DBInitException ex) {
                Log.e(LOG, "Error while creating/opening cache DB.");
                ex.printStackTrace();
                dbInitException = true;
            }

            if (!checkDBValidity()) {
                Log.e(LOG, "Existing DB found invalid. Going to delete...");
                clearDBFiles();
                this.settingsDbHelper = new _SettingsDatabaseHelper(context, metaDataLocation, applicationUserId, apiKey);
                try {
                    this.dao = _UserDatabaseHelper.getInstance(context, cacheLocation, applicationUserId, cacheDBName);
                    if (initMonitor) {
                        dbMonitor = new _DBMonitor(dao);
                    } else {
                        dbMonitor.setDao(dao);
                    }
                } catch (_BaseDatabaseHelper.DBInitException e) {
                    throw new RuntimeException("Error during Mapsafe initialization. Try again.");
                }
                if (!checkDBValidity()) {
                    throw new RuntimeException("Error during Mapsafe initialization. Geometry can't be initialize.");
                }
            }

            serverOps = new _ServerOps(context, apiKey);
            serverOps.setHaasToken(this.settingsDbHelper.getHaasToken());
            syncAdapter = new _SyncAdapter(context, serverOps, dbMonitor, syncDao, dao);
            serverOps.getServerSettings().setServerType(serverType);
            serverOps.getServerSettings().setDeviceID(deviceID);
        } finally {
            if (!initMonitor) {
                dbMonitor.unlock();
            }
        }
    }

	/**
	 * Each file path falls back to the app's databases directory when no location is given. The
	 * extra "/" gives, for example, ".../databases//mapsafe.db", which the file system treats as
	 * one separator. Missing files are skipped.
	 */
	private void clearDBFiles() {
		Log.e(LOG, "Deleting metadata DB...");
		String mdDbPath = "";
		if (metaDataLocation != null && !metaDataLocation.isEmpty()) {
			mdDbPath = metaDataLocation;
		} else {
			mdDbPath = context.getApplicationInfo().dataDir + "/databases/";
		}
		mdDbPath += "/mapsafe.db";
		File db = new File(mdDbPath);
		if (db.exists()) {
			db.delete();
			Log.e(LOG, "Deleting metadata DB...Done");
		}
		Log.e(LOG, "Deleting cache DB...");
		
		String cDbPath = "";
		if (cacheLocation != null && !cacheLocation.isEmpty()) {
			cDbPath = cacheLocation;
		} else {
			cDbPath = context.getApplicationInfo().dataDir + "/databases/";
		}
		cDbPath += "/" + cacheDB_name;
		db = new File(cDbPath);
		if (db.exists()) {
			db.delete();
		}
		Log.e(LOG, "Deleting cache DB... Done");
		Log.e(LOG, "Deleting sync DB...");
		String sDbPath = "";
		if (cacheLocation != null && !cacheLocation.isEmpty()) {
			sDbPath = cacheLocation;
		} else {
			sDbPath = context.getApplicationInfo().dataDir + "/databases/";
		}
		sDbPath += "/mapsafe_sync.db";
		db = new File(sDbPath);
		if (db.exists()) {
			db.delete();
		}
		Log.e(LOG, "Deleting sync DB... Done");
	}

	// Creates, reloads and deletes a test item to check that the cache DB is usable.
	private boolean checkDBValidity() {
		// The flag is cleared on the way out, so after a rebuild the second check runs the real
		// create, load and delete test instead of failing again.
		if (dbInitException) {
			dbInitException = false;
			return false;
		}
		try {
			_SystemItem dummy = _SystemItem.create(this, "validityTest", null);
			dummy = _SystemItem.load(this, dummy.getLocalId());
			dummy.getGeometry();
			dao.deleteObject(TableNames.ENTITIES, dummy.getSourceId(), null, null, true);
			dao.deleteObject(TableNames.ITEM_ENTITIES, dummy.getSourceId(), null, null, false);
			dao.deleteObject(TableNames.ITEM_GEOMETRIES, dummy.getSourceId(), null, null, false);
			dao.deleteObject(TableNames.ITEM_ADDRESSES, dummy.getSourceId(), null, null, false);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public Safe createSafe(String name, String description) {
		// lockIfRequired returns true only when this call took the lock. In that case the call
		// wraps itself in its own transaction. When it returns false, the calling thread already
		// holds the lock (a user transaction), so the write joins that transaction and neither
		// commits nor unlocks.
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
		Safe safe = Safe.create(this, name, description);
		if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
        return safe;
	}
	
	/**
	 * Gets safe with specified local Id.
	 * @param localId
	 * @return Safe
	 */
	public Safe findSafeById(long localId) {
		// Reads take the lock the same way as writes but open no transaction.
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Safe safe = Safe.load(this, localId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return safe;
	}

	/**
	 * Gets safe with specified source Id.
	 * @param sourceId
	 * @return Safe
	 */
	public Safe findSafeBySourceId(String sourceId) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Safe safe = Safe.loadBySourceID(this, sourceId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return safe;
	}
	
	/**
	 * Gets all safes.
	 * @return Safe list.
	 */
	public List<Safe> getAllSafes(int maxResults, int skipFirst) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		List<Safe> safes = Safe.getAll(this, maxResults, skipFirst);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return safes;
	}
	
	/**
	 * Gets count of safes.
	 * @return
	 */
	public int getAllSafesCount() {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		int count = Safe.getCount(this);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return count;
	}
	
	/**
	 * Gets item with specified local ID.
	 * @param localId Item local Id.
	 * @return Item
	 */
	public Item findItemById(long localId) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Item item = Item.load(this, localId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return item;
	}

	/**
	 * Gets item with specified source Id.
	 * @param sourceId String
	 * @return Item
	 */
	public Item findItemBySourceId(String sourceId) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Item item = Item.loadBySourceID(this, sourceId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return item;
	}

	/**
	 * Gets items by source Ids.
	 * @param sourceIds String list
	 * @return Item List
	 */
	public List<Item> findItemsBySourceId(List<String> sourceIds) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		List<Item> item = Item.loadBySourceIDs(this, sourceIds);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return item;
	}
	
	/**
	 * Gets all items in a list form.
	 * @param maxResults Limit of items.
	 * @param skipFirst Count of items to skip.
	 * @return Item List
	 */
	public List<Item> getAllItems(int maxResults, int skipFirst) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		List<Item> items = Item.getAll(this, maxResults, skipFirst);
        if (lockFreed) {
			dbMonitor.unlock();
		}
		return items;
	}

    /**
     * Gets items count.
     * @return
     */
	public int getAllItemsCount() {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		int count = Item.getCount(this);
        if (lockFreed) {
			dbMonitor.unlock();
		}
		return count;
	}
	
	/**
     * Creates an Item object which is persisted locally. To push all
     * local changes to the server call the sync() method.
     * <p/>
     * If transaction is not started before call of this method then new internal transaction is started
     * and then committed right after all needed actions. Otherwise no internal transaction is started.
     * 
     * @param name Item name.
     * @param description Item description.
     */
    public Item createItem(String name, String description) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
        Item item = Item.create(this, name, description);
        if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
		return item;
    }
    
    /**
     * Creates a Tag object which is persisted locally. To push all
     * local changes to the server call the sync() method.
     * <p/>
     * If transaction is not started before call of this method then new internal transaction is started
     * and then committed right after all needed actions. Otherwise no internal transaction is started.
     * 
     * @param attrKey Tag value.
     */
    public Tag createTag(String attrKey) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
        Tag tag = Tag.create(this, attrKey);
        if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
		return tag;
    }
    
    /**
     * Gets tag with specified local ID.
     * @param localId Tag local id.
     * @return Tag with specified local ID.
     */
    public Tag findTagById(long localId) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Tag tag = Tag.load(this, localId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return tag;
    }
    
    /**
     * Gets tag with same source Id.
     * @param sourceId Tag source Id.
     * @return Tag with specified source Id.
     */
    public Tag findTagBySourceId(String sourceId) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		Tag tag = Tag.loadBySourceID(this, sourceId);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return tag;
    }
    
    /**
     * Gets all tags.
     * @param maxResults Max items.
     * @param skipFirst Skip first items count.
     * @return List of items
     */
    public List<Tag> getAllTags(int maxResults, int skipFirst) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		List<Tag> tags = Tag.getAll(this, maxResults, skipFirst);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return tags;
    }
    
    /**
     * Gets count of all tags.
     * @return Tags count
     */
    public int getAllTagsCount() {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		int count = Tag.getCount(this);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return count;
    }
    
    /**
     * Gets attributes by condition.
     * @param where Condition string for query.
     * @param selectionArgs Condition arguments. If they are used condition must be constructed with '?' insted of arguments.
     * @param limit Limit of items to be loaded.
     * @param offset Skip count.
     * @return List of items
     */
    public List<Attribute> getAllAttributes(String where, String[] selectionArgs, int limit, int offset) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		List<Attribute> attrs = Attribute.getAllByCondition(this, where, selectionArgs, null, limit, offset);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return attrs;
    }

    /**
     * Stores an access token of an external account provider for the application user.
     * The token is used to obtain the Map Safe user Id on the next synchronization.
     *
     * @param provider the name of the external account provider.
     * @param accessToken String, non-revoked access token.
     * @throws IllegalConcurrentAccessException if a synchronization is running or the calling
     *         thread has an open user transaction.
     */
    public void addAccessToken(String provider, String accessToken) throws IllegalConcurrentAccessException {
        // Credentials cannot change during a sync, or from the thread holding an open user
        // transaction.
        if (syncInProgress) {
            throw new IllegalConcurrentAccessException("Synchronization has to be finished first");
        }
        if (dbMonitor.isInLockingThread() && isInUserTransaction) {
        	throw new IllegalConcurrentAccessException(
        			"Synchronization tasks can't be run from the thread with open user transaction");
        }        
        // The credential is bound to this instance's application user id.
        _Credential credential = new _Credential();
        credential.setAccessToken(accessToken);
        credential.setProvider(provider);
        credential.setDeveloperUserId(applicationUserId);
        settingsDbHelper.addCredential(credential);
    }

    /**
     * Gets current server type.
     * @return Server type.
     */
	public ServerType getServerType() {
		return getServerSettings().getServerType();
	}
    
    _ServerOps.ServerSettings getServerSettings() {
        return serverOps.getServerSettings();
    }
    
    /**
     * Enables proxy settings.
     * @param proxyHost
     * @param proxyPort
     * @param type
     * @throws IllegalConcurrentAccessException 
     */
    public void setProxy(String proxyHost, int proxyPort, Proxy.Type type) throws IllegalConcurrentAccessException {
        // Only a running sync blocks proxy changes. An open user transaction does not.
        if (syncInProgress) {
            throw new IllegalConcurrentAccessException("Synchronization has to be finished first");
        }
        serverOps.getServerSettings().setProxy(proxyHost, proxyPort, type);
    }
    
    /**
     * Does synchronization.
     * <p/>
     * Pushes local changes, then pulls changes from the server and analyzes the database.
     */
	public void sync() throws TokenRevokedException, NoCredentialsException, ServerCommunicationException, 
			IllegalConcurrentAccessException {
		// The guard rejects a second sync and a sync started from the thread that has an open user
		// transaction. That thread holds the lock the sync would wait for.
		    synchronized (syncInProgress) {
		        if (syncInProgress) {
		            throw new IllegalConcurrentAccessException("Only one synchronization can be run at a time!");
		        }
		        if (dbMonitor.isInLockingThread() && isInUserTransaction) {
		        	throw new IllegalConcurrentAccessException(
		        			"Synchronization tasks can't be run from the thread with open user transaction");
		        }
		        syncInProgress = true;
		    }
		try {
			// Checked after the guard, so a missing server type also resets syncInProgress through
			// finally.
			if (serverOps.getServerSettings().getServerType() == null) {
				throw new ServerCommunicationException("No server type provided.");
			}
			// Order matters: local changes are pushed before server changes are pulled, and the
			// database is analysed only after both finish.
			pushSync(false);
			pullSync(false);
			analyzeDB();
		} catch (TransactionException e) {
			e.printStackTrace();
			throw new IllegalConcurrentAccessException("Only one synchronization can be run at a time!");
		} finally {
			syncInProgress = false;
		}
	}
	
	/**
	 * Same as sync(), but passes true so the adapter runs push and pull with inTransaction set.
	 */
	public void syncAllInOne() throws TokenRevokedException, NoCredentialsException, ServerCommunicationException,
			IllegalConcurrentAccessException {
		    synchronized (syncInProgress) {
		        if (syncInProgress) {
		            throw new IllegalConcurrentAccessException("Only one synchronization can be run at a time!");
		        }
		        if (dbMonitor.isInLockingThread() && isInUserTransaction) {
		        	throw new IllegalConcurrentAccessException(
		        			"Synchronization tasks can't be run from the thread with open user transaction");
		        }
		        syncInProgress = true;
		    }
		try {
			if (serverOps.getServerSettings().getServerType() == null) {
				throw new ServerCommunicationException("No server type provided.");
			}
			pushSync(true);
			pullSync(true);
			analyzeDB();
		} catch (TransactionException e) {
			e.printStackTrace();
			throw new IllegalConcurrentAccessException("Only one synchronization can be run at a time!");
		} finally {
			syncInProgress = false;
		}
	}
	
	private void pushSync(boolean inTransaction) throws NoCredentialsException, ServerCommunicationException,
			TokenRevokedException, TransactionException {
		// Credentials are checked before each phase. A revoked token or a missing credential marks
		// the claimed credential invalid before the exception is rethrown.
		_Credential claimedCredential = checkCredentials();
		try {
			syncAdapter.pushSync(claimedCredential, inTransaction);
		} catch (TokenRevokedException ex) {
			settingsDbHelper.setCredentialInvalid(claimedCredential);
			throw ex;
		} catch (NoCredentialsException ex) {
			settingsDbHelper.setCredentialInvalid(claimedCredential);
			throw ex;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerCommunicationException("Can't create temp file.");
		}
	}

	private _Credential checkCredentials() throws NoCredentialsException, ServerCommunicationException, 
			TokenRevokedException, TransactionException {
		_Credential claimedCredential = settingsDbHelper.getValidCredential();
		if (claimedCredential == null) {
			throw new NoCredentialsException("No valid credentials found");
		}
		// The token is fetched from the server only when none is stored, then kept for later
		// syncs.
		if (settingsDbHelper.getHaasToken() == null) {
			String token = serverOps.retrieveHaasToken();
			settingsDbHelper.setHaasToken(token);
		}
		if (!claimedCredential.isSynced()) {
			// The network lookup runs before the lock is taken, so the database is not held while
			// waiting on the server.
			String mapsafeUserId = serverOps.getUserId(
					claimedCredential.getAccessToken(),
					claimedCredential.getProvider()
			).getUserId();
			dbMonitor.lockIfRequired(Priority.Sync);
			dbMonitor.startTransaction();
			// An existing Map Safe user id is never overwritten. Only the first synced credential
			// sets it. The credential is still marked synced, so the lookup does not repeat.
			if (TextUtils.isEmpty(getSyncSettings().getMapsafeUserId())) {
				dao.setMapsafeUserId(mapsafeUserId);
			}
			settingsDbHelper.setCredentialSynced(claimedCredential);
			dbMonitor.commitTransaction(Priority.Sync);
			dbMonitor.unlock();
		}
		return claimedCredential;
	}

	private void pullSync(boolean inTransaction) throws NoCredentialsException, ServerCommunicationException,
			TokenRevokedException, TransactionException {
		_Credential claimedCredential = checkCredentials();
		try {
			syncAdapter.pullSync(claimedCredential, inTransaction);
		} catch (TokenRevokedException ex) {
			settingsDbHelper.setCredentialInvalid(claimedCredential);
			throw ex;
		} catch (NoCredentialsException ex) {
			settingsDbHelper.setCredentialInvalid(claimedCredential);
			throw ex;
		}
	}

	/**
     * 
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @param groupBy
     * @param limit
     * @param offset
     * @return Cursor to be closed
     */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String groupBy, int limit, int offset) {
    	// The lock covers only the query call. The cursor is returned after unlock and must be
    	// closed by the caller.
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		try {
			return dao.query(uri, projection, selection, selectionArgs,
					sortOrder, groupBy, limit, offset);
		} finally {
			if (lockFreed) {
				dbMonitor.unlock();
			}
		}
	}

	/**
	 * 
	 * @param uri
	 * @param values
	 * @return Row uri
	 */
	public Uri insert(Uri uri, ContentValues values) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
		Uri result;
		try {
			result = dao.insert(uri, values);
		} catch (RuntimeException e) {
			abortAutoTransaction(lockFreed);
			throw e;
		}
		if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
		return result;
	}

	/**
	 * Ends the transaction of a DAO call that threw: its writes are rolled back and the lock is
	 * freed, when this call took it.
	 */
	private void abortAutoTransaction(boolean lockFreed) {
		if (lockFreed) {
			dbMonitor.rollbackTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
	}

	/**
	 * 
	 * @param uri
	 * @param values
	 * @param selection condition string without keyword WHERE
	 * @param selectionArgs
	 * @return
	 */
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
		int result;
		try {
			result = dao.update(uri, values, selection, selectionArgs);
		} catch (RuntimeException e) {
			abortAutoTransaction(lockFreed);
			throw e;
		}
		if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
		return result;
	}

	/**
	 * 
	 * @param uri
	 * @param selection condition string without keyword WHERE
	 * @param selectionArgs
	 * @return
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
    	boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		if (lockFreed) {
			dbMonitor.startTransaction();
		}
		int result;
		try {
			result = dao.delete(uri, selection, selectionArgs);
		} catch (RuntimeException e) {
			abortAutoTransaction(lockFreed);
			throw e;
		}
		if (lockFreed) {
			dbMonitor.commitTransaction(Priority.Auto);
			dbMonitor.unlock();
		}
		return result;
	}

	public List<Item> searchItems(String sql) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		SearchRequest request = new SearchRequest();
		List<Item> items = request.searchItems(this, sql);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return items;
	}
	
	/**
	 * Performs a search based on logical expression.
	 * @param where WHERE clause as logical expression.
	 * @return List of item Ids.
	 */
	public List<Long> searchItemIds(String where) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		SearchRequest request = new SearchRequest();
		List<Long> itemIds = request.searchItemIds(this, where);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return itemIds;
	}
	
	/**
	 * Performs aggregate search over a field of the found items.
	 * @param logicalQuery 
	 * @param groupField 
	 * @param method 
	 * @param aggregateField 
	 * @param sort 
	 * @return
	 */
	public List<AggregateResult> searchItemsAggregate(
			String logicalQuery, String groupField,
			AggregateResult.AggregationMethod method, String aggregateField,
			AggregateResult.AggregationSort sort) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		SearchRequest request = new SearchRequest();
		List<AggregateResult> result = request.searchItemsAggregate(this, logicalQuery, groupField,
			method, aggregateField, sort);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return result;
	}
	
	public List<Safe> searchSafes(String sql) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		SearchRequest request = new SearchRequest();
		List<Safe> result = request.searchSafes(this, sql);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return result;
	}

	/**
	 * Performs a search based on logical expression.
	 * @param where WHERE clause as logical expression.
	 * @return List of safe Ids.
	 */
	public List<Long> searchSafeIds(String where) {
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		SearchRequest request = new SearchRequest();
		List<Long> result = request.searchSafeIds(this, where);
		if (lockFreed) {
			dbMonitor.unlock();
		}
        return result;
	}

	/**
	 * Sets object types filter for data synchronized.
     * @param typeKey
	 * @throws IllegalConcurrentAccessException 
     */
    public void setObjectTypesFilter(String[] typeKey) throws IllegalConcurrentAccessException {
        // The settings use Sync priority. They are refused while a sync runs or from the
        // user-transaction thread, so lockIfRequired here always takes the lock and commit and
        // unlock are unconditional.
        if (syncInProgress) {
            throw new IllegalConcurrentAccessException("Synchronization has to be finished first");
        }
        if (dbMonitor.isInLockingThread() && isInUserTransaction) {
        	throw new IllegalConcurrentAccessException(
        			"Synchronization tasks can't be run from the thread with open user transaction");
        }        
    	dbMonitor.lockIfRequired(Priority.Sync);
		dbMonitor.startTransaction();
		dao.setObjectTypesFilter(typeKey);
		dbMonitor.commitTransaction(Priority.Sync);
		dbMonitor.unlock();
    }
    
    /**
     * Get entity type filter for sync.
     * @return
     */
    public String[] getObjectTypesFilter() {
    	// The filter is stored comma-joined. "a,b" returns {"a", "b"}. An empty stored value
    	// returns {""}, an array of one empty string, not an empty array.
    	return getSyncSettings().
    			getObjectTypesFilter().split(",");
    }
    
    /**
     * Sets API keys filter for data synchronized.
     * @param apiKey
     * @throws IllegalConcurrentAccessException 
     */
    public void setApiKeysFilter(String[] apiKey) throws IllegalConcurrentAccessException {
        if (syncInProgress) {
            throw new IllegalConcurrentAccessException("Synchronization has to be finished first");
        }
        if (dbMonitor.isInLockingThread() && isInUserTransaction) {
        	throw new IllegalConcurrentAccessException(
        			"Synchronization tasks can't be run from the thread with open user transaction");
        }
    	dbMonitor.lockIfRequired(Priority.Sync);
		dbMonitor.startTransaction();
		dao.setApiKeysFilter(apiKey);
		dbMonitor.commitTransaction(Priority.Sync);
		dbMonitor.unlock();
    }
    
    /**
     * Get apikey filter for sync.
     * @return
     */
    public String[] getApiKeysFilter() {
    	// Same comma-split rules as getObjectTypesFilter: an empty stored value yields {""}.
    	return getSyncSettings().
    			getApiKeysFilter().split(",");
    }
    
	public List<Item> getHybridSubsriptions() {
		// The LIKE pattern matches any object_type that contains the subscription marker. The lock
		// covers only this item query, not the attribute loading in the loop.
		boolean lockFreed = dbMonitor.lockIfRequired(Priority.Auto);
		String where = TableNames.ITEM_ENTITIES
				+ ".object_type LIKE ?";
		List<Item> items = Item.loadConditionList(this,
				_PrivateContract.SystemItems.CONTENT_URI, where,
				new String[] { "%cloudmade.com:subscriptions%" }, null, 0, 0);
		if (lockFreed) {
			dbMonitor.unlock();
		}
		final List<Item> filtered = new ArrayList<Item>();
		for (Item item : items) {
			List<Attribute> attrs = new ArrayList<Attribute>();

			android.net.Uri uri = ContentUris.withAppendedId(
					Items.CONTENT_URI, item.getLocalId());
			android.net.Uri attrUri = Uri.withAppendedPath(uri, "attributes");
			// Only system attributes ("system=?" with "1") are loaded and attached to the item
			// before filtering.
			attrs = Attribute.loadConditionList(this, attrUri,
					"system=?",
					new String[] { "1" }, null, -1, -1, item);

			item.attributes = attrs;

			// Keep only complete subscriptions that belong to this device.
			if (item.findAttributesByKey("EntityType").size() == 0
					|| item.findAttributesByKey("StartDate").size() == 0
					|| item.findAttributesByKey("EndDate").size() == 0
					|| item.findAttributesByKey("EntityName").size() == 0
					|| item.findAttributesByKey("SerialNumber").size() == 0
					|| item.findAttributesByKey("SerialNumber").get(0).getValue() == null
					|| !item.findAttributesByKey("SerialNumber").get(0).getValue().equalsIgnoreCase(deviceID)
					)
				continue;
			filtered.add(item);
		}
		return filtered;
	}
	
	/**
	 * The flag is set before the lock is taken. A second call from any thread fails immediately
	 * instead of waiting on the lock.
	 */
	public void startTransaction() throws TransactionException {
    	synchronized (isInUserTransaction) {
    		if (isInUserTransaction) {
    			throw new TransactionException(
    					"Transaction has already been started. Either commit or rollback before starting new one");
    		} else {
    	    	isInUserTransaction = true;
    		}
    	}
    	// User priority. The lock stays held until commitTransaction or rollbackTransaction runs
    	// on the same thread.
    	dbMonitor.lockIfRequired(Priority.User);
    	dbMonitor.startTransaction();
	}
	
	public void commitTransaction() throws TransactionException {
		synchronized (isInUserTransaction) {
			if (!isInUserTransaction) {
				throw new TransactionException("No transaction in progress");
			} else {
				// The flag is cleared only after the monitor check succeeds, so a commit attempted
				// from another thread throws and leaves the user transaction open.
				if (!dbMonitor.commitTransaction(Priority.User)) {
					throw new TransactionException(
							"Transaction has been started in other thread! Should be ended in the same");
				} else {
					isInUserTransaction = false;
					dbMonitor.unlock();
				}
			}
		}
	}
	
	public void rollbackTransaction() throws TransactionException {
		synchronized (isInUserTransaction) {
			if (!isInUserTransaction) {
				throw new TransactionException("No transaction in progress");
			} else {
				// Same rules as commitTransaction: the flag is cleared and unlock runs only
				// when the rollback came from the starting thread.
				if (!dbMonitor.rollbackTransaction(Priority.User)) {
					throw new TransactionException(
							"Transaction has been started in other thread! Should be ended in the same");
				} else {
					isInUserTransaction = false;
					dbMonitor.unlock();
				}
			}
		}
	}
	
	/**
	 * 	Get Sync settings object
	 * @return _SyncSettings object
	 */
	protected _SyncSettings getSyncSettings() {
		return dao.getSyncSettings();
	}
	
    /**
     * Static, so it reports a user transaction opened through any instance.
     */
    public static boolean isInUserTransaction() {
		return isInUserTransaction;
	}

	public void analyzeDB() {
		dao.analyzeDB();
	}
}
