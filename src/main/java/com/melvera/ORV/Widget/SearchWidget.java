/*
 * A RelativeLayout that finds its text field and optional cancel icon among its inflated children,
 * using view ids given by XML attributes. The constructors read the ids, and onFinishInflate looks
 * up the views and wires the listeners, so the text accessors work only after inflation has
 * finished. The text watcher shows the icon while the field holds text and hides it when the field
 * is empty. Setting a click listener switches touch handling to the layout itself.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.ORV.R;

/**
 * Description: Combines an EditText search field with an optional cancel icon, overlayed on the view,
 * that clears the search text.
 *
 */
public class SearchWidget extends RelativeLayout {


    private EditText            mSearchTextView;
    private ImageView           mCancelTextIcon;

    /**
     * Child ids from the searchTextView and cancelIcon attributes; 0 means the attribute was not
     * given.
     */
    private int                 mSearchTextViewId;
    private int                 mCancelTextIconId;

    private boolean             mInterceptTouchevents = false;

    private OnClickListener mCancelTextListener = new OnClickListener() {

        @Override
        public void onClick(final View theView) {
            if ( mSearchTextView != null ) {

                // Clearing the text fires afterTextChanged, which hides the icon.
                mSearchTextView.setText( "" );

            }
        }

    };


    private TextWatcher         mTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(final Editable whichText) {

            if ( whichText.length() == 0 ) {

                if ( mCancelTextIcon != null ) {

                    // INVISIBLE keeps the icon's space in the layout, so neighboring views do not
                    // shift as text comes and goes.
                    mCancelTextIcon.setVisibility( View.INVISIBLE );

                }

            } else {

                if ( mCancelTextIcon != null ) {

                    mCancelTextIcon.setVisibility( View.VISIBLE );

                }

            }

        }
    };

    /**
     * Both constructors need attributes that name the search field, because initViewsIds throws
     * when that id is missing.
     */
    public SearchWidget(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        
        final TypedArray listOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.SearchWidget );
        
        initViewsIds(listOfAttributes);
        
        listOfAttributes.recycle();

    }

    public SearchWidget(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        
        final TypedArray listOfAttributes = context.obtainStyledAttributes( attrs, 
                                                                            R.styleable.SearchWidget, 
                                                                            defStyle, 
                                                                            0 );
        
        initViewsIds(listOfAttributes);
        
        listOfAttributes.recycle();

    }
    
    private void initViewsIds(TypedArray listOfAttributes){
        mSearchTextViewId = listOfAttributes.getResourceId( R.styleable.SearchWidget_searchTextView, 0 );
        mCancelTextIconId = listOfAttributes.getResourceId( R.styleable.SearchWidget_cancelIcon, 0 );
        
        // The cancel icon is optional, but every other method depends on the search field.
        if ( mSearchTextViewId == 0 ) {
            throw new IllegalArgumentException( "The searchTextView attribute is required and must refer to a valid child." );
        }
        
    }

    /**
     * @return String - String the user entered in the field.
     */
    public String getSearchText() {

        // Throws NullPointerException if called before onFinishInflate has found the field.
        return mSearchTextView.getText().toString();

    }

    /**
     * @param searchText - String to set into text field
     */
    public void setSearchText(final String searchText) {

        mSearchTextView.setText( searchText );

    }

    @Override
    protected void onFinishInflate() {
        
        // The id must refer to an EditText child, or the cast fails; when no icon is found, the
        // icon is simply skipped below.
        mSearchTextView = (EditText) findViewById( mSearchTextViewId );
        mCancelTextIcon = (ImageView) findViewById( mCancelTextIconId );
        
        if(mCancelTextIcon != null){
            mCancelTextIcon.setOnClickListener(mCancelTextListener);
        }

        // The icon keeps its inflated visibility until the first text change.
        mSearchTextView.addTextChangedListener( mTextChangedListener );
        
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a click listener is set, every touch is taken by this layout and does not
        // reach the EditText or the icon.
        return mInterceptTouchevents ? true : super.onInterceptTouchEvent( ev );
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Cleared again when l is null, so children receive touches once more.
        mInterceptTouchevents = l != null;
        super.setOnClickListener( l );
    }
    
    /**
     * Forwards editor actions, such as the keyboard's search key, to the caller; like the text
     * accessors, it needs inflation to have finished.
     */
    public void setOnActionListener(TextView.OnEditorActionListener searchListener){
        mSearchTextView.setOnEditorActionListener(searchListener);
    }
}
