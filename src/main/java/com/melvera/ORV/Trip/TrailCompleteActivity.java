/*
 * Shows the summary screen after a trail is finished: trail name, signed distance, hashtag count
 * and difficulty come from the launching intent, and earned achievement icons are drawn once the
 * sync service is bound. onCreate builds the bars and content, then restores the achievement list
 * from the intent extras or from saved state, which onSaveInstanceState writes back. The OK button
 * stays disabled until onSyncServiceBind runs, and then it opens the journal log.
 */
package com.melvera.ORV.Trip;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.NavigationService.Routing.Destinations.KeyValue;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.IconsGroupListFragment;
import com.melvera.ORV.Synchronization.AchivementsReceiver;
import com.melvera.ORV.Synchronization.SyncService;
import com.melvera.ORV.Util.ImageWithTextGenerator;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;

import java.util.ArrayList;
import java.util.List;

public class TrailCompleteActivity extends BaseORVActivity implements OnClickListener{
    public static final String  TAG = "TrailCompleteActivity";
    public static final String  TRIP_ID = "TRIPID";
    public static final String  TRAIL_ID = KeyValue.KEY_TRAIL_ID;
    public static final String  TRAIL_NAME_TAG = "TrailName";
    public static final String  DIFFICULTY_TAG = "Difficulty";
    public static final String  DISTANCE_METERS_VALUE_TAG = "LengthValue";
    public static final String  HASH_TAGS_QNTY_TAG = "HasTagsQnty";
    private static final String PLUS_SYMBOL = "+";
    /**
     * Bundle keys read in onCreate from either the launching intent or the saved state, so the
     * caller and onSaveInstanceState must use the same keys.
     */
    public static final String    STATE_ACHIVMENET = "Achivmenet";
    public static final String STATE_LOADED = "Loaded";
    
    private List<IconsGroupListFragment.AchivementItemData> mAchivements;

    private boolean mLoaded = false;
    public  Button mOKButton = null;
    public String mOKButtonTag = "OK_TAG";
    private static final boolean DO_SYNC_HERE = false;
    
    
    AchivementsReceiver mReceiver;
    
    /**
     * Appends one icon per achievement to the container and makes the container visible; it does
     * nothing when the list or the container is missing.
     */
    private void loadAchivementsToList() {
        Log.w(TAG, "DRAWING ACHIVEMENTNS!");
        if (mAchivements != null){
            ViewGroup achivementContainer = (ViewGroup)findViewById(R.id.orv_trail_complete_achivement_container);
            if (achivementContainer != null){
                achivementContainer.setVisibility(View.VISIBLE);
                ImageWithTextGenerator it = ImageWithTextGenerator.createForAchievement(this);
                for (IconsGroupListFragment.AchivementItemData data : mAchivements){
                    View v = getLayoutInflater().inflate(R.layout.view_achivement_icon, null);
                    ImageView im =(ImageView) v.findViewById(R.id.icon_layout_achivement_icon);
                    // An achievement with text gets a generated bitmap that draws the text over
                    // its resource; one without text shows the resource as is.
                    if (!data.getText().isEmpty()) {
                        im.setImageBitmap(it.setText(data.getText()).setBackground(data.getResourceId()).generate());
                    } else {
                        im.setImageResource(data.getResourceId());
                    }
                    achivementContainer.addView(v);
                    // The layout params are read after addView because inflating with a null root
                    // leaves them unset; the container supplies them when the view is added, and
                    // the cast assumes they carry margins.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)((ViewGroup)v).getLayoutParams();
                    params.setMargins(0, 0, (int)getResources().getDimension(R.dimen.generic_two_colors_list_item_padding), 0);
                }
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAchivements != null){
            // mAchivements is only ever filled by getParcelableArrayList, which returns an
            // ArrayList, so this cast holds.
            outState.putParcelableArrayList(STATE_ACHIVMENET, (ArrayList<? extends Parcelable>)mAchivements);
        }
        outState.putBoolean(STATE_LOADED, mLoaded);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set content 
        InitBottomBar();
        InitTopBar();
        
        SetContentView    ();    //fill trip data
        
        //loading ahivments data
        Bundle savedData = null;
        // A fresh start reads the achievements from the launching intent; a recreation reads them
        // from the state saved by onSaveInstanceState.
        if (savedInstanceState == null){
            savedData = getIntent().getExtras();
        }
        else {
            savedData = savedInstanceState;
        }
        
        if (savedData != null){
            Log.e(TAG, "onCreate,loading state");
            mAchivements = savedData.getParcelableArrayList(STATE_ACHIVMENET);
            mLoaded = savedData.getBoolean(STATE_LOADED);
        }	        
        
        // Reported only on first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            AnalitycsTools.reportEvent("Trail_Complete_2.1.4", AnalitycsTools.GAAction.SAVE);
        }        
        
        // avoid click on ok button until sync service is bound
        mOKButton.setEnabled(false);
        
    }
    	
