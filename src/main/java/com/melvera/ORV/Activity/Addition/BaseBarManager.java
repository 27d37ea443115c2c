package com.melvera.ORV.Activity.Addition;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedHashSet;
import java.util.Stack;

/**
 * Owns the top, bottom, dialog and sync-confirm control bars of one activity. Top and bottom bars
 * can be stacked; there is only one dialog bar and one sync-confirm bar at a time.
 */
public class BaseBarManager extends BaseUserInteractionManager {
    /*
     *   Attribute
     */
    private static final String LOG_TAG = "BaseBarManager";
    public enum OutputPosition {
        TOP,
        BOTTOM
    }

    /*
     *  Private
     */
    private Handler mHandler;
    /**
     * LIFO history of replaced top bars. pushBar hides the replaced bar with GONE and popBar shows
     * it again. Created in the constructor, so never null afterwards.
     */
    private Stack<ControlBar>   mTopBarStack = null;
    private Stack<ControlBar>   mBottomBarStack = null;
    private ControlBar          mDialogBar;
    /**
     * Action id returned by ControlBar.addAction for the right button. It is only overwritten when
     * a bar with a right button is built, so otherwise it keeps the previous bar's value.
     */
    private int                 mDialogBarRightActionID;
    private ControlBar          mBottomBar;
    private ControlBar          mTopBar;
    private ControlBar          mSyncConfirmBar;
    /**
     * Kept so save/restore can rebuild the dialog bar. It is set to null when the dialog is closed
     * by a button or by the timeout.
     */
    private DialogBarDescription mDialogBarDescription;
    private DialogBarDescription mSyncConfirmDescription;
    /**
     * While true, addDialog, addBar and createDialogBar do nothing, and the last two return null.
     */
    private boolean isStopped = false;
    /**
     * Insertion-ordered and without duplicates, so adding the same dialog id twice keeps a single
     * entry.
     */
    private LinkedHashSet<Integer>  setBar; //ids of the registered dialogs, saved in save(Bundle)
    private Button              mCoulisse = null;
    /**
     * Weak, so this manager does not keep the activity alive. Each mActivity.get() may return null
     * once the activity is collected.
     */
    private final WeakReference<BaseORVActivity> mActivity;
    private ViewGroup mRootViewGroup;

    /**
     * Class which fixes the description of DialogBar
     */
    public static class DialogBarDescription extends BaseDialogBarDescription {
        /**
         * Parcelled as an ordinal after all base fields, so reordering OutputPosition breaks
         * restoring saved state.
         */
        protected OutputPosition mPosition;

        public DialogBarDescription(    int layoutId,
                                        int styleId,
                                        OutputPosition position,
                                        PatternButtonTypes patternButtonTypes,
                                        int leftButtonId,
                                        int idLeftButtonText,
                                        int rightButtonId,
                                        int idRightButtonText,
                                        int messageResourceId,
                                        String stringMessage,
                                        int idDialog,
                                        int backgroundResourceId,
                                        int delayBeforeRemove,
                                        Boolean visible) {
            super(  layoutId,
                    styleId,
                    patternButtonTypes,
                    leftButtonId,
                    idLeftButtonText,
                    rightButtonId,
                    idRightButtonText,
                    messageResourceId,
                    stringMessage,
                    idDialog,
                    backgroundResourceId,
                    delayBeforeRemove,
                    visible);
            mPosition = position;
        }

        protected DialogBarDescription(Parcel in) {
            super(in);
            // Must be read last, because writeToParcel appends it after super.writeToParcel.
            mPosition = OutputPosition.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mPosition.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DialogBarDescription> CREATOR = new Creator<DialogBarDescription>() {
            @Override
            public DialogBarDescription createFromParcel(Parcel in) {
                return new DialogBarDescription(in);
            }

            @Override
            public DialogBarDescription[] newArray(int size) {
                return new DialogBarDescription[size];
            }
        };
    }

