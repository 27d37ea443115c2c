package com.melvera.ORV.Settings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager.ORVActivityOnClickListner;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.MainApplication;
import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.ResourceDownload.BundleVersionChecker;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItem;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItemData;
import com.melvera.ORV.Settings.ORVTextListFragment.TexListItemData;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar.Alignment;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ORVTextItemsGroupListActivity extends BaseORVActivity implements
		BaseUserInteractionManager.ORVActivityOnClick, BaseORVTextItemsListFragment.TextListFragmentListener,
		ORVProfileFragment.ProfileFragmentListener, SettingsHeadLessFragment.SettingsKeyListener,
		BaseStoreInstance.UpdateLicensesHandler,
		ORVUserAccountFragment.UserAccountFragmentListener,
		SocialNetworksFragment.SocialNetworksFragmentListener,
		SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener,
		WifiConnector.OnConnectionStateChangedListener,
		AnalitycsTools.GAMetricTrackable,
	    InAppPurchasesFragment.InAppPurchasesFragmentListener,
		ProductDetailsFragment.ProductDetailsFragmentListener,
		SettingsHeadLessFragment.NavigationListener,
		SharedPreferences.OnSharedPreferenceChangeListener{
	
	private String mVP_itemId;
	private int mSelectedViewId;
	private ArrayList<Integer> mBars;
	private String mTitle;
	private String mButtonCap;
	private boolean mShowLeftArrow;
	private GoProUtils.GoPro mGoProCamera;
	private ProfileItem mProfileItem;
	private int mWarningId;
	private BroadcastReceiver mReceiver;
	private boolean mIsWarningSimple;
	private String mError;
	private int mConnectId;
	private int mActiveKey;
	Bitmap mUserPicture;

	ArrayList<ProfileItemData> mProfile;
	ArrayList<TexListItemData> mAdaptedList;

	/**
	 * Builds the profile rows once: if mProfile already has items nothing is added. Rows follow
	 * ProfileItem declaration order and each row id is the enum ordinal. Only an empty mVP_itemId
	 * blanks the values; a null mVP_itemId still reads them from arguments.
	 */
	protected void initVPprofile(Bundle arguments) {

		String tempVP_itemId = null;

		if (mProfile.size() == 0) {
			for (ProfileItem tmp : ProfileItem.values()) {
				switch (tmp) {
				case Photo:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("BITMAP_PATH");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Photo.ordinal(), getString(
									R.string.ID_EDIT), tempVP_itemId, true));
					break;
				case NickName:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("NICKNAME");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.NickName.ordinal(),
							getString(R.string.ID_VP_NICKNAME), tempVP_itemId,
							true));
					break;
				case Year:
					// A missing YEAR defaults to -1, and the Year row is then still added with a
					// null value.
					Integer year = arguments.getInt("YEAR", -1);
					if (year >= 0) {
						if (!"".equals(mVP_itemId))
							tempVP_itemId = year.toString();
						else
							tempVP_itemId = null;
						mProfile.add(new ProfileItemData(
								ProfileItem.Year.ordinal(),
								getString(R.string.ID_VP_YEAR), tempVP_itemId,
								true));
					} else
						mProfile.add(new ProfileItemData(
								ProfileItem.Year.ordinal(),
								getString(R.string.ID_VP_YEAR), null, true));
					break;
				case Make:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("MAKE");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Make.ordinal(),
							getString(R.string.ID_VP_MAKE), tempVP_itemId,
							true));
					break;
				case Model:
					if (!"".equals(mVP_itemId))
						tempVP_itemId = arguments.getString("MODEL");
					else
						tempVP_itemId = null;
					mProfile.add(new ProfileItemData(
							ProfileItem.Model.ordinal(),
							getString(R.string.ID_VP_MODEL), tempVP_itemId,
							true));
					break;
				case DirtMiles:
					// The DirtMiles row is added only when DIRT_MILES is present and not negative.
					// An empty mVP_itemId shows it as 0. Element 1 of the returned strings becomes
					// the label and element 0 the value.
					float dirtmiles = arguments.getFloat("DIRT_MILES", -1);
					if (dirtmiles >= 0) {
						if ("".equals(mVP_itemId))
							dirtmiles = 0.0f;
						String[] dirtmilesUnit = UIUtils.getDirtyMilesStrings(
								dirtmiles, this);
						mProfile.add(new ProfileItemData(
								ProfileItem.DirtMiles.ordinal(),
								dirtmilesUnit[1], dirtmilesUnit[0], true));
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Only the NickName row decides this. A missing row or a null or empty nickname counts as
	 * empty.
	 */
	private boolean isVP_empty() {
		boolean res = true;
		ProfileItemData item = getProfileItemData(ProfileItem.NickName);
		if (item != null) {
			if (item.getValue() != null && !item.getValue().isEmpty())
				res = false;
		}
		return res;
	}

	@Override
	public void setProfileItem(ProfileItem mProfileItem) {
		this.mProfileItem = mProfileItem;
	}

	@Override
	public void setUserPicture(Bitmap mUserPicture) {
		this.mUserPicture = mUserPicture;
	}

	@Override
	public void setVPitemId(String mVP_itemId) {
		this.mVP_itemId = mVP_itemId;
	}

	@Override
	public void onLogOn(String login, String password) {
		setDialogBarVisibility(false);
		String trimLogin = UIUtils.trimEnd(login);

		// Credentials are copied into the profile only when the top entry of mBars is 4 or 9.
		if (mBars.size() > 0) {
			if (mBars.get(mBars.size() - 1) == 4
					|| mBars.get(mBars.size() - 1) == 9) {
				getProfileItemData(ProfileItem.Email).setValue(trimLogin);
				getProfileItemData(ProfileItem.Password).setValue(password);
			}
		}

		// Connect is enabled only when both fields are non-empty. A format error below disables it
		// again.
		if (login == null || password == null || login.equals("")
				|| password.equals(""))
			enableWidget(false, mConnectId);
		else
			enableWidget(true, mConnectId);

		// Checks run in order: the trimmed email first, then the password only if the email
		// passed, so at most one error is shown. An empty field skips its own check.
		int idError = 0;
		if (login != null && !login.equals(""))
			if (trimLogin == null || !isEmailValid(trimLogin))
				idError = R.string.ID_WARNING_INCORRECT_EMAIL;
		if (idError == 0)
			if (password != null && !password.equals(""))
				idError = hasPasswordValidFormat(password);
		if (idError > 0) {
			setError(idError);
			enableWidget(false, mConnectId);
		} else
			syncUserDataFaild();
	}

	@Override
	public void setSelectedViewId(int viewId) {
		mSelectedViewId = viewId;
	}

	/**
	 * Only the sign-out and password buttons get a highlight. Other view ids are ignored.
	 */
	protected void selectView(boolean bSelect) {
		switch (mSelectedViewId) {
		case R.id.btnSignOut:
			View v = findViewById(R.id.btnSignOut);
			if (v != null) {
				if (bSelect)
					v.setBackgroundResource(R.drawable.orv_magellan_selected_selector);
				else
					v.setBackgroundResource(R.drawable.round_button_selector);
			}
			break;
		case R.id.btnPass:
			Button btn = (Button) findViewById(mSelectedViewId);
			if (btn != null)
				if (bSelect)
					btn.setTextColor(getResources().getColor(R.color.theme_blue_light));
				else
					btn.setTextColor(getResources().getColor(R.color.theme_white));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean doSync() throws SyncServiceHelper.SyncErrException {
		return new SyncServiceHelper().doSyncSynchronously(this, true);
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * The date shown is the modification time stored for classes.dex inside the package archive,
	 * formatted as year.month.day. Any failure leaves it null and the row shows no value.
	 */
	protected void addProductInfo() {

		// get software version
		String version = ((MainApplication) getApplication())
				.getSoftwareVersion();

		// get software installation date
		String installDate = null;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			installDate = dateFormat.format(new Date(time));
			zf.close();
		} catch (Exception e) {
		}

		// Replaces any existing rows with the product rows, in this fixed order.
		mProfile.clear();
		mProfile.add(new ProfileItemData(ProfileItem.Version.ordinal(),
				getString(R.string.ID_SETTINGS_VERSION), null, true)); // Version
		mProfile.add(new ProfileItemData(
				ProfileItem.SofrwareVersion.ordinal(),
				getString(R.string.ID_SETTINGS_SOFTWARE_VERSION), version, true));
		mProfile.add(new ProfileItemData(ProfileItem.SoftwareDate.ordinal(),
				getString(R.string.ID_SETTINGS_SOFTWARE_DATE), installDate, true));
		mProfile.add(new ProfileItemData(
				ProfileItem.Eula.ordinal(),
				getString(R.string.ID_SETTINGS_EULA), null, true));
		mProfile.add(new ProfileItemData(
				ProfileItem.Brand.ordinal(),
				getString(R.string.ID_SETTINGS_BRAND), null, true));

	}

	protected void addEulaFragment(boolean bAddBackStack, String tag) {
		ORVEulaFragment fragment = (ORVEulaFragment) addRightFragment(
				ORVEulaFragment.class, bAddBackStack, tag, null);
	}

	/**
	 * Applies the same email and password rules as onLogOn, but to the stored values without
	 * trimming.
	 */
	protected boolean checkForRegisterEnable() {
		boolean bShowConnect = true;
		String login = getProfileItemData(ProfileItem.Email).getValue();
		String password = getProfileItemData(ProfileItem.Password).getValue();
		if (login == null || password == null || login.equals("")
				|| password.equals(""))
			bShowConnect = false;
		else {
			if (!isEmailValid(login))
				bShowConnect = false;
			else if (hasPasswordValidFormat(password) > 0)
				bShowConnect = false;
		}

		return bShowConnect;
	}

	/**
	 * Only mesType 7 and 23 map to a dialog id; every other type passes -1.
	 */
	protected void createErrorDialogBar(int idErrorMes, int mesType) {
		int messageID = -1;
		switch (mesType) {
		case 7:
			messageID = 7315241;
			break;
		case 23:
			messageID = 2495163;
			break;
		default:
			break;
		}

		mActiveKey = 16;
		mError = getString(idErrorMes);
		switch (idErrorMes) {
		// The camera-connecting warning gets text built from the SSID instead of the plain string.
		case R.string.ID_CAMERA_CONNECTING_WARNING:
			getBarManager().showOkDialog(
					getGoProConnectingWarnigBySSID(idErrorMes), messageID,
					0);
			break;
		default:
			getBarManager().showOkDialog(getString(idErrorMes), messageID,
					0);
			break;
		}

	}

	/**
	 * Does nothing unless the right fragment is the group list. The update row is found by
	 * matching its displayed text to the localized label, and only rows currently laid out as
	 * ListView children are checked. Each row must be a LinearLayout holding a TextView and an
	 * ImageView.
	 */
	private void checkSoftwareUpdate() {
		if (!(getRightFragment() instanceof ORVTextItemsGroupListFragment)) {
			return;
		}
		ORVTextItemsGroupListFragment listFragment = (ORVTextItemsGroupListFragment) getRightFragment();
		
		ListView listView = listFragment.getListView();
		
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (!(listView.getChildAt(i) instanceof LinearLayout)) {
				continue;
			}
			LinearLayout linearLayout = (LinearLayout) listView.getChildAt(i);
			TextView textView = null;
			ImageView imageView = null;
			for (int j = 0; j < linearLayout.getChildCount(); j++) {
				View view = linearLayout.getChildAt(j);
				if (view instanceof TextView) {
					textView = (TextView) view;
				} else if (view instanceof ImageView) {
					imageView = (ImageView) view;
				}
			}
			if (textView == null || imageView == null) {
				continue;
			}
			
			if (!textView.getText().toString().equals(getResources().getString(R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE))) {
				continue;
			}
			
			int applicationVersion = BundleVersionChecker.getApplicationVersionCode(this);
			UpdateInfoSaver updateInfoSaver = new UpdateInfoSaver(this);
			UpdateInfoSaver.UpdateInfo updateInfo = updateInfoSaver.read();
			// The row is dimmed when no update info is saved or the saved version is not newer
			// than the installed version code. Alpha 50 of 255 is about 20% opacity.
			if (updateInfo == null || updateInfo.getVersion() <= applicationVersion) {
				textView.setTextColor(Color.GRAY);
				imageView.setAlpha(50);
				linearLayout.setFocusable(true);
			} else {
				textView.setTextColor(Color.WHITE);
				imageView.setAlpha(255);
				linearLayout.setFocusable(false);
			}
		}
	}

	@Override
	public boolean hasNewData() {
		// Returns false while the sync service is not bound.
		return mSyncServiceBinder != null && mSyncServiceBinder.isAnyObjectToSync();
	}

	@Override
	public void onSocialNetworksItemSelected(int id) {
		boolean isConnect = false;

		switch (id) {
		case R.string.ID_TWITTER:
			isConnect = ORVSocialTokensManager.isTwitter(this);
			mTitle = getString(R.string.ID_TWITTER);
			addSocialNetworksStatusFragment(true, 46);
			mBars.add(46);
			break;
		case R.string.ID_INSTAGRAM:
			isConnect = ORVSocialTokensManager.isInstagram(this);
			mTitle = getString(R.string.ID_INSTAGRAM);
			addSocialNetworksStatusFragment(true, 47);
			mBars.add(47);
			break;
		}

		getBarManager().addStandardTopBar(false);

		mButtonCap = getString(R.string.ID_SOCIAL_NETWORKS);
		mShowLeftArrow = true;

		int btnId = getBarManager().getTopBar().addAction(mButtonCap, R.drawable.adp_global_back_button, Alignment.LEFT, new ORVActivityOnClickListner(0, 3,this));
		// The left back action is added but starts disabled.
		getBarManager().getTopBar().enableAction(btnId, false);
		getBarManager().getTopBar().setTitle(mTitle);

		getBarManager().addStandardBottomBar();
		// When connected, the bottom bar offers Done and Cancel. When not connected, it offers
		// Cancel and Connect, and the two use different action codes.
		if (isConnect) {
			getBarManager().getBottomBar().addAction(getString(R.string.ID_DONE), 0, Alignment.RIGHT, new ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, Alignment.LEFT, new ORVActivityOnClickListner(0, 18, this));
		} 
		else {
			getBarManager().getBottomBar().addAction(getString(R.string.ID_COMMON_CANCEL_BUTTON), 0, Alignment.LEFT, new ORVActivityOnClickListner(0, 3, this));
			getBarManager().getBottomBar().addAction(getString(R.string.ID_SETTINGS_CONNECT), 0, Alignment.RIGHT, new ORVActivityOnClickListner(0, 17, this));
		}
	}
	

	/**
	 * An id of -1 clears the warning and hides the dialog bar. Any other id is stored with its
	 * simple flag.
	 */
	public void addWarningById(int id, boolean toSimple) {
		if (id != -1) {
			mWarningId = id;
			mIsWarningSimple = toSimple;
		} else {
			mWarningId = -1;
			mIsWarningSimple = false;
			setDialogBarVisibility(false);
		}
	}

	protected void addSocialNetworksStatusFragment(boolean bAddBackStack,int choiceMode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("LOGIN", true);
		bundle.putInt("CHOICE_MODE",choiceMode);
		SocialNetworksStatusFragment fragment = (SocialNetworksStatusFragment) addRightFragment(
				SocialNetworksStatusFragment.class, bAddBackStack,
				"SOCIAL_NETWORKS_STATUS", bundle);
	}

	/**
	 * Also clears the WebView cache and history and removes every cookie in the app-wide
	 * CookieManager, not only those of these two networks.
	 */
	protected void clearSocialNetworksCookies() {
		ORVSocialTokensManager.deleteTwitterToken(this);
		ORVSocialTokensManager.deleteInstagramToken(this);

		WebView mwebView = new WebView(this);
		mwebView.stopLoading();
		mwebView.clearCache(true);
		mwebView.clearHistory();

		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
	}

	protected boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Returns 0 when valid, otherwise a string resource id, which callers treat as an error when
	 * above 0. The length check runs first so a short password gets its own message. The pattern
	 * accepts only ASCII letters, digits and the listed punctuation, so spaces and non-ASCII
	 * letters are rejected.
	 */
	protected static int hasPasswordValidFormat(CharSequence pasword) {
		int res = 0;
		if (pasword == null || pasword.length() < 6)
			res = R.string.ID_PASSWORD_INCORRECT_LENGTH;
		else {
			Pattern p = Pattern.compile("[a-zA-Z0-9\\$\\!\\#\\%\\&\\'\\`\\~\\(\\)\\*\\?\\[\\]\\{\\}\\,\\<\\>\\=\\:\\;\\|\\/\\\"\\\\\\^\\_\\+\\.\\_\\%\\-\\@]{6,}");
			Matcher mat = p.matcher(pasword);
			if (!mat.matches()) {
				res = R.string.ID_WARNING_INCORRECT_PASSWORD;
			}
		}
		return res;
	}

	protected void setError(int idErrorMes) {
		mActiveKey = 16;
		mError = getString(idErrorMes);
		updateSettingsHeadlessFragmentToActiveKey();
		getBarManager().showOkDialog(getString(idErrorMes),
				7315241, 0);
	}

	/**
	 * Here i counts every scan result, so an item id is its position in nl, not in mAdaptedList.
	 */
	@Override
	public void getNetworks(List<ScanResult> nl) {
		setDialogBarVisibility(false);
		mActiveKey = -1;
		updateSettingsHeadlessFragmentToActiveKey();
		mAdaptedList.clear();
		int i = 0;

		// keep only access points whose BSSID starts with one of the known camera prefixes
		for (ScanResult str : nl) {
			// BSSID is upper-cased first so the prefix match ignores case.
			if (str.BSSID.toUpperCase().startsWith("D8:96:85")
					|| str.BSSID.toUpperCase().startsWith("D4:D9:19")
					|| str.BSSID.toUpperCase().startsWith("F4:DD:9E")
					|| str.BSSID.toUpperCase().startsWith("D6:D9:19"))
			mAdaptedList.add(new TexListItemData(i, str.SSID, str.BSSID, null,
					true, false));
			i++;
		}
		// The receiver is unregistered and its reference dropped so it is never unregistered
		// twice.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// A single match is selected at position 0 without showing a list. Zero or several matches
		// show the list.
		if (mAdaptedList.size() == 1) {
			onItemSelected(0, -1);
		} else {
			getBarManager().addStandardTopBar(false);
			getBarManager().getTopBar().addAction(
					getString(R.string.ID_SETTINGS),
					R.drawable.adp_global_back_button, Alignment.LEFT,
					new ORVActivityOnClickListner(0, 21, this));
			getBarManager().getTopBar().setTitle(
					getString(R.string.ID_CONNECT_YOUR_CAMERA));
			addTextListFragment(true, 1,
					false, "ADAPTED_LIST", null, null, null,
					49);
			getBarManager().addEmtyBottomBar();
			mBars.add(53);
		}

	}

	/**
	 * A camera counts as saved only when both the network name and its password are stored.
	 */
	public boolean isCameraSavedInSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String net = settings.getString("NETWORK_CONNECTION", null);
		String pass = settings.getString("NETWORK_CONNECTION_PASS", null);
		return net != null && pass != null;
	}

	/**
	 * Each key is removed in its own commit, and the in-memory camera type goes back to Undefined.
	 */
	public void resetCameraSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		settings.edit().remove("NETWORK_CONNECTION").commit();
		settings.edit().remove("NETWORK_CONNECTION_PASS").commit();
		settings.edit().remove(GoProUtils.TAG_GO_PRO).commit();
		mGoProCamera = GoProUtils.GoPro.Undefined;
	}

	/**
	 * Returns null when the key is absent.
	 */
	protected String getStringSetting(String tag) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String res = settings.getString(tag, null);
		return res;
	}
	/**
	 * Returns -1 when the key is absent.
	 */
	protected int getIntSetting(String tag) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int res = settings.getInt(tag, -1);
		return res;
	}
	protected boolean getBooleanSetting(String tag, boolean defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean res = settings.getBoolean(tag, defaultValue);
		return res;
	}

}
