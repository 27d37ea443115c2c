/*
 * Shows the map options screen, where the user picks which map objects to show (trails, tracks or
 * none), vector or satellite map, and 2D or 3D view, and has Save Map and Done actions. Choices
 * are saved to the default SharedPreferences and passed to the host activity, which must implement
 * MapOptionsFragmentController and is reached by casting getActivity(). The save action opens a
 * login reminder when the user is not logged in. The result returns through onActivityResult,
 * which can still trigger onSaveMap. Done removes the bottom bar and this fragment, then tells the
 * host.
 */
package com.melvera.ORV.Trip;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvera.ORV.Activity.Addition.BarManager;
import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Activity.TransparentActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.StartUp.ORVLoginReminderActivity;
import com.melvera.ORV.Subscriptions.ORVPurchasesActivity;
import com.melvera.ORV.Subscriptions.ProductDetailsFragment;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.ControlBar;
import com.melvera.ORV.Widget.ORVImageView;
import com.quanotra.EML.OnlineRasterMapsManager;
import com.quanotra.EML.Outdoor.WaypointDataProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents creating 'Map Options' dialog.
 */
public class MapOptionsFragment extends Fragment implements View.OnClickListener, BaseUserInteractionManager.ORVActivityOnClick, ORVPurchasesActivity.ORVPurchasesActivityListener {
	/**
	 * Action ids given to the bar buttons' listeners and matched in onClick(int, int); ID_NONE is
	 * the other id passed alongside them.
	 */
	private final static int ID_SAVE_MAP = 4;
	private final static int ID_NONE = 0;
	private final static int ID_DONE = 3;
	
	/**
	 * Host activity callbacks; the fragment calls them by casting getActivity(), so a host that
	 * does not implement this fails the cast, and the surrounding catch blocks then skip the call.
	 */
	public interface MapOptionsFragmentController {
		void onCreateMapOptionsFragment();
		void onCloseMapOptionsFragment();
		void onSaveMap();
		void onChageMapObjectsVisibility(int mode);
	}
	
	/**
	 * Filled during setup with every visibility RadioButton found, even those nested in
	 * LinearLayout rows, so single selection is kept by hand across this list.
	 */
	private ArrayList<RadioButton> mObjectsVisibilityRB = new ArrayList<RadioButton>();
		
