/*
 * Combines an autocomplete text field with a row of removable tag chips and a drop-down button
 * that shows an icon and a short text, all inflated from one layout in init. Tags live in mTags,
 * and each tag has a chip view in the tag container in the same order. addTag and the remove
 * methods keep the list, the chips and the tag area's visibility in step. Clicking a chip removes
 * its tag and notifies listeners, while text edits and IME actions are reported through
 * OnTextEnteringListener. Listener calls are usually posted to a Handler that is emptied on
 * detach, and tags and the sub icon survive state save and restore through SavedState.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Searching.Adapter.AutoCompleteAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EditTextViewTags extends FrameLayout {
	
	public static final int DEFAULT_SUBICON_ID = android.R.color.transparent;
	
	/**
	 * Shown as the sub text while the sub icon is transparent; any other icon selects
	 * EMTY_SUBTEXT_ID instead, both in init and in onRestoreInstanceState.
	 */
	public static final int DEFAULT_SUBTEXT_ID = R.string.ID_SEARCH_OPTIONS_NEARBY_SHORT;

	public static final int EMTY_SUBTEXT_ID = R.string.ID_NONE_VALUE;
	
    private static final int LAYOUT_ID_MAIN = R.layout.widget_edittext_with_tags_main;
	
    private static final int LAYOUT_ID_TAG = R.layout.widget_view_tag;
	
    private static final int ID_EDIT_TEXT = R.id.editText;
    
    private static final int ID_TAGS_CONTAINER_LAYOUT = R.id.tagsContainer;
        
    private static final int ID_DROP_DOWN_BUTTON = R.id.searchSubIconLayout;
    
    private static final int ID_TAG_AREA_LAYOUT = R.id.tagAreaMain;
    
    private static final int ID_DROP_DOWN_ICON = R.id.searchSubIcon;
    
    private static final int ID_TAG_BUTTON = R.id.tagButton;
    
    private static final int ID_TAG_TEXT = R.id.tagText;
    
    private static final int ID_TAG_SUB_TEXT = R.id.searchSubText;

    /**
     * Used as drawable levels and as correctCurrentTagImage arguments: FLAT gives the joined end
     * image to a chip that stops being last, and ROUND gives the rounded end image to a chip that
     * becomes last.
     */
    private static final int LEVEL_FLAT_IMAGE = 0;

    private static final int LEVEL_ROUND_IMAGE = 1;
    
    private static final int INVALID_INDEX = -1;
    
	private LayoutInflater mInflater = null;
    
	private AlertAutoCompleteTextView mEditText = null;
	
    /**
     * Holds tag data in the order the chips were added, so the n-th entry's chip is normally the
     * n-th child of mTagContainer.
     */
    private List<TagInfo> mTags = new ArrayList<TagInfo>();

	/**
	 * Starts transparent, so init always shows DEFAULT_SUBTEXT_ID; it is changed by setSubIcon and
	 * saved in SavedState.
	 */
	private int mSubIconId = android.R.color.transparent;
	
	private View mTagArea = null;
	
    private ViewGroup mTagContainer = null;
    
    private View mDropDownButton = null;
    
    private ImageView mSubIcon = null;
    
    private TextView mSubText = null;
    
    private OnTagRemovedListener mTagRemovedListener = null;
    
    private OnAllTagsRemovedListener mAllTagsRemovedListener = null; 
    
    private OnTextEnteringListener mOnTextEnteringListener = null;
    
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already set
     * here; init attaches this adapter to the text field, and the IME search action adds searches
     * of three or more characters to it.
     */
    public final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(
    		getContext(), android.R.layout.simple_list_item_1);
    
    /**
     * Created on the constructing thread, so posted notify callbacks run later on that thread's
     * Looper rather than inside the edit, click or removal that triggered them.
     */
    private final Handler mHandler = new Handler();
    
    public EditTextViewTags(Context context) {
		super(context);
		init(context);
	}

	public EditTextViewTags(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditTextViewTags(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
    /**
     * Tag data that is stored in mTags and attached as the view tag of each chip's button; it is
     * Serializable so SavedState can write the list into a Parcel.
     */
    public static class TagInfo implements Serializable {
    	
		private static final long serialVersionUID = 4220825995560520822L;
    	
    	public final String text;
    	public final int id;
    	public TagInfo(String text) {
    		this.text = text;
    		this.id = 0;
    	}
    	public TagInfo(String text, int id) {
    		this.text = text;
    		this.id = id;
    	}
    	/**
    	 * Two TagInfo objects match only when both id and text are equal, so findViewWithTag and
    	 * findTagIndexInArray resolve a tag to the first equal entry; for example ("Cafe", 0) and
    	 * ("Cafe", 5) do not match.
    	 */
    	@Override
    	public boolean equals(Object o) {
    		boolean eq = false;
    		if(o != null) {
    			if(o instanceof TagInfo) {
    				TagInfo info = (TagInfo)o;
    				eq = info.id == this.id && info.text.equals(this.text);
    			} else {
    				eq = super.equals(o);
    			}
    		}
    		return eq;
    	}
    }
    
    public static interface OnAllTagsRemovedListener {
    	/** Called when the last tag is removed from widget by the user, or when all tags are cleared. */
    	public void onAllTagsRemoved();
    }

    public static interface OnTagRemovedListener {
    	/**
    	 * Called when one of the tags is removed from widget.
    	 * This event occurs after user click on tag. 
    	 * @param text is text of removed tag.
    	 * @param id is id of removed tag.
    	 */
    	public void onTagRemoved(String text, int id);
    }
    
    public static interface OnTextEnteringListener {
    	/** Called when text in text field was changed. 
    	 * This event points only on text editing. 
    	 * Nothing to do with tags and buttons around of text field, because there is particular events for that.*/
    	public void onTextChanged(String text);
    	/** Called when user press 'ime' 'Done' key on text editing.
    	 * This event points only on text editing by IME. */
    	public void onTextEnteringCompleteByDone(String text);
    	
    	public void onSearchRequested(String text);
    	
    }
    
    /**
     * Set listener notified when a tag is removed by the user
     * @param listenter
     * 
     */
    public void setOnTagRemovedListener(OnTagRemovedListener listenter) {
    	mTagRemovedListener = listenter;
    }
    
    public void setOnAllTagsRemovedListener(OnAllTagsRemovedListener listener) {
    	mAllTagsRemovedListener = listener;
    }
    
    public void setOnTextChangedListener(OnTextEnteringListener listener) {
    	mOnTextEnteringListener = listener;
    }

    public void setOnDropDownButtonClickListener(View.OnClickListener listener) {
    	mDropDownButton.setOnClickListener(listener);
    }
    
    /**
     * Only called while the layout editor renders the widget (isInEditMode), so previews show
     * three sample chips.
     */
    private void addFakeTags() {
    	mTags.add(new TagInfo("First"));
    	mTags.add(new TagInfo("Second"));
    	mTags.add(new TagInfo("Third"));
    	restoreTags();
    }
    
	/**
	 * Inflates the main layout into this FrameLayout, caches its child views and wires up the text
	 * field; every other method dereferences these cached views, so they rely on this having run.
	 */
	private void init(final Context context) {
        mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(LAYOUT_ID_MAIN, this);
		
		mEditText = (AlertAutoCompleteTextView)v.findViewById(ID_EDIT_TEXT);
		mTagArea = v.findViewById(ID_TAG_AREA_LAYOUT);
		mTagContainer = (ViewGroup)v.findViewById(ID_TAGS_CONTAINER_LAYOUT);
		mDropDownButton = v.findViewById(ID_DROP_DOWN_BUTTON);
		mSubIcon =(ImageView)v.findViewById(ID_DROP_DOWN_ICON);
		mSubText = (TextView)v.findViewById(ID_TAG_SUB_TEXT);
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setOnEditorActionListener(mEditorActionListener);
        mEditText.setAdapter(autoCompleteAdapter);
        // Asks the IME for a Search action key and no fullscreen extract UI; the resulting
        // IME_ACTION_SEARCH is handled by mEditorActionListener.
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        setAreaVisibility();
        if(isInEditMode()) {
        	addFakeTags();
        }
        mSubIcon.setImageResource(mSubIconId);
        // mSubIconId is still transparent at this point, so construction always picks
        // DEFAULT_SUBTEXT_ID.
        int subTextResId = (mSubIconId == android.R.color.transparent) ? DEFAULT_SUBTEXT_ID : EMTY_SUBTEXT_ID; 
        mSubText.setText(context.getString(subTextResId));
	}
	
    /**
     * Carries the tag list and the sub icon id across state save and restore, chained after the
     * FrameLayout's own state.
     */
    private static class SavedState extends BaseSavedState {
    	
    	List<TagInfo> tagsState;
    	int subIconId = 0;
    	/**
    	 * Constructor called from EditTextViewTags.onSaveInstanceState()
    	 */
    	SavedState(Parcelable superState) {
    		super(superState);
    	}
    	
    	private SavedState(Parcel in) {
    		super(in);
    		// Reads values back in the order writeToParcel writes them, the list first and then
    		// the icon id.
    		tagsState = in.readArrayList(null);
    		subIconId = in.readInt();
    	}
    	
    	@Override
    	public void writeToParcel(Parcel out, int flags) {
    		super.writeToParcel(out, flags);
    		out.writeList(tagsState);
    		out.writeInt(subIconId);
    	}
    	
    	public static final Parcelable.Creator<SavedState> CREATOR
    	= new Parcelable.Creator<SavedState>() {
    		public SavedState createFromParcel(Parcel in) {
    			return new SavedState(in);
    		}

    		public SavedState[] newArray(int size) {
    			return new SavedState[size];
    		}
    	};
    	
    	public SavedState put(List<TagInfo> list) {
    		tagsState = list;
    		return this;
    	}
    	
    	public SavedState put(int subIconId) {
    		this.subIconId = subIconId;
    		return this;
    	}
    	
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
    	// Force our ancestor class to save its state
    	return new SavedState(super.onSaveInstanceState()).put(mTags).put(mSubIconId);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	// State that onSaveInstanceState did not produce is passed straight to the superclass, and
    	// the tags stay unchanged.
    	if (!(state instanceof SavedState)) {
    		super.onRestoreInstanceState(state);
    		return;
    	}

    	SavedState s = (SavedState) state;
    	super.onRestoreInstanceState(s.getSuperState());
    	// The restored list replaces mTags and the old tag views, then restoreTags adds one view per entry.
    	mTags = s.tagsState;
    	mTagContainer.removeAllViews();
    	// setSubIcon only changes the image, so the sub text is set explicitly below using the
    	// same transparent-or-not rule as init.
    	setSubIcon(s.subIconId);
        int subTextResId = (s.subIconId == android.R.color.transparent) ? DEFAULT_SUBTEXT_ID : EMTY_SUBTEXT_ID;
        if(mSubText != null && mSubText.getContext() != null) {
        	mSubText.setText(mSubText.getContext().getString(subTextResId));
        }
    	restoreTags();

    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Drops every pending posted notification, so listeners are not called after the view
    	// leaves the window.
    	if(mHandler != null) {
    		mHandler.removeCallbacksAndMessages(null);
    	}
    }
    
	public void setSubIcon(final int iconId) {
		// The comparison skips reloading an unchanged image; the sub text is not touched here, and
		// callers use setSubText for that.
		if(mSubIconId != iconId) {
			mSubIconId = iconId;
			if(mSubIcon != null) {
				mSubIcon.setImageResource(mSubIconId);
			}
		}
	}
	
	public void setSubText(final int textId) {
		if(mSubText != null && mSubText.getContext() != null) {
			mSubText.setText(mSubText.getContext().getString(textId));
		}
	}
    
    public void setHInt(CharSequence hint) {
    	mEditText.setHint(hint);
    }
    
    public boolean addTag(String tag) {
    	// Null or empty tags are rejected with false; otherwise the tag gets id 0.
    	return (tag != null && !tag.isEmpty()) ? addTag(tag,0) : false;
    }
 
    /**
     * Appends to mTags, shows the tag area, then adds a chip at the end of the container, and
     * returns true only when a tag was added. The same text and id may be added twice, which
     * produces two separate chips.
     */
    public boolean addTag(String tag, int idTag) {
    	boolean tagAdded = false;
    	if (tag != null && !tag.isEmpty()) {
    		TagInfo info = new TagInfo(tag, idTag);
            mTags.add(info);
            setAreaVisibility();
            addTagView(mInflater, info);
            tagAdded = true;
        } 
    	return tagAdded;
    }
    
    /**
     * The button carries its TagInfo so that mTagOnClickListener and removeTagView can find it
     * later.
     */
    private void addTagView(LayoutInflater inflater, TagInfo info) {
        View tagView = inflater.inflate(LAYOUT_ID_TAG, mTagContainer, false);
        ImageView tagButton = (ImageView)tagView.findViewById(ID_TAG_BUTTON);
        tagButton.setTag(info);
        tagButton.setOnClickListener(mTagOnClickListener);
        // select appropriate tag image for this tag
        Drawable drawable = tagButton.getDrawable();
        drawable.setLevel(LEVEL_FLAT_IMAGE);
        // The newest chip always gets the rounded end image because it will be last in the row.
        tagButton.setImageResource(R.drawable.search_day_bubble_round_end);
        TextView tagText = (TextView)tagView.findViewById(ID_TAG_TEXT);
        tagText.setText(info.text);
    	// if it is not first added tag correct image of last added tag
        correctCurrentTagImage(LEVEL_FLAT_IMAGE);
        mTagContainer.addView(tagView);
    }
    
    /**
     * Sets the end image of the last chip in the container and does nothing when the container is
     * empty.
     */
    private void correctCurrentTagImage(int level) {
        int childCount = mTagContainer.getChildCount();
        if(childCount > 0) {
        	View tag = mTagContainer.getChildAt(childCount - 1);
        	ImageView tagButton = (ImageView)tag.findViewById(ID_TAG_BUTTON);
        	// if it is not first added tag correct image of last added tag
        	if(level == LEVEL_FLAT_IMAGE) {
        		tagButton.setImageResource(R.drawable.search_day_bubble_end);
        	} else {
        		tagButton.setImageResource(R.drawable.search_day_bubble_round_end);
        	}
        }
    }

    /**
     * Scans mTags linearly; tags added without an id count as id 0.
     */
    public boolean haveTagWithId(int tagId) {
        boolean have = false;
        for (int i = 0; i < mTags.size(); i++) {
            if (mTags.get(i).id == tagId) {
            	have = true;
                break;
            }
        }
    	return have;
    }
    
    /**
     * Finds the button whose tag equals info, removes that button's parent from the container,
     * then gives the new last chip the rounded end; returns false when no button matches.
     */
    private boolean removeTagView(TagInfo info) {
		// find tag in view and remove
        View v = mTagContainer.findViewWithTag(info);
        boolean viewRemoved = v != null ? true : false;
        if (viewRemoved) {
            mTagContainer.removeView((View)v.getParent());
            correctCurrentTagImage(LEVEL_ROUND_IMAGE);
        }
        return viewRemoved;
    }
    
    /**
     * Used for chip clicks, and this path notifies listeners of the removal.
     */
    private boolean removeTag(TagInfo info) {
        int index = findTagIndexInArray(info);
        if(index != INVALID_INDEX) {
        	return removeTagByIndex(index, true);
        }
        return false;
    }
    
	/**
	 * The list entry is removed first so that the empty check and setAreaVisibility see the new
	 * size, and the chip is removed after. With bNotify, onTagRemoved is posted before
	 * onAllTagsRemoved, which is sent only when the last tag went. The return value says whether a
	 * chip was found.
	 */
	private boolean removeTagByIndex(int index, boolean bNotify) {
        TagInfo removedInfo = mTags.remove(index);
        if(bNotify) {
            notifyTagRemoved(removedInfo);
            // notify if there is no more tags
            if(mTags.isEmpty()) notifyAllTagsRemoved();
        }
        
        setAreaVisibility();
        return removeTagView(removedInfo);
	}
	
    /**
     * Removes only the first tag with this id and notifies no listener.
     */
    public boolean removeTag(int id) {
        int index = findTagIndexInArrayById(id);
        if(index != INVALID_INDEX) {
        	return removeTagByIndex(index, false);
        }
        return false;
    }
    
    /**
     * Restarts from index 0 after each removal because later entries shift down; for example, ids
     * [1,2,1] with id 1 remove index 0 to give [2,1], then keep index 0 and remove index 1,
     * leaving [2]. No listener is notified.
     */
    public boolean removeAllTags(int id) {
    	int index = 0;
    	while(index < mTags.size()) {
    		if(mTags.get(index).id == id) {
    			removeTagByIndex(index, false);
    			index = 0;
    		} else {
    			index++;
    		}
    	}
    	return false;
    }

    /**
     * Clears the list and all chips at once and always notifies OnAllTagsRemovedListener, even
     * when there were no tags.
     */
    public void removeAllTags() {
        mTags.clear();
        mTagContainer.removeAllViews();
        setAreaVisibility();
        notifyAllTagsRemoved();
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void clearText(){
        mEditText.getText().clear();
    }

    public void setTextUnderline(boolean value) {
        mEditText.setUnderline(value);
    }

    /**
     * Underlines the text when the trimmed input is longer than two characters and the adapter
     * does not report it as contained; for example, "ab" is never underlined.
     */
    public void checkSearchText() {
        String searchText = mEditText.getText().toString().trim();
        setTextUnderline(searchText.length() > 2 && !this.autoCompleteAdapter.contains(searchText));
    }
    
    /** 
     * Restore tag appearance
     */
    private void restoreTags() {
        // Appends one chip per entry without clearing the container, so callers must remove old
        // chips first, as onRestoreInstanceState does.
        if(!mTags.isEmpty()) {
	        for(TagInfo tag : mTags) {
	        	addTagView(mInflater, tag);
	        }
        }
        setAreaVisibility();
    }
    
    /**
     * The area is visible with one or more tags and GONE with none, so an empty row takes no
     * space.
     */
    private void setAreaVisibility() {
    	if(mTags.size() > 0) {
            mTagArea.setVisibility(View.VISIBLE);
    	} else {
            mTagArea.setVisibility(View.GONE);
    	}
    }

    private int findTagIndexInArray(TagInfo tag) {
        for (int i = 0; i < mTags.size(); i++) {
            if ((mTags.get(i).equals(tag))) {
                return i;
            }
        }
    	return INVALID_INDEX;
    }
    
    private int findTagIndexInArrayById(int id) {
        for (int i = 0; i < mTags.size(); i++) {
            if (mTags.get(i).id == id) {
                return i;
            }
        }
    	return INVALID_INDEX;
    }
    
    /**
     * Listener for observe about tag click
     */
    private final OnClickListener mTagOnClickListener = new View.OnClickListener() {
    	// A view without a TagInfo tag leaves info null, and nothing is removed.
    	public void onClick(View v) {
    		TagInfo info = null;
    		try {
    			info = (TagInfo)v.getTag();
    		} catch (NullPointerException e) {
    		} catch (ClassCastException e) {
    		}
    		if (info != null) {
    			removeTag(info);
    		}
    	}
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        // Holds the last text reported to the listener; it starts empty, so the first non-empty
        // edit is reported.
        private String mLast = "";

    	@Override
    	public void afterTextChanged(Editable s) {
    		final String current = s.toString();
    		// Skips the notification when the string is unchanged, for example when an edit
    		// replaces text with identical text.
    		if(!mLast.equals(current)) {
    			notifyTextChanged(current);
    			mLast = current;
    		}
    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
    	@Override
    	public boolean onEditorAction(final TextView v, int actionId, final KeyEvent event) {
    		boolean isActionCompleted = false;
    		// A null event means the IME sent the action rather than a key event. The listener
    		// receives the untrimmed text, and returning true consumes the action.
    		if (actionId == EditorInfo.IME_ACTION_SEARCH && event == null) {
                String searchText = v.getText().toString().trim();
                // Trimmed searches of three or more characters go into the autocomplete history,
                // and checkSearchText then recomputes the underline.
                if(searchText.length() >= 3) {
                    autoCompleteAdapter.insert(searchText);
                    checkSearchText();
                }
                if (mOnTextEnteringListener != null) {
                   mOnTextEnteringListener.onSearchRequested(v.getText().toString());
                }

				isActionCompleted = true;
    		} else {
    			try {
    	    		// && binds tighter than ||, so this means Done, or IME_NULL without a key
    	    		// event; this branch returns false and leaves the default handling in place.
    	    		if (actionId == EditorInfo.IME_ACTION_DONE
    	    				|| actionId == EditorInfo.IME_NULL && event == null) {
    	            	if(mOnTextEnteringListener != null) {
    	            		mOnTextEnteringListener.onTextEnteringCompleteByDone(v.getText().toString());
    	            	}
    	    		} 
    			} catch (Exception e) {}
    		}
    		return isActionCompleted;
    	}
    };
	
    /**
     * With a listener set, the callback is posted so it runs after the current removal finishes;
     * run() checks the field again because the listener may be replaced or cleared before the post
     * executes.
     */
    private void notifyAllTagsRemoved() {
		if(mHandler != null && mAllTagsRemovedListener != null) {
			mHandler.post((new Runnable () {
				@Override
				public void run() {
					if(mAllTagsRemovedListener != null) {
						mAllTagsRemovedListener.onAllTagsRemoved();
					}
				}
			}));
		} else {
			if(mAllTagsRemovedListener != null) {
				mAllTagsRemovedListener.onAllTagsRemoved();
			}
		}
    }

    /**
     * Captures the removed tag's text and id now, since that TagInfo is no longer in mTags when
     * the posted callback runs.
     */
    private void notifyTagRemoved(TagInfo info) {
		final TagInfo infoFinal = info;
		
		if(mHandler != null && mTagRemovedListener != null) {
			mHandler.post((new Runnable () {
				@Override
				public void run() {
					if(mTagRemovedListener != null) {
						mTagRemovedListener.onTagRemoved(infoFinal.text, infoFinal.id);
					}
				}
			}));
		} else {
			if(mTagRemovedListener != null) {
				mTagRemovedListener.onTagRemoved(infoFinal.text, infoFinal.id);
			}
		}
    }
    
    private void notifyTextChanged(String text) {
		final String textFinal = text;
		if(mHandler != null && mOnTextEnteringListener != null) {
			mHandler.post((new Runnable () {
				@Override
				public void run() {
					if(mOnTextEnteringListener != null) {
						mOnTextEnteringListener.onTextChanged(textFinal);
					}
				}
			}));
		} else {
			if(mOnTextEnteringListener != null) {
				mOnTextEnteringListener.onTextChanged(textFinal);
			}
		}
    }
    
}
