package com.melvera.ORV.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * TextView that sits over a sibling image in a RelativeLayout. When it is offered no width, it
 * limits itself to the image's width.
 */
public class TextOverImageView extends TextView
{
    //------------------------------------------------------//
    //                      Constructors                    //
    //______________________________________________________//
    public TextOverImageView(Context context) {
        super(context);
    }

    public TextOverImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public TextOverImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
    
    //------------------------------------------------------//
    //                    Overriden Methods                 //
    //______________________________________________________//
    @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewParent parent = getParent();
        // Only a zero-size width spec is replaced. Any nonzero width from the parent is used
        // unchanged.
        int myWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Check to see if our parent is a RelativeLayout and we don't have even a
        // suggested width
        if ( myWidthSize == 0 &&
             parent instanceof RelativeLayout) {
            ViewGroup parentLayout = (ViewGroup)parent;

            // Try to find a view with the tag "image"
            View siblingImageView = parentLayout.findViewWithTag( "image" );

            if ( siblingImageView != null ) {
                // The view tagged "image" must be an ImageView, or this cast throws
                // ClassCastException.
                ImageView imView = (ImageView)siblingImageView;

                // Limit my width to the known width of the image
                if ( imView.getMeasuredWidth() > 0 ) {
                    // If the image has not been measured yet, its width is 0 and the original spec
                    // is kept. Example: an image measured at 120 px gives AT_MOST 120.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            imView.getMeasuredWidth(),
                            MeasureSpec.AT_MOST );
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