    /**
     * A null bundle is ignored. Only non-null entries are written, so restore reads null for
     * missing keys.
     */
    @Override
    public void save(Bundle outState){
        if(outState != null) {
            if(setBar != null) {
                outState.putSerializable("setBar", setBar);
            }
            if(mDialogBarDescription != null){
                outState.putParcelable("mDialogBarDescription", mDialogBarDescription);
            }
            if(mSyncConfirmDescription != null){
                outState.putParcelable("mSyncConfirmDescription", mSyncConfirmDescription);
            }
        }
    }

    /**
     * The saved descriptions are re-added even when the bundle is null, so the current fields are
     * rebuilt as well. The dialog bar is added before the sync bar so that the SYNC_CONFIRM branch
     * of addBar can see whether the dialog bar is visible.
     */
    @Override
    public void restore(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            setBar = (LinkedHashSet<Integer>) savedInstanceState.getSerializable("setBar");
            mDialogBarDescription = savedInstanceState.getParcelable("mDialogBarDescription");
            mSyncConfirmDescription = savedInstanceState.getParcelable("mSyncConfirmDescription");

        }
        if(mDialogBarDescription != null){
            addDialog(mDialogBarDescription);
        }

        if(mSyncConfirmDescription != null){
            addDialog(mSyncConfirmDescription);
        }
    }

    @Override
    public void start() {
        isStopped = false;
    }

    @Override
    public void stop() {
        // Dropping every pending message stops a dialog timeout from firing while stopped. The
        // timeout is not rescheduled on start().
        isStopped = true;
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    protected LinkedHashSet<Integer> getSetDialog(){
        if(setBar == null) {
            setBar = new LinkedHashSet<Integer>();
        }
        return setBar;
    }

    @Override
    protected void addPatternDialog(BaseDialogBarDescription baseDBD){
        getSetDialog().add(baseDBD.getId());
    }

    @Override
    protected void addCustomDialog(BaseDialogBarDescription baseDBD){
        getSetDialog().add(baseDBD.getId());
    }

    public boolean isAvailableDialogs(){
        return getSetDialog().size() > 0;
    }

    public ArrayList<Integer> getIdAvailableDialogs(){
        // Returns null, not an empty list, when no dialog is registered. The list is a copy in
        // insertion order.
        return (getSetDialog().size() > 0)? new ArrayList<Integer>(getSetDialog()):null;
    }

    /**
     * Shows a dialog bar and wires its two buttons and its optional timeout. Both a button click
     * and the timeout unregister the id, clear the description and forward to the activity's
     * onClick.
     */
    protected void addDialog(DialogBarDescription dialogBD) {
        if(!isStopped) {
            // Remove existing dialog bar if there is one

            switch (dialogBD.mPatternBT){
                case SYNC_CONFIRM:
                    break;
                default:
                    if (mDialogBar != null) {
                        if (mHandler != null) {
                            mHandler.removeMessages(mDialogBar.hashCode());
                        }
                        setDialogBarVisibility(false);
                        mRootViewGroup.removeView(mDialogBar);
                    }
            }
            // msg.what carries the hashCode of the bar that scheduled the timeout. Passing it on
            // makes the hide apply only if that same bar is still current, so an old timeout does
            // not hide a newer bar.
            Handler.Callback hCallback = new Handler.Callback(){
                @Override
                public boolean handleMessage(Message msg) {
                    if(setBar != null) {
                        setBar.remove((Integer) msg.arg1);
                    }
                    mDialogBarDescription = null;
                    setDialogBarVisibility(false, msg.what);
                    mActivity.get().onClick(ID_TIMEOUT_EVENT_ID, msg.arg1);
                    return false;
                }
            };
            // The Handler is built only once, so only the first callback is ever installed. The
            // callback only reads fields, so later dialogs are still served.
            if(mHandler == null) {
                mHandler = new Handler(hCallback);
            }
            ControlBar bar = addBar( dialogBD,
                    new ORVActivityOnClickListner(dialogBD.getId(), dialogBD.mLeftButtonId, new ORVActivityOnClick() {
                        @Override
                        public void onClick(int idButton, int idDialogBar) {
                            if(setBar != null) {
                                setBar.remove((Integer) idDialogBar);
                            }
                            if (mHandler != null && mDialogBar != null) {
                                mHandler.removeMessages(mDialogBar.hashCode());
                            }
                            mDialogBarDescription = null;
                            setDialogBarVisibility(false);
                            mActivity.get().onClick(idButton, idDialogBar);
                        }
                    }),
                    new ORVActivityOnClickListner(dialogBD.getId(), dialogBD.mRightButtonId, new ORVActivityOnClick() {
                        @Override
                        public void onClick(int idButton, int idDialogBar) {
                            if(setBar != null) {
                                setBar.remove((Integer) idDialogBar);
                            }
                            if (mHandler != null && mDialogBar != null) {
                                mHandler.removeMessages(mDialogBar.hashCode());
                            }
                            mDialogBarDescription = null;
                            setDialogBarVisibility(false);
                            mActivity.get().onClick(idButton, idDialogBar);
                        }
                    })
            );
            // A sync-confirm bar keeps the visibility chosen by addBar. Other bars apply the
            // mVisible of the description that addBar has just stored.
            switch (dialogBD.mPatternBT){
                case SYNC_CONFIRM:
                    break;
                default:
                    setDialogBarVisibility(mDialogBarDescription.mVisible);
            }
            // The delay is in seconds: mDelaySec 5 posts the message after 5 * 1000 = 5000 ms.
            // Zero or negative means the bar has no timeout. arg1 is the dialog id to unregister.
            if(dialogBD.mDelaySec > 0 && bar != null && bar == mDialogBar) {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(getDialogBar().hashCode(), dialogBD.getId(), 0, null),
                        dialogBD.mDelaySec * 1000);
            }
        }
    }

