/*
 * Each Tag wraps one row reached through the tags content URI, carrying a string value plus the
 * local id, source id and timestamps held by BaseEntity. The static factories either insert a row
 * (create) or read rows in TAG_PROJECTION order (load, loadBySourceID, loadConditionList, with
 * getAll built on loadConditionList) and turn each row into an instance bound to the Mapsafe
 * handle. setValue changes the field and then calls update, which writes back only the value
 * column. After a successful delete the instance is flagged as deleted, and any later update
 * throws. Equality uses the local id, value and source id, while the hash uses only the local id.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quarerex.mapsafe.api.base.BaseEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Public interface to tag entities. The tag is represented by just a String
 * value.
 * 
 * An instance of Tag class represents a single performance of its parent object
 * in MapsafeDatabase. Instances of Tag do not automatically reflect changes made
 * to the database record, but all changes made directly to the Tag instance
 * will be automatically applied to the MapSafe database.
 * 
 */
public final class Tag extends BaseEntity {
  /**
   * Every query, insert, update and delete for this tag goes through this handle.
   */
  private final Mapsafe mapsafe;
  private String value;

  /**
   * The order of these columns fixes the cursor indexes 0 to 4 read by load, loadBySourceID and
   * loadConditionList, so any reordering must be matched in those getLong and getString calls.
   */
  private static final String[] TAG_PROJECTION = new String[] {
      "_id",
      "entity_id",
      "value",
      "created_at",
      "updated_at" };

  private Tag(Mapsafe mapsafe, long localId, String sourceId, String value,
      long createAt, long updateAt) {
    this.mapsafe = mapsafe;
    this.localId = localId;
    this.sourceId = sourceId;
    this.value = value;
    this.createdAt = createAt;
    this.updatedAt = updateAt;
  }

  /**
   * Create a new Tag.
   */
  protected static Tag create(Mapsafe mapsafe, String value) {
    // A new tag gets a freshly generated source id stored as entity_id. Both timestamps are taken
    // from the local clock at creation rather than read back from the inserted row.
    String sourceID = _Utils.generateUUID();
    long createdAt = System.currentTimeMillis();
    ContentValues values = new ContentValues(2);
    values.put("value", value);
    values.put("entity_id", sourceID);

    Uri uri = mapsafe.insert(MapSafeContract.Tags.CONTENT_URI, values);
    long id = ContentUris.parseId(uri);
    return new Tag(mapsafe, id, sourceID, value, createdAt, createdAt);
  }

  /**
   * @return a Tag object with given id
   */
  protected static Tag load(Mapsafe mapsafe, long localID) {
    Uri tagUri = ContentUris.withAppendedId(
        MapSafeContract.Tags.CONTENT_URI, localID);
    @SuppressWarnings("deprecation")
    Cursor c = mapsafe.query(tagUri, TAG_PROJECTION, null, null, null, null, 0,
        0);
    Tag tag = null;
    // Only the first row is used, and null is returned when no row matches the id.
    if (c.moveToFirst()) {
      tag = new Tag(mapsafe, c.getLong(0), c.getString(1), c.getString(2),
          c.getLong(3), c.getLong(4));
    }
    c.close();
    return tag;
  }

  /**
   * @return the Tag with the given source id or null if none was found
   */
  protected static Tag loadBySourceID(Mapsafe mapsafe, String sourceID) {
    // The source id is bound as a selection argument for entity_id. If several rows share it, the
    // first row returned wins.
    Cursor c = mapsafe.query(MapSafeContract.Tags.CONTENT_URI,
        TAG_PROJECTION,
        "entity_id=?",
        new String[] { sourceID }, null, null, 0, 0);

    Tag tag = null;

    if (c.moveToFirst()) {
      tag = new Tag(mapsafe, c.getLong(0), c.getString(1), c.getString(2),
          c.getLong(3), c.getLong(4));
    }

    c.close();

    return tag;
  }

  /**
   * Passes no selection and no sort order, so limit and offset alone page through every tag.
   */
  protected static List<Tag> getAll(Mapsafe mapsafe, int limit, int offset) {
    return loadConditionList(mapsafe, MapSafeContract.Tags.CONTENT_URI,
        null, null, null, limit, offset);
  }

  protected static int getCount(Mapsafe mapsafe) {
    Cursor c = null;
    int countTags = 0;
    try {
      // A count(*) projection yields one row with one column, so reading index 0 of the first row
      // gives the total; with no row the result stays 0.
      c = mapsafe.query(MapSafeContract.Tags.CONTENT_URI,
          new String[] { "count(*)" }, null, null, null, null, 0, 0);
      if (c.moveToFirst()) {
        // The count values are in the first column.
        countTags = c.getInt(0);
      }
      return countTags;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  protected boolean update() {
    // Once delete has removed a row, the deleted flag makes every later update throw
    // IllegalStateException instead of writing.
    if (deleted) {
      throw new IllegalStateException("Item was deleted!");
    }
    ContentValues values = new ContentValues(1);
    values.put("value", value);
    Uri uri = ContentUris.withAppendedId(MapSafeContract.Tags.CONTENT_URI,
        localId);
    int updateCount = mapsafe.update(uri, values, null, null);
    // updatedAt is set to the local clock even when updateCount is 0; the returned boolean is true
    // when at least one row changed.
    updatedAt = System.currentTimeMillis();
    return updateCount > 0;
  }

  /**
   * Delete this Tag. This operation cannot be undone.
   */
  public boolean delete() {
    Uri tagUri = ContentUris.withAppendedId(
        MapSafeContract.Tags.CONTENT_URI, localId);
    int deleteCount = mapsafe.delete(tagUri, null, null);
    Log.d("MapSafe", "Deleted " + deleteCount + " tags (id = " + localId + ")");
    // Once the flag is true it stays true: a repeated delete that removes nothing returns false
    // but leaves the instance flagged as deleted.
    deleted = deleted || deleteCount > 0;
    return deleteCount > 0;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    // The field is assigned before update so that update writes the new value. The boolean from
    // update is discarded, and if update throws because the tag was deleted, the field has already
    // changed.
    this.value = value;
    update();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != Tag.class) {
      return false;
    }
    Tag other = (Tag) obj;
    // The comparison covers the local id, value and source id, while the timestamps are ignored.
    if (localId != other.localId) {
      return false;
    }
    if (!TextUtils.equals(value, other.value)) {
      return false;
    }
    if (!TextUtils.equals(sourceId, other.sourceId)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // This folds the high and low 32 bits of localId and then adds 31; for example, localId 5
    // gives 5 ^ 0 + 31 = 36. Because only localId is used, tags that are equal always hash the
    // same.
    return (int) (localId ^ (localId >>> 32)) + 31;
  }

  protected static List<Tag> loadConditionList(Mapsafe mapsafe, Uri uri,
      String selection, String[] selectionArgs, String sortOrder, int limit,
      int offset) {
    Cursor c = null;
    try {
      c = mapsafe.query(uri, TAG_PROJECTION, selection, selectionArgs,
          sortOrder, null, limit, offset);

      List<Tag> tags = new ArrayList<Tag>();

      // Each row becomes a new Tag, and the list is wrapped as unmodifiable. The finally block
      // closes the cursor even when building a Tag throws.
      while (c.moveToNext()) {
        tags.add(new Tag(mapsafe, c.getLong(0), c.getString(1), c.getString(2),
            c.getLong(3), c.getLong(4)));
      }
      return Collections.unmodifiableList(tags);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

}
