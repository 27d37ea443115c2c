/*
 * Feeds PlaceInfoDeal.parseLocationInfo a hand-built key-value set whose one key, "deals", holds
 * XML documents, then checks the parsed deal list. Deals from every document are appended in
 * document order. Values that do not parse leave the field's default, a truncated document keeps
 * the deals closed before the break, no documents give an empty list, and a null place gives null.
 */
package com.melvera.ORV.PlaceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanotra.EML.IKeyValuePairs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Logger writes through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceInfoDealTest {

    /** A place whose "deals" key holds the given XML documents. */
    private static IKeyValuePairs place(final String... deals) {
        // With no documents, this set reports zero keys and doesKeyExist returns false, which is
        // the missing-key case. keyForIndex ignores the index because there is never more than one
        // key.
        return new IKeyValuePairs() {
            public long numberOfKeys() { return deals.length > 0 ? 1 : 0; }
            public String keyForIndex(long index) { return "deals"; }
            public boolean doesKeyExist(String key) { return "deals".equals(key) && deals.length > 0; }
            public long numberOfValuesForKey(String key) { return deals.length; }
            // The index is narrowed to int, and only indices below deals.length are valid.
            public String valueForKeyAtIndex(String key, long index) { return deals[(int) index]; }
        };
    }

    @Test
    public void dealsOfEveryDocumentAreParsedInOrder() {
        // Two documents: the first has one deal with two options, and the second has a deal whose
        // expire_time is not a time.
        List<PlaceInfoDeal> deals = PlaceInfoDeal.parseLocationInfo(place(
                "<deals><deal><id>7</id><title>Half off</title><currency>USD</currency>"
                        + "<start_time>2014-05-01T10:00:00Z</start_time>"
                        + "<option><title>Two</title><price>1500</price><remain_count>3</remain_count></option>"
                        + "<option><price>oops</price></option></deal></deals>",
                "<deals><deal><id>8</id><expire_time>never</expire_time></deal></deals>"));

        assertEquals(2, deals.size());
        PlaceInfoDeal first = deals.get(0);
        assertEquals("7", first.mID);
        assertEquals("Half off", first.mTitle);
        assertEquals("USD", first.mCurrency);
        // The start_time string is read as UTC and held in epoch milliseconds.
        assertEquals(1398938400000L, first.mStartTime.getTime());
        assertEquals(2, first.mDealOptList.size());
        assertEquals("Two", first.mDealOptList.get(0).mTitle);
        assertEquals(1500, first.mDealOptList.get(0).mPrice);
        assertEquals(3, first.mDealOptList.get(0).mRemainCount);
        // A value that does not parse leaves the option's default.
        assertEquals(0, first.mDealOptList.get(1).mPrice);
        // With no remain_count element, the option keeps its default of -1.
        assertEquals(-1, first.mDealOptList.get(1).mRemainCount);
        assertEquals("8", deals.get(1).mID);
        // "never" does not parse as a time, so the expire time stays null.
        assertNull(deals.get(1).mExpireTime);
    }

    @Test
    public void brokenDocumentKeepsWhatWasParsedAndNoDealsKeyGivesEmptyList() {
        // The document breaks off after the second deal opens, so only the first, closed deal
        // survives.
        List<PlaceInfoDeal> deals = PlaceInfoDeal.parseLocationInfo(place(
                "<deals><deal><id>1</id></deal><deal><id>2</id>"));
        assertEquals(Arrays.asList("1"), Arrays.asList(deals.get(0).mID));
        assertEquals(1, deals.size());
        assertTrue(PlaceInfoDeal.parseLocationInfo(place()).isEmpty());
        // A null place gives null rather than an empty list.
        assertNull(PlaceInfoDeal.parseLocationInfo(null));
    }
}
