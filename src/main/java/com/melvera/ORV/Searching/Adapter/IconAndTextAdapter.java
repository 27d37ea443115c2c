/*
 * Shows a list of rows that each hold one icon and one text, both given as resource ids in
 * IconAndTextItem. Rows are inflated from a fixed layout with the LayoutInflater from setInflater.
 * The icon bitmap is fetched through the provider from setBitmapProvider, so both setters must be
 * called before the first getView. Subclasses can adjust each row through correctView.
 */
package com.melvera.ORV.Searching.Adapter;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class IconAndTextAdapter extends BaseAdapter {
	private final int mItemLayoutId;
    private final int mIconViewResId;
    private final int mTextViewResId;
	
	private ArrayList<IconAndTextItem> mList = new ArrayList<IconAndTextAdapter.IconAndTextItem>();
	private LayoutInflater mInflater;
	private IDataProvider<Integer, Bitmap> mBitmapProvider;
	
	/**
	 * All three ids must be positive, or construction fails with IllegalArgumentException.
	 */
	public IconAndTextAdapter(int layoutId, int iconId, int textId) {
		this.mItemLayoutId = layoutId;
        this.mIconViewResId = iconId;
        this.mTextViewResId = textId;
        
        if(mItemLayoutId <= 0) 
            throw new IllegalArgumentException("itemLayoutId should be a vaild id");
        if(mIconViewResId <= 0) 
            throw new IllegalArgumentException("iconViewResId should be a vaild id");
        if(mTextViewResId <= 0) 
            throw new IllegalArgumentException("textViewResId should be a vaild id");
	}
	
	public void setInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}
	
	public void setBitmapProvider(IDataProvider<Integer,Bitmap> bitmapProvider) {
		this.mBitmapProvider = bitmapProvider;
	}
	
	public boolean add(Collection<IconAndTextItem> list) {
		// Observers are notified only when the collection added something. An empty collection
		// adds nothing and sends no notification.
		boolean res = mList.addAll(list);
		if(res)
			notifyDataSetChanged();
		return res;
	}
	
	public boolean add(IconAndTextItem ... list) {
		boolean totalRes = true;
		for(IconAndTextItem item : list) {
			boolean res = mList.add(item);
			if(totalRes || res)
				totalRes = true;
			else
				totalRes = false;
		}
		if(totalRes)
			notifyDataSetChanged();
		return totalRes;
	}
	
	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mList.size();
	}

	public IconAndTextItem getItem(int position) {
		// An invalid position throws from the list instead of returning null.
		return mList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            // A recycled convertView is reused as it is. Only a missing one is inflated, and it is
            // not attached to parent.
            v = mInflater.inflate(mItemLayoutId, parent, false);
        }
        IconAndTextItem item = mList.get(position);
        // The hook runs before the icon and text are set, so anything it writes to those two views
        // is replaced below.
        correctView(position, v, item);	
        ImageView icon = (ImageView)v.findViewById(mIconViewResId);
        TextView name = (TextView)v.findViewById(mTextViewResId);
        Bitmap bmp = mBitmapProvider.get(item.bitmapResId);
        if(bmp != null)
        	icon.setImageBitmap(bmp);
        else
        	icon.setImageResource(android.R.color.transparent);
        name.setText(item.textResId);
        
        return v;
	}
	
	protected void correctView(int position, View v, IconAndTextItem item) {
		
	}
	
	public static class IconAndTextItem implements Parcelable {
		public final int textResId;
		public final int bitmapResId;
		
		public IconAndTextItem( int name, int icon ) {
			this.textResId = name;
			this.bitmapResId = icon;
		}
		
		public int describeContents() {
			return 0;
		}
		
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written text first, then icon. The Parcel constructor reads them back in
			// this same order.
			dest.writeInt(textResId);
			dest.writeInt(bitmapResId);
		}
		
		private IconAndTextItem(Parcel in) {
			textResId = in.readInt();
			bitmapResId = in.readInt();
		}
		
		public static final Parcelable.Creator<IconAndTextItem> CREATOR = new Parcelable.Creator<IconAndTextItem>() {
			public IconAndTextItem createFromParcel(Parcel in) {
				return new IconAndTextItem(in);
			}

			public IconAndTextItem[] newArray(int size) {
				return new IconAndTextItem[size];
			}
		};
	}
}