    /**
     * Builds the bar and installs it as the sync-confirm bar or as the dialog bar, removing the
     * previous one from the root view first. Returns null when stopped.
     */
    protected ControlBar addBar( DialogBarDescription dialogBD,
                                 ORVActivityOnClickListner leftHandler,
                                 ORVActivityOnClickListner rightHandler){
        ControlBar c = null;
        if(!isStopped) {
            switch (dialogBD.mPatternBT) {
                case SYNC_CONFIRM:
                    if (mSyncConfirmBar != null) {
                        mRootViewGroup.removeView(mSyncConfirmBar);
                    }
                    mSyncConfirmDescription = dialogBD;
                    mSyncConfirmBar = createDialogBar(mSyncConfirmDescription, leftHandler, rightHandler);

                    // A visible dialog bar takes priority. The sync bar stays INVISIBLE underneath
                    // until setDialogBarVisibility(false) reveals it.
                    if (isDialogBarVisible()) {
                        mSyncConfirmBar.setVisibility(View.INVISIBLE);
                        mDialogBar.setVisibility(View.VISIBLE);
                        // Set on the sync description even though that bar is kept invisible here.
                        mSyncConfirmDescription.mVisible = true;
                        mDialogBar.bringToFront();
                    } else {
                        if (mCoulisse != null) {
                            mCoulisse.setVisibility(View.VISIBLE);
                        }
                        mSyncConfirmBar.bringToFront();
                    }
                    c =  mSyncConfirmBar;
                    break;
                default:
                    if (mDialogBar != null) {
                        setDialogBarVisibility(false);
                        mRootViewGroup.removeView(mDialogBar);
                    }
                    mDialogBarDescription = dialogBD;
                    mDialogBar = createDialogBar(mDialogBarDescription, leftHandler, rightHandler);
                    // The coulisse is brought forward first so that the dialog bar ends up above
                    // it.
                    if (mCoulisse != null) {
                        mCoulisse.setVisibility(View.VISIBLE);
                        mCoulisse.bringToFront();
                    }
                    mDialogBar.bringToFront();
                    c = mDialogBar;
                    break;
            }
        }
        return c;
    }

