/*
 * List adapter that shows search categories as rows with an icon and a title. setInflater must be
 * called before the first getView, since the inflater is set nowhere else.
 */
package com.melvera.ORV.Searching.Adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.quanotra.EML.Searching.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<CategoryItem> mList = new ArrayList<CategoryItem>();

	public void setInflater(LayoutInflater service) {
		this.mInflater = service;
	}

	public CategoryAdapter() {
		super();
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public CategoryItem getItem(int pos) {
		return this.mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		// Reuses the recycled row when one is given and inflates a new one only when none is.
		View item = (convertView == null) ? this.mInflater.inflate(R.layout.view_search_category_list_item, container, false)
				: convertView;

		CategoryItem citem = this.mList.get(position);
		((ImageView)item.findViewById(R.id.icon)).setImageBitmap(citem.bmp);
		((TextView)item.findViewById(R.id.name)).setText(citem.title);

		return item;
	}

	public List<CategoryItem> getList() {
		return this.mList;
	}

	/**
	 * Replaces the list with a new one and does not notify the adapter; a list obtained earlier
	 * from getList still holds the old items.
	 */
	public void clearList() {
		this.mList = new ArrayList<CategoryItem>();
	}

	public static class CategoryItem {

		public CategoryItem(int picid, String title, Bitmap bmp, SearchResult result) {
			this.id = picid;
			this.title = title;
			this.bmp = bmp;
			this.result = result;
		}

		public int id;
		public String title;
		public Bitmap bmp;
		public SearchResult result;

	}
}
