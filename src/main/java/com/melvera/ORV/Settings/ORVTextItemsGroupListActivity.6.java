package com.melvera.ORV.Settings;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItem;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileMode;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen that hosts the list, profile, account, camera and map fragments. mBars is a
 * stack of screen ids whose last element is the screen on top, and most result handlers branch on
 * that top value.
 */
public class ORVTextItemsGroupListActivity extends    BaseORVActivity
                                           implements BaseUserInteractionManager.ORVActivityOnClick, BaseORVTextItemsListFragment.TextListFragmentListener, ORVProfileFragment.ProfileFragmentListener, SettingsHeadLessFragment.SettingsKeyListener, BaseStoreInstance.UpdateLicensesHandler, ORVUserAccountFragment.UserAccountFragmentListener, SocialNetworksFragment.SocialNetworksFragmentListener, SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener, WifiConnector.OnConnectionStateChangedListener, AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener, ProductDetailsFragment.ProductDetailsFragmentListener, SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private int                      mResId;
	private int                      mActiveKey;
	private int                      mVehiclesId;
	private ArrayList<Integer>       mBars;
	private int                      mWarningId;
	private int                      mRegisterId;
	private int                      mSaveVP_Id;
	private boolean                  isLoggedIn;
	ORVTextListFragment.TexListItemData              mCurrentNetwork;
	private String                   editPassword;
	private String                   mError;
	Bitmap mUserPicture;
	ORVTextListFragment.TexListItemData mGoProNetwork;
	private WifiConnector wc;
	private int                      mConnectId;
	private boolean                  isImageSet;
	Resets itemResets;

	private enum Resets
	{
		Undefined,
		Dirt_Miles,
		Jeepwaves,
		Delete_ALL,
		Password,
		Delete_Account
	}

	private ProfileMode              mMode;
	private ProfileItem              mProfileItem;
	private int                      mSelectedViewId;

	/**
	 * In SignOutSave mode the failed sync is turned into a plain SignOut, and the user is asked
	 * whether to sign out anyway. In any other mode the pending action and selection are cleared.
	 */
	private void syncUserDataFaild ()
	{
		if (mMode == ProfileMode.SignOutSave)
		{
			mMode = ProfileMode.SignOut;
			getBarManager().showOkCancelDialog(R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT, 0);
		}
		else
		{
			setDialogBarVisibility(false);
			mActiveKey = -1;
			mError = null;
			showWidget(isLoggedIn, mVehiclesId);
			selectView(false);
			mSelectedViewId = -1;
			cancelFromDiscard();
			updateSettingsHeadlessFragmentToActiveKey();
		}
	}

	private void signOutFaild ()
	{
		// Only key 45 has a discard to cancel.
		if (mActiveKey == 45)
			cancelFromDiscard();
		mActiveKey = -1;
		mError = null;
		selectView(false);
		mSelectedViewId = -1;
		updateSettingsHeadlessFragmentToActiveKey();
	}

	/**
	 * In NetworkConnection mode the password prompt is reopened with request 28000, so its result
	 * comes back to the camera password handling. Otherwise the user is returned to the root list
	 * and the camera item is reopened.
	 */
	private void creditionalsFaild ()
	{
		setDialogBarVisibility(false);
		mActiveKey = -1;
		mError = null;
		updateSettingsHeadlessFragmentToActiveKey();
		if (mMode == ProfileMode.NetworkConnection)
			startEditNameActivity(28000, getString(R.string.ID_CONNECT_YOUR_CAMERA), null, getString(R.string.ID_ENTER_PASSWORD), getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTION_INFO), true, false, false, null);
		else
		{
			gotoRootFragment();
			onItemSelected(0, R.string.ID_CONNECT_YOUR_CAMERA);
		}
	}

	/**
	 * WifiConfiguration.SSID holds a readable SSID wrapped in double quotes, so the plain name is
	 * quoted before comparing. getConfiguredNetworks() can return null, for example while Wi-Fi is
	 * off.
	 */
	private void removeNetworkConfigurationsBySSID (String ssid)
	{
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null)
			for (WifiConfiguration config : list)
				if (config.SSID.equals("\"" + ssid + "\""))
					wifiManager.removeNetwork(config.networkId);
	}

	/**
	 * Depends on onBackPressed shrinking mBars. onBackPressed does nothing while the dialog bar is
	 * visible, so that bar has to be hidden before calling this. It is a no-op when mBars holds
	 * one entry or fewer.
	 */
	private void gotoRootFragment ()
	{
		while (mBars.size() > 1)
			onBackPressed();
	}


	@Override
	public void onBackPressed ()
	{
		boolean bShowNotification = false;
		isImageSet = false;
		if (!getBarManager().isDialogBarVisible())
		{
			// The vehicle profile is published before its screen is left.
			if (mMode == ProfileMode.UpdateVP)
				publishVP();
			// Leaving screen 49 outside NetworkConnection mode disables the current Wi-Fi network
			// unless its BSSID matches the one stored for mCurrentNetwork. A missing network or
			// missing info counts as a mismatch.
			if (!mBars.isEmpty() && mBars.get(mBars.size() - 1) == 49 && mMode != ProfileMode.NetworkConnection && (mCurrentNetwork == null || mCurrentNetwork.getInfo() == null || !mCurrentNetwork.getInfo().equals(wc.getCurrentConnectionBSSID(this))))
				wc.disableCurrentNetwork(this);
			super.onBackPressed();
			if (bShowNotification)
				getBarManager().showNotificationDialog(R.string.ID_CAMERA_RESTORING_CONNECTION, 0);
			// The bottom entry is never removed, so mBars keeps at least one element.
			if (mBars.size() > 1)
				mBars.remove(mBars.size() - 1);
			// Back at root screen 0, the per-screen widget ids are reset and the main list
			// resource is recalculated for the current login state.
			if (mBars.size() == 1 && mBars.get(mBars.size() - 1) == 0)
			{
				mVehiclesId = -1;
				mConnectId = -1;
				mRegisterId = -1;
				mResId = getSettingsResID(isLoggedIn);
				refreshProfile();
			}
			getBarManager().popTopBar();
			getBarManager().popBottomBar();
			if (mWarningId > 0)
			{
				setDialogBarVisibility(false);
				mWarningId = -1;
			}
			// The headless settings fragment is re-added after every handled back press.
			addSettingsHeadlessFragment(false, null);
		}
	}


	/**
	 * True only when the stored map layer equals the "both" or "satellite" option. A missing
	 * preference gives false.
	 */
	private boolean isMapLayerSattelite()
	{
		boolean res = false;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String curValue = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);

		if (curValue != null && (curValue.equals(getString(R.string.ID_MAP_SAVE_BOTH)) || curValue.equals(getString(R.string.ID_MAP_SAVE_SATELLITE))))
			res = true;

		return res;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Request 31000 is handled without passing through super.onActivityResult.
		if (requestCode == 31000)
		{
			switch (resultCode)
			{
			case 20:
			{
				// Result 20 is passed on to this activity's caller before finishing.
				setResult(20);
				finish();
				break;
			}
			default:
			{
				cancelFromDiscard();
				break;
			}
			}
		}
		else
		{

			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode)
			{
			case 100:
			case 102:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						if (requestCode == 100)
							AnalitycsTools.reportEvent("Settings.TwitterConfirmation_7.3.1.2", AnalitycsTools.GAAction.REGISTER);
						else if (requestCode == 102)
							AnalitycsTools.reportEvent("Settings.InstagramConfirmation_7.4.1.2", AnalitycsTools.GAAction.REGISTER);

						// After a confirmed social login, the bottom bar is replaced with Done and
						// Cancel actions.
						getBarManager().popBottomBar();
						getBarManager().addStandardBottomBar();
						getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, ControlBar.Alignment.RIGHT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
						getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, ControlBar.Alignment.LEFT, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 18, this));
					}
					catch (Exception e)
					{
					}
				}
				break;
			}
			case 1001:
			{
				updateProductDetailsFragment(requestCode, resultCode, data);
				break;
			}
			case 26000:
			{
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true, false, false);
				break;
			}
			case 32000:
			{
				switch (resultCode)
				{
				case 18:
					startSignIn();
					break;
				case 17:
					startSignUp();
					break;
				default:
					break;
				}
				break;
			}
			case 12000:
			{
				switch (resultCode)
				{
				case 100:
				{
					try
					{
						// Only the first picked path is used. Null data or an empty list throws,
						// is caught below, and leaves the photo unchanged.
						ArrayList<String> imagesPaths = data.getStringArrayListExtra("PAHT_LIST_RESULT");
						String path = imagesPaths.get(0);
						if (path != null)
						{
							Bitmap bp = BitmapFactory.decodeFile(path);
							if (bp != null)
							{
								updateUserBitmap(bp, false);
								mUserPicture = ORVLiveDBManager.convertBitmap(bp);
								// The converted image is written as PNG to the app's external
								// files directory. If the file cannot be opened, the original path
								// is stored instead.
								String pathConverted = getExternalFilesDir(null) + "/Profile.png";
								try
								{
									mUserPicture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pathConverted));
								}
								catch (FileNotFoundException e)
								{
									pathConverted = path;
								}
								getProfileItemData(ProfileItem.Photo).setValue(pathConverted);

								// The profile is sent only when not adding a vehicle profile and
								// the top screen is not 33.
								if (mMode != ProfileMode.AddVP && mBars.size() > 0 && mBars.get(mBars.size() - 1) != 33)
									updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
							}
						}
					}
					catch (Exception e)
					{
					}
					break;
				}
				}
				break;
			}
			case 14000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					editPassword = tmpString;
					updateProfile(ProfileMode.Autorization, R.string.ID_USER_ACCOUNT_AUOTORIZATION);
					break;
				}
				default:
					// Any result other than 3 cancels the pending reset.
					itemResets = Resets.Undefined;
					break;
				}
				break;
			}
			// Start of the two-step password entry: 15000 records the first entry, and 16000 asks
			// for it again.
			case 15000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String title;
					String hint;
					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
					{
						title = getString(R.string.ID_PASSWORD);
						hint = getString(R.string.ID_PROFILE_HINT_CONFIRM_PASSWORD);
					}
					else
					{
						title = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
						hint = getString(R.string.ID_PROFILE_HINT_CONFIRM_NEW_PASSWORD);
					}
					editPassword = data.getStringExtra(getString(R.string.ID_NAME));
					startEditNameActivity(16000, title, null, hint, null, true, false, false, new PasswordVerifierImplementation());
					break;
				}
				default:
				{
					mActiveKey = -1;
					updateSettingsHeadlessFragmentToActiveKey();
				}
				}
				break;
			}
			case 16000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					// A null or mismatched confirmation restarts at 15000, so the loop ends only
					// on a match or a cancel.
					if (tmpString == null || !tmpString.equals(editPassword))
					{
						String title;
						String hint;
						if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						{
							title = getString(R.string.ID_PASSWORD);
							hint = getString(R.string.ID_PROFILE_HINT_CREATE_PASSWORD);
						}
						else
						{
							title = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
							hint = getString(R.string.ID_PROFILE_HINT_NEW_PASSWORD);
						}
						startEditNameActivity(15000, title, null, hint, null, true, false, false, new PasswordVerifierImplementation());
					}
					else
					{
						editPassword = tmpString;
						// On screen 33 the password is kept locally, and registration is enabled
						// only once an email is set. Elsewhere a change-password request is sent.
						if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						{
							getProfileItemData(ProfileItem.Password).setValue(editPassword);
							updateProfileFragment(true, false, "ACCOUNT_PROFILE");
							if (getProfileItemData(ProfileItem.Email).getValue() != null)
								enableWidget(true, mRegisterId);
							else
								enableWidget(false, mRegisterId);
						}
						else
							updateProfile(ProfileMode.ChangePassword, R.string.ID_WARNING_CHANGE_PASSWORD);
					}
					break;
				}
				}
				break;
			}
			case 17000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					getProfileItemData(ProfileItem.Password).setValue(tmpString);
					updateProfileFragment(isLoggedIn, false, "ACCOUNT_PROFILE");
					String login = EngineManager.getEngineManager().getEngine().getUserId();
					String email = getProfileItemData(ProfileItem.Email).getValue();
					// Registration is enabled only for an email that differs from the engine's
					// current user id.
					if (email != null && !email.equals(login))
						enableWidget(true, mRegisterId);
					else
						enableWidget(false, mRegisterId);
					break;
				}
				}
				break;
			}
			case 24000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					getProfileItemData(ProfileItem.Email).setValue(tmpString);

					// Toggle the soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					updateProfile(ProfileMode.FogotPassword, R.string.ID_USER_DATA_SYNCHRONIZATION);
					break;
				}
				default:
					selectView(false);
					mSelectedViewId = -1;
				}
				// falls through to the camera password handling
			}
			case 28000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String tmpString = data.getStringExtra(getString(R.string.ID_NAME));
					if (mGoProNetwork != null)
					{
						mGoProNetwork.setPassword(tmpString);
						updateProfile(ProfileMode.NetworkConnection, R.string.ID_CAMERA_CONNECTING);
					}
				}
				default:
					break;
				}
				break;
			}
			case 19000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String trimEnd = UIUtils.trimEnd(data.getStringExtra(getString(R.string.ID_NAME)));
					// An invalid email shows an error and returns without storing anything.
					if (trimEnd == null || !isEmailValid(trimEnd))
					{
						setError(R.string.ID_WARNING_INCORRECT_EMAIL);
						return;
					}

					getProfileItemData(ProfileItem.Email).setValue(trimEnd);
					getRightFragment();
					// On screen 33 the fragment is refreshed as logged in; elsewhere the real
					// login state is used.
					boolean b = true;
					String tag;
					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
						tag = "CREATE_ACCOUNT";
					else
					{
						tag = "ACCOUNT_PROFILE";
						b = isLoggedIn;
					}
					updateProfileFragment(b, false, tag);
					String pass = getProfileItemData(ProfileItem.Password).getValue();
					String login = EngineManager.getEngineManager().getEngine().getUserId();
					// Both conditions must hold: a real password (not the mask placeholder) and an
					// email different from the current login.
					if (pass != null && !pass.equals(getString(R.string.ID_PROFILE_PASSWORD_MASK)) && trimEnd != null && !trimEnd.equals(login))
						enableWidget(true, mRegisterId);
					else
						enableWidget(false, mRegisterId);
					break;
				}
				}
				break;
			}
			case 18000:
			{
				switch (resultCode)
				{
				case 3:
				{
					String name = data.getStringExtra(getString(R.string.ID_NAME));
					// The nickname must not be empty. The year must be 1 to 4 characters.
					if (mProfileItem == ProfileItem.NickName && (name == null || name.isEmpty()))
					{
						setError(R.string.ID_PROFILE_INVALID_VALUE);
						return;
					}
					if (getProfileItemData(mProfileItem) != null)
					{

						if (mProfileItem == ProfileItem.Year && (name == null || name.isEmpty() || name.length() > 4))
						{
							setError(R.string.ID_PROFILE_INVALID_VALUE);
							return;
						}
						getProfileItemData(mProfileItem).setValue(name);
						if (mMode != ProfileMode.AddVP)
						{
							if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 33)
								updateProfileFragment(true, false, "CREATE_ACCOUNT");
							else
								updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
						}
						else
						{
							enableWidget(!isVP_empty(), mSaveVP_Id);
							updateProfileFragment(isLoggedIn, false, "VEHICLE_PROFILE_ITEM");
						}
					}
				}
				}
				break;
			}
			case 29000:
			{
				switch (resultCode)
				{
				case 1:
				{
					gotoRootFragment();
					break;
				}
				}
				break;
			}
			case 34000:
			{
				switch (resultCode)
				{
				case 0:
				{
					// Result 0 pops the current screen and reopens the map display item. Results
					// 18 and 17 start sign-in and sign-up.
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_DISPLAY);
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 17:
				{
					startSignUp();
					break;
				}
				case 23:
				{
					onClick(29, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 35000:
			{
				switch (resultCode)
				{
				case 0:
				{
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_SAVE);
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 17:
				{
					startSignUp();
					break;
				}
				case 23:
				{
					onClick(31, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 36000:
			{
				switch (resultCode)
				{
				case 0:
				{
					onBackPressed();
					onItemSelected(0, R.string.ID_SETTINGS_ITEM_MAP_SAVE);
					break;
				}
				case 23:
				{
					onClick(32, 0);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 38000:
			{
				switch (resultCode)
				{
				case 17:
				{
					startSignUp();
					break;
				}
				case 0:
				{
					onBackPressed();
					break;
				}
				case 18:
				{
					startSignIn();
					break;
				}
				case 23:
				{
					onBackPressed();
					break;
				}
				default:
					break;
				}
				break;
			}
			case 2461351:
			{
				// The order matters: the pending key and dialog are cleared first, then the route
				// and trail are dropped and auto-sync is paused, and only then does sign-out run.
				mActiveKey = -1;
				mError = null;
				setDialogBarVisibility(false);
				updateSettingsHeadlessFragmentToActiveKey();

				cancelRoute();
				discardTrailByPoints(1);

				if (mSyncServiceBinder != null)
					mSyncServiceBinder.setPauseCheckForAutoSync(true);

				executeSignOut();
				break;
			}
			case 246183:
			{
				switch (resultCode)
				{
				case Activity.RESULT_OK:
				{
					if (mBars.size() > 0)
					{

						int ResID = mBars.get(mBars.size() - 1);

						// Screen 7 on top skips map loading.
						if (ResID == 7)
							break;
					}

					boolean isVectorMap = false;

					if (data != null)
					{
						isVectorMap = data.getBooleanExtra("MAP_LAYER", false);
					}

					// A raster load starts only when the saved layer includes satellite.
					if (!isVectorMap)
						if (!isMapLayerSattelite())
							break;

					mWarningId = -1;

					FragmentManager frManager = getFragmentManager();
					Fragment headlessFragment = frManager.findFragmentByTag("SETTINGS");

					Bundle args;
					if (headlessFragment == null)
						args = new Bundle();
					else
					{
						// args is the existing fragment's own Bundle, so the values put below
						// reach it before executeLoadMap runs.
						args = headlessFragment.getArguments();

						int key = args.getInt("SETTINGS");
						if (key == 117)
							return; // do not process any click during map loading
					}

					mActiveKey = 117;

					setDialogBarVisibility(false);
					showCoullisse();

					int messageId;
					if (isVectorMap)
						messageId = R.string.ID_SETTINGS_LOADING_VECTOR_MAPS;
					else
						messageId = R.string.ID_SETTINGS_LOADING_RASTER_MAPS;

					getBarManager().showCancelDialog(messageId, 0);

					String mes = getString(messageId);

					// The loading title starts at progress 0, e.g. "%s" becomes "0%.".
					mes = String.format(mes, String.valueOf(0) + "%.");
					getBarManager().getDialogBar().setTitle(mes);

					args.putBoolean("MAP_LAYER", isVectorMap);
					args.putInt("SETTINGS", 117);

					OnlineRasterMapsManager orm_manager = EngineManager.getEngineManager().getEngine().getOnlineRasterMapsManager();

					boolean vc_enabled = orm_manager.IsViewportClippingEnabled();

					args.putBoolean("IS_VIEWPORT_CLIPPING_ENABLED", vc_enabled);

					// With no headless fragment present, a new one is added carrying key 117. An
					// existing one is told to load directly.
					if (headlessFragment == null)
						try
						{
							headlessFragment = new SettingsHeadLessFragment();
							headlessFragment.setArguments(args);

							frManager.beginTransaction().add(headlessFragment, "SETTINGS").commit();
						}
						catch (Exception e)
						{
						}
					else
						((SettingsHeadLessFragment) headlessFragment).executeLoadMap();

					break;
				}
				}
				break;
			}

			default:
				break;
			}
		}
	}

}
