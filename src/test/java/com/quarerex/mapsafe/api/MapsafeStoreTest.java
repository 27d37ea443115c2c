/*
 * Creates a Mapsafe on a fresh temporary folder before each test and goes through its public API.
 * It creates safes, items and tags, links them and reads them back by local and source id, and
 * covers attributes, addresses, geometry, deletion, SQL searches, the hybrid subscription lookup,
 * user transactions and the raw content URI calls. Most checks read back through a finder or a
 * count rather than the object in hand, so what is asserted is what was stored. One test lowers
 * SDK_INT through reflection to take the below-API-34 path and restores it in a finally block.
 */
package com.quarerex.mapsafe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.quarerex.mapsafe.api.exception.TransactionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Safes, items and tags stored through Mapsafe (and so through the user database's content URIs)
 * and read back, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the helpers' System.loadLibrary calls become no-ops
@Config(instrumentedPackages = "com.quarerex.mapsafe")
public class MapsafeStoreTest {

    /**
     * Gives each test its own folders, so every Mapsafe starts with an empty store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Mapsafe mapsafe;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = folder.newFolder().getAbsolutePath();
        // the constructor's validity check already stores, reads and removes a system item
        mapsafe = new Mapsafe(context, "key", "user", dir, dir, ServerType.Staging, "device");
    }

    @Test
    public void safesItemsAndTagsAreStoredLinkedAndReadBack() {
        Safe safe = mapsafe.createSafe("Trails", "weekend");
        Item item = mapsafe.createItem("Ridge", "steep");
        Tag tag = mapsafe.createTag("4x4");
        // Each link call returns true when the link is stored.
        assertTrue(safe.addItem(item));
        assertTrue(item.addTag(tag));
        assertTrue(safe.addTag(tag));

        // Finders return objects equal to the created ones, both by local id and by source id.
        assertEquals(safe, mapsafe.findSafeById(safe.getLocalId()));
        assertEquals(safe, mapsafe.findSafeBySourceId(safe.getSourceId()));
        assertEquals("Ridge", mapsafe.findItemBySourceId(item.getSourceId()).getName());
        assertEquals(tag, mapsafe.findTagById(tag.getLocalId()));
        assertEquals(Arrays.asList(item.getSourceId()), sourceIds(safe.getItems(0, 0)));
        assertEquals(Arrays.asList(safe), item.getSafes(0, 0));
        assertEquals(Arrays.asList(tag), item.getTags(0, 0));
        assertEquals(1, safe.getTagsCount());
        assertEquals(1, mapsafe.getAllSafesCount());
        assertEquals(1, mapsafe.getAllItemsCount());
        assertEquals(1, mapsafe.getAllTagsCount());
        // the validity check's system item is neither left behind nor listed among the items
        assertEquals(1, mapsafe.getAllItems(0, 0).size());
        assertEquals(0, count(_PrivateContract.SystemItems.CONTENT_URI));

        // The setters write through to the store, as the values read by fresh finders show.
        item.setName("Ridge Loop");
        tag.setValue("offroad");
        assertEquals("Ridge Loop", mapsafe.findItemById(item.getLocalId()).getName());
        assertEquals("offroad", mapsafe.findTagBySourceId(tag.getSourceId()).getValue());

        // paging
        Item second = mapsafe.createItem("Creek", null);
        // With one item per call, the second arguments 0 and 1 together return both items; the
        // result is compared as a set since their order is not fixed.
        Set<String> both = new HashSet<String>(Arrays.asList(item.getSourceId(), second.getSourceId()));
        Set<String> paged = new HashSet<String>(sourceIds(mapsafe.getAllItems(1, 0)));
        paged.addAll(sourceIds(mapsafe.getAllItems(1, 1)));
        assertEquals(both, paged);
        // findItemsBySourceId takes a list of source ids and returns every matching item.
        assertEquals(both, new HashSet<String>(sourceIds(mapsafe.findItemsBySourceId(new ArrayList<String>(both)))));
    }

    @Test
    public void itemAttributesAddressAndGeometryAreReadBack() {
        Item item = mapsafe.createItem("Camp", null);
        // Number and timestamp attributes take their values as text, which must parse as a number
        // or as a date in this format.
        Attribute speed = item.createAttribute("speed", "km/h", "42.5", Attribute.AttributeType.number);
        item.createAttribute("seen", null, "2012-03-01T10:15:30.000", Attribute.AttributeType.timestamp);
        // values that are no number or date are refused before anything is stored
        assertNull(item.createAttribute("bad", null, "fast", Attribute.AttributeType.number));
        assertNull(item.createAttribute("bad", null, "yesterday", Attribute.AttributeType.timestamp));

        item.getAddress().setCity("Moab");
        item.getGeometry().setWkt("POINT(-109.5 38.6)");

        Item loaded = mapsafe.findItemById(item.getLocalId());
        // Two attributes, because the two refused ones were never stored.
        assertEquals(2, loaded.getAttributesCount());
        assertEquals("42.5", loaded.findAttributesByKey("speed").get(0).getValue());
        // The attribute's parent item equals the item it was created on.
        assertEquals(item, loaded.findAttributesByKey("seen").get(0).getParentItem());
        assertEquals("Moab", loaded.getAddress().getCity());
        // An address field that was never set reads back as null.
        assertNull(loaded.getAddress().getZip());
        assertEquals("POINT(-109.5 38.6)", loaded.getGeometry().getWkt());
        // getAllAttributes takes an SQL selection with ? placeholders and their arguments.
        assertEquals(1, mapsafe.getAllAttributes("key=?", new String[] { "speed" }, 0, 0).size());

        // Changing the value through the original attribute object shows in a freshly loaded item.
        speed.setValue("50", Attribute.AttributeType.number);
        assertEquals("50", mapsafe.findItemById(item.getLocalId()).findAttributesByKey("speed").get(0).getValue());
        // Deleting through the loaded copy removes the attribute from the store, leaving one.
        assertTrue(loaded.deleteAttribute(loaded.findAttributesByKey("speed").get(0)));
        assertEquals(1, mapsafe.findItemById(item.getLocalId()).getAttributesCount());
    }

    @Test
    public void aGeometryIsStoredAndReadBackBelowAndroid14() throws Exception {
        // a device below API 34, where Android has no custom SQL functions
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field; it is changed through reflection for this test only,
        // and the finally block restores the saved value so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            String dir = folder.newFolder().getAbsolutePath();
            // A new store is created while SDK_INT reads 33, so every step of the store and read
            // happens at that level.
            Mapsafe older = new Mapsafe(RuntimeEnvironment.getApplication(), "key", "user", dir, dir, ServerType.Staging, "device");
            Item item = older.createItem("Camp", null);
            item.getGeometry().setWkt("POINT(-109.5 38.6)");
            assertEquals("POINT(-109.5 38.6)", older.findItemById(item.getLocalId()).getGeometry().getWkt());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deletedEntitiesAndLinksAreGoneAndCannotBeUpdated() {
        Safe safe = mapsafe.createSafe("Old", null);
        Item item = mapsafe.createItem("Gone", null);
        Tag tag = mapsafe.createTag("x");
        safe.addItem(item);
        item.addTag(tag);

        // removeTag returns true only while the link exists, so a second removal returns false.
        assertTrue(item.removeTag(tag));
        assertFalse(item.removeTag(tag));
        assertEquals(0, item.getTagsCount());
        // linked again after being unlinked
        assertTrue(item.addTag(tag));
        assertEquals(1, item.getTagsCount());

        // Deleting the item also drops its link to the safe, so the safe's item count falls to 0.
        assertTrue(item.delete());
        assertNull(mapsafe.findItemById(item.getLocalId()));
        assertEquals(0, safe.getItemsCount());
        assertEquals(0, mapsafe.getAllItemsCount());
        // a deleted item can no longer be linked
        assertFalse(safe.addItem(item));
        // Setters on a deleted item, including its address, throw IllegalStateException instead of
        // writing.
        try {
            item.setName("again");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            item.getAddress().setCity("again");
            fail();
        } catch (IllegalStateException expected) {
        }
        // A second delete of the same item returns false.
        assertFalse(item.delete());

        // Safe and tag deletion return true, and afterwards no tags are left.
        assertTrue(safe.delete());
        assertNull(mapsafe.findSafeById(safe.getLocalId()));
        assertTrue(tag.delete());
        assertEquals(0, mapsafe.getAllTagsCount());
    }

    @Test
    public void searchesFilterItemsAndSafes() {
        Item a = mapsafe.createItem("A", null);
        a.setObjectType("poi");
        Item b = mapsafe.createItem("B", null);
        b.setObjectType("poi");
        Item c = mapsafe.createItem("C", null);
        c.setObjectType("track");
        Safe safe = mapsafe.createSafe("S", null);

        // searchItemIds takes a WHERE clause, and null matches all three items; searchItems takes
        // a full SELECT of _id values.
        assertEquals(Arrays.asList(c.getLocalId()), mapsafe.searchItemIds("object_type='track'"));
        assertEquals(3, mapsafe.searchItemIds(null).size());
        assertEquals(Arrays.asList(a.getSourceId()),
                sourceIds(mapsafe.searchItems("SELECT _id FROM item_entities WHERE name='A'")));
        // The safe searches follow the same split: searchSafeIds takes a WHERE clause and
        // searchSafes takes a SELECT.
        assertEquals(Arrays.asList(safe.getLocalId()), mapsafe.searchSafeIds("name='S'"));
        assertEquals(Arrays.asList(safe), mapsafe.searchSafes("SELECT _id FROM safe_entities"));

        Safe t = mapsafe.createSafe("T", null);
        // With order column name and DESC, T comes before S; the ids version returns the same
        // order.
        assertEquals(Arrays.asList(t, safe),
                Safe.loadSearchResults(mapsafe, "SELECT _id FROM safe_entities", null, "name", "DESC", 0, 0));
        assertEquals(Arrays.asList(t.getLocalId(), safe.getLocalId()),
                Safe.loadSearchResultIds(mapsafe, "SELECT _id FROM safe_entities", null, "name", "DESC", 0, 0));
    }

    @Test
    public void hybridSubscriptionsAreCompleteSystemItemsOfThisDevice() {
        // Of the three system items, only this one has both the serial number "device" and the
        // EntityName attribute. The plain user item with the subscriptions object type is not a
        // system item, so the lookup returns this one alone.
        _SystemItem mine = subscription("device", true);
        subscription("other-device", true);
        subscription("device", false);
        mapsafe.createItem("user item", null).setObjectType("cloudmade.com:subscriptions");

        List<Item> found = mapsafe.getHybridSubsriptions();
        assertEquals(1, found.size());
        assertEquals(mine.getSourceId(), found.get(0).getSourceId());
    }

    /**
     * Creates a subscription system item with its type, dates and serial number; complete adds
     * EntityName, without which the lookup skips the item.
     */
    private _SystemItem subscription(String serialNumber, boolean complete) {
        _SystemItem item = _SystemItem.create(mapsafe, "subscription", null);
        item.setObjectType("cloudmade.com:subscriptions/premium");
        item.createAttribute("EntityType", null, "map", Attribute.AttributeType.text);
        item.createAttribute("StartDate", null, "2012-03-01T10:15:30.000", Attribute.AttributeType.timestamp);
        item.createAttribute("EndDate", null, "2032-03-01T10:15:30.000", Attribute.AttributeType.timestamp);
        item.createAttribute("SerialNumber", null, serialNumber, Attribute.AttributeType.text);
        if (complete) {
            item.createAttribute("EntityName", null, "Premium", Attribute.AttributeType.text);
        }
        return item;
    }

    @Test
    public void userTransactionsCommitOrRollBackAndMustPair() throws Exception {
        // Starting a second transaction while one is open throws TransactionException.
        mapsafe.startTransaction();
        try {
            mapsafe.startTransaction();
            fail();
        } catch (TransactionException expected) {
        }
        mapsafe.createSafe("kept", null);
        mapsafe.commitTransaction();

        mapsafe.startTransaction();
        mapsafe.createSafe("dropped", null);
        // The rollback discards the second safe, so only the committed one remains.
        mapsafe.rollbackTransaction();

        assertEquals(1, mapsafe.getAllSafesCount());
        assertEquals("kept", mapsafe.getAllSafes(0, 0).get(0).getName());
        // Committing with no open transaction throws TransactionException.
        try {
            mapsafe.commitTransaction();
            fail();
        } catch (TransactionException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownContentUriIsRefused() {
        // A v2 path the store does not know is refused with IllegalArgumentException.
        mapsafe.query(Uri.withAppendedPath(MapSafeContract.AUTHORITY_URI, "v2/unknown"), null, null, null, null, null, 0, 0);
    }

    @Test
    public void aRefusedInsertLeavesTheStoreToOtherThreads() throws Exception {
        try {
            mapsafe.insert(Uri.withAppendedPath(MapSafeContract.AUTHORITY_URI, "v2/unknown"), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // After a refused insert, a create on another thread must finish within five seconds. The
        // thread is a daemon so a stuck store cannot keep the JVM alive, and isAlive after the
        // join shows whether it finished.
        Thread other = new Thread(() -> mapsafe.createSafe("after", null));
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
        assertEquals(1, mapsafe.getAllSafesCount());
    }

    /**
     * Runs count(*) on the URI and closes the cursor even if reading the value fails.
     */
    private int count(Uri uri) {
        Cursor c = mapsafe.query(uri, new String[] { "count(*)" }, null, null, null, null, 0, 0);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Maps items to their source ids in list order, for list and set comparisons.
     */
    private static List<String> sourceIds(List<Item> items) {
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getSourceId();
        }
        return Arrays.asList(ids);
    }
}
