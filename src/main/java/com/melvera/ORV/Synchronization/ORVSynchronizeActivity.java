/*
 * Runs a synchronisation or a wishlist save through the bound sync service, or attaches to a sync
 * that is already running, and shows its progress, result and earned achievements in the dialog
 * bar. The three static launchers set intent extras. onCreate derives the mode from those extras,
 * restores the last dialog state and starts a SyncReceiver unless the last status was DONE.
 * onSyncServiceBind starts the chosen work once, guarded by mProcessStarted. Status broadcasts go
 * through configDialog, which updates mDialogType and mDialogTextString for onSaveInstanceState,
 * and onClick turns dialog-bar buttons into a result, a cancel or an app restart.
 */
package com.melvera.ORV.Synchronization;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.IconsGroupListFragment.AchivementItemData;
import com.melvera.ORV.Synchronization.AchivementsReceiver.ProcessAchivement;
import com.melvera.ORV.Synchronization.SyncService.StatysType;
import com.melvera.ORV.Util.ClosableHolder;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.List;

public class ORVSynchronizeActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick {

    /**
     * Dialog-bar ids passed to the show*Dialog calls; onClick uses them to tell which dialog a
     * button belongs to.
     */
    private static final int SUCCESS_DIALOG_ID = 734832146;
    private static final int SUCCESS_DIALOG_SYNC_ID = 181387323;
    private static final int RESTART_REQUIRED_DIALOG_SYNC_ID = 21435731;
    /**
     * Auto-close timeout for the wishlist result dialog; the sync-mode dialogs pass 0 instead.
     */
    public static final int SAVE_TO_WISHLIST_DIALOG_TIMEOUT_SEC = 8;
    private static final int ERROR_DIALOG_ID = 748021346;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static String ACHIVEMENTS = "ACHIVEMENTS";
	private static String DIALOG_TYPE = "DIALOG_TYPE";
	private static String DIALOG_TEXT = "DIALOG_TEXT";

	private static String PROCESS_STARTED = "PROCESS_STARTED";
	private static String PROCESS_CANCELED = "PROCESS_CANCELED";

    private static final int ID_SYNC_CANCEL_BUTTON_ID = 3151254;

	private static final String KEY_SYNC_ATTACH_MODE = "com.melvera.ORV.ORVSynchronizeActivity.KEY_SYNC_ATTACH_MODE";
    private static final String KEY_INPROGRESS_TEXT = "com.melvera.ORV.ORVSynchronizeActivity.KEY_INPROGRESS_TEXT";
    private static final String KEY_SUCCESS_TEXT = "com.melvera.ORV.ORVSynchronizeActivity.KEY_SUCCESS_TEXT";
    private static final String KEY_GO_TO_DASHBOARD = "com.melvera.ORV.ORVSynchronizeActivity.mGoToDashboardAfterComplete";
	public static final int REQUESTCODE_SYNC_ACTIVITY = 246183;
	public static final int REQUESTCODE_SYNC_ACTIVITY_ATTACH = 2461351;
    public static final int REQUESTCODE_SYNC_ACTIVITY_SAVE_TO_WISHLIST = 245683;

	/**
	 * isSync is true for both SYNC and SYNC_ATTACH, so any code that treats attach differently
	 * must test isAttach first, as onSyncServiceBind does.
	 */
	private enum EMode 
	{

		SYNC, SAVE_TO_WISHLIST, SYNC_ATTACH;

        public boolean isSync()
        {
            return this == SYNC_ATTACH || this == SYNC;
        }

		public boolean isAttach()
		{
			return this == SYNC_ATTACH;
		}

        public boolean isSaveToWishlist()
        {
            return this == SAVE_TO_WISHLIST;
        }

	};
	
	/**
	 * Used as the intent extra holding the drop key and as the key under which mTrip is registered
	 * with addSpecObjectSaver.
	 */
	private static final String KEY_TRIP_SEARCH_RESULT_DROP = "com.melvera.ORV.ORVSynchronizeActivity.mTrip";
	
	private EMode mSyncMode;

	/**
	 * With gotoDashboard true, syncOK goes to the first activity instead of only finishing.
	 */
	public static void open(Activity activityCaller, boolean  gotoDashboard)
	{

		Intent intentSync = new Intent(activityCaller, ORVSynchronizeActivity.class);
        intentSync.putExtra(KEY_GO_TO_DASHBOARD, gotoDashboard);
		activityCaller.startActivityForResult(intentSync, REQUESTCODE_SYNC_ACTIVITY);
	}


