package com.quanotra.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Collections;

/**
 * SmartList holds one reference per item: the rules by which callers such as RouteCalcHandler and
 * SafetyAlertDataPointProvider hand items in and out.
 */
public class SmartListTest {

    private static final class Item extends ReferenceCounted {
        int released;
        final int rank;

        Item(int rank) {
            this.rank = rank;
        }

        @Override
        protected void fullyReleased() {
            released++;
        }
    }

    @Test
    public void itemsLiveAsLongAsTheListOrTheirTakerHoldsThem() {
        Item kept = new Item(2);
        Item taken = new Item(1);
        Item adopted = new Item(3);
        SmartList<Item> list = new SmartList<Item>();
        list.add(kept);
        list.add(taken);
        kept.release();
        taken.release();
        // the caller's own reference goes over to the list
        list.addAllNonRetained(Collections.singletonList(adopted));

        SmartList<Item> copy = new SmartList<Item>();
        copy.addAll(list);
        copy.release();
        assertEquals(0, kept.released);

        Collections.sort(list.getModifiableRawList(), (a, b) -> a.rank - b.rank);
        Item first = list.removeNonReleased(0);
        assertSame(taken, first);
        assertEquals(2, list.size());

        list.release();
        assertEquals(1, kept.released);
        assertEquals(1, adopted.released);
        // the removed item is the taker's to release
        assertEquals(0, taken.released);
        taken.release();
        assertEquals(1, taken.released);
    }
}
