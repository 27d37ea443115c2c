/*
 * Feeds a list of menu items to a binding adapter. changeList copies the items into the adapter's
 * own list and refreshes the view, and bindView fills the text field with the item name and the
 * icon field with its drawable resource.
 */
package com.melvera.ORV.SmartGPSUnused;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MenuListAdapter extends BaseBindingAdapter<MenuListItem, MenuListAdapter.FieldName> {
    private final ArrayList<MenuListItem> mMenuList = new ArrayList<>();

    public MenuListAdapter(Context context, int resource, Map<FieldName, Integer> fieldNameMap) {
        super(context, resource, fieldNameMap);
    }

    /**
     * A null list empties the menu; the identity check keeps a call with the adapter's own list
     * from clearing it before the copy.
     */
    public void changeList(List<MenuListItem> menuList) {
        //If provided a different list, use it
        if (mMenuList != menuList) {
            mMenuList.clear();
            if (menuList != null) {
                mMenuList.addAll(menuList);
            }
        }

        //Update UI
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public MenuListItem getItem(int index) {
        // Out-of-range indexes are reported through Assert before the list lookup.
        Assert.assertFalse (index < 0 || index >= mMenuList.size());
        return mMenuList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as the ids, so an id stays meaningful only until changeList replaces the
        // items.
        Assert.assertFalse(position < 0 || position >= mMenuList.size());
        return position;
    }

    @Override
    protected void bindView(int position, View view, FieldName fieldName, MenuListItem item) {
        // Field names not in the switch are left unbound.
        switch (fieldName) {
            case FIELD_TEXT: {
                TextView menuItemTextView = (TextView)view;
                menuItemTextView.setText(item.getName());
                break;
            }

            case FIELD_ICON: {
                ImageView iconView = (ImageView)view;
                iconView.setImageResource(item.getIconId());
                break;
            }
        }

    }

    public enum FieldName {
        FIELD_ICON,
        FIELD_TEXT
    }
}
