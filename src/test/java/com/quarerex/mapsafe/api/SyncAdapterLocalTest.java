/*
 * Robolectric tests of _SyncAdapter's local side, run against a fresh user database in a temporary
 * folder and a TestServer that records pushes and replays queued pull and fetch answers. One test
 * writes entities through dao, pushes, and inspects the JSON documents the server received. The
 * other test queues pull and fetch answers, pulls, and reads the copied rows back through dao. The
 * string helpers do these reads and require exactly one matching row.
 */
package com.quarerex.mapsafe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quarerex.mapsafe.api.exception.ServerCommunicationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The local side of a sync: _SyncAdapter pushing the changes of the user database (through the
 * sync database) and copying pulled entities into it. The server is answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the helpers' System.loadLibrary calls become no-ops
@Config(instrumentedPackages = "com.quarerex.mapsafe")
public class SyncAdapterLocalTest {

    /**
     * TemporaryFolder creates a new folder for each test and deletes it afterwards, so every test
     * gets its own database directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private _UserDatabaseHelper dao;
    private TestServer server;
    private _SyncAdapter adapter;
    /**
     * Its token and provider are set in setUp and are only passed through to the TestServer calls.
     */
    private final _Credential credential = new _Credential();

    /** Keeps what is pushed and answers pull and fetch from the test; opens no connection. */
    static class TestServer extends _ServerOps {
        /**
         * Holds one parsed JSON document per push call, in call order.
         */
        final List<JSONObject> pushed = new ArrayList<>();
        /**
         * Each pull call consumes the front answer. If the adapter asks for more answers than were
         * queued, removeFirst throws NoSuchElementException, which is not wrapped and fails the
         * test.
         */
        final LinkedList<String> pullAnswers = new LinkedList<>();
        final List<JSONObject> fetchRequests = new ArrayList<>();
        /**
         * Every fetch call returns this same string until the test reassigns it.
         */
        String fetchAnswer;

        TestServer(Context context) {
            super(context, "key");
        }

        @Override
        void push(String authToken, String provider, String fileName) throws ServerCommunicationException {
            try {
                // Reads the file the adapter wrote at fileName as UTF-8 JSON. A missing file or
                // bad JSON becomes a ServerCommunicationException, as a failed upload would.
                pushed.add(new JSONObject(new String(Files.readAllBytes(Paths.get(fileName)), "UTF-8")));
            } catch (Exception e) {
                throw new ServerCommunicationException(e);
            }
        }

        @Override
        _SyncAdapter.PushSyncEntity.PullResponse pull(String authToken, String provider,
                _SyncAdapter.PushSyncEntity.PullRequest pullData) throws ServerCommunicationException {
            try {
                // pullData is ignored, so the answers come back strictly in queue order whatever
                // the adapter asks for.
                return new _SyncAdapter.PushSyncEntity.PullResponse(pullAnswers.removeFirst());
            } catch (JSONException e) {
                throw new ServerCommunicationException(e);
            }
        }

