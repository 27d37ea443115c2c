package com.quarerex.mapsafe.api;

import android.net.Uri;
import android.provider.BaseColumns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MapSafeContract {

	public static final String AUTHORITY = "com.quarerex.mapsafe";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Inserted as the first path segment of every content URI, so changing it moves every endpoint
	 * at once.
	 */
	private static final String PROVIDER_VERSION = "v2";

	protected interface SafeColumns extends BaseMetaDataColumns {

		String NAME = "name";
		
		String DESCRIPTION = "description";
	}

	interface IDColumn {

		String ID = "id";
	}

	/**
	 * Shared by every entity column set: each one gets user_id and read_only.
	 */
	interface BaseMetaDataColumns {

		String USER_ID = "user_id";
		String READ_ONLY = "read_only";
	}

	protected interface AttributeColumns extends BaseMetaDataColumns {

		String KEY = "key";
		String METADATA = "metadata";
		String TYPE = "type";
		String BINARY_VALUE = "binary_value";
		String TEXT_VALUE = "text_value";
		String NUMBER_VALUE = "number_value";
		String TIMESTAMP_VALUE = "timestamp_value";
	}

	protected interface ItemColumns extends BaseMetaDataColumns {

		String NAME = "name";
		String DESCRIPTION = "description";
		String OBJECT_TYPE = "object_type";
		String PROVIDER_NAME = "provider_name";
		String PROVIDER_KEY = "provider_key";
		String ACCESS_GROUP_NAME = "access_group_name";
		String TOKEN = "token";
		String EXPIRES_AT = "expires_at";
	}

	/**
	 * Links a child row to its owning entity by local id and by global entity id.
	 */
	interface EntityChildColumns {

		String ENTITY_LOCAL_ID = "entity_local_id";
		String ENTITY_ID = "entity_id";
	}

	interface AuditColumns {

		String CREATED_AT = "created_at";
		String UPDATED_AT = "updated_at";
	}

	protected interface GeometryColumns extends BaseMetaDataColumns {

		String GEOMETRY = "geometry";
	}

	protected interface TagColumns extends BaseMetaDataColumns {

		String VALUE = "value";
	}

	protected interface AddressColumns extends BaseMetaDataColumns {

		String HOUSE = "house";
		String STREET = "street";
		String DISTRICT = "district";
		String REGION = "region";
		String CITY = "city";
		String ZIP = "zip";
		String STATE = "state";
		String COUNTRY = "country";
	}

	protected static Uri createContentUri(final String defaultPath) {

		Uri.Builder uriBuilder = AUTHORITY_URI.buildUpon().appendPath(PROVIDER_VERSION).appendPath(defaultPath);

		return uriBuilder.build();
	}

	public static final class Safes implements SafeColumns, EntityChildColumns, AuditColumns, BaseColumns {

		public static final String CONTENT_DIRECTORY = "safes";

		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Safes() {

		}
	}

	public static final class Items implements ItemColumns, EntityChildColumns, AuditColumns, BaseColumns {

		public static final String CONTENT_DIRECTORY = "items";

		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Items() {

		}
	}

	/**
	 * Unlike Items, Safes and Tags, attributes carry an extra id column and no created_at or
	 * updated_at columns.
	 */
	public static final class Attributes implements AttributeColumns, EntityChildColumns, BaseColumns, IDColumn {

		public static final String CONTENT_DIRECTORY = "attributes";

		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Attributes() {

		}
	}

	public static final class Tags implements TagColumns, EntityChildColumns, AuditColumns, BaseColumns {

		public static final String CONTENT_DIRECTORY = "tags";

		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Tags() {

		}
	}

	/**
	 * Geometries and Addresses, like Attributes, have no audit timestamp columns.
	 */
	public static final class Geometries implements GeometryColumns, EntityChildColumns, BaseColumns {

		public static final String CONTENT_DIRECTORY = "geometries";

		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Geometries() {

		}
	}

	public static final class Addresses implements AddressColumns, EntityChildColumns, BaseColumns {

		public static final String CONTENT_DIRECTORY = "addresses";
		public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY);

		private Addresses() {

		}
	}

	public static final class DateFormats {
		public static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		private static SimpleDateFormat[] formats = new SimpleDateFormat[] { sdf1 };
		static {
			// Runs when the class is first used, so every parse reads timestamps as UTC.
			sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * Synchronized because SimpleDateFormat keeps mutable state and is not safe to share
		 * across threads.
		 */
		public static synchronized Date parseDate(String date) {
			Date result = null;
			// Tries each format in order and keeps the first that succeeds; with only sdf1 listed,
			// a string it cannot parse gives null.
			for (SimpleDateFormat sdf1 : formats) {
				try {
					result = sdf1.parse(date);
					break;
				} catch (ParseException e) {
					// try the next format
				}
			}
			return result;
		}
	}

}
