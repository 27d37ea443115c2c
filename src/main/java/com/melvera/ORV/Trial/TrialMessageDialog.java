/*
 * Shows a full-screen dialog with a body message, a bottom control bar titled with a second
 * message and a right-aligned OK action, and a close image. Taps on the bar or on the OK action
 * report onOK to the ProcessResult, and the close image reports onCancel. Neither handler
 * dismisses the dialog, so the ProcessResult is left to close it.
 */
package com.melvera.ORV.Trial;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

public class TrialMessageDialog extends Dialog
{
	public static interface ProcessResult
	{
		public void onOK();

		public void onCancel();
	}

	/**
	 * Empty defaults mean setText never gets null when the constructor is passed null texts.
	 */
	private String mMessage = "";
	private String mBottomMessage = "";
	private String mSuccessText = "";
	private ProcessResult mProcess;

	public TrialMessageDialog(Context context, String message, String bottomMessage, ProcessResult process)
	{
		super(context, R.style.TransparentProgress);
		if (message != null)
			mMessage = message;
		if (bottomMessage != null)
			mBottomMessage = bottomMessage;
		// The OK label is read from the context's resources once, at construction.
		mSuccessText = context.getResources().getString(R.string.ID_COMMON_OKAY_BUTTON);
		mProcess = process;
	}

	@Override
	protected void onCreate(final Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.trail_download_limits);
		// Forces the window to fill the screen in both directions.
		LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		getWindow().setLayout(params.width, params.height);
		TextView bodyTv = (TextView) findViewById(R.id.sw_body_tv);
		bodyTv.setText(mMessage);
		ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
		// The bar's own click and its OK action both go to processOKClick, so a tap anywhere on
		// the bar counts as OK.
		bottomControlBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				processOKClick(v);
			}
		});
		bottomControlBar.specifyActionStyle(R.style.notification_control_bar_elements);
		bottomControlBar.addAction(mSuccessText, ControlBar.Alignment.RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				processOKClick(v);
			}
		});
		bottomControlBar.setTitle(mBottomMessage);
		ImageView button = (ImageView) findViewById(R.id.sw_close_img_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mProcess != null)
					mProcess.onCancel();
			}
		});
	}

	private void processOKClick(View v)
	{
		if (mProcess != null)
			mProcess.onOK();
	}

}
