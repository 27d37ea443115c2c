/*
 * Backs a grid with an in-memory list of thumbnails and file paths. addItem appends an item and
 * triggers a redraw, and getView binds a cell's bitmap.
 */
package com.melvera.ORV.Search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvera.ORV.R;

import java.util.ArrayList;

/**
 * Grid of a waypoint's downloaded pictures: each cell shows the thumbnail, and the item keeps the
 * path of the saved file.
 */
public class WaypointImagesGridAdapter extends BaseAdapter {

	public static class WaypointImagesItem {
		public final Bitmap mBitmap;
		/**
		 * The adapter never reads this path; callers reach it through getItem.
		 */
		public final String mDest;

		public WaypointImagesItem(Bitmap bitmap, String dest) {
			mBitmap = bitmap;
			mDest = dest;
		}
	}

	private final Context mContext;
	/**
	 * Kept in insertion order, and each position doubles as the item id.
	 */
	private final ArrayList<WaypointImagesItem> mItems = new ArrayList<WaypointImagesItem>();

	public WaypointImagesGridAdapter(Context context) {
		mContext = context;
	}

	public void addItem(Bitmap bmp, String dest) {
		mItems.add(new WaypointImagesItem(bmp, dest));
		// Without this call the grid would not show the new cell.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public WaypointImagesItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		// A recycled view is reused only when it is an ImageView. The id and the scale type are
		// set only on new views, because reused ones already carry them.
		if (convertView instanceof ImageView) {
			image = (ImageView) convertView;
		} else {
			image = new ImageView(mContext);
			image.setId(R.id.waypoint_image_picture);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		image.setImageBitmap(mItems.get(position).mBitmap);
		return image;
	}
}
