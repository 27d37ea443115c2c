/*
 * Builds the column layouts of the library's tables as sets of column definitions, each made by a
 * _ColumnDefinition factory call given a column name, an SQL type and constraint string and, for
 * indexed columns, a boolean flag. Two private subclasses stack shared columns:
 * BaseTableDefinition's constructor adds _id and four more columns, and
 * EntityChildTableDefinition's constructor then adds the entity_id and entity_local_id references.
 * Each static factory starts from one of the three levels, appends its own columns through the
 * live set and returns a fresh object, so calls share no state. Because the store is a HashSet,
 * the order of adds does not fix column order.
 */
package com.quarerex.mapsafe.api;

import java.util.HashSet;
import java.util.Set;

class _TableHelper {
    // Helper definitions for internal tables

    protected static class TableDefinition {
        /**
         * Filled by the constructors and factories directly through this protected field; being a
         * HashSet it keeps no insertion order, and whether two definitions with the same name
         * collapse into one depends on how _ColumnDefinition defines equality.
         */
        protected Set<_ColumnDefinition> columnDefinitions = new HashSet<_ColumnDefinition>();

        /**
         * Hands out the live set rather than a copy, which is how every factory below appends
         * columns after construction; anything a caller adds changes this definition too.
         */
        public Set<_ColumnDefinition> getColumnDefinitions() {
            return columnDefinitions;
        }
    }

