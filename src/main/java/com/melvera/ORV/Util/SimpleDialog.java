package com.melvera.ORV.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog fragment showing a message from resources, with an optional title, and an OK button
 * that closes it.
 */
public class SimpleDialog extends DialogFragment {

    private static final String ARG_TITLE_ID = "com.melvera.ORV.Util.SimpleDialog.titleId";
    private static final String ARG_MESSAGE_ID = "com.melvera.ORV.Util.SimpleDialog.messageId";

    public static SimpleDialog newInstance(int messageId) {
        return newInstance(0, messageId);
    }

    /**
     * A title id of 0 gives a dialog with no title.
     */
    public static SimpleDialog newInstance(int titleId, int messageId) {
        SimpleDialog dialog = new SimpleDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt(ARG_TITLE_ID);
        int messageId = getArguments().getInt(ARG_MESSAGE_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != 0)
            builder.setTitle(titleId);
        if (messageId != 0)
            builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
