/*
 * Paints list rows with alternating backgrounds taken from the current theme. setAdapter wraps a
 * supplied adapter in TwoColourAdapter, a header-less HeaderViewListAdapter. Its getView takes
 * each row from the wrapped adapter and gives it a copy of a themed drawable whose level is the
 * row's parity. Rows of view type 0 or 1 get the first background and other types get the
 * no-selection one, both resolved once in the adapter's constructor.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;

public class TwoColorLinearListLayout extends LinearListLayout {

    public TwoColorLinearListLayout(Context context) {
        super(context);
    }

    public TwoColorLinearListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoColorLinearListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed straight to the superclass, clearing the list instead of
        // wrapping nothing.
        if (adapter != null) {
            ListAdapter currentAdapter = getAdapter();
            if (currentAdapter==null || !(currentAdapter instanceof TwoColourListView)) {
                super.setAdapter(new TwoColourAdapter( adapter, getContext(), true ));
            }
            else {
                 super.setAdapter(adapter);
            }
        } else {
            super.setAdapter(null);
        }
    }
    
    private static class TwoColourAdapter extends HeaderViewListAdapter {
        TwoColourAdapter( ListAdapter adapter, Context context, boolean isSelectable ) {
            // With no header or footer lists, positions map one-to-one onto the wrapped adapter,
            // so getView can pass position to mRealAdapter unchanged.
            super( null, null, adapter );
            mContext = context;
            mRealAdapter = adapter;

            BackgroundResolver BckResolver = new BackgroundResolver();
            TypedValue themedBackground = new TypedValue();

            if( isSelectable )
                mBackgroundDrawable = BckResolver.getDrawable( R.attr.listviewBackgroundTwocolour, themedBackground );
            else
                mBackgroundDrawable = BckResolver.getDrawable( R.attr.listviewBackgroundTwocolourNoSelection, themedBackground );

            mBackgroundDrawableNoSelection = BckResolver.getDrawable( R.attr.listviewBackgroundTwocolourNoSelection, themedBackground );
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            Drawable bg = v.getBackground();
            Drawable rowBackground = null;
            int type = mRealAdapter.getItemViewType(position);
            if(type == 0 || type == 1)
                rowBackground = mBackgroundDrawable;
            else 
                rowBackground = mBackgroundDrawableNoSelection;
            // Comparing constant states lets a recycled row that already carries this background
            // keep it instead of getting a new drawable on every bind.
            if (v != null && (bg == null || bg.getConstantState() != rowBackground.getConstantState())) {
                // newDrawable gives each row its own instance, so setting one row's level leaves
                // the others alone.
                bg = rowBackground.getConstantState().newDrawable();
                v.setBackgroundDrawable(bg);
                // The level is the row's parity, so position 5 gets level 1 and position 6 gets
                // level 0.
                bg.setLevel(position % 2);
            }
            return v;
        }
        
        private final Context mContext;
        private final ListAdapter mRealAdapter;
        private final Drawable mBackgroundDrawable;
        private final Drawable mBackgroundDrawableNoSelection;

        
        class BackgroundResolver {
            private Drawable getDrawable(int attr, TypedValue theme) {
                Drawable ret = null;
                // If the attribute doesn't resolve, ret stays null and the assertion below reports
                // it.
                if( mContext.getTheme().resolveAttribute(attr, theme, true) )
                    ret = mContext.getResources().getDrawable( theme.resourceId );
                Assert.assertNotNull( ret );
                return ret;
            }            
        }
    }
}
