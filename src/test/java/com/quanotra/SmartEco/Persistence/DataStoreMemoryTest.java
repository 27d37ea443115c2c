/*
 * Exercises DataStore built with two null arguments, which these tests run against an in-memory
 * backing store. Writes go through a transaction that is begun, committed with accept() and closed
 * with endTransaction(). Ending without accept() rolls the writes back. Reads either take a
 * transaction or use the store's own getters. The tests cover content templates stored under a
 * string key, the base area, one-touch slots, contact queries, device profiles, and a cloud wipe
 * that cannot reach its server.
 */
package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.Util.DeviceProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The data store on its in-memory backing store: what is stored in an accepted transaction reads
 * back, an unaccepted transaction leaves nothing behind, and queries select by safe, type and text.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented: the engine's native class setup (initIDs) becomes a no-op
@Config(instrumentedPackages = { "com.quanotra.Common", "com.quanotra.EML" })
public class DataStoreMemoryTest {

	private final DataStore mStore = new DataStore(null, null);

	@Test
	public void storedValuesReadBackOnlyAfterAccept() {
		DataStore.Transaction transaction = mStore.beginTransaction();
		Map<String, String> templates = new HashMap<String, String>();
		templates.put("USA", "<gas/>");
		// The template set is stored under the key "7" and reads back only with that key; "8"
		// finds nothing.
		mStore.setStoredContentTemplateSet(transaction, templates, "7");
		mStore.updateBaseArea(transaction, new GeographicCoord(45.5, -122.25));
		transaction.accept();
		transaction.endTransaction();

		// a transaction ended without accept() is rolled back
		transaction = mStore.beginTransaction();
		mStore.updateBaseArea(transaction, new GeographicCoord(1, 2));
		// This transaction also stages a caption in one-touch slot 3, which the rollback must drop
		// along with the base-area change.
		mStore.getOneTouch(transaction).setItemCaption(transaction, 3, "Work");
		transaction.endTransaction();

		transaction = mStore.beginTransaction();
		try {
			assertNotNull(mStore.getStoredContentTemplateSet(transaction, "7"));
			assertNull(mStore.getStoredContentTemplateSet(transaction, "8"));
			GeographicCoord baseArea = mStore.getPersistedBaseArea(transaction);
			assertEquals(45.5, baseArea.getLatitude(), 0);
			assertEquals(-122.25, baseArea.getLongitude(), 0);
			// Neither rolled-back write is present: the base area keeps 45.5, -122.25 and slot 3
			// has no caption.
			assertNull(mStore.getOneTouch(transaction).getItemCaption(3));
		} finally {
			transaction.endTransaction();
		}
	}

	@Test
	public void oneTouchSlotsHoldStoredItems() {
		DataStore.Transaction transaction = mStore.beginTransaction();
		PersistedContact home = mStore.createPersistedContact(transaction, new PersistenceStructuredName("Home"));
		PersistedOneTouch oneTouch = mStore.getOneTouch(transaction);
		// storeItemAtIndex takes the item, its caption and the slot index, in that order.
		oneTouch.storeItemAtIndex(transaction, home, "My home", 2);
		transaction.accept();
		transaction.endTransaction();

		// Storing in slot 2 gives a count of 3, so getItemCount is one past the highest filled
		// slot, not the number of items. Slot 1 stays null.
		assertEquals(3, mStore.getOneTouch().getItemCount());
		assertEquals("My home", mStore.getOneTouch().getItemCaption(2));
		assertEquals("Home", mStore.getOneTouch().getItem(2).getName());
		assertNull(mStore.getOneTouch().getItem(1));

		transaction = mStore.beginTransaction();
		// Storing a null item and caption clears slot 2. With no filled slot left, the count drops
		// to 0.
		mStore.getOneTouch(transaction).storeItemAtIndex(transaction, null, null, 2);
		transaction.accept();
		transaction.endTransaction();
		assertEquals(0, mStore.getOneTouch().getItemCount());
		assertNull(mStore.getOneTouch().getItemCaption(2));
	}

