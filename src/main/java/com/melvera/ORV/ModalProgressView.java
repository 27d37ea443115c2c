/*
 * Shows a full-screen progress overlay with a text line by adding an inflated view_progress layout
 * to a RelativeLayout root, and removing it again. The mIsOpen flag makes show and hide
 * idempotent, so repeated calls never add the view twice or remove it when absent.
 */
package com.melvera.ORV;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ModalProgressView
{
	private View mView;
	private TextView mTextView;
	private RelativeLayout mRoot;
	private boolean mIsOpen;

	public ModalProgressView(Activity callingActivity)
	{
		// Assumes the first child of the activity's content view is a RelativeLayout; any other
		// layout throws ClassCastException.
		this((RelativeLayout) ((ViewGroup) callingActivity.findViewById(android.R.id.content)).getChildAt(0), callingActivity.getLayoutInflater());
	}

	public ModalProgressView(RelativeLayout root, LayoutInflater inflater)
	{
		mView = inflater.inflate(R.layout.view_progress, null);
		// Fill-parent layout params make the overlay cover the whole root.
		mView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mTextView = (TextView) mView.findViewById(R.id.progressText);
		mRoot = root;
		mIsOpen = false;
	}

	public void setText(int resID)
	{
		mTextView.setText(resID);
	}

	public void setText(String text)
	{
		mTextView.setText(text);
	}

	public void setVisibility(boolean visible)
	{
		if (visible)
		{
			this.show();
		}
		else
		{
			this.hide();
		}
	}

	public void show()
	{
		if (!mIsOpen)
		{
			// The flag is set before addView so that state and view stay paired in every call
			// order of show and hide.
			mIsOpen = true;
			mRoot.addView(mView);
		}
	}

	public void hide()
	{
		if (mIsOpen)
		{
			mIsOpen = false;
			mRoot.removeView(mView);
		}
	}

	public boolean isOpen()
	{
		return mIsOpen;
	}
}
