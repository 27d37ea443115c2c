/*
 * Tests CardPagerAdapter through a small subclass that shows strings in the results card layout,
 * five items per card. Seven items make two pages; building page 1 fills its first two slots and
 * clears the rest, and clicking a slot reports the item's index in the whole list.
 */
package com.melvera.ORV.Searching.Adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvera.ORV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardPagerAdapterTest {

    /**
     * clear() makes a slot invisible, which is how a card shows unused slots.
     */
    private static class NameHolder extends CardViewHolderBase {
        TextView name;
        @Override
        public void clear() { item.setVisibility(View.INVISIBLE); }
    }

    private static class NameCards extends CardPagerAdapter<String, NameHolder> {
        NameCards(Context context) { super(context, R.layout.view_results_card, 5); }
        @Override
        protected void fillCardItem(NameHolder holder, String item) { holder.name.setText(item); }
        @Override
        protected void initHolder(NameHolder holder, View itemView) { holder.name = (TextView) itemView.findViewById(R.id.name); }
        @Override
        protected NameHolder createHolder() { return new NameHolder(); }
    }

    @Test
    public void pagesResultsInCardsOfFiveAndReportsTheListIndex() {
        Context context = RuntimeEnvironment.getApplication();
        NameCards adapter = new NameCards(context);
        adapter.addList(Arrays.asList("a", "b", "c", "d", "e", "f", "g"));
        // Seven items at five per card: page 0 holds a to e and page 1 holds f and g.
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList("f", "g"), adapter.getItemsListForPosition(1));

        // Child 1 is the second slot of page 1, holding g; child 2 has no item and was cleared to
        // INVISIBLE.
        ViewGroup card = (ViewGroup) adapter.instantiateItem(new FrameLayout(context), 1);
        assertEquals("g", ((TextView) card.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals(View.INVISIBLE, card.getChildAt(2).getVisibility());

        final int[] clicked = {-1};
        adapter.setOnPageItemClickedListener(position -> clicked[0] = position);
        card.getChildAt(1).performClick();
        // Page 1, slot 1 gives list index 1 × 5 + 1 = 6.
        assertEquals(6, clicked[0]);
    }
}