    @Override
    public void onClick(View v) {
        String TAG = (String)v.getTag();
        if (TAG != null){
            // Only the OK button carries this tag, so clicks from other views are ignored.
            if(TAG.equals(mOKButtonTag)) {
                Intent i = new Intent(this, JournalActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("SwitchState", JournalActivity.SwitchState.LOG_STATE);
                b.putBoolean("BackActive", false);
                i.putExtras(b);
                // CLEAR_TOP finishes every activity above an existing JournalActivity in the task,
                // this one included; if none exists, a new one is started.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                startActivity(i);
            }
        }
    }

    @Override
    protected void onSyncServiceBind(ComponentName name, SyncService.LocalBinder binder)
    {
        // Drawing the achievements and enabling OK wait for the binding, so the screen cannot be
        // left before the service is connected.
        loadAchivementsToList();
        mOKButton.setEnabled(true);
    }
    
    
    private void InitTopBar()
    {
        getBarManager().addStandardTopBar(false);
        getBarManager().getTopBar().setTitle(getString(R.string.ID_FINISH_TEXT));
    }
    
    private void InitBottomBar()
    {
        // Standart Bottom Bar
        super.getBarManager().addStandardBottomBar();

        // Standart Button
        ControlBar ctrlBBar = super.getBarManager().getBottomBar();
        if (ctrlBBar != null)
        {
            // List
            int id = ctrlBBar.addAction(
                    getString(R.string.ID_COMMON_OKAY_BUTTON),
                    0,
                    ControlBar.Alignment.RIGHT, 
                    null);

            // The id returned by addAction locates the new button, and the tag set next is what
            // onClick matches.
            mOKButton  = (Button)ctrlBBar.findViewById(id);
            mOKButton.setTag(mOKButtonTag);
            mOKButton.setOnClickListener(this);
            
            ctrlBBar.setBackgroundColor(getResources().getColor(R.color.control_bar_background));
        }
    }
    
    /**
     * Left empty without calling super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() 
    {
    }
    
    
    
    void SetContentView    ()
    {
        String trailName        = null;
        String difficulty       = null;
        double distanceInMetres = 0;
        int    hashTagsQnty     = 0;
        
        setLeftView(R.layout.orv_trail_complete);

        Bundle bundle = getIntent().getExtras();
        // Missing extras leave the defaults: no name, null difficulty, zero distance and zero
        // hashtags.
        if(bundle != null)
        {
            trailName         = bundle.getString (TRAIL_NAME_TAG);
            difficulty        = bundle.getString (DIFFICULTY_TAG);
            distanceInMetres  = bundle.getDouble (DISTANCE_METERS_VALUE_TAG, 0);
            hashTagsQnty      = bundle.getInt(HASH_TAGS_QNTY_TAG,0);
        }

        // set name
        TextView view;
        view = (TextView)findViewById(R.id.nameTrailComplete); 
        // A missing or empty name keeps whatever text the layout provides.
        if((view != null) && (trailName != null) && (!trailName.isEmpty()))
        {
            view.setText(trailName);
        }

        // set length
        String [] milesStr = UIUtils.getDirtyMilesStrings((float)distanceInMetres, this);
        view = (TextView)findViewById(R.id.dataLengthTrailComplete);
        if((view != null) && (milesStr[0] != null))
        {
            // A non-zero distance gets a plus sign, so "12.5" becomes "+12.5", while "0" is shown
            // bare.
            if (!milesStr[0].equals("0"))
            {
                milesStr[0] = PLUS_SYMBOL+milesStr[0];
            }
            view.setText(milesStr[0]);
        }

        view = (TextView)findViewById(R.id.unitLengthTrailComplete);
        if((view != null) && (milesStr[1] != null))
        {
            view.setText(milesStr[1]);
        }


        // set hash tag qnty 
        view = (TextView)findViewById(R.id.dataHashtagsTrailComplete);
        if(view != null)
        {
            String hashTagsQntyText = String.valueOf(hashTagsQnty);
            // Likewise, 3 hashtags show as "+3" and 0 shows as "0".
            if (hashTagsQnty > 0)
            {
                hashTagsQntyText = PLUS_SYMBOL + hashTagsQntyText;
            }            
            view.setText(hashTagsQntyText);
        }        
        
        // set difficulty
        ImageView imgView = (ImageView)findViewById(R.id.common_object_icon_difficulty);
        if(imgView != null)
        {
            // The difficulty index becomes the drawable level, which picks the icon variant shown.
            imgView.setImageLevel(Integer.valueOf(OdUtils.getDifficultyIndexFromId(this, difficulty)));
            
        }
        
    }

    private void disconnectFromReceiver() {
        // Does nothing when no receiver has been assigned.
        if (mReceiver != null) {
            mReceiver.stop(this);
        }
    }
    
    @Override 
    protected void onStop() {
        super.onStop();
        // Stops the achievement receiver each time the activity is no longer visible.
        disconnectFromReceiver();
    }
}