    public static void openAndAttach(Activity activityCaller)
	{
		Intent intentSync = new Intent(activityCaller, ORVSynchronizeActivity.class);
		intentSync.putExtra(KEY_SYNC_ATTACH_MODE, true);

        activityCaller.startActivityForResult(intentSync, REQUESTCODE_SYNC_ACTIVITY_ATTACH);
	}

    /**
     * A non-null in-progress text turns on mbCustomTextMode; the success text is shown only for
     * DONE when the sync was not cancelled.
     */
    public static void open(Activity activityCaller, String iniProgressText, String successtext)
    {
        Intent intentSync = new Intent(activityCaller, ORVSynchronizeActivity.class);
        intentSync.putExtra(KEY_INPROGRESS_TEXT, iniProgressText);
        intentSync.putExtra(KEY_SUCCESS_TEXT, successtext);
        activityCaller.startActivityForResult(intentSync, REQUESTCODE_SYNC_ACTIVITY);
    }
	
	/**
	 * Only a long key travels in the intent: the search result is stored in the application's
	 * reference-countable drop. A null caller or one that is not a BaseORVActivity starts nothing.
	 */
	public static void saveToWishlist(Activity activityCaller, SearchResult searchResult)
	{
		if (activityCaller != null && activityCaller instanceof BaseORVActivity)
		{
			MainApplication app = (MainApplication) activityCaller.getApplication();
			long droupKey = app.getReferenceCountableDrop().store(searchResult);

			Intent intentSync = new Intent(activityCaller, ORVSynchronizeActivity.class);
			intentSync.putExtra(KEY_TRIP_SEARCH_RESULT_DROP, droupKey);
			activityCaller.startActivityForResult(intentSync, REQUESTCODE_SYNC_ACTIVITY_SAVE_TO_WISHLIST);
		}
	}

	private boolean goToDashboard = false;
	
	/**
	 * Closed in onDestroy; its validity decides whether the activity runs in SAVE_TO_WISHLIST
	 * mode.
	 */
	public ClosableHolder<SearchResult> mTrip = new ClosableHolder<SearchResult>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Registered before mTrip.isValid() is tested below, because that test chooses the mode.
		addSpecObjectSaver(this.mTrip, "mTrip", KEY_TRIP_SEARCH_RESULT_DROP);
		
		super.onCreate(savedInstanceState);
		this.setLeftView(R.layout.orv_synchronize_activity);

		// On a fresh start these fields keep their defaults, so mDialogType stays -1.
		if(savedInstanceState != null){
			mAchivements=savedInstanceState.getParcelableArrayList(ACHIVEMENTS);
			mDialogType = savedInstanceState.getShort(DIALOG_TYPE);
			mDialogTextString = savedInstanceState.getString(DIALOG_TEXT);
			mProcessStarted = savedInstanceState.getBoolean(PROCESS_STARTED);
			mProcessCancelled = savedInstanceState.getBoolean(PROCESS_CANCELED);
		}
		
		mAchivementsContainer = (ViewGroup) findViewById(R.id.orv_sychronize_achivement_container);
		
		// Mode priority: a valid trip means wishlist save, then the attach flag, then a plain
		// sync.
		if (this.mTrip.isValid())
		{
			mSyncMode = EMode.SAVE_TO_WISHLIST;
		}
		else
		{
			if (getIntent().getBooleanExtra(KEY_SYNC_ATTACH_MODE , false))
			{
				mSyncMode = EMode.SYNC_ATTACH;
			}
			else
			{
				mSyncMode = EMode.SYNC;
			}
		}

        goToDashboard = this.getIntent().getBooleanExtra(KEY_GO_TO_DASHBOARD, false);
		
		mbCustomTextMode = getIntent().getStringExtra(KEY_INPROGRESS_TEXT) != null;
		
		// -1 means no status has arrived yet, so the default progress dialog is shown. Otherwise
		// the last dialog is replayed with textID -1. For example, a saved INFO dialog reuses
		// mDialogTextString, and a saved DONE dialog falls back to that text, or hides the bar if
		// it is null.
		if( mDialogType == -1 ){
			this.getBarManager().showCancelDialog(R.string.ID_SYNC_PROCESS_TEXT, 0);
		} else {
			configDialog(SyncService.StatysType.values()[mDialogType], -1, mDialogTextString );
		}
		
