/*
 * Acts as a launch trampoline: in a PND app running on non-PND hardware it just finishes;
 * otherwise it starts the package's own launch intent with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.melvera.ORV;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melvera.ORV.Util.OdUtils;

public class MainORVActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isPNDApp = OdUtils.isPndApp(this);
		boolean isPndHW = OdUtils.isPndHW(this);
		
		if(isPNDApp && !isPndHW) {
			finish();
		} else {
			PackageManager pm = getPackageManager();
			// getLaunchIntentForPackage returns null when the package has no launcher activity,
			// and setFlags would then throw.
			Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
