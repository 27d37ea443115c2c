/*
 * Shows a scrollable list of settings rows whose content comes from overridable per-index hook
 * methods. Each row can hold text, an arrow icon, up to three radio buttons, a checkbox, an indent
 * and a right-hand info text. The fragment arguments supply the choice mode, the scrollbar flag
 * and the lists of hidden, checked and non-selectable indexes. init reads them after the activity
 * exists, and populate turns the hook answers into one map per visible row for a SimpleAdapter
 * that TextArrowViewBinder draws. Each row records how many hidden items precede it, so a click
 * maps back to its full-list index before being reported to the host activity.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.TwoColourListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseORVTextItemsListFragment extends ListFragment
{
    /**
     * Keys of the per-row maps built by populate; each key is paired with one row view id through
     * the from/to arrays there.
     */
    final public String ATTRIBUTE_NAME_ID =           "ID";
    final public String ATTRIBUTE_SHOW_ARROW =        "arrow";
    final public String ATTRIBUTE_RIGHT_SELECTION =   "right_selection";
    final public String ATTRIBUTE_LEFT_SELECTION =    "left_selection";
    final public String ATTRIBUTE_MIDDLE_SELECTION =  "middle_selection";
    final public String ATTRIBUTE_SHOW_RADIO_GROUP =  "radio_group";
    final public String ATTRIBUTE_SHOW_CHECKBOX =     "checkbox";
    final public String ATTRIBUTE_IS_CHECKED =        "is_checked";
    final public String ATTRIBUTE_HAS_INTEND =        "has_intend";
    /**
     * Maps to the count of hidden items before the row; adding it to an adapter row gives the
     * item's index in the full data list.
     */
    final public String ATTRIBUTE_POS_SHIFT =         "pos_intend";
    final public String ATTRIBUTE_SHOW_RIGHT_INFO =    "show_right_info";
    final public String ATTRIBUTE_RIGHT_INFO =        "right_info";
    
    /**
     * Keys read from getArguments(); HIDDEN_LIST, CHECKED_LIST and NO_SELECTION_LIST hold integer
     * lists of full-list indexes.
     */
    public static final String CHOICE_MODE_ID = "CHOICE_MODE";
    public static final String SCROLL_ID =      "SCROLL_ID";
    public static final String HIDDEN_LIST =    "HIDDEN_LIST"; 
    public static final String CHECKED_LIST =   "CHECKED_LIST";
 	public static final String NO_SELECTION_LIST = "NO_SELECTION_LIST";
    public static final String RES_ID =        "RESOURCE";
    
    /**
     * Implemented by the host activity; selection_id is the full-list index of the clicked item
     * and item_id is whatever selectedItemId returns for it.
     */
    public interface TextListFragmentListener
    {
        void onItemSelected ( int selection_id, int item_id );
    }
    
	/**
	 * Assigned in onAttach from the host activity.
	 */
	protected TextListFragmentListener mListener = null;
	
	/**
	 * Assigned in init from getListView().
	 */
	protected TwoColourListView mTClist = null;
    
    protected int mChoiceMode = TwoColourListView.CHOICE_MODE_SINGLE;
    /**
     * Last clicked row view, kept so unSelected can clear its highlight.
     */
    protected  View vSelectedItem = null;
    /**
     * Full-list indexes drawn dimmed and not reported to the listener; null means every index is
     * selectable.
     */
    protected ArrayList<Integer> mNoSelPositionsList = null;
    
    /**
     * A null list means nothing is hidden.
     */
    protected ArrayList<Integer> mHiddenList = null;
    /**
     * A null list means nothing is checked.
     */
    protected ArrayList<Integer> mCheckedList = null;
    
    protected boolean mShowScrollBar = true;
    
    /**
     * Full-list index of the last clicked item, or -1 when nothing is selected.
     */
    protected int mSelectedPos = -1;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Failing here surfaces a host without the listener at attach time, with a message naming
        // the activity, instead of on the first click.
        try 
        {
            mListener = (TextListFragmentListener) activity;
          } 
          catch (ClassCastException e) 
          {
            throw new ClassCastException(activity.toString() + " must implement TextListFragmentListener");
          }
    }
    public BaseORVTextItemsListFragment() 
    {
    	
	}
	
	/**
	 * This runs before onActivityCreated, so the scrollbar follows mShowScrollBar as set by
	 * setScroolBarVisibility beforehand; the SCROLL_ID argument is only read later, in init.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate(R.layout.orv_two_colors_no_footer_scrollable_list, container, false);
    	UIUtils.connectCustomScrolBar(v, android.R.id.list);
        if (!mShowScrollBar) 
        {
        	UIUtils.hideCustomScrollbar(v, View.GONE);
        }
    	return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // init needs the list view, which exists only once onCreateView has returned.
        init();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row highlight is shown only when the choice mode allows selection.
        if (mChoiceMode != TwoColourListView.CHOICE_MODE_NONE)
        {
            v.setSelected(true);
        }
        
        vSelectedItem = v;
        
        // Example: one header and hidden list [1] over items 0..3 give adapter rows 0, 2, 3;
        // clicking list position 2 yields row 1, whose stored shift is 1, so mSelectedPos becomes
        // item index 2.
        mSelectedPos = position -  mTClist.getHeaderViewsCount ();
        
        Map<String, Object> data = (Map<String, Object>)  getListAdapter().getItem(mSelectedPos);
        
        mSelectedPos += (Integer) data.get(ATTRIBUTE_POS_SHIFT); 
        
        // A non-selectable item is still highlighted and recorded above, but the listener is not
        // called.
        boolean exc = (mNoSelPositionsList != null) && mNoSelPositionsList.contains(mSelectedPos);
        if (!exc) 
        {
        	mListener.onItemSelected(mSelectedPos, selectedItemId(mSelectedPos));
        }
    }
    
    /**
     * When arguments exist they override values set earlier through setFragmentChoiceMode and
     * setScroolBarVisibility; a missing key reads as 0 for the mode and false for the scrollbar.
     */
    public void init()
    {
        getHidden_CheckedLists();    
        getNoSelectionLists();
        
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mChoiceMode = bundle.getInt(CHOICE_MODE_ID);
            mShowScrollBar = bundle.getBoolean(SCROLL_ID);
        }
        
        // The layout's list element must be a TwoColourListView, or this cast throws.
        mTClist = (TwoColourListView)getListView();
        
        if (mTClist != null)
        {
	        mTClist.setChoiceMode(mChoiceMode);
	        if (mChoiceMode == TwoColourListView.CHOICE_MODE_NONE)
	        {
	        	// With no choice mode the list also stops drawing a selection.
	        	mTClist.showSelection (false);
	        }
	        
	        // The list view receives the same index list that onListItemClick and isItemSelectable
	        // consult.
	        mTClist.setNoSelectionPositionsList (mNoSelPositionsList);
        }
        
    }
    
    /**
     * Rereads the arguments on each call, from both init and populate; a missing key leaves the
     * field null.
     */
    public void getHidden_CheckedLists()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mHiddenList = bundle.getIntegerArrayList(HIDDEN_LIST);
            mCheckedList = bundle.getIntegerArrayList(CHECKED_LIST);
        }
    }
    
    public void getNoSelectionLists()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
        	mNoSelPositionsList = bundle.getIntegerArrayList(NO_SELECTION_LIST);
        }
    }
    
    /**
     * Forgets the current selection and removes the highlight from the last clicked row view, if
     * any.
     */
    public void unSelected() 
    {
    	mSelectedPos = -1;
    	if(vSelectedItem!=null)vSelectedItem.setSelected(false);
	}


    /**
     * Applied only when init runs next, and replaced there by CHOICE_MODE_ID whenever arguments
     * are present.
     */
    public void setFragmentChoiceMode(int choiceMode) 
    {
        mChoiceMode = choiceMode;
    }
    
    public void setScroolBarVisibility (boolean bShow)
    {
        mShowScrollBar = bShow;
    }
    
    /**
     * index is a full-list index; the result sets the arrow alpha and the enabled state of both
     * text views.
     */
    protected boolean isItemSelectable (int index)
    {
    	boolean bResult = true;
    	
    	 if (mNoSelPositionsList != null && mNoSelPositionsList.contains(index))
    	 {
    		 bResult = false;
    	 }
    	
    	return bResult;
    }
    
    /**
     * Text for a full-list index; the binder shows the part before the first ';' as the main text
     * and the part after it as the info text.
     */
    protected String getValueByIndex (int index)
    {
        return null;
    }
    
    /**
     * Default hooks from here on answer per full-list index for every item, and populate and the
     * binder call them while building and drawing rows.
     */
    protected int getIdByIndex (int index)
    {
        return 0;
    }
    
    /**
     * With fullList true this bounds populate's loop over all items, hidden ones included; with
     * false it only sizes the list's initial capacity, and 0 yields an empty list.
     */
    protected int getDataListSize(boolean fullList)
    {
        return 0;
    }
    
    /**
     * True makes the arrow icon visible in the row.
     */
    protected boolean isGroup (int index)
    {
        return true ;
    }
    
    /**
     * Controls whether the radio button group is shown.
     */
    protected boolean isRadioVisible (int index) 
    {
        return false;
    }
    
    protected boolean isCheckable (int index)
    {
        return false;
    }
    
    /**
     * Colour resource for the row text; values of 0 or less keep the layout's colour.
     */
    protected int getSpecialColorId (int index)
    {
        return -1;
    }
    
    /**
     * True adds the middle radio button and switches the row to the three-button weights.
     */
    protected boolean isMiddleRadioButtonVisible (int index)
    {
        return false;
    }
    
    /**
     * True for indexes in HIDDEN_LIST; such items get no row.
     */
    protected boolean isItemHidden (int index)
    {
        boolean bResult = false;
        
        if ( mHiddenList != null && mHiddenList.contains(index))
        {
            bResult = true;
        }
        
        return bResult;
    }
    
    protected boolean isRightSelection(int index)
    {
        return false;
    }
    
    protected boolean isRightSelectionEnable(int index)
    {
        return true;
    }
    
    protected boolean isMiddleSelection(int index)
    {
        return false;
    }
    
    protected boolean isMiddleSelectionEnable(int index)
    {
        return true;
    }
    
    /**
     * String resource used as the right button label; the binder also picks the button's click
     * action from it.
     */
    protected int getRightSelectorId (int index)
    {
        return 0;
    }
    
    protected int getMiddleSelectorId (int index)
    {
        return 0;
    }
    
    protected int getLeftSelectorId (int index)
    {
        return 0;
    }
    
    /**
     * With this default the left button of every row starts checked.
     */
    protected boolean isLeftSelection(int index)
    {
        return true;
    }
    
    protected boolean isLeftSelectionEnable(int index)
    {
        return true;
    }
    
    /**
     * Value reported as item_id to the listener for the given full-list index.
     */
    protected int selectedItemId (int selItemPos)
    {
        return -1;
    }
    
    /**
     * True for indexes in CHECKED_LIST.
     */
    protected boolean isChecked (int index)
    {
        boolean bResult = false;
        
        if (mCheckedList != null && mCheckedList.contains(index))
        {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Drawable resource for the checkbox; values of 0 or less keep the default button image.
     */
    protected int getSpecChBoxDrawableResId(int index)
    {
        return -1;
    }
    
    /**
     * True shows the left indent view.
     */
    protected boolean hasLeftIntend(int index)
    {
        return false;
    }
    
    /**
     * True shows the right-hand info area.
     */
    protected boolean hasRightInfo(int index)
    {
        return false;
    }
    
    /**
     * Rebuilds the adapter from the hooks; it reads the configuration through getActivity(), so it
     * needs an attached fragment.
     */
    public void populate()
    {
        getHidden_CheckedLists();
        getNoSelectionLists();
        
        // The size passed here is only a capacity hint; the loop below decides how many rows are
        // added.
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(getDataListSize(false));
        
        float twoButtonSelectorWeight;
        float threeButtonSelectorWeight; 
        
        // The text and the radio group share a total weight of 58: in landscape the text gets 34
        // with two buttons or 16 with three, and in portrait 28 or 14, with the group taking the
        // rest.
        float weightSum = 58.0F;
        if ( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
        	twoButtonSelectorWeight = 24.0F;
            threeButtonSelectorWeight = 42.0F;
        }
        else
        {
        	twoButtonSelectorWeight = 30.0F;
            threeButtonSelectorWeight = 44.0F;
        }
        
        // Number of hidden items met so far in the loop.
        int posShift = 0;
        
        for ( int i = 0; i < getDataListSize(true); i++)
        {
            Map<String, Object> m;
            m = new HashMap<String, Object>();
            
            // Stored before the hidden check, but a hidden item's map is dropped at continue, so
            // each added row carries the number of hidden items before it.
            m.put(ATTRIBUTE_POS_SHIFT, posShift);
            
            if ( isItemHidden(i) == true )
            {
            	posShift++;
            	
                continue;
            }
            
            // TextData keeps the full-list index i so the binder can fetch the text when the row
            // is drawn.
            m.put(ATTRIBUTE_NAME_ID, new TextData(i, isMiddleRadioButtonVisible(i)? weightSum - threeButtonSelectorWeight : weightSum - twoButtonSelectorWeight, getSpecialColorId(i)));
            
            boolean bIsGroup = isGroup(i);
            // Non-selectable items draw the arrow at alpha 50 out of 255.
            int alpha = isItemSelectable (i) ? 255 : 50;
            
            m.put(ATTRIBUTE_SHOW_ARROW, new IconData (alpha, bIsGroup));
            m.put(ATTRIBUTE_RIGHT_SELECTION, new GeneralData (getRightSelectorId(i), isRightSelection(i), true, isRightSelectionEnable (i)));
            m.put(ATTRIBUTE_LEFT_SELECTION, new GeneralData (getLeftSelectorId(i), isLeftSelection(i), true, isLeftSelectionEnable (i)));
            // The middle button is visible only when isMiddleRadioButtonVisible is true; the left
            // and right buttons are always visible.
            m.put(ATTRIBUTE_MIDDLE_SELECTION, new GeneralData (getMiddleSelectorId(i), isMiddleSelection(i), isMiddleRadioButtonVisible(i), true));
            
            //check if group is visible
            m.put(ATTRIBUTE_SHOW_RADIO_GROUP, new SelectorData(isRadioVisible(i), true, isMiddleRadioButtonVisible(i) ? threeButtonSelectorWeight : twoButtonSelectorWeight));
            
            // Stored as a plain Boolean, which the checkbox-frame branch of the binder casts back.
            m.put(ATTRIBUTE_SHOW_CHECKBOX, isCheckable(i) );
            m.put(ATTRIBUTE_IS_CHECKED, new CheckBoxData(isChecked (i), true, getSpecChBoxDrawableResId(i)) );
            
            m.put(ATTRIBUTE_HAS_INTEND, hasLeftIntend(i));
            
            m.put(ATTRIBUTE_SHOW_RIGHT_INFO, hasRightInfo(i));
            // Shares the index and colour of the main text; the binder shows the second ';' part
            // of the same value here.
            m.put(ATTRIBUTE_RIGHT_INFO, new TextData(i, 0.0F, getSpecialColorId(i)));
            data.add(m);
        }
                
        // массив имен атрибутов, из которых будут читаться данные
        String[] from = new String[] { ATTRIBUTE_NAME_ID, 
									   ATTRIBUTE_SHOW_ARROW, 
									   ATTRIBUTE_MIDDLE_SELECTION, 
									   ATTRIBUTE_RIGHT_SELECTION, 
									   ATTRIBUTE_LEFT_SELECTION, 
									   ATTRIBUTE_SHOW_RADIO_GROUP, 
									   ATTRIBUTE_SHOW_CHECKBOX, 
									   ATTRIBUTE_IS_CHECKED, 
									   ATTRIBUTE_HAS_INTEND,
									   ATTRIBUTE_SHOW_RIGHT_INFO,
									   ATTRIBUTE_RIGHT_INFO
									 };
        
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = new int[] { R.id.txtField, 
        					   R.id.iconField, 
        					   R.id.middle_selection, 
        					   R.id.right_selection, 
        					   R.id.left_selection, 
        					   R.id.radio_selector, 
        					   R.id.itemCheckBoxFrame, 
        					   R.id.itemCheckBox, 
        					   R.id.itemLeftIndent, 
        					   R.id.rlInfo, 
        					   R.id.txtInfo };
        
        // SimpleAdapter pairs from[k] with to[k], so both arrays must keep the same order; when
        // the fragment is detached no adapter is set.
        if (getActivity() != null)
        {
            SimpleAdapter sAdapter;
            sAdapter = new SimpleAdapter(getActivity(), data, R.layout.orv_common_text_groups_list_item, from, to);
            sAdapter.setViewBinder(new TextArrowViewBinder());
            setListAdapter(sAdapter);
        }
    }
    
    /**
     * Returns true for each row view id it handles, so SimpleAdapter skips its own binding for
     * those; any other id returns false and falls back to the default binding.
     */
    class TextArrowViewBinder implements SimpleAdapter.ViewBinder 
    {
		public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            boolean result = false;
            
            switch (view.getId())
            {
            	case R.id.txtField:
                    TextData td = (TextData) data;
                    // index is the full-list index stored by populate.
                    int index = Integer.valueOf(td.index);
                    
                    String s = getValueByIndex(index);
                    
                    // Example: "Units;km" shows "Units" here and "km" in txtInfo; a value without
                    // ';' appears whole in both views.
                    String ar[] = s.split(";");
                    
                    if (null != ar && ar.length > 0 )
                    {
                    	s = ar[0];
                    }
                    
                    TextView txtView = (TextView)view;
                    txtView.setText (s);
                    txtView.setEnabled(isItemSelectable (index));
                    
                    // A colour is applied only for positive resource ids, so the default -1 keeps
                    // the layout colour.
                    if (td.colorId > 0) 
                    {
                    	txtView.setTextColor(view.getResources().getColor(td.colorId));
                    }
                    
                    // The cast requires the text view to sit inside a LinearLayout, whose weight
                    // then sets the text width share.
                    LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
                    lparams.weight = td.layout_weight;
                    view.setLayoutParams(lparams);
                    
                    result = true;
                    break;
                    
	        	case R.id.iconField:
	        	{
	        		// Any exception in this branch is caught and ignored, and the view is still
	        		// reported as handled.
	        		try
                    {
	        			IconData d = (IconData) data;
	        			if (d != null)
	                    {
	        			    // Visibility comes from isGroup and alpha from isItemSelectable, both
	        			    // set in populate.
	        			    if ( d.visibility == true)
	        			    {
	        			        view.setVisibility(View.VISIBLE);
	        			    }
	        			    else
	        			    {
	        			        view.setVisibility(View.GONE);
	                        } 
	        			    ((ImageView)view).setAlpha(d.alfa);
	                    }
	        			
	        			LinearLayout.LayoutParams iparams = (LinearLayout.LayoutParams)view.getLayoutParams();
	        		    // The icon always takes weight 2, outside the 58 shared by the text and
	        		    // the radio group.
	        		    iparams.weight = 2.0F;
	        		    view.setLayoutParams(iparams);
                    } 
	        		catch (Exception e)
                    {
	        		   
                    }
	        		result = true;
	        		break;
	        	}
	        	case R.id.radio_selector:
	            {
	        	    // The weight is the two- or three-button selector share computed in populate.
	        	    SelectorData d = (SelectorData) data;
                    
	        	    LinearLayout.LayoutParams rparams = (LinearLayout.LayoutParams)view.getLayoutParams();
                    rparams.weight = d.layout_weight;
        		    view.setLayoutParams(rparams);
        		    
        		    view.setVisibility(d.visible ? View.VISIBLE : View.GONE);
        		        
        		    result = true;
                    break;
	            }
	        	case R.id.right_selection:
	            {
	        	    try
                    {
	        	        GeneralData d = (GeneralData) data;
	                    
	        	        if (d != null)
	                    {
	        	            ((RadioButton)view).setText(getActivity().getString(d.resId));
	        	            ((RadioButton)view).setEnabled(d.enable);
	        	            
	        	            // Only ever checks the button; a false value leaves the current
	        	            // checked state as it is.
	        	            if (d.selected == true) 
	        	            {
	        	                 ((RadioButton)view).setChecked(d.selected);
	        	            }
	        	            
                            // Known label resources map to action ids for
                            // BaseUserInteractionManager.ORVActivityOnClickListner, and -1 means
                            // no action; building that listener casts the host to
                            // ORVTextItemsGroupListActivity.
                            int click_id = -1;
                            
                            switch (d.resId)
                            {
                                case  R.string.ID_UNITS_KM:
                                {
                                	click_id = 27;
                                	break;
                                }
                                
                                case  R.string.ID_LANGUAGE_FRENCH:
                                {
                                	click_id = 25;
                                	break;
                                }
                                
                                case R.string.ID_MAP_VIEW_3D:
                                {
                                	click_id = 29;
                                	break;
                                }
                                
                                case R.string.ID_TRACK_UP:
                                {
                                	click_id = 34;
                                	break;
                                }
                                
                                case R.string.ID_MAP_SAVE_BOTH:
                                {
                                	click_id = 32;
                                	break;
                                }
                                
                                default:
                                	break;
                            }
                            
                            // Unmatched labels clear the click listener, so a reused row view does
                            // not keep an action from another row.
                            if (click_id > 0)
                            {
                                ((RadioButton)view).setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner (0, click_id, (ORVTextItemsGroupListActivity)getActivity()));
                            }
                            else
                            {
                                ((RadioButton)view).setOnClickListener(null);
                            }
	                        
	        	            // populate always passes visible as true for this button.
	        	            view.setVisibility(d.visible ? View.VISIBLE : View.GONE);
	                    }
                    }
	        	    catch (Exception e)
                    {
	        	       
                    }
	        	    result = true;
	                break;
	            }
	        	case R.id.middle_selection:
	            {
	        	    try
                    {
	        	        GeneralData d = (GeneralData) data;
	                    
	        	        if (d != null)
	                    {
	        	            ((RadioButton)view).setText(getActivity().getString(d.resId));
	        	            
	        	            if (d.selected == true)
	        	            {
	        	                ((RadioButton)view).setChecked(d.selected);
	        	            }
	        	            
	        	            int click_id = -1;
	        	            
	                        // Only the ID_MAP_SAVE_SATELLITE label gets a click action here.
	                        if (d.resId == R.string.ID_MAP_SAVE_SATELLITE)
	                        {
	                            click_id = 31;
	                        }
	                         
	                        if (click_id > 0)
	                        {
	                            ((RadioButton)view).setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner (0, click_id, (ORVTextItemsGroupListActivity)getActivity()));
	                        }
	                        
	                        // Visible only for items where isMiddleRadioButtonVisible is true.
	                        view.setVisibility(d.visible ? View.VISIBLE : View.GONE);
	                    }
                    }
	        	    catch (Exception e)
                    {
                       
                    }
	        	    result = true;
	                break;
	            }
	        	case R.id.left_selection:
	            {
	        	    try
                    {
	        	        GeneralData d = (GeneralData) data;
	                    
	        	        if (d != null)
	                    {
	        	            ((RadioButton)view).setText(getActivity().getString(d.resId));
	        	            ((RadioButton)view).setEnabled(d.enable);
	        	            
	        	            if (d.selected == true) 
	        	            {
	        	                 ((RadioButton)view).setChecked(d.selected);
	        	            }
	        	            
                            int click_id = -1;
                           
                            // Left button labels map to their own action ids in the same way as
                            // the right button.
                            switch (d.resId)
                            {
                                case  R.string.ID_UNITS_MILES:
                                {
                                	click_id = 26;
                                	break;
                                }
                                
                                case  R.string.ID_LANGUAGE_ENGLISH:
                                {
                                	click_id = 24;
                                	break;
                                }
                                
                                case R.string.ID_MAP_VIEW_2D:
                                {
                                	click_id = 28;
                                	break;
                                }
                                
                                case R.string.ID_NORTH_UP:
                                {
                                	click_id = 33;
                                	break;
                                }
                                
                                case R.string.ID_MAP_SAVE_MAP:
                                {
                                	click_id = 30;
                                	break;
                                }
                                
                                default:
                                	break;
                            }
                            
                            // A listener is set only when the label matched one of the cases
                            // above.
                            if (click_id > 0)
                            {
                                ((RadioButton)view).setOnClickListener(new BaseUserInteractionManager.ORVActivityOnClickListner (0, click_id, (ORVTextItemsGroupListActivity)getActivity()));
                            }
	        	            
	        	            view.setVisibility(d.visible ? View.VISIBLE : View.GONE);
	                    }
                    }
	        	    catch (Exception e)
                    {
                        
                    }
                    result = true;
	                break;
	            }
	        	case R.id.itemCheckBoxFrame:
	        		// The Boolean comes from isCheckable and sets the frame's visibility.
	        		boolean b = (Boolean) data;
                    view.setVisibility(b ? View.VISIBLE : View.GONE);
                    
                    LinearLayout.LayoutParams cparams = (LinearLayout.LayoutParams)view.getLayoutParams();
                    int orientation = view.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                    }
                    // The frame takes weight 3 in both orientations.
                    cparams.weight = 3.0F;
                    view.setLayoutParams(cparams);
                    result = true;
        			break;
        			
        		case R.id.itemCheckBox:
        		{
        		    try
                    {
        		        CheckBoxData d = (CheckBoxData) data;
        		        ((CheckBox)view).setChecked(d.checked);
                        // A custom drawable is set only for positive resource ids.
                        if ( d.drawbleId > 0)
                        {
                            ((CheckBox)view).setButtonDrawable(view.getResources().getDrawable(d.drawbleId));
                        }
                    }
                    catch (Exception e)
                    {
                        
                    }
        			result = true;
        			break;
        		}
        		case R.id.itemLeftIndent:
        		    // The Boolean comes from hasLeftIntend.
        		    boolean indent = (Boolean) data;
        		    view.setVisibility(indent ? View.VISIBLE : View.GONE);
        		    result = true;
                    break;
                    
        		case R.id.rlInfo:
                    // The Boolean comes from hasRightInfo and shows or hides the whole info area.
                    boolean bShowRight = (Boolean) data;
                    view.setVisibility(bShowRight ? View.VISIBLE : View.GONE);
                    result = true;
                    break;
                    
        		case R.id.txtInfo:
        
                    TextData rdt = (TextData) data;
                    int idx = Integer.valueOf(rdt.index);
                    
                    String si = getValueByIndex(idx);
                    
                    String ari[] = si.split(";");
                    
                    // Replaced only when the value has a part after the first ';'; otherwise the
                    // whole string is shown.
                    if (null != ari && ari.length > 1 )
                    {
                    	si = ari[1];
                    }
                    	
                    TextView si_txtView = (TextView)view;

                    // As for the main text, a colour is applied only for positive resource ids.
                    if (rdt.colorId > 0 ) 
                    {
                    	si_txtView.setTextColor(view.getResources().getColor(rdt.colorId));
                    }
                    
                    si_txtView.setEnabled(isItemSelectable (idx));
                    si_txtView.setText (si);
                    
                    result = true;
                    break;
        		}
            
            return result;
        }
    }
    
    /**
     * Label resource, checked state, visibility and enabled state for one radio button of a row.
     */
    public class GeneralData 
    {
        public  int resId = 0;
        public boolean selected = false;
        public boolean visible = true;
        public boolean enable = true;
        
        GeneralData (int item_resId, boolean item_selected, boolean item_visible, boolean item_enable)
        {
            resId = item_resId;
            selected = item_selected;
            visible = item_visible;
            enable = item_enable;
        }
    }
    
    /**
     * Alpha from 0 to 255 and visibility of the row's arrow icon.
     */
    public class IconData
    {
        public int alfa = 255;
        public boolean visibility = true;
        IconData (int alpha, boolean visible)
        {
            alfa = alpha;
            visibility = visible;
        }
    }
    
    /**
     * Checked state and optional custom drawable resource for the row's checkbox.
     */
    public class CheckBoxData 
    {
        public boolean checked = true;
        public boolean enable = true;
        public int drawbleId = 0;
        
        CheckBoxData (boolean chk, boolean enbl, int drbId)
        {
            checked = chk;
            enable = enbl;
            drawbleId = drbId;
        }
    }
    
    /**
     * Visibility and layout weight of the radio button group.
     */
    public class SelectorData
    {
        public float layout_weight = 0.0F;
        public boolean visible = true;
        public boolean enable = true;
        
        SelectorData (boolean vis, boolean enbl, float weight)
        {
            visible = vis;
            enable = enbl;
            layout_weight = weight;
        }
    }
    
    /**
     * Full-list index whose value is split for the text views, plus the text weight and colour
     * resource.
     */
    public class TextData
    {
        public float layout_weight = 0.0F;
        public int index = 0;
        public int colorId = -1;
        
        TextData (int indx, float weight, int color_id)
        {
            index = indx;
            layout_weight = weight;
            colorId = color_id;
        }
    }
}
