/*
 * Shows the EULA fragment with a bottom bar that holds decline and accept actions and a titled top
 * bar. Either action sets the activity result and closes the activity, so the caller learns the
 * choice as RESULT_OK or RESULT_CANCELED.
 */
package com.melvera.ORV.StartUp;

import android.os.Bundle;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVEulaFragment;
import com.melvera.ORV.Widget.ControlBar;

/**
 * EULA page shown at start up, with buttons to accept or decline the terms.
 * @see BaseORVActivity
 * @see ORVEulaFragment
 *
 */
public class EULAStartUpActivity extends BaseORVActivity {
    @Override
    public void onBackPressed() {
        // Ignore back button because user must explicitly choose to accept or reject the terms.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addRightFragment(ORVEulaFragment.class, false, null, null);

	    getBarManager().addStandardBottomBar();
	    ControlBar control = getBarManager().getBottomBar();
	    if (control != null) {
		    // One handler serves both actions. Only an idButton of 1 counts as acceptance; every
		    // other id, including 0, gives RESULT_CANCELED. The activity finishes either way.
		    BaseUserInteractionManager.ORVActivityOnClick clickEvent = new BaseUserInteractionManager.ORVActivityOnClick() {
			    @Override
			    public void onClick(int idButton, int idDialogBar) {
				    setResult(idButton == 1 ? RESULT_OK : RESULT_CANCELED);
				    finish();
			    }
		    };

		    control.specifyActionStyle(R.style.control_bar_elements_bolded);
		    // Decline goes on the left and accept on the right. The two listeners differ only in
		    // their second constructor argument, 0 versus 1.
		    control.addAction(
				    getString(R.string.ID_EULA_START_UP_DECLINE),
				    ControlBar.Alignment.LEFT,
				    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, clickEvent)
		    );
		    control.addAction(
				    getString(R.string.ID_ACCEPT),
				    ControlBar.Alignment.RIGHT,
				    new BaseUserInteractionManager.ORVActivityOnClickListner(0, 1, clickEvent)
		    );
	    }
        getBarManager().addStandardTopBar(false);

        // The variable is reused for the top bar, which may also be null, so its styling and title
        // are guarded the same way.
        control = getBarManager().getTopBar();
        if (control != null) {
            control.specifyActionStyle(R.style.control_bar_elements_bolded);
            control.setTitle(getString(R.string.ID_SETTINGS_EULA_CUT));
        }
    }
}
