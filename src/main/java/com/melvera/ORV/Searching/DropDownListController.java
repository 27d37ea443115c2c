/*
 * Ties a search field's drop-down option list and its close button to keyboard handling and a
 * callback for the chosen option. The constructor finds three views in the given root, fills the
 * list with four fixed options, and starts with the menu hidden. Picking an option or pressing the
 * top button hides the menu. A picked option is passed on through a handler post, so the listener
 * runs after the hide. A layout listener keeps mKeyboardVisibility current, and showMenu and
 * hideMenu read that flag to decide whether to toggle the soft keyboard.
 */
package com.melvera.ORV.Searching;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvera.ORV.R;
import com.melvera.ORV.Searching.Adapter.BitmapFromResourceCache;
import com.melvera.ORV.Searching.Adapter.IconAndTextAdapter;
import com.melvera.ORV.Searching.Adapter.IconAndTextAdapter.IconAndTextItem;
import com.melvera.ORV.Widget.EditTextViewTags;

import java.util.ArrayList;
import java.util.Collection;

class DropDownListController {
	/**
	 * Key under which saveState stores the menu flag; the three-argument constructor reads it
	 * back.
	 */
	private static final String BUNDLE_KEY_MENU_VISIBLE = 
			  "DropDownListController.BUNDLE_KEY_MENU_VISIBLE";

	public interface OnDropDownMenuItemListener {
		void onDropDownMenuItemClicked(int pos, int resourceId);
	}
    
	private View	mRootView = null;
    private boolean	mbMenuVisible = false;
    /**
     * Posts listener callbacks to a later loop pass; cleanup clears whatever it still holds.
     */
    private Handler mHandler = new Handler();
    private final ListView mMenuList;
    private final View mTopButton;
    private final EditTextViewTags mEditTextDropDown;
    private OnDropDownMenuItemListener mListener = null;
    private Activity mParentActivity = null;
    /**
     * True means the keyboard is taken to cover at least a fifth of the screen; it starts true
     * until the first layout pass updates it.
     */
    boolean mKeyboardVisibility = true;
	private IconAndTextAdapter mAdapter;
	
 // define listener for onItemClick event in the menu list
    private final AdapterView.OnItemClickListener mOnItemClickListener 
    	= new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				IconAndTextItem item = mAdapter.getItem(position);
				final int resId = item.textResId;
				
				// The callback is posted rather than called, so hideMenu below finishes before the
				// listener runs.
				mHandler.post ( new Runnable() {
					public void run() {
						if (mListener != null) {
		            		mListener.onDropDownMenuItemClicked(position, resId);
						}
					}
				});

