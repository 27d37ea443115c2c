/*
 * Shows the user's vehicle profiles in a list and runs three kinds of job through the adapter's
 * queue: fetching the profile list from ORVLiveDBManager, loading one row's picture, and deleting
 * the checked rows. For each job, delayedLoad does the slow work and leaves its results in
 * mTempList, mNetworkError or the adapter. delayedLoadComplited then applies those results to the
 * list and tells the host activity. The host activity is cast to the three listener interfaces
 * below. setResources must be called before picture jobs run, or the placeholder drawable cannot
 * be decoded.
 */
package com.melvera.ORV.VehicleProfile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.melvera.ORV.DelayedLoadList.AbsDelayedLoadListFragment;
import com.melvera.ORV.R;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.NonClosableHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VehicleProfileLoadList extends AbsDelayedLoadListFragment<ORVLiveDBManager.VehicleItem, VehicleProfileLoadList.VehicleItemFieldName> {

    public static final int VEHICLE_PROFILE_ITEM_IMAGE_LOAD = 2;
    public static final int VEHICLE_PROFILE_DELETE = 3;
    public static final String LIST_FRAGMENT_TAG_NAME = "VEHICLE_PROFILE_LIST_FRAGMENT";
    private static final int VEHICLE_PROFILE_LIST_LOAD = 1;
    private final String TAG = VehicleProfileLoadList.class.getSimpleName();
    private final ORVLiveDBManager mLiveDB = new ORVLiveDBManager();
    private VehicleProfileListUpdate mListUpdateListener = null;
    private DeletionCompleteListener mDeletionCompleteListener = null;
    private NetworkErrorsListener mNetworkErrorsListener = null;
    /**
     * Error ID read from mLiveDB by the last list or delete job, zero when there is none; it is
     * written inside the instance lock and cleared once delayedLoadComplited has reported it.
     */
    private volatile int mNetworkError = 0;
    /**
     * Last error reported after a list load, so the same ID twice in a row is reported only once;
     * onDetach resets it to zero so a newly attached activity hears the next error.
     */
    private int mOldNetworkError = 0;
    private Resources mResources = null;
    private ArrayList<ORVLiveDBManager.VehicleItem> mTempList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAdapter();
        // Retaining the instance keeps the adapter and its thread across configuration changes, so
        // createAdapter runs once and the thread is stopped only in onDestroy.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        try{
            mListAdapter.stopThread();
        }
        catch (Exception e){
        }
        super.onDestroy();
    }

    public boolean onRealSize(int width, int height) {
        return true;
    }

    /**
     * Does the slow part of a job chosen by jobID; number is the row position for picture jobs and
     * is not read by the list or delete jobs. Each case catches its own exceptions, so a failure
     * leaves that job's results unset and true is still returned. The one exception is a suspended
     * list job, which returns false before touching the DB.
     */
    @Override
    public boolean delayedLoad(int jobID, int number, NonClosableHolder<ORVLiveDBManager.VehicleItem> holder) {
        ArrayList<ORVLiveDBManager.VehicleItem> list;
        switch (jobID){
            case VEHICLE_PROFILE_LIST_LOAD:
                try {
                    if (mListAdapter.isSuspended()){
                        return false;
                    }
                    // The fetch runs outside the lock; the lock is held only to publish the list
                    // together with the error state.
                    list = (ArrayList<ORVLiveDBManager.VehicleItem>) mLiveDB.getVehicleProfilesList();
                    synchronized (this){
                        mNetworkError = mLiveDB.getErrorMsgID();
                        // A positive error ID discards the fetched list: the thrown exception
                        // jumps to the catch below, so mTempList is not replaced and only
                        // mNetworkError carries the outcome.
                        if (mNetworkError > 0){
                            mLiveDB.resetError();
                            throw new Exception();
                        }
                        mTempList = list;
                    }
                }
                catch (Exception e){

                }
                break;
            case VEHICLE_PROFILE_ITEM_IMAGE_LOAD:
                try {
                    Bitmap bitmap = null;
                    ORVLiveDBManager.VehicleItem tempItem = mListAdapter.getItem(number);
                    if (tempItem == null){
                        Log.d(TAG,"VehicleItem is null");
                        break;
                    }
                    // Picks the picture source from the item path. No path means asking the live
                    // DB by item ID, a path starting with http is downloaded, and anything else is
                    // decoded as a local file. The DB and file branches fall back to the
                    // bg_vehicle_pic drawable when they get no bitmap.
                    if(tempItem.getPath() == null || tempItem.getPath().isEmpty()){
                        ORVLiveDBManager.VehicleBitmap bitmapData = mLiveDB.getVehicleBitmap(tempItem.getId());
                        bitmap = bitmapData.m_Bitmap;
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(mResources, R.drawable.bg_vehicle_pic);
                        }
                        ((VehicleProfileListAdapter) mListAdapter).updateImagePath(number, bitmapData.m_BitmapPath);
                    }
                    else if (tempItem.getPath().startsWith("http")){
                        bitmap = mLiveDB.loadImageFromURL(tempItem.getPath());
                        // The download error is cleared here without being copied to
                        // mNetworkError, so a failed picture download is never passed to
                        // NetworkErrorsListener.
                        if (mLiveDB.getErrorMsgID() > 0){
                            mLiveDB.resetError();
                        }
                    }
                    else{
                        bitmap = BitmapFactory.decodeFile(tempItem.getPath());
                        if (bitmap == null){
                            bitmap = BitmapFactory.decodeResource(mResources, R.drawable.bg_vehicle_pic);
                        }
                    }
                    ((VehicleProfileListAdapter)mListAdapter).setImage(tempItem.getId(), bitmap);
                }
                catch (Exception e){

                }
                break;
            case VEHICLE_PROFILE_DELETE:
                // The adapter deletes its checked items through mLiveDB. The error ID is then
                // published under the lock, and the completion step uses it to choose between the
                // error and success listeners.
                try {
                    ((VehicleProfileListAdapter)mListAdapter).deleteSelectedItems(mLiveDB);
                    synchronized (this){
                        mNetworkError = mLiveDB.getErrorMsgID();
                        if (mNetworkError > 0){
                            mLiveDB.resetError();
                        }
                    }
                }
                catch (Exception e){
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies the results that delayedLoad left for the same job ID; holder is the row's item for
     * picture jobs. Exceptions are caught per case, and true is always returned.
     */
    @Override
    public boolean delayedLoadComplited(int jobId, int number, ORVLiveDBManager.VehicleItem holder) {
        switch (jobId){
            case VEHICLE_PROFILE_LIST_LOAD:
                try {
                    if (mTempList != null) {
                        synchronized (this) {
                            mListAdapter.add(mTempList);
                            mListAdapter.notifyDataSetChanged();
                            mTempList = null;
                        }
                    }
                    // For a list load, the listener is called only when the ID differs from the
                    // last one reported. For example, two failed loads that both give 5 call
                    // onNetworkError(5) once. The ID is then remembered and cleared whether or not
                    // a listener is attached.
                    if (mNetworkError > 0){
                        if (mNetworkErrorsListener != null){
                            if (mOldNetworkError != mNetworkError) {
                                mNetworkErrorsListener.onNetworkError(mNetworkError);
                            }
                        }
                        mOldNetworkError = mNetworkError;
                        mNetworkError = 0;
                    }
                }
                catch (Exception e){

                }
                break;
            case VEHICLE_PROFILE_ITEM_IMAGE_LOAD:
                try {
                    if (mListUpdateListener != null){
                        String id = holder.getId();
                        String path = holder.getPath();
                        // needPicUpdate is true when the item has no stored path, which is the
                        // case where delayedLoad took the picture from the live DB.
                        mListUpdateListener.onItemUpdated(number, ((VehicleProfileListAdapter) mListAdapter).getImage(id), id,
                                (path == null || path.isEmpty()));
                    }
                }
                catch (Exception e){

                }
                break;
            case VEHICLE_PROFILE_DELETE:
                try {
                    ORVLiveDBManager.VehicleItem item;
                    // Removes from the adapter every item it recorded as deleted and clears the
                    // check marks. Then either the error listener or the completion listener is
                    // called, whichever applies and is attached. Unlike list loads, deletion
                    // errors are reported even when they repeat the last ID.
                    Vector<ORVLiveDBManager.VehicleItem> vector = ((VehicleProfileListAdapter)mListAdapter).getDeletedList();
                    int i, Count = vector.size();
                    for(i = 0; i < Count; i++) {
                        item = vector.get(i);
                        mListAdapter.remove(item);
                    }
                    ((VehicleProfileListAdapter)mListAdapter).clearListSelection();
                    mListAdapter.notifyDataSetChanged();
                    if (mNetworkError > 0){
                        if (mNetworkErrorsListener != null) {
                            mNetworkErrorsListener.onNetworkError(mNetworkError);
                        }
                        mOldNetworkError = mNetworkError;
                        mNetworkError = 0;
                    }
                    else{
                        if (mDeletionCompleteListener != null){
                            mDeletionCompleteListener.onDeletionComplete();
                        }
                    }
                }
                catch (Exception e){

                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps each VehicleItemFieldName to the row-layout view that shows it, then registers the list
     * and picture jobs and queues one list load with index -1. getActivity() is already set here
     * because onAttach precedes onCreate.
     */
    private void createAdapter(){
        Map<VehicleItemFieldName, Integer> nameMap = new HashMap<>();
        nameMap.put(VehicleItemFieldName.FIELD_NAME, R.id.vehicleProfileListNickname);
        nameMap.put(VehicleItemFieldName.FIELD_MODEL, R.id.vehicleProfileListDescriptionModel);
        nameMap.put(VehicleItemFieldName.FIELD_MAKE, R.id.vehicleProfileListDescriptionManufacturer);
        nameMap.put(VehicleItemFieldName.FIELD_YEAR, R.id.vehicleProfileListDescriptionYear);
        nameMap.put(VehicleItemFieldName.FIELD_PATH, R.id.vehicleProfileListImage);
        nameMap.put(VehicleItemFieldName.FIELD_CHECKBOX, R.id.vehicleProfileListCheckBox);
        nameMap.put(VehicleItemFieldName.FIELD_DIRTY_MILES, R.id.vehicleProfileListDirtyMilesBlock);
        nameMap.put(VehicleItemFieldName.FIELD_ACTIVE_VEHICLE_LABEL, R.id.vehicleProfileListActiveVehicleLabel);
        mListAdapter = new VehicleProfileListAdapter(getActivity(), R.layout.orv_vehicle_profile_list_item, nameMap);
        mListAdapter.addDelayedLoadJob(VEHICLE_PROFILE_LIST_LOAD);
        mListAdapter.addDelayedLoadJob(VEHICLE_PROFILE_ITEM_IMAGE_LOAD);
        mListAdapter.addItemIndexToJob(VEHICLE_PROFILE_LIST_LOAD, -1);

        this.setListAdapter(mListAdapter);
        mListAdapter.startThread();
    }

    /**
     * Queues one deletion job; the adapter picks the checked rows when the job runs, and the
     * outcome arrives through the listeners.
     */
    public void deleteSelectedItems(){
        try {
            mListAdapter.addDelayedLoadJob(VEHICLE_PROFILE_DELETE);
            mListAdapter.addItemIndexToJob(VEHICLE_PROFILE_DELETE, -1);
        }
        catch (Exception e){

        }
    }

    /**
     * Casts the host activity to the three listeners in order. If a cast fails, that listener and
     * the ones after it stay null, and the callbacks that check them are skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mDeletionCompleteListener = (DeletionCompleteListener)activity;
            mNetworkErrorsListener = (NetworkErrorsListener)activity;
            mListUpdateListener = (VehicleProfileListUpdate)activity;
        }
        catch (Exception e) {

        }
    }

    /**
     * Drops the listener references so that completions after detaching reach no activity.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        mDeletionCompleteListener = null;
        mNetworkErrorsListener = null;
        mListUpdateListener = null;
        mOldNetworkError = 0;
        ((VehicleProfileListAdapter)mListAdapter).clearSize();
    }

    public void setResources(Resources resources){
        mResources = resources;
    }

    public interface VehicleProfileListUpdate{
        void onItemUpdated(int Index, Bitmap Image, String ID, boolean needPicUpdate);
    }

    public interface DeletionCompleteListener{
        void onDeletionComplete();
    }

    public interface NetworkErrorsListener{
        void onNetworkError(int errorCode);
    }

    /**
     * Keys for the row view IDs that createAdapter hands to the adapter; FIELD_PATH maps to the
     * picture view.
     */
    public enum VehicleItemFieldName{
        FIELD_NAME,
        FIELD_MODEL,
        FIELD_MAKE,
        FIELD_PATH,
        FIELD_YEAR,
        FIELD_CHECKBOX,
        FIELD_DIRTY_MILES,
        FIELD_ACTIVE_VEHICLE_LABEL
    }
}
