/*
 * Shows the connection status of one social network, chosen by the CHOICE_MODE argument, each time
 * the fragment starts. populate finds the status text, message and icon views through the activity
 * and fills them from string and drawable resources, depending on whether ORVSocialTokensManager
 * reports an account for that network.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;

public class SocialNetworksStatusFragment extends Fragment{

	public static final String TAG = "SOCIAL_NETWORKS_STATUS";
	
	public SocialNetworksStatusFragment() { }
	
	/**
	 * With a null root, the layout root's own layout_ parameters are not applied against a parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.social_networks_status, null);
	}

	/**
	 * Refreshing on each start lets the status reflect a connect or disconnect done while the
	 * fragment was stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		populate();
	}
	
	public void populate(){
		
		// Without arguments coiceMode stays -1; with arguments but no CHOICE_MODE it becomes 0
		// through Bundle.getInt's default, and neither value matches a case.
		final Bundle args = getArguments();
	    int coiceMode = -1;
	    Activity activity = getActivity();
		// Nothing is updated while the fragment is detached.
		if(null != activity){

            if (args != null) {
                coiceMode = args.getInt("CHOICE_MODE");
            }

            // Views come from the activity's hierarchy, so the inflated layout must already be
            // attached.
            TextView vText = (TextView) activity.findViewById(R.id.idNetStatusText);
            TextView vMes = (TextView) activity.findViewById(R.id.idNetText);
            ImageView ivNet = (ImageView) activity.findViewById(R.id.idNetIcon);
            ImageView ivNo = (ImageView) activity.findViewById(R.id.idNoConnectIcon);
            ImageView ivYes = (ImageView) activity.findViewById(R.id.idConnectIcon);
            // For 46 or 47 the matching network icon is set and exactly one of the two status
            // icons is visible; any other value leaves the views unchanged.
            switch (coiceMode) {
                // Twitter
                case 46:
                    ivNet.setImageResource(R.drawable.twitter_pressable);
                    // When an account is connected, the DISCONNECT strings and the connected icon
                    // are shown; otherwise the CONNECT strings and the not-connected icon.
                    if (ORVSocialTokensManager.isTwitter(activity)) {
                        vText.setText(R.string.ID_TWITTER_DISCONNECT_TEXT);
                        vMes.setText(R.string.ID_TWITTER_DISCONNECT_MES);
                        // INVISIBLE keeps the hidden icon's space, so the layout does not shift
                        // when the status flips.
                        ivNo.setVisibility(View.INVISIBLE);
                        ivYes.setVisibility(View.VISIBLE);
                    } else {
                        vText.setText(R.string.ID_TWITTER_CONNECT_TEXT);
                        vMes.setText(R.string.ID_TWITTER_CONNECT_MES);
                        ivNo.setVisibility(View.VISIBLE);
                        ivYes.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Instagram
                case 47:
                    ivNet.setImageResource(R.drawable.instagram_pressable);
                    if (ORVSocialTokensManager.isInstagram(getActivity())) {
                        vText.setText(R.string.ID_INSTAGRAM_DISCONNECT_TEXT);
                        vMes.setText(R.string.ID_INSTAGRAM_DISCONNECT_MES);
                        ivNo.setVisibility(View.INVISIBLE);
                        ivYes.setVisibility(View.VISIBLE);
                    } else {
                        vText.setText(R.string.ID_INSTAGRAM_CONNECT_TEXT);
                        vMes.setText(R.string.ID_INSTAGRAM_CONNECT_MES);
                        ivNo.setVisibility(View.VISIBLE);
                        ivYes.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
	}
}
