package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.R;

/**
 * A layout that arranges its children at specified locations.
 * Can contain multiple View. The position is relative to the upper left corner
 * plus the padding of this layout.
 * <p>Each child carries its own x and y coordinates and a move point position
 * which tells which point of the child is placed at the given coordinates.</p>
 */
public class ORVAbsoluteLayout extends ORVAbstractPercentLayout {

	/**
	 * Dont modify this!
	 * This trigger value idicates number of pixels between 
	 * new and old position values needed to determine that position 
	 * is now the new.
	 */
	private static final int POSITION_CHANGE_DELTA = 4;

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public ORVAbsoluteLayout(final Context context) {
		super(context);
	}

	public ORVAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ORVAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each child's top-left corner goes at this layout's padding plus its stored x and y. The move
	 * point correction is already applied when moveViewTo stores the position, so only the offset
	 * is added here. GONE children get no bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();
		
		int innerX = 0;
		int innerY = 0;
		
		final int top = getPaddingTop();
		final int left = getPaddingLeft();
		
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			
			// The cast holds because checkLayoutParams accepts only this class's LayoutParams.
			LayoutParams param = (LayoutParams) child.getLayoutParams();

			innerX = left + param.x;
			innerY = top + param.y;

			child.layout(innerX, innerY, innerX + child.getMeasuredWidth(), innerY
					+ child.getMeasuredHeight());
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// The default fills the parent in both directions, at x = y = 0 with the top-left move
		// point.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Turns the requested anchor x into the child's left edge. For a width of 40 at x = 100,
	 * H_CENTER gives 80 and RIGHT gives 60. H_CENTER is tested first, so it wins if both flags are
	 * set. The measured width is used, so before the first measure there is no shift.
	 */
	private int correctXPoint(int x, View v){
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		if(lp.isMovePosition(LayoutParams.H_CENTER)){
			x -= v.getMeasuredWidth() / 2;
		}
		else if(lp.isMovePosition(LayoutParams.RIGHT)){
			x -= v.getMeasuredWidth();
		}
		return x;
	}
	/**
	 * Same as correctXPoint for the vertical axis. V_CENTER wins over BOTTOM.
	 */
	private int correctYPoint(int y, View v){
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		if(lp.isMovePosition(LayoutParams.V_CENTER)){
			y -= v.getMeasuredHeight() / 2;
		}
		else if(lp.isMovePosition(LayoutParams.BOTTOM)){
			y -= v.getMeasuredHeight();
		}
		return y;
	}
	
	/**
	 * Update the position of a child view. If no view with this ID is found, nothing
	 * will happen
	 * @param view_id The ID of the child view to update the position of. This ID can be obtained using {@link View#getId()}
	 * @param xPos The X coordinate relative to the layout's left edge
	 * @param yPos The Y coordinate relative to the layout's top edge
	 * @throws java.lang.IllegalArgumentException If the found view does not have the layout params of this layout
	 */
	public void moveViewTo(int view_id, int xPos, int yPos) {	
		View v = findViewById(view_id);
		if(v != null){
			moveViewTo(v, xPos, yPos);
		}
	}

	/**
	 * Update the position of a child view.
	 * @param view The reference to the child view to update the position of.
	 * @param xPos The X coordinate relative to the layout's left edge
	 * @param yPos The Y coordinate relative to the layout's top edge
	 * @throws java.lang.IllegalArgumentException If the view is null or does not have the layout params of this layout
	 */
	public void moveViewTo(View view, int xPos, int yPos){
		try{
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			// The stored x and y are the left and top edges, already shifted by the move point.
			moveView(lp, correctXPoint(xPos, view), correctYPoint(yPos, view));
		}
		catch(NullPointerException npe){
			throw new IllegalArgumentException("View should not be null");
		}
		catch(ClassCastException cce){
			throw new IllegalArgumentException("Provided view should be a child of ORVAbsoluteLayout");
		}
	}
	
	/**
	 * A move counts only at 4 or more pixels either way. With old 100, new 103 is ignored and 104
	 * or 96 counts.
	 */
	private boolean isValueChanged(int posOld, int posNew)
	{
		return ((posNew >= (posOld + POSITION_CHANGE_DELTA)) || ( posNew <= (posOld - POSITION_CHANGE_DELTA)));
	}
	private void moveView(LayoutParams params, int xPos, int yPos) {
		// The new position is stored only together with a relayout request. Each check
		// compares against the last stored value, so repeated small steps add up until they
		// reach the delta and trigger requestLayout.
		boolean bIsChanged = isValueChanged(params.x, xPos) || isValueChanged(params.y, yPos);
		if(bIsChanged) {
			params.x = xPos;
			params.y = yPos;
			requestLayout();
		}
	}

	@SuppressWarnings("unused")
	private boolean haveThisView(View v){
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			if(getChildAt(i) == v){
				return true;
			}
		}
		
		return false;
	}

	@SuppressWarnings("unused")
	private final int percentOf(int base, int percent){
		return (base * percent) / 100;
	}
	
	/**
     * Per-child layout information associated with ORVAbsoluteLayout
     */
	public static class LayoutParams extends ORVAbstractPercentLayout.LayoutParams {
		/**
		 * The absolute left position of the child in pixels.
		 */
		public int x;

		/**
		 * The absolute top position of the child in pixels.
		 */
		public int y;
		
		
		
		/**
		 * Flags telling which point of the child is placed at (x, y).
		 */
		public int move_point_position = LayoutParams.TOP | LayoutParams.LEFT;
		
		
		//Define constants constants that represent the bit values
		//positions
		/**
		 * Indicate left position flag of the view
		 */
		public static final byte LEFT 	  	 =  0x00000000;
		
		/**
		 * Indicate top position flag of the view 
		 */
		public static final byte TOP     	 =  0x00000000;
		
		/**
		 * Indicate bottom position flag of the view
		 */
		public static final byte BOTTOM  	 =  0x00000002;
		
		
		/**
		 * Indicate right position flag of the view
		 */
		public static final byte RIGHT	  	 =  0x00000001;
		
		/**
		 * Indicate horizontal center position flag of the view
		 */
		public static final byte H_CENTER	 =  0x00000008;
		
		/**
		 * Indicate vertical center position flag of the view
		 */
		public static final byte V_CENTER	 =  0x00000004;
		
		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			
			TypedArray a = null; 
	        try{
	            a = c.obtainStyledAttributes(attrs, R.styleable.ORVAbsoluteLayout);

	            // Indices 0, 1 and 2 follow the attribute order of the ORVAbsoluteLayout
	            // styleable. Reordering it changes what is read. Dimensions are truncated to whole
	            // pixels.
	            x = a.getDimensionPixelOffset(0, 0);
	            y = a.getDimensionPixelOffset(1, 0);
	            move_point_position = a.getInt(2, LayoutParams.TOP | LayoutParams.LEFT);
	            
	        }finally{
	            if(a != null){
	            	// Recycled in finally, so the TypedArray is returned even if reading throws.
	            	a.recycle();
	            }
	        }
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			// Only the width and height are copied; x, y and the move point keep their defaults.
			super(source.width, source.height);
		}
	    
		
		public LayoutParams(LayoutParams source) {
			super(source);
			move_point_position = source.move_point_position;
			x = source.x;
			y = source.y;
		}
		
		
		/**
		 * LEFT and TOP are zero, so testing them always returns true. Only the nonzero flags give
		 * a real answer.
		 */
		public boolean isMovePosition(byte pos){
			return (move_point_position & pos) == pos;
		}
	}
}
