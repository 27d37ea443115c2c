/*
 * Draws five stars in a row, each in a square cell as large as both a fifth of the width and the
 * full height allow, centred vertically. setStep sets a fractional rating. Stars below its whole
 * part use one filled image chosen by the rating's range, and the star at the whole part is split
 * between filled and empty images by the fractional part. The remaining stars are empty.
 */
package com.melvera.ORV.Widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.melvera.ORV.R;

public class FavourRatingBar extends View {

	private Drawable mEnableStarImage1;
	private Drawable mEnableStarImage2;
	private Drawable mEnableStarImage3;
	private Drawable mEnableStarImage4;
	private Drawable mEnableStarImage5;
	private Drawable mDisableStarImage;
	
	private static final int STARS_COUNT = 5;
		
	private float mCurStep = 0;
	
	public FavourRatingBar(Context context) {
		this(context, null);
	}
	
	public FavourRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		mEnableStarImage1 = res.getDrawable(R.drawable.adp_favourratingbar_staron1_icon);
		mEnableStarImage2 = res.getDrawable(R.drawable.adp_favourratingbar_staron2_icon);
		mEnableStarImage3 = res.getDrawable(R.drawable.adp_favourratingbar_staron3_icon);
		mEnableStarImage4 = res.getDrawable(R.drawable.adp_favourratingbar_staron4_icon);
		mEnableStarImage5 = res.getDrawable(R.drawable.adp_favourratingbar_staron5_icon);
		mDisableStarImage = res.getDrawable(R.drawable.adp_favourratingbar_staroff_icon);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int step_width = this.getWidth() / STARS_COUNT;
		int step_height = this.getHeight();
		
		// For example, a 300x40 view gives cells of min(60, 40) = 40 px; stars start at the left
		// edge, so any spare width stays on the right.
		int step_size = (step_width < step_height) ? step_width : step_height;

		// Below 2 uses mEnableStarImage1, then one image per whole step up to mEnableStarImage5 at
		// 5 or more; for example, 3.4 selects mEnableStarImage3.
		Drawable enableStarImage = mEnableStarImage1;
		if(mCurStep >= 2.0f) {
			enableStarImage = mEnableStarImage2;
		}
		
		if(mCurStep >= 3.0f) {
			enableStarImage = mEnableStarImage3;
		}
		
		if(mCurStep >= 4.0f) {
			enableStarImage = mEnableStarImage4;
		}
		
		if(mCurStep >= 5.0f) {
			enableStarImage = mEnableStarImage5;
		}
		
		double cur_step_floor = Math.floor(mCurStep);
		
		canvas.save();
		canvas.translate(0, (step_height - step_size) / 2);
		
		for(int set_count = 0; set_count < STARS_COUNT; set_count++) {

			// calculate left top corner of current star
			canvas.save();
			canvas.translate(set_count * step_size, 0);
			
			// apply star area to current step
			canvas.clipRect(0, 0, step_size, step_size);
			
			// With a step of 3.4 and 40 px cells, stars 0 to 2 are filled, star 3 gets round(40 *
			// 0.4) = 16 px of filled image and 24 px of empty image, and star 4 is empty. A whole
			// step such as 3.0 draws star 3 fully empty.
			if(set_count == cur_step_floor) {
				// intermediate star
				float star_percent = mCurStep - set_count;
				if(star_percent == 0) {
					mDisableStarImage.setBounds(0, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
				} else {
					int left_step_width = Math.round(step_size * star_percent);
					
					canvas.save();
					
					enableStarImage.setBounds(0, 0, step_size, step_size);

					// Each half is clipped inside its own save/restore pair, so the second clip
					// starts again from the full cell.
					canvas.clipRect(0, 0, left_step_width, step_size);
					enableStarImage.draw(canvas);
					
					canvas.restore();
					canvas.save();
					
					mDisableStarImage.setBounds(0, 0, step_size, step_size);

					canvas.clipRect(left_step_width, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
					canvas.restore();
				}
				canvas.restore();
			} else {
				// Steps outside 0..5 produce no partial star; for example, 7 fills all five stars,
				// and a negative step fills none.
				if(set_count < mCurStep) {
					enableStarImage.setBounds(0, 0, step_size, step_size);
					enableStarImage.draw(canvas);
				} else {
					mDisableStarImage.setBounds(0, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
				}
				
				// restore canvas
				canvas.restore();
			}

		}
		
		canvas.restore();
		
		// mark for re-draw
		this.invalidate();
	}

	public void setStep(float step) {
		// save value
		mCurStep = step;
		// mark for re-draw
		this.invalidate();
	}
}
