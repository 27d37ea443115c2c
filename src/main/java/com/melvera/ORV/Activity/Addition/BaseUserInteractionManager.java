/*
 * Declares the shared pieces a dialog-bar manager builds on: fixed button and event ids, the
 * button-pattern enum, a click adapter and a Parcelable dialog description.
 * ORVActivityOnClickListner turns a plain view click into an ORVActivityOnClick call that carries
 * both the button id and the dialog id it was built with. BaseDialogBarDescription holds
 * everything needed to rebuild a dialog bar, and writes and reads it through a Parcel in one fixed
 * field order. Subclasses supply the lifecycle (save, restore, start, stop) and the two hooks that
 * register pattern and custom dialogs.
 */
package com.melvera.ORV.Activity.Addition;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

public abstract class BaseUserInteractionManager {
    /**
     * Error TAG for Debug
     */
    private static final String LOG_TAG = "BaseUserInteractionManager";

    /**
     * Static Constants IDs each Dialog Bar must have one
     */
    public static final int ID_TIMEOUT_EVENT_ID = 5992547;

    /**
     * Fixed button ids. A listener reports whichever id it was given, so receivers compare against
     * these values.
     */
    public static final int ID_DONE_BUTTON_ID = 5279186;
    public static final int ID_OK_BUTTON_ID = 5093614;
    public static final int ID_CANCEL_BUTTON_ID = 5027583;
    public static final int ID_YES_BUTTON_ID = 5172351;
    public static final int ID_NO_BUTTON_ID = 5188137;

    public static final int ID_LEFT_BUTTON_ID = 5343834;
    public static final int ID_RIGHT_BUTTON_ID = 5358109;

    /**
     *  Pattern of button Types
     */
    public enum PatternButtonTypes {
        /**
         * Ordinals are what goes into a Parcel, so reordering or inserting constants changes how
         * already saved descriptions are restored.
         */
        NONE,
        SYNC_CONFIRM,
        OK,
        CANCEL,
        OK_CANCEL,
        YES_NO,
        DONE,
        PAUSE_RESUME,
        CUSTOM
    }

    public interface ORVActivityOnClick {
        void onClick(       int idButton,
                            int idDialogBar);
    }

    /** ORVActivityOnClickListner
     *
     *  Internal utility to ensure passing in parameters the BarControl id.
     *
     */
    public static class ORVActivityOnClickListner implements View.OnClickListener{

        /**
         * Both ids default to 0, so a listener built with 0 reports 0 for that id.
         */
        private int mIdDialogBar=0;
        private int mIdButton=0;
        private ORVActivityOnClick mListner=null;

        public ORVActivityOnClickListner(int idDialogBar,
                                            int idButton,
                                            ORVActivityOnClick listner){
            mIdDialogBar = idDialogBar;
            mIdButton = idButton;
            mListner = listner;
        }

        @Override
        public void onClick(View v) {
            // A null listener makes the click a no-op instead of throwing.
            if(mListner != null){
                // Argument order is button id first, then dialog id, matching the interface
                // signature.
                mListner.onClick(mIdButton, mIdDialogBar);
            }
        }
    }

    /**
     *  Description of a dialog bar
     */
    protected static class BaseDialogBarDescription implements Parcelable {
        protected int mLayoutId;
        protected int mStyleId;
        protected PatternButtonTypes mPatternBT;
        protected int mLeftButtonId;
        protected int mLeftButtonTextResourceId;
        protected int mRightButtonId;
        protected int mRightButtonTextResourceId;
        protected int mMessageResourceId;
        protected String mMessageString;
        protected int mColor;
        protected int mDelaySec;
        protected boolean mVisible;
        protected int mDialogId;

        public BaseDialogBarDescription(    int layoutId,
                                            int styleId,
                                            PatternButtonTypes patternButtonTypes,
                                            int leftButtonId,
                                            int idLeftButtonText,
                                            int rightButtonId,
                                            int idRightButtonText,
                                            int messageResourceId,
                                            String stringMessage,
                                            int dialogId,
                                            int backgroundResourceId,
                                            int delayBeforeRemove,
                                            Boolean visible) {
            mLayoutId = layoutId;
            mStyleId = styleId;
            mPatternBT = patternButtonTypes;
            mLeftButtonId = leftButtonId;
            mLeftButtonTextResourceId = idLeftButtonText;
            mRightButtonId = rightButtonId;
            mRightButtonTextResourceId = idRightButtonText;
            mMessageResourceId = messageResourceId;
            mMessageString = stringMessage;
            // Stores the background resource id as given, not a resolved color value.
            mColor = backgroundResourceId;
            mDelaySec = delayBeforeRemove;
            // A null visible flag means the bar starts visible.
            mVisible = (visible == null? true:visible);
            // The id falls back in turn. With dialogId 0 and messageResourceId 42 the id is 42.
            // With both at 0 or below it becomes -1 and an error is logged.
            if(dialogId > 0) {
                mDialogId = dialogId;
            }else if(messageResourceId > 0){
                mDialogId = messageResourceId;
            } else {
                mDialogId = -1;
                Log.e(LOG_TAG,
                      "Insufficient data set to generate dialog description. Do not set the id dialog");
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, starting with mDialogId.
         * Any change to one side must be mirrored on the other.
         */
        protected BaseDialogBarDescription(Parcel in) {
            mDialogId = in.readInt();
            mLayoutId = in.readInt();
            mStyleId = in.readInt();
            int patternBT = in.readInt();
            // -1 is the marker written for a null pattern, so a null pattern survives the round
            // trip.
            mPatternBT = patternBT < 0 ? null : PatternButtonTypes.values()[patternBT];
            mLeftButtonId = in.readInt();
            mLeftButtonTextResourceId = in.readInt();
            mRightButtonId = in.readInt();
            mRightButtonTextResourceId = in.readInt();
            mMessageResourceId = in.readInt();
            mMessageString = in.readString();
            mColor = in.readInt();
            mDelaySec = in.readInt();
            // The boolean travels as a byte, 1 for true and 0 for false.
            mVisible = in.readByte() != 0;
        }

        public int getId(){
            return mDialogId;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mDialogId);
            dest.writeInt(mLayoutId);
            dest.writeInt(mStyleId);
            // Writes -1 for a null pattern, which the Parcel constructor turns back into null.
            dest.writeInt(mPatternBT != null ? mPatternBT.ordinal() : -1);
            dest.writeInt(mLeftButtonId);
            dest.writeInt(mLeftButtonTextResourceId);
            dest.writeInt(mRightButtonId);
            dest.writeInt(mRightButtonTextResourceId);
            dest.writeInt(mMessageResourceId);
            dest.writeString(mMessageString);
            dest.writeInt(mColor);
            dest.writeInt(mDelaySec);
            dest.writeByte((byte) (mVisible ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    /**
     *   Interface
     */
    abstract public void save(Bundle outState);
    /**
     * restore receives the Bundle that save filled; implementations should cope with a null
     * Bundle.
     */
    abstract public void restore(Bundle savedInstanceState);
    abstract public void start();
    abstract public void stop();

    /**
     * Private abstract local interface to implement
     */
    abstract protected void addPatternDialog(BaseDialogBarDescription baseDBD);
    /**
     * Both hooks receive the whole description, so an implementation can key on getId() or on any
     * other field.
     */
    abstract protected void addCustomDialog(BaseDialogBarDescription baseDBD);

}
