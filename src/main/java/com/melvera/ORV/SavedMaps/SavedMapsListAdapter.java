/*
 * Adapter for the saved-maps list, built on a delayed-load base adapter that binds item fields to
 * views by field name. The constructor registers four job ids with the base, along with a size
 * holder that receives the real pixel size of the map field's view. bindView fills each field and
 * leaves unloaded map thumbnails blank but tagged with the item id. A selection-mode flag shows
 * the right-hand checkbox and restores each checkbox from the base adapter's checked list.
 */
package com.melvera.ORV.SavedMaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListAdapter;
import com.melvera.ORV.SavedMaps.SavedMapsListFragment.SaveMapItemFieldName;
import com.melvera.ORV.Util.Log;

import java.util.Map;

public class SavedMapsListAdapter extends
        AbsDelayedLoadListAdapter<SavedMapsListItem, SaveMapItemFieldName> {
    // ///////////////////////////////////////////////////////////////////////////////
    // JOBS
    // ///////////////////////////////////////////////////////////////////////////////
    public static final int JOB_ID_LOAD_SAVED_MAP          = 1000;
    public static final int JOB_ID_UPDATE_SAVED_MAP_LIST   = 2000;
    public static final int JOB_ID_SAVED_MAP_RESET_MAP     = 3000;

    public static final int JOB_ID_GENERATE_MAP_PREVIEWS   = 40000;

    public static final int TASK_ID_END                    = -1;
    public static final int TASK_ID_START                  = -2;

    // ///////////////////////////////////////////////////////////////////////////////
    // Map Real Size Holder
    // ///////////////////////////////////////////////////////////////////////////////
    public class MapAndDetailsRealSize implements RealViewSizeListener {
        /**
         * Both values stay 0 until the map view reports its size, so isValid is false before the
         * first report and after reset.
         */
        private int mWidth  = 0;
        private int mHeight = 0;

        /**
         * Stores the reported size and returns true in every case.
         */
        @Override
        public boolean onRealSize(int width, int height) {
            mHeight = height;
            mWidth = width;
            Log.i("Thread", "Real size passed width = " + width + " height = " + height);
            return true;
        }

        /**
         * Valid only when both sides are non-zero; a view reported with width 0 still counts as
         * not yet sized.
         */
        public synchronized boolean isValid() {
            return mHeight != 0 && mWidth != 0;
        }

        public synchronized void reset() {
            mWidth = mHeight = 0;
        }

        public int height() {
            return mHeight;
        }

        public int width() {
            return mWidth;
        }
    }

    private MapAndDetailsRealSize mMapRealSize          = null;
    /**
     * Layout indices returned by addLayout in setLayouts; they stay 0 until then.
     */
    private int                   mMagellanTRXLayoutIndex = 0;

    private int                   mRatingLayoutIndex    = 0;

    private boolean               mIsSelectionType      = false;

    public SavedMapsListAdapter(Context context, int resource,
            Map<SaveMapItemFieldName, Integer> orderMap) {
        super(context, resource, orderMap);
        // Let Adapter know about special Implemented jobs
        addDelayedLoadJob(JOB_ID_LOAD_SAVED_MAP);
        addDelayedLoadJob(JOB_ID_UPDATE_SAVED_MAP_LIST);
        addDelayedLoadJob(JOB_ID_SAVED_MAP_RESET_MAP);
        addDelayedLoadJob(JOB_ID_GENERATE_MAP_PREVIEWS);
        mMapRealSize = new MapAndDetailsRealSize();
        setRealSizeListener(SaveMapItemFieldName.FIELD_MAP, mMapRealSize);
    }

    /**
     * Clears the stored size, which keeps isValid false until a new size arrives, and also calls
     * the base's resetRealSizeListener.
     */
    public void mapDimentionsShouldBeUpdated() {
        mMapRealSize.reset();
        resetRealSizeListener();
    }

    public void setLayouts(int magellanTRXLayout, int ratingLayout) {
        mMagellanTRXLayoutIndex = addLayout(magellanTRXLayout);
        mRatingLayoutIndex = addLayout(ratingLayout);
    }

    /**
     * The list is redrawn only when the mode actually changes, so repeated calls with the same
     * value do nothing.
     */
    public void setSelectionMode(boolean isSelectionType) {
        if (mIsSelectionType != isSelectionType) {
            mIsSelectionType = isSelectionType;
            notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return mIsSelectionType;
    }

    public MapAndDetailsRealSize getRealSizeHolder() {
        return mMapRealSize;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // Adapter interfaces
    // ///////////////////////////////////////////////////////////////////////////////
    @Override
    protected void bindView(int position, View v, SaveMapItemFieldName field, SavedMapsListItem item) {
        // The base binding runs first, and the cases below then set the content for each field.
        super.bindView(position, v, field, item);
        switch (field) {
            case FIELD_MAP:
                Bitmap bmp = null;
                // An unloaded map shows no image because bmp stays null. A loaded map has its tag
                // cleared, so a reused row view no longer carries the id of its previous item.
                if (!item.isMapLoaded()) {
                    // tag the view so the delayed loader can find it once the map is ready
                    v.setTag(Integer.valueOf(item.GetID()));
                } else {
                    v.setTag(null);
                    bmp = item.getMap();
                }
                ((ImageView) v).setImageBitmap(bmp);
                break;
            case FIELD_NAME:
                String str = item.getName();
                ((TextView) v).setText(item.getName());
                break;
            case FIELD_DATE:
                str = item.getDate();
                // A null date shows as empty text, and the view is made visible in every case.
                if(str == null){
                    str = "";
                }
                ((TextView) v).setText(str);
                v.setVisibility(View.VISIBLE);
                break;
            case FIELD_RIGHT_CHECKBOX:
                v.setVisibility(mIsSelectionType ? View.VISIBLE : View.GONE);
                break;
            case FIELD_CHECKBOX:
                // Outside selection mode the checkbox keeps whatever checked state it had.
                if (mIsSelectionType) {
                    ((CheckBox) v).setChecked(mCheckedList.contains(item));
                }
                break;
            default:
                break;
        }
    }
}