	/**
	 * Checks only the clicked button and turns its id into a stored state: trails 2, tracks 1,
	 * hide all 0, and any other id also 0. For example, tapping the tracks button stores 1 under
	 * the visibility key and calls onChageMapObjectsVisibility(1).
	 */
	private void objectsVisibilityRadioButtonOnClickHandler(View v) {
		try {
			int count = mObjectsVisibilityRB.size();
			for (int i = 0; i < count; i++) {
				RadioButton rb = mObjectsVisibilityRB.get(i);
				rb.setChecked(v == rb);
			}			
			int state;
			switch (v.getId()) {
			case R.id.map_options_trails_radio_button:
				state = 2;
				break;
			case R.id.map_options_tracks_radio_button:
				state = 1;
				break;
			case R.id.map_options_hide_all_radio_button:
				state = 0;
				break;
			default:
				state = 0;
				break;
			}
			// Save visibility status
			Context applicationContext = v.getContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(applicationContext.getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), state);
			editor.apply();
			((MapOptionsFragmentController) getActivity()).onChageMapObjectsVisibility(state);
		} catch (Exception ex) { 
		}
	}
	
	/**
	 * Tapping a row counts as tapping the first RadioButton directly inside it; later RadioButtons
	 * in the same row are not reached.
	 */
	private void objectsVisibilityRadioButtonContainerOnClickHandler(ViewGroup vg) {
		try {
			int count = vg.getChildCount();
			
			for (int i = 0; i < count; i++) {
				View v = vg.getChildAt(i);
				if (v instanceof RadioButton) {
					objectsVisibilityRadioButtonOnClickHandler(v);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Walks the view tree recursively: each LinearLayout gets a row click handler and is searched
	 * in turn, while each RadioButton is collected, wired up and checked only if its id equals
	 * RBToBeSelectedID. Other views are left alone.
	 */
	private void setObjectsVisibilityRadioButtonsHandler(final ViewGroup rg, final int RBToBeSelectedID) {
		try {
			int count = rg.getChildCount();
			
			for (int i = 0; i < count; i++) {
				View v = rg.getChildAt(i);
				if (v instanceof LinearLayout) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							objectsVisibilityRadioButtonContainerOnClickHandler((ViewGroup) v);
						}
					});
					setObjectsVisibilityRadioButtonsHandler(((ViewGroup) v), RBToBeSelectedID);
				}
				else
					if (v instanceof RadioButton) {
						mObjectsVisibilityRB.add((RadioButton) v);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								objectsVisibilityRadioButtonOnClickHandler(v);
							}
						});
						((RadioButton) v).setChecked(v.getId() == RBToBeSelectedID);
					}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Turns a stored state back into a radio button id; an unknown state gives 0, which equals
	 * none of the resource ids, so no button starts checked.
	 */
	private int getObjectsVisibilityRadioButtonID(int state) {
		int retValue = 0;
		
		switch (state) {
		case 0:
			retValue = (R.id.map_options_hide_all_radio_button);
			break;
		case 1:
			retValue = (R.id.map_options_tracks_radio_button);
			break;
		case 2:
			retValue = (R.id.map_options_trails_radio_button);
			break;
		default:
			break;
		}
		
		return retValue;
	}
	
	/**
	 * Called on each map type change. Vector disables online raster maps and stores 0. Satellite
	 * needs the raster tiles license and a true result from
	 * ORVTrackMeActivity.checkSatelliteMapPossibility(); only then does it enable raster maps and
	 * store 1.
	 */
	public void mapTypeRadioButtonsHandler(RadioGroup rg, int checkedId) {
		try {
			EngineManager engineManager = EngineManager.getEngineManager();
			OnlineRasterMapsManager manager = engineManager.getEngine().getOnlineRasterMapsManager();
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			Context applicationContext;

			applicationContext = rg.getContext();
			prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			editor = prefs.edit();
			switch (checkedId) {
			case R.id.map_options_vector_map:
				manager.Disable();
				// Save map type status
				editor.putInt(applicationContext.getString(R.string.PREF_KEY_IS_SATELLITE_MAP), 0);
				break;
			case R.id.map_options_satellite_map:
				BaseORVActivity activity = (BaseORVActivity) this.getActivity();
				
				if (activity.getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST)) {
					if (!((ORVTrackMeActivity) this.getActivity()).checkSatelliteMapPossibility()) {
						// check() fires the change listener again, so the vector branch runs once
						// more and stores 0; returning here skips the apply on this editor.
						rg.check(R.id.map_options_vector_map);
						return;
					}
					manager.Enable();		
					// Save map type status
					editor.putInt(applicationContext.getString(R.string.PREF_KEY_IS_SATELLITE_MAP), 1);
					break;
				} else {
					HashMap<String,Integer> mapTitels = new HashMap<>();
					mapTitels.put(getString(R.string.ID_PRODUCT_ONE_YEAR_RASTER_TILES), R.string.ID_PRODUCT_ONE_YEAR_RASTER_BUTTON);
					// With no license, the purchase screen opens with this fragment as its
					// listener, and the group falls back to vector until a license exists.
					ORVPurchasesActivity.open(activity, R.drawable.bg_satellite, activity.getResources().getStringArray(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST), 34000, activity.getString(R.string.ID_SUBSCRIPTION_SATELLITE_MAP), mapTitels, this);
					
					rg.check(R.id.map_options_vector_map);
					break;
				}
			}
			editor.apply();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * A 3D request that set3DMode refuses is undone by checking 2D, which re-enters this handler
	 * and applies the 2D view.
	 */
	public void mapOrientationRadioButtonsHandler(RadioGroup rg, int checkedId) {
		try {
			switch (checkedId) {
			case R.id.map_options_2D:
				UIUtils.updateMapView(this.getString(R.string.ID_MAP_ORIENTATION_ENTRY_2D), (BaseORVActivity) this.getActivity(), true);
				break;
			case R.id.map_options_3D:
				if (!UIUtils.set3DMode((BaseORVActivity) this.getActivity(), true, getActivity().getString(R.string.ID_MAP_OPTIONS_TITLE))) {
					rg.check(R.id.map_options_2D);
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retValue = null;
		int RBToBeSelectedID;
		
		try {
			int buttonToBeChecked;
			
			// If anything fails before the inflate, retValue stays null and the fragment has no
			// view.
			super.onCreateView(inflater, container, savedInstanceState);
			retValue = inflater.inflate(R.layout.fragment_map_options, container, false);
			// The listener is an empty onClick, but it makes the root clickable, so taps on blank
			// parts of the panel stop there.
			retValue.setOnClickListener(this);
			
			Context applicationContext = retValue.getContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			// Default 2 means trails are selected when no visibility has been saved yet.
			RBToBeSelectedID =
				getObjectsVisibilityRadioButtonID(
					prefs.getInt(applicationContext.getString(R.string.PREF_KEY_TRACKS_TRAILS_VISIBILITY), 2)
				)
			;
			setObjectsVisibilityRadioButtonsHandler(
				(ViewGroup) (retValue.findViewById(R.id.map_options_objects_visibility_radio_group)),
				RBToBeSelectedID
			);
			ORVImageView iv = (ORVImageView) retValue.findViewById(R.id.map_options_trails_icon);
			iv.setImageFromSkin(WaypointDataProvider.GetMnemIdByName("TRAIL_ICON", false), false);
			iv = (ORVImageView) retValue.findViewById(R.id.map_options_tracks_icon);
			iv.setImageFromSkin(WaypointDataProvider.GetMnemIdByName("TRACK_ICON", false), false);
			
			// Set Map Type selection handler
			RadioGroup rg = (RadioGroup) retValue.findViewById(R.id.map_options_map_type);
			// The map type choice is shown only when OdUtils.isPND is true; otherwise the group is
			// hidden and satellite is never offered here.
			if (OdUtils.isPND(retValue.getContext())) {
				buttonToBeChecked =
					(1 == prefs.getInt(applicationContext.getString(R.string.PREF_KEY_IS_SATELLITE_MAP), 0))
					?
					R.id.map_options_satellite_map
					:
					R.id.map_options_vector_map
					;
				// The saved choice is checked before the listener is attached, so restoring it
				// does not run mapTypeRadioButtonsHandler.
				rg.check(buttonToBeChecked);
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup rg, int checkedId) {
						mapTypeRadioButtonsHandler(rg, checkedId);
					}
				});
			}
			else {
				rg.setVisibility(View.GONE);
			}
			
			// Set Map Dimension selection handler
			rg = (RadioGroup) retValue.findViewById(R.id.map_options_map_dimension);
			// A missing orientation preference reads as "", which never equals the 3D entry, so 2D
			// is checked.
			buttonToBeChecked =
				(prefs.getString(applicationContext.getString(R.string.PREF_KEY_MAP_ORIENTATION), "").equals(getString(R.string.ID_MAP_ORIENTATION_ENTRY_3D)))
				?
				R.id.map_options_3D
				:
				R.id.map_options_2D
				;
			rg.check(buttonToBeChecked);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup rg, int checkedId) {
					mapOrientationRadioButtonsHandler(rg, checkedId);
				}
			});
			
			// The bars are built only after the view is ready; a transparent activity that is
			// still open is closed through MapSaveFragment.
			init(getActivity());
			if (TransparentActivity.doWeHaveTransparentActivity()) MapSaveFragment.intermediateCloseTransparentActivity();
		} catch (Exception ex) { 
		}
		
		return retValue;
	}
	
	@Override
	public void onClick(View v) {	
	}
	
	/**
	 * Adds Save Map on the left and Done on the right. On devices where OdUtils.isPND is true,
	 * Save Map is enabled only with the raster tiles license; on others it is always enabled.
	 */
	public void createBottomBar(Activity activity) {
		if (activity != null) {
			BarManager barManager = ((BaseORVActivity) activity).getBarManager();
			if (barManager != null) {
				ControlBar bar = barManager.createStandardBottomBar();
				if (bar != null) {
					int actionId = bar.addAction(
						activity.getString(R.string.ID_MAP_OPTIONS_SAVE_MAP),
						ControlBar.Alignment.LEFT,
						new BaseUserInteractionManager.ORVActivityOnClickListner(ID_NONE, ID_SAVE_MAP, this)
					);
					
					bar.addAction(
						activity.getString(R.string.ID_DONE),
						ControlBar.Alignment.RIGHT,
						new BaseUserInteractionManager.ORVActivityOnClickListner(ID_NONE, ID_DONE, this)
					);
					Button action = (Button) bar.findViewById(actionId);
					action.setTextColor(getResources().getColorStateList(R.color.button_colors));
					if (OdUtils.isPND(activity)) {
						action.setEnabled(((BaseActivity) activity).getMainApp().getStoreInstance().isLicensed(R.array.ID_RASTER_TILES_FEATURE_PRODUCT_LIST));
					}
					else {
						action.setEnabled(true);
					}
				}
			}
		}
	}
	
	/**
	 * Reuses an existing top bar after clearing its left actions, or creates one. Its back button
	 * sends ID_DONE, so it closes the screen the same way Done does.
	 */
	public void init(Activity activity) {
		try {
			BarManager barManager = ((BaseORVActivity) activity).getBarManager();
			ControlBar bar;
			
			bar = barManager.getTopBar();
			if (bar == null) {
				bar = barManager.createStandardTopBar(false);
			} else {
				bar.clearAction(ControlBar.Alignment.LEFT);
			}
			bar.addAction(
					activity.getString(R.string.ID_COMMON_MAP_TEXT),
					R.drawable.adp_global_back_button,
					ControlBar.Alignment.LEFT,
					new BaseUserInteractionManager.ORVActivityOnClickListner(ID_NONE, ID_DONE, this)
				);
			bar.setTitle(activity.getString(R.string.ID_MAP_OPTIONS_TITLE));
			
			createBottomBar(activity);
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onClick(int idButton, int idDialogBar) {
		try {
		    switch(idButton) {
		    case ID_SAVE_MAP:
		    	// Saving needs both a login and an internet connection. Without a login, the
		    	// reminder opens with request code REQUEST_CODE_LOGIN_REMINDER, and that code is handled in
		    	// onActivityResult.
		    	if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
		    		BaseORVActivity activity = null;
		    		try {
		    			activity = (BaseORVActivity) this.getActivity();
		    		} catch (Exception ex) {
		    		}
		    		if (activity != null) {
		    			if (activity.checkInternetConnection()) {
				    		((MapOptionsFragmentController) this.getActivity()).onSaveMap();
				    		break;
		    			} else {
		    				activity.getBarManager().showOkDialog(R.string.ID_NO_INTERNET, ID_NONE);
		    			}
		    		}
		    		break;
		    	}
		    	else {
		    		ORVLoginReminderActivity.open(this, OdUtils.REQUEST_CODE_LOGIN_REMINDER, getString(R.string.ID_REMINDER_LOGIN_SIGNUP_SAVE_MAP_TITLE));
		    		break;
		    	}
		    case ID_DONE:
	    		// Removing the bottom bar before the fragment keeps the Save Map and Done actions
	    		// from outliving the screen; the host is then told the options were closed.
	    		BarManager barManager = ((BaseORVActivity)this.getActivity()).getBarManager();
	    		
	    		barManager.removeBottomBar();
		        this.getFragmentManager().beginTransaction().remove(this).commit();
				((MapOptionsFragmentController) this.getActivity()).onCloseMapOptionsFragment();		    	
		    	break;
		    }
		} catch (Exception ex) { 
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	     
	     switch(requestCode) {
	     case OdUtils.REQUEST_CODE_LOGIN_REMINDER:
	    	 switch(resultCode) {
	    	 case 17:
				Intent intent;
	    		 
		    	intent = new Intent(this.getActivity(), ORVTextItemsGroupListActivity.class);
		    	intent.putExtra(this.getString(R.string.ID_KEY_RESOURCE), 0);
				intent.putExtra("KEY", 33);
				intent.putExtra("mIsStandaloneScreen", true);
				startActivityForResult(intent, 26000);
				break;
	    	 case 18:
				intent = new Intent(this.getActivity(), ORVTextItemsGroupListActivity.class);
				intent.putExtra(this.getString(R.string.ID_KEY_RESOURCE), 0);
				intent.putExtra("KEY", 9);
	    		startActivityForResult(intent, 26000);
				break;
	    	 }
	    	 break;
	     case 26000:
	    	 if (EngineManager.getEngineManager().getEngine().IsLoggedIn()) {
	    		 ((MapOptionsFragmentController) this.getActivity()).onSaveMap();
	    	 }
	    	 break;
	     }		 
	}
	
	@Override
	public void onAttach(Activity activity) {
	    try {
			super.onAttach(activity);
			((MapOptionsFragmentController) activity).onCreateMapOptionsFragment();
	    } catch (Exception ex) { 
	    }
	}

	@Override
	public void onPurchaseResult(ORVPurchasesActivity.ORVPurchasesActivityListener.ResultCode result) {
		// do nothing;
		if(ProductDetailsFragment.ProductDetailsFragmentListener.ResultCode.Success.equals(result)) {
		}
	}
}
