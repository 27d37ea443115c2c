package com.melvera.ORV.Settings;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.ErrorNotificationActivity;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.R;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.ORVSyncHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Logger;
import java.util.ArrayList;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick, BaseORVTextItemsListFragment.TextListFragmentListener, ORVProfileFragment.ProfileFragmentListener, SettingsHeadLessFragment.SettingsKeyListener, BaseStoreInstance.UpdateLicensesHandler, ORVUserAccountFragment.UserAccountFragmentListener, SocialNetworksFragment.SocialNetworksFragmentListener, SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener, WifiConnector.OnConnectionStateChangedListener, AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener, ProductDetailsFragment.ProductDetailsFragmentListener, SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private StoreInstance mStoreInstance;

	private final String TAG;

	private int mResId;

	private int mRegisterId;
	private int mVehiclesId;
	private int mActiveKey;
	private int mConnectId;
	private int mSelectedViewId;

	/**
	 * Stack of bar ids, pushed when a bar is added and popped when one is removed; the last entry
	 * is the current bar and entry 0 the root.
	 */
	private ArrayList<Integer> mBars;

	private String mTitle;
	private String mButtonCap;

	private boolean mShowLeftArrow;
	Bitmap mUserPicture;

	// selected GoPro network
	ORVTextListFragment.TexListItemData mGoProNetwork;
	private String editPassword; // store password for validation and storage
	private boolean isLoggedIn;
	private boolean mIsActiveVPitem;
	private String mError;
	private WifiConnector wc;

	/**
	 * Runs the UI step for an account, sync, camera, update or map event key. A non-null error
	 * message replaces mError; a null one keeps the previous value. Unknown keys are ignored.
	 */
	@Override
	public void doActiveKeyActions(int activeKey, String errMessage) {
		if (errMessage != null) {
			mError = errMessage;
		}
		switch (activeKey) {
			case -1:
				setDialogBarVisibility(false);
				break;
			case 4:
			case 18:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_RETRIVE_PROFILE, 0);
				break;
			case 6:
			case 10:
			case 11:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_UPDATE_PROFILE, 0);
				break;
			case 7:
				selectView(true);
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				// Keys 7, 8 and 39 pause the auto-sync check while their operation runs. The
				// matching finish or failure keys (14, 15, 16, 22, 23, 119) resume it.
				// mSyncServiceBinder may be null, so every call is guarded.
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			case 8:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_REGISTER, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			case 12:
				getBarManager().showOkDialog(R.string.ID_UPDATE_PROFILE_FAILED, 0);
				break;
			case 13:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_REGISTER, 0);
				break;
			case 14:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_REGISTRATION_ON_LICENSES_SERVER_SUCCESS, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
					mSyncServiceBinder.processNoSynchReset();
				}
				break;
			case 15:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_USER_DATA_SYNCHRONIZING_FAILED, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 16: {
				// the message is either a string resource id or the message text itself
				String mes1 = errMessage;
				// The message is tried first as a string resource id. A null message also throws
				// NumberFormatException here, so it takes the plain-text path.
				int id = -1;
				boolean parsed = true;
				try {
					id = Integer.parseInt(errMessage);
				} catch (NumberFormatException e) {
					parsed = false;
				}
				if (parsed) {
					try {
						switch (id) {
							case R.string.ID_CAMERA_CONNECTING_WARNING:
								mes1 = getGoProConnectingWarnigBySSID(id);
								break;
							default:
								mes1 = getString(id);
								break;
						}
					} catch (Exception e) {
						parsed = false;
					}
				}
				if (!parsed) {
					mes1 = errMessage;
					// Raw text equal to the generic camera warning is swapped for the
					// SSID-specific version, the same as when the resource id arrives.
					if (getString(R.string.ID_CAMERA_CONNECTING_WARNING).equals(mes1)) {
						mes1 = getGoProConnectingWarnigBySSID(R.string.ID_CAMERA_CONNECTING_WARNING);
					}
				}
				selectView(true); // highlights the VIEW from which the connection was initiated
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				getBarManager().showOkDialog(mes1, 7315241, 0);
				break;
			}
			case 17: {
				isLoggedIn = true;
				// No caption when the only recorded bar is 9; otherwise the caption is the
				// settings title.
				mButtonCap = (mBars.size() == 1 && mBars.get(mBars.size() - 1) == 9) ? null : getString(R.string.ID_SETTINGS);
				FragmentManager frm = getFragmentManager();
				Fragment frag = getFragmentManager().findFragmentByTag("USER_ACCOUNT");
				if (frag != null) {
					frm.beginTransaction().remove(frag).commit();
					getBarManager().popTopBar();
					getBarManager().popBottomBar();
					frm.popBackStack();
					// The bar record is popped only when the removed account bar had one, keeping
					// mBars in step with the bar manager.
					if (mBars.size() >= 1) {
						mBars.remove(mBars.size() - 1);
					}
					// The register and connect actions belonged to the bar just removed, so their
					// ids are reset to -1.
					mRegisterId = -1;
					mConnectId = -1;
				}
				getBarManager().addStandardBottomBar();
				mTitle = getString(R.string.ID_ACCOUNT_PROFILE);
				mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), R.drawable.vehicles_icon_selector, ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
				mIsActiveVPitem = false;
				showWidget(isLoggedIn, mVehiclesId);
				enableWidget(isLoggedIn, mVehiclesId);
				// The first argument is computed before 4 is pushed, so it is true only when a bar
				// already lies beneath the profile.
				addProfileFragment(mBars.size() != 0, isLoggedIn, "ACCOUNT_PROFILE");
				mBars.add(4);
				showBodyWidget(true, R.id.btnSignOut);
				mShowLeftArrow = true;
				addTopBar();
				UIUtils.updateMapView(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
						true,
						false);
				updateProfileFragment(true, false, "ACCOUNT_PROFILE");
				clearSocialNetworksCookies();
				break;
			}
			case 21:
				isLoggedIn = false;
				// Registration is cleared before authentication data, then the profile is
				// refreshed to the signed-out state.
				mStoreInstance.clearRegistration();
				mStoreInstance.forcedClearAuthenticationData();
				refreshProfile();
				showBodyWidget(false, R.id.btnSignOut);
				updateProfileFragment(true, true, "ACCOUNT_PROFILE");
				getBarManager().showOkDialog(R.string.ID_SETTINGS_DIALOG_LOGOUT_OK, 0);
				break;
			case 22:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
					mBars.remove(mBars.size() - 1);
				}
				getBarManager().showOkDialog(R.string.ID_WARNING_SIGN_OUT_FAILED, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 23:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_SIGN_OUT, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
				}
				break;
			case 24:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_DELETE_ACCOUNT_STARTED, 0);
				break;
			case 25:
				setDialogBarVisibility(false);
				clearSocialNetworksCookies();
				setResult(13); // instructs caller activity to refresh App immediately
				finish();
				break;
			case 26:
				getBarManager().showOkDialog(R.string.ID_WARNING_DELETE_ACCOUNT_FAILED, 0);
				break;
			case 27:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_CHANGE_PASSWORD, 0);
				break;
			case 28:
				setDialogBarVisibility(false);
				// The new password reaches the profile item only on success. Keys 28, 29, 31 and
				// 34 all clear editPassword, so it does not outlast the request.
				if (editPassword != null) {
					getProfileItemData(ORVProfileFragment.ProfileItem.Password).setValue(editPassword);
				}
				editPassword = null; // wipes out the password
				getBarManager().showOkDialog(R.string.ID_WARNING_CHANGE_PASSWORD_OK, 0);
				break;
			case 29:
				editPassword = null; // wipes out the password
				getBarManager().showOkDialog(R.string.ID_WARNING_CHANGE_PASSWORD_FAILED, 0);
				break;
			case 30:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_AUOTORIZATION, 0);
				break;
			case 31: {
				editPassword = null; // clears the password
				setDialogBarVisibility(false);
				// Reads the top of mBars without a size check, so at least one bar must be
				// recorded here; an empty list throws IndexOutOfBoundsException.
				switch (mBars.get(mBars.size() - 1)) {
					case 1:
						updateProfile(ORVProfileFragment.ProfileMode.DeleteAccount, R.string.ID_WARNING_DELETE_ACCOUNT_STARTED);
						break;
					case 4:
						startEditNameActivity(15000, getString(R.string.ID_PROFILE_CHANGE_PASSWORD), null, getString(R.string.ID_PROFILE_HINT_NEW_PASSWORD), null, true, false, false, new PasswordVerifierImplementation());
						break;
					default:
						break;
				}
				Intent intentBroadCast = new Intent();
				intentBroadCast.setAction("DashboardUpdate");
				intentBroadCast.putExtra("SignIn", true);
				sendBroadcast(intentBroadCast);
				break;
			}
			case 32:
				getBarManager().showOkDialog(R.string.ID_WARNING_AUTORIZATION_FAILED, 0);
				break;
			case 33:
				getBarManager().showNotificationDialog(R.string.ID_USER_ACCOUNT_CREATION, 0);
				break;
			case 34: {
				setDialogBarVisibility(false);
				getFragmentManager();
				FragmentManager frm = getFragmentManager();
				Fragment frag = frm.findFragmentByTag("CREATE_ACCOUNT");
				if (frag != null) {
					frm.beginTransaction().remove(frag).commit();
					getBarManager().popTopBar();
					getBarManager().popBottomBar();
					frm.popBackStack();
					// Unlike key 17, this keeps at least one entry, so mBars.get(0) below still
					// has a root to read.
					if (mBars.size() > 1) {
						mBars.remove(mBars.size() - 1);
					}
					frag = getFragmentManager().findFragmentByTag("USER_ACCOUNT");
					// The account bar under the creation bar is removed too, except when the root
					// bar is 9.
					if (frag != null && mBars.size() > 0 && mBars.get(0) != 9) {
						frm.beginTransaction().remove(frag).commit();
						getBarManager().popTopBar();
						getBarManager().popBottomBar();
						frm.popBackStack();
						if (mBars.size() > 1) {
							mBars.remove(mBars.size() - 1);
						}
						mRegisterId = -1;
						mConnectId = -1;
					}
				}
				if (mBars.size() > 0 && mBars.get(0) != 9) {
					addProfileFragment(true, true, "ACCOUNT_PROFILE");
					if (mUserPicture != null) {
						updateUserBitmap(mUserPicture, false);
					}
					showBodyWidget(true, R.id.btnSignOut);
					String strCaption = (mBars.get(0) == 33) ? null : getString(R.string.ID_SETTINGS);
					addTopBar(getString(R.string.ID_ACCOUNT_PROFILE), strCaption, true);
					getBarManager().addStandardBottomBar();

					mVehiclesId = getBarManager().getBottomBar().addAction(getString(R.string.ID_VEHICLES), R.drawable.vehicles_icon_selector, ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 9, this));
					mIsActiveVPitem = false;

					showWidget(true, mVehiclesId);

					// A root of 33 gets no caption and no pushed 4 entry.
					if (mBars.get(0) != 33) {
						mBars.add(4);
					}
				}
				editPassword = null; // wipes out the password
				break;
			}
			case 35:
				showBodyWidget(false, R.id.btnSignOut);
				getBarManager().showOkDialog(R.string.ID_WARNING_ACCOUNT_CREATION_FAILED, 0);
				break;
			case 36:
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				selectView(true);
				break;
			case 37:
				selectView(true);
				getBarManager().showOkDialog(R.string.ID_COMFIRMATION_FORGOT_PASSWORD, 0);
				break;
			case 38:
				selectView(true);
				getBarManager().showOkDialog(R.string.ID_WARNING_PASSWORD_RESET_FAILED, 0);
				break;
			case 39:
				isLoggedIn = true;
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				mResId = getSettingsResID(true);
				updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
						false,
						false);
				getBarManager().showNotificationDialog(R.string.ID_USER_DATA_SYNCHRONIZATION, 0);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(true);
				}
				break;
			case 41:
			case 43:
				getBarManager().showNotificationDialog(R.string.ID_RESETS_EXECUTE, 0);
				break;
			case 44:
				setDialogBarVisibility(false);
				// The key is reset before cancelFromDiscard runs, so no key stays active during
				// the cancel.
				mActiveKey = -1;
				cancelFromDiscard();
				break;
			case 45:
				getBarManager().showOkDialog(R.string.ID_WARNING_RESET_FAILED, 0);
				break;
			case 48:
				clearSocialNetworksCookies();
				break;
			case 51:
				updateProfile(ORVProfileFragment.ProfileMode.Networks, R.string.ID_SEARCHING);
				break;
			case 54: {
				updateSettingsHeadlessFragmentToActiveKey();
				wc.setOnConnectionStateChangedListener(this);
				// Requires wc and mGoProNetwork to be set. A false return shows the connecting
				// warning at once, because no state callback will follow.
				boolean connected = wc.connectBySSIDNoCallback(this, mGoProNetwork.getValue());
				if (!connected) {
					createErrorDialogBar(R.string.ID_CAMERA_CONNECTING_WARNING, 7);
				}
				break;
			}
			case 55:
				createErrorDialogBar(R.string.ID_CAMERA_INVALID_CREDITIONALS, 23);
				break;
			case 56:
				getBarManager().showNotificationDialog(R.string.ID_CAMERA_CONNECTING, 0);
				break;
			case 57:
				getBarManager().showNotificationDialog(R.string.ID_CHECKING_FOR_UPDATE, 0);
				break;
			case 73:
				getBarManager().showNotificationDialog(R.string.ID_WARNING_GETTING_NAV_APP_LIST, 0);
				break;
			case 80:
			case 81:
			case 82:
			case 90:
			case 91:
			case 92:
			case 100:
			case 101:
			case 110:
			case 111:
			case 112:
				// These keys only set the screen-on flags; they show no dialog.
				ORVSyncHelper.setTurnScreenOnFlags(this, true);
				break;
			case 116:
				getBarManager().showYesNoDialog(R.string.ID_SYNC_RESTART_REQUIRED, 0);
				break;
			case 117: {
				FragmentManager frManager = getFragmentManager();
				Fragment headlessFragment = frManager.findFragmentByTag("SETTINGS");
				long download_value = 0;
				long total_value = 0;
				boolean isVector = false;
				if (null != headlessFragment) {
					Bundle args = headlessFragment.getArguments();
					download_value = args.getLong("DOWNLOAD_VALUE");
					total_value = args.getLong("TOTAL_VALUE");
					isVector = args.getBoolean("MAP_LAYER", false);
				}
				setDialogBarVisibility(false);
				showCoullisse();
				final int id = isVector ? R.string.ID_SETTINGS_LOADING_VECTOR_MAPS : R.string.ID_SETTINGS_LOADING_RASTER_MAPS;
				getBarManager().showCancelDialog(id, 0);
				String message = getString(id);
				// Both values must be positive: a zero total would divide by zero, so any unknown
				// progress shows 0%. For example, 512 of 2048 gives (int)(0.25 * 100) = 25, shown
				// as "25%.". The percent sign is appended outside the format string, so
				// String.format never parses it as a specifier.
				if (0 < download_value && 0 < total_value) {
					// progress in percent
					message = String.format(message, String.valueOf((int) (1.0 * download_value / total_value * 100.0))) + "%.";
				} else {
					message = String.format(message, String.valueOf(0) + "%.");//move "%" out of Locale formatting convention
				}
				getBarManager().getDialogBar().setTitle(message);
				break;
			}
			case 118:
				showCoullisse();
				getBarManager().showOkDialog(R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS, 0);
				break;
			case 119:
				ORVSyncHelper.setTurnScreenOnFlags(this, false);
				getBarManager().showOkDialog(R.string.ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS, 0);
				showWidget(isLoggedIn, mVehiclesId);
				if (mSyncServiceBinder != null) {
					mSyncServiceBinder.setPauseCheckForAutoSync(false);
					mSyncServiceBinder.processNoSynchReset();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the screen to the signed-out state: hides dialogs, drops a top sign-out bar 7, goes
	 * back, reloads the signed-out settings list, clears the stored user name and preferences,
	 * then re-initialises the store.
	 */
	protected void doActionsAfterLogout() {
		setDialogBarVisibility(false);
		selectView(false);
		// -1 marks that no view is selected.
		mSelectedViewId = -1;
		// Only a 7 on top is dropped; an empty list is left alone.
		if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
			mBars.remove(mBars.size() - 1);
		}
		onBackPressed();
		// The vehicles action went away with the bar, so its id is reset.
		mVehiclesId = -1;
		clearSocialNetworksCookies();
		if (mSyncServiceBinder != null) {
			mSyncServiceBinder.setPauseCheckForAutoSync(false);
		}
		UIUtils.updateMapView(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
		mResId = getSettingsResID(false);
		updateFragment(mResId, "SETTINGS_MAIN_LIST", true,
				true,
				true);
		ORVLiveDBManager.clearUserNameLocally(this);
		OdUtils.clearSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));

		// The store is re-initialised after the data is cleared. A failure opens the error
		// notification screen instead of staying here.
		mStoreInstance.initialise(new BaseStoreInstance.InitialiseHandler() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					//successful initialisation
					Logger.d(TAG, "StoreInstance was initialization successful.");
				} else {
					//unsuccessful initialisation
					Intent intent = new Intent(ORVTextItemsGroupListActivity.this, ErrorNotificationActivity.class);
					intent.putExtra("RouteCalcNotificationActivity.title", R.string.ID_STARTUP_UNDEFINED_TITLE);
					Logger.d(TAG, "StoreInstance initialization failure");
					ORVTextItemsGroupListActivity.this.startActivity(intent);
				}
			}
		});
	}

	@Override
	public void setActiveKey(int value) {
		mActiveKey = value;
	}

}
