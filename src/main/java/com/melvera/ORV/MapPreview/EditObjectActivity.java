package com.melvera.ORV.MapPreview;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.DifficlutyGrid.DifficultyGridFragment;
import com.melvera.ORV.DifficlutyGrid.DifficultyGridInterfaces;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.Journal.JournalActivity;
import com.melvera.ORV.Photo.PhotoViewerActivity;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Trip.EditObjectData;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.SimpleDialog;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Util.WPTrailTripManager;
import com.melvera.ORV.WaypointType.WaypointSelectTypeActivity;
import com.melvera.ORV.WaypointType.WaypointTypeHierarchyParser;
import com.melvera.ORV.WaypointType.adapter.WaypointTypeAdapter;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.Outdoor.Track;
import com.quanotra.EML.Outdoor.TrackDataProvider;
import com.quanotra.EML.Outdoor.TrackInfo;
import com.quanotra.EML.Outdoor.Trip;
import com.quanotra.EML.Outdoor.TripDataProvider;
import com.quanotra.EML.Outdoor.Waypoint;
import com.quanotra.EML.Outdoor.WaypointDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditObjectActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,
                                                                    TextView.OnEditorActionListener, WaypointImagesHandlingAsyncTask.WaypointImagesProcessingListener  
{    
    /**
     * Bundle keys written by onSaveInstanceState; onCreate reads each one back under the same key
     * when savedInstanceState is not null.
     */
    private final String EDIT_MODE = "EDIT_MODE";
    private final String FORCE_TO_SAVE = "FORCE_TO_SAVE";
    private final String ITEM_WAS_CHANGED = "ITEM_WAS_CHANGED";
    private final String MNEMONIC_TYPE_ID = "MNEMONIC_TYPE_ID";

    /**
     * RESULT_CODE and RESULT_DATA keep the pending result that onBackPressed gives the caller;
     * DIALOG_ID keeps the open dialog so onCreate can show it again after recreation.
     */
    private final String RESULT_CODE = "RESULT_CODE";
    private final String RESULT_DATA = "RESULT_DATA";
    private final String DIALOG_ID = "DIALOG_ID";

     /**
      * Extras of the result intent built in saveEditedData after an existing object is saved; the
      * trip id is added only when a trail's trip was found, that is, when tripID is 0 or more.
      */
     public static final String EDIT_OBJECT_ID = "EDIT_OBJECT_ID";
    public static final String EDIT_OBJECT_TRIP_ID = "EDIT_OBJECT_TRIP_ID";
    
    /**
     * Click ids given to ORVActivityOnClickListner and handled in onClick; ID_DISCARD and
     * ID_CLOSE_NOTIFICATION are also stored in mDialog_ID to mark which dialog is open.
     */
    private static final int ID_BACK = 3;
    private static final int ID_CANCEL_FROM_DISCARD = 4;
    private static final int ID_DISCARD = 5;
    private static final int ID_CROSS_CLEAR = 6;
    private static final int ID_WPT_TYPE = 7;    
    private static final int ID_NAME_LABEL = 8;
    private static final int ID_ADD_PHOTOS = 9;
    private static final int ID_EDIT_NAME = 10;
    private static final int ID_EDIT_COMMENT = 11;
    private static final int ID_CLOSE_NOTIFICATION = 12;

    /**
     * Id returned by the bottom bar's addAction for Save; enableSaveAction and
     * onWaypointImagesProcessingStateChanged use it to enable or disable that action.
     */
    private int mSaveActionId = -1;
    
    /**
     * Key of the EditObjectData both in the launching intent and in the saved instance state.
     */
    public static final String INTENT_EXTRA_EDIT_OBJECT = "com.melvera.ORV.Test.EditNameActivity";
    /**
     * Mnemonic ids compared with mMnemonicTypeId. 245 picks the back text in onCreate. 311 makes
     * initView use the type name itself as the default name. Both ids lock the type row in
     * setMode.
     */
    public static final int ID_AUDIO_WAYPOINT_MNEMONIC = 245;
    public static final int ID_AUDIO_ADDRESS_MNEMONIC = 311;
    /**
     * Extra keys read in onCreate: the back-button text and whether the Edit button and difficulty
     * wrapper are shown; KEYBOARD_VISIBILITY equals the literal key used for the keyboard flag in
     * the saved state.
     */
    public static final String BACK_BUTTON_TEXT = "BACK_BUTTON_TEXT";
    public static final String IS_TYPE_EDITABLE = "IS_TYPE_EDITABLE";
    public static final String KEYBOARD_VISIBILITY = "KEYBOARD_VISIBILITY";

    /**
     * Extra key sent to WaypointSelectTypeActivity with the current mnemonic and read back from
     * results 3 and 15 in onActivityResult.
     */
    public static final String TYPE = "TYPE";
    /**
     * Mnemonic id currently chosen; -1 means none, which keeps Save disabled for object types 1
     * and 8 through isEditObjecTypetHasDefinedType.
     */
    private int mMnemonicTypeId = -1;

    /**
     * Type hierarchy read once from the waypoint_types XML in onCreate;
     * isWaypointEqualToAttributeType searches it recursively to choose the grid mode.
     */
    ArrayList<WaypointTypeAdapter.WaypointType> mWpTypes;

    /**
     * Stays -1 unless onCreate adds the Add photos action, which it does only in NEW mode;
     * showControls hides it only when it is 0 or more.
     */
    private int mActionAddPhotosId = -1;
    /**
     * Last rating reported by the fragment's rating notification; -1 means none, and
     * saveGridChanges stores it as an empty string.
     */
    private int mRating  = -1;
    private int mObjectType = 0;
    private EditText mNameEditText = null;  
    private TextView mTrailAttributesSet = null;  
    private EditText mCommentEditText = null;
    /**
     * Difficulty as a decimal string such as "3", or empty; saveGridChanges clears it when the
     * grid mode is neither TRAIL nor WP_OBSTACLE.
     */
    private String mTripDifficultyTxt = "";
    /**
     * Set only by the fragment's completion notification; it starts false, so Save stays disabled
     * until the fragment reports a value above 0.
     */
    private boolean mEnteredComplete = false;
    private boolean mVirginKeyboard = true;
    private EditObjectData mEditObjectData; 
    private String strTitle;
    /**
     * True when the activity opened an existing object. It makes saveEditedData write through the
     * providers rather than return the data and finish.
     */
    private boolean mForceSavingResult = false;
    private Button[]   mDifficultyButton = new Button[] {null, null, null, null};
    /**
     * Result code handed over in onBackPressed; it stays 0 until saving an existing object sets it
     * to 12 with mLocalResultData.
     */
    private int mLocalResultCode = 0;
    private Intent mLocalResultData = null;
    private DifficultyGridFragment mDifficultyFragment = null;    
    /**
     * Recomputed by the global layout listener in onCreate; the focus listeners post the delayed
     * keyboard request only when this is false.
     */
    private boolean mIsKeyboardHidden = true;
    private Mode mMode =Mode.READ;
    /**
     * Which dialog is open: ID_DISCARD, ID_CLOSE_NOTIFICATION, or -1 when none; onClick resets it
     * to -1 when the dialog is answered.
     */
    private int mDialog_ID = -1;
    /**
     * Comes from the intent or the saved state. In WISH_LIST_STATE, setBarsVisibility leaves the
     * bottom bar's visibility as it is.
     */
    private JournalActivity.SwitchState mSwitchState = JournalActivity.SwitchState.LOG_STATE;

    boolean mTypeEditable;
    /**
     * Set after a successful save of an existing object. onBackPressed uses it to choose between
     * RESULT_CANCELED and the pending result for trails.
     */
    boolean mIsItemWasChanged;

    /**
     * Created only for new objects of type 1 or 8. onPause, onResume and onDestroy call it inside
     * try blocks, so when it is null the exception is caught and nothing happens.
     */
    WaypointImagesHandlingAsyncTask mImagesHandlingTask = null;
    
    int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
    public static final String TAG = EditObjectActivity.class.getName();
     
    /**
     * Instances used for SaveObject and lookups, next to the static provider methods called
     * elsewhere in this class.
     */
    public WaypointDataProvider mWptDataProvider = new WaypointDataProvider();
    public TripDataProvider mTripDataProvider = new TripDataProvider();
    private TrackDataProvider mTrackDataProvider = new TrackDataProvider();

    /**
     * READ shows values with the fields locked. WRITE edits an existing object after Edit is
     * pressed, and NEW edits an object whose index is below 0. setMode treats WRITE and NEW the
     * same, except NEW also moves the cursor to the end of the name.
     */
    private enum Mode {
            READ,
            WRITE,
            NEW
    }

    /**
     * Filled lazily on the first call of getTrailAttributesForAttributesScreen from two parallel
     * string arrays, and used there for both attribute keys and coded values.
     */
    HashMap< String, String >   m_mapKeyAttributes = new HashMap< String, String >();  // Map with pairs 'Attribute tag'->'Full Attribute name'

    /**
     * Builds the whole screen. It restores or reads the object, picks the mode, adds the bar
     * actions, wires the listeners and fragment callbacks, fills the views, and reopens any
     * pending dialog; each step after setFullView depends on mEditObjectData being present.
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Restored before the layout listener is registered, so the first layout pass starts from
        // the saved keyboard state.
        if( savedInstanceState != null) {
            mIsKeyboardHidden = savedInstanceState.getBoolean( "KEYBOARD_VISIBILITY", true );
        }

        final View activityRootView = findViewById(android.R.id.content);
        // Infers the soft keyboard from how much of the root view the visible frame covers.
        // Example: root height 2000 and visible frame 1200 give heightDiff 800, and 800*10/2000 =
        // 4 is not below 2, so the keyboard counts as shown and the bars are hidden. A diff of 300
        // gives 1, so the bars are shown.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                mIsKeyboardHidden = ( heightDiff * 10 / activityRootView.getRootView().getHeight() ) < 2;
                setBarsVisibility( mIsKeyboardHidden );
            }
        });


        // Must run before showControls and onActivityResult, which pass mWpTypes to
        // isWaypointEqualToAttributeType.
        initWPTypes();
        
        strTitle = getIntent().getStringExtra( BACK_BUTTON_TEXT );
        mTypeEditable = getIntent().getBooleanExtra( IS_TYPE_EDITABLE , false );

        mNeedRestartAfterSync = true;

        // Saved state takes precedence over the intent, so edits made before recreation are kept
        // instead of the original object.
        if( savedInstanceState != null ) {
            mSwitchState = (JournalActivity.SwitchState)savedInstanceState.getSerializable("SwitchState");
            mEditObjectData = savedInstanceState.getParcelable( INTENT_EXTRA_EDIT_OBJECT );
        } else {
            mSwitchState = (JournalActivity.SwitchState)getIntent().getSerializableExtra("SwitchState");
            mEditObjectData = getIntent().getParcelableExtra(INTENT_EXTRA_EDIT_OBJECT);
        }

        // Without an object nothing below runs; the activity only finishes.
        if( mEditObjectData == null ) { // should no have place
            finish();
        } else {
            mMnemonicTypeId = mEditObjectData.getmIconMnemonic();

            mObjectType = mEditObjectData.getType();
            // Types 1, 8 and 4 get a default back text when the intent gave none. For types 1 and
            // 8 the text depends on whether the mnemonic is 245. Types 2 and 3 keep the text from
            // the intent.
            switch( mObjectType ) {
                case 1:
                case 8:    // same as waypoint
                    if( strTitle == null ) {
                        strTitle = getString( mMnemonicTypeId != ID_AUDIO_WAYPOINT_MNEMONIC? R.string.ID_INFO : R.string.ID_MARK_WAYPOINT );
                    }
                    break;
                case 4:
                    if( strTitle == null ) {
                        strTitle = getString( R.string.ID_INFO );
                    }
                    break;
                case 2:
                            break;
                case 3:
                            break;
                }
  
            // On first creation the mode follows the index: below 0 is NEW, otherwise READ. After
            // recreation the saved mode, flags, dialog and pending result are used instead.
            if( savedInstanceState == null ) {
                if( mEditObjectData.getIndex() < 0 ) {
                    mMode = Mode.NEW;
                } else {
                    mMode = Mode.READ;
                }

                // Only objects that already existed are written back through the providers; new
                // ones are handed back to the caller in saveEditedData.
                mForceSavingResult = ( mMode==Mode.READ );

            } else {
                mMode = (Mode)savedInstanceState.getSerializable( EDIT_MODE );
                mForceSavingResult = savedInstanceState.getBoolean( FORCE_TO_SAVE );
                mIsItemWasChanged = savedInstanceState.getBoolean( ITEM_WAS_CHANGED );
                mMnemonicTypeId = savedInstanceState.getInt( MNEMONIC_TYPE_ID, mMnemonicTypeId );
                mDialog_ID = savedInstanceState.getInt( DIALOG_ID, -1 );
                mLocalResultCode = savedInstanceState.getInt( RESULT_CODE, mLocalResultCode ); 
                mLocalResultData = savedInstanceState.getParcelable( RESULT_DATA );
            }

            setFullView(R.layout.orv_common_edit_object);
            
            // custom scroll bar
            UIUtils.connectCustomScrolBar(getRootView(), R.id.common_edit_object_frameLayout1);
            
            
            getBarManager().addStandardTopBar( true );
            getBarManager().getTopBar().setBackText( strTitle );
            getBarManager().addStandardBottomBar();
            
            
            // The tapped view is disabled before saving, so a second tap while saveEditedData runs
            // does not start another save.
            mSaveActionId = getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_SAVE_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener(){
                public void onClick(View v){
                    v.setEnabled(false);
                    saveEditedData();
                }
            });

            
            // The notification is shown only once, on the first creation of a new object of type
            // 4, and not again after rotation.
            if( mObjectType == 4 && mMode==Mode.NEW && savedInstanceState == null ) {
                getBarManager().showNotificationDialog( R.string.ID_WARNING_PREPARING_SAVE_TRAIL_DATA, 3 );
            }

            // Add photos exists only for new objects; its id lets showControls hide it and the
            // image callbacks enable it.
            if( mMode == Mode.NEW ) {
                mActionAddPhotosId = getBarManager().getBottomBar().addAction( getString(R.string.ID_ADD_PHOTOS), ControlBar.Alignment.CENTRE, 
                                                     new BaseUserInteractionManager.ORVActivityOnClickListner( 0, ID_ADD_PHOTOS, EditObjectActivity.this ));
            }

            // The difficulty view is added to the bottom bar but kept hidden; updateDifficulty
            // uses its icon when the in-page difficulty row is not visible.
            View v = getLayoutInflater().inflate( R.layout.orv_difficulty_view, null );
            if( v != null ) {
                getBarManager().getBottomBar().addDefaultStyleView(v, ControlBar.Alignment.CENTRE);
                v.setVisibility( View.GONE );
            }

            // For types 4, 1 and 8, Discard on a new object asks for confirmation. On an existing
            // object it returns to READ and refills the views from mEditObjectData, dropping text
            // edits that were not saved.
            if( mObjectType == 4 
                || mObjectType == 1 
                || mObjectType == 8 ) {

                if( mMode == Mode.NEW ) {
                    getBarManager().getBottomBar().addAction( getString(R.string.ID_EDIT_DISCARD_BATTON), ControlBar.Alignment.LEFT, new View.OnClickListener(){
                        public void onClick(View v){
                            cancelDialog();
                        }
                    });                                  
                } else {
                    getBarManager().getBottomBar().addAction( getString(R.string.ID_EDIT_DISCARD_BATTON), ControlBar.Alignment.LEFT, new View.OnClickListener(){
                        public void onClick(View v){
                            mMode = Mode.READ;
                            mMnemonicTypeId = mEditObjectData.getmIconMnemonic();
                            initView( true );
                            showControls();
                            setMode( mMode );
                            switchBottomBarToEditMode();
                        }
                    }); 
                }
                                                
                // The change flag is cleared only on first creation; after recreation the saved
                // value is kept.
                if( savedInstanceState == null ) {
                    mIsItemWasChanged = false;
                }
            }
            
            // READ mode starts with the bottom bar that holds the Edit button.
            if( mMode == Mode.READ ) {
                switchBottomBarToEditMode();
            }

            // Title by type: 1 gets attributes, 8 the save label, 2 and 3 their own titles, and
            // any other type attributes; setMode may later replace it for types 1 and 4.
            getBarManager().getTopBar().setTitle(mObjectType==1? getString(R.string.ID_ATTRIBUTES) : 
                ((mObjectType==8)? getString(R.string.ID_COMMON_SAVE_BUTTON) : 
                ((mObjectType==2)? getString(R.string.ID_EDIT_TRACK_ACTIVITY_TITLE): 
                ((mObjectType==3)? getString(R.string.ID_EDIT_ROUTE_ACTIVITY_TITLE) : getString(R.string.ID_ATTRIBUTES)))));

            mNameEditText = (EditText) findViewById( R.id.nameEditText ) ;
            mNameEditText.setOnEditorActionListener( this );
            // Re-evaluates Save after every change of the name; initView's setText also triggers
            // this, so the state is rechecked once the name is filled.
            mNameEditText.addTextChangedListener( new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }                 

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    checkSaveButton( !s.toString().isEmpty() );
                }
            });

            mTrailAttributesSet = (TextView) findViewById( R.id.common_edit_object_trail_attributes_set ) ;

            // Focus in an editable mode posts a keyboard request after 1000 ms, but only while the
            // layout listener judges the keyboard not hidden.
            mNameEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View aView, boolean isFocused) {
                    if( isFocused && (mMode==Mode.WRITE || mMode==Mode.NEW) && !mIsKeyboardHidden ) {
                            mNameEditText.postDelayed( new KeyboardShowHandler(mNameEditText), 1000 );     
                    }
                }
            });


            mCommentEditText = (EditText) findViewById( R.id.common_object_comment_edit_text ) ;
            mCommentEditText.setOnEditorActionListener( this ); 
            mCommentEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View aView, boolean isFocused) {
                    if( isFocused && (mMode==Mode.WRITE || mMode==Mode.NEW) && !mIsKeyboardHidden ) {
                               mCommentEditText.postDelayed( new KeyboardShowHandler(mCommentEditText), 1000 );     
                    }
                }
            });
            
            final TextView txtView = (TextView) findViewById( R.id.common_object_name_text_view );
            if ( txtView != null )  {
                txtView.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner( 0, ID_NAME_LABEL, EditObjectActivity.this ));
            }
            
            // The fragment comes from the layout; code further on calls it without null checks.
            mDifficultyFragment = (DifficultyGridFragment) getFragmentManager().findFragmentById(R.id.difficulty_grid);
            if (mDifficultyFragment != null) {
                mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.WP_OTHERS);
            }

            // Callbacks are registered before initView pushes stored values into the fragment, so
            // any notification the fragment sends from those values reaches this activity.
            setNotifications();
            showControls();

            // Runs before initView fills the name, so Save starts disabled when the field is still
            // empty; the text watcher checks again after the name is set.
            checkSaveButton();
            
            // First time fill controls with object data. Rest of time we like it as it is 
            initView( ( savedInstanceState == null ) );   
            
            setMode(mMode);

            // Photos are handled only for new objects of type 1 or 8; a failure while creating the
            // task leaves mImagesHandlingTask null and is ignored.
            if( ( 1 == mEditObjectData.getType() 
                  || 8 == mEditObjectData.getType() )
                    && Mode.NEW == mMode ) {
                try {
                    mImagesHandlingTask = new WaypointImagesHandlingAsyncTask( this, this, (LinearLayout)findViewById( R.id.waypointImagesContainer2 ), getLayoutInflater(), 
                            R.layout.waypoint_images_container2 );
                    mImagesHandlingTask.setEditMode( true );
                    mImagesHandlingTask.showImages( mEditObjectData, 0 );
                } catch ( Exception e ) {;};
            }
 
            // Shows again the dialog that was open before recreation, using the saved mDialog_ID.
            switch( mDialog_ID ) {
                case ID_DISCARD:
                    int dialogTitleId = R.string.ID_EDIT_DISCARD_TRAIL_QUESTION;
                    if( mObjectType == 1 || mObjectType == 8 ) {
                        dialogTitleId = R.string.ID_EDIT_DISCARD_WAYPOINT_QUESTION;
                    }                    
                    getBarManager().showOkCancelDialog( dialogTitleId, 0 );
                    break;
                case ID_CLOSE_NOTIFICATION:
                    getBarManager().showOkDialog( R.string.ID_WAYPOINT_NAME_ALREADY_EXISTS, 0 );
                    break;
            }
            
           // The grid wrapper is hidden when the type is not editable and the fragment reports no
           // changed grid data.
           if( !mTypeEditable && !mDifficultyFragment.m_bHasChangedGridData ) {
                (findViewById(R.id.difficulty_grid_wrapper)).setVisibility( View.GONE );
            }            

        }
    }    

    /**
     * Makes the ScrollView take focus before its children and request focus on each touch, so an
     * EditText is not focused on its own; returning false lets the touch still scroll.
     */
    private void preventScrollViewToAutofocusOnEditText(){
        ((ScrollView)findViewById(R.id.common_edit_object_frameLayout1)).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        ((ScrollView)findViewById(R.id.common_edit_object_frameLayout1)).setFocusable(true);
        ((ScrollView)findViewById(R.id.common_edit_object_frameLayout1)).setFocusableInTouchMode(true);
    ((ScrollView)findViewById(R.id.common_edit_object_frameLayout1)).setOnTouchListener(new View.OnTouchListener(){                
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
    }
    
    /**
     * Stores every field that onCreate reads back, including the pending result and the open
     * dialog id, so a recreated activity continues where it was.
     */
    @Override
    protected void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SwitchState", mSwitchState);
        outState.putParcelable( INTENT_EXTRA_EDIT_OBJECT, mEditObjectData );
        outState.putSerializable( EDIT_MODE, mMode );
        outState.putBoolean( FORCE_TO_SAVE, mForceSavingResult );
        outState.putBoolean( ITEM_WAS_CHANGED, mIsItemWasChanged );
        outState.putInt( MNEMONIC_TYPE_ID, mMnemonicTypeId );
        outState.putInt( DIALOG_ID, mDialog_ID );
        outState.putInt( RESULT_CODE, mLocalResultCode ); 
        outState.putParcelable( RESULT_DATA, mLocalResultData );  
        outState.putBoolean( "KEYBOARD_VISIBILITY", mIsKeyboardHidden );
    }

    /**
     * Chooses the grid mode from the current mnemonic. An obstacle type gives WP_OBSTACLE and
     * shows the difficulty row; a water type gives WP_WATER. Any other mnemonic, or type 1 or 8
     * without one, gives WP_OTHERS; otherwise the trail layout is used with the type row and Add
     * photos hidden.
     */
    private void showControls() {
        final LinearLayout llType = (LinearLayout)findViewById( R.id.common_object_waypoint_type_layout );
        // The type row and its click handler are enabled only for type 1, not for type 8.
        if( llType != null && mObjectType == 1 ) {
            llType.setVisibility( View.VISIBLE );
            final LinearLayout ll = (LinearLayout)findViewById( R.id.common_object_type_layout );
            if( ll != null )  {
                ll.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner( 0, ID_WPT_TYPE, EditObjectActivity.this ));
            }
        }


        // The in-page difficulty row is hidden first and shown again only in the obstacle branch.
        final LinearLayout llDif = (LinearLayout)findViewById( R.id.common_object_difficulty_layout );
        if( llDif != null ) {
            llDif.setVisibility( View.GONE );
        }
               
        // A mnemonic of -1 gives null, which isWaypointEqualToAttributeType treats as no match.
        String mnemonicName =  ( mMnemonicTypeId >= 0 ? (WaypointDataProvider.GetMnemNameById( mMnemonicTypeId, false )) : null ); 
        
        if( isWaypointEqualToAttributeType(mnemonicName, DifficultyGridFragment.DifGridModeDisplay.WP_OBSTACLE, mWpTypes ) )
        {
            mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.WP_OBSTACLE);
            if( llDif != null ) {
                llDif.setVisibility( View.VISIBLE );
            }
            updateDifficulty();              
        }
        else
        {
            if(isWaypointEqualToAttributeType(mnemonicName, DifficultyGridFragment.DifGridModeDisplay.WP_WATER, mWpTypes))
            {
                mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.WP_WATER);                
            } 
            else if( mMnemonicTypeId >= 0 ) 
            {
                mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.WP_OTHERS);
            } 
            else if( mObjectType == 1 || mObjectType == 8 ) 
            {
                mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.WP_OTHERS);           
            }
            else 
            {
                if( llType != null ) {
                    llType.setVisibility( View.GONE );
                }

                if( mActionAddPhotosId >= 0 ) {
                    getBarManager().getBottomBar().showActionWithGone( mActionAddPhotosId, false );
                }
                
                LinearLayout lDifficulty = (LinearLayout)getBarManager().getBottomBar().findViewById( R.id.common_object_difficulty_layout );
                if( lDifficulty != null ) {
                    lDifficulty.setVisibility( View.VISIBLE );
                }
    
                mDifficultyFragment.setGridViewType(DifficultyGridFragment.DifGridModeDisplay.TRAIL);
            }
        }
    }
    
    /**
     * Request 2000 comes from the type picker and REQUEST_IMAGES_LIST from photo selection. Any other request
     * returns before the image handling below.
     */
    @Override
    protected void onActivityResult( int requestCode, final int resultCode, Intent data ) {        
        // A result of the type picker under request 2000 updates the icon, the type text and the
        // controls; other request codes return here before the image handling.
        switch( requestCode ) {
            case 2000:
                switch( resultCode ) {
                    case RESULT_OK:
                        // A type that is not an obstacle clears the stored difficulty text,
                        // because only obstacles keep a difficulty.
                        int mnmId = data.getIntExtra( getString(R.string.ID_VIEW_WAYPOINT_TYPE), -1 );
                        
                        if( !isWaypointEqualToAttributeType( 
                            WaypointDataProvider.GetMnemNameById(mnmId, false), 
                            DifficultyGridFragment.DifGridModeDisplay.WP_OBSTACLE, mWpTypes) ) {
                
                            mTripDifficultyTxt = "";
                        }                        
        
                        // The new mnemonic and icon are accepted only if the 64 by 64 bitmap for
                        // it loads. The type name text is updated either way.
                        BitmapSurface bmpSurface = new BitmapSurface();
                        int bmpDimension = WaypointDataProvider.GetBitmapDimension( mnmId, 64, 64, false );
                        bmpSurface.createBitmap( bmpDimension, bmpDimension );
                        if( WaypointDataProvider.GetMnemBitmap( mnmId, 64, 64, bmpSurface, true, false ) ) {
                            mMnemonicTypeId = mnmId;
                            ((ORVImageView)findViewById( R.id.common_object_icon_type )).setImageFromSkin( mnmId, false );
                        }
                        String name = data.getStringExtra( getString( R.string.ID_VIEW_WAYPOINT_TYPE_NAME ));                    
                        TextView txt = (TextView)findViewById( R.id.common_object__text_type );
                        if(txt != null){
                            txt.setText(name);
                        }
                                    
                        showControls();
                        checkSaveButton();

                        break;

                    // Results 3 and 15 carry the chosen mnemonic in the TYPE extra; -1 means
                    // nothing was chosen and leaves the screen unchanged.
                    case 3:
                    case 15:
                        int selectedType = data.getIntExtra( TYPE, -1 );
                        if(selectedType != -1){
                            mMnemonicTypeId = selectedType;
                            ((ORVImageView)findViewById( R.id.common_object_icon_type )).setImageFromSkin( selectedType, false );
                            final TextView typeTextView = ((TextView)findViewById( R.id.common_object__text_type ));
                            String defName = WaypointDataProvider.GetMnemNameById(selectedType, false);
                            String waypointTypeName = UIUtils.getWPTypeName(selectedType, defName, this);
                            typeTextView.setText(waypointTypeName);
                    
                            showControls();
                            checkSaveButton();
                        }
                        break;

                    default: // cancel
                        break;
                }
                break;
            
            // Photo selection breaks out of the switch and reaches the image handling below; every
            // request code not listed returns first.
            case OdUtils.REQUEST_IMAGES_LIST:
                break; 
            default:
                    return;
        }

        // Result 100 brings a list of image paths. Save and Add photos are disabled first, then
        // the paths replace the object's images and the task shows them, given the count from
        // before the paths were set. Any exception, such as a null task, is caught.
        if( resultCode == 100 ) {
            try {
                onWaypointImagesProcessingStateChanged( true );
                int oldImagesNumber = mEditObjectData.getMediasNumber();
                mEditObjectData.setImagesPaths( data.getStringArrayListExtra( "PAHT_LIST_RESULT" ) );
                mImagesHandlingTask.showImages( mEditObjectData, oldImagesNumber );
                
            } catch(Exception e ) { ; } 
        }
    }
    
    /**
     * Saves the edited object. For an existing object it writes through the providers, returns to
     * READ and prepares the result for onBackPressed. For a new object it checks the trip for a
     * waypoint with the same name, then returns the data with result 3 and finishes.
     */
    public void saveEditedData() {
        // Copies the name, comment, icon and grid values from the widgets into mEditObjectData
        // before either branch reads them.
        saveChanges();
        if( mForceSavingResult ) {
            // finish editing. Set current result to parent activity
            String wrongString = null;
            int tripID = -1;
            // For type 4 the trail, its info and its trip are looked up in that order. If any
            // lookup fails it logs and returns, leaving the mode unchanged and no result set. The
            // trip is updated only when the trail itself was saved.
            if( mObjectType == 4 ) {
                wrongString = getString(R.string.ID_WRONG_TRAIL_DATA);
                Track trail = new Track();
                if( TrackDataProvider.GetObjectById(mEditObjectData.getIndex(), trail)) {
                    mEditObjectData.getTrail( trail );
                    TrackInfo trkInfo = new TrackInfo();
                    if( mTrackDataProvider.GetObjInfoById(mEditObjectData.getIndex(), trkInfo)) {
                        tripID = trkInfo.GetTripId();
                        Trip trip = new Trip();
                        if( mTripDataProvider.GetObjectById(tripID, trip)) {
                            if( mTrackDataProvider.SaveObject(trail) ) {
                                // A trip with a single trail takes the trail's name, difficulty,
                                // rating and description; otherwise the trip's values are
                                // recomputed through WPTrailTripManager.
                                if(WPTrailTripManager.isTripTrail(trip)){ //If user choose only one trail in edit trip
                                    trip.SetName(mEditObjectData.getName());
                                    trip.SetDifficulty( mEditObjectData.getDifficulty() );
                                    trip.SetRating( mEditObjectData.getRating() );
                                    trip.SetDescription( mEditObjectData.getDescription() );                                
                                    mTripDataProvider.SaveObject(trip);
                                } else { //If user choose more trails in edit trip
                                    WPTrailTripManager.updateTripParameters(trip);
                                }
                            }
                            
                        } else {
                            Log.d(TAG, "The engine is still unitialized or we can't get trip with this id");                            
                            return;
                        }
                    } else {
                        Log.d(TAG, "The engine is still unitialized or we can't get trail info with this id");
                        return;
                    }
                } else {
                    Log.d(TAG, "The engine is still unitialized or we can't get trail with this id");
                    return;
                }
            }

            // Types 1 and 8 are saved as a Waypoint. A failed lookup logs and returns, like the
            // trail branch.
            if( mObjectType == 1 || mObjectType == 8 ) {
                Waypoint waypoint = new Waypoint();
                if( WaypointDataProvider.GetObjectById( mEditObjectData.getIndex(), waypoint )) {
                    mEditObjectData.get( waypoint );
                    mWptDataProvider.SaveObject( waypoint );
                    wrongString = getString(R.string.ID_WRONG_WAYPOINT_DATA);
                } else {
                    Log.d(TAG, "The engine is still unitialized or we can't get waypoint with this id");
                    return;
                }
            }
            // The flag is always true, so a save that reaches this point always returns to READ,
            // restores the Edit bar and marks the item as changed.
            boolean bSave = true;
            if( bSave ) {
                mMode = Mode.READ;
                setMode(mMode);
                switchBottomBarToEditMode();
                mIsItemWasChanged = true;
            } else {
                if( wrongString != null ) {
                    Log.d( TAG, wrongString );
                }
            }
            
            // Builds the pending result, kept until onBackPressed: code 12 with the object id,
            // plus the trip id when it is 0 or more.
            if( mIsItemWasChanged ) {
                mLocalResultData = new Intent();
                mLocalResultData.putExtra( EDIT_OBJECT_ID, mEditObjectData.getIndex() );
                if( tripID >= 0 ) {
                    mLocalResultData.putExtra( EDIT_OBJECT_TRIP_ID, tripID );
                }
                mLocalResultCode = 12;
            }
        } else {
            // The check for a waypoint with the same name runs only when the object belongs to a
            // trip, that is, when the trip id is above 0.
            int waypointTripID = mEditObjectData.getWaypointTripID();
            if( waypointTripID > 0 ) {
                // Do not save a waypoint whose name already exists in the same trip; warn the user instead.
                
                GeographicCoord pos = mEditObjectData.getPosition();                                

                // Example: latitude 1.5, longitude 2.0, name A and trip 7 give
                // search(waypoints),sort_by(nearest(1.5,2.0)),name("A")&parent_trip(7); the name
                // is put in as it is.
                String query = "search(waypoints),sort_by(nearest("+String.valueOf(pos.getLatitude())
                        +","+String.valueOf(pos.getLongitude())+")),name(\""+mEditObjectData.getName()+"\")"
                            +"&parent_trip("+String.valueOf(waypointTripID)+")";

                // A found id above 0 means a waypoint with this name exists. The activity stays
                // open with a dialog, and mDialog_ID is set so the dialog returns after
                // recreation.
                if( WaypointDataProvider.GetObjIdByData( query, mEditObjectData.getName(), mEditObjectData.getmIconMnemonic(), 
                        pos.getLatitude(), pos.getLongitude() ) > 0  ) {
                    mDialog_ID = ID_CLOSE_NOTIFICATION;
                    getBarManager().showOkDialog( R.string.ID_WAYPOINT_NAME_ALREADY_EXISTS, 0 );
                    return;
                }
            }
            
            // New objects go back to the caller in the EDIT_OBJECT extra with result code 3.
            final Intent intent = new Intent();
            intent.putExtra("EDIT_OBJECT", mEditObjectData);
            setResult( 3, intent );   
            mSyncServiceBinder.processNoSynchReset();
            finish();
        }
    }

    /**
     * For type 4 the route is cancelled first. The dialog bar is then shown again and the activity
     * finishes with result 5.
     */
    private void discardEditData() {
        if( mObjectType == 4 ) {
            cancelRoute();
        }
        getBarManager().setDialogBarVisibility( true );
        setResult( 5 );        
        finish();
    }
        
    /**
     * Called for editor actions from both text fields. It toggles the soft keyboard, makes both
     * bars visible and returns true, so the action is handled here.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        mVirginKeyboard = false;

        final InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
        imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, 0 );
        
        final View   view = getBarManager().getBottomBar();
        if ( view != null )  {
            view.setVisibility( View.VISIBLE );
        }
        
        final View   vv = getBarManager().getTopBar();
        if ( vv != null )  {
            vv.setVisibility( View.VISIBLE );
        }

        return true;
    }
    
    /**
     * Uses the current text of the name field. Callers that already have the new text, such as the
     * watcher, use the overload.
     */
    private void checkSaveButton() {
        checkSaveButton( !mNameEditText.getText().toString().isEmpty() );
    }    

    /**
     * Save is enabled only when all three hold: the name is not empty, types 1 and 8 have a
     * mnemonic, and the fragment reported complete input.
     */
    private void checkSaveButton( boolean bName ) {
        enableSaveAction( bName && isEditObjecTypetHasDefinedType() && mEnteredComplete );
    }

    
    /**
     * saveChanges runs first, so mTripDifficultyTxt already reflects the grid mode. Then an empty
     * name, or a required difficulty that is missing, shows a warning and returns false.
     */
    @SuppressWarnings("unused")
    private boolean checkUserInput() {
        boolean result = false;
        saveChanges();
        String name = mNameEditText.getText().toString();

        if(name.isEmpty()){
            showEditWarningDialog( R.string.ID_EDIT_WARNING_NAME_NEEDED );
        } else if( isEditObjecTypetHasDifficulty() && mTripDifficultyTxt.isEmpty() ) {
             showEditWarningDialog( R.string.ID_EDIT_WARNING_DIFFICULTY_NEEDED );
        } else {
            result = true;
        }
        
        return result;
       }

    /**
     * Acts on the bottom bar; once switchBottomBarToEditMode has pushed another bar, it may act on
     * that bar's action list.
     */
    private void enableSaveAction( boolean isEnabled ) {
          getBarManager().getBottomBar().enableAction( mSaveActionId, isEnabled );
    }


    /**
     * Name and comment are always copied. For types other than 4, the mnemonic is stored only when
     * its bitmap size is above 0 and the bitmap loads; otherwise the previous icon is kept.
     */
    private void saveChanges() {
        mEditObjectData.setName( mNameEditText.getText().toString() );
        mEditObjectData.setDescription( mCommentEditText.getText().toString() );
        
        if( mObjectType != 4 ) {
            BitmapSurface bmpSurface = new BitmapSurface();
            int bmpDimension = WaypointDataProvider.GetBitmapDimension( mMnemonicTypeId, 64, 64, false );
            if( bmpDimension > 0 ) { 
                bmpSurface.createBitmap( bmpDimension, bmpDimension );
                if( WaypointDataProvider.GetMnemBitmap( mMnemonicTypeId, 64, 64, bmpSurface, true, false ) ) {
                    mEditObjectData.setmIconMnemonic( mMnemonicTypeId );
                }
            }
        }
        saveGridChanges();
    }
    
    /**
     * Outside the TRAIL and WP_OBSTACLE modes, difficulty and rating are cleared before saving.
     * The rating is stored as text: mRating 4 gives "4" and -1 gives "".
     */
    private void saveGridChanges()
    {
        DifficultyGridFragment.DifGridModeDisplay mode = mDifficultyFragment.getGridViewType();
        if(DifficultyGridFragment.DifGridModeDisplay.TRAIL != mode && DifficultyGridFragment.DifGridModeDisplay.WP_OBSTACLE != mode)
        {
            mTripDifficultyTxt = "";
            mRating = -1;            
        }
        
        mEditObjectData.setDifficulty( mTripDifficultyTxt );
        mEditObjectData.setDifficultyGrid(mDifficultyFragment.getDifficultyValues());           
        mEditObjectData.setSeason(mDifficultyFragment.getSeason());
        mEditObjectData.setRating(mRating >= 0?String.valueOf(mRating):"");        
    }
    
    /**
     * A type 4 object that was never saved returns RESULT_CANCELED. Otherwise the pending code and
     * data are returned, which are 0 and null if nothing was saved.
     */
    @Override
    public void onBackPressed()  {
        if( mObjectType == 4 && !mIsItemWasChanged ) {
            setResult( RESULT_CANCELED );
        } else {
            setResult( mLocalResultCode, mLocalResultData );   
        }
        super.onBackPressed();
    }
    
    private void showEditWarningDialog( int message ) {
        final SimpleDialog dialog = SimpleDialog.newInstance( R.string.ID_EDIT, message );
        dialog.show(getFragmentManager(), null);
    }    

    /**
     * Type 4 always counts as having a difficulty; other types count only when their mnemonic
     * resolves to an obstacle type.
     */
    private boolean isEditObjecTypetHasDifficulty() {
        return mObjectType == 4 ||                     
               ( mMnemonicTypeId >= 0 
                 && isWaypointEqualToAttributeType( WaypointDataProvider.GetMnemNameById( mMnemonicTypeId, false ), DifficultyGridFragment.DifGridModeDisplay.WP_OBSTACLE, mWpTypes) 
               );
    }
    
    /**
     * Only types 1 and 8 need a chosen mnemonic; every other type passes.
     */
    private boolean isEditObjecTypetHasDefinedType() {
        return ( mObjectType != 1 && mObjectType != 8 )
                || mMnemonicTypeId >= 0;
    }
    
    /**
     * Fills the name, comment, type icon and difficulty. With updateGridValues true it loads the
     * stored rating, season and grid into the fragment; with false it keeps the fragment's values
     * and only updates the difficulty text. Any exception stops the fill part way and is ignored.
     */
    private void initView( boolean updateGridValues ) {     
        try {
            String mnemonicName = ( mMnemonicTypeId >= 0 ? UIUtils.getWPTypeName(mMnemonicTypeId, getString(R.string.ID_DEFAULT_WAYPOINT_NAME), this) 
                                                         : null);
            String s = mEditObjectData.getName();
            
            // An empty name gets a default. With no mnemonic it is the generic default name; for
            // mnemonic 311 it is the type name itself; otherwise GetDefName derives it from the
            // type name.
            if( s == null || s.isEmpty() ) {
                if (mnemonicName == null) {
                    s = getString(R.string.ID_DEFAULT_WAYPOINT_NAME);
                } else if (mMnemonicTypeId == ID_AUDIO_ADDRESS_MNEMONIC) {
                    s = mnemonicName;
                } else {
                    s = WaypointDataProvider.GetDefName(mnemonicName);
                }
            }
    
            mNameEditText.setText( s );
    
            updateDescriptionVisibility(mMode);
    
            if (updateGridValues) {
                setRatingToGrid(true);
            }
    
            // The icon and type text are set only when the mnemonic is found among the provider's
            // mnemonics; the loop stops at the first match.
            if (mMnemonicTypeId >= 0) {
                int count = mWptDataProvider.GetMnemCount();
                for (int i = 0; i < count; i++) {
                    if (mWptDataProvider.GetMnemIdByIdx(i) == mMnemonicTypeId) {
                        ORVImageView image = (ORVImageView) findViewById(R.id.common_object_icon_type);
                        image.setImageFromSkin(mMnemonicTypeId, false);
                        final TextView txt = (TextView) findViewById(R.id.common_object__text_type);
                        if (txt != null) {
                            txt.setText( UIUtils.getWPTypeName(mMnemonicTypeId, mWptDataProvider.GetMnemNameByIdx(i), this));
                        }
                        break;
                    }
                }
            }
    
            if (updateGridValues) {
                String difficulty = mEditObjectData.getDifficulty();
                if (difficulty != null) {
                    mTripDifficultyTxt = difficulty;
                }
                mDifficultyFragment.setSeason(mEditObjectData.getSeason());
                mDifficultyFragment.setDifficultyValues(mEditObjectData.getDifficultyGrid());
                updateDifficulty();
            } else {
                updateDifficultyTXTWithValue(mDifficultyFragment.getDifficulty());
            }
        } catch (Exception e) { ; }        
    }
    
    /**
     * A missing rating or "-1" gives null. Any other value is returned, and it is loaded into the
     * fragment only when isSetToGrid is true.
     */
    private String setRatingToGrid( boolean isSetToGrid ) {        
            
            String s = mEditObjectData.getRating();
            if ( s != null && !s.equals( "-1" ) ) {
                if ( isSetToGrid ) {
                    mDifficultyFragment.loadRatingData(s);
                }
            } else
                s = null;
            
            return s;
    }

    /**
     * Handles clicks from ORVActivityOnClickListner and from the dialog buttons; for dialogs,
     * idDialogBar is the string id of the dialog's text.
     */
    @Override
    public void onClick(int idButton, int idDialogBar) {
        switch( idButton ) {
            case ID_WPT_TYPE:
                Intent intent = new Intent(EditObjectActivity.this, WaypointSelectTypeActivity.class);
                intent.putExtra(TYPE, mMnemonicTypeId);
                FlowHandler.startActivityForResultOnClick(this, intent, 2000);
                break;
    
            case ID_ADD_PHOTOS:
                // The photo picker gets the current back-button text; if no intent is returned,
                // nothing starts.
                Intent myIntent = SelectPhotoActivity.getNandIntent(EditObjectActivity.this, getBarManager().getTopBar().getBackButton().getText(), false);
                if (myIntent != null) {
                    FlowHandler.startActivityForResultOnClick(EditObjectActivity.this, myIntent, OdUtils.REQUEST_IMAGES_LIST);
                }
                break;
            // OK on either discard question discards and finishes; for waypoints the UI lock from
            // cancelDialog is released first. OK on the duplicate name notice only clears the
            // dialog id.
            case BaseUserInteractionManager.ID_OK_BUTTON_ID: // dialog confirmed
                switch( idDialogBar ) {
                case R.string.ID_EDIT_DISCARD_TRAIL_QUESTION:
                    mDialog_ID = -1;
                    discardEditData();
                    break;
                    
                case R.string.ID_EDIT_DISCARD_WAYPOINT_QUESTION:
                    mDialog_ID = -1;
                    setAllUIElementsLock( false );
                    discardEditData();
                    break;
                    
                case R.string.ID_WAYPOINT_NAME_ALREADY_EXISTS:
                    mDialog_ID = -1;
                    break;
                }
                break;

            // Cancel on a discard question releases the UI lock and clears the dialog id, keeping
            // the edits.
            case BaseUserInteractionManager.ID_CANCEL_BUTTON_ID: // dialog cancelled
                switch( idDialogBar ) {
                case R.string.ID_EDIT_DISCARD_TRAIL_QUESTION:
                    setAllUIElementsLock( false );                    
                    mDialog_ID = -1;
                    break;
                    
                case R.string.ID_EDIT_DISCARD_WAYPOINT_QUESTION:
                    mDialog_ID = -1;
                    setAllUIElementsLock( false );
                    break;
                }
                break;                

            case ID_NAME_LABEL:
                mNameEditText.requestFocus();
                final InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
                imm.showSoftInput(mNameEditText, InputMethodManager.SHOW_IMPLICIT);
                break;
    
    
            // Sets the name field to the empty-value string resource, which also rechecks Save
            // through the text watcher.
            case ID_CROSS_CLEAR:
                mNameEditText.setText(getString(R.string.ID_EMTY_VALUE));
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Shows the difficulty as the image level of an icon, the index that OdUtils gives for
     * mTripDifficultyTxt. It uses the in-page row when that is visible and the bottom bar's icon
     * otherwise.
     */
    private void updateDifficulty() {
        final LinearLayout lDifficulty = (LinearLayout)findViewById( R.id.common_object_difficulty_layout );
        ImageView view;

        if ( lDifficulty.getVisibility() == View.VISIBLE ) {
            view = (ImageView)lDifficulty.findViewById( R.id.common_object_icon_difficulty );
        } else {
            view = (ImageView)getBarManager().getBottomBar().findViewById( R.id.common_object_icon_difficulty );
        }

        if( view != null ) { 
            view.setImageLevel( Integer.valueOf( OdUtils.getDifficultyIndexFromId( this, mTripDifficultyTxt ) ));
        }
    }

    /**
     * The difficulty value updates the text and icon, completion enables Save, rating is stored
     * for saveGridChanges, and season notifications are ignored.
     */
    private void setNotifications() {
        mDifficultyFragment.setNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int message) {
                updateDifficultyTXTWithValue(message);
            }
        });
        mDifficultyFragment.setCompleteNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int message) {
                // Any value above 0 counts as complete; 0 or less disables Save at the next check.
                mEnteredComplete = message > 0;
                checkSaveButton();
            }
        });
        mDifficultyFragment.setRatingNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int message) {
                mRating = message;
            }
        });
        mDifficultyFragment.setSeasonNotification(new DifficultyGridInterfaces() {
            @Override
            public void notify(int message) {
            }
        });
    }

    /**
     * Example: 3 gives "3", while 0 or a negative value gives an empty string; the icon is
     * refreshed either way.
     */
    private void updateDifficultyTXTWithValue(int message) {
        if (message > 0) {
            mTripDifficultyTxt = String.valueOf(message);
        } else {
            mTripDifficultyTxt = ""; 
        }
        updateDifficulty();
    }

    /**
     * Enables or locks the name, comment, type row and grid for the mode; READ also clears
     * backgrounds and uses the empty-value hint. Types 1 and 4 switch the title between attributes
     * and the save label.
     */
    private void setMode(Mode aMode) {
        final LinearLayout ll  = (LinearLayout) findViewById( R.id.common_object_name_layout );
        final LinearLayout llType  = (LinearLayout) findViewById( R.id.common_object_type_layout );
        final EditText etC = (EditText) findViewById( R.id.common_object_comment_edit_text ) ;
        final EditText etN = (EditText) findViewById( R.id.nameEditText ) ;
        TextView tv = (TextView) findViewById( R.id.common_object_name_text_view );
        
        // Each flag records whether its view exists in the layout, so missing views are skipped.
        boolean bLL = ( ll == null ? false : true );
        boolean bLL_TYPE = ( llType == null ? false : true );
        boolean bETC = ( etC == null ? false : true );
        boolean bTV = ( tv == null ? false : true );
        boolean bETN = ( etN == null ? false : true );
        
        switch ( aMode ) {
            case READ:
                if( bLL ) 
                    ll.setBackgroundColor( 0 );
                
                if( bETC ) 
                etC.setBackgroundColor( 0 );
                etC.setHint( getResources().getString(R.string.ID_EMTY_VALUE) );
                etC.setEnabled( false );
                etC.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
    
                if( bTV )
                    tv.setEnabled( false );
                
                if( bETN )
                    etN.setEnabled( false );
                
                if( bLL_TYPE )
                    llType.setEnabled(false);
                                
                // The fragment is locked in READ and unlocked in NEW and WRITE.
                mDifficultyFragment.setEnableInternal(false);
                if( mObjectType == 1 || mObjectType == 4 ) {                    
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_ATTRIBUTES));                 
                }
                break;
    
            case NEW:
            case WRITE:
                if( bLL ) 
                    ll.setBackgroundColor( getResources().getColor( R.color.theme_white ) );
                
                if( bETC ) 
                    etC.setBackgroundColor( getResources().getColor( R.color.theme_white  ) );
                etC.setHint( getResources().getString( R.string.ID_EDIT_COMMENT_HINT ) );

                etC.setEnabled( true );
                etC.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
                
                if( bTV )
                    tv.setEnabled( true );
                
                if( bETN ) {
                    etN.setEnabled( true );
                    // In NEW mode the cursor goes to the end of the prefilled name.
                    if ( aMode == Mode.NEW ){
                        etN.setSelection(etN.getText().length());
                        
                    }
                }
                                        
                if( bLL_TYPE ){
                    // The two audio mnemonic ids keep the type row locked even while editing.
                    if(mMnemonicTypeId == ID_AUDIO_WAYPOINT_MNEMONIC|| mMnemonicTypeId == ID_AUDIO_ADDRESS_MNEMONIC){
                        llType.setEnabled(false);
                    }else{
                        llType.setEnabled(true);
                    }                
                }
                
                mDifficultyFragment.setEnableInternal(true);
               if( mObjectType == 1  || mObjectType == 4 ) {
                    getBarManager().getTopBar().setTitle(getString(R.string.ID_COMMON_SAVE_BUTTON));
                }
    
                break;
    
            default:
                break;
        }
        
        updateDescriptionVisibility( aMode );
    }

    

    /**
     * Pushes the bar holding the Edit button. Edit cancels the sync binder, pops this bar and
     * switches to WRITE, then refreshes the controls and Save. The button is hidden unless the
     * type is editable, and the bar's difficulty row is shown only for type 4.
     */
    private void switchBottomBarToEditMode() {
        getBarManager().addBottomBar( R.layout.orv_edit_bottom_bar );
        View btn = getBarManager().getBottomBar().findViewById(R.id.common_object_edit_button);
        if(btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSyncServiceBinder != null) {
                        mSyncServiceBinder.cancel();
                    }
                    getBarManager().popBottomBar();
                    mMode = Mode.WRITE;
                    setMode(mMode);
                    showControls();
                    updateDifficulty();
                    checkSaveButton();
                }
            });
            if (!mTypeEditable) {            	
                btn.setVisibility(View.GONE);
            } else {
            	btn.setVisibility(View.VISIBLE);
            }
        }

        final LinearLayout lDifficulty = (LinearLayout)getBarManager().getBottomBar().findViewById( R.id.common_object_difficulty_layout );
        
        if( lDifficulty != null ) {
            if (isEditObjecTypetHasDifficulty() && ( mObjectType == 4 ) ) {
                lDifficulty.setVisibility(View.VISIBLE);
            } else {
                lDifficulty.setVisibility(View.GONE);
            }
        }

       updateDifficulty();
    }
    
    /**
     * Only the bottom bar's visibility changes, and never in WISH_LIST_STATE.
     */
    protected void setBarsVisibility( boolean isVisible ) {
        int visibility = (isVisible ? View.VISIBLE : View.GONE);
    
        getBarManager().getTopBar();
        final View   v = getBarManager().getBottomBar();
        if ( v != null && mSwitchState != JournalActivity.SwitchState.WISH_LIST_STATE ) {
            v.setVisibility( visibility );
        }
    }

    /** 
    * Notification from {@linkplain WaypointImagesHandlingAsyncTask}.<br/> 
    */ 
    @Override
    public void onWaypointImagesProcessingStateChanged( boolean isProcessingInProgress ) {
            // While images are processed, Save and Add photos are disabled; afterwards Add photos
            // is enabled again and Save is rechecked against its usual rules.
            try {
                final ControlBar controlBar = getBarManager().getBottomBar();
                
                if ( isProcessingInProgress ) {
                    controlBar.enableAction( mSaveActionId, false );
                } else { 
                    checkSaveButton();
                }
                controlBar.enableAction( mActionAddPhotosId, !isProcessingInProgress );

            } catch( Exception e ) { ; }
    }
  
    /** 
    * Notification from {@linkplain WaypointImagesHandlingAsyncTask}.<br/> 
    */ 
    @Override
    public void deleteImageSpecificCode( int index ) {
        // Removes the media from the edited object only; it is saved with the rest on Save.
        mEditObjectData.deleteMedia( index );
    }

    /** 
    * Notification from {@linkplain WaypointImagesHandlingAsyncTask}.<br/> 
    */ 
    @Override
    public void onImageTap( int mediaIndex ) {
        // Opens the photo viewer with the media path and the current title, which stays empty if
        // the top bar has none.
        final Intent intent = new Intent( this, PhotoViewerActivity.class );
        if( intent != null ) {
            intent.putExtra("waypoint_image_path", mEditObjectData.getMediaPath( mediaIndex ) );
            String title = "";
            try { 
                title = getBarManager().getTopBar().getTitle();
            } catch (NullPointerException e) {
                Log.v(TAG, "onImageTap", e);
            }
            intent.putExtra( "photoviewer_back_title", title );
            FlowHandler.startActivityOnClick( EditObjectActivity.this, intent );
        }
    }
    
    /**
     * Returns false as soon as any grid byte is above 0. Otherwise it returns false when the
     * season is above 0 or the parsed rating is above 0, and true when none of these hold.
     * Example: grid {0,0,2} returns false at the third byte.
     */
    public boolean HasDifficultyGridEmptyValues() {    
        boolean res = true;
        if (mEditObjectData.getDifficultyGrid() != null) {
            byte[] arr = mEditObjectData.getDifficultyGrid();
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] > 0) {
                    return false;
                }
            }
        }

        if (mEditObjectData.getSeason() > 0) {
            res = false;
        } else {
            String s = setRatingToGrid(false);
            if (s != null && (byte) UIUtils.getRaitingFromString(s) > 0) {
                res = false;
            }
        }

        return res;
    }

    /**
     * Stops image processing and sets the close status of WaypointDetailsFragment to
     * RELEASE_ON_TIMER.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if( mImagesHandlingTask != null ) {
                mImagesHandlingTask.cancelImageProcessing();
            }
        } catch( Exception e ) { ; }
          
        WaypointDetailsFragment.m_nCanCloseStatus = WaypointDetailsFragment.can_close_status.RELEASE_ON_TIMER;
    }

    /**
     * Pauses the image task while the activity is not visible; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            mImagesHandlingTask.setPaused( true );
        } catch( Exception e ) { ; }
    }
    
    @Override
    public void onResume() { 
        super.onResume();
        if( mSwitchState==JournalActivity.SwitchState.WISH_LIST_STATE ) {
        }
        try {
            mImagesHandlingTask.setPaused( false );
        } catch( Exception e ) { ; }
    }
    
    /**
     * Reads the waypoint type hierarchy from the XML resource into mWpTypes.
     */
    private void initWPTypes() {
        mWpTypes = new WaypointTypeHierarchyParser(this, R.xml.waypoint_types).readTypes();
    }

    /**
     * True when some entry, at any depth, has this mnemonic and a type string equal to the enum
     * constant's name, such as WP_OBSTACLE; entries with subtypes are searched recursively.
     */
    private boolean isWaypointEqualToAttributeType(String mnemonic, DifficultyGridFragment.DifGridModeDisplay type, ArrayList<WaypointTypeAdapter.WaypointType> wpTypes ){
        if (mnemonic == null || mnemonic.isEmpty()) {    return false; }

        for (WaypointTypeAdapter.WaypointType wpType : wpTypes) {
            if ((wpType.mMnemonic.equals(mnemonic) && type.toString().equals(wpType.mType))  || 
                (wpType.containsSubTypes() && isWaypointEqualToAttributeType(mnemonic, type, wpType.mSubTypes)) )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Locks the UI and stores ID_DISCARD, so the question is shown again after recreation; onClick
     * releases the lock on either answer.
     */
    private void cancelDialog() {
        int dialogTitleId = R.string.ID_EDIT_DISCARD_TRAIL_QUESTION;
        if( mObjectType == 1 || mObjectType == 8 ) {
            dialogTitleId = R.string.ID_EDIT_DISCARD_WAYPOINT_QUESTION;
        }                    
        mDialog_ID = ID_DISCARD;
        setAllUIElementsLock( true );
        getBarManager().showOkCancelDialog( dialogTitleId, 0 );
    }
    
    /**
     * A description that is not empty is trimmed into the comment field with the cursor at its
     * end. The comment container is hidden only in READ with an empty description. Type 4 also
     * renders its trail attributes as HTML.
     */
    private void updateDescriptionVisibility (Mode aMode){
         
        String strDescription = mEditObjectData.getDescription();       
        boolean bDescEmpty = ((strDescription == null) || (strDescription.isEmpty()));                    

        if(!bDescEmpty){
            strDescription = strDescription.trim(); 
            mCommentEditText.setText(strDescription); 
            mCommentEditText.setSelection( strDescription.length() );
        }
        
        // Set visibility of "description" and "trail attributes" fields:
        View v = findViewById( R.id.common_object_comment_container );        
        View v2 = findViewById(R.id.common_object_attributes_set_container);
        
        if( bDescEmpty && Mode.READ == aMode) {
            v.setVisibility( View.GONE ); 
        } else {
            v.setVisibility( View.VISIBLE );
        }

        v2.setVisibility( View.VISIBLE );
        if ( mObjectType == 4 ) {
            mTrailAttributesSet.setText( Html.fromHtml( getTrailAttributesForAttributesScreen() ));
        }
    }

    /**
     * Parses lines of the form key: value, trims both parts, and skips lines with no value or a
     * key missing from the map. Keys containing AlterName are joined with commas. MinElevation and
     * other Elevation keys become heights, and other keys become long name: value lines. Alternate
     * names go first, then the elevation range, then the remaining lines; with nothing found it
     * returns an empty string.
     */
    public String getTrailAttributesForAttributesScreen () {
        String strResult = "", strName = "", strMinElevation = "", strMaxElevation = "";
        
        if ( m_mapKeyAttributes.size() == 0 ) {
            String[] arrTrackAttributesShortNames = getResources().getStringArray(R.array.track_attributes_short_names);
            String[] arrTrackAttributesLongNames = getResources().getStringArray(R.array.track_attributes_long_names);
            
            for ( int i=0; i<arrTrackAttributesShortNames.length; i++ ) {
                m_mapKeyAttributes.put( arrTrackAttributesShortNames[i], arrTrackAttributesLongNames[i] );
            }
        }
        
        String strAlterNames;
        boolean bFoundAltNames = false;
        strAlterNames = getString(R.string.ID_ALTERNATE_NAME_1) + ": ";
        
        if ( mEditObjectData != null && mEditObjectData.getTrailAttributes() != null && !mEditObjectData.getTrailAttributes().isEmpty() ) {
            String strAttributes = mEditObjectData.getTrailAttributes();
            String[] arrSeparated = strAttributes.split("\n");
            String[] arrTrackAttributesHaveLongerVersions = getResources().getStringArray(R.array.track_attributes_keys_for_values_that_have_long_versions);
            String strValue, strKey, strTmp;
            String[] arrKeyValue, arrCodedValues;
            int i, j;
            
            for ( i=0; i<arrSeparated.length; i++ ) {
                // Splitting on every colon means only the text between the first and second colon
                // is used as the value.
                arrKeyValue = arrSeparated[i].split( ":" );
                for ( j=0; j<arrKeyValue.length; j++ ) {
                    arrKeyValue[j] = arrKeyValue[j].trim();
                }
                if ( arrKeyValue.length > 1 && !arrKeyValue[1].isEmpty() ) {
                    strKey = m_mapKeyAttributes.get(arrKeyValue[0]);                
                    if ( strKey != null && !strKey.isEmpty()  ) {
                        if ( arrKeyValue[0].contains("AlterName") ) {
                            if ( bFoundAltNames ) {
                                strAlterNames += ", ";
                            } 
                            strAlterNames += arrKeyValue[1];
                            bFoundAltNames = true;
                        } else if ( arrKeyValue[0].contains("Elevation") ) {
                            if ( !arrKeyValue[1].isEmpty() ) {
                                // A value that is not numeric makes Float.parseFloat throw
                                // NumberFormatException.
                                Float f = Float.parseFloat( arrKeyValue[1] );
                                if ( arrKeyValue[0].contains("MinElevation") ) {         
                                    strMinElevation = UIUtils.getHeightString( f );
                                } else {
                                    strMaxElevation = UIUtils.getHeightString( f );                                    
                                }
                            }
                        } else {
                            strValue = "";
                            // For keys in the long-version list, each comma-separated code is
                            // replaced by its long name when the map has one; other codes are kept
                            // as they are.
                            if ( Arrays.asList( arrTrackAttributesHaveLongerVersions ).contains( arrKeyValue[0] ) ) {
                                arrCodedValues = arrKeyValue[1].split( "," );
                                for ( j=0; j<arrCodedValues.length; j++ ) {
                                    if ( j>0 ) {
                                        strValue += ", ";
                                    }
                                    strTmp = m_mapKeyAttributes.get( arrCodedValues[j] ); 
                                    if ( strTmp == null ) {
                                        strValue += arrCodedValues[j];
                                    } else {
                                        strValue += m_mapKeyAttributes.get( arrCodedValues[j] );                                        
                                    }
                                }
                            } else {
                                strValue = arrKeyValue[1];                            
                            }
                            strResult += strKey + ": " + strValue + "\n<p>";                            
                        }
                    }                
                }
            }
        }
        
        if ( bFoundAltNames || !strMinElevation.isEmpty() || !strMaxElevation.isEmpty() || !strResult.isEmpty() ) {
            
            // Example: a min of 100 and a max of 300 give the elevation label, then "100 - 300";
            // with only a max the text starts with " - ".
            strResult = strName + 
                         (bFoundAltNames ? ( strAlterNames + "<p>\n") : "") +
                         (strMinElevation.isEmpty() && strMaxElevation.isEmpty() ? "" : 
                               (getString(R.string.ID_MAX_ELEVATION) + ": " +
                                (strMinElevation.isEmpty() ? "" : strMinElevation) +
                                (strMaxElevation.isEmpty() ? "" : (" - " + strMaxElevation)) + "<p>\n") ) +
                         strResult;
        } else {
            strResult = "";
        }
        return strResult;
    }
    
    /**
     * Posted with a delay by the focus listeners; it asks the input method to show the keyboard
     * for the view, where flag 1 is the value of InputMethodManager.SHOW_IMPLICIT.
     */
    class KeyboardShowHandler implements Runnable {
        View v = null;

        KeyboardShowHandler( View aView ) {
            v = aView;
        }

        @Override
        public void run() {
            final InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
            imm.showSoftInput( v, 1);
        }
    
    }

}
