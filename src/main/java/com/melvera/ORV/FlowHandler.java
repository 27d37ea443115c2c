package com.melvera.ORV;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.TurnList.TurnListActivity;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

// FlowHandler allows activities to insert other activities into the current
// flow while carrying along the intent of the final destination screen.
//
// The essential APIs are:
//   - startDestinationFlow() - to push a new activity into the flow
//   - startDestinationActivity() - to hand a chosen location on to the
//     destination screen, or back to the caller as a result
//
// These all manage passing references to the previous activity's destination
// and will handle startActivityForResult resolution.
public class FlowHandler {
    // The amount of delay imposed before a new activity is allowed to start
    // because of an onClick event
    private static final long ACTIVITY_START_DELAY = 500L;

    // Tracks the start time of the last initiated activity
    private static long mStartTime = 0;

    // The name of the extra in an activity's intent that describes the next
    // activity to launch
    private static final String EXTRA_DESTINATION_SCREEN =
            "BaseSearchActivity.DestIntent";

    // The name of the extra in an activity's intent that describes the
    // key under which the stored location is passed on
    private static final String EXTRA_DESTINATION_SCREEN_EXTRA_KEY =
            "BaseSearchActivity.DestIntent.ExtraKey";

    // Starts the given activity with the destination intent and the key for
    // the location attached, so the flow can later continue to the
    // destination screen.
    public static void startDestinationFlow(Activity activity,
            Intent startIntent, Intent destinationIntent, String key,
            int requestCode) {
        // Add all of the next in the flow into the original intent and proceed
        Intent next = startIntent.putExtra(EXTRA_DESTINATION_SCREEN,
                destinationIntent).putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY,
                key);
        // This start goes through the click throttle, so if another activity started in the last
        // 500 ms nothing is launched and the attached extras go nowhere.
        startActivityForResultOnClick(activity, next, requestCode);
    }

    /**
     * This is the same flow without a request code, so no result comes back to the caller.
     * startIntent itself gets the extras, because putExtra returns the same intent.
     */
    public static void startDestinationFlow(Activity activity,
            Intent startIntent, Intent destinationIntent, String key) {
        Intent next = startIntent.putExtra(EXTRA_DESTINATION_SCREEN,
                destinationIntent).putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY,
                key);
        startActivityOnClick(activity, next);
    }

    // Completes the flow.  Stores the specified location and associates its
    // handle with the specified key in the destination screen's intent, then
    // starts that screen
    public static void startDestinationActivity(Activity activity, Location loc,
                                                int requestCode) {
        // Store the location and pass its handle on.  Without a destination
        // screen, the handle goes back as the result with RESULT_OK
        long hStore = ((MainApplication)activity.getApplication()).
                getReferenceCountableDrop().store(loc);
        // The flow extras are read from the intent that started this activity, so they exist only
        // if an earlier startDestinationFlow or startNextActivity put them there.
        Intent start = activity.getIntent();

        // If there is no destination intent specified, then use the key to
        // return the location handle as the result to the parent.
        if (start.getParcelableExtra(EXTRA_DESTINATION_SCREEN) == null) {
            // We have to handle being the last activity in the stack.
            if (start.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY) !=
                    null) {
                // The handle goes under the caller's key, so the parent can read it back in
                // onActivityResult.
                Intent result = new Intent();
                result.putExtra(start.getStringExtra(
                        EXTRA_DESTINATION_SCREEN_EXTRA_KEY), hStore);
                activity.setResult(Activity.RESULT_OK, result);
            }
            else {
                // There's no key to add the result to
                activity.setResult(Activity.RESULT_OK);
            }
            // setResult has to happen before finish, or the parent never sees the result.
            activity.finish();
        }
        else {
            // Otherwise, add the location handle as an extra to the destination
            // screen and start the activity for result.
            Intent dest = start.getParcelableExtra(EXTRA_DESTINATION_SCREEN);
            // The destination gets the handle under the same key that would otherwise have named
            // the result extra.
            dest.putExtra(
                    start.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY),
                    hStore);
            startActivityForResultOnClick(activity, dest, requestCode);
        }
    }

    // Starts the next activity in the flow, re-propagating the destination
    // information to it.
    public static void startNextActivity(Activity activity, Intent next,
                                         int requestCode) {
        // Propagate the extras directly
        next.putExtra(EXTRA_DESTINATION_SCREEN,
                (Parcelable) activity.getIntent().getParcelableExtra(
                        EXTRA_DESTINATION_SCREEN));
        // Missing extras are passed on as null, so an activity with no destination makes the next
        // one return its result instead.
        next.putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY,
                activity.getIntent().getStringExtra(
                        EXTRA_DESTINATION_SCREEN_EXTRA_KEY));
        startActivityForResultOnClick(activity, next, requestCode);
    }

    // Allows starting an activity only once the fixed delay since the last
    // start has passed, preventing calls to multiple activities
    public static boolean canStartActivity() {
        // The timestamp is static, so one throttle covers every activity in the process. Starting
        // from 0, the first call passes once uptime exceeds 500 ms.
        boolean retval = false;
        // The check is strict: after a start at uptime 1000, the next start passes only once
        // uptime exceeds 1500. The time is recorded only when a start is allowed, so rejected
        // clicks don't extend the wait.
        if ((mStartTime + ACTIVITY_START_DELAY) < SystemClock.uptimeMillis()) {
            retval = true;
            mStartTime = SystemClock.uptimeMillis();
        }
        return retval;
    }

    public static void startActivityOnClick(Activity activity, Intent in) {
        if (canStartActivity()) {
            activity.startActivity(in);
        }
    }

    public static void startActivityForResultOnClick(Activity activity,
            Intent in, int requestCode) {
        if (canStartActivity()) {
            activity.startActivityForResult(in, requestCode);
        }
    }

    public static boolean openDefaultActivity(Activity activity) {
        // MainORVActivity is the default. While guidance is not inactive, the default becomes the
        // navigation screen if licensed, and the turn list otherwise.
        Class<?> last = MainORVActivity.class;

        // Injects the main activity to the back stack
        MainApplication app = ((MainApplication)activity.getApplication());
        Engine engine = app.getEngine();
        if (engine != null) {
            if (engine.getActiveGuidanceManager().getState() !=
                    ActiveGuidanceManager.State.STATE_INACTIVE) {
                if (app.getStoreInstance().isLicensed(
                        R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST)) {
                    last = NavigationActivity.class;
                } else {
                    last = TurnListActivity.class;
                }
            }
        }


        // Classes are compared exactly, so a subclass of the default still counts as a different
        // screen.
        if (activity.getClass() != last) {
            Intent main = new Intent(activity, last);
            // CLEAR_TOP reuses an existing instance of the default screen and finishes whatever
            // sits above it.
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(main);
        }

        // This returns true only when a start was issued.
        return (activity.getClass() != last);
    }

    // This method returns an onClickListener for a close button in an activity.
    // Calls setResult() with RESULT_CANCELED, finish() and opens the default
    // activity.
    public static View.OnClickListener getCloseButtonListener(
            final Activity activity) {

        View.OnClickListener mCloseListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller gets RESULT_CANCELED. The default screen is then opened using the
                // finishing activity, unless that activity is the default itself.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                FlowHandler.openDefaultActivity(activity);
            }
        };

        return mCloseListener;
    }

}
