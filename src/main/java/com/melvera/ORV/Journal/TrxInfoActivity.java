/*
 * Hosts TrxInfoFragment under a standard top bar, and clears any mandatory banner when the user
 * goes back.
 */
package com.melvera.ORV.Journal;

import android.os.Bundle;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;

public class TrxInfoActivity extends BaseORVActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getBarManager().addStandardTopBar(true);
        getBarManager().getTopBar().setTitle(getString(R.string.ID_TRX_7));
        getBarManager().getTopBar().setBackText( getString(R.string.ID_SETTINGS) );
        TrxInfoFragment trxFragment = (TrxInfoFragment) getRightFragment();

        // Reuses a fragment already restored from saved state instead of adding a second one.
        if (trxFragment == null) {
            trxFragment = (TrxInfoFragment) addRightFragment(TrxInfoFragment.class, false, "TrxInfoFragment");
        }
	}
    @Override
    public void onBackPressed() {
        // cleanseCode runs before the back navigation, and any exception from it is ignored so
        // back still works.
        try{
        TrxInfoFragment frag = (TrxInfoFragment) getRightFragment();
        frag.cleanseCode();}
        catch(Exception ex){}
        super.onBackPressed();
     }

}
