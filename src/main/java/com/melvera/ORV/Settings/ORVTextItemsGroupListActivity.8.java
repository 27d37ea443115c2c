package com.melvera.ORV.Settings;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.ORVSyncHelper;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements
		BaseUserInteractionManager.ORVActivityOnClick,
		BaseORVTextItemsListFragment.TextListFragmentListener,
		ORVProfileFragment.ProfileFragmentListener,
		SettingsHeadLessFragment.SettingsKeyListener, BaseStoreInstance.UpdateLicensesHandler,
		ORVUserAccountFragment.UserAccountFragmentListener,
		SocialNetworksFragment.SocialNetworksFragmentListener,
		SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener,
		WifiConnector.OnConnectionStateChangedListener,
		AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener,
		ProductDetailsFragment.ProductDetailsFragmentListener,
		SettingsHeadLessFragment.NavigationListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	// Fills the arguments of the headless settings fragment for the given mode and
	// starts that fragment or its network and download work.
	protected void updateProfile(ORVProfileFragment.ProfileMode mode, int mess) {
		// RetriveBitmap leaves mMode alone, so the mode of the action that asked for the picture
		// is kept while it loads.
		if (ORVProfileFragment.ProfileMode.RetriveBitmap != mode) mMode = mode;

		getBarManager().showNotificationDialog(mess, 0);

		final FragmentManager frManager = getFragmentManager();
		// An existing headless fragment keeps its own arguments bundle, so keys written by earlier
		// calls (for example PASSWORD or LOGIN) stay in it unless this call overwrites them.
		Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
		Bundle bundle;
		if (null == headlessFragment) {
			bundle = new Bundle();
		} else {
			bundle = headlessFragment.getArguments();
		}

		switch (mode) {
			case Autorization:
				bundle.putInt("SETTINGS", 30);
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putString("PASSWORD", editPassword);
				break;
			case SignOut:
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 7);
				break;
			case CreateAccount:
				bundle.putInt("SETTINGS", 33);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				bundle.putString("PASSWORD", getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue());
				bundle.putParcelableArrayList("ACCOUNT_PROFILE", mProfile);
				break;
			case ResetMiles:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 41);
				break;
			case ResetAllData:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 43);
				break;
			case DeleteAccount:
				bundle.putBoolean("KEY", isLoggedIn);
				bundle.putInt("SETTINGS", 24);
				break;
			case ChangePassword:
				bundle.putString("Password_has_been_changed", editPassword);
				bundle.putInt("SETTINGS", 27);
				break;
			case FogotPassword:
				bundle.putInt("SETTINGS", 36);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				// The email is copied into the bundle before it is cleared, so the request still
				// carries it.
				getProfileItemData(ORVProfileFragment.ProfileItem.Email).setValue(null);
				break;
			case AddVP:
				bundle.putInt("SETTINGS", 11);
				bundle.putParcelableArrayList("ACCOUNT_PROFILE", mProfile);
				break;
			case UpdateUP:
				bundle.putInt("SETTINGS", 10);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(mProfileItem));
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case UpdateVP:
				bundle.putInt("SETTINGS", 6);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(mProfileItem));
				bundle.putString("VP_ID", mVP_itemId);
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case Register:
				bundle.putInt("SETTINGS", 8);
				bundle.putString("LOGIN", getProfileItemData(ORVProfileFragment.ProfileItem.Email).getValue());
				bundle.putString("PASSWORD", getProfileItemData(ORVProfileFragment.ProfileItem.Password).getValue());
				bundle.putBoolean("KEY", isLoggedIn);
				break;
			case Read:
				bundle.putInt("SETTINGS", 4);
				break;
			case RetriveBitmap:
				bundle.putInt("SETTINGS", 18);
				bundle.putParcelable("ACCOUNT_PROFILE_ITEM", getProfileItemData(ORVProfileFragment.ProfileItem.Photo));

				break;
			case MapUpdate:
				bundle.putInt("SETTINGS", 57);
				// Both URLs share the OTA server address; a server address "S" gives
				// "S/1/0908/Maps/3_10/new_maps.mdc" and "S/?prefix=1/0908/Maps/3_10".
				final String mapsUpdateURL =
						ORVMapsUpdateActivity.getOtaServerAddress(this)
								+ "/1/0908/Maps/3_10/new_maps.mdc";
				final String mapsUpdateURLForContentList =
						ORVMapsUpdateActivity.getOtaServerAddress(this)
								+ "/?prefix=1/0908/Maps/3_10";
				final String mapsPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				// This is null when no download file name has been stored.
				bundle.putString("CURRENT_DOWNLOAD_FILE_NAME", sp.getString("CURRENT_DOWNLOAD_FILE_NAME", null));
				bundle.putString("MAPS_UPDATE_URL", mapsUpdateURL);
				bundle.putString("MAPS_UPDATE_URL_FOR_CONTENT_LIST", mapsUpdateURLForContentList);
				// Maps go into a "maps" folder under the external storage root.
				bundle.putString("MAPS_PATH", mapsPath + "/maps");
				break;
			case Networks:
				final IntentFilter wIntentFilter = new IntentFilter();
				wIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				// The scan receiver is registered only once; later Networks calls reuse it
				// together with the WifiManager captured on the first call.
				if (null == mReceiver) {
					mReceiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							getNetworks(wm.getScanResults());
						}
					};
					registerReceiver(mReceiver, wIntentFilter);
				}
				bundle.putInt("SETTINGS", 51);
				break;
			case NetworkConnection:
				// This second notification names the camera network, built from mess, after the
				// generic one shown above.
				getBarManager().showNotificationDialog(getGoProConnectingWarnigBySSID(mess), 0);
				bundle.putParcelable("NETWORK_CONNECTION", mGoProNetwork);
				bundle.putInt("SETTINGS", 52);
				getCurrentNetworkIPAddress(true);
				break;
			case CheckingNetworkConnectionForPreview:
			case CheckingNetworkConnectionForGallery:
				getBarManager().showNotificationDialog(getGoProConnectingWarnigBySSID(mess), 0);
				final String network = getStringSetting("NETWORK_CONNECTION");
				// The IP address lookup gets true only when no current network is known yet.
				getCurrentNetworkIPAddress(mCurrentNetwork == null);
				// The listener is set before connecting so that connection state changes from this
				// attempt reach this activity.
				wc.setOnConnectionStateChangedListener(this);
				// When already on the camera's network the flow opens at once; otherwise an error
				// bar is shown only if the connection attempt could not even start.
				if (!GoProUtils.isConnectedToGoPro(this)) {
					boolean isConnectionInProcess = wc.connectBySSIDNoCallback(this, network);
					if (!isConnectionInProcess) {
						//error handler
						createErrorDialogBar(R.string.ID_CAMERA_CONNECTING_WARNING, 7);
					}
				} else {
					tryOpenGoProFlowActivity();
				}
				// These checking modes never create or run the headless fragment, and the bundle
				// filled above is not used.
				return;
			default:
				break;
		}

		// For a new fragment, execute runs right after the add is committed, and only for modes
		// that send or fetch profile data or a picture.
		if (null == headlessFragment) {
			try {
				headlessFragment = new SettingsHeadLessFragment();
				headlessFragment.setArguments(bundle);
				frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
			} catch (Exception ex) {
			}
			if (mode == ORVProfileFragment.ProfileMode.UpdateVP ||
					mode == ORVProfileFragment.ProfileMode.RetriveBitmap ||
					mode == ORVProfileFragment.ProfileMode.AddVP ||
					mode == ORVProfileFragment.ProfileMode.CreateAccount) {
				((SettingsHeadLessFragment) headlessFragment).execute(mUserPicture);
			}
		} else {
			if (
					mode == ORVProfileFragment.ProfileMode.Networks
							|| mode == ORVProfileFragment.ProfileMode.NetworkConnection
							|| mode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForPreview
							|| mode == ORVProfileFragment.ProfileMode.CheckingNetworkConnectionForGallery
					) {
				((SettingsHeadLessFragment) headlessFragment).executeNetworks();

			} else {
				// A map update starts the download service instead of the usual execute.
				if (mode == ORVProfileFragment.ProfileMode.MapUpdate) {
					((SettingsHeadLessFragment) headlessFragment).executeDownloadService();
				} else {
					((SettingsHeadLessFragment) headlessFragment).execute(mUserPicture);
				}
			}
		}
	}

	ArrayList<ORVProfileFragment.ProfileItemData> mProfile;
	/**
	 * This holds the last mode other than RetriveBitmap.
	 */
	private ORVProfileFragment.ProfileMode mMode;
	private String mVP_itemId;
	private ORVProfileFragment.ProfileItem mProfileItem;
	Bitmap mUserPicture;
	private WifiConnector wc;
	private BroadcastReceiver mReceiver;
	ORVTextListFragment.TexListItemData mCurrentNetwork;
	ORVTextListFragment.TexListItemData mGoProNetwork;
	private String editPassword;
	private boolean isLoggedIn;

}
