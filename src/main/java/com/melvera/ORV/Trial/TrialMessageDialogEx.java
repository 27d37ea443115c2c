/*
 * Builds the texts for a TrialMessageDialog from a mode and the trial counts, and acts as that
 * dialog's ProcessResult. Each outcome is passed to the target fragment through onActivityResult,
 * and then the fragment dismisses itself. Only the formatted texts and the mode are saved, so a
 * recreated dialog reuses the saved texts and does not rebuild them from the counts.
 */
package com.melvera.ORV.Trial;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import com.melvera.ORV.R;

public class TrialMessageDialogEx extends DialogFragment implements TrialMessageDialog.ProcessResult
{
	public enum TrialDialogMode
	{
		MODE_ALLOWED, MODE_FORBIDDEN
	}

	private String mMessage;
	private String mBottomMessage;
	private int mTrailAllowed = 10;
	private int mTrailFollowed = 0;
	private TrialDialogMode mType;

	public static final int REQ_CODE = 4096;

	public TrialMessageDialogEx()
	{
	}

	public TrialMessageDialogEx(TrialDialogMode typeAllowed, int followed, int allowed)
	{
		mType = typeAllowed;
		mTrailAllowed = allowed;
		mTrailFollowed = followed;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mMessage = savedInstanceState.getString("message");
			mBottomMessage = savedInstanceState.getString("bottommessage");
			// The mode is restored by indexing values() with the ordinal stored in
			// onSaveInstanceState.
			mType = TrialDialogMode.values()[savedInstanceState.getInt("type")];
		} else if (mType == TrialDialogMode.MODE_ALLOWED)
		{
			mMessage = getResources().getString(R.string.ID_TR_MSG_MAX_ALLOWED_TRAILS);
			mBottomMessage = getResources().getString(R.string.ID_TR_MSG_BTN_FOLLOW);
			// String.replace swaps every occurrence. For example, with allowed 10 and followed 3,
			// each "#" in the message becomes "10", each "#" in the bottom text becomes "3", and
			// each "$" becomes "7".
			mMessage = mMessage.replace("#", Integer.toString(mTrailAllowed));
			mBottomMessage = mBottomMessage.replace("#", Integer.toString(mTrailFollowed));
			mBottomMessage = mBottomMessage.replace("$", Integer.toString(mTrailAllowed - mTrailFollowed));
		} else
		{
			// In forbidden mode only the allowed count is filled in, and the bottom line is left
			// empty.
			mMessage = getResources().getString(R.string.ID_TR_MSG_MAX_REACHED);
			mMessage = mMessage.replace("#", Integer.toString(mTrailAllowed));
			mBottomMessage = "";
		}
		return new TrialMessageDialog(getActivity(), mMessage, mBottomMessage, (TrialMessageDialog.ProcessResult) this);
	}

	private void closeWithResult(int errorCode)
	{
		// Without a target fragment no result is delivered, but the dialog is still dismissed.
		Fragment f = getTargetFragment();
		if (f != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), errorCode, null);
		dismiss();
	}

	@Override
	public void onCancel()
	{
		closeWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onOK()
	{
		// OK yields RESULT_OK only in allowed mode. In forbidden mode it reports the same result
		// as cancel.
		if (mType == TrialDialogMode.MODE_ALLOWED)
			closeWithResult(Activity.RESULT_OK);
		else
			closeWithResult(Activity.RESULT_CANCELED);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if (mMessage != null)
			savedInstanceState.putString("message", mMessage);
		if (mBottomMessage != null)
			savedInstanceState.putString("bottommessage", mBottomMessage);
		savedInstanceState.putInt("type", mType.ordinal());
		super.onSaveInstanceState(savedInstanceState);
	}

}