				// The point-on-map option hides the menu without asking for the keyboard; every
				// other option passes true.
				hideMenu(resId != R.string.ID_SEARCH_NEAR_POINT_ON_MAP);
			}
		};

	// define listener for the top button click event
	private final View.OnClickListener mOnTopButtonClickListener 
		= new View.OnClickListener() {
    		public void onClick(View v) { 
				hideMenu(true);
    		}	
		};
	
	public DropDownListController( View root ) {
		// Each required view is checked, so a wrong layout fails here with
		// IllegalArgumentException rather than later with a NullPointerException.
		throwIllegalArgumentIfNull(root, "root view cannot be null");
		
		mRootView = root;
		mMenuList = (ListView) root.findViewById(R.id.dropdownMenuList);
		throwIllegalArgumentIfNull(mMenuList, 
				"root view should contain a listview with id dropdownMenuList");
		
		mMenuList.setOnItemClickListener(mOnItemClickListener);
		
		mTopButton = root.findViewById(R.id.searchOptionsButton);
		throwIllegalArgumentIfNull(mTopButton, 
			"root view should contain a view with id searchOptionsButton");
    	mTopButton.setOnClickListener(mOnTopButtonClickListener);
    	
    	mEditTextDropDown = (EditTextViewTags) root.findViewById(R.id.searchEditText);
    	throwIllegalArgumentIfNull(mEditTextDropDown, 
    		"root view should contain an EditTextViewTags view with id searchEditText");
    	
    	Context context = root.getContext();
    	mAdapter = new IconAndTextAdapter(
    			R.layout.dropdown_list_child,
    			R.id.subIcon,
    			R.id.titleText );
    	mAdapter.setInflater(LayoutInflater.from(context));
    	mAdapter.setBitmapProvider( new BitmapFromResourceCache( 
    			                        context.getResources() ));
    	
    	// setup list of UI options for searching
    	mAdapter.add( getMenuList( mMenuList.getContext() ));  
    	mMenuList.setAdapter(mAdapter);
    	// With mKeyboardVisibility still at its initial true, this call hides both views without
    	// toggling the keyboard.
    	hideMenu(true);		
	}
	
	/**
	 * Only stores the activity. The layout listener is registered only by the three-argument
	 * constructor.
	 */
	public void setActivity(Activity context) {
		mParentActivity = context;
	}
	
	public DropDownListController(View root, Bundle savedInstanceState, Activity context) {
		this(root);
		mParentActivity = context;
		
		// Needs mParentActivity, so it must run after the assignment above; with a null activity
		// no listener is added and the flag stays true.
		checkKeyboardVisibility();
		
		if (savedInstanceState != null){
			mbMenuVisible = savedInstanceState.getBoolean(
					BUNDLE_KEY_MENU_VISIBLE, 
					false);
		}

		// A restored visible state reopens the menu, which also toggles the keyboard if the flag
		// says it is showing.
		if (mbMenuVisible) {
			showMenu();
		}
	}
    
    public void setListener(OnDropDownMenuItemListener listener){
    	mListener = listener;
    }
    
    public void hideMenu(boolean forceToOpenKeyboard) {
		mMenuList.setVisibility( View.GONE );
		mTopButton.setVisibility(View.GONE);
		mbMenuVisible = false;
		// The keyboard is toggled only when the caller asks for it and the flag says it is hidden,
		// so that toggle brings it up.
		if (forceToOpenKeyboard) {
			if (!mKeyboardVisibility) {
				KeyboardShowHandler showHandler = new KeyboardShowHandler();
				showHandler.run();
			}
		}
    }
    
    public void showMenu() {
		mMenuList.setVisibility( View.VISIBLE );
		mMenuList.requestFocus();		
		mTopButton.setVisibility(View.VISIBLE);
		mbMenuVisible = true;
		
		// When the keyboard is judged visible, toggling it while the list opens puts it away.
		if (mKeyboardVisibility) {
			KeyboardShowHandler showHandler = new KeyboardShowHandler();
			showHandler.run();
		}
    }
    
    public boolean isMenuVisible() {
    	return mbMenuVisible;
    }
    
    public void saveState(Bundle instanceState) {
    	instanceState.putBoolean(BUNDLE_KEY_MENU_VISIBLE, mbMenuVisible);
    }
    
    public void cleanup() {
    	if (mHandler != null) {
    		// A null token removes every pending callback, so a queued item-click callback does
    		// not reach the listener after cleanup.
    		mHandler.removeCallbacksAndMessages(null);
    	}
    }
    
    public void setNearSubIcon() {
    	mEditTextDropDown.setSubIcon(R.drawable.i_near);
    }
    
    public void setPointOnMapSubIcon() {
    	mEditTextDropDown.setSubIcon(R.drawable.i_point);
    }
    
    public void setNearCoordinatesSubIcon() {
    	mEditTextDropDown.setSubIcon(R.drawable.i_coordinate);
    }
    
    public void resetSubIcon() {
    	// Clears the icon by passing a transparent color resource instead of a drawable.
    	mEditTextDropDown.setSubIcon(android.R.color.transparent);
    }
    
    public void resetSubText() {
    	mEditTextDropDown.setSubText(R.string.ID_SEARCH_OPTIONS_NEARBY_SHORT);
    }
    
    public void setSubText( int id) {
    	mEditTextDropDown.setSubText(id);
    }
    
    public void setEmtySubText() {
    	mEditTextDropDown.setSubText(R.string.ID_NONE_VALUE);
    }
        
    /**
     * Gives four options in fixed order; their positions are the pos values sent to the listener,
     * and the first has icon id 0.
     */
    private  Collection<IconAndTextItem> getMenuList(Context context) {    
    	ArrayList<IconAndTextItem> menuList = new ArrayList <IconAndTextItem>();
    	
    	// fill in list of UI options for searching
    	menuList.add( new IconAndTextItem(R.string.ID_SEARCH_OPTIONS_NEARBY, 	0));
    	menuList.add( new IconAndTextItem(R.string.ID_SEARCH_OPTIONS_NEAR, 	R.drawable.i_near));
    	menuList.add( new IconAndTextItem(R.string.ID_SEARCH_NEAR_POINT_ON_MAP, R.drawable.i_point));
    	menuList.add( new IconAndTextItem(R.string.ID_SEARCH_NEAR_COORDINATES, R.drawable.i_coordinate));  
    	
    	return menuList;
    }

	private void throwIllegalArgumentIfNull(Object view, String msg) {
		if (view == null) {
    		throw new IllegalArgumentException(msg);
    	}
	}
	
	public void setKeyboardVisibility (boolean visibility) {
		// Stores the inverse of its argument. The layout listener passes true when no keyboard is
		// shown, which leaves the field false.
		mKeyboardVisibility = !visibility;
	}
	
	public boolean getKeyboardVisibility () {
		return mKeyboardVisibility;
	}
	
	private void checkKeyboardVisibility () {
		if (mParentActivity != null) {
			final View activityRootView = mParentActivity.findViewById(android.R.id.content);
			if (activityRootView != null) {
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

		            @Override
		            public void onGlobalLayout() {
		                Rect r = new Rect();
		                activityRootView.getWindowVisibleDisplayFrame(r);
		                // The part of the root view's height that the visible frame does not
		                // cover, for example 1000 - 600 = 400 when a keyboard takes 400 pixels.
		                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

		                // less than 20% of the screen covered means no keyboard is shown
		                setKeyboardVisibility(((heightDiff * 10) / activityRootView.getRootView().getHeight()) < 2);
		            	}
				});
			}
		}
	}
	
	class KeyboardShowHandler implements Runnable {
	    public void run() {
	    	if (mRootView != null) {
	    		final InputMethodManager keyboardManager = (InputMethodManager) (mRootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
	    		// toggleSoftInput flips the keyboard's current state, so the callers choose when
	    		// to run this from mKeyboardVisibility.
	    		keyboardManager.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0);
	    	}
		}
	}		

}
