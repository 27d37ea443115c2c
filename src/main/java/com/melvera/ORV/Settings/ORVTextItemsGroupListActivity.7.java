package com.melvera.ORV.Settings;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.FlowHandler;
import com.melvera.ORV.GoPro.WifiConnector;
import com.melvera.ORV.Photo.SelectPhotoActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItem;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileItemData;
import com.melvera.ORV.Settings.ORVProfileFragment.ProfileMode;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Subscriptions.InAppPurchasesFragment;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Synchronization.ORVSynchronizeActivity;
import com.melvera.ORV.Update.MapOTA;
import com.melvera.ORV.Update.ORVKernelUpdateActivity;
import com.melvera.ORV.Update.UpdateInfoSaver;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.VehicleProfile.VehicleProfileListAdapter;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.AnalitycsTools;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import java.util.ArrayList;

/**
 * Settings screen that handles the profile, vehicle, account, store and map-option lists. mBars is
 * its view history, and the item on top of that history decides what some actions do.
 */
public class ORVTextItemsGroupListActivity extends BaseORVActivity implements BaseUserInteractionManager.ORVActivityOnClick,
        BaseORVTextItemsListFragment.TextListFragmentListener, ORVProfileFragment.ProfileFragmentListener, SettingsHeadLessFragment.SettingsKeyListener,
        BaseStoreInstance.UpdateLicensesHandler, ORVUserAccountFragment.UserAccountFragmentListener, SocialNetworksFragment.SocialNetworksFragmentListener,
        SettingsHeadLessFragment.UpdatesListener, SettingsHeadLessFragment.MapCashListener, WifiConnector.OnConnectionStateChangedListener,
        AnalitycsTools.GAMetricTrackable, InAppPurchasesFragment.InAppPurchasesFragmentListener, ProductDetailsFragment.ProductDetailsFragmentListener,
        SettingsHeadLessFragment.NavigationListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public enum MapLayer {
		Basemap(30, R.string.ID_MAP_SAVE_MAP), 
		Sattelite(31, R.string.ID_MAP_SAVE_SATELLITE), 
		Both(32, R.string.ID_MAP_SAVE_BOTH);	

		MapLayer(int layerId, int val) {
			this.id = layerId;
			this.value = val;
		}

		final int id;
		final int value;
		
		/**
		 * Compares the stored setting with each layer's localized string. If none matches,
		 * including a value saved in another language, it falls back to Basemap's id (30). For
		 * example, the satellite string gives 31.
		 */
		public static int getButtonIdBySetting(Context context, String setting) {
			int layerId = Basemap.getId();
			 for (MapLayer item : values()) {
				 if (context.getString(item.getValue()).equals(setting)) {
					 layerId = item.getId();
					 break;
				 }
			 }
			 return layerId;
		}

		
		public int getId() {
			return id;
		}
		public int getValue() {
			return value;
		}
	}
	
	private ProfileItem mProfileItem;
	private int mResId;
	private String mTitle;
	private boolean mShowLeftArrow;
	private String mButtonCap;
	private String mVP_itemId;
	private boolean mShowYesNoDialog; 
	private boolean isLoggedIn;
	private ArrayList<Integer> mBars;
	private ProfileMode mMode;
	private int mWarningId;
	private int mActiveVehicleId;
	ArrayList<ProfileItemData> mProfile;

	private int mSelectedViewId;


	@Override
	public void onProfileItemSelected(ProfileItem item) {
		// While a dialog bar is shown, every profile tap is ignored, so an open sign-out warning
		// can't be covered by an editor.
		if(!this.getBarManager().isDialogBarVisible()){
			boolean hide_text = false;
			switch (item) {
			// Editable when logged in, when there is no history yet, or when the sign-up screen is
			// on top. The size check must come before get() because an empty list would throw.
			case UserName: {
				// 33 on top of the bar history: sign-up screen
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.UserName;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_NAME);
					String hint = getString(R.string.ID_PROFILE_HINT_USER_NAME);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case RealName: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.RealName;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_REAL_NAME);
					String hint = getString(R.string.ID_PROFILE_HINT_REAL_NAME);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case City: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.City;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_PROFILE_CITY);
					String hint = getString(R.string.ID_PROFILE_HINT_CITY);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case State: {
				if (isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					mProfileItem = ProfileItem.State;
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_STATE);
					String hint = getString(R.string.ID_PROFILE_HINT_STATE);
					mMode = ProfileMode.UpdateUP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			case Email:{
				String title = getProfileItemData(item).getValue();
				mProfileItem = ProfileItem.Email;					
				String label = getString(R.string.ID_PROFILE_EMAIL);
				String hint = getString(R.string.ID_PROFILE_HINT_EMAIL);
				mMode = ProfileMode.UpdateUP;	
				startEditNameActivity(19000,
						label, title, hint, null, hide_text, false, false, null);
				break;
			}
			case Password: {
				mProfileItem = ProfileItem.Password;
				String email = EngineManager.getEngineManager().getEngine().getUserId();
				String email_mobile = getProfileItemData(ProfileItem.Email).getValue();
				String title = null;
				String label = "";
				
				String hint = "";
				int ID_req;
				// Request 14000 is used only when the signed-in engine user matches the email
				// shown in the profile. Every other case uses 15000.
				if(isLoggedIn && email.equals(email_mobile)) {
					ID_req = 14000;
				}
				else{
					ID_req = 15000;
				}
	
				
				// The sign-up screen on top means a new password is being created, not an existing
				// one changed.
				if (mBars.size() > 0 && (mBars.get(mBars.size()-1) == 33)){
					hint = getString(R.string.ID_PROFILE_HINT_CREATE_PASSWORD);
					label = getString(R.string.ID_PASSWORD);
				}
				else{
					if(isLoggedIn && email.equals(email_mobile)) 
						hint = getString(R.string.ID_PROFILE_HINT_ENTER_CURRENT_PASSWORD);
					else{
						hint = getString(R.string.ID_ENTER_PASSWORD);	
					}
					label = getString(R.string.ID_PROFILE_CHANGE_PASSWORD);
				}
				// Passwords open with no initial text (title is null) and with masked input.
				hide_text = true;
				mMode = ProfileMode.UpdateUP;
				startEditNameActivity(
						ID_req,
						label, title, hint, null, hide_text, false, false, new PasswordVerifierImplementation());
				
				break;
			}
			case SignOut:{
				if(isLoggedIn) {
					// The entry is pushed before any of the checks, so it stays in the history
					// even when the sync branch breaks out early.
					mBars.add(7);	// registered in view history	
					boolean isConnnection = checkInternetConnection();
					mSelectedViewId = R.id.btnSignOut;
					selectView(true);
					// A running sync takes precedence over the connection and active-route checks.
					// In that branch no warning bar is added.
					if (mSyncServiceBinder != null && mSyncServiceBinder.isSynRunung()) {	
						// The Synchronization is running.
						ORVSynchronizeActivity.openAndAttach(this);
						break;
					}
					else if(!isConnnection){
						if(mSyncServiceBinder != null && mSyncServiceBinder.isAnyObjectToSync()){							
							mWarningId = R.string.ID_WARNING_NO_INTERNET_CONNECTION_SIGN_OUT;
						}
						else mWarningId = R.string.ID_WARNING_SIGN_OUT;
					}
					else if (hasActiveTrackByPoints(1))
					{
						// Only the active-route warning asks for a yes/no choice.
						mWarningId = R.string.ID_WARNING_LOST_ACTIVE_ROUTE;
						mShowYesNoDialog = true;
					}
					else mWarningId = R.string.ID_WARNING_SIGN_OUT;
					
					addDialogBar(mWarningId);	
				}
				break;
			}
			case Eula:{
				// The bottom bar, caption and title are set up before the top bar is added. Bar id
				// 41 is recorded last.
				getBarManager().addEmtyBottomBar();
				
				mButtonCap = getString(R.string.ID_SETTINGS_ITEM_PRODUCT_INFO_SHORT);
				mTitle = getString(R.string.ID_SETTINGS_EULA_CUT);
		        addEulaFragment(true, "EULA");
		        
		        mShowLeftArrow = true;
		        addTopBar();
		        
				mBars.add(41);		
				break;
			}
			case Photo: {
				if(isLoggedIn || mBars.size() == 0 || (mBars.get(mBars.size()-1) == 33)){
					
					// A non-negative resource id means the user profile. Otherwise it is the
					// vehicle profile: an empty item id means a new vehicle. Because of "".equals,
					// a null item id counts as an update.
					if(this.mResId >= 0){
						mMode = ProfileMode.UpdateUP;
					}
					else
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					mProfileItem = ProfileItem.Photo;
					Intent intent =  SelectPhotoActivity.getNandIntent(this, getString(R.string.ID_SETTINGS), true);	
					
					FlowHandler.startActivityForResultOnClick(this, intent, 12000);
				}
				break;
			}
			
			case NickName: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.NickName;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_NICKNAME);
					String hint = getString(R.string.ID_VP_NICKNAME_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			
			case Year: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Year;		
					String title = getProfileItemData(item).getValue();
					// 9999 stands for "no year"
					if(title != null){
						// The stored year 9999 is cleared so the editor opens empty instead of
						// showing it.
						if(title.equals(Integer.toString(9999)))
							title = null;
					}
					String label = getString(R.string.ID_VP_YEAR);
					String hint = getString(R.string.ID_VP_YEAR_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, true, null);
				}
				break;
			}
			
			case Make: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Make;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_MAKE);
					String hint = getString(R.string.ID_VP_MAKE_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}	
				break;
			}
			
			case Model: {
				if(isLoggedIn){
					mProfileItem = ProfileItem.Model;		
					String title = getProfileItemData(item).getValue();
					String label = getString(R.string.ID_VP_MODEL);
					String hint = getString(R.string.ID_VP_MODEL_HINT);
					mMode = !"".equals(mVP_itemId) ? ProfileMode.UpdateVP : ProfileMode.AddVP;
					startEditNameActivity(
							18000,
							label, title, hint, null, hide_text, true, false, null);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Does nothing when there is no bottom bar or no view with that id.
	 */
	protected void enableWidget(boolean enable, int id){
		if(getBarManager().getBottomBar() != null){
			View v = (View) getBarManager().getBottomBar().findViewById(id);
			if(v != null)	
				v.setEnabled(enable);
		}
	}
	
	/**
	 * Hidden views use GONE, so they also give up their layout space.
	 */
	protected void showWidget(boolean show, int id){
		if(getBarManager().getBottomBar() != null){
			View v = (View) getBarManager().getBottomBar().findViewById(id);
			if(v != null)	
				v.setVisibility(show ? View.VISIBLE : View.GONE);
		}			
	}
	
	@Override
	public void showBodyWidget(boolean show, int id){
		View v = (View) findViewById(id);
		if(v != null)	
			v.setVisibility(show ? View.VISIBLE : View.GONE);		
	}

	
	public void startORVLoginReminderActivity(String email, String password){
		ORVLoginReminderActivity.open(this, 32000, email, password);
	}

	/**
	 * ORVProfileFragment Listener Implementation
	 */	
	
	@Override
	public void updateProfileFragment(boolean enable, boolean refresh, String fragment){
		// Acts only when the right pane holds the profile fragment with arguments. mProfile is
		// stored under the key given by fragment before the list is repopulated. refresh
		// additionally reloads the picture.
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof ORVProfileFragment)
	    {
	    	enableProfileItems(enable);
	    	Bundle args = frag.getArguments();
			if (args != null){
				args.putParcelableArrayList(fragment, mProfile);
				((ORVProfileFragment) frag).populate(false);
				if(refresh)
					((ORVProfileFragment) frag).refreshBitmapImage();
			}
	    }
	}

	@Override
	public void updateUserNameLocaly(String fullName)
	{
		ORVLiveDBManager.saveNameToSettings(this, fullName);
	}
	
	/*
	 * Social Networks Handler 
	 */
	
	/**
	 * Set Up Social Networks Status.
	 */
	
	public void updateSocialNetworksStatusFragment(int key){
		// CHOICE_MODE is written into the existing arguments and then the fragment repopulates
		// from them.
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof SocialNetworksStatusFragment)
	    {
	    	Bundle args = frag.getArguments();
			if (args != null){
				args.putInt("CHOICE_MODE", key);
				((SocialNetworksStatusFragment) frag).populate();
			}
	    }	
	}


	public void updateProductDetailsFragment(int requestCode, int resultCode,
			Intent data) {
		// Passes activity results on only when the product details fragment is in the right pane.
		// Otherwise they are dropped.
		Fragment frag = getRightFragment();     
	    if (frag != null &&
	    	frag instanceof ProductDetailsFragment)
	    {
	    	((ProductDetailsFragment) frag).onActivityResult(requestCode, resultCode, data);
	    }	
	}

	
	/**
	 * Runs only if the current active-vehicle action exists. The centre action is removed and
	 * added again with the on or off checkbox. The new id is kept because addAction returns a new
	 * view id.
	 */
	protected void setActiveVPitemVisibility(boolean active){
		View v = (View) getBarManager().getBottomBar().findViewById(mActiveVehicleId);
		if(v != null){
			getBarManager().getBottomBar().RemoveView(ControlBar.Alignment.CENTRE);
			if(active){
				mActiveVehicleId = getBarManager().getBottomBar().addAction(getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_on_selector, 
						ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 10, this));				
			}
			else{
				mActiveVehicleId = getBarManager().getBottomBar().addAction(getString(R.string.ID_ACTIVE_VEHICLE), R.drawable.orv_checkbox_off_selector, 
						ControlBar.Alignment.CENTRE, new BaseUserInteractionManager.ORVActivityOnClickListner(0, 10, this));
			}
		}		
	}
	/**
	 * Left Panel Handler 
	 */	
	
	protected void updateFragment(int resId, String fragment_tag, boolean UpdateResId, boolean UpdateNoSelList, boolean populate){

		getFragmentManager();
		Fragment frag = getFragmentManager().findFragmentByTag(fragment_tag);							
		if (frag != null &&
			frag instanceof ORVTextItemsGroupListFragment)
		{
			Bundle args = frag.getArguments();
			if (args != null){
				// Without UpdateResId the fragment keeps its previous resource.
				if(UpdateResId)
					args.putInt("RESOURCE", resId);
				if(UpdateNoSelList){
					UpdateInfoSaver uis = new UpdateInfoSaver(this);
					boolean newUpdate = false;
					ArrayList<Integer> no_sel_list = new ArrayList<Integer>(); 
					if (uis != null){
						newUpdate = uis.isUpdate();				
					}
					
					// Software update stays unselectable until UpdateInfoSaver reports a pending
					// update. Kernel and map updates follow the same rule. A negative index means
					// the item isn't in this list and is skipped.
					if(!newUpdate){
						// Software Update
						int num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_SOFTWARE_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}
					// Select Default Application
					int num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_NAVIGATION_DEFAULT_APP);
					if (num >= 0)
						no_sel_list.add(num);
			
					if(!ORVKernelUpdateActivity.hasNewKernel(this, true)){
						// Kernel Update
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_KERNEL_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}
						
					if(!MapOTA.isNewMapAvailable(this)){
						// Maps Update
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SETTINGS_ITEM_MAPS_UPDATE);
						if (num >= 0)
							no_sel_list.add(num);
					}					

					// Support Phone number
					PackageManager pm = getPackageManager();
					// Devices without telephony can't select the support phone item.
					if ( !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						num = UIUtils.getIndexByValueInStringResArray(this, mResId, R.string.ID_SUPPORT_PHONE);
						if (num >= 0){
							no_sel_list.add(num);
						}
					}
					args.putIntegerArrayList("NO_SELECTION_LIST", no_sel_list);
				}
				// The hidden list is refreshed on every call, even when the no-selection list is
				// left unchanged.
				args.putIntegerArrayList("HIDDEN_LIST", getSettingsHiddenList());
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				String lang = settings.getString("LANGUAGE", null);
				String units = settings.getString(getString(R.string.PREF_KEY_UNITS), null);
				String display = settings.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), null);
				// 33 only for north-up. Any other value, including an unset preference, gives 34.
				if(getString(R.string.ID_MAP_ORIENTATION_ENTRY_NORTH_UP).equals(display)) 
					args.putInt("MAP_ORIENTATION", 33);
				else 
					args.putInt("MAP_ORIENTATION", 34);
				String layer = settings.getString(getString(R.string.PREF_KEY_MAP_LAYER), null);
				boolean northUpButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_COMPASS), false);
				boolean zoomButton = settings.getBoolean(getString(R.string.PREF_KEY_SHOW_ZOOMER), false);				
				
				// These keys are written only when a preference is stored. Otherwise any value
				// already in the arguments stays.
				if(layer != null)
					args.putInt("MAP_LAYER", MapLayer.getButtonIdBySetting(this, layer));
				if(lang != null)
					args.putString("LANGUAGE", lang);
				if(units != null)
					args.putString("UNITS", units);
				if(display != null)
					args.putString("DISPLAY", display);
				args.putBoolean("NORTH_UP_BUTTON", northUpButton);
				args.putBoolean("ZOOM_BUTTON", zoomButton);				
				// When no map navigation preference is stored, the Google entry's string is used.
				String mapProvider = settings.getString(getString(R.string.PREF_KEY_MAP_NAVIGATION), getString(R.string.ID_NAV_SETTING_GOOGLE));
				args.putString("MAP_NAVIGATION", mapProvider);
				// Populate runs last so the fragment sees every argument written above.
				if(populate)
					((ORVTextItemsGroupListFragment) frag).populate();
			}
		}

	}
	
	/**
	 * Returns an empty string when no active vehicle has been chosen.
	 */
	protected String getActiveVPitemSetting(){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		return settings.getString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, "");
	}
	
	protected void setActiveVPitemSetting(String VPitemId){
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(VehicleProfileListAdapter.ActiveVehiclePreferenceName, VPitemId);
		// commit writes synchronously, so the value is stored on disk before this method returns.
		prefEditor.commit();	
	}
	
	@SuppressWarnings("unused")
	private int dpToPx(int dp)
	{
	    // Example: 16 dp on a density of 1.5 gives Math.round(24.0) = 24 px.
	    float density = getResources().getDisplayMetrics().density;
	    return Math.round((float)dp * density);
	}

	/**
	 * Linear search that matches the stored key against the item's ordinal, so reordering
	 * ProfileItem changes which entry matches. Returns null when no entry matches.
	 */
	protected ProfileItemData getProfileItemData(ProfileItem pi){
		ProfileItemData retVal = null;	
		for(ProfileItemData tmp : mProfile){
			if(tmp.getKey() == pi.ordinal()){
				retVal = tmp;	
				break;
			}
		}			
		return retVal;
	}
}
