/*
 * Supplies a settings list fragment whose rows come from a parcelable list of text items passed in
 * its arguments, and answers the base class's per-row questions from that list. Each
 * TexListItemData carries a key, value, info, password and enable/arrow flags, and survives a
 * Bundle by writing and reading those fields in one fixed order. onActivityCreated fills mListData
 * and mKey from the arguments, so it must run before any per-row callback. When the list key is
 * 73, row 0 gets a special colour and every later row becomes an indented, checkable row with an
 * oval checkbox.
 */
package com.melvera.ORV.Settings;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvera.ORV.R;

import java.util.ArrayList;

public class ORVTextListFragment extends BaseORVTextItemsListFragment{
    public static class TexListItemData implements Parcelable   {
        /**
         * Item key, separate from the outer fragment's mKey; -1 unless set by the constructor or
         * read from a parcel.
         */
        int mKey = -1;
        private String mValue = null;
        private String mInfo = null;
        private String mPassword = null;
        private boolean mShowArrow = false;
        private boolean mEnable = true;

        public TexListItemData(int key, String val, String info, String password, boolean enable, boolean arrow){
            mKey = key;
            mValue = val;
            mInfo = info;
            mPassword = password;
            mEnable = enable;
            mShowArrow = arrow;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other shifts every later field. Booleans come back as bytes, and any non-zero byte
         * means true.
         */
        private TexListItemData(Parcel in) {
            mKey = in.readInt();
            mValue = in.readString();
            mInfo = in.readString();
            mPassword = in.readString();
            mEnable = in.readByte() != 0;
            mShowArrow = in.readByte() != 0;
        }

        public int getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getInfo() {
            return mInfo;
        }

        public void setInfo(String value) {
            mInfo = value;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String value) {
            mPassword = value;
        }

        public boolean isEnabled() {
            return mEnable;
        }

        public void setEnabled(boolean enable) {
            mEnable = enable;
        }

        public boolean isArrowVisible() {
            return mShowArrow;
        }

        public void setArrowVisibility(boolean visible) {
            mShowArrow = visible;
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcel holds no file descriptors.
            return 0;
        }

        /**
         * Writes the item fields to the parcel.
         *
         * @param dest Parcel
         * @param flags
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mKey);
            dest.writeString(mValue);
            dest.writeString(mInfo);
            dest.writeString(mPassword);
            // Each boolean is one byte, 1 for true and 0 for false, matching the != 0 test on
            // read.
            dest.writeByte((byte) (mEnable ? 1 : 0));
            dest.writeByte((byte) (mShowArrow ? 1 : 0));
        }

        /**
         * Android needs this to rebuild items, for example when getParcelableArrayList reads the
         * ADAPTED_LIST argument.
         */
        public static final Creator<TexListItemData> CREATOR = new Creator<TexListItemData>() {
            public TexListItemData createFromParcel(Parcel in) {
                return new TexListItemData(in);
            }

            public TexListItemData[] newArray(int size) {
                return new TexListItemData[size];
            }
        };
    }

    /**
     * List key from the KEY argument; stays -1 without arguments, but becomes 0 when arguments
     * exist without KEY, since Bundle.getInt defaults to 0.
     */
    protected int mKey = -1;
    /**
     * Stays null without arguments or without an ADAPTED_LIST entry; the per-row methods below
     * dereference it and depend on it being set.
     */
    protected ArrayList<TexListItemData> mListData = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mListData = args.getParcelableArrayList("ADAPTED_LIST");
            mKey = args.getInt("KEY");
        }

        // populate is skipped when no list was passed.
        if (mListData != null) {
            populate();
        }
    }

    @Override
    protected String getValueByIndex(int index){
        // index must lie within mListData, otherwise ArrayList throws IndexOutOfBoundsException.
        return mListData.get(index).getValue();
    }

    @Override
    protected int getDataListSize(boolean bFull){
        // With bFull false, hidden rows are subtracted and a null mHiddenList counts as none: 5
        // items with 2 hidden gives 3, while bFull true gives 5.
        return bFull ? mListData.size() : mListData.size() - (mHiddenList == null ? 0 : mHiddenList.size());
    }

    @Override
    protected boolean isGroup(int index){
        // A row counts as a group exactly when its item shows the arrow.
        return mListData.get(index).isArrowVisible();
    }

    @Override
    protected boolean isCheckable(int index){
        boolean res = false;
        // For list key 73 every row except the first is checkable; for any other key no row is.
        if(mKey == 73 && index > 0){
            res = true;
        }
        return res;
    }

    @Override
    protected int getSpecialColorId(int index){
        int res = -1;
        // Only row 0 of list key 73 gets R.color.theme_white; -1 means no special colour.
        if(mKey == 73 && index == 0){
            res = R.color.theme_white;
        }
        return res;
    }

    @Override
    protected int getSpecChBoxDrawableResId(int index){
        int res = -1;
        if(mKey == 73 && index > 0){
            res = R.drawable.orv_oval_checkbox_look;
        }
        return res;
    }

    /**
     * Indents the same rows that isCheckable marks, so the checkbox rows under key 73 sit inset
     * below row 0.
     */
    @Override
    protected boolean hasLeftIntend(int index){
        return mKey == 73 && index > 0;
    }
}
