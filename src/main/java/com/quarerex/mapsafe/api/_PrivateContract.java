package com.quarerex.mapsafe.api;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Some special things place in private for the content Providers.
 * 
 *
 */

class _PrivateContract extends MapSafeContract {

		/**
		 * Private meta data columns of an entity.
		 * 
		 */
		protected interface PrivateMetaDataColumns {

			/**
			 * Kept out of the public contract. SyncPushEntitiesColumns uses the same column name.
			 */
			public static final String LOCAL_USN = "local_usn";

			/**
			 * The entity is marked for deletion.
			 */
			public static final String DELETED = "deleted";
	
		}

		protected interface EntityColumns {

			public static final String USN = "usn";

			/**
			 * The type associeted with this item.
			 */
			public static final String TYPE = "type";
			
			
			/**
			 *  a string that can be used to distinguish user data sets from party data
			 */
			public static final String SYSTEM= "system";
			
			/**
			 * this attribute should be a String representation of the time at which the modification time of this entity was used last in the push_usn field
			 */
			final static String MODIFY_TIME_PUSH_USN = "mod_time_push_usn";

		}

		
		/**
		 * The links table.
		 * 
		 */
		protected interface LinksColumns {
			/**
			 * The UUID associeted with the entity that this item is linked to.
			 */
			public static final String TO_ENTITY_ID = "to_entity_id";

			/**
			 * The ID of the entity that this item is linked to. This is always local IDs.
			 */
			public static final String TO_ENTITY_LOCAL_ID = "to_entity_local_id";		
		}

    	/**
		 * The credentials
		 * 
		 */
		protected interface CredentialsColumns {

			/**
			 * The name of the provider
			 */
			static final String PROVIDER_NAME = "provider_name";
			
			/**
			 * The access token
			 */
			static final String ACCESS_TOKEN = "access_token";
			
			/**
			 * The appliction level user id corresponding to this credential
			 */
			static final String APPLICATION_USER_ID = "application_user_id";

			/**
			 * Counterpart of _Credential.isSynced(), which defaults to false.
			 */
			static final String IS_SYNCED = "is_synced";
			
			/**
			 * Counterpart of _Credential.isValid(), which defaults to true.
			 */
			static final String IS_VALID = "is_valid";
		}

		/**
		 * Cannot be instantiated. It only combines the credential column names with BaseColumns
		 * _ID and _COUNT.
		 */
		static final class Credentials implements CredentialsColumns, BaseColumns {
			private Credentials() {
			}
		}
		
	       /**
	     * The Settings table
	     * 
	     */
	    protected interface SettingsColumns {

	        static final String USER_DB_FILENAME = "user_db_filename";
	        static final String APPLICATION_USER_ID = "application_user_id ";
	      
	    }

	    /**
	     * Cannot be instantiated. It combines the settings column names with BaseColumns.
	     */
	    static final class Settings implements SettingsColumns, BaseColumns {
	        private Settings() {
	        }
	    }
				
	    
	    
		/**
		 * The pull settings table.
		 * 
		 */
		protected interface SyncSettingsColumns {

			static final String PULL_TIME = "pull_time";
			static final String PUSH_TIME = "push_time";

			static final String PULL_USN = "pull_usn";
			static final String PUSH_USN = "push_usn";

			static final String LAST_LOCAL_USN = "last_local_usn";

			static final String MAPSAFE_USER_ID = "mapsafe_user_id";
			
			static final String APIKEYS_FILTER = "apikeys_filter";

			static final String OBJECT_TYPES_FILTER = "object_types_filter";
			

		}
	
		/**
		 * Cannot be instantiated. It groups the pull and push times and USNs kept between sync
		 * cycles.
		 */
		static final class SyncSettings implements SyncSettingsColumns, BaseColumns {
			private SyncSettings() {
			}
		}

		/**
		 * Simple implementations.
		 *
		 */
		static final class Entities implements EntityColumns, BaseColumns, IDColumn, AuditColumns {
		}

		/**
		 * TO_ENTITY_ID holds the target UUID and TO_ENTITY_LOCAL_ID the local id of the same
		 * target.
		 */
		static final class Links implements LinksColumns, EntityChildColumns, AuditColumns, BaseColumns {
		}

		/**
		 * The fields for meta data of the sync database
		 *
		 */
		protected interface DatabaseMetadataColumns {
		
			/**
			 * This is a symbolically name identifying the sdk thta was used to generate this database.
			 * Typical values would like SDKName= Android SDK	
			 */
			static final String SDK_NAME="sdk_name";
			
			/**
			 * The version number of the SDK
			 */
			static final String SDK_VERSION ="sdk_version";
			
			/**
			 * The UUID of the database that was been copied.
			 */
			static final String DATABASE_ID="database_id";		
			
			static final String CREATION_DATE="creation_date";		
			
		}

		/**
		 * Columns for the push data
		 *
		 */
		protected interface SyncPushEntitiesColumns {
			
			/**
			 * The entity to push, serialized as JSON and stored with its local USN and both ids.
			 */
			static final String PUSH_ENTITY_JSON="push_entity_json";
			/**
			 * Same string as PrivateMetaDataColumns.LOCAL_USN, so a query that joins both tables
			 * must qualify it.
			 */
			static final String LOCAL_USN="local_usn";
			static final String ENTITY_LOCAL_ID="entity_local_id";
			static final String ENTITY_ID="entity_id";

		}

		/**
		 * Columns for the push data
		 *
		 */
		protected interface SyncPushEntityChildsColumns {
			
			/**
			 * Child rows are tied to their parent only through ENTITY_ID.
			 */
			static final String PUSH_CHILD_JSON="push_child_json";
			static final String ENTITY_ID="entity_id";
		}

		static final class DeviceMetadata implements DeviceMetadataColumns, BaseColumns {
			private DeviceMetadata() {}
		}

		/**
		 * used for haas
		 */
		protected interface DeviceMetadataColumns {
			static final String HAAS_TOKEN="haas_token";		
		}	
		
		static final class DatabaseMetadata implements DatabaseMetadataColumns, BaseColumns {
			private DatabaseMetadata() {}
		}
				
		/**
		 * Implements no BaseColumns, so these push tables get no _ID or _COUNT constants.
		 */
		static final class SyncPushEntities implements SyncPushEntitiesColumns {
			private SyncPushEntities() {}
		}

		static final class SyncPushEntityChilds implements SyncPushEntityChildsColumns {
			private SyncPushEntityChilds() {}
		}

	    /**
	     * The system items
	     * 
	     */
		static final class SystemItems implements ItemColumns, EntityChildColumns, AuditColumns, BaseColumns{
			public static final String CONTENT_DIRECTORY = "systemItems";

			/**
			 * _PublishMessage stores its rows under this URI instead of the public items URI.
			 */
			public static final Uri CONTENT_URI = createContentUri(CONTENT_DIRECTORY );

			private SystemItems() {}
		}

}
