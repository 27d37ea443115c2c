package com.melvera.ORV.Registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;

/**
 * Asks an unregistered user to sign in or to create an account. The chosen screen is started from
 * the host activity with the request code given to newInstance, and answers RESULT_OK there once
 * the account is registered.
 */
public class RegistrationDialog extends DialogFragment {

	private static final String REQUEST_CODE = "REQUEST_CODE";

	public static RegistrationDialog newInstance(int requestCode) {
		final RegistrationDialog dialog = new RegistrationDialog();
		final Bundle args = new Bundle();
		args.putInt(REQUEST_CODE, requestCode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The items of ID_REGISTRATION_MENU_ITEMS: 0 signs in, 1 creates an account, any other
		// closes the dialog.
		builder.setItems(R.array.ID_REGISTRATION_MENU_ITEMS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					startAccountScreen(ORVTextItemsGroupListActivity.KEY_REGISTER_WITH_PROMT);
				} else if (which == 1) {
					startAccountScreen(ORVTextItemsGroupListActivity.KEY_NEW_ACCOUNT);
				}
			}
		});
		return builder.create();
	}

	/**
	 * Opens the settings screen on its sign in (9) or new account (33) page, as the dashboard does.
	 */
	private void startAccountScreen(int key) {
		final Intent intent = new Intent(getActivity(), ORVTextItemsGroupListActivity.class);
		intent.putExtra(getString(R.string.ID_KEY_RESOURCE), 0);
		intent.putExtra("KEY", key);
		getActivity().startActivityForResult(intent, getArguments().getInt(REQUEST_CODE));
	}
}
