/*
 * Shows a prompt asking the user to log in or sign up, then returns the choice to the caller as an
 * activity result. A caller starts it with one of the open methods, which put the message and an
 * optional postfix into the intent. onCreate builds the displayed text from saved state or the
 * intent, and wires four buttons to three handlers. Each handler sets a result code from OdUtils
 * and closes the screen, and onSaveInstanceState keeps both strings across recreation.
 */
package com.melvera.ORV.StartUp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;

/**
 * 注册/登录引导提示界面
 */
public class ORVLoginReminderActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick{

    private static String MESSAGE_TEXT = "MESSAGE_TEXT";
    private static String MESSAGE_TEXT_POST_FIX = "MESSAGE_TEXT_POST_FIX";

    /**
     * Starts the screen for a result, so the caller's onActivityResult receives the OdUtils code
     * chosen here under requestCode.
     */
    public static void open(Activity activity, int requestCode, String message, String postfix) {
        Intent intent = new Intent(activity, ORVLoginReminderActivity.class);
        intent.putExtra(MESSAGE_TEXT, message);
        intent.putExtra(MESSAGE_TEXT_POST_FIX, postfix);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The Fragment variant passes no postfix, so the message is shown as-is and the result is
     * delivered to the fragment.
     */
    public static void open(Fragment fragment, int requestCode, String message) {
        Intent intent = new Intent(fragment.getActivity(), ORVLoginReminderActivity.class);
        intent.putExtra(MESSAGE_TEXT, message);
        fragment.startActivityForResult(intent, requestCode);
    }

    private String mMessage = "";
    private String mMessagePostFix = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLeftView(R.layout.activity_login_reminder);

        // Saved state is read first, and the intent only fills in what is still missing, so a
        // recreated screen keeps the text it showed before.
        if(savedInstanceState != null) {
            mMessage = savedInstanceState.getString(MESSAGE_TEXT);
            mMessagePostFix = savedInstanceState.getString(MESSAGE_TEXT_POST_FIX);
        }

        if(mMessage.isEmpty()) {
            mMessage = getIntent().getStringExtra(MESSAGE_TEXT);
        }

        if(mMessagePostFix == null) {
            mMessagePostFix = getIntent().getStringExtra(MESSAGE_TEXT_POST_FIX);
        }

        TextView message = (TextView) findViewById(R.id.tv_message);

        // The message is used as a format string only when a non-empty postfix exists; for example
        // "Sign in to use %s" with postfix "maps" shows "Sign in to use maps".
        String mes = mMessage;
        if(mMessagePostFix != null && !mMessagePostFix.isEmpty()) {
            mes = String.format(mes, mMessagePostFix);
        }
        message.setText(mes);
        
        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });

        findViewById(R.id.tv_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singUp();
            }
        });

        findViewById(R.id.adv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });

        // The close icon reports the same RESULT_ADV_SKIP as the skip text, so callers cannot tell
        // the two apart.
        findViewById(R.id.sw_close_img_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });
    }

    /**
     * setResult must come before closing, because the result is taken when the activity finishes;
     * signup and skip follow the same order.
     */
    private void logIn() {
        setResult(OdUtils.RESULT_ADV_START_LOGIN);
        super.onBackPressed();
    }

    private void singUp() {
        setResult(OdUtils.RESULT_ADV_START_REGISTER);
        super.onBackPressed();
    }

    private void skip() {
        setResult(OdUtils.RESULT_ADV_SKIP);
        super.onBackPressed();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(MESSAGE_TEXT, mMessage);
        outState.putString(MESSAGE_TEXT_POST_FIX, mMessagePostFix);
    }

}
