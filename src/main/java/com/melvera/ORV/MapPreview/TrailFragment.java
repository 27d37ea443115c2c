/*
 * Base for trail screens: holds the display units, the loaded Track and its id, and fills the
 * shared header views (name, difficulty icon, length). Subclasses call the four-argument
 * onCreateView only to capture units and then inflate their own layout. They assign mTrail and
 * mTrailID themselves and then call depictCommonPart. Invalidate resets the id so that a
 * subclass's id comparison forces a reload.
 */
package com.melvera.ORV.MapPreview;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.SmartEco.EngineManager.EngineManager;

public class TrailFragment extends Fragment {

	/**
	 * Read from the engine in onCreateView; it stays null if the engine manager has no engine at
	 * that time.
	 */
	protected Engine.Units mUnits;
	protected Track mTrail = null;
	/**
	 * -1 marks that no trail has been shown; subclasses compare against it to decide whether to
	 * reload.
	 */
	protected int mTrailID = -1;
	
	protected String tag = "TrailFragment";
	
	private int[] difficultyIcons = new int[] {
								R.drawable.i_difficulty_1,
								R.drawable.i_difficulty_2,
								R.drawable.i_difficulty_3,
								R.drawable.i_difficulty_4};

	//use this function to set the common fields
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
			Context context) {
		
		// Always returns null; the caller inflates its own view, and this overload only records
		// the units.
		super.onCreateView(inflater, container, savedInstanceState);
		
		EngineManager mng= EngineManager.getEngineManager();
		if (mng.getEngine() != null) {
			mUnits = mng.getEngine().getUnits();
		}
		return null;
	}
	
	/**
	 * Forget which trail it is so the fragment will update again
	 */
	protected void Invalidate() {	
		mTrailID=-1;
	}
	
	/**
	 * get the trail bounding box
	 */
	public GeographicRect getTrailRect() {
		// Without a trail an empty GeographicRect is returned rather than null.
		GeographicRect rect = new GeographicRect();
		if (mTrail==null) {
			Log.d(tag, "The trail object is still undefined");
		} else {
			rect = mTrail.GetBoundingBox();
		}
		return rect;	
	}
	
	private void setDifficultyIcon(int id) {
		//Draw difficulty image
		ImageView difficultyImg = (ImageView) getView().findViewById(R.id.difficultyImageView);	
		// Negative ids and ids above getDificultyImagesArrayLength hide the icon; any other id
		// gets its image from UIUtils.
		if ((id < 0) || (id > UIUtils.getDificultyImagesArrayLength())) {
			if (null != difficultyImg) {
				difficultyImg.setVisibility(View.INVISIBLE);
			}
		} else {
			if (null != difficultyImg) {
				difficultyImg.setImageResource(UIUtils.getDificultyImageId(id));
				difficultyImg.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void depictCommonPart(String title, String difficulty, float miles) {
		// Converts the difficulty string to an index through OdUtils, then uses the int overload.
		depictCommonPart(title, OdUtils.getDifficultyIndexFromId(getView().getContext(), difficulty), miles);
	}

	protected void depictCommonPart(String title, int difficultyId, float miles) {
		//Draw difficulty image
		setDifficultyIcon(difficultyId);
		
		final TextView txtObjectName = (TextView) getView().findViewById(R.id.txtObjectName);		
		if (null != txtObjectName) {
			txtObjectName.setText(title);
		}
		
		final TextView txtMiles = (TextView) getView().findViewById(R.id.txtDirtMiles);		
		final TextView txtMilesUnits = (TextView) getView().findViewById(R.id.txtDirtMilesUnits);		
		if (null != txtMiles && null != txtMilesUnits) {
			// A negative length hides both the value and unit views; otherwise
			// getDirtyMilesStrings supplies the value and unit text.
			if (miles >= 0) {
				String[] strMilesValues = UIUtils.getDirtyMilesStrings(miles, getActivity());
				UIUtils.showView(getView(), R.id.txtDirtMiles);
				txtMiles.setText(strMilesValues[0]);
				
				UIUtils.showView(getView(), R.id.txtDirtMilesUnits);
				txtMilesUnits.setText(strMilesValues[1]);
			}
			else {
				UIUtils.goneView(getView(), R.id.txtDirtMiles);
				UIUtils.goneView(getView(), R.id.txtDirtMilesUnits);
			}
		}
	}	

}
