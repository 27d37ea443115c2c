/*
 * Hosts the vehicle profile list screen: it sets up the top and bottom control bars, finds or
 * creates the tagged VehicleProfileLoadList fragment that owns the list adapter, and hands that
 * adapter to the left VehicleProfileListFragment in onStart. Button clicks arrive as command ids
 * through onClick, which switches between view mode and edit mode, opens the details screen to add
 * a vehicle, or asks for delete confirmation and then starts deletion. Results from the details
 * screen are rebuilt into VehicleItem objects and pushed into the adapter. Callbacks from the load
 * fragment report finished deletions, network errors and loaded images, and edit mode survives
 * recreation through the saved instance state.
 */
package com.melvera.ORV.VehicleProfile;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.R;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Widget.ControlBar;

/*
 * This activity presents the list of vehicle profiles
 */
public class VehicleProfileActivity extends BaseORVActivity implements
BaseUserInteractionManager.ORVActivityOnClick, 
VehicleProfileListAdapter.VehicleProfileSelectionChangeListener,
VehicleProfileLoadList.DeletionCompleteListener,
VehicleProfileLoadList.NetworkErrorsListener,
VehicleProfileLoadList.VehicleProfileListUpdate

{
	/**
	 * Bundle key under which onSaveInstanceState stores mIsEditMode and onCreate reads it back.
	 */
	private static String EDIT_MODE_SIGN_KEY = "mIsEditMode";
	
	/**
	 * Command ids given to ORVActivityOnClickListner and dispatched in onClick; they share that
	 * switch with BaseUserInteractionManager.ID_OK_BUTTON_ID, so their values must not collide
	 * with it.
	 */
	private final int EDIT_MODE_CMD = 1;
	private final int EDIT_MODE_CANCEL_CMD = 2;
	private final int ADD_VEHICLE_CMD = 3;
    private final int DELETE_VEHICLE_CMD = 4;	
    private final int DELETE_VEHICLE_CMD_CANCEL = 5;	
    private final int DELETE_VEHICLE_CMD_YES = 6;	
    /**
     * Fragment added by tag with no view; it owns the adapter that the list fragment displays and
     * receives the deleteSelectedItems request.
     */
    VehicleProfileLoadList mLoadListFragment = null;
    private boolean mIsEditMode = false;
    /**
     * Year value meaning no year: the adapter hides the year view for it, and it is the fallback
     * when a result Intent has no YEAR extra.
     */
    public static final int VP_YEAR_DEFAULT_VALUE = 9999;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			getBarManager().addStandardTopBar(true);
			ControlBar controlBar = getBarManager().getTopBar();
			controlBar.setBackText(getString(R.string.ID_ACCOUNT_PROFILE));
			controlBar.setTitle(getString(R.string.ID_VEHICLES));

			getBarManager().addBottomBar(R.layout.view_controlbar_vehicle_profile);
		
			View btn = findViewById(R.id.vehicleProfileBottomBarEditBtn);
			btn.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner(0, EDIT_MODE_CMD, this));

			FragmentManager fm = getFragmentManager();
			// After recreation the existing fragment is found by tag, so its adapter is reused and
			// a second instance is not added.
			mLoadListFragment = (VehicleProfileLoadList) fm.findFragmentByTag("VEHICLE_PROFILE_LOAD_FRAGMENT");
			if (mLoadListFragment == null)
			{
				mLoadListFragment =  new VehicleProfileLoadList();
				fm.beginTransaction().add(mLoadListFragment, "VEHICLE_PROFILE_LOAD_FRAGMENT").commit();
			}
			// The current activity's resources are handed over on every creation, including when
			// the fragment was reused.
			mLoadListFragment.setResources(getResources());
			addLeftFragment(VehicleProfileListFragment.class, false, "VEHICLE_PROFILE_LIST_FRAGMENT");
			// Edit mode is restored only from saved state; passing false keeps the selection the
			// adapter already holds.
			mIsEditMode = savedInstanceState != null && savedInstanceState.getBoolean(EDIT_MODE_SIGN_KEY, false);
			if (mIsEditMode)
			{
				customizeLookForEditMode(false);
			}
			
			
		}
		catch (Exception e){
		}
			
	}
	
	@Override
	protected void onStart() 
	{
		try
		{
			// Connects the load fragment's adapter to the list fragment added in onCreate; the
			// adapter is also the row click listener, and this activity listens for selection
			// changes to enable the delete button.
			VehicleProfileListFragment frag = (VehicleProfileListFragment)getLeftFragment();
			VehicleProfileListAdapter adapter = (VehicleProfileListAdapter)mLoadListFragment.getListAdapter();
			frag.setListAdapter(adapter);
			frag.getListView().setOnItemClickListener(adapter);
			adapter.setVehicleProfileSelectionChangeListener(this);
			
		}
		catch (Exception e) 
		{
		}
		
		super.onStart();
	}

	@Override
	public void onClick(int id, int idDialogBar) 
	{
		// id is a command id, or ID_OK_BUTTON_ID when a dialog is confirmed, in which case
		// idDialogBar carries the dialog's message string id; any other id matches no case and
		// does nothing.
		switch (id)
		{
			case EDIT_MODE_CMD:
			{
				try
				{
					// true clears any earlier selection when edit mode is entered from the button.
					customizeLookForEditMode(true);
				}
				catch (Exception e) 
				{
				}
				
				break;
			}
			case EDIT_MODE_CANCEL_CMD:
			{
				try
				{
					customizeLookForViewMode();
				}
				catch (Exception e) 
				{
				}
				
				break;
			}
			case ADD_VEHICLE_CMD:
			{
				try
				{
					// Opens the details screen with empty id, name, model, make and path, year -1
					// and zero dirt miles.
					ORVTextItemsGroupListActivity.openVehicleDetails(this, "", "", "", "", "", -1,0);
				}
				catch (Exception e) 
				{
				}
				
				break;
			}
			case DELETE_VEHICLE_CMD:
			{
				try
				{
					// The message id comes back as idDialogBar in the ID_OK_BUTTON_ID case, which
					// is how the confirmation is recognised.
					getBarManager().showOkCancelDialog(R.string.ID_DELETE_VEHICLES_MESSAGE, 0);
				}
				catch (Exception e) 
				{
				}
				
				break;
			}
			// answer from the OK / Cancel dialog bar
			case BaseUserInteractionManager.ID_OK_BUTTON_ID:
			{
				switch (idDialogBar)
				{
					case R.string.ID_DELETE_VEHICLES_MESSAGE:
					{
						try
						{
							startDeletion();
						}
						catch (Exception e) 
						{
						}
						
						break;	
					}
					default:
						break;
				}
				break;
			}
		}
	}
	
	/*
	 * Switch to look for edit / delete list items
	 */
	private void customizeLookForEditMode(boolean isSelectionToBeRemoved)
	{
		// The flag is set before the bar swap, so onSaveInstanceState records edit mode even if a
		// later step throws.
		mIsEditMode = true;
		// Adds the edit bar over the view bar; popBottomBar in customizeLookForViewMode removes it
		// again.
		getBarManager().addBottomBar(R.layout.view_controlbar_vehicle_profile_edit);
		try
		{
			VehicleProfileListAdapter adapter = (VehicleProfileListAdapter)mLoadListFragment.getListAdapter();
			adapter.setEditMode(true, isSelectionToBeRemoved);

			View btn = findViewById(R.id.btnVehicleProfileEditCancel);
			btn.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner(0, EDIT_MODE_CANCEL_CMD, this));

			btn = findViewById(R.id.btnVehicleProfileEditAddVehicle);
			btn.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner(0, ADD_VEHICLE_CMD, this));

			btn = findViewById(R.id.btnVehicleProfileEditDelete);
			// The delete button starts enabled only if the adapter already holds a selection, as
			// after a restore.
			btn.setOnClickListener( new BaseUserInteractionManager.ORVActivityOnClickListner(0, DELETE_VEHICLE_CMD, this));
			// change delete button state
			btn.setEnabled(adapter.isItemsSelected());
		}
		catch (Exception e) 
		{
		}
		
		
	}
	
	private void customizeLookForViewMode()
	{
		// The selection is kept here, so startDeletion can leave edit mode before the selected
		// items are deleted.
		mIsEditMode = false;
		try
		{
			getBarManager().popBottomBar();
			VehicleProfileListAdapter adapter = (VehicleProfileListAdapter)mLoadListFragment.getListAdapter();
			adapter.setEditMode(false, false);
		}
		catch (Exception e) 
		{
		}
		
	}

	/*
	 * Disable delete control in case of no selected items
	 */
	@Override
	public void onItemsSelectionChanged(boolean isSelected) 
	{
		try
		{
			// The adapter calls this only when its selection changes between empty and non-empty,
			// not on every click.
			View btn = findViewById(R.id.btnVehicleProfileEditDelete);
			btn.setEnabled(isSelected);
		}
		catch (Exception e) 
		{
		}
		
	}
	
	/*
	 * Hide the dialog bar when deletion is completed
	 */
	@Override
	public void onDeletionComplete() 
	{
		try
		{
			// Hides the progress notification shown by startDeletion.
			getBarManager().setDialogBarVisibility(false);
		}
		catch (Exception e) 
		{
		}
		
	}
	
	/*
	 * Customize look Vehicle activity for deletion case
	 */
	private void startDeletion()
	{
		try
		{
			// View mode is set first while the adapter still holds the selection to delete; the
			// progress dialog stays up until onDeletionComplete.
			customizeLookForViewMode();
			getBarManager().showNotificationDialog(R.string.ID_VEHICLE_PROFILE_DELETION_IN_PROGRESS, 0);
			mLoadListFragment.deleteSelectedItems();
		}
		catch (Exception e) 
		{
		}
		
	}

	@Override
	public void onNetworkError(int errorCode)
	{
		try
		{
			// errorCode is used directly as the dialog's message id.
			getBarManager().showOkDialog(errorCode, 0);
		}
		catch (Exception e) 
		{
		}
		
	}

	/*
	 * Passes to Left Vehicle profile list fragment
	 */
	@Override
	public void onItemUpdated(int position, Bitmap image, String imageCacheKey, boolean isDefaultImage) 
	{
		((VehicleProfileListFragment)getLeftFragment()).onItemUpdated(position, image, imageCacheKey, isDefaultImage);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // Both cases rebuild a VehicleItem from the extras: a missing VP_ID becomes an empty
	    // string, YEAR falls back to VP_YEAR_DEFAULT_VALUE, and path and dirt miles start as empty
	    // and zero.
	    switch( requestCode ) 
	    { 
		    // The edited item replaces the row position the adapter recorded in onItemClick; this
		    // case does not check resultCode.
		    case OdUtils.REQUEST_CODE_VEHICLE_PROFILE_EDIT:
			{
				try
				{
					String id = data.getStringExtra("VP_ID");
					if (id == null)
					{
						id = "";
					}
					ORVLiveDBManager.VehicleItem item = new ORVLiveDBManager.VehicleItem(
							id, 
							data.getStringExtra("NICKNAME"), 
							data.getStringExtra("MAKE"), 
							data.getStringExtra("MODEL"), 
							data.getIntExtra("YEAR", VP_YEAR_DEFAULT_VALUE),
							"",
							0
					);
					
					((VehicleProfileListAdapter)mLoadListFragment.getListAdapter()).updateItem(item);
				}
				catch(Exception e)
				{
				}
				break;
		    }
	        case OdUtils.REQUEST_CODE_VEHICLE_PROFILE_ADD:
	        {
	        	try
	        	{
	        		// A new vehicle is appended only on RESULT_OK, after which the edit bar is
	        		// removed.
	        		if (Activity.RESULT_OK == resultCode)
	        		{
						String id = data.getStringExtra("VP_ID");
						if (id == null)
						{
							id = "";
						}
						ORVLiveDBManager.VehicleItem item = new ORVLiveDBManager.VehicleItem(
								id, 
								data.getStringExtra("NICKNAME"), 
								data.getStringExtra("MAKE"), 
								data.getStringExtra("MODEL"), 
								data.getIntExtra("YEAR", VP_YEAR_DEFAULT_VALUE),
								"",
								0
								);
						
						((VehicleProfileListAdapter)mLoadListFragment.getListAdapter()).addItem(item);
						customizeLookForViewMode();
	        		}
				}
	        	catch(Exception e)
				{
				}
	        	break;
	        }
	    }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Read back in onCreate to bring back the edit bar.
    	outState.putBoolean(EDIT_MODE_SIGN_KEY, mIsEditMode);
    }
}
