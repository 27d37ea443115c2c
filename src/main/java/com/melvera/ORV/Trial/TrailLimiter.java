/*
 * TrailLimiter caps how many public trails can be followed when the build configuration enables
 * the limit. prepareTrailLimitsUI reads the allowed and current counts from the followed-trails
 * store, decides whether this trail fits, and shows a TrialMessageDialogEx targeted at the calling
 * fragment with request code 4096. The fragment's result is then matched by isOkAction against
 * that same code, after which setTrailFollowed records the trail with the current ISO 8601 time.
 * checkTrial bundles the flow: it starts the dialog when the limit applies, or records the trail
 * itself and runs the given action.
 */
package com.melvera.ORV.Trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.melvera.ORV.R;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.ISO8601DateParser;
import com.quanotra.EML.Outdoor.FollowedPublicTrails;
import com.quanotra.EML.Outdoor.PublishedDataProvider;

import java.util.Calendar;

//-----------------------------------------------------------------------------
public class TrailLimiter {
    //-----------------------------------------------------------------------------
    private static final String TAG = "TrailLimiter";

    //-----------------------------------------------------------------------------
    public static enum CheckResult {
        /**
         * STARTED means the dialog is showing and the outcome arrives later as the target
         * fragment's result; DISABLED means no limit applies; ERROR covers bad input and failing
         * store calls.
         */
        STARTED,
        DISABLED,
        ERROR
    }

    //-----------------------------------------------------------------------------
    public static CheckResult prepareTrailLimitsUI(Fragment frag,
                                                   FragmentManager fm,
                                                   int trailID) {
        if ((frag == null) || (fm == null)) {
            Log.v(TAG, "invalid input parameters");
            return CheckResult.ERROR;
        }

        // start preparing mechanism here
        Resources res = frag.getResources();
        if (res == null) {
            Log.v(TAG, "Error: getResources() return null ");
            return CheckResult.ERROR;
        }

        // the trail limit is applied only when the build configuration enables it
        boolean applicable = false;
        // A missing resource leaves applicable false, so the check reports DISABLED rather than
        // ERROR.
        try
        {
            applicable = res.getBoolean(R.bool.build_configuration_trail_limit);
        }
        catch (Resources.NotFoundException ex)
        {
            Log.v(TAG, "resource error!", ex);
        }
        if (!applicable) {
            return CheckResult.DISABLED;
        }

        ORVLiveDBManager ld = new ORVLiveDBManager();
        FollowedPublicTrails ft = ld.getFollowedPublicTrails();

        // If getAvailableCount throws, allowed stays 0, so that failure and a non-positive limit
        // both end in ERROR below.
        int allowed = 0;
        try {
            allowed = ft.getAvailableCount();
        } catch (Exception e) {
            Log.v(TAG, "failed getAvailableCount call ", e);
        }
        if (allowed <= 0) {
            Log.v(TAG, "invalid <allowed> value");
            return CheckResult.ERROR;
        }

        int count = 0;
        try {
            count =  ft.getCount();
            Log.v(TAG, "avail count=" + Integer.toString(count));
        } catch (Exception e) {
            Log.v(TAG, "failed getCount call ", e);
            return CheckResult.ERROR;
        }

        TrialMessageDialogEx.TrialDialogMode mode;
        try {
            // Worked example with allowed 3: a trail already in the list is allowed and count is
            // clamped to at most 3; a new trail with count 2 becomes 3, which is not above 3, so
            // it is allowed and the dialog shows 3 of 3; a new trail with count 3 becomes 4, so it
            // is forbidden and count is reset to 3.
            boolean contain = ft.hasTrail(Integer.toString(trailID));
            if (contain) { // passed - already in list
                mode = TrialMessageDialogEx.TrialDialogMode.MODE_ALLOWED;
                if (count > allowed) // just in case
                    count = allowed;
            } else if (++count > allowed) {
                mode = TrialMessageDialogEx.TrialDialogMode.MODE_FORBIDDEN;
                count = allowed; // show allowed as a count of followed trails
            } else
                mode = TrialMessageDialogEx.TrialDialogMode.MODE_ALLOWED;
        } catch (Exception e) {
            Log.v(TAG, "failed hasTrail call", e);
            return CheckResult.ERROR;
        }

        // execute dialog
        TrialMessageDialogEx dlg =
                new TrialMessageDialogEx(mode, count, allowed);
        // This request code must equal the one isOkAction compares against, or an accepted dialog
        // is never recognized.
        dlg.setTargetFragment(frag, 4096 /*dlg_request_code*/);
        dlg.show(fm, "");

        return CheckResult.STARTED;
    }


