/*
 * Shows an alert dialog from any Context by hosting it in its own Activity. show puts string
 * resource ids into the launch intent, onCreate builds the dialog from them, and both the OK
 * button and cancelling finish the activity. Resume and pause are reported to the application's
 * activity registry.
 */
package com.melvera.ORV.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.MainApplication;

public class DialogActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private static final String EXTRA_BASE = "com.melvera.ORV.Util";

    private static final String EXTRA_MESSAGE_ID = EXTRA_BASE
            + ".messageId";

    private static final String EXTRA_TITLE_ID = EXTRA_BASE + ".titleId";

    private AlertDialog mDialog;

    static public void show(final Context launchContext, final int messageId) {
        Intent intent = new Intent(launchContext, DialogActivity.class);
        // With no history, the activity is not kept on the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Starting an activity from a non-Activity context, such as a service, requires a new
        // task.
        if (!(launchContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        launchContext.startActivity(intent);
    }

    static public void show(final Context launchContext, final int titleId,
            final int messageId) {
        Intent intent = new Intent(launchContext, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (!(launchContext instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        launchContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // A missing extra reads as 0, so the one-argument show leaves out the title; 0 means "not
        // set" for both ids.
        int titleId = b.getInt(EXTRA_TITLE_ID);
        int messageId = b.getInt(EXTRA_MESSAGE_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0)
            builder.setTitle(titleId);
        if (messageId != 0)
            builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setOnCancelListener(this);
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication ma = (MainApplication) getApplication();
        ma.getActivityRegistry().appActivityResumed();
    }

    @Override
    protected void onPause() {
        MainApplication ma;
        ma = (MainApplication) getApplication();
        ma.getActivityRegistry().appActivityPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // Dismissing here keeps the dialog window from outliving an activity that is destroyed
            // while the dialog is still showing.
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
