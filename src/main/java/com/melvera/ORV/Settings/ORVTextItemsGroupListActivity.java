package com.melvera.ORV.Settings;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.GoPro.GoProUtils;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.InAppStore.StoreInstance;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Update.ORVMapsUpdateActivity;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;

/**
 * Settings screen that acts as the listener for its list, profile, account, store, update, Wi-Fi
 * and navigation fragments. Screen state is kept in the fields below and keyed by the KEY_, TAG_
 * and ID_ constants.
 */
public class ORVTextItemsGroupListActivity extends
		BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,  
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
		SharedPreferences.OnSharedPreferenceChangeListener {
    

	/**
	 * Every int id here starts at -1, the same value as UNDEFINED_VALUE, meaning "not assigned
	 * yet". Any check for an unset id must compare with -1, not 0.
	 */
	private int mResId = -1;
    /**
     * Starts empty, which matches UNDEFINED_STRING_VALUE.
     */
    private String mVP_itemId = "";
    private static final int SYNCHRONIZATION_FAILED = 7315241;
    private static final int CREDITIONALS_FAILED = 2495163;
    
    private int mRegisterId = -1;
    private int mVehiclesId  = -1;
    private int mSaveVP_Id = -1;
    private int  mActiveVehicleId = -1;
    private int mActiveKey = -1;
    private int mConnectId = -1;
    private int mSelectedViewId = -1;
    private boolean mIsStandaloneScreen = false;

	private ArrayList<Integer> mBars = new ArrayList<Integer>();
	private String mTitle = null;
	private String mButtonCap = null;
	private int mWarningId = -1;
	private boolean mShowLeftArrow = false;
	/**
	 * These lists start empty rather than null, so callers can iterate them before any data
	 * arrives.
	 */
	ArrayList<IconsGroupListFragment.AchivementItemData> mBadges = 
			new ArrayList<IconsGroupListFragment.AchivementItemData>();		
	Bitmap mUserPicture = null;
	ArrayList<ORVProfileFragment.ProfileItemData> mProfile = 
			new ArrayList<ORVProfileFragment.ProfileItemData>();
	ArrayList<ORVTextListFragment.TexListItemData> mAdaptedList = 
			new ArrayList<ORVTextListFragment.TexListItemData>();	
	/**
	 * Both network entries are null until a network or a GoPro network is picked. Code reading
	 * them must handle null.
	 */
	ORVTextListFragment.TexListItemData mCurrentNetwork = null;
	ORVTextListFragment.TexListItemData mGoProNetwork = null;

	private String editPassword = null;

	private boolean isLoggedIn = false;

	private boolean mIsActiveVPitem = false;
	private boolean mIsWarningSimple = false;
	private boolean misFirst = true;
	private boolean mShowYesNoDialog = false;
	private int mList_key = -1;
	private String mError = null;
	private BroadcastReceiver mReceiver = null;

	/**
	 * Static and mutable, so one value is shared by every instance of this activity and kept for
	 * as long as the class stays loaded.
	 */
	public static String m_strLocale = "";
	private int m_nUsingBannerIdx = -1;
	/**
	 * A new WifiConnector is created with each activity instance, so connection state held in it
	 * does not outlive the activity object.
	 */
	private WifiConnector wc = new WifiConnector();
	
	/**
	 * KEY_SETTINGS_MAIN_LIST is 0, so each key below equals its offset, e.g.
	 * KEY_SETTINGS_NAVIGATION = 73 and KEY_SETTINGS_SUPPORT = 129.
	 */
	public static final int KEY_SETTINGS_MAIN_LIST = 0;		
	public static final int KEY_SETTINGS_RESET = KEY_SETTINGS_MAIN_LIST + 1;
	/**
	 * These keys are final but not static, so other classes can read them only through an
	 * instance. They are still compile-time constants and can be used as switch labels inside this
	 * class.
	 */
	public final int KEY_SETTINGS_ACHIEVEMENTS = KEY_SETTINGS_MAIN_LIST + 2;
	public final int KEY_ICON_GROUPS_LIST = KEY_SETTINGS_MAIN_LIST + 3;
	public static final int KEY_SETTINGS_SIGN_OUT = KEY_SETTINGS_MAIN_LIST + 7;
	public final int KEY_SOCIAL_NETWORKS = KEY_SETTINGS_MAIN_LIST + 5;
	public final int KEY_PRODUCT_INFO = KEY_SETTINGS_MAIN_LIST + 40;
	public final int KEY_EULA = KEY_SETTINGS_MAIN_LIST + 41;
	public final int KEY_SETTINGS_GENERAL = KEY_SETTINGS_MAIN_LIST + 66;
	public final int KEY_SETTINGS_MAP_DISPLAY = KEY_SETTINGS_MAIN_LIST + 67;
	public final int KEY_SETTINGS_IN_APP_PURCHASES = KEY_SETTINGS_MAIN_LIST + 70;
	public final int KEY_SETTINGS_PRODUCT_DETAILS = KEY_SETTINGS_MAIN_LIST + 71;
	public final int KEY_SETTINGS_MAP_SAVE = KEY_SETTINGS_MAIN_LIST + 72;
	public static final int KEY_SETTINGS_NAVIGATION = KEY_SETTINGS_MAIN_LIST + 73;
	public static final int KEY_SETTINGS_SUPPORT = KEY_SETTINGS_MAIN_LIST + 129;
	public final String TAG_SETTINGS_MAIN_LIST = "SETTINGS_MAIN_LIST";
	public final String TAG_SETTINGS_RESET = "SETTINGS_RESET";
	public final String TAG_SETTINGS_ACHIEVEMENTS = "SETTINGS_ACHIEVEMENTS";
	public final String TAG_SETTINGS_IN_APP_PURCHASES = "SETTINGS_IN_APP_PURCHASES";
	public final String TAG_SETTINGS_PRODUCT_DETAIL = "TAG_SETTINGS_PRODUCT_DETAIL";
	public final String TAG_SETTINGS_GENERAL = "SETTINGS_GENERAL";
	public final String TAG_SETTINGS_MAP_DISPLAY = "MAP_DISPLAY";
	public final String TAG_ICON_GROUPS_LIST = "ICON_GROUPS_LIST";
	public final String TAG_SOCIAL_NETWORKS = "SOCIAL_NETWORKS";	
	public final String TAG_ACTIVE_KEY = "ACTIVE_KEY";
	public final String TAG_SELECTED_VIEW = "SELECTED_VIEW";
	public final String TAG_ERROR = "ERROR";
	public final String TAG_EULA = "EULA";
	public final String TAG_SETTINGS_MAP_SAVE = "MAP_SAVE";
	public final String TAG_SUPPORT = "SUPPORT";
	
	
	/**
	 * LOG_TAG is the simple class name. TAG below is the fully qualified name from getName(), so
	 * the two strings differ and cannot be used interchangeably.
	 */
	private static String LOG_TAG = "ORVTextItemsGroupListActivity";
	/**
	 * Also written into the Photo profile row by updateProfileItems when an image is present.
	 */
	private final String TAG = ORVTextItemsGroupListActivity.class.getName();

	private StoreInstance mStoreInstance;

	public static final String UNDEFINED_STRING_VALUE = "";
	public static final int UNDEFINED_VALUE = -1;


		
	public final static String STANDALONE_SCREEN = "mIsStandaloneScreen";
	
	   public static final String TAG_USER_LOGGIN = "LOGIN";
	   public static final String TAG_USER_PASSWORD = "PASSWORD";
	   public static final String TAG_CHANGE_PASSWORD_OK = "Password_has_been_changed";
	   public static final String TAG_CREATE_ACCOUNT = "CREATE_ACCOUNT";
	   public static final String TAG_VP_ID = "VP_ID";
	   public static final String TAG_VP_NICKNANE = "NICKNAME";
	   public static final String TAG_VP_MAKE = "MAKE";
	   public static final String TAG_VP_MODEL = "MODEL";
	   public static final String TAG_VP_YEAR = "YEAR";
	   public static final String TAG_DIRT_MILES = "DIRT_MILES";
	   public final static String TAG_ACCOUNT_PROFILE = "ACCOUNT_PROFILE";
	   public static final String TAG_UNITS = "UNITS";
	   public static final String TAG_DISPLAY = "DISPLAY";
	   public static final String TAG_LANGUAGE = "LANGUAGE";
	   
	   private final String TAG_YES_NO = "YES_NO";
	   private final String TAG_SIMPLE_WARNING = "SIMPLE_WARNING";
	   private final String TAG_ACTIVE_VP_ITEM_SETTING = "ACTIVE_VP_SETTING";
	   public static final String TAG_VEHICLE_PROFILE_ITEM = "VEHICLE_PROFILE_ITEM";
	   public static final String TAG_ACCOUNT_PROFILE_ITEM = "ACCOUNT_PROFILE_ITEM";
	   /**
	    * Starts as Undefined while mMode starts as Read, so the two can be told apart before any
	    * cancel has saved a mode.
	    */
	   private ORVProfileFragment.ProfileMode mBeforeCancelMode = 
	   		ORVProfileFragment.ProfileMode.Undefined;
	   private ORVProfileFragment.ProfileMode mMode = ORVProfileFragment.ProfileMode.Read;
	   private ORVProfileFragment.ProfileItem mProfileItem = ORVProfileFragment.ProfileItem.Undefined;
	   public static final String TAG_MAP_NAVIGATION = "MAP_NAVIGATION";
	   public static final String TAG_MAP_LAYER = "MAP_LAYER";
	   public static final String TAG_MAP_ORIENTATION = "MAP_ORIENTATION";
	   public static final String TAG_ZOOM_BUTTON = "ZOOM_BUTTON";
	   public static final String TAG_NORTH_UP_BUTTON = "NORTH_UP_BUTTON";
	   public static final String TAG_IS_VIEWPORT_CLIPPING_ENABLED = "IS_VIEWPORT_CLIPPING_ENABLED";
	   public static final String TAG_TOTAL_VALUE = "TOTAL_VALUE";
	   public static final String TAG_DOWNLOAD_VALUE = "DOWNLOAD_VALUE";
	   public static final String TAG_NETWORK_CONNECTION = "NETWORK_CONNECTION";
	   public static final String TAG_NETWORK_CONNECTION_PASS = "NETWORK_CONNECTION_PASS";
	   public static final String TAG_RESOLVED_APPLICATIONS = "RESOLVED_APPLICATIONS";
	   public static final String TAG_BITMAP = "BITMAP";
	   public static final String TAG_BITMAP_PATH = "BITMAP_PATH";
	   public static final String TAG_ADAPTED_LIST = "ADAPTED_LIST";
	   public static final String TAG_KEY = "KEY";
	   public static final String TAG_RESULT = "RESULT_DATA";
	   public static final String TAG_START_MAP_UPDATE = "START_MAP_UPDATE";
	   public static final String TAG_UPGRADE_TRAIL_DB = "TAG_UPGRADE_TRAIL_DB";

	   private final String TAG_CAMERAS = "CAMERAS";
	   private final String TAG_CAMERA_PREVIEW = "CAMERA_PREVIEW";
	   private final String TAG_CAMERA_HERO3 = "CAMERA_HERO3";
	   private final String TAG_CAMERA_HERO4 = "CAMERA_HERO4";
	   private final String TAG_CURRENT_NETWORK = "CURRENT_NETWORK";
	   private final String TAG_GO_PRO = "GOPRO";

	public static final int KEY_ADD_VEHICLE_PROFILE_ITEM = KEY_SETTINGS_MAIN_LIST + 11;
	public static final int KEY_REGISTER = KEY_SETTINGS_MAIN_LIST + 8;
	public static final int KEY_REGISTER_WITH_PROMT = KEY_SETTINGS_MAIN_LIST + 9;
	public static final int KEY_UPDATE_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 10;
	public static final int KEY_FAILED_UPDATE_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 12;
	public static final int KEY_SAVING_OK = KEY_SETTINGS_MAIN_LIST + 13;
	public static final int KEY_REGISTRATION_SYNC_OK = KEY_SETTINGS_MAIN_LIST + 14;
	public static final int KEY_FAILED_SYNC = KEY_SETTINGS_MAIN_LIST + 15;
	public static final int KEY_ERROR = KEY_SETTINGS_MAIN_LIST + 16;
	public static final int KEY_REGISTER_OK = KEY_SETTINGS_MAIN_LIST + 17;
	public static final int KEY_RETRIVE_BITMAP = KEY_SETTINGS_MAIN_LIST + 18;
	public static final int KEY_VEHICLE_PROFILE_ITEM = KEY_SETTINGS_MAIN_LIST + 6;
	public static final int KEY_DELETE_ACCOUNT = KEY_SETTINGS_MAIN_LIST + 24;
	public static final int KEY_DELETE_ACCOUNT_OK = KEY_SETTINGS_MAIN_LIST + 25;
	public static final int KEY_DELETE_ACCOUNT_FAILED = KEY_SETTINGS_MAIN_LIST + 26;	
	public static final int KEY_CHANGE_PASSWORD = KEY_SETTINGS_MAIN_LIST + 27;
	public static final int KEY_CHANGE_PASSWORD_OK = KEY_SETTINGS_MAIN_LIST + 28;
	public static final int KEY_CHANGE_PASSWORD_FAILED = KEY_SETTINGS_MAIN_LIST + 29;
	public static final int KEY_AUTORIZATION = KEY_SETTINGS_MAIN_LIST + 30;
	public static final int KEY_AUTORIZATION_OK = KEY_SETTINGS_MAIN_LIST + 31;
	public static final int KEY_AUTORIZATION_FAILED = KEY_SETTINGS_MAIN_LIST + 32;
	public static final int KEY_NEW_ACCOUNT = KEY_SETTINGS_MAIN_LIST + 33;
	public static final int KEY_CREATE_ACCOUNT_OK = KEY_SETTINGS_MAIN_LIST + 34;
	public static final int KEY_CREATE_ACCOUNT_FAILED = KEY_SETTINGS_MAIN_LIST + 35;
	public static final int KEY_FORGOT_PASSWORD = KEY_SETTINGS_MAIN_LIST + 36;
	public static final int KEY_FORGOT_PASSWORD_OK = KEY_SETTINGS_MAIN_LIST + 37;
	public static final int KEY_FORGOT_PASSWORD_FAILED = KEY_SETTINGS_MAIN_LIST + 38;
	public static final int KEY_SYNC = KEY_SETTINGS_MAIN_LIST + 39;
	public static final int KEY_RESET_MILES = KEY_SETTINGS_MAIN_LIST + 41;
	public static final int KEY_RESET_ALL_DATA = KEY_SETTINGS_MAIN_LIST + 43;
	public static final int KEY_RESET_OK = KEY_SETTINGS_MAIN_LIST + 44;
	public static final int KEY_RESET_FAILED = KEY_SETTINGS_MAIN_LIST + 45;
	public static final int KEY_ACCOUNT_PROFILE = KEY_SETTINGS_MAIN_LIST + 4;
	public static final int KEY_ACCOUNT_CREATION_SYNC_OK = KEY_SETTINGS_MAIN_LIST + 119;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 80;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 81;
	public static final int KEY_ADD_USER_TO_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 82;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 90;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 91;
	public static final int KEY_AUTHENTICATE_USER_TO_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 92;
	public static final int KEY_RESTORE_PURCHASES_OK = KEY_SETTINGS_MAIN_LIST + 100;
	public static final int KEY_RESTORE_PURCHASES_FAILED = KEY_SETTINGS_MAIN_LIST + 101;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER = KEY_SETTINGS_MAIN_LIST + 110;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER_OK = KEY_SETTINGS_MAIN_LIST + 111;
	public static final int KEY_DEVICE_REGISTRATION_ON_LICENSES_SERVER_FAILED = KEY_SETTINGS_MAIN_LIST + 112;
	public final static int KEY_SYNC_RESTART_REQUIRED = KEY_SETTINGS_MAIN_LIST + 116;
	/**
	 * These two are written as plain numbers, but because the base is 0 they sit in the same
	 * number space as the offset keys around them: 117 and 118, between KEY_SYNC_RESTART_REQUIRED
	 * (116) and KEY_ACCOUNT_CREATION_SYNC_OK (119).
	 */
	public static final int KEY_SAVE_MAP_TO_WISH_LIST = 117;
	public static final int KEY_SAVE_MAP_TO_WISH_LIST_OK = 118;
	public static final int KEY_UPGRADE_DB_BY_DIFF = KEY_SETTINGS_MAIN_LIST + 120;
	public static final int KEY_UPGRADE_DB_FAILED = KEY_SETTINGS_MAIN_LIST + 121;

	public static final int KEY_SETTINGS_SIGN_OUT_OK = KEY_SETTINGS_MAIN_LIST + 21;
	public static final int KEY_SETTINGS_SIGN_OUT_FAILED = KEY_SETTINGS_MAIN_LIST + 22;
	public static final int KEY_SIGN_OUT_SAVING_OK = KEY_SETTINGS_MAIN_LIST + 23;

	/**
	 * KEY_SETTINGS_RESET is 1, so every key in this block is one more than its written offset. For
	 * example KEY_CHECK_SUM_CALCULATION = 1 + 61 = 62, KEY_TWITTER = 46 and KEY_CAMERA_HERO4 = 68.
	 * Check the resolved value, not the offset, when adding a key.
	 */
	public final static int KEY_CHECK_SUM_CALCULATION = KEY_SETTINGS_RESET + 61;
	public final static int KEY_NEW_FILES_DOWNLOAD = KEY_SETTINGS_RESET + 60;
	public final static int KEY_FILES_DOWNLOAD_TERMINATED = KEY_SETTINGS_RESET + 64;
	public final static int KEY_CHECK_SUM_CALCULATION_FAILED = KEY_SETTINGS_RESET + 63;
	public final static int KEY_ROLLBACK_UPDATE = KEY_SETTINGS_RESET + 59;
	public final static int KEY_CANCEL_DOWNLOAD = KEY_SETTINGS_RESET + 58;
	public final static int KEY_MAPS_UPDATE = KEY_SETTINGS_RESET + 57;
	public final static int KEY_CHECK_SUM_CALCULATION_OK = KEY_SETTINGS_RESET + 62;
	public final static int KEY_CHECKING_FOR_MAP_UPDATE = KEY_SETTINGS_RESET + 56;
	public final static int KEY_NETWORK_CONNECTION_CHECKING = KEY_SETTINGS_RESET + 55;
	public final static int KEY_NETWORK_CREDITIONALS_FAILED = KEY_SETTINGS_RESET + 54;
	public final static int KEY_NETWORK_CREATE_CONFIGURATION = KEY_SETTINGS_RESET + 53;
	public final static int KEY_NETWORKS = KEY_SETTINGS_RESET + 52;
	public final static int KEY_NETWORK_CONNECTION = KEY_SETTINGS_RESET + 51;
	public final static int KEY_NETWORKS_SEARCHING = KEY_SETTINGS_RESET + 50;
	public final static int KEY_CAMERA_HERO3 = KEY_SETTINGS_RESET + 49;
	public final static int KEY_CAMERAS = KEY_SETTINGS_RESET + 48;
	public final static int KEY_CAMERA_HERO4 = KEY_SETTINGS_RESET + 67;
	public final static int KEY_CLEAR_COOKIES = KEY_SETTINGS_RESET + 47;
	public final static int KEY_INSTAGRAM = KEY_SETTINGS_RESET + 46;
	public final static int KEY_TWITTER = KEY_SETTINGS_RESET + 45;
	
	
	   private boolean isImageSet = false;

	   public static final int ID_FOGOT_PASSWORD = 16;
	   public static final int ID_LANGUAGE_ENGLISH = 24;
	   public static final int ID_LANGUAGE_FRENCH = 25;
	   public static final int ID_UNITS_MILES = 26;
	   public static final int ID_UNITS_KM = 27;
	   public static final int ID_DISPLAY_2D = 28;
	   public static final int ID_DISPLAY_3D = 29;
	   public static final int ID_MAP_LAYER_MAP = 30;
	   public static final int ID_MAP_LAYER_BOTH = 32;
	   public static final int ID_MAP_LAYER_SATELLITE = 31;
	   public static final int ID_MAP_ORIENTATION_NORTH_UP = 33;
	   public static final int ID_MAP_ORIENTATION_TRACK_UP = 34;
	   
	/**
	 * Undefined is the starting value of itemResets, used when no reset item has been chosen.
	 */
	private enum Resets {Undefined, Dirt_Miles, Jeepwaves, Delete_ALL, Password, Delete_Account};
	Resets itemResets = Resets.Undefined;

	/**
	 * Starts as Undefined until a camera model is chosen.
	 */
	private GoProUtils.GoPro mGoProCamera = GoProUtils.GoPro.Undefined;	
	
	private final int ID_BUTTON = 0;
	private final int ID_CANCEL_FROM_DISCARD = 1;
	private final int ID_OK = 2;
	/**
	 * 3 is not used by any of these ids.
	 */
	private final int ID_ALL_BADGES = 4;
	private final int ID_CONNECT = 5;
	private final int ID_REGISTER_COMPLETE = 6;
	private final int ID_SYNCHRONIZATION_FAILED = 7;
	private final int ID_NO_CONNECTION = 8;
	private final int ID_VEHICLES = 9;
	private final int ID_ACTIVE_VEHICLE = 10;
	private final int ID_SAVE_VP = 11;
	private final int ID_CANCEL_VP = 12;
	private final int ID_SIGN_OUT_FAILED = 13;
	private final int ID_NEW_ACCOUNT = 14;
	private final int ID_REGISTER = 15;
	/**
	 * The values continue from ID_REGISTER (15) but skip 16: ID_NETWORK_CONNECT is 17 and
	 * ID_CREDITIONALS_FAILED is 23. The public ID_FOGOT_PASSWORD already holds 16.
	 */
	private final int ID_NETWORK_CONNECT = ID_REGISTER + 2;
	private final int ID_NETWORK_DISCONNECT = ID_REGISTER + 3;
	private final int ID_CAMERA_CONNECTION_NEXT = ID_REGISTER + 4;
	private final int ID_CAMERA_CONNECTETED = ID_REGISTER + 5;
	private final int ID_GO_TO_ROOT = ID_REGISTER + 6;
	private final int ID_CAMERA_DISCONNECT = ID_REGISTER + 7;
	private final int ID_CREDITIONALS_FAILED = ID_REGISTER + 8;
	private ArrayList<ORVMapsUpdateActivity.FileData> mList = null;
	private ORVMapsUpdateActivity.FileData mFullDbFile = null;
	

	/**
	 * Image loads arrive with the edit label hidden and the third flag set to true. The
	 * two-argument overload below passes false instead, so both paths share one three-argument
	 * implementation that differs only in that flag.
	 */
	@Override
	public void onImageLoad(Bitmap bm) {
		updateUserBitmap(bm, false, true);
	}

	@Override
	public void updateProfileItems(ORVLiveDBManager.UserProfile userProfile,
			boolean emptyImage) {
		// Each profile item is filled in enum declaration order. Items with no row (a null from
		// getProfileItemData) are skipped, so the loop never creates rows and only overwrites
		// values in rows that already exist.
		ORVProfileFragment.ProfileItemData prfItem = null;	
		for (ORVProfileFragment.ProfileItem item : ORVProfileFragment.ProfileItem.values()) {								
			prfItem = getProfileItemData(item);
			// Email is never taken from userProfile. The value in the Email row comes only from
			// the engine's user id below.
			if(prfItem!=null && item!=ORVProfileFragment.ProfileItem.Email){
				prfItem.setValue(userProfile.getValue(item));						
			}
			if(prfItem!=null && item==ORVProfileFragment.ProfileItem.Email){
				// When not logged in, or when reading the engine or its user id throws, the Email
				// row keeps whatever value it already had. The exception is dropped on purpose so
				// one bad field does not stop the loop.
				try{
					if(isLoggedIn)
						prfItem.setValue(EngineManager.getEngineManager().getEngine().getUserId());
				} catch (Exception e) {}
			}
			// This runs after the generic copy above, so for Photo it replaces the value taken
			// from userProfile. The value is this activity's fully qualified class name, not a
			// path or image data. When emptyImage is true, the Photo row keeps the userProfile
			// value.
			if(prfItem!=null && item==ORVProfileFragment.ProfileItem.Photo && !emptyImage)
				prfItem.setValue(TAG);
		}               	                    	                      
	}

	/**
	 * Delegates with the third flag false. onImageLoad is the only shown caller that passes true.
	 */
	@Override
	public void updateUserBitmap(Bitmap bp, boolean isEditLabelVisible) {
		updateUserBitmap(bp, isEditLabelVisible, false);
	}

}