		if(mAchivements != null){
			processAchivements(mAchivements);
		}
		
		// After DONE no further statuses are expected, so no receiver is started and mReceiver
		// stays null.
		if( mDialogType != StatysType.DONE.ordinal() ) {
			mReceiver = new SyncReceiver(this, mProccessor);
			mReceiver.start(this);
		}
	}

	
	@Override
	protected void onDestroy() {
		mTrip.close();
		super.onDestroy();
	}

    @Override
    protected void onSyncServiceBind(ComponentName name,
                                     SyncService.LocalBinder service) {

        // mProcessStarted survives recreation, so a rebind after rotation does not start or cancel
        // the work again.
        if (!mProcessStarted) {

             if( mSyncMode.isAttach()){
                // With nothing running there is nothing to attach to, so the caller gets RESULT_OK
                // at once; otherwise the user is asked whether to cancel.
                if (!service.isSynRunung()) {
                    // When no sync process is already running
                    this.setResult(Activity.RESULT_OK);
                    this.finish();
                } else {
                    getBarManager().showYesNoDialog(R.string.ID_SETTINGS_CANCEL_SYNC_WITH_TRX_WEB,
                            0);
                }
            } else if( mSyncMode.isSync() ){
				service.cancelAndDoSync();
			}else{
				service.cancelAndProcessWishListSync(mTrip.get());
			}
			mProcessStarted = true;
		}
	}

	@Override
	public void onBackPressed() {
		
		// --------------------------------------------------
		// back is ignored; the activity is finished from the dialog bar buttons
		// --------------------------------------------------
	}
	
	/**
	 * Handles the dialog status types itself and passes every other broadcast to
	 * AchivementsReceiver, which reports achievements through mProccessor.
	 */
	private class SyncReceiver extends AchivementsReceiver {
		
		private static final int SYNC_RECEIVER_OK_ID=2521441;
		
		public SyncReceiver(BaseORVActivity activity, ProcessAchivement process) {
			super(activity, process);
		}

		@Override
		protected void doOnReceive(Context context, Intent intent) {
			 StatysType dialogType = (StatysType) intent.getSerializableExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TYPE");
				
			if( dialogType == StatysType.INFO
					|| dialogType == StatysType.ERROR 
					|| dialogType == StatysType.ERROR_RESTART_REQUIRED 
					|| dialogType == StatysType.DONE ){
				int textID = intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS",0);
				String text = intent.getStringExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TEXT");
				configDialog( dialogType, textID, text );

				// DONE is the last status, so the receiver is unregistered through
				// mProccessor.disconnect.
				if (dialogType == StatysType.DONE) {
					mProccessor.disconnect();
				}
				// Stored as an ordinal so onCreate can rebuild the dialog with
				// StatysType.values()[mDialogType].
				mDialogType = (short)dialogType.ordinal();
				Log.d("SyncService", "dialogType:" + dialogType + " TextID:" + intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS",0));
			} else {
				super.doOnReceive(context, intent);
			}
		}
	}
	
	private SyncReceiver mReceiver=null;
	private ViewGroup mAchivementsContainer = null;
	private List<AchivementItemData> mAchivements=null;
	private short mDialogType = -1;
	private String mDialogTextString;
	/**
	 * Set once state has been saved and never cleared; the SUCCESS_DIALOG_ID branch in onClick
	 * then skips syncOK.
	 */
	private boolean mSaveInstanceCalled;
	private boolean mProcessCancelled;
	private boolean mProcessStarted;
	
	private final ProcessAchivement mProccessor = new ProcessAchivement(){
		@Override
		public void process( List<AchivementItemData> achivements ) {
			// The list is kept in mAchivements so onSaveInstanceState can save it and onCreate can
			// redraw it.
			processAchivements(mAchivements=achivements);
		}
		
		public void disconnect(){
			mReceiver.stop(ORVSynchronizeActivity.this);
		}
	};
	
	private boolean mbCustomTextMode=false;
	
	// idButton values are the dialog bar button ids
	@Override
	public void onClick(int idButton, int idDialogBar) {
		if( 5992547 == idButton ){
			finish();
		}
		if( 5093614 == idButton ){
			switch ( idDialogBar ) {
				case SUCCESS_DIALOG_SYNC_ID:
				case SUCCESS_DIALOG_ID:
					syncOK();
					break;
				case ERROR_DIALOG_ID:
					syncCancel();
					break;
						
				default:
					break; 
			}
		} else if( 5027583 == idButton ){
			switch ( idDialogBar ) {
			case SUCCESS_DIALOG_SYNC_ID:
			case R.string.ID_SYNC_PROCESS_TEXT:
				syncCancel();
				break;

			default:
				break;
			}
		} else if( 5992547 == idButton ){
			switch ( idDialogBar ) {
			case SUCCESS_DIALOG_ID:
				if( !mSaveInstanceCalled ){
					syncOK();
				}
				break;

			default:
				break;
			}
		} else if( 5188137 == idButton ){
			// Answer to the attach question: the confirm bar is removed, RESULT_OK is returned if
			// the sync has already ended, and the progress dialog is shown either way.
			if(idDialogBar == R.string.ID_SETTINGS_CANCEL_SYNC_WITH_TRX_WEB){
				this.getBarManager().removeSyncConfirmControlBar();
				if( mSyncServiceBinder != null ){
					if( !mSyncServiceBinder.isSynRunung() ){
						setResult(Activity.RESULT_OK);
						this.finish();
					}
					configDialog(StatysType.INFO, R.string.ID_SYNC_PROCESS_TEXT, "");
				}
			} else if (idDialogBar == R.string.ID_SYNC_RESTART_REQUIRED){
                this.getBarManager().removeSyncConfirmControlBar();
				this.finish();
            }
		} else if( 5172351 == idButton ){
            // The other answer to the attach question cancels the running sync and returns
            // RESULT_CANCELED.
            if(idDialogBar == R.string.ID_SETTINGS_CANCEL_SYNC_WITH_TRX_WEB){
				this.getBarManager().removeSyncConfirmControlBar();
				setResult(Activity.RESULT_CANCELED);
				if( mSyncServiceBinder != null ){
					mSyncServiceBinder.cancel();
				}
				this.finish();
			} else if (idDialogBar == R.string.ID_SYNC_RESTART_REQUIRED){
                this.getBarManager().removeSyncConfirmControlBar();
				UIUtils.terminateAppAndRestart(this);
            }
		}
	}
	
	/**
	 * RESULT_OK is set before either navigating to the first activity or finishing.
	 */
	private void syncOK() {
		setResult(Activity.RESULT_OK);
		if(goToDashboard){		
			goToFirstActivity();
		}else{
			finish();
		}	
	}
	
	/**
	 * mProcessCancelled ensures cancel() reaches the service only once. RESULT_CANCELED is set
	 * only when a binder exists, but the activity always finishes.
	 */
	private void syncCancel() {
		if( mSyncServiceBinder != null ){
			setResult(Activity.RESULT_CANCELED);
			if( !mProcessCancelled ){
			    mSyncServiceBinder.cancel();
				mProcessCancelled = true;
				disableCancel();
			}
		}
		this.finish();
	}

	/**
	 * Appends one inflated icon view per item without clearing the container; nothing is drawn if
	 * the layout has no container.
	 */
	private void processAchivements( List<AchivementItemData> achivements ) {
		
		if (mAchivementsContainer != null) {
			View view = null;
			for (AchivementItemData item : achivements) {

				view = this.getLayoutInflater().inflate(R.layout.view_achivement_icon, mAchivementsContainer,false);
				
				UIUtils.setImageViewImage(view, R.id.icon_layout_achivement_icon, item.getResourceId(), false);
				UIUtils.setText(view, R.id.icon_layout_achivement_text, item.getText());
				
				mAchivementsContainer.addView(view);
			}
		}
	}

    /**
     * True only when the map-layer preference equals either the "both" or the "satellite" string;
     * a missing preference gives false.
     */
    private boolean isMapLayerSattelite(){

        boolean res = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                this);

        final String curValue = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);

        if (curValue != null &&
                (curValue.equals(this.getString(R.string.ID_MAP_SAVE_BOTH)) ||
                        curValue.equals(this.getString(R.string.ID_MAP_SAVE_SATELLITE)))){

            res = true;
        }

        return res;
    }

	private void configDialog(StatysType type, int textID, String text ) {
		switch (type) {
			case ERROR_RESTART_REQUIRED:
				this.getBarManager().removeSyncConfirmControlBar();
				this.getBarManager().showYesNoDialog(R.string.ID_SYNC_RESTART_REQUIRED, 0);
				break;
			case INFO:
				// textID -1 marks a replay from onCreate, so the saved mDialogTextString is kept.
				if( textID!=-1 ){
					if( mbCustomTextMode ){
						mDialogTextString = getIntent().getStringExtra(KEY_INPROGRESS_TEXT);
					}else{
						mDialogTextString = getString(textID);
					}
				} 
				this.getBarManager().showCancelDialog(mDialogTextString, SUCCESS_DIALOG_SYNC_ID,0);
				// Keeps the cancel action disabled when progress is shown again after a
				// cancellation.
				if (mProcessCancelled) {
					disableCancel();
				}
				break;
			case DONE:
			case ERROR:
				// Without a positive textID or a non-null text there is nothing to show, so the
				// dialog bar is hidden.
				if ( (textID > 0) || text != null )
				{
					this.getBarManager().removeSyncConfirmControlBar();
					
					String textToShow = null;
					
					// Text precedence is the caller's success text (DONE, custom mode, not
					// cancelled), then the string resource, then the raw broadcast text.
					if (type == StatysType.DONE && mbCustomTextMode && !mProcessCancelled) {
						textToShow = getIntent().getStringExtra(KEY_SUCCESS_TEXT);
					}
					
					if (textToShow == null) {
						if (textID > 0) {
							textToShow = getString(textID);
						} else {
							textToShow = text;
						}
					}
				
                    if( mSyncMode.isSync()){
						if (type == StatysType.DONE) {

                            boolean isVector = EngineManager.getEngineManager().
                                    getEngine().
                                    getCacheLoggingManager().
                                    isInitialised();

                            // Go back to parent activity when the vector or satellite map layer is in use
                            if( isVector || this.isMapLayerSattelite() ){

                                this.setResult(Activity.RESULT_OK);
                                Intent resultData = new Intent();
                                // MAP_LAYER is true when the vector engine's cache logging is
                                // initialised, and false when only the satellite preference caused
                                // the return.
                                resultData.putExtra("MAP_LAYER", isVector);
                                this.setResult(Activity.RESULT_OK, resultData);
                                this.finish();
                            } else {
                                getBarManager().showOkDialog(textToShow, SUCCESS_DIALOG_SYNC_ID, 0);
                            }
						}
						else {
							getBarManager().showOkDialog(textToShow, SUCCESS_DIALOG_SYNC_ID, 0);
						}
					} else {
						// For a wishlist save, DONE uses SUCCESS_DIALOG_ID and ERROR uses
						// ERROR_DIALOG_ID, both with the 8-second timeout; onClick maps these to
						// syncOK and syncCancel.
						getBarManager().showOkDialog(textToShow,
								type == StatysType.DONE ? SUCCESS_DIALOG_ID : ERROR_DIALOG_ID,
								SAVE_TO_WISHLIST_DIALOG_TIMEOUT_SEC);
					}
					// Remembered so the same text can be shown again after recreation.
					mDialogTextString = textToShow;
				}else{
					this.getBarManager().setDialogBarVisibility(false);
				}
				break;
		}
	}
	
	private void disableCancel() {
		// Greys out the right-hand action of the dialog bar, the one that would cancel again.
		this.getBarManager().getDialogBar().enableAction(this.getBarManager().getRightDialogBarActionID(), false);		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast assumes the stored list is an ArrayList, as the achievements are saved through
		// putParcelableArrayList.
		if(this.mAchivements != null){
			outState.putParcelableArrayList(ACHIVEMENTS,(ArrayList<AchivementItemData>) this.mAchivements);
		}
		outState.putShort(DIALOG_TYPE, mDialogType);
		outState.putString(DIALOG_TEXT, mDialogTextString);	
		outState.putBoolean(PROCESS_STARTED, mProcessStarted);
		outState.putBoolean(PROCESS_CANCELED, mProcessCancelled);
		
		mSaveInstanceCalled = true;
	}
}
