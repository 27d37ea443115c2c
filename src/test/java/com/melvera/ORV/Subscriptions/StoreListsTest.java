/*
 * Checks resource arrays only, under a plain Application. The family names and descriptions must
 * have the same length, and the main product table must have one entry per family. The second
 * table must have exactly two entries, and each entry in both tables must be a resource id naming
 * a non-empty string array.
 */
package com.melvera.ORV.Subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CategoryListActivity and the settings store read row i of the family arrays as one family and
 * its product array by reference; CategoryAdapter asserts the lengths agree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreListsTest {

    private static void assertProductArrays(Resources res, int arrays, int families) {
        TypedArray products = res.obtainTypedArray(arrays);
        // recycle runs in finally, so the TypedArray is released even when an assertion fails
        // partway through the loop.
        try {
            assertEquals(families, products.length());
            for (int i = 0; i < products.length(); i++) {
                // getResourceId returns the default 0 for an entry that is not a reference, and
                // the next check rejects that value.
                int id = products.getResourceId(i, 0);
                assertTrue(id > 0);
                assertTrue(res.getStringArray(id).length > 0);
            }
        } finally {
            products.recycle();
        }
    }

    @Test
    public void familiesAndProductArraysLineUp() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int families = res.getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME).length;
        assertEquals(families, res.getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_DESCRIPTION).length);
        assertProductArrays(res, R.array.ID_CATEGORY_LIST_PRODUCT_ARRAYS, families);
        assertProductArrays(res, R.array.ID_CATEGORY_ORV_LIST_PRODUCT_ARRAYS, 2);
    }
}