    /** createDialogBar()
     *  Create and return your dialogbar
     *
     * @param dialogBD      layout description to apply to this view
     * @param leftHandler   listener for left button
     * @param rightHandler  listener for right button
     * @return              the dialog bar created, or null if stopped
     */
    protected ControlBar createDialogBar(DialogBarDescription dialogBD,
                                         ORVActivityOnClickListner leftHandler,
                                         ORVActivityOnClickListner rightHandler){
        ControlBar c = null;
        if(!isStopped) {
            c =
                    addControlBar(dialogBD.mLayoutId);

            c.specifyActionStyle(dialogBD.mStyleId);
            c.setBackgroundColor(this.getColor(dialogBD.mColor));
            // A message resource is used only when its id is positive and its text is non-empty.
            // Otherwise the literal string is used if non-empty, and otherwise no title is set.
            if(dialogBD.mMessageResourceId > 0
             && !this.getString(dialogBD.mMessageResourceId).isEmpty()) {
                c.setMultilineTitle(this.getString(dialogBD.mMessageResourceId));
            } else if(dialogBD.mMessageString != null
                    && !dialogBD.mMessageString.isEmpty()) {
                c.setMultilineTitle(dialogBD.mMessageString);
            }

            // A button is added only when its text resource id is positive and resolves to
            // non-empty text, so a bar can have zero, one or two actions.
            if(dialogBD.mLeftButtonTextResourceId > 0
             && !this.getString(dialogBD.mLeftButtonTextResourceId).isEmpty()) {
                c.addAction(this.getString(dialogBD.mLeftButtonTextResourceId), ControlBar.Alignment.LEFT, leftHandler);
            }

            if(dialogBD.mRightButtonTextResourceId > 0
             && !this.getString(dialogBD.mRightButtonTextResourceId).isEmpty()) {
                mDialogBarRightActionID = c.addAction(this.getString(dialogBD.mRightButtonTextResourceId), ControlBar.Alignment.RIGHT, rightHandler);
            }
        }
        return c;
    }

    /** createBottomBar()
     * {@link #createBottomBar(int)}
     * Create your bottom bar with standard style
     *
     * @return      a reference to bottombar created
     */
    public ControlBar createStandardBottomBar(){
        return createBottomBar(R.layout.view_controlbar_bottom);
    }

