/*
 * Shows a footer panel announcing a software update, at most once per update version, then
 * dismisses itself with a slide animation. onCreate compares the version saved by UpdateInfoSaver
 * against the last version shown, kept in default shared preferences, and either lays out the
 * footer or finishes at once. The footer slides up on resume and slides down on pause or on the OK
 * button, and the end of the slide-down finishes the activity. showUpdateFooter starts the
 * activity only when the app reports itself resumed and neither the footer nor the engine-load
 * screen is on top; otherwise it sets WaittoShow.
 */
package com.melvera.ORV.Update;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;

import java.util.List;

public class OTAFooterActivity extends BaseActivity {
    private static final String TAG = "OTAFooterActivity";
    private final int ANIMATION_DURATION = 500;
    private RelativeLayout mFooter;
    /**
     * Holds the last update version whose footer was shown; the default 0 never matches, since
     * onCreate requires a version above 0.
     */
    public static final String SETTINGS_KEY_OTAUPDATES_LAST_SHOWED_VERSION = "OTAUpdates.LastShowedVersion";
    public static final String SETTINGS_KEY_OTAUPDATES_WAIT_TO_BE_DELETED_FILES = "OTAUpdates.WaittoBeDeletedFiles";
    /**
     * Static and volatile so every thread sees the latest value; true means a showUpdateFooter
     * call was deferred, and it is cleared whenever the footer is started or created for a new
     * version.
     */
    public volatile static boolean WaittoShow = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int last_show_vesion = settings.getInt(SETTINGS_KEY_OTAUPDATES_LAST_SHOWED_VERSION, 0);
        UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(this);
        UpdateInfoSaver.UpdateInfo updateInfo = updateInfoSaver.read();
        // The footer is shown only for a saved update with a positive version that differs from
        // the one last shown.
        if ((updateInfo != null) && (updateInfo.getVersion() > 0) && (updateInfo.getVersion() != last_show_vesion)) {
            WaittoShow = false;
            SharedPreferences.Editor editor = settings.edit();
            // The version is recorded before the footer appears, so it counts as shown even if the
            // user leaves without pressing OK; apply writes it asynchronously.
            editor.putInt(SETTINGS_KEY_OTAUPDATES_LAST_SHOWED_VERSION, updateInfo.getVersion()).apply();
            setContentView(R.layout.ota_footer);
            Button btn = (Button) findViewById(R.id.ota_popup_btn_ok);
            btn.setOnClickListener(mOnClickListenerOK);
            mFooter = (RelativeLayout)findViewById(R.id.ota_footer);
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // The height is a resource percentage of the screen height, using integer division;
            // for example, a 1920-pixel screen at 10 percent gives 192 pixels.
            mFooter.getLayoutParams().height = (point.y * getResources().getInteger(R.integer.orv_standard_bottom_controlbar_height_percent))/100;
            // Keeps the footer at its raised position after the slide-up ends instead of snapping
            // back below.
            mPopupAnimation.setFillAfter(true);
            mPopupAnimation.setDuration(ANIMATION_DURATION);
            mPopupAnimation.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
            // Only the slide-down has a listener, and its end finishes the activity.
            mPopdownAnimation.setAnimationListener(mPopdownAnimationListener);
            mPopdownAnimation.setDuration(ANIMATION_DURATION);
            mPopdownAnimation.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        } else {
            // With nothing new to show, the activity closes without setting a layout.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    };

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Starting the slide-down here means leaving the screen also ends in finish once the
        // animation completes.
        mFooter.startAnimation(mPopdownAnimation);
        super.onPause();
    };

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mFooter.startAnimation(mPopupAnimation);
    };

    private final View.OnClickListener mOnClickListenerOK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mFooter.startAnimation(mPopdownAnimation);
        }
    };

    /**
     * Offsets are fractions of the footer's own height: the slide-up starts one full height below
     * and ends in place, and the slide-down does the reverse.
     */
    private final TranslateAnimation mPopupAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    private final TranslateAnimation mPopdownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

    private final Animation.AnimationListener mPopdownAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            finish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    public static void showUpdateFooter(Context context) {
        MainApplication app = (MainApplication)context.getApplicationContext();
        String topActivity = getTopActivity(context);
        Log.d(TAG, "topActivity: " + topActivity);
        // Requires the registry status RESUMED and a top activity that is neither the engine load
        // screen nor this footer, so a second footer is not stacked on the first.
        if ( (app.getActivityRegistry().getStatus() == MainApplication.ActivityRegistry.AppStatus.RESUMED)
                && (!topActivity.equalsIgnoreCase("com.melvera.ORV.StartUp.EngineLoadActivity"))
                && (!topActivity.equalsIgnoreCase("com.melvera.ORV.Update.OTAFooterActivity")) ) {
            WaittoShow = false;
            Intent intent = new Intent(context, OTAFooterActivity.class);
            context.getResources().getString(R.string.ID_WARNING_SW_NEW_UPDATE);
            // The context passed in may be an application or service context, and starting an
            // activity from one of those needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            WaittoShow = true;
            Log.d(TAG, "Application is paused. Wait it resume, then show the footer.");
        }
    }

    /**
     * Returns the class name of the top activity of the front running task, or an empty string
     * when the list is empty; an empty string matches neither name checked above, so it does not
     * block showing.
     */
    private static String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName cn = taskList.get(0).topActivity;
            return cn.getClassName();
        }
        return "";
    }
}
