package com.quanotra.SmartEco.InAppStore;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalitycsTools
{
    /**
     * Creates the shared tracker. Until this runs, every report method quietly drops its hit. With
     * isDebug set, the dry-run flag stops hits from being sent to Google Analytics.
     */
    public static void Init(final Context context, final boolean isDebug, final int xmlResourceId) {

            mTracker = GoogleAnalytics.getInstance(context).newTracker(xmlResourceId);
            GoogleAnalytics.getInstance(context).setDryRun(isDebug);
    }

    /**
     * Sends queued hits now instead of waiting for the next automatic dispatch.
     */
    public static void pushData(final Context context) {GoogleAnalytics.getInstance(context).dispatchLocalHits();}

    // the text of each action is sent as the event action
    public enum GAAction{
        SAVE("Save"),
        POST("Post"),
        SHOW("Show"),
        REGISTER("Register");

        private final String text;

        GAAction(final String text){
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public interface GAMetricTrackable{
        String getGAMetricTrakableName();
    }

    private static Tracker mTracker = null;
    /**
     * Last screen name sent, so repeat calls with the same name send one hit only.
     */
    private static String mLastScreenName = null;

    /**
     * Fires a screen event for the passed trackable, so that GA can keep track of the screen views.
     * @param trackable - the object to report; ignored unless it is a GAMetricTrackable
     */
    public static void reportActivityIfTrackable(final Object trackable){
        if(trackable != null && trackable instanceof GAMetricTrackable){
            String newScreenName;
            newScreenName = ((GAMetricTrackable)trackable).getGAMetricTrakableName();

            if(newScreenName == null)
                throw new IllegalArgumentException("Method getGAMetricTrakableName() of class " + trackable.getClass().getName() + " should not return null");
            else if(!newScreenName.equals(mLastScreenName))
            {
                // Updated even while the tracker is null, so a screen reported before Init is not
                // sent again after Init.
                mLastScreenName = newScreenName;
                if(mTracker != null){
                    mTracker.setScreenName(newScreenName);
                    // Every screen view carries custom dimension 1 set to "Free". reportActivity
                    // sends the same.
                    mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, "Free").build());
                }
            }
        }

    }

    /**
     * Fires an event for the passed parameters, so that GA can keep track of these events.
     * @param category - the category of event
     * @param action - the action of event
     * @param label - the label of event
     * @param value - the value to associate with event
     */
    public static void reportEvent(String category, String action, String label, long value)
    {
        // category and action should not be null
        if(category == null){
            throw new IllegalArgumentException("Category should not be null");
        }

        if(action == null){
            throw new IllegalArgumentException("Action should not be null");
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);

        //label should be null by default
        if(label != null){
            builder = builder.setLabel(label);
        }

        //value should be maximum long value by default
        if(value != Long.MAX_VALUE){
            builder = builder.setValue(value);
        }

        //tracker is null until Init has been called
        if(mTracker != null){
            mTracker.send(builder.build());
        }
    }

    /**
     * ml is the event value. Long.MAX_VALUE means no value is attached.
     */
    public static void reportEvent(GAMetricTrackable category, GAAction action, String label,long ml){
        if(category == null){
            throw new IllegalArgumentException("Category should not be null");
        }

        if(action == null){
            throw new IllegalArgumentException("Action should not be null");
        }

        reportEvent(category.getGAMetricTrakableName(), action.toString(), label, ml);
    }

    /**
     * A null category is not caught here; the String overload rejects it.
     */
    public static void reportEvent(String category, GAAction action, String label, long ml)
    {
        if(action == null){
            throw new IllegalArgumentException("Action should not be null");
        }

        reportEvent(category, action.toString(), label, ml);
    }

    public static void reportEvent(String category, GAAction action, String label)
    {
        reportEvent(category, action, label,Long.MAX_VALUE);
    }

    public static void reportEvent(String category, GAAction action)
    {
        reportEvent(category, action,null);
    }

    public static void reportEvent(GAMetricTrackable category, GAAction action, String label){
        reportEvent(category, action, label, Long.MAX_VALUE);
    }

    public static void reportActivity(Activity activity)
    {
        //tracker is null until Init has been called
        if(mTracker != null) {
            // Uses the full class name and leaves mLastScreenName unchanged. A later
            // reportActivityIfTrackable with the previous name is therefore still skipped.
            mTracker.setScreenName(activity.getClass().getName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, "Free").build());
        }
    }
}
