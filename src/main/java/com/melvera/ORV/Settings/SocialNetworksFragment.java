/*
 * Builds a list of social-network rows, lets the user tap a network row, and shows per network
 * whether an account is connected. onCreateView inflates a Twitter row, a non-clickable example
 * text row and an Instagram row into one LinearLayout, keeping the right-hand icons of the two
 * network rows. onStart, which runs after onCreateView, swaps those icons between a connected and
 * an add image. A click passes the row's title resource id to the host activity through
 * SocialNetworksFragmentListener.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;

public class SocialNetworksFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "SOCIAL_NETWORKS";
	
	/**
	 * Set in onCreateView before AddListItem runs; AddListItem reads its child count and theme, so
	 * it cannot be called earlier.
	 */
	View mParentView = null;
	
	private SocialNetworksFragmentListener mListener = null;
	/**
	 * Right-hand icons of the two network rows, refreshed in onStart.
	 */
	ImageView twittIcon = null;
	ImageView facebookIcon = null;
	ImageView instagramIcon = null;
	
	public SocialNetworksFragment() { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mParentView = inflater.inflate(R.layout.social_networks_fragment, container, false);
		LinearLayout layout = (LinearLayout)mParentView.findViewById(R.id.id_social_networks);
		
		// Add twitter elemnt
		twittIcon = AddListItem(inflater, layout, 0, R.drawable.twitter_pressable, R.string.ID_TWITTER, R.string.ID_SOCIAL_NETWORKS_TWITTER_DETAILS, R.drawable.add_icon_selector, true);
		// Example row: -1 hides the left icon (the spacer shows instead), the title and the right
		// icon, so it returns null, is not clickable, and its tag becomes -1.
		AddListItem(inflater, layout, 1, -1, -1, R.string.ID_SOCIAL_NETWORKS_EXAMPLE, -1, false);
		// Add Instagram element
		instagramIcon = AddListItem(inflater, layout, 3, R.drawable.instagram_pressable, R.string.ID_INSTAGRAM, R.string.ID_SOCIAL_NETWORKS_INSTAGRAM_DETAILS, R.drawable.add_icon_selector, true);
		
		
		return mParentView;
	}	
	
	/**
	 * Inflates one row and fills it from resource ids, where -1 hides that part; adds it to layout
	 * and returns its right icon, or null when nRightIconId is -1. nTitleDetails must be a real
	 * string id, since it is always formatted with the ID_MAGELLANOFFROAD string as the argument.
	 */
	ImageView AddListItem(LayoutInflater inflater, LinearLayout layout, int nId, int nLeftIconId, int nTitleId, int nTitleDetails, int nRightIconId, boolean clickable) {
		View item = null;
		
		ImageView ret = null;
		int nNumOfChildren = ((ViewGroup)mParentView).getChildCount();
		item =  inflater.inflate(R.layout.social_networks_item, layout, false);
		
		TypedValue themedBackground = new TypedValue();
		TypedValue themedBackgroundNoSelection = new TypedValue();
		// A failed theme lookup is only logged.
		if (!mParentView.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolour, themedBackground, true)) {
			Log.d(TAG, "Cant't get background for activity theme");
		}
		if (!mParentView.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolourNoSelection, themedBackgroundNoSelection, true)) {
			Log.d(TAG, "Cant't get background for activity theme");
		}
		// Clickable rows use the background with a selection state, the others the one without.
		TypedValue background = clickable ? themedBackground : themedBackgroundNoSelection;
		// The level alternates between 0 and 1 and is computed from mParentView's child count, not
		// from layout's.
		int level = nNumOfChildren % 2;
		item.setBackgroundResource(background.resourceId);
		item.getBackground().setLevel(level);
		
		item.setId(nId);
		ImageView icon_left = (ImageView)item.findViewById(R.id.id_left_icon);
		View spacer_left = item.findViewById(R.id.id_left_spacer);
		if(nLeftIconId != -1){
			icon_left.setImageResource(nLeftIconId);
			spacer_left.setVisibility(View.GONE);
		}else {
			icon_left.setVisibility(View.GONE);
			spacer_left.setVisibility(View.VISIBLE);
		}
		
		TextView txtTitle = (TextView) item.findViewById(R.id.id_title);
		if(nTitleId != -1) {
			txtTitle.setText(nTitleId);
		}else{			
			txtTitle.setVisibility(View.GONE);				
		}
		
		TextView txtDetails = (TextView) item.findViewById(R.id.id_details);
		String strDetails = String.format(getString(nTitleDetails), getString(R.string.ID_MAGELLANOFFROAD));
		txtDetails.setText(strDetails);
		
		ImageView view = (ImageView) item.findViewById(R.id.id_right_icon);					
		// Non-clickable rows are made explicitly unclickable, so taps on them do nothing.
		if (clickable)	item.setOnClickListener(this);
		else item.setClickable(false);
		
		ImageView icon_right = (ImageView)item.findViewById(R.id.id_right_icon);
		if(nRightIconId != -1){
			icon_right.setImageResource(nRightIconId);
			ret = icon_right;
		}else{
			icon_right.setVisibility(View.GONE);
		}
		
		layout.addView(item);
		// The tag is the title string id that onClick hands to the listener; a tap on the Twitter
		// row sends R.string.ID_TWITTER.
		item.setTag(nTitleId);
		
		
		return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		final int resIDConnect = R.drawable.i_connect_made;
		final int resIDDisconnect = R.drawable.add_icon_selector;

        final Context context = getActivity();

        // Connected accounts show i_connect_made, others the add selector; running on each start
        // lets the icons reflect changes made while the fragment was stopped.
        twittIcon.setImageResource(ORVSocialTokensManager.isTwitter(context) ? resIDConnect : resIDDisconnect);
		instagramIcon.setImageResource(ORVSocialTokensManager.isInstagram(context) ? resIDConnect : resIDDisconnect);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // Verify that the host activity implements the callback interface
	    try {
	        // Keep the host as listener so we can send events to it
	        mListener = (SocialNetworksFragmentListener) activity;	        
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString() + " must implement ProfileFragmentListener");
	    }
	}

	@Override
	public void onClick(View v) {
		 // Unboxes the tag set in AddListItem; only clickable rows reach here, and each carries a
		 // title id.
		 mListener.onSocialNetworksItemSelected((Integer) v.getTag());
		
		
	}

	public interface SocialNetworksFragmentListener { 
        public void onSocialNetworksItemSelected(int itemId);
    }
}
