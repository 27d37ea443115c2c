/*
 * Runs a multi-file map update inside an activity and then optionally merges a database diff.
 * startUpdate fetches the files from mFileDataList one index at a time. Each finished file arrives
 * in onMD5CheckDone or doActiveKeyActions, which either advance mDownLoadIndex or, after the last
 * file, start a merge when SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF holds a path. Stopping, deleting
 * and merging are delegated to a SettingsHeadLessFragment tagged "SETTINGS"; merge progress comes
 * back through onUpdated and the result through onCompleted. mActiveKey, shared preferences and
 * the stored current file name let a re-created activity resume the step that was interrupted.
 */
package com.melvera.ORV.Update;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.SettingsHeadLessFragment;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.quanotra.AppUtils.ServerURLProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ORVMapsUpdateActivity extends ORVBaseDownloadActivity implements SettingsHeadLessFragment.MapCashListener {
	public final String TAG_ERROR="ERROR",TAG_FILE_DOWNLOADED_SIZE="FILE_DOWNLOADED_SIZE", TAG_FILE_SKIPPED_SIZE="FILE_SKIIPPED_SIZE",TAG_CURRENT_FILE_DATA="CURRENT_FILE_DATA",TAG_CURRENT_INDEX="CURRENT_INDEX",TAG_TRIED_TIMES="TRIED_TIMES";
	private final String TAG = "ORVMapsUpdateActivity";
	
	/**
	 * 1024*1024*64 = 67,108,864 bytes, i.e. 64 MiB.
	 */
	public static final int CHUNK_SIZE=1024*1024*64;
	public static final String TAG_UPGRADE_DB_FULL_FILE="UPGRADE_DB_FULL_FILE",MAPS_KEY_WORD="maps";	
	/**
	 * onClick branches on ID_BACK, ID_CANCEL and ID_UPDATE from this set, besides the dialog ids
	 * of BaseUserInteractionManager.
	 */
	private final int ID_BACK=1,ID_UPDATE=2,ID_CANCEL=3,ID_ERROR=4,ID_DELETE=5,ID_CONTINUE=6;	
	/**
	 * Last merge progress reported to onUpdated; mTotal is -1 when no merge is running
	 * (onCompleted resets both). They are saved in onSaveInstanceState and restored in onCreate so
	 * the merge view can be redrawn after re-creation.
	 */
	private long mTotal=-1, mLoaded=0;

	public final String TAG_TOTAL="TOTAL";
	public final String TAG_LOADED="LOADED";

	/**
	 * Fallback that getOtaServerAddress returns when neither the provider nor servers.xml yields a
	 * server.
	 */
	public static final String OTA_SERVER_PATH="http://ota-server.example",OTA_SERVER_PREFIX="?prefix=";

	public static final String REPLACE_PREFIX="_replace_";
	public static final String SERVER_NEW_MAPS_PATH="1/0908/Maps/3_10";
	public static final String NEW_MAPS_MDC = "new_maps.mdc";
	public static final String MAPS_MDC = "maps.mdc";
	public static final String MAPS_MD5 = "new_maps.md5";

	public static final String TAG_MAPS_PATH="MAPS_PATH";
	public static final String TAG_MAPS_UPDATE_URL="MAPS_UPDATE_URL";
	public static final String TAG_MAPS_LIST="MAPS_LIST";
	public static final String TAG_MAPS_UPDATE_URL_FOR_CONTENT_LIST="MAPS_UPDATE_URL_FOR_CONTENT_LIST";

	public static final String XML_OTA_SERVER="OTAServer";

	
	@Override
	protected void removeSettings(){
		// Drops the started and update-available flags once the update has ended, so the update is
		// no longer treated as running or pending.
		SharedPreferences.Editor editor=mSettings.edit();
		editor.remove("START_MAP_UPDATE");
		editor.remove("OTA_MAP_UPDATE_AVAILABLE");
		editor.commit();		
	}
	@Override
	protected void updateSettings(){
		SharedPreferences.Editor editor=mSettings.edit();
		// Value 2 is the same start marker onClick writes when the user starts a fresh update.
		editor.putInt("START_MAP_UPDATE", 2);
		editor.commit();
	}
	@Override
	protected String getUpdateInfoString(){
		// Done files are those from earlier sessions plus this one; done bytes sum four counters
		// and the remainder subtracts the same four, e.g. total 100 MB with 30+10+5+0 done shows
		// 45 MB of 100 MB and 55 MB remaining.
		return getString(R.string.ID_UPDATE_FILES_LABEL) +" "+Integer.toString(mTotalFilesDownloaded + mFilesDownloaded) + "/"+Integer.toString(mTotalFilesToDownload)+" "+ getString(R.string.ID_UPDATE_OF_TOTAL_FILES_LABEL)+"\n"+getString(R.string.ID_UPDATE_SIZE_LABEL)+" " + UIUtils.getByteSize( mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize+mFileSkipedSize ) +"/"+ UIUtils.getByteSize(mTotalUpdateSize)+"\n"+getString(R.string.ID_UPDATE_REMAINS_LABEL)+" "+UIUtils.getByteSize( (mTotalUpdateSize - mTotalUpdateDownloadedSize - mDownloadedSize - mFileDownloadedSize-mFileSkipedSize) );
	}
	@Override
	protected void updateCurrentFileSeytting(String value, boolean isRemove){
		// The stored name marks the file in progress; checkActiveState reads it back after
		// re-creation to pick the step to resume.
		if (isRemove)
			mSettings.edit().remove("CURRENT_DOWNLOAD_FILE_NAME").commit();
		else		
			mSettings.edit().putString("CURRENT_DOWNLOAD_FILE_NAME", value).commit();
	}
	@Override
	protected void checkActiveState(){
		mPostDownloadFileName=mSettings.getString("CURRENT_DOWNLOAD_FILE_NAME", null);//if value wasn't stored, a model executes download process
		String diffSetting=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);

		// Only on first creation and without a pending error does a stored name mean an
		// interrupted step. If it matches the index 1 upgrade file (case-insensitively) and a diff
		// path is stored, partial merge output is deleted and key 120 restarts the merge;
		// otherwise key 61 is set, which doActiveKeyActions passes to the base class.
		if (mPostDownloadFileName!=null && mIsFierst && mError==null){
			if (mDbUpgradeFiles!=null&&diffSetting!=null && !diffSetting.isEmpty() && mPostDownloadFileName.toLowerCase().equals(mDbUpgradeFiles.get(1).getName().toLowerCase() )){
				File f= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
				if (f.exists())
					f.delete();
				
				mActiveKey=120;
			}
			else 
				mActiveKey=61;
		}		
	}
	
	@Override
	protected void clearUpdateInfo(boolean removeTBD){
		// The diff file named in settings is deleted whenever it exists, regardless of removeTBD.
		String diffSetting=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
		
		if (diffSetting!=null){
			File f= new File(diffSetting);
			if (f.exists())
				f.delete();
		}	
		
		// With removeTBD, the merge output (the index 1 file) is also removed before the base
		// class clears the rest.
		if (removeTBD&&mDbUpgradeFiles!=null && mDbUpgradeFiles.size()==2){			
				File f= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
				if (f.exists()){
					f.delete();
				}	
		}
		super.clearUpdateInfo(removeTBD);		
	}
	@Override
	protected boolean hasToDelete(String storagePath){
		// Reports true when merge output exists or the base class finds downloaded files, so
		// onClick asks before leaving in either case.
		boolean resMerge=false;
		if (mDbUpgradeFiles!=null && mDbUpgradeFiles.size()==2){
			File f= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
			resMerge= f.exists();
		}	
		return resMerge||super.hasToDelete(storagePath);
	}
	
	
	public static String getOtaServerAddress(Context context) {
		// Lookup order is the provider, then servers.xml on external storage, then
		// OTA_SERVER_PATH; a provider value returns at once, without a trailing slash.
		String serverUrl = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.OTAServer);
        serverUrl = ((serverUrl == null || serverUrl.length() == 0) ? null : serverUrl);
        if (serverUrl != null) {
        	// trim final '/' char
        	if (serverUrl.substring(serverUrl.length() - 1).equals("/"))
        		serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        	return serverUrl;
        }
		// retrieve from servers.xml on external storage
        File fileToRead = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
        		+ "/Android/data/" + context.getPackageName() + "/files/servers.xml");
        if (fileToRead.exists() && fileToRead.isFile()) {
	        InputStream is = null;
	        try {
	            is = new FileInputStream(fileToRead);
	            BufferedReader in = new BufferedReader(new InputStreamReader(is));
	            String line = null;
	            while ((line = in.readLine()) != null) {
	            	// Only the first line containing OTAServer is used; everything after its first
	            	// '>' is kept and cut at '<' below.
	            	if (line.contains( XML_OTA_SERVER )) {
	            		// substring between '>' and '<'
	            		int start = line.indexOf('>');
	            		// A '>' at index 0 or no '>' at all leaves serverUrl null, which ends in
	            		// the fallback.
	            		if (start > 0)
	            			serverUrl = line.substring(start + 1);
	            		break;
	            	}
	            }
	        } catch (FileNotFoundException e) {
	            // do nothing, 
	        } catch (IOException e) {
	            // do nothing,
	        } finally {
	            try { if (is != null) is.close(); } catch (IOException e) { }
	        }
        }
        if (serverUrl != null) {
            // Example: a line "<OTAServer>host/</OTAServer>" gives "host/</OTAServer>" above,
            // "host/" here and "host" after trimming; no '<', or '<' at index 0, sets null and
            // selects the fallback.
            int end_pos = serverUrl.indexOf('<');
            if (end_pos > 0) {
            	serverUrl = serverUrl.substring(0, end_pos);
            	// trim final '/' char
            	if (serverUrl.substring(serverUrl.length() - 1).equals("/"))
            		serverUrl = serverUrl.substring(0, serverUrl.length() - 1);            	
            }
            else
            	serverUrl = null;
        }
		
		
		if(serverUrl==null)
			serverUrl = OTA_SERVER_PATH;
		
		
		return serverUrl;
	}
	
	
	static public void startORVMapUpdateActivityForResult(Activity act,String butCaption, String path, String serverPath, ArrayList<FileData >files, ArrayList<FileData>dbFullUp){		
		 // The extras carry the button caption, destination path, file list, server path and
		 // full-upgrade list under the keys this activity defines; the result arrives with
		 // REQUEST_CODE_MAP_UPDATE.
		 Intent intent=new Intent(act,ORVMapsUpdateActivity.class);		 
		 intent.putExtra("BUTTON_CAPTION", butCaption);
		 intent.putExtra(ORVMapsUpdateActivity.TAG_MAPS_PATH, path);
		 intent.putExtra(ORVMapsUpdateActivity.TAG_MAPS_LIST, files);
		 intent.putExtra(ORVMapsUpdateActivity.TAG_MAPS_UPDATE_URL, serverPath);
		 intent.putExtra(ORVMapsUpdateActivity.TAG_UPGRADE_DB_FULL_FILE, dbFullUp);
		 
		 FlowHandler.startActivityForResultOnClick(act, intent, OdUtils.REQUEST_CODE_MAP_UPDATE); 	
	}	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // Called before super.onCreate, so the flag is already set while the base class
		 // initialises.
		 super.setSkipEngine(true);
		 super.onCreate(savedInstanceState);
		 
		 if(savedInstanceState!=null){
			 mTotal=savedInstanceState.getLong(TAG_TOTAL, -1);
			 mLoaded=savedInstanceState.getLong(TAG_LOADED, 0);
		 }
		 this.getBarManager().getTopBar().setTitle(getString(R.string.ID_SETTINGS_ITEM_MAPS_UPDATE));	 
		 
		String diffSetting=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
		// On first creation with a pending diff, stale merge output is deleted so a later merge
		// starts from an empty target; mDbUpgradeFiles needs at least two entries here.
		if(mIsFierst&&diffSetting!=null&&mDbUpgradeFiles!=null){
			File f= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
			if(f.exists()){
				f.delete();
			}	
			 
		 }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override 
	 public void onClick(int idButton, int idDialogBar){
		FragmentManager frManager=getFragmentManager();
		 // Looked up once and used by the exit-confirmation branch to stop or restart fragment
		 // work.
		 Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");

		 switch (idButton) {
			 case ID_BACK: 
			 case ID_CANCEL:{
			 	// Leaving while files exist on disk asks for confirmation; the yes answer comes
			 	// back through ID_YES_BUTTON_ID with ID_WARNING_EXIT_DOWNLOAD.
			 	if(hasToDelete(mDestDirectoryPass)){
			 		getBarManager().showYesNoDialog(R.string.ID_WARNING_EXIT_DOWNLOAD, 0);			 		
			 	}
			 	else{		 	
					/*
					 * close activity
					 */
					finish();
			 	}
			 	
				break;
			}
			case ID_UPDATE:{
			 	 String str=mButtonView.getText().toString();

				 // The update button's current caption decides the action: restart the app, close,
				 // start afresh or resume.
				 if(str.equals(getResources().getString(R.string.ID_RESTART))) {
					 clearUpdateInfo(false);
					 getBarManager().setDialogBarVisibility(false);
					 restartApp();						 
				 }
				 else if(str.equals(getResources().getString(R.string.ID_DIALOGBAR_BUTTON_OK_LABEL))){
					 onBackPressed();	 
				 }
				 else if(str.equals(getResources().getString(R.string.ID_UPDATE_STR))) {
					 // A fresh start stores the start flag and saves and reloads the update info,
					 // so the counters used by updateProgress match the settings before
					 // startUpdate runs.
					 mSettings.edit().putInt("START_MAP_UPDATE", 2).commit();	
					saveUpdateInfoToSettings();
					getSavedUpdateInfoData();
					
					showBottomBarControls(true, R.string.ID_UPDATE, 0);
					updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
					startUpdate(mDownLoadIndex);					  
				}
				else{
					// Any other caption resumes from the current mDownLoadIndex without resetting
					// saved info.
					showBottomBarControls(true, R.string.ID_UPDATE, 0);
					updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize + mFileDownloadedSize);
					startUpdate(mDownLoadIndex);
				}
			 	 
			 	break;
			}	
			 
			 case BaseUserInteractionManager.ID_YES_BUTTON_ID: {
				
					switch (idDialogBar) {
						case R.string.ID_WARNING_EXIT_DOWNLOAD: {
							
							// Confirmed exit releases the wake lock, clears the running flags,
							// marks an update as available again and stops any download and merge
							// in the fragment.
							if(mWakeLock!=null){
								mWakeLock.release();
								mWakeLock=null;
							}
							SharedPreferences.Editor editor=mSettings.edit();
							editor.remove("START_MAP_UPDATE").commit();			
							editor.remove("CURRENT_DOWNLOAD_FILE_NAME").commit();
							editor.putInt("OTA_MAP_UPDATE_AVAILABLE", 1);
							editor.commit();
							if(headlessFragment!=null){
								((SettingsHeadLessFragment)headlessFragment).stopDownloadTread();
								((SettingsHeadLessFragment)headlessFragment).stopUpgradeDbByDiff();
								((SettingsHeadLessFragment)headlessFragment).setStatus(SettingsHeadLessFragment.STATUS_STOP);							
							}
							// super.hasToDelete skips the merge-output check; when downloaded
							// files remain, the fragment is given setting 59, the server path and
							// the maps folder under external storage and runs the download service
							// with mUpdateFileList, and the activity stays open showing a
							// notification.
							if(super.hasToDelete(mDestDirectoryPass)){
								getBarManager().showNotificationDialog(R.string.ID_DELETE_ITEMS, 0);								
								Bundle args;
								if(headlessFragment==null)
									args = new Bundle();
								else
									args = headlessFragment.getArguments();
								
								args.putString(TAG_MAPS_UPDATE_URL, mUrl);
								args.putInt("SETTINGS", 59);
								String path = Environment.getExternalStorageDirectory().getAbsolutePath();
								args.putString(TAG_MAPS_PATH, path + "/" + MAPS_KEY_WORD);
								if(headlessFragment==null){				 
									headlessFragment= new SettingsHeadLessFragment();		
									headlessFragment.setArguments(args);
									frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
								}
								((SettingsHeadLessFragment)headlessFragment).executeDownloadService(mUpdateFileList.toArray(new String[mUpdateFileList.size()]));
												
								clearUpdateInfo(true);				
							}
							else{
								// Nothing to delete, so the info is cleared and the activity
								// closes at once.
								clearUpdateInfo(true);	
								finish();							
							}
							
							break;
						}
				
					}
					break;
				
			} 
		 
			case BaseUserInteractionManager.ID_OK_BUTTON_ID: {

				switch (idDialogBar) {

					// Both the storage-not-ready case and any other OK dialog close the screen the
					// same way.
					case R.string.ID_EXTERNAL_STORAGE_NOT_READY: {
						onBackPressed();
						break;
					}
					default :{
						onBackPressed();
					}
				}

				break;
			}
		 }
	 }

	 @Override
	protected void restartApp() {
		 // The caller sees RESULT_RESTART_APP in its result callback.
		 setResult(OdUtils.RESULT_RESTART_APP);
		 finish();
	 }
	@Override
	public void setFilesDataList(ArrayList<FileData> val) {
		//no implementation needed here. use mFileDataList.
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		// Only merge progress is added here; the base class saves the rest.
		super.onSaveInstanceState(outState);	
		
		outState.putLong(TAG_TOTAL, mTotal);
		outState.putLong(TAG_LOADED, mLoaded);
	}
	@Override
	public void onMD5CheckDone(final boolean bPassed) {
		
		// The stored name is cleared first, so an interruption after this point is not seen as a
		// running file by checkActiveState.
		updateCurrentFileSeytting(null, true);
		
		runOnUiThread(new Runnable(){
			public void run() {
				// Resets the in-file counter, so progress shows only whole files.
				mFileDownloadedSize=0;
				if(bPassed==false) {
					if (mCurFile.getType()==FileData.Type.UPGRADE_FULL)
						showBottomBarControls(true, R.string.ID_WRONG_CHECK_SUM, 0);
					else{	
						Log.d(TAG, "Failed to pass md5 check!");
						File currentFile;
						// maps.mdc is checked on disk as maps_new.mdc, so that file is what a
						// failed check deletes.
						if(mCurFile.getName().equals(MAPS_MDC))
							currentFile=new File(mDestDirectoryPass+"/maps_new.mdc");
						else
							currentFile=new File(mDestDirectoryPass+"/"+mCurFile.getAliase());
						currentFile.delete();
						updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
						showBottomBarControls(true, R.string.ID_WRONG_CHECK_SUM, R.string.ID_DOWNLOAD);
					}								
				}
				else if (mCurFile.getType()==FileData.Type.UPGRADE_FULL){
					removeSettings();
					showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);	
					if(mWakeLock!=null){
						mWakeLock.release();
						mWakeLock=null;
					}
				}
				else{					
					saveOneStepUpdateInfo();								
					Log.d(TAG, "Pass md5 check!");					
					// After the last file the merge starts when a diff path is stored; otherwise
					// the update is complete and only a restart remains.
					if (mDownLoadIndex == mFileDataList.size()-1) {				
						updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);	
						//start db_diff
						final String  dbUpgradeDiff=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
						if(dbUpgradeDiff!=null){									
							
							updateProgress(0);
							showBottomBarControls(true, R.string.ID_MERGE, 0);
							// Draws the merge view at 0 percent before the first real progress
							// report.
							onUpdated(1,0);
								startDbMergeTask(dbUpgradeDiff);
								
								// mCurFile switches to the merge output and its name is stored, so
								// checkActiveState recognises an interrupted merge.
								mCurFile=mDbUpgradeFiles.get(1);
								updateCurrentFileSeytting(mCurFile.getName(), false);
						}
						else{
							removeSettings();
							showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);	
							
							if(mWakeLock!=null){
								mWakeLock.release();
								mWakeLock=null;
							}
						}
					} else {
						// Not the last file, so the next index is downloaded with the same
						// controls.
						mDownLoadIndex++;									
						showBottomBarControls(true, R.string.ID_UPDATE, 0);					
						updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
						startUpdate(mDownLoadIndex);
					}
				}
			}
			
		});		
	}
	@Override
	public void onUpdated(long total, long loaded) {
		// Example: total 200 and loaded 50 give 25; the reset values -1 and 0 give 0.
		int progress = (int) ((100 * loaded) / total);
		
		mTotal=total;
		mLoaded=loaded;
		if(mProgressBar != null) {					
			mProgressBar.setProgress(progress);
			Log.v("DB merge", "Merge progress: "+progress+" %");
		}
		// The progress bar may still be updated when the bottom bar is gone, but the text needs
		// the bar.
		if (this.getBarManager() == null || this.getBarManager().getBottomBar() == null)
			return;
		TextView tv =  (TextView) this.getBarManager().getBottomBar().findViewById(R.id.tvUpdatingMes);					
		if(tv!=null) {
			String mes=String.format(getString(R.string.ID_MERGE),String.valueOf(progress))+"%";
			tv.setText(mes);
		}		
	}
	@Override
	public void onCompleted(boolean bSuccess) {
		// Resets so a later onUpdated(mTotal,mLoaded) no longer shows a finished merge.
		mTotal=-1;// reset merge progress
		mLoaded=0;
		if(bSuccess){
			// On success, key 62 verifies the merge output (index 1) in an async task.
			mActiveKey = 62;
			showBottomBarControls(true, R.string.ID_VERIFYING_FILE, 0);
			startAsyncTask(mActiveKey,mDbUpgradeFiles.get(1));	
		}
		else{
			// On failure, key 121 is pushed to the fragment and the partial output is removed.
			mActiveKey = 121;
			updateSettingsHeadlessFragmentToActiveKey();
			File fullUpgrade= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
			if(fullUpgrade.exists())
				fullUpgrade.delete();
			
			showBottomBarControls(false, R.string.ID_FAILED_TO_UPDATE, 0);	
			if(mWakeLock!=null){
				mWakeLock.release();
				mWakeLock=null;
			}			
		}
		
	}
	@Override
	public void doActiveKeyActions(int key, String mes) {//string shows a message marking an error
		
		
		// A non-empty message is handled according to the current mActiveKey; an empty or null
		// message is handled according to the key argument.
		if(mes!=null && !mes.isEmpty()){
			boolean showError=true;	
			mError=mes;
			
			if(mActiveKey == 65){
				updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize );
				// if download has been terminated
				showBottomBarControls(false, R.string.ID_DOWNLOAD_TERMINATED, R.string.ID_DOWNLOAD);				
			}	
			else if (mActiveKey == 63) {
				if(mCurFile.getType()==FileData.Type.UPGRADE_FULL){
					showError=false;
					showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);
				}					
				else if(mFilesDownloaded==mFileDataList.size()){
					showError=false;
					 updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize );				
					showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);
				}
			}	
			else if ( mActiveKey == 120) {
				showError=false;
				if(mIsFierst){
					final String  dbUpgradeDiff=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
					if(dbUpgradeDiff!=null){	
						mCurFile=mDbUpgradeFiles.get(1);
						startDbMergeTask(dbUpgradeDiff);
						updateCurrentFileSeytting(mCurFile.getName(), false);
					}				
				}
				showBottomBarControls(true, R.string.ID_MERGE, 0);
				onUpdated(mTotal,mLoaded);
			}
			else if (mActiveKey == 121) {
				showError=false;
				File fullUpgrade= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
				if(fullUpgrade.exists()){
					fullUpgrade.delete();
				}
				showBottomBarControls(false, R.string.ID_FAILED_TO_UPDATE, 0);				
			}
			// Only the branches above that do not clear showError show the message in an OK
			// dialog.
			if(showError)
				getBarManager().showOkDialog(mes, 0,0);
			
		}
		else{
			switch (key) {
			case 120:{
				if(mIsFierst){				
					final String  dbUpgradeDiff=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
					if(dbUpgradeDiff!=null){
						mCurFile=mDbUpgradeFiles.get(1);
						startDbMergeTask(dbUpgradeDiff);
						updateCurrentFileSeytting(mCurFile.getName(), false);
					}					
				}				
				// show merge view
				showBottomBarControls(true, R.string.ID_MERGE, 0);
				onUpdated(mTotal,mLoaded);
				
				break;
			}
			// Mirrors the passed-check path of onMD5CheckDone.
			case 63: {	
				if(mCurFile.getType()==FileData.Type.UPGRADE_FULL){
					showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);	
					
					if(mWakeLock!=null){
						mWakeLock.release();
						mWakeLock=null;
					}
				}
				else{				
					Log.d(TAG, "Pass md5 check!");					
					if (mDownLoadIndex == mFileDataList.size()-1) {				
						updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);	
						// Progress of the last file is saved only while mFilesDownloaded is below
						// the list size.
						if(mFilesDownloaded<mFileDataList.size())
							saveOneStepUpdateInfo();// save progress of the last file
						//start db_diff
						final String  dbUpgradeDiff=mSettings.getString("SETTINGS_OTAUPDATES_DB_UPGRADE_DIFF", null);
						if(dbUpgradeDiff!=null){									
							
							updateProgress(0);
							showBottomBarControls(true, R.string.ID_MERGE, 0);
								startDbMergeTask(dbUpgradeDiff);								
								mCurFile=mDbUpgradeFiles.get(1);
								updateCurrentFileSeytting(mCurFile.getName(), false);
						}
						else{
							removeSettings();
							showBottomBarControls(false, R.string.ID_DOWNLOAD_COMPLETE, R.string.ID_RESTART);	
							
							if(mWakeLock!=null){
								mWakeLock.release();
								mWakeLock=null;
							}
						}					
					} else {
						saveOneStepUpdateInfo();	
						mDownLoadIndex++;									
						showBottomBarControls(true, R.string.ID_UPDATE, 0);					
						updateProgress(mTotalUpdateDownloadedSize + mDownloadedSize);
						startUpdate(mDownLoadIndex);
					}
				}
				break;
			} 						
			case 121: {
				File fullUpgrade= new File(mDestDirectoryPass+"/"+mDbUpgradeFiles.get(1).getAliase());
				if(fullUpgrade.exists())
					fullUpgrade.delete();
				
				showBottomBarControls(false, R.string.ID_FAILED_TO_UPDATE, 0);		
				if(mWakeLock!=null){
					mWakeLock.release();
					mWakeLock=null;					
				}
				break;
			}
			default: {
				// Keys not handled here, such as 61, go to the base class.
				super.doActiveKeyActions(key, mes);
			}
		}
	}	
  }
	/**
	 * Describes one file of the update; writeToParcel and the Parcel constructor must read and
	 * write the fields in the same order.
	 */
	static public class FileData implements Parcelable {
		/**
		 * -1 means the size is not known yet.
		 */
		long mSize = -1;
		private String mName = null;
		private String mAliase = null;
		private String mUploadPath = null;
		private String mCheckSum = null;
		private Type mType = Type.UNDEFINED;

		/**
		 * Reads the fields in exactly the order writeToParcel writes them.
		 */
		private FileData(Parcel in) {
			mSize = in.readLong();
			mName = in.readString();
			mAliase = in.readString();
			mUploadPath = in.readString();
			mCheckSum = in.readString();
			// The enum is Serializable, so it goes through the Parcel as a serializable value.
			mType = (Type) in.readSerializable();
		}

		public enum Type {
			UNDEFINED, FULL, UPGRADE_FULL,UPGRADE_DIFF
		};

		public FileData(String name, String aliase, String path, String sum, long size,	Type type) {
			mSize = size;
			mName = name;
			mAliase = aliase;
			mUploadPath = path;
			mCheckSum = sum;
			mType = type;
		}

		public long getSize() {
			return mSize;
		}
		public void setSize(long value) {
			mSize = value;
		}
		public String getName() {
			return mName;
		}
		public void setName(String value) {
			mName = value;
		}
		public String getAliase() {
			return mAliase;
		}
		public void setAliase(String value) {
			mAliase = value;
		}
		public String getUploadPath() {
			return mUploadPath;
		}
		public void setUploadPathPath(String value) {
			mUploadPath = value;
		}
		public String getCheckSum() {
			return mCheckSum;
		}
		public void setCheckSum(String value) {
			mCheckSum = value;
		}
		public Type getType() {
			return mType;
		}
		public void setType(Type value) {
			mType = value;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mSize);
			dest.writeString(mName);
			dest.writeString(mAliase);
			dest.writeString(mUploadPath);
			dest.writeString(mCheckSum);
			dest.writeSerializable(mType);
		}

		/**
		 * Android's Parcelable contract requires this static CREATOR to rebuild instances from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>() {
			public FileData createFromParcel(Parcel in) {
				return new FileData(in);
			}

			public FileData[] newArray(int size) {
				return new FileData[size];
			}
		};
	}
	
 /**
  * Sets key 120 and gives the fragment setting 120 plus, when two upgrade files and a diff path
  * exist, the paths of the base file (index 0), the diff and the output (index 1). A missing
  * fragment is created with these arguments and added; an existing one has its arguments updated
  * in place before executeUpgradeDbByDiff is called.
  */
 protected void startDbMergeTask( String diffPath ){
		 mActiveKey = 120;		
		 FragmentManager frManager=getFragmentManager();
		 Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
		 Bundle args;
		 if(headlessFragment==null)
			 args = new Bundle();
		else
			 args = headlessFragment.getArguments();
									
		args.putInt("SETTINGS", 120);
		if(mDbUpgradeFiles!=null && mDbUpgradeFiles.size()==2  && diffPath!=null){
			
			String  ar[]={mDestDirectoryPass+"/"+mDbUpgradeFiles.get(0).getAliase(), diffPath, mDestDirectoryPass+"/"+ mDbUpgradeFiles.get(1).getAliase()};
			args.putStringArray("TAG_UPGRADE_TRAIL_DB", ar);				
		}
		
		if(headlessFragment==null){				 
			headlessFragment= new SettingsHeadLessFragment();
			headlessFragment.setArguments(args);
			frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
		}
		else
			((SettingsHeadLessFragment)headlessFragment).executeUpgradeDbByDiff();
			
		
	}
	
}
