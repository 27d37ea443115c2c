/*
 * Edit screen for a single line of text, configured entirely from a bundle: the saved instance
 * state on recreation, otherwise the starting intent's extras. onCreate reads the settings, builds
 * the top bar with a back action and an optional custom bottom bar, then initView applies the
 * name, hint, input type and info text to the edit box. The edit finishes through onEditorAction,
 * which returns RESULT_EDITED with the text, or through back, which returns RESULT_DISCARD. Bottom
 * bar buttons either go to a caller-supplied handler or finish with their own result code. A
 * static reference to the live instance lets other code read the text or close the screen.
 */
package com.melvera.ORV;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Searching.ReferenceParcelable;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ControlBar;

/**
 * An special activity to create edit boxes with different behaviors.
 */
public class EditNameActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,
		TextView.OnEditorActionListener {

	public static final String IS_EDIT_PREFIX_VISIBLE = "IS_EDIT_PREFIX_VISIBLE";
	// keys for saving or getting bundles
	private static final int ID_RETURN = 1;
	public static final String BOTTOM_BAR_ID = "BOTTOM_BAR_ID";
	public static final String TAG_INPUT_VERIFIER = "INPUT_VERIFIER";
	public static final String TAG_ONLY_DIGITS = "ONLY_DIGITS";
	public static final String TAG_IGNORE_EDIT_COMPLETE = "IGNORE_EDIT_COMPLETE";
	public static final String TAG_INFO = "INFO";
	// This constant is used to hide keyboard when activity is started.
	public static final String HIDE_KEYBOARD = "HIDE_KEYBOARD";
	public static final String CLOSE_SCREEN_BY_KEYBOARD = "CLOSE_SCREEN_BY_KEYBOARD";
	public static final String CUSTOM_BOTTOM_BAR_BUTTONS_HANDLER = "CUSTOM_BOTTOM_BAR_BUTTONS_HANDLER";
	public static final String DIALOG_BAR_CUSTOM_HANDLER = "DIALOG_BAR_CUSTOM_HANDLER";

	private static EditNameActivity mInstance = null;

	// name to edit, hint and title of panel
	private String mName = null;
	private String mHint = null;
	// The caption of Back button.
	private String mButtonCap = null;
	private String mInfo = null;
	private String mTitle = null;
	private boolean mIsPassword = false;
	/**
	 * Keeps this true default only when neither a saved state nor intent extras exist; once a
	 * bundle is read, a missing ONLY_DIGITS key gives false, so a caller wanting a numeric field
	 * must pass true.
	 */
	private boolean mIsOnlyDigits = true;

	// views
	private EditText mNameEditText = null;
	private TextView mInfoText = null;

	// flag to close a screen
	private boolean mIsEditComplete = false;
	/**
	 * When true, Done/Enter is accepted even on an empty field, because both initView and the text
	 * watcher OR this flag into mIsEditComplete.
	 */
	private boolean mIgnoreEditComplete = false;

	// This flag disables activity closing upon "Enter" button in keyboard was pressed.
	private boolean mCloseScreenByKeyboard = true;

	/**
	 * Optional check run in onEditorAction; a false result keeps the screen open.
	 */
	private InputVerifier mInputVerifier = null;

	// A reference to the handler of custom bottom bar buttons.
	private ReferenceParcelable mCustomBottomBarButtonsHandler = null;
	private ReferenceParcelable mDialogBarCustomHandler = null;

	// This parameter can be used to create custom bottom bar with any type of buttons.
	// If it's not set, no bottom bar created.
	private int mBottomBarId = -1;

	/**
	 * Reads the text of the live instance; if none is registered, the NullPointerException is
	 * swallowed and "" is returned.
	 */
	public static String getEnteredText() {
		String retValue = "";
		try {
			retValue = mInstance.getEditedText();
		} catch (Exception e) {
		}
		return retValue;
	}

	/** Closes current activity. */
	public static void closeActivity() {
		// Does nothing when no instance is registered, since the null dereference is caught.
		try {
			mInstance.finish();
			mInstance = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Gives a bar manager to localize buttons and do some bars manipulations.
	 * 
	 * @return An object to access topBar in EditNameActivity
	 */
	public static BarManager getActivityBarManager() {
		// Returns null when no instance is registered.
		BarManager retValue = null;
		try {
			retValue = mInstance.getBarManager();
		} catch (Exception e) {
		}
		return retValue;
	}

	private void createCustomBottomBar() {
		try {
			// The layout given by mBottomBarId must contain btnLeft and btnRight; if btnLeft is
			// missing, the caught exception also leaves btnRight without a listener.
			getBarManager().addBottomBar(mBottomBarId);

			// Get the created bottom bar
			ControlBar controlBar = getBarManager().getBottomBar();

			View v = controlBar.findViewById(R.id.btnLeft);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBottomBarLeftButton();
				}
			});

			v = controlBar.findViewById(R.id.btnRight);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBottomBarRightButton();
				}
			});

		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// get parameters to initialize itself
			if (null == savedInstanceState) {
				// With no saved state, the intent extras stand in as the bundle, so the same keys
				// serve both first launch and recreation.
				Intent intet = getIntent();
				if (null != intet) {
					savedInstanceState = intet.getExtras();
				}
			}

			boolean isEditPrefixVisible = false;
			if (null != savedInstanceState) {
				// Several keys are string resources resolved at run time, so callers must build
				// their extras with the same getString values.
				mName = savedInstanceState.getString(getString(R.string.ID_NAME));
				mHint = savedInstanceState.getString(getString(R.string.ID_KEY_HINT));

				mButtonCap = savedInstanceState.getString(getString(R.string.ID_KEY_BUTTON_CAPTION));
				mTitle = savedInstanceState.getString(getString(R.string.ID_KEY_EDIT_TITLE));
				mInfo = savedInstanceState.getString(TAG_INFO);
				mIsPassword = savedInstanceState.getBoolean(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), false);
				mIgnoreEditComplete = savedInstanceState.getBoolean(TAG_IGNORE_EDIT_COMPLETE, false);
				// The verifier and both handlers are read as Parcelables; absent keys leave them
				// null and their default behaviour applies.
				mInputVerifier = (InputVerifier) savedInstanceState.getParcelable(TAG_INPUT_VERIFIER);
				mIsOnlyDigits = savedInstanceState.getBoolean(TAG_ONLY_DIGITS, false);
				mCustomBottomBarButtonsHandler = (ReferenceParcelable) savedInstanceState
						.getParcelable(CUSTOM_BOTTOM_BAR_BUTTONS_HANDLER);
				mDialogBarCustomHandler = (ReferenceParcelable) savedInstanceState.getParcelable(DIALOG_BAR_CUSTOM_HANDLER);

				boolean hideKeyboard = savedInstanceState.getBoolean(HIDE_KEYBOARD, false);
				if (hideKeyboard) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}

				mCloseScreenByKeyboard = savedInstanceState.getBoolean(CLOSE_SCREEN_BY_KEYBOARD, true);
				// -1 means no bottom bar; any other value is treated as a layout id for
				// addBottomBar.
				mBottomBarId = savedInstanceState.getInt(BOTTOM_BAR_ID, -1);

				if (-1 != mBottomBarId) {
					createCustomBottomBar();
				}

				isEditPrefixVisible = savedInstanceState.getBoolean(IS_EDIT_PREFIX_VISIBLE, false);

			}

			// add bar
			getBarManager().addStandardTopBar(false);

			// add back button to top bar (3 is the back action id)
			if (null == mButtonCap) {
				// Action id 3 reaches onClick as idButton 3, which routes it to onBackPressed; a
				// caption, when given, is shown beside the back icon.
				getBarManager().getTopBar().addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT,
						new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			} else {
				getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button,
						ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3,
								this));
			}

			// add title to the panel
			if (null != mTitle)
				getBarManager().getTopBar().setTitle(mTitle);

			// set free view for edit box(s)
			setFullView(R.layout.orv_common_edit_name);

			// Both prefix views are optional in the layout and are shown only when
			// IS_EDIT_PREFIX_VISIBLE was true.
			View v = findViewById(R.id.orv_common_edit_name_edit_prtefix);
			if (v != null) {
				v.setVisibility(isEditPrefixVisible ? View.VISIBLE : View.GONE);
			}
			v = findViewById(R.id.orv_common_edit_name_edit_prtefix2);
			if (v != null) {
				v.setVisibility(isEditPrefixVisible ? View.VISIBLE : View.GONE);
			}

			// get instances of views
			mInfoText = (TextView) findViewById(R.id.idInfo);
			mNameEditText = (EditText) findViewById(R.id.nameEdit);

			if (null != mNameEditText) {

				// add listeners
				mNameEditText.setOnEditorActionListener(this);
				mNameEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Recomputed on every change, so clearing the field blocks Done/Enter
						// again unless mIgnoreEditComplete is set.
						mIsEditComplete = (!s.toString().isEmpty()) || mIgnoreEditComplete;
					}
				});

				// Treats the back key pressed while the field has focus like onBackPressed,
				// returning RESULT_DISCARD.
				mNameEditText.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						boolean retValue = false;

						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// back button pressed
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								setResult(OdUtils.RESULT_DISCARD);
								finish();
								retValue = true;
							}
						}

						return retValue;
					}
				});

				// The text watcher is already attached here, so the setText in initView fires it.
				initView();
				// Registered only when the edit box was found, so the static accessors fall back
				// to their defaults otherwise.
				mInstance = this;
			}

		} catch (Exception e) {
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		updateKeyboard(mNameEditText, true);

	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points here, so a newer instance that registered
		// itself first is not cleared.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		updateKeyboard(null, false);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// add the state of all views into bundle
		outState.putString(getString(R.string.ID_NAME), mName);
		// mName holds the initial value or the last text accepted in onEditorAction, not
		// keystrokes typed since.
		outState.putString(getString(R.string.ID_KEY_HINT), mHint);
		outState.putString(getString(R.string.ID_KEY_BUTTON_CAPTION), mButtonCap);
		outState.putString(getString(R.string.ID_KEY_EDIT_TITLE), mTitle);
		outState.putBoolean(getString(R.string.ID_KEY_EDIT_PASSWORD_HIDE), mIsPassword);
		outState.putBoolean(TAG_IGNORE_EDIT_COMPLETE, mIgnoreEditComplete);
		outState.putBoolean(TAG_ONLY_DIGITS, mIsOnlyDigits);
		outState.putInt(BOTTOM_BAR_ID, mBottomBarId);
		outState.putString(TAG_INFO, mInfo);
		outState.putBoolean(CLOSE_SCREEN_BY_KEYBOARD, mCloseScreenByKeyboard);
		outState.putParcelable(TAG_INPUT_VERIFIER, (Parcelable) mInputVerifier);
		// Taken from the starting intent rather than a field, so the flag survives any number of
		// recreations.
		outState.putBoolean(IS_EDIT_PREFIX_VISIBLE, null != getIntent()
				&& getIntent().getBooleanExtra(IS_EDIT_PREFIX_VISIBLE, false));

		outState.putParcelable(CUSTOM_BOTTOM_BAR_BUTTONS_HANDLER, mCustomBottomBarButtonsHandler);
		outState.putParcelable(DIALOG_BAR_CUSTOM_HANDLER, mDialogBarCustomHandler);

	}

	@Override
	public void onClick(int idButton, int idDialogBar) {
		// A custom dialog-bar handler sees every click first; the back action still closes the
		// screen afterwards.
		BaseUserInteractionManager.ORVActivityOnClick extHandler = null;
		if (null != mDialogBarCustomHandler) {
			extHandler = (BaseUserInteractionManager.ORVActivityOnClick) mDialogBarCustomHandler.get();
		}

		if (null != extHandler) {
			extHandler.onClick(idButton, idDialogBar);
		}

		// back button is pressed
		if (3 == idButton) {
			onBackPressed();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean retValue = false;

		// Accepts the IME Done action, or a hardware Enter that arrives as IME_NULL with its key
		// event; e.g. an empty field with mIgnoreEditComplete false is ignored.
		if (mIsEditComplete
				&& (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && null != event && event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

			// mName is updated before verification, so a rejected value is still what
			// onSaveInstanceState stores.
			mName = mNameEditText.getText().toString();

			boolean canCloseActivity = true;

			// Verify input if we have input verifier.
			if (null != mInputVerifier) {
				// The verifier receives this activity, so it can read or change the screen before
				// deciding.
				canCloseActivity = mInputVerifier.verifyInput(mName, this, mIsPassword);
			}

			// With mCloseScreenByKeyboard false, the text is accepted but the screen stays, and
			// false is returned so the editor applies its default handling.
			if (canCloseActivity && mCloseScreenByKeyboard) {
				Intent intent = new Intent();
				intent.putExtra(getString(R.string.ID_NAME), mName);
				setResult(OdUtils.RESULT_EDITED, intent);

				finish();
				retValue = true;

			}
		}

		return retValue;
	}

	@Override
	public void onBackPressed() {
		// Shared by the back key, the top bar back action and onClick id 3.
		setResult(OdUtils.RESULT_DISCARD);
		finish();
	}

	/** Shows keyboard */
	public void showKeyboard() {
		try {
			// Any failure, such as no input service, is ignored and the keyboard stays as it is.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mNameEditText, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
		}
	}

	private void initView() {

		// Starts from the flag; the setText below can then raise it to true through the watcher
		// when a non-empty name is set.
		mIsEditComplete = mIgnoreEditComplete;
		// Set the name
		if (null != mName && !mName.isEmpty()) {
			// A null or empty name leaves the layout's text as it is.
			mNameEditText.setText(mName);
		}

		if (null != mHint && !mHint.isEmpty()) {
			mNameEditText.setHint(mHint);
		}
		// Places the cursor after the last character; e.g. a name "Home" gives selection 4.
		mNameEditText.setSelection(mNameEditText.getText().length());
		// Password input takes precedence over the digits-only setting.
		if (mIsPassword) {
			mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// The default hint applies only when mHint is null; an empty hint string sets no hint
			// at all.
			if (mHint == null) {
				mNameEditText.setHint(getString(R.string.ID_PASSWORD));
			}
		} else {
			if (mIsOnlyDigits) {
				mNameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				if (mHint == null) {
					mNameEditText.setHint(getString(R.string.ID_EDIT_NAME_HINT));
				}
			}
		}

		// The info line is optional in the layout and is hidden when no info text was given.
		if (null != mInfoText) {
			if (null != mInfo && !mInfo.isEmpty()) {
				mInfoText.setVisibility(View.VISIBLE);
				mInfoText.setText(mInfo);
			} else {
				mInfoText.setVisibility(View.GONE);
			}
		}
	}

	private void onBottomBarLeftButton() {
		try {
			// With no handler, or one no longer returned by get(), the left button finishes with
			// RESULT_LEFT_BUTTON.
			CustomBottomBarButtonsHandler extHandler = null;
			if (null != mCustomBottomBarButtonsHandler) {
				extHandler = (CustomBottomBarButtonsHandler) mCustomBottomBarButtonsHandler.get();
			}
			if (null == extHandler) {
				setResult(OdUtils.RESULT_LEFT_BUTTON);
				finish();
			} else {
				extHandler.leftButtonHandler();
			}
		} catch (Exception e) {
		}
	}

	private void onBottomBarRightButton() {
		try {
			CustomBottomBarButtonsHandler extHandler = null;
			if (null != mCustomBottomBarButtonsHandler) {
				extHandler = (CustomBottomBarButtonsHandler) mCustomBottomBarButtonsHandler.get();
			}
			// Mirrors the left button, finishing with RESULT_RIGHT_BUTTON when no handler is
			// available.
			if (null == extHandler) {
				setResult(OdUtils.RESULT_RIGHT_BUTTON);
				finish();
			} else {
				extHandler.rightButtonHandler();
			}
		} catch (Exception e) {
		}
	}

	private String getEditedText() {
		// Returns "" if the edit box was never found.
		String retValue = "";
		try {
			retValue = mNameEditText.getText().toString();
		} catch (Exception e) {
		}

		return retValue;
	}

	/**
	 * Called only after Done/Enter on a complete edit; returning false keeps the screen open with
	 * the typed text.
	 */
	public interface InputVerifier {
		/**
		 * Verify input received from the start.
		 * 
		 * @param currentInput
		 *            Received input.
		 * @param activity
		 *            An instance of EditNameActivity.
		 * @param isPassword
		 *            Flag which indicates that input is password.
		 * @return true if input is ok, false otherwise.
		 */
		public boolean verifyInput(String currentInput, EditNameActivity activity, boolean isPassword);
	}

	/**
	 * An interface to handle custom bottom bar buttons.
	 */
	public interface CustomBottomBarButtonsHandler {

		/**
		 * Action to be done on bottom bar, left button was pressed.
		 */
		public void leftButtonHandler();

		/**
		 * Action to be done on bottom bar, right button was pressed.
		 */
		public void rightButtonHandler();
	}

}