    /** createBottomBar()
     * Create your bottom bar regarding to the layout style given as parameter.
     *
     * This method is called to create your customized bottom bar.
     *
     * To inflate/create the bottom bar, use the protected method {@link
     * #addControlBar(int)}. It return a pointer to the GUI representation
     * of your bottom bar. The method create also customs listeners to
     * define default beahavior of the bar.
     *
     * You can create multiple type of bottom bar according the activity/layout
     *
     * @param layout_id     visual control bar style as defined in resources
     * @return              a reference to bottombar created
     */
    public ControlBar createBottomBar(int layout_id){
        //Remove the existing bar
        removeBottomBar();

        //Create bottom bar
        mBottomBar = addControlBar(layout_id);

        // Register context menu
        mActivity.get().registerForContextMenu(mBottomBar);
        mBottomBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Return true to prevent standard onCreateContextMenu() listener to be called.
                return true;
            }
        });

        return mBottomBar;
    }

    /** addStandardBottomBar()
     * {@link #addBottomBar(int)}
     */
    public void addStandardBottomBar(){
        addBottomBar(R.layout.view_controlbar_bottom);
    }

    /** AddBottomBar()
     * {@link #createBottomBar(int)}
     * Forces the add of Bottom Bar in screen
     * If previously Bar exists, push on the stack
     *
     * @param layout_id     visual control bar style as defined in resources
     */
    public void addBottomBar(int layout_id){
        // Unlike createBottomBar, the current bar is hidden and stacked rather than removed, so
        // popBottomBar can restore it.
        pushBar(mBottomBar, mBottomBarStack);
        mBottomBar = addControlBar(layout_id);

        // Register context menu
        mActivity.get().registerForContextMenu(mBottomBar);
        mBottomBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Return true to prevent standard onCreateContextMenu() listener to be called.
                return true;
            }
        });
    }


    /** removeBottomBar()
     * Remove the view from the screen
     * Update internal attribute to reflect the real value
     *
     */
    public void removeBottomBar(){
        if(mBottomBar != null) {
            mRootViewGroup.removeView(mBottomBar);
            mBottomBar = null;
        }
    }

    /** addTopBar()
     * {@link #createStandardTopBar(boolean)}
     * Forces the add of TopBar in screen
     * If previously Bar exists, push on the stack
     *
     * @param withBackButton  true to use the layout with a back button
     */
    public void addStandardTopBar(boolean withBackButton){
        addTopBar(  (withBackButton?R.layout.view_controlbar_top:
                                    R.layout.view_controlbar_top_without_back_button));
    }

    /** addTopBar()
     * {@link #createTopBar(int)}, {@link #removeTopBar()}
     *
     * Forces the add of TopBar in screen
     * If previously Bar exists, push on the stack
     *
     * @param layout_id     visual control bar style as defined in resources
     */
    public void addTopBar(int layout_id) {
        // Pushes the current top bar so popTopBar can bring it back. A null current bar is not
        // pushed.
        pushBar(mTopBar, mTopBarStack);
        mTopBar = addControlBar(layout_id);
        mTopBar.setFontSizeId(R.dimen.text_size_90_sp);
        mTopBar.setCreateCaret(false);
    }

    /** createStandardTopBar()
     * Create your top bar with standard style
     *
     * @param withBackButton        true to use the layout with a back button
     * @return                      a reference to top bar created
     */
    public ControlBar createStandardTopBar(boolean withBackButton){
        return createTopBar(    (withBackButton?R.layout.view_controlbar_top:
                            R.layout.view_controlbar_top_without_back_button));
    }

    /** createTopBar()
     *
     * Create your top bar
     *
     * To inflate/create the top bar, use the protected method {@link #addControlBar(int)}.
     * It return a pointer to the GUI representation of your top bar.
     *
     * You can create multiple type of top bar according the activity/layout
     *
     * @param layout_id     visual control bar style as defined in resources
     * @return              a reference to topbar created
     */
    protected ControlBar createTopBar(int layout_id){

        //Remove the existing bar
        removeTopBar();

        //Create top bar
        mTopBar = addControlBar(layout_id);
        mTopBar.setFontSizeId(R.dimen.text_size_90_sp);
        mTopBar.setCreateCaret(false);

        return mTopBar;
    }

    /** removeTopBar()
     * Remove the view from the screen
     * Update internal attribute to reflect the real value
     *
     */
    public void removeTopBar(){
        if(mTopBar != null) {
            mRootViewGroup.removeView(mTopBar);
            mTopBar = null;
        }
    }

    /** addEmptyBottomBar()
     * Add an empty style controlbar only for alignment with content
     *
     * use R.layout.orv_empty_control_bar for this purpose
     *
     */
    public void addEmtyBottomBar(){

        addBottomBar(R.layout.orv_empty_control_bar);
    }

    /**
     *  Show or hide the current dialogBar and enable/disable associated
     *  BottomBar, hide additionnal coulisse
     *
     * @param isVisible true = show dialogbar
     *                  false = don't show dialogbar
     */
    public void setDialogBarVisibility(boolean isVisible) {
        // A hash of 0 makes hiding apply whatever the current dialog bar is.
        setDialogBarVisibility(isVisible, 0);
    }

    /**
     *  Show or hide the current dialogBar and enable/disable associated
     *  BottomBar, hide additionnal coulisse
     *
     *
     * @param isVisible true = show dialogbar
     *                  false = don't show dialogbar
     * @param hash unique identifier of the DialogBar. If 0, the bar is hidden whatever its identifier
     */
    public void setDialogBarVisibility(boolean isVisible, int hash) {
        // When showing, the bottom bar becomes INVISIBLE and keeps its layout space. The dialog
        // bar is shown only if one exists.
        if (isVisible) {
            if (mBottomBar != null) {
                mBottomBar.setVisibility(View.INVISIBLE);
            }
            if (mDialogBar != null) {
                if (mCoulisse != null) {
                    mCoulisse.setVisibility(View.VISIBLE);
                    mCoulisse.bringToFront();
                }
                if (mDialogBarDescription != null) {
                    mDialogBarDescription.mVisible = true;
                }
                mDialogBar.setVisibility(View.VISIBLE);
                mDialogBar.bringToFront();
            }
        } else {
            // With a non-zero hash, the bar is only hidden if it is still the one that hash came
            // from, which is how the timeout of a replaced bar is ignored.
            if (hash == 0 || mDialogBar.hashCode() == hash) {
                if (mDialogBar != null) {
                    if (mDialogBarDescription != null) {
                        mDialogBarDescription.mVisible = false;
                    }
                    mDialogBar.setVisibility(View.INVISIBLE);
                    if (mCoulisse != null) {
                        mCoulisse.setVisibility(View.GONE);
                    }
                }
                // When the dialog bar is hidden, a pending sync-confirm bar is shown in its place.
                // The bottom bar is shown only when there is no sync bar.
                if (mSyncConfirmBar != null) {
                    mSyncConfirmBar.setVisibility(View.VISIBLE);
                    if (mCoulisse != null) {
                        mCoulisse.setVisibility(View.VISIBLE);
                        mSyncConfirmBar.bringToFront();
                    }
                } else if (mBottomBar != null) {
                    mBottomBar.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /** addControlBar()
     *  java.lang.NullPointerException
     *  android.view.InflateException
     *
     * Inflate the view from XML resource then insert the view
     * into the main view, before the exit layout if there is one
     *
     * @param layout_id     layout id from resources
     * @return              the control bar created
     */
    protected ControlBar addControlBar(int layout_id) {
        // Adds the bar to the activity's root view, which was captured in the constructor.
        return addControlBar(layout_id, mRootViewGroup);
    }

    /** addControlBar()
     *  java.lang.NullPointerException
     *  android.view.InflateException
     *
     * Inflate the view from XML resource then insert the view
     * into root_view, before the exit layout if there is one
     *
     * @param layout_id     layout id from resources
     * @return              the control bar created
     */
    protected ControlBar addControlBar(int layout_id, ViewGroup root_view) {
        // Returns null if the activity is gone, inflation fails or the layout root is not a
        // ControlBar. The error is only logged.
        ControlBar controlBar = null;
        try {
            LayoutInflater layoutInflater
                    = mActivity.get().getLayoutInflater();

            // Not attached yet, so the root only supplies layout params and the insert position
            // can be chosen below.
            controlBar = (ControlBar)layoutInflater.inflate(
                    layout_id, root_view,
                    false);

            View layoutExit = mActivity.get().findViewById(R.id.layoutExit);
            int index = -1;
            if(layoutExit != null) {
                index = root_view.indexOfChild(layoutExit);
            }
            // Inserting before layoutExit keeps the exit layout drawn above the new bar. This goes
            // through addView(View, int), so the MainLayoutRootView override of addView(View) is
            // not involved on this path.
            if (index != -1) {
                root_view.addView(controlBar, index);
            } else {
                root_view.addView(controlBar);
            }
        } catch (NullPointerException exception) {
            Log.e(LOG_TAG, "NullPointerException in addControlBar() : " + exception.getMessage());
        } catch (InflateException exception) {
            Log.e(LOG_TAG, "InflateException in addControlBar() : " + exception.getMessage());
        } catch (ClassCastException exception) {
            Log.e(LOG_TAG, "Can't cast view to ControlBar in addControlBar() : " + exception.getMessage());
        }

        return controlBar;
    }

    /** isDialogBarVisible()
     * Return the dialog bar visible state
     *
     * @return  true if enable otherwise false
     */
    public boolean isDialogBarVisible(){
        // True only when a dialog bar exists and is VISIBLE. INVISIBLE and GONE both count as not
        // visible.
        return (mDialogBar != null? (mDialogBar.getVisibility() == View.VISIBLE?true:false):false);
    }

    /** removeSyncConfirmControlBar()
     * Remove the sync confirm bar from the screen and show the bottom bar again
     */
    public void removeSyncConfirmControlBar(){
        if(mSyncConfirmBar != null) {
            mRootViewGroup.removeView(mSyncConfirmBar);
            mSyncConfirmBar = null;
            // The coulisse is hidden only if no dialog bar still needs it.
            if (isDialogBarVisible() != true) {
                if (mCoulisse != null) {
                    mCoulisse.setVisibility(View.GONE);
                }
            }
            if (mBottomBar != null) {
                mBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Allow to bring in front the  Dialog bar
     */
    public void bringDialogBarToFront(){
        if(isDialogBarVisible()) {
            mDialogBar.bringToFront();
        }
    }

    /** popTopBar()
     * Restore the previous TopBar on the application.
     *
     * If a previous bar exists, return this previous bar,
     * otherwise return the current one
     *
     * @return      The restored bar
     */
    public ControlBar popTopBar(){
        mTopBar = popBar(mTopBar, mTopBarStack);
        return mTopBar;
    }


    /** popBottomBar()
     * Restore the previous BottomBar on the application.
     *
     * If a previous bar exists, return this previous bar,
     * otherwise return the current one
     *
     * @return      The restored bar
     */
    public ControlBar popBottomBar(){
        mBottomBar = popBar(mBottomBar, mBottomBarStack);
        return mBottomBar;
    }

    /**
     * Returns current_holder unchanged when the stack is empty, so the caller keeps its current
     * bar. Otherwise the current bar is removed from the view and the popped bar is made visible.
     */
    private ControlBar popBar(ControlBar current_holder, Stack<ControlBar> stack){

        if(!stack.isEmpty()) {

            if(current_holder != null) {
                // Remove current top bar
                mRootViewGroup.removeView(current_holder);
            }
            //Restore previous top bar
            try{
                current_holder = stack.pop();
            }catch (EmptyStackException e){
                Log.e(LOG_TAG,"Not top control bar in stack");
            }
            //Display top bar on screen
            if(current_holder != null) {
                current_holder.setVisibility(View.VISIBLE);
            }
        }
        return current_holder;
    }

    /** pushBar()
     * Hide current bar
     * Put it at the top of a stack
     * This stack as a lifo behavior
     *
     * @param bar               bar to push to the stack
     */
    protected void pushBar(ControlBar bar, Stack<ControlBar> stack){

        // GONE releases the bar's layout space while it waits on the stack.
        if(bar != null)
        {
            bar.setVisibility(View.GONE);
            if (null == stack) {
                stack = new Stack<ControlBar>();
            }
            stack.push (bar);
        }
    }

    protected String getString(int resId){
        // Returns null when the activity has been collected.
        return (mActivity.get() != null? mActivity.get().getString(resId):null);
    }

    protected int getColor(int resId){
        // Returns 0 when the activity has been collected.
        return (mActivity.get() != null? mActivity.get().getResources().getColor(resId): 0);
    }

    /**
     * Getter
     */

    public final int getRightDialogBarActionID(){ return mDialogBarRightActionID; }
    public final ControlBar getBottomBar() { return mBottomBar; }
    public final ControlBar getTopBar() { return mTopBar; }
    public final ControlBar getDialogBar() { return mDialogBar; }
    public final ControlBar getSyncConfirmBar() { return mSyncConfirmBar; }
    public final Button getCoulisse() { return mCoulisse; }
    public final DialogBarDescription getDialogDescription() { return mDialogBarDescription; }

    public BaseBarManager(BaseORVActivity activity){
        // The root view is read once here, so bars always go into the view group that existed at
        // construction.
        mActivity = new WeakReference(activity);
        mRootViewGroup = mActivity.get().getRootView();
        mTopBarStack = new Stack<ControlBar>();
        mBottomBarStack = new Stack<ControlBar>();
        isStopped = false;
    }
}