        @Override
        _SyncAdapter.PushSyncEntity.FetchResponse fetch(String authToken, String provider,
                _SyncAdapter.PushSyncEntity.FetchRequest fetchData) throws ServerCommunicationException {
            try {
                // Records the request so tests can check the base_usn the adapter sent for each
                // entity.
                fetchRequests.add(new JSONObject(fetchData.getJSONString()));
                return new _SyncAdapter.PushSyncEntity.FetchResponse(fetchAnswer);
            } catch (JSONException e) {
                throw new ServerCommunicationException(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = folder.newFolder().getAbsolutePath();
        dao = _UserDatabaseHelper.getInstance(context, dir, "user", "user.db");
        server = new TestServer(context);
        // The same dao serves the _DBMonitor, the adapter and the assertions, and the sync
        // database lives in the same temporary folder.
        adapter = new _SyncAdapter(context, server, new _DBMonitor(dao), new _SyncDatabaseHelper(context, dir), dao);
        credential.setAccessToken("token");
        credential.setProvider("provider");
    }

    @Test
    public void pushSendsChangedEntitiesWithTheirChangedRowsOnce() throws Exception {
        // Item I1 gets attribute A1 under its attributes path. Safe S1 is linked to the item by
        // inserting null values at safes/{safeId}/items/{itemId}. All writes are committed
        // together.
        dao.startTransaction();
        long itemId = ContentUris.parseId(dao.insert(MapSafeContract.Items.CONTENT_URI, entity("I1", "name", "Ridge")));
        ContentValues attribute = new ContentValues();
        attribute.put("id", "A1");
        attribute.put("key", "speed");
        attribute.put("type", "text");
        attribute.put("text_value", "fast");
        dao.insert(Uri.withAppendedPath(itemUri(itemId), "attributes"), attribute);
        long safeId = ContentUris.parseId(dao.insert(MapSafeContract.Safes.CONTENT_URI, entity("S1", "name", "Trails")));
        dao.insert(ContentUris.withAppendedId(Uri.withAppendedPath(safeUri(safeId), "items"), itemId), null);
        dao.commitTransaction();

        adapter.pushSync(credential, false);

        assertEquals(1, server.pushed.size());
        JSONArray data = server.pushed.get(0).getJSONArray("data");
        // Two entities are pushed, I1 and S1. The attribute and the link are not sent as entities;
        // they travel as structure rows of their owners.
        assertEquals(2, data.length());
        JSONObject item = pushedEntity(data, "I1");
        assertEquals("Item", item.getJSONObject("entity").getString("type"));
        assertFalse(item.getJSONObject("entity").getBoolean("deleted"));
        // Local bookkeeping columns (local_usn, entity_local_id) are stripped from the pushed
        // JSON.
        assertFalse(item.getJSONObject("entity").has("local_usn"));
        assertEquals("Ridge", child(item, "item_entities").getString("name"));
        assertEquals("fast", child(item, "item_attributes").getString("text_value"));
        assertFalse(child(item, "item_attributes").has("entity_local_id"));
        // The link row is sent with the safe that owns it and names the item by its entity id.
        assertEquals("I1", child(pushedEntity(data, "S1"), "link_entities").getString("to_entity_id"));
        // A successful push records a positive push usn, which is what lets the next push see that
        // nothing has changed.
        assertTrue(dao.getSyncSettings().getPushUsn() > 0);

        // nothing changed: nothing is pushed
        adapter.pushSync(credential, false);
        assertEquals(1, server.pushed.size());

        // only the changed row goes with the changed entity
        dao.startTransaction();
        // Only the name column of the item row changes. The following push must carry one entity
        // whose structure has just that row, without the unchanged attribute.
        dao.update(itemUri(itemId), entity("I1", "name", "Ridge Loop"), null, null);
        dao.commitTransaction();
        adapter.pushSync(credential, false);
        assertEquals(2, server.pushed.size());
        data = server.pushed.get(1).getJSONArray("data");
        assertEquals(1, data.length());
        JSONArray structure = data.getJSONObject(0).getJSONArray("structure");
        assertEquals(1, structure.length());
        assertEquals("Ridge Loop", structure.getJSONObject(0).getString("name"));
    }

    @Test
    public void pulledEntitiesAreCopiedWithLocalIdsAndNotPushedBack() throws Exception {
        // The first answer lists E1 and S1 at usn 3 with pull_usn 7. The second, empty answer
        // gives the adapter a page with no entities.
        server.pullAnswers.add(pullAnswer(7, "{\"id\":\"E1\",\"usn\":3},{\"id\":\"S1\",\"usn\":3}"));
        server.pullAnswers.add(pullAnswer(7, ""));
        // S1 is a safe linking to E1. E1 is an item with a name, one text attribute, a point
        // geometry and created_at 5.
        server.fetchAnswer = "{\"data\":["
                + "{\"entity\":{\"id\":\"S1\",\"type\":\"Safe\",\"usn\":3,\"deleted\":false,\"system\":false},\"structure\":["
                + "{\"table_name\":\"safe_entities\",\"entity_id\":\"S1\",\"name\":\"Shared\",\"deleted\":false},"
                + "{\"table_name\":\"link_entities\",\"entity_id\":\"S1\",\"to_entity_id\":\"E1\",\"deleted\":false}]},"
                + "{\"entity\":{\"id\":\"E1\",\"type\":\"Item\",\"usn\":3,\"deleted\":false,\"system\":false,\"created_at\":5},\"structure\":["
                + "{\"table_name\":\"item_entities\",\"entity_id\":\"E1\",\"name\":\"Pulled\",\"deleted\":false},"
                + "{\"table_name\":\"item_attributes\",\"entity_id\":\"E1\",\"id\":\"A1\",\"key\":\"k\",\"text_value\":\"v\",\"type\":\"text\",\"deleted\":false},"
                + "{\"table_name\":\"item_geometries\",\"entity_id\":\"E1\",\"geometry\":\"POINT(1 2)\",\"deleted\":false}]}]}";

        adapter.pullSync(credential, false);

        // E1 is not yet known locally, so its base_usn in the first fetch request is 0.
        assertEquals(0, server.fetchRequests.get(0).getJSONArray("data").getJSONObject(0).getInt("base_usn"));
        // The pull usn comes from the status of the answers (7), and the entity's base usn from
        // its own usn (3).
        assertEquals(7, dao.getSyncSettings().getPullUsn());
        assertEquals(3, dao.getBaseUsn("E1"));
        long itemId = itemIdOf("E1");
        assertEquals("Pulled", string(itemUri(itemId), "name"));
        assertEquals(5, Long.parseLong(string(itemUri(itemId), "created_at")));
        assertEquals("v", string(Uri.withAppendedPath(itemUri(itemId), "attributes"), "text_value"));
        // The projection is an SQL expression, so the stored geometry is read back as the text
        // form that was pulled.
        assertEquals("POINT(1 2)", string(Uri.withAppendedPath(itemUri(itemId), "geometries"), "AsText(geometry)"));
        // The link pulled with S1 is resolved to local ids, so the item's safes path finds the
        // safe.
        assertEquals("Shared", string(Uri.withAppendedPath(itemUri(itemId), "safes"), "name"));

        // pulled rows are the server's: pushing sends nothing
        adapter.pushSync(credential, false);
        // Rows written by a pull carry the server's usn, so they do not count as local changes.
        assertEquals(0, server.pushed.size());

        // a later version replaces the rows and keeps the local id
        server.pullAnswers.add(pullAnswer(9, "{\"id\":\"E1\",\"usn\":4}"));
        server.pullAnswers.add(pullAnswer(9, ""));
        server.fetchAnswer = "{\"data\":[{\"entity\":{\"id\":\"E1\",\"type\":\"Item\",\"usn\":4,\"deleted\":false,\"system\":false},"
                + "\"structure\":[{\"table_name\":\"item_entities\",\"entity_id\":\"E1\",\"name\":\"Renamed\",\"deleted\":false}]}]}";
        adapter.pullSync(credential, false);
        // The second fetch sends base_usn 3, the usn stored by the first pull.
        assertEquals(3, server.fetchRequests.get(1).getJSONArray("data").getJSONObject(0).getInt("base_usn"));
        // Updating an entity that already exists keeps its local _id rather than inserting a new
        // row.
        assertEquals(itemId, itemIdOf("E1"));
        assertEquals("Renamed", string(itemUri(itemId), "name"));
        // The attribute survives because the second fetch sent only the item_entities row.
        assertEquals("v", string(Uri.withAppendedPath(itemUri(itemId), "attributes"), "text_value"));
    }

    /**
     * For example, pullAnswer(7, "") gives {"status":{"pull_usn":7,"progress":"100"},"data":[]}.
     */
    private static String pullAnswer(int pullUsn, String entities) {
        return "{\"status\":{\"pull_usn\":" + pullUsn + ",\"progress\":\"100\"},\"data\":[" + entities + "]}";
    }

    /**
     * Builds the entity_id plus one column that the dao insert and update calls take.
     */
    private static ContentValues entity(String entityId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("entity_id", entityId);
        values.put(column, value);
        return values;
    }

    private static Uri itemUri(long id) {
        return ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, id);
    }

    private static Uri safeUri(long id) {
        return ContentUris.withAppendedId(MapSafeContract.Safes.CONTENT_URI, id);
    }

    /**
     * Finds the local _id of the item with this entity id. string() fails the test unless exactly
     * one row matches.
     */
    private long itemIdOf(String entityId) {
        return Long.parseLong(string(MapSafeContract.Items.CONTENT_URI, "_id", "entity_id=?", entityId));
    }

    private String string(Uri uri, String column) {
        return string(uri, column, null);
    }

    /**
     * Returns the only column of the only row as a string. The cursor is closed in finally, so it
     * is released even when the count assertion fails.
     */
    private String string(Uri uri, String column, String selection, String... args) {
        Cursor c = dao.query(uri, new String[] { column }, selection, args, null, null, 0, 0);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Searches by entity id, so the checks do not depend on the order in which the adapter lists
     * entities.
     */
    private static JSONObject pushedEntity(JSONArray data, String id) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getJSONObject("entity").getString("id").equals(id)) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " not pushed");
    }

    /**
     * Returns the first structure row for the table. This is enough here because each pushed
     * entity sends at most one row per table.
     */
    private static JSONObject child(JSONObject pushed, String table) throws JSONException {
        JSONArray structure = pushed.getJSONArray("structure");
        for (int i = 0; i < structure.length(); i++) {
            if (structure.getJSONObject(i).getString("table_name").equals(table)) {
                return structure.getJSONObject(i);
            }
        }
        throw new AssertionError(table + " not pushed");
    }
}