    private static class BaseTableDefinition extends TableDefinition {
        /**
         * Java runs this body before any subclass constructor body, so every definition built on
         * this class, directly or through EntityChildTableDefinition, starts with these five
         * columns.
         */
        public BaseTableDefinition() {
            // _id is the only column here made through the unindexed factory, and it carries the
            // primary key and autoincrement constraint itself.
            this.columnDefinitions.add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("read_only", "INTEGER DEFAULT 0", false));
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("deleted", "INTEGER DEFAULT 0", false));
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("local_usn", "INTEGER DEFAULT 0 NOT NULL", false));
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("user_id", "TEXT", false));
        }
    }

    private static class EntityChildTableDefinition extends BaseTableDefinition {
        /**
         * Adds the two parent references with the flag true, giving seven columns in all; the
         * attribute and link definitions add the same names on the base class with the flag false
         * instead.
         */
        public EntityChildTableDefinition() {
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("entity_id", "TEXT", true));
            this.columnDefinitions.add(_ColumnDefinition.getIndexedColumnDefinition("entity_local_id", "INTEGER", true));
        }
    }

    // Table definitions of entities
    public static TableDefinition getEntityTableDefinition() {
        // Starts from the five base columns and adds seven, for twelve; this is the only
        // definition here with usn and mod_time_push_usn.
        TableDefinition entityDefinition = new BaseTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("id", "TEXT", true));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("created_at", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("updated_at", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("system", "INTEGER DEFAULT 0", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("type", "TEXT", false));

        // Both counters are NOT NULL with default 0, like the inherited local_usn, so an insert
        // that omits them stores 0 rather than failing.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("usn", "INTEGER DEFAULT 0 NOT NULL", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("mod_time_push_usn", "INTEGER DEFAULT 0 NOT NULL", false));

        return entityDefinition;
    }

    public static TableDefinition getSafeTableDefinition() {
        // Seven inherited columns plus name and description, nine in all; the item definition
        // below begins with the same two.
        TableDefinition entityDefinition = new EntityChildTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("name", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("description", "TEXT", false));
        return entityDefinition;
    }

    /**
     * Seven inherited columns plus eight added, fifteen in all; expires_at is the only INTEGER
     * among the eight.
     */
    public static TableDefinition getItemTableDefinition() {
        TableDefinition entityDefinition = new EntityChildTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("name", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("description", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("object_type", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("expires_at", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("access_group_name", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("provider_name", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("provider_key", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("token", "TEXT", false));
        return entityDefinition;
    }

    public static TableDefinition getGeometryTableDefinition() {
        // Returns only the seven inherited columns, as a new instance per call, so a caller adding
        // to it does not affect later calls.
        return new EntityChildTableDefinition();
    }

    public static TableDefinition getAddressTableDefinition() {
        // Seven inherited columns plus eight address parts, all TEXT, fifteen in all.
        TableDefinition entityDefinition = new EntityChildTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("country", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("state", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("region", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("city", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("district", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("street", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("house", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("zip", "TEXT", false));
        return entityDefinition;
    }

    public static TableDefinition getAttributeTableDefinition() {
        // Built on the base class rather than the entity-child one, so it adds entity_id and
        // entity_local_id itself with the flag false and its own id with the flag true.
        TableDefinition attributeDefinition = new BaseTableDefinition();

        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_id", "TEXT", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_local_id", "INTEGER", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("id", "TEXT", true));

        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("key", "TEXT", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("metadata", "TEXT", false));
        // Separate typed columns hold text, binary (declared TEXT), number (FLOAT) and timestamp
        // (INTEGER) values.
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("text_value", "TEXT", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("binary_value", "TEXT", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("number_value", "FLOAT", false));
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("timestamp_value", "INTEGER", false));
        // The default is built from the enum constant's name and wrapped in single quotes as an
        // SQL string literal, so renaming Attribute.AttributeType.text changes the default this
        // definition produces.
        attributeDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("type", "TEXT DEFAULT '" + Attribute.AttributeType.text.name() + "'", false));

        return attributeDefinition;
    }

    public static TableDefinition getTagTableDefinition() {
        // Seven inherited columns plus a single TEXT value.
        TableDefinition entityDefinition = new EntityChildTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("value", "TEXT", false));
        return entityDefinition;
    }

    public static TableDefinition getLinkTableDefinition() {
        // Also on the base class: both ends of the link are stored by text id and by local integer
        // id, all with the flag false, plus the same created_at and updated_at INTEGER columns as
        // the entity table.
        TableDefinition entityDefinition = new BaseTableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_id", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_local_id", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("to_entity_id", "TEXT", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("to_entity_local_id", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("created_at", "INTEGER", false));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("updated_at", "INTEGER", false));
        return entityDefinition;
    }

    public static TableDefinition getSyncSettingsEntityDefinition() {
        // This and the definitions below start from the bare TableDefinition, so none inherits the
        // base columns; each adds its own _id primary key and any other column it needs.
        TableDefinition entityDefinition = new TableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        // Every column of this table uses the unindexed factory; push_usn and pull_usn default to
        // 0, while last_local_usn and the two times have no default and so start as NULL.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("last_local_usn", "INTEGER"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("push_usn", "INTEGER DEFAULT 0"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("pull_usn", "INTEGER DEFAULT 0 "));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("push_time", "INTEGER"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("pull_time", "INTEGER"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("object_types_filter", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("apikeys_filter", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("mapsafe_user_id", "TEXT"));

        return entityDefinition;
    }

    public static TableDefinition getSettingsEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("application_user_id ", "TEXT", true));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("user_db_filename", "TEXT"));

        return entityDefinition;
    }

    public static TableDefinition getCredentialsEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("application_user_id", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("provider_name", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("access_token", "TEXT"));
        // is_synced defaults to 0 and is_valid to 1, so a row inserted without them starts with
        // those values.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("is_synced", "INTEGER DEFAULT 0"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("is_valid", "INTEGER DEFAULT 1"));

        return entityDefinition;
    }

    public static TableDefinition getDeviceMetadataEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("haas_token", "TEXT"));

        return entityDefinition;
    }

    public static TableDefinition getSyncPushEntitiesEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();

        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        // entity_id is the only indexed column, with the flag true; local_usn here is a plain
        // nullable INTEGER, unlike the NOT NULL default 0 column of the base class.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_id", "TEXT", true));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("entity_local_id", "INTEGER"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("local_usn", "INTEGER"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("push_entity_json", "TEXT"));

        return entityDefinition;
    }

    public static TableDefinition getSyncPushEntityChildsEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();

        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        // Same entity_id column as the push-entities table, paired with one TEXT column,
        // push_child_json.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getIndexedColumnDefinition("entity_id", "TEXT", true));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("push_child_json", "TEXT"));

        return entityDefinition;
    }

    public static TableDefinition getDatabaseMetadataEntityDefinition() {
        TableDefinition entityDefinition = new TableDefinition();
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("database_id", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("sdk_name", "TEXT"));
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("sdk_version", "TEXT"));
        // creation_date is declared TEXT, unlike the INTEGER created_at columns of the entity and
        // link tables.
        entityDefinition.getColumnDefinitions().add(_ColumnDefinition.getUnindexedColumnDefinition("creation_date", "TEXT"));

        return entityDefinition;
    }

}
