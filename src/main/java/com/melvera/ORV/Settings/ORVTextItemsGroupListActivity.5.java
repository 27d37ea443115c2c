package com.melvera.ORV.Settings;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.ORVCameraConnectionFragment;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.LocaleManager;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Registration.SocialLoginActivity;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.VehicleProfile.VehicleProfileActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings screen that handles all bar and dialog clicks in onClick. The listeners created here
 * carry the same numbers that onClick switches on (for example 10, 15, 17).
 */
public class ORVTextItemsGroupListActivity extends BaseORVActivity implements
		BaseUserInteractionManager.ORVActivityOnClick,
		BaseORVTextItemsListFragment.TextListFragmentListener,
		ORVProfileFragment.ProfileFragmentListener,
		SettingsHeadLessFragment.SettingsKeyListener,
		BaseStoreInstance.UpdateLicensesHandler,
		ORVUserAccountFragment.UserAccountFragmentListener,
		SocialNetworksFragment.SocialNetworksFragmentListener,
		SettingsHeadLessFragment.UpdatesListener,
		SettingsHeadLessFragment.MapCashListener,
		WifiConnector.OnConnectionStateChangedListener,
		AnalitycsTools.GAMetricTrackable,
		InAppPurchasesFragment.InAppPurchasesFragmentListener,
		ProductDetailsFragment.ProductDetailsFragmentListener,
		SettingsHeadLessFragment.NavigationListener,
        SharedPreferences.OnSharedPreferenceChangeListener
		{

	/**
	 * Undefined means no reset is pending; any other value is run by executeResets when a dialog
	 * closes.
	 */
	private enum Resets {
		Undefined, Dirt_Miles, Jeepwaves, Delete_ALL, Password, Delete_Account
	};

	Resets itemResets;

    private int mWarningId;

	private int mList_key;
	/**
	 * Screen ids in the order they were added. The last entry is read as the current screen and
	 * decides how clicks and dialog results are handled.
	 */
	private ArrayList<Integer> mBars;
	private ORVProfileFragment.ProfileMode mMode;
	private ORVProfileFragment.ProfileMode mBeforeCancelMode;
	private int mResId;
	private String mTitle, mButtonCap, mError;
	private boolean mShowLeftArrow, mIsStandaloneScreen, mIsActiveVPitem;
    ORVTextListFragment.TexListItemData mGoProNetwork;

	private int mVehiclesId, mRegisterId,mActiveVehicleId;

	private boolean isLoggedIn;

	private int mActiveKey;
	private int mSelectedViewId;

	/**
	 * idButton selects the action. idDialogBar matters only for the dialog result ids 5027583,
	 * 5093614, 5172351 and 5188137.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) {
		// The label lets the inner switches leave the whole method with "break buttonSwitch". A
		// plain break inside case 5093614 falls into the shared cleanup that follows that inner
		// switch.
		buttonSwitch: switch (idButton) {
		case 0: {
			// A standalone screen finishes the activity instead of stepping back.
			if (mIsStandaloneScreen) {
				finish();
			} else {
				onBackPressed();
			}
		}
			break;

			case 3: {
				onBackPressed();
			}
			break;

		case 4: {
			mResId = R.array.all_badges;
			mButtonCap = getString(R.string.ID_ACHIEVEMENTS);

			mTitle = getString(R.string.ID_ALL_ACHIEVEMENTS_CAPTION);
			mShowLeftArrow = true;

			addTopBar();
			addFragment(true, 0, true, "SETTINGS_ACHIEVEMENTS", null, 2);

			getBarManager().addEmtyBottomBar();
			// Records screen 2 as the current screen.
			mBars.add(2);

		}
			break;

			case 5: {
				if (!checkInternetConnection()) {
					createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
					break;
				}
				// Registration runs only when both email and password are present; otherwise the
				// click does nothing.
				if (getProfileItemData(ORVProfileFragment.ProfileItem.Email) != null
						&& getProfileItemData(ORVProfileFragment.ProfileItem.Password) != null) {
					mMode = ORVProfileFragment.ProfileMode.Register;

					int id;
					if (isLoggedIn) {
						id = R.string.ID_USER_ACCOUNT_SAVING;
					} else {
						id = R.string.ID_USER_ACCOUNT_REGISTER;
					}

					// Auto sync is paused before the profile update starts.
					if (mSyncServiceBinder != null) {
						mSyncServiceBinder.setPauseCheckForAutoSync(true);
					}

					updateProfile(ORVProfileFragment.ProfileMode.Register, id);
				}
			}
			break;

		case 8: {
            setDialogBarVisibility(false);
            onBackPressed();
        }
            break;

		case 9: {
			Intent intentVP = new Intent(this, VehicleProfileActivity.class);
			if (intentVP != null) {
				FlowHandler.startActivityOnClick(this, intentVP);
			}

		}
			break;

		// Only clears the active vehicle mark. Setting it goes through the warning dialog, and the
		// mark is set again on confirmation in the shared cleanup.
		case 10: {
			View viewB = getBarManager().getBottomBar().findViewById(
					mActiveVehicleId);
			if (viewB != null) {
				// The control is replaced rather than updated, so the new view id must be stored
				// in mActiveVehicleId or the next lookup misses.
				if (mIsActiveVPitem) {
					getBarManager().getBottomBar().RemoveView(
							ControlBar.Alignment.CENTRE);
					mActiveVehicleId = getBarManager()
							.getBottomBar()
							.addAction(
									getString(R.string.ID_ACTIVE_VEHICLE),
									R.drawable.orv_checkbox_off_selector,
									ControlBar.Alignment.CENTRE,
									new BaseUserInteractionManager.ORVActivityOnClickListner(
											0,
											10,
											this));
					mIsActiveVPitem = false;
				} else {
					mWarningId = R.string.ID_WARNING_ACTIVE_VEHICLE;
					addDialogBar(mWarningId);
				}
			}
		}
			break;

		case 11: {
			mMode = ORVProfileFragment.ProfileMode.AddVP;
			updateProfile(mMode, R.string.ID_USER_ACCOUNT_UPDATE_PROFILE);
		}
			break;

		case 12: {
			setResult(RESULT_CANCELED);
			finish();
		}
			break;

		case 14: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
				break;
			}
			// 33 is added before reading index 0, so mBars cannot be empty at that read. When the
			// first screen is 9, the back label reads as sign in.
			refreshProfile();
			mBars.add(33);
			String p = getString(R.string.ID_SETTINGS);
			if (mBars.get(0) == 9) {
				p = getString(R.string.ID_SETTINGS_SIGN_IN);
			}
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(p,
					R.drawable.adp_global_back_button,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			getBarManager().getTopBar().setTitle(
					getString(R.string.ID_SETTINGS_NEW_ACCOUNT));

			getBarManager().addStandardBottomBar();
			mRegisterId = getBarManager().getBottomBar().addAction(
					getString(R.string.ID_SETTINGS_NEW_ACCOUNT), 0,
					ControlBar.Alignment.RIGHT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 15, this));
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 0, this));
			// The register button starts disabled.
			enableWidget(false, mRegisterId);
            addProfileFragment(true, true, "CREATE_ACCOUNT");
		}
			break;

		case 15: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET, 7);
				break;
			}
			updateProfile(ORVProfileFragment.ProfileMode.CreateAccount, R.string.ID_USER_ACCOUNT_CREATION);
		}
			break;

		case 16: {
			if (!checkInternetConnection()) {
				createErrorDialogBar(R.string.ID_NO_INTERNET,
						7);
				break;
			}
			// 36 marks the password item as active. 24000 is the request code of the forgot
			// password editor.
			mActiveKey = 36;
			mSelectedViewId = R.id.btnPass;
			selectView(true);
			startEditNameActivity(24000,
					getString(R.string.ID_SETTINGS_FORGOT_PASSWORD_TITLE),
					null,
					getString(R.string.ID_SETTINGS_FORGOT_PASSWORD_HINT),
					null, false, false, false, null);
		}
			break;

		case 17: {
			boolean isConnnection = checkInternetConnection();
			if (!isConnnection) {
				createErrorDialogBar(R.string.ID_NO_INTERNET,
						7);
				break;
			}

			// The current screen picks the network: 46 is Twitter and 47 is Instagram. Any other
			// screen does nothing.
			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 46) {
					SocialLoginActivity.startTwitterLoginActivity(this);
				}
			}

			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 47) {
					SocialLoginActivity.startInstagramLoginActivity(this);
				}
			}
		}
			break;

		case 18: {

			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 46) {
					ORVSocialTokensManager.deleteTwitterToken(this);
					updateSocialNetworksStatusFragment(46);
				}
			}
			if (mBars.size() > 0) {
				if (mBars.get(mBars.size() - 1) == 47) {
					ORVSocialTokensManager.deleteInstagramToken(this);
					updateSocialNetworksStatusFragment(47);
				}
			}
			// After disconnecting, the bottom bar is rebuilt with Cancel (3) and Connect (17).
			getBarManager().popBottomBar();
			getBarManager().addStandardBottomBar();

			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_COMMON_CANCEL_BUTTON), 0,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(
					getString(R.string.ID_SETTINGS_CONNECT), 0,
					ControlBar.Alignment.RIGHT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(0, 17, this));
		}
			break;

			case 19: {
				Fragment frag = getRightFragment();
				// instanceof is false for null, so the null test adds nothing. POWER advances to
				// WIFI and WIFI starts the network search; other states are ignored.
				if (frag != null && frag instanceof ORVCameraConnectionFragment) {
					ORVCameraConnectionFragment.CameraConnectionState state = ((ORVCameraConnectionFragment) frag)
							.getCameraState();
					switch (state) {
					case POWER:
						updateCameraConnectionFragment(ORVCameraConnectionFragment.CameraConnectionState.WIFI);
						break;
					case WIFI:
						updateProfile(ORVProfileFragment.ProfileMode.Networks,
								R.string.ID_SEARCHING);
						break;
					default:
						break;
					}
				}
		}
			break;

		case 20: {
			unselectList();
			mActiveKey = -1;
			mError = null;
			setDialogBarVisibility(false);
			updateSettingsHeadlessFragmentToActiveKey();
			gotoRootFragment();
			onItemSelected(0,
					R.string.ID_CONNECT_YOUR_CAMERA);
		}
			break;

        case 21: {
            gotoRootFragment();
        }
            break;


		case 22: {

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// An unset preference yields an empty SSID.
			String xSSID = settings.getString("NETWORK_CONNECTION", "");
			removeNetworkConfigurationsBySSID(xSSID);
			resetCameraSettings();
			mGoProNetwork = null;
			// Navigates back before selecting the camera item, so the selection applies to the
			// screen that is then shown.
			onBackPressed();
            onItemSelected(0,
                    R.string.ID_CONNECT_YOUR_CAMERA);
		}
			break;

		case 24: {
			setLocale(LocaleManager.LANGUAGE_EN);
		}
			break;
		case 25: {
			setLocale(LocaleManager.LANGUAGE_FR);
		}
			break;

		case 26: {
			updateUnits(LocaleManager.UNITS_IMPERIAL);
		}
			break;
		case 27: {
			updateUnits(LocaleManager.UNITS_METRIC);
		}
			break;
		case 28: {
			UIUtils.updateMapView(
					getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), this);
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
		}
			break;
		case 29: {
			UIUtils.set3DMode(this,
					getString(R.string.ID_SETTINGS_ITEM_MAP_DISPLAY));
			updateFragment(mResId, "MAP_DISPLAY", false, false, true);
		}
			break;

			case 30: {
				String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
				// Choosing the layer already in use does nothing.
				if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_MAP))) break;
				updateMapLayer(getString(R.string.ID_MAP_SAVE_MAP));
			}
		break;

		case 31: {
			String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_SATELLITE))) break;

			// Satellite layers need a license unless the device is a PND. Without one the purchase
			// screen opens and the layer is left unchanged. Request codes 35000 and 36000 keep the
			// satellite and both flows apart.
			if (!OdUtils.isPND(this) && !getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
				HashMap<String, Integer> mapTitels = new HashMap<>();
				mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
				ORVPurchasesActivity.open(this, R.drawable.bg_satellite, getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 35000, getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
			} else {
				updateMapLayer(getString(R.string.ID_MAP_SAVE_SATELLITE));
			}

		}
		break;

		case 32: {
			String curValue = getStringSetting(getString(R.string.PREF_KEY_MAP_LAYER));
			if (null != curValue && curValue.equals(getString(R.string.ID_MAP_SAVE_BOTH))) break;

			if (!OdUtils.isPND(this) && !getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
				HashMap<String, Integer> mapTitels = new HashMap<>();
				mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
				ORVPurchasesActivity.open(this, R.drawable.bg_satellite, getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 36000, getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, null);
			} else {
				updateMapLayer(getString(R.string.ID_MAP_SAVE_BOTH));
			}
		}
		break;

		case 33: {
			updateMapOrientation(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP));
		}
			break;
		case 34: {
			updateMapOrientation(getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D));
		}
			break;

			// Dialog cancel. Cancelling a map loading dialog goes to the wish list path; any other
			// dialog clears the selected view.
			case 5027583:
                switch (idDialogBar) {
                    case R.string.ID_SETTINGS_LOADING_RASTER_MAPS:
                    case R.string.ID_SETTINGS_LOADING_VECTOR_MAPS: {
                        cancelFromMapSaveToWishList();
                    }
                    break;
                    default: {
                        selectView(false);
                        mSelectedViewId = -1;
                        cancelFromDiscard();
                    }
					break;
				}
				break;

			case 5093614:
			switch (idDialogBar) {
			// These dialog results end the method without the shared cleanup.
			case 2495163: {
				creditionalsFaild();
			}
				break buttonSwitch;
			case 7315241: {
				syncUserDataFaild();
			}
				break buttonSwitch;
			case R.string.ID_REGISTRATION_ON_LICENSES_SERVER_SUCCESS:
			case R.string.ID_ACCOUNT_CREATION_ON_LICENSES_SERVER_SUCCESS:
			{
				getBarManager().showOkDialog(R.string.ID_SETTINGS_DIALOG_RESTART, 0);
			}
			break buttonSwitch;

			// When the current screen is 9 or 33 (the sign in or new account screen pushed by case
			// 14), success is reported to the caller. Otherwise the account state is cleared and
			// the vehicles widget is shown only when logged in.
			case R.string.ID_USER_ACCOUNT_REGISTER_SUCCESS: {
				if (mBars.size() > 0
						&& (mBars.get(mBars.size() - 1) == 9
						|| mBars.get(mBars.size() - 1) == 33)) {
					setResult(RESULT_OK);
				} else {
					mActiveKey = -1;

					mError = null;

					setDialogBarVisibility(false);
					showWidget(isLoggedIn, mVehiclesId);

					updateSettingsHeadlessFragmentToActiveKey();
				}

			}
				break buttonSwitch;

			// A failed sync is handled first and the app is then restarted.
			case R.string.ID_USER_DATA_SYNCHRONIZING_FAILED: {
				syncUserDataFaild();
				UIUtils.terminateAppAndRestart(this);
			}
				break buttonSwitch;

			case R.string.ID_UPDATE_PROFILE_FAILED: {
				syncUserDataFaild();
			}
				break buttonSwitch;

			// The headless "SETTINGS" fragment is removed after its state is cleared; the commit
			// is not immediate, so the fragment may still be found until the transaction runs.
			case R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS:
			case R.string.ID_MAP_SAVE_FAILED_MESSAGE: {
                setDialogBarVisibility(false);
				hideCoullisse();

				mWarningId = -1;
				mActiveKey = -1;
				mError = null;
				updateSettingsHeadlessFragmentToActiveKey();
				FragmentManager frManager = getFragmentManager();
				Fragment headlessFragment = getFragmentManager().findFragmentByTag("SETTINGS");
				if (headlessFragment != null) {
					frManager.beginTransaction().remove(headlessFragment)
							.commit();
				}
			}
				// continues with the common handling after this switch
				break;
			case R.string.ID_SETTINGS_DIALOG_LOGOUT_OK: {
				doActionsAfterLogout();
			}
				break buttonSwitch;
			case R.string.ID_SETTINGS_DIALOG_RESTART: {
				UIUtils.terminateAppAndRestart(this);
			}
				break buttonSwitch;
			case R.string.ID_WARNING_SIGN_OUT_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			// This id runs signOutFaild here and again in the next case.
			case R.string.ID_WARNING_CHANGE_PASSWORD_OK: {
                signOutFaild();
			} // no break: falls through to the next case
            case R.string.ID_WARNING_CHANGE_PASSWORD_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_DELETE_ACCOUNT_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_AUTORIZATION_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_ACCOUNT_CREATION_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_PASSWORD_RESET_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_WARNING_RESET_FAILED: {
                signOutFaild();
			}
				break buttonSwitch;
			case R.string.ID_COMFIRMATION_FORGOT_PASSWORD: {
                signOutFaild();
			}
				break buttonSwitch;
			// An incorrect password length does nothing and skips the shared cleanup.
			case R.string.ID_PASSWORD_INCORRECT_LENGTH: {
			}
				break buttonSwitch;
			// An unlisted dialog id reaches the shared cleanup below, the same as the sync success
			// and map save failure ids.
			default:
				break;
			}

			// Shared cleanup for closing a dialog. A pending sync request opens the sync screen
			// and clears mList_key to -1 so the next dialog does not open it again.
			if (mList_key == R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB) {
				ORVSynchronizeActivity.open(
						this,
						getResources().getString(
								R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNCING),
						getResources()
								.getString(
										R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS));

				mList_key = -1;
				setDialogBarVisibility(false);
			} else {

				// The mode saved before a cancel is restored only while the profile is in Read
				// mode and a saved mode exists.
				if (ORVProfileFragment.ProfileMode.Undefined != mBeforeCancelMode
						&& ORVProfileFragment.ProfileMode.Read == mMode) {
					mMode = mBeforeCancelMode;
				}
				mWarningId = -1;

				// A pending reset takes priority and leaves mActiveKey and the dialog state to
				// executeResets.
				if (itemResets != Resets.Undefined) {
					executeResets(itemResets);
				} else {
					mActiveKey = -1;

					mError = null;
					setDialogBarVisibility(false);
					updateSettingsHeadlessFragmentToActiveKey();

					// The last mBars entry is read as the current screen. On screen 7 the route
					// and trail are dropped and auto sync is paused before signing out.
					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
						cancelRoute();
						discardTrailByPoints(1);
						if (mSyncServiceBinder != null) {
							mSyncServiceBinder
									.setPauseCheckForAutoSync(true);
						}
						executeSignOut();
					} else if (mBars.size() > 0
							&& (mBars.get(mBars.size() - 1) == 11
							|| mBars.get(mBars.size() - 1) == 6)) {
						getBarManager().getBottomBar().RemoveView(
								ControlBar.Alignment.CENTRE);
						mActiveVehicleId = getBarManager().getBottomBar()
								.addAction(
										getString(R.string.ID_ACTIVE_VEHICLE),
										R.drawable.orv_checkbox_on_selector,
										ControlBar.Alignment.CENTRE,
										new BaseUserInteractionManager.ORVActivityOnClickListner(
												0,
												10,
												this));
						mIsActiveVPitem = true;
					} else {
						cancelFromDiscard();
					}
				}
			}
			break;

			// Repeats the shared cleanup for this button. The break inside default leaves only the
			// inner switch, so the sync screen path skips the rest of that block.
			case 5172351:
			switch (idDialogBar) {
			case R.string.ID_SYNC_RESTART_REQUIRED: {
				setDialogBarVisibility(false);
				UIUtils.terminateAppAndRestart(this);
			}
				break;

			default: {
				if (mList_key == R.string.ID_SETTINGS_SYNC_WITH_TRX_WEB) {
					ORVSynchronizeActivity.open(
							this,
							getResources().getString(
									R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNCING),
							getResources()
									.getString(
											R.string.ID_SETTINGS_SYNC_DIALOG_TEXT_SYNC_SUCCESS));

					mList_key = -1;
					setDialogBarVisibility(false);
					break;
				}
				if (ORVProfileFragment.ProfileMode.Undefined != mBeforeCancelMode
						&& ORVProfileFragment.ProfileMode.Read == mMode) {
					mMode = mBeforeCancelMode;
				}
				mWarningId = -1;

				if (itemResets != Resets.Undefined) {
					executeResets(itemResets);
				} else {
					mActiveKey = -1;

					mError = null;
					setDialogBarVisibility(false);
					updateSettingsHeadlessFragmentToActiveKey();

					if (mBars.size() > 0 && mBars.get(mBars.size() - 1) == 7) {
						cancelRoute();
						discardTrailByPoints(1);
						if (mSyncServiceBinder != null) {
							mSyncServiceBinder.setPauseCheckForAutoSync(true);
						}
						executeSignOut();
					} else if (mBars.size() > 0
							&& (mBars.get(mBars.size() - 1) == 11
							|| mBars.get(mBars.size() - 1) == 6)) {
						getBarManager().getBottomBar().RemoveView(ControlBar.Alignment.CENTRE);
						mActiveVehicleId = getBarManager().getBottomBar().addAction(
										getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_on_selector,
										ControlBar.Alignment.CENTRE,
										new BaseUserInteractionManager.ORVActivityOnClickListner(
												0,
												10,
												this));
						mIsActiveVPitem = true;
					} else {
						cancelFromDiscard();
					}
				}
			}
				break;
			}
			break;

			case 5188137:
                switch (idDialogBar) {
                    case R.string.ID_SYNC_RESTART_REQUIRED: {
                        setDialogBarVisibility(false);
                    }
                    break;
                    default: {
                        selectView(false);
                        mSelectedViewId = -1;
                        cancelFromDiscard();
                    }
					break;
				}
				break;

			default:
				break;
		}

	}
	
	}
