/*
 * Shows a message screen with an OK button that finishes it. When the title extra is one of two
 * startup resource ids, the message is replaced by an update question with Yes and No. Yes writes
 * START_MAP_UPDATE = 1 to the default shared preferences and switches to an agreement message with
 * OK and back, both of which finish. No finishes without writing anything.
 */
package com.melvera.ORV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Widget.ControlBar;

public final class ErrorNotificationActivity extends BaseActivity {

	public static final String INTENT_EXTRA_TITLE = "RouteCalcNotificationActivity.title";
	public static final String INTENT_EXTRA_INSTRUCTION = "RouteCalcNotificationActivity.instruction";

	private TextView mMessageText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		mMessageText = (TextView)findViewById(R.id.textView);

		final Intent intent = getIntent();

		final ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
		topControlBar.setTitle(getString(R.string.ID_APP_NAME));
	
		final ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
		bottomControlBar.addAction(R.drawable.adp_global_ok_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Without the title extra the text view keeps its layout text and only OK is offered.
		if (intent.hasExtra(INTENT_EXTRA_TITLE)) {
			int id = intent.getIntExtra(ErrorNotificationActivity.INTENT_EXTRA_TITLE, 0);

			// The extra is a string resource id, so setText(int) resolves it to its text.
			mMessageText.setText(intent.getIntExtra(ErrorNotificationActivity.INTENT_EXTRA_TITLE, 0));
			// Only ids above 0 that match one of the two startup titles switch to the update
			// prompt.
			if(id > 0 && (R.string.ID_STARTUP_MISSING_TITLE == id || R.string.ID_STARTUP_LICENSE_TITLE == id)) {
				mMessageText.setText(R.string.ID_WARNING_CHECKING_FOR_UPDATE);
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// Clears the initial OK button and the top bar's left item before adding Yes and
				// No.
				bottomControlBar.removeAllElements();
				topControlBar.RemoveView(ControlBar.Alignment.LEFT);
				bottomControlBar.addAction(getString(R.string.ID_COMMON_YES_BUTTON), ControlBar.Alignment.LEFT, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// commit writes synchronously, so the flag is stored before the agreement
						// text appears.
						settings.edit().putInt("START_MAP_UPDATE", 1).commit();
						mMessageText.setText(R.string.ID_WARNING_UPDATE_AGREEMENT);
						bottomControlBar.removeAllElements();
						bottomControlBar.addAction(R.drawable.adp_global_ok_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						topControlBar.addAction(R.drawable.adp_global_back_button, ControlBar.Alignment.LEFT, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
					}
				});
				bottomControlBar.addAction(getString(R.string.ID_COMMON_NO_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}
}