    //-----------------------------------------------------------------------------
    public static boolean isOkAction(int requestCode, int result_code)
    {
        // Same code the dialog was started with in prepareTrailLimitsUI.
        int dlg_request_code = 4096;
        if ((requestCode == dlg_request_code) && (result_code == Activity.RESULT_OK)) {
            return true;
        }
        return false;
    }


    //-----------------------------------------------------------------------------
    public static boolean setTrailFollowed(int trailID)
    {
        java.util.Date date = Calendar.getInstance().getTime();
        String dateStr = ISO8601DateParser.toString(date);

        PublishedDataProvider provider = new PublishedDataProvider();
        try {
            // Any exception from the provider is logged and turned into a false return.
            provider.SetTrailFollowed(trailID, dateStr);
        }
        catch (Exception e) {
            Log.v(TAG, "failed setTrailFollowed call", e);
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------------
    public static AlertDialog buildErrorDialog(Context context, int msg_id) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(msg_id);
        return builder.create();
    }

    //-----------------------------------------------------------------------------
    public static void setTrailFollowed(int trailID,
                                        Context context,
                                        int error_msg_id,
                                        boolean display_error,
                                        Action post_action)
    {
        // When recording fails, the error dialog is shown only if display_error is set, and
        // post_action is skipped in both cases.
        if (!setTrailFollowed(trailID)) {
            if (display_error) {
                AlertDialog err = buildErrorDialog(context, error_msg_id);
                err.show();
            }
            return;
        }

        // can continue (trail is followed, and we have registered a right)
        if (post_action != null)
            post_action.exec();
    }

    //-----------------------------------------------------------------------------
    public static interface Action {
        /**
         * Run only after the trail has been recorded as followed.
         */
        public void exec();
    }

    //-----------------------------------------------------------------------------
    public static void checkTrial(Activity activity,
                                  Fragment frag,
                                  int trailID,
                                  boolean allowDialog,
                                  int error_msg_id,
                                  Action action)
    {
        try {
            // A trailID of 0 skips the limit check and falls straight through to recording and the
            // action.
            if (trailID != 0) {
                CheckResult res = prepareTrailLimitsUI(frag, frag.getFragmentManager(), trailID);
                // DISABLED has no case here, so it falls through like trailID 0: the trail is
                // recorded and the action runs without any dialog.
                switch (res) {
                    case ERROR:
                        if (allowDialog) {
                            AlertDialog err = buildErrorDialog(activity, error_msg_id);
                            err.show();
                        }
                        // With allowDialog false the failure is silent and the action never runs.
                        return;

                    case STARTED: // no action. we wait for response from dialog
                        return;
                } // switch (res) {
            } // if (trailID != 0) {
        }
        catch (NullPointerException e)
        {
            Log.v(TAG, "checkTrial", e);
        }

        // can continue: register the trail as followed, then run the action
        if (action != null)
        {
            // Recording happens only when an action is given, so a null action leaves the trail
            // unrecorded; a failed recording returns before the action runs.
            java.util.Date date = Calendar.getInstance().getTime();
            String dateStr = ISO8601DateParser.toString(date);

            PublishedDataProvider provider = new PublishedDataProvider();
            try {
                provider.SetTrailFollowed(trailID, dateStr);
            }
            catch (Exception e) {
                Log.v(TAG, "failed checkTrial call", e);
                return;
            }
            action.exec();
        }
    }
    //-----------------------------------------------------------------------------
}


//-----------------------------------------------------------------------------
