/*
 * Plays a single video URL taken from the intent, hosting a HeroVideoPlayerFragment and supplying
 * the volume top bar and playback bottom bar that the fragment drives.
 */
package com.melvera.ORV.Photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;

public class HeroVideoPlayerActivity extends BaseORVActivity {
    public static final String VIDEO_URL_TAG = "VIDEO_URL_TAG";

    private String m_strUrl = null;
    HeroVideoPlayerFragment mfragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
       	if(bundle != null) {
            m_strUrl = bundle.getString(VIDEO_URL_TAG);
       	}
    
       	// The fragment reads m_strUrl and looks up its seek bar and buttons in the bottom bar when
       	// its view is built, so the URL and both bars are meant to be in place by then.
       	HeroVideoPlayerFragment mfragment = (HeroVideoPlayerFragment)getRightFragment();
       	
        if(mfragment == null) {
        	mfragment = (HeroVideoPlayerFragment)this.addRightFragment(HeroVideoPlayerFragment.class, false, HeroVideoPlayerFragment.class.getSimpleName());
        }
         mfragment.setUrl(m_strUrl);
         getBarManager().addTopBar(R.layout.hero_volume_control);
         getBarManager().addBottomBar(R.layout.hero_video_player_control);
 
         // The bottom bar layout may lack a done view, so the listener is attached only when one
         // is found.
         TextView v = (TextView) getBarManager().getBottomBar().findViewById(R.id.done);
         if(v != null)
        	 v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();	
				}
			});
    }

    public static Intent getIntent(Context context, String strUrl){
    	
        Bundle args = new Bundle();              
        args.putString(VIDEO_URL_TAG, strUrl);
        Intent intent = new Intent(context, HeroVideoPlayerActivity.class);
        intent.putExtras(args);

        return intent;
    }


    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Saved under the same key as the intent extra.
        outState.putString(VIDEO_URL_TAG, m_strUrl);
    }
    

}
