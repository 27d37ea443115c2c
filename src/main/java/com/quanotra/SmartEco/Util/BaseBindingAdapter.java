/*
 * Binds list items to inflated row views for an Android list. getView reuses a recycled view only
 * when its tag records the layout the position needs; otherwise createView inflates that layout
 * and caches, in a tag, the child view found for each id in mFieldMap. updateView then hands each
 * mapped field whose view exists to the subclass's bindView. Layouts for several view types are
 * registered with addLayout, whose returned index is the view type. Each item fetched for binding
 * is released afterwards if it is ReferenceCountable.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanotra.Common.ReferenceCountable;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is used to bind fields with view widgets.
 * <p>
 * Derived class needs to implement bindView, with this derived class, we
 * can take the benefit of data binding.
 * <p>
 * @param <T> the data type of the corresponding list item
 * @param <F> the data type of the binding field
 */
public abstract class BaseBindingAdapter<T, F> extends BaseAdapter
{
	protected Context mContext;
	protected int mLayoutId;
	protected Map<F, Integer> mFieldMap;
	protected ArrayList<Integer> mLayoutList = null;
	
	/**
	 * Returns the new layout's index, which a subclass's getItemViewType must return for rows
	 * using it; the first call gives type 0, the second type 1.
	 */
	protected int addLayout(int layoutId)
	{
		if (mLayoutList == null)
			mLayoutList = new ArrayList<Integer>();

		int layoutIndex = mLayoutList.size();
		mLayoutList.add(layoutId);
		return layoutIndex;
	}
	
	public int getViewTypeCount()
	{
		// With no registered layouts there is a single view type, served by mLayoutId.
		return (mLayoutList == null) ? 1 : mLayoutList.size();
	}

	protected int getItemLayoutForType(int viewType)
	{
		// An out-of-range type, or no list at all, falls back to the constructor's layout; for
		// example type 3 with two registered layouts gives mLayoutId.
		return ((mLayoutList != null && viewType >= 0 && viewType < mLayoutList
				.size())) ? mLayoutList.get(viewType) : mLayoutId;
	}
	
	public BaseBindingAdapter( Context context, int layoutId, Map<F, Integer> fieldMap )
	{
		super();
		this.mContext = context;
		this.mLayoutId = layoutId;
		this.mFieldMap = fieldMap;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if( convertView != null )
		{
			AdapterViewTag tag = (AdapterViewTag)convertView.getTag();
			if( tag != null )
			{
				// A recycled view is reused only if it was inflated from the layout this position
				// needs; a view without a tag is never reused.
				if( tag.getLayoutId() == getItemLayoutForType(getItemViewType(position)))
					v = convertView;
			}
		}
		
		if( v == null )
		{
			v = createView(position, parent );
		}
		
		updateView( position, v );
		return v;
	}

	private View createView( int position, ViewGroup parent )
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int layoutId = getItemLayoutForType(getItemViewType(position));
		View v = inflater.inflate(layoutId, parent, false );
    	SparseArray<View> viewMap = new SparseArray<View>();
    	// Several fields may share one view id; an id absent from this layout stores null, which
    	// updateView skips.
    	for( Integer viewId: this.mFieldMap.values() )
    	{
    		viewMap.put( viewId, v.findViewById( viewId ) );
    	}
    	v.setTag(new AdapterViewTag( layoutId, viewMap));
    	return v;
	}
	
	protected void updateView( int position, View v )
	{
    	// Relies on v having been built by createView, so its tag is an AdapterViewTag.
    	SparseArray<View> viewMap = ((AdapterViewTag) v.getTag()).getViewMap();
        @SuppressWarnings("unchecked")
		T item = (T)this.getItem(position);
        
        try
        {
	        for( Map.Entry<F, Integer> entry: this.mFieldMap.entrySet() )
	        {
	        	View view = viewMap.get( entry.getValue() );
	        	if( view != null )
	        	{
	        		bindView( position, view, entry.getKey(), item );
	        	}
	        }
        }
        finally
        {
        	// Done in finally so the item is released even when bindView throws.
        	if (item != null && item instanceof ReferenceCountable)
        		((ReferenceCountable) item).release();
        }
	}
	
	protected abstract void bindView( int position, View v, F field, T item );
	
	/**
	 * Per-row tag holding the inflated layout id and an id-to-view cache, so rebinding avoids
	 * repeated findViewById calls.
	 */
	private static class AdapterViewTag
	{
		private int mLayoutId;
		private SparseArray<View> mViewMap;
		
		public AdapterViewTag( int layoutId, SparseArray<View> viewMap )
		{
			this.mLayoutId = layoutId;
			this.mViewMap = viewMap;
		}

		public int getLayoutId()
		{
			return this.mLayoutId;
		}
		
		public SparseArray<View> getViewMap()
		{
			return this.mViewMap;
		}		
	}
}
