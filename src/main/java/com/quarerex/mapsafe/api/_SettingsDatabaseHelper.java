/*
 * Keeps per-install settings in a SQLite file named mapsafe.db, placed under the cache directory
 * when one is given. It stores a settings row that pairs the application user with the name of
 * that user's cache database, provider credentials, and one device metadata token. The constructor
 * opens the writable database before writing the settings row, so every other method can assume db
 * is open. Each write method runs its statements between startTransaction and either
 * commitTransaction or rollbackTransaction, and swallows exceptions. getHaasToken reads the token
 * lazily and caches it in haasToken, which setHaasToken refreshes after a successful insert.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.quarerex.mapsafe.spatialite.wrapper.sqlite.SQLiteDatabase;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;

class _SettingsDatabaseHelper extends _BaseDatabaseHelper implements _MapsafeTransactionDAO {

	private static final String SETTINGS_DB_FILENAME = "mapsafe.db";
	private SQLiteDatabase db = null;

	private String applicationUserId;
	private String apiKey;
	/**
	 * Cached device token; while it stays null, getHaasToken queries the table again on every
	 * call.
	 */
	private String haasToken = null;

	/**
	 * Set by createSettingsIfRequired from the user id and API key, before the settings insert
	 * runs.
	 */
	protected String CACHE_DB_FILENAME = null;

	_SettingsDatabaseHelper(Context context, String cacheLocation, String applicationUserId, String apiKey) {
		// A null or empty cacheLocation yields the bare file name; otherwise the location becomes
		// the directory prefix.
		super(context, ((!TextUtils.isEmpty(cacheLocation)) ? cacheLocation + "/" : "") + SETTINGS_DB_FILENAME);
		db = getWritableDatabase();
		this.applicationUserId = applicationUserId;
		this.apiKey = apiKey;
		// Runs after the fields are assigned because it reads applicationUserId and apiKey.
		createSettingsIfRequired();
	}

	@Override
	protected void createDB(SQLiteDatabase db) {
		createTable(db, "settings", _TableHelper.getSettingsEntityDefinition().getColumnDefinitions());
		createTable(db, "credentials", _TableHelper.getCredentialsEntityDefinition().getColumnDefinitions());
		createTable(db, "device_metadata", _TableHelper.getDeviceMetadataEntityDefinition().getColumnDefinitions());
	}

	@Override
	protected void upgradeDB(SQLiteDatabase db) {
	    if (db.getVersion() == 1) {
	        // version 1 databases lack the device metadata table
	        createTable(db, "device_metadata", _TableHelper.getDeviceMetadataEntityDefinition().getColumnDefinitions());
	    }
	}

	/**
	 * Records the application user and the derived cache file name in settings. With
	 * CONFLICT_FAIL, an insert that breaks a table constraint fails instead of replacing the
	 * stored row. Any exception ends the transaction without marking it successful, so the
	 * constructor still completes.
	 */
	private void createSettingsIfRequired() {

		startTransaction();

		try {

			//CALCULATE LOCAL DB NAME
			CACHE_DB_FILENAME = _Utils.getUserDBFileName(applicationUserId, apiKey);

			ContentValues settingValues = new ContentValues();
			settingValues.put("application_user_id ", applicationUserId);
			settingValues.put("user_db_filename", CACHE_DB_FILENAME);
			
			db.insertWithOnConflict("settings", null, settingValues, CONFLICT_FAIL);

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
		}

	}

	public String getHaasToken() {

		if (haasToken == null) {

			// Only the first row is read; setHaasToken keeps the table at one row.
			Cursor metadataCursor = db.query("device_metadata", new String[] { "haas_token" }, null, null, null, null, null);

			if (metadataCursor.moveToNext()) {
				haasToken = metadataCursor.getString(0);
			}

			if (metadataCursor != null) {
				metadataCursor.close();
			}
		}

		return haasToken;
	}

	/**
	 * Returns the valid credential with the lowest _id for the current application user, or null
	 * when there is none. Flags are read as text and compared with "1", and the provider name is
	 * lower-cased.
	 */
	public _Credential getValidCredential() {

		_Credential credential = null;
		Cursor credentialsCursor = db.query("credentials", null, "application_user_id=? AND is_valid=?", new String[] {applicationUserId, "1"}, null, null,
				"_id asc");

		if (credentialsCursor.moveToNext()) {
			credential = new _Credential();
			credential.setAccessToken(credentialsCursor.getString(credentialsCursor.getColumnIndex("access_token")));
			credential.setProvider(credentialsCursor.getString(credentialsCursor.getColumnIndex("provider_name")).toLowerCase());
			credential.setSynced("1".equals(credentialsCursor.getString(credentialsCursor.getColumnIndex("is_synced"))));
			credential.setValid("1".equals(credentialsCursor.getString(credentialsCursor.getColumnIndex("is_valid"))));
			credential.set_id(credentialsCursor.getLong(credentialsCursor.getColumnIndex("_id")));
		}

		if (credentialsCursor != null) {
			credentialsCursor.close();
		}
		return credential;
	}

	public void addCredential(_Credential credential) {

		startTransaction();

		try {

			// Removes every row with the same provider name, whichever user it belongs to, so one
			// row per provider remains after the insert.
			db.delete("credentials", "provider_name=?", new String[] { credential.getProvider() });

			ContentValues credentialValues = new ContentValues();
			credentialValues.put("application_user_id", credential.getApplicationUserId());
			credentialValues.put("provider_name", credential.getProvider());
			credentialValues.put("access_token", credential.getAccessToken());

			long _id = db.insert("credentials", null, credentialValues);

			// Writes the new row id back into the caller's object, so later setCredentialSynced or
			// setCredentialInvalid calls can target the row by _id.
			credential.set_id(_id);

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
		}
	}

	/**
	 * Marks the row with the credential's _id as synced and sets the same flag on the passed
	 * object.
	 */
	public void setCredentialSynced(_Credential credential) {

		startTransaction();

		try {

			credential.setSynced(true);

			ContentValues credentialValues = new ContentValues();
			credentialValues.put("is_synced", "1");

			db.update("credentials", credentialValues, "_id=?", new String[] {"" + credential.get_id()});

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
		}

	}

	/**
	 * Marks the row with the credential's _id as no longer valid, so getValidCredential skips it
	 * from then on.
	 */
	public void setCredentialInvalid(_Credential credential) {

		startTransaction();

		try {

			credential.setValid(false);

			ContentValues credentialValues = new ContentValues();
			credentialValues.put("is_valid", "0");

			db.update("credentials", credentialValues, "_id=?", new String[] {"" + credential.get_id()});

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
		}

	}

	public void setHaasToken(String token) {

		startTransaction();

		try {

			// Clears all rows first, so the table holds only the new token.
			db.delete("device_metadata", null, null);

			ContentValues haasValues = new ContentValues();
			haasValues.put("haas_token", token);
			// An insert result of -1 ends the transaction unmarked and leaves the cached token
			// unchanged.
			if (db.insert("device_metadata", null, haasValues) == -1) {
				rollbackTransaction();
				return;
			}
			haasToken = token;
			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
		}
	}

	@Override
	public void startTransaction() {
		db.beginTransaction();
	}

	@Override
	public void commitTransaction() {
		// Marking success before ending the transaction keeps its changes; rollbackTransaction
		// ends it without that mark.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void rollbackTransaction() {
		db.endTransaction();
	}

	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			db.close();
		}
		super.finalize();
	}
}