	@Test
	public void queriesSelectBySafeTypeAndText() {
		DataStore.Transaction transaction = mStore.beginTransaction();
		mStore.createPersistedContact(transaction, new PersistenceStructuredName("bob"));
		PersistedContact alice = mStore.createPersistedContact(transaction, new PersistenceStructuredName("Alice"));
		mStore.createPersistedContact(transaction, new PersistenceStructuredName("Carol"));
		// Only Alice is added with addToSafe, which the SavedPlacesSafeName queries below rely on.
		alice.addToSafe(transaction, DataStore.SavedPlacesSafeName);
		transaction.accept();
		transaction.endTransaction();

		EnumSet<DataStore.Query.IncludedResultTypes> contacts = EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeContact);
		// Query takes a default search mode, the set of names that are exceptions to it, the text,
		// the result types, a limit (0 returns all three here) and the sort order.
		ISearchResultList all = mStore.runQuery(new DataStore.Query(DataStore.Query.DefaultSearchMode.IncludeByDefault,
				null, "", contacts, 0, DataStore.Query.SortOrder.SortByName));
		// SortByName ignores case, so "bob" falls between "Alice" and "Carol".
		assertArrayEquals(new String[] { "Alice", "bob", "Carol" }, names(all));
		// text matches ignore case; the limit cuts the sorted list
		assertArrayEquals(new String[] { "Alice", "Carol" }, names(mStore.runQuery(new DataStore.Query(
				DataStore.Query.DefaultSearchMode.IncludeByDefault, null, "A", contacts, 5, DataStore.Query.SortOrder.SortByName))));
		// the name exceptions are safes: left out by default, or the only ones searched
		assertArrayEquals(new String[] { "bob", "Carol" }, names(mStore.runQuery(new DataStore.Query(
				DataStore.Query.DefaultSearchMode.IncludeByDefault, Collections.singleton(DataStore.SavedPlacesSafeName), "",
				contacts, 0, DataStore.Query.SortOrder.SortByName))));
		// With ExcludeByDefault, only the named set is searched. SortArbitrary is enough because a
		// single result has no order to check.
		assertArrayEquals(new String[] { "Alice" }, names(mStore.runQuery(new DataStore.Query(
				DataStore.Query.DefaultSearchMode.ExcludeByDefault, Collections.singleton(DataStore.SavedPlacesSafeName), "",
				contacts, 0, DataStore.Query.SortOrder.SortArbitrary))));
		// No trips were stored, so a trips-only query returns an empty list.
		assertEquals(0, mStore.runQuery(new DataStore.Query(DataStore.Query.DefaultSearchMode.IncludeByDefault, null, "",
				EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeTrip), 0, DataStore.Query.SortOrder.SortByName))
				.getResultCount());
	}

	// Collects result names in list order, so queries can be compared as arrays with order
	// included.
	private static String[] names(ISearchResultList list) {
		String[] names = new String[list.getResultCount()];
		for (int i = 0; i < names.length; ++i) {
			names[i] = list.getResultItem(i).getName();
		}
		return names;
	}

	@Test
	public void deviceProfileRoundTripByNameAndSerial() {
		DeviceProfile profile = new DeviceProfile();
		profile.mModelName = "Trail";
		profile.mModelNumber = "TX-1";
		profile.mGPSFirstFix = 1234L;
		profile.mMaps = new String[] { "west", "east" };
		DataStore.Transaction transaction = mStore.beginTransaction();
		mStore.setDeviceProfile(transaction, profile);
		transaction.accept();
		transaction.endTransaction();

		transaction = mStore.beginTransaction();
		try {
			// The profile is found by model name and model number; a different number, TX-2, finds
			// nothing.
			DeviceProfile read = mStore.getDeviceProfile(transaction, "Trail", "TX-1");
			assertEquals(1234L, read.mGPSFirstFix);
			assertArrayEquals(new String[] { "west", "east" }, read.mMaps);
			// mMapVersion was never set, so it reads back as null.
			assertNull(read.mMapVersion);
			assertNull(mStore.getDeviceProfile(transaction, "Trail", "TX-2"));
		} finally {
			transaction.endTransaction();
		}
	}

	@Test
	public void cloudWipeThatCannotSyncIsNotReportedDone() {
		// the Mapsafe server is not there, so the deletion cannot reach the cloud
		QuareRexConfig config = new QuareRexConfig();
		config.mApiKey = "key";
		config.mDeviceID = "device";
		config.mHybridServerType = "Online";
		config.mUseLegacyMapsafeApi = true;
		config.mMapsafeServerType = "Production";
		config.mMapsafeDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mapsafe").getPath();
		config.mMapsafeUserId = "rider@example.com";
		// wipeCloudData reports success as a boolean, and false here means the wipe was not
		// reported done.
		assertFalse(DataStore.wipeCloudData(RuntimeEnvironment.getApplication(), config,
				new MapsafeAccessToken("magellan", "rider@example.com")));
	}
}
