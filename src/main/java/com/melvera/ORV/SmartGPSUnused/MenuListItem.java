package com.melvera.ORV.SmartGPSUnused;

/**
 * One row of a MenuListAdapter: the text and the icon it shows.
 */
final class MenuListItem {
    private final String mName;
    private final int mIconId;

    public MenuListItem(String name, int iconId) {
        mName = name;
        mIconId = iconId;
    }

    public String getName() {
        return mName;
    }

    public int getIconId() {
        return mIconId;
    }
}
