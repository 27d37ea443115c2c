/*
 * Shows the entries of a typed-array resource as a grid of text cells and reports the chosen cell
 * to the hosting activity. The arguments supply the resource id, a list of indices that cannot be
 * chosen and a previously selected position; onActivityCreated calls init to read them, then
 * populate to build a SimpleAdapter whose rows carry only an index. GridViewBinder turns each
 * index into the entry's string and highlights the selected one, while the click listener moves
 * the selection and notifies the listener. On save, the selection and the unselectable list are
 * written back into the arguments so init can restore them.
 */
package com.melvera.ORV.Journal;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvera.ORV.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextItemsGridFragment extends Fragment
{
	public static final String SELECTED_POSITION = "SEECTED_POSITION";
	
	/**
	 * The hosting activity must implement this; onAttach casts to it and throws otherwise. id is
	 * the resource id stored at pos in the typed array.
	 */
	public interface TextGridFragmentListener
	{
		public void onItemSelected(int pos, int id);
	}
	
	public final String ATTRIBUTE_NAME_ID = "ID";
	private int mResId = -1;
	
	protected ArrayList<Integer> mNoSelPositionsList = null;
	
	private TypedArray mListData = null;
	
	protected GridView mGrid = null;
	protected View mSelectedItem = null;
	/**
	 * -1 means no cell is selected.
	 */
	protected int mSelectedPos = -1;
	
	protected TextGridFragmentListener mListener = null;
	
	/**
	 * Grid cells are recycled, so mSelectedItem is cleared whenever the view holding it is rebound
	 * to another index; otherwise unSelected would reset a cell that now shows a different entry.
	 */
	class GridViewBinder implements SimpleAdapter.ViewBinder
	{
	
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			
			switch(view.getId())
			{
				case R.id.txtGridItem:
					// The data is the Integer index that populate placed in each row.
					int index = (Integer)data;
					String s = getValueByIndex((Integer)data);
					
					TextView txtView = (TextView)view;
					txtView.setText(s);
					
					boolean b = isItemSelectable(index);
					//--set the availability to select or not
					txtView.setEnabled(b);
					txtView.setFocusable(!b);
					
					if(index == mSelectedPos)
					{
						// Background level 1 marks the selected cell, and level 0 every other
						// cell.
						txtView.getBackground().setLevel(1);
						mSelectedItem = view;
					}
					else
					{
						txtView.getBackground().setLevel(0);
						if(mSelectedItem == view)
						{
							mSelectedItem = null;
						}
					}
					return true;
					
				default:
					// Returning false leaves other views to SimpleAdapter's own binding.
					return false;
			}

		}
	}
	
	protected String getValueByIndex(int index)
	{
		// The fallback resource id is used when the entry at index holds no resource reference.
		return getResources().getString(mListData.getResourceId(index, R.string.ID_SETTINGS_ITEM_RESETS));
	}
	
	protected boolean isItemSelectable(int index)
	{
		boolean res = true;
		if(mNoSelPositionsList != null)
		{
			// e.g. a list [2, 5] makes indices 2 and 5 unselectable; a null list makes all of them
			// selectable.
			res = !mNoSelPositionsList.contains(index);
		}
		return res;
	}
	
	protected int getDataListSize()
	{
		return (mListData==null)?0:mListData.length();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.view_text_items_grid, container, false);
		if(v != null)
		{
			mGrid = (GridView)v.findViewById(R.id.txt_grid_view);
		}
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			mListener = (TextGridFragmentListener)activity;
			
		}catch(ClassCastException castExep)
		{
			throw new ClassCastException(activity.toString() + " must implement TextGridFragmentListener");
		}
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// init must run first because populate sizes its data from mListData.
		init();
		populate();
	}
	
	@Override
	public void onDestroy()
	{
		if(mListData != null)
		{
			// A TypedArray must be recycled; nulling it makes getDataListSize return 0.
			mListData.recycle();
			mListData = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		Bundle args = getArguments();
		// State goes into the arguments bundle rather than outState, so init reads it back when
		// the fragment is re-created; without arguments nothing is kept.
		if(args != null)
		{
			args.putInt(SELECTED_POSITION, mSelectedPos);
			args.putIntegerArrayList("NO_SELECTION_LIST", mNoSelPositionsList);
		}
	}
	
	public void init()
	{
		Bundle args = getArguments();
		if(args != null)
		{
			mResId = args.getInt("RESOURCE");
			if(mListData != null)
			{
				// A repeated init recycles the previous array before obtaining a new one.
				mListData.recycle();
			}
			mListData = getResources().obtainTypedArray(mResId);
			
			mNoSelPositionsList = args.getIntegerArrayList("NO_SELECTION_LIST");
			
			//--restore last time position
			mSelectedPos = args.getInt(SELECTED_POSITION, -1);
		}
		
	}
	
	public void populate()
	{
		// One map per index, e.g. 3 entries give rows {ID:0}, {ID:1}, {ID:2}.
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(getDataListSize());
		Map<String,Object> m;
		for (int i = 0; i < getDataListSize(); i++)
		{
			m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, i);
			data.add(m);
		}
		
		String[] from = { ATTRIBUTE_NAME_ID };
		int[] to = { R.id.txtGridItem};

		// создаем адаптер
		if(this.getActivity() != null)
		{
			SimpleAdapter sAdapter = new SimpleAdapter(this.getActivity(), data,
				R.layout.orv_common_text_grid_item, from, to);
			
			sAdapter.setViewBinder(new GridViewBinder());
			
			// mGrid comes from onCreateView, which must have run first.
			mGrid.setAdapter(sAdapter);
			//--set the event to listen the clicks
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v,
		            int position, long id) {
		        	
		        	// Clicking the already selected cell, or an unselectable one, does nothing, so
		        	// the listener hears only of real changes.
		        	if(isItemSelectable(position) && (mSelectedPos != position))
	        		{
	        			unSelected();
		        		mSelectedItem = v;
		        		mSelectedItem.getBackground().setLevel(1);
		        		mSelectedPos = position;
		        		
		        		mListener.onItemSelected(mSelectedPos, selectedItemId(mSelectedPos));
	        		}
		        }
		      });
		}
	}
	
	/**
	 * Resets only the highlighted view; mSelectedPos keeps its value.
	 */
	public void unSelected()
	{
		if(mSelectedItem != null)
		{
			mSelectedItem.getBackground().setLevel(0);
			mSelectedItem= null;
		}
			
	}
	
	protected int selectedItemId(int index)
	{
		return mListData.getResourceId(index, R.string.ID_SETTINGS_ITEM_RESETS);
	}
}
