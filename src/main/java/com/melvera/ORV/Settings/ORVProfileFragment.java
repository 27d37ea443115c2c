/*
 * Shows a user profile as a list of rows built from ProfileItemData entries passed in the fragment
 * arguments, and forwards taps to the hosting activity. populate rebuilds the list on each call;
 * Photo and DirtMiles entries go into separate views instead of list rows. Every clickable view is
 * tagged with its ProfileItem, so onClick can report the item to the listener attached in
 * onAttach. The profile bitmap is read from the image view in onSaveInstanceState, restored in
 * onCreateView and shown again by populate(true).
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.UIUtils;

import java.util.ArrayList;

public class ORVProfileFragment extends Fragment implements View.OnClickListener{

	public static final String LOG_TAG = ORVProfileFragment.class.getName();
	public static final String TAG_VP_ID       = "VP_ID";
	public static final String TAG_VP_NICKNANE = "NICKNAME";
	public static final String TAG_VP_YEAR     = "YEAR";
	public static final String TAG_VP_MAKE     = "MAKE";
	public static final String TAG_VP_MODEL    = "MODEL";
	public static final String TAG_DIRT_MILES  = "DIRT_MILES";
	public static final String TAG_BITMAP = "BITMAP";              
	/**
	 * Rows to display in order; populate replaces this list with the one from the arguments, and
	 * each entry's key is a ProfileItem ordinal.
	 */
	private ArrayList<ProfileItemData> mProfile = new ArrayList<ProfileItemData>();  
	ProfileItem prf_itm = ProfileItem.Undefined;    
	private ProfileFragmentListener mListener = null;
	/**
	 * Bitmap carried across recreation; it is set from saved state or the image view, and cleared
	 * by refreshBitmapImage.
	 */
	private Bitmap mImageBp = null;
	private boolean bShowEditLabel = false;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.orv_view_account_profile,null);
		if( v != null)
			UIUtils.connectCustomScrolBar(v, R.id.fragment_account_scroll_view); 
		// Only the bitmap is restored here; it reaches the screen later, when populate runs with
		// restore set to true.
		if(savedInstanceState != null)
		{
			Parcelable val = savedInstanceState.getParcelable(getString(R.string.ID_KEY_TAG_IMAGE));
			if(val != null)
				mImageBp = (Bitmap)val;		                 
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// populate finds its views through the activity, so it runs here, once the fragment's view
		// is in the activity's hierarchy.
		populate(true);
	}

	/**
	 * Puts the default edit-profile drawable back, drops the kept bitmap so a later save or
	 * restore cannot bring it back, and shows the edit label again.
	 */
	public void refreshBitmapImage()
	{
		ImageView v = (ImageView)  getActivity().findViewById(R.id.ivProfile);
		TextView tv = (TextView) getActivity().findViewById(R.id.tvEditProfile);

		if(v != null)
		{		     
			v.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.orv_edit_profile_selector));
			mImageBp = null;
			if(tv != null)
				tv.setVisibility(View.VISIBLE);			
		}
	}		

	public void populate(boolean restore)
	{
		Bundle args = getArguments();
		if(args != null)
		{			
			mProfile = args.getParcelableArrayList(getString(R.string.ID_KEY_PROFILE));
		}

		LinearLayout ll = (LinearLayout)  getActivity().findViewById(R.id.llProfile); 

		if (ll != null)
		{
			// Clearing first lets populate run more than once without duplicating rows.
			ll.removeAllViews();

			Button btnSignOut = (Button)  getActivity().findViewById(R.id.btnSignOut);
			if( btnSignOut != null)
			{
				// The sign-out button carries its item as a tag like the rows, so the shared
				// onClick reports SignOut.
				btnSignOut.setTag(ProfileItem.SignOut);
				btnSignOut.setOnClickListener(this);
			}

			TypedValue themedBackground = new TypedValue();
			TypedValue themedBackgroundNoSelection = new TypedValue();
			// A failed lookup is only logged, and the rows still use whatever the TypedValue
			// holds.
			if(!ll.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolour, themedBackground, true))
			{
				Log.d(LOG_TAG, "Cant't get background for activity theme");
			}
			if(!ll.getContext().getTheme().resolveAttribute(R.attr.listviewBackgroundTwocolourNoSelection, themedBackgroundNoSelection, true))
			{
				Log.d(LOG_TAG, "Cant't get background for activity theme");
			}
			TypedValue background;

			ProfileItem[] all = ProfileItem.values();
			boolean showFhoto = false;
			for (int i = 0; i < mProfile.size(); i++) 
			{
				background = themedBackground;
				// The key is used directly as an index into values(), so it must be a valid
				// ProfileItem ordinal.
				final ProfileItem item = all[mProfile.get(i).getKey()];
				// Only the Eula row gets the selectable layout; every other row uses the
				// non-selectable one.
				int nResId = R.layout.orv_user_profile_item_nonselectable;
				if (item == ProfileItem.Eula)
					nResId = R.layout.orv_user_profile_item;
				View itemView = getActivity().getLayoutInflater().inflate( nResId, ll, false);
				if(itemView != null)
				{
					itemView.setTag(item);	

					TextView textItemLabel = (TextView) itemView.findViewById(R.id.txtLabel);
					View vArrow = itemView.findViewById(R.id.iconField);
					LinearLayout.LayoutParams llp = null;

					if( textItemLabel != null)
					{
						textItemLabel.setText(mProfile.get(i).getLabel());
						textItemLabel.setEnabled(mProfile.get(i).isEnabled());
						llp = (LinearLayout.LayoutParams) textItemLabel.getLayoutParams();
					}

					TextView textItemValue = (TextView) itemView.findViewById(R.id.txtValue);
					String sValue = mProfile.get(i).getValue();
					// Any non-null password is replaced by the mask string, so the real value
					// never reaches the view.
					if(item == ProfileItem.Password && sValue != null)
						sValue = getActivity().getString(R.string.ID_PROFILE_PASSWORD_MASK);

					if(textItemValue != null && sValue != null)
					{
						// A Year value of exactly "9999" is shown as empty text; any other year
						// string is shown and follows the entry's enabled flag.
						if(item != ProfileItem.Year || !sValue.equals(Integer.toString(9999)))
						{
							textItemValue.setText(sValue);								
							textItemValue.setEnabled(mProfile.get(i).isEnabled());
						}
						else
						{
							textItemValue.setText("");
						}
					}

					// Brand rows get the no-selection background and a value aligned to the right
					// edge.
					if( item == ProfileItem.Brand)
					{
						background = themedBackgroundNoSelection;

						if( textItemValue != null && sValue != null)
						{
							RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							pl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

							textItemValue.setLayoutParams(pl);
						}
					}

					// Software version and date rows are laid out like Brand, and their label is
					// also indented by the panel padding.
					if(item == ProfileItem.SofrwareVersion || item == ProfileItem.SoftwareDate)
					{
						background = themedBackgroundNoSelection;

						if( textItemValue != null && sValue != null)
						{
							RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							pl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

							textItemValue.setLayoutParams(pl);
						}

						if( llp != null)
							llp.leftMargin = (int) getActivity().getResources().getDimension(R.dimen.generic_panel_padding);
					}

					if( item == ProfileItem.Eula)
					{
						if( vArrow != null)
							vArrow.setVisibility(View.VISIBLE);
					}

					if( item == ProfileItem.Version)
					{
						background = themedBackgroundNoSelection;
					}

					// The photo goes into the separate image view, which is made clickable with
					// the Photo tag; if that view is missing, the entry falls through and is added
					// as a normal row.
					if(item == ProfileItem.Photo)
					{
						showFhoto = true;
						ImageView v = (ImageView)  getActivity().findViewById(R.id.ivProfile);
						TextView tv = (TextView) getActivity().findViewById(R.id.tvEditProfile);

						if(v != null)
						{
							if(tv != null)
								tv.setEnabled(mProfile.get(i).isEnabled());
							// A kept bitmap replaces the default image only on a restoring
							// populate, and the edit label is hidden while it shows.
							if(mImageBp != null && restore)
							{
								v.setImageBitmap(mImageBp);	
								if(tv != null)
									tv.setVisibility(View.GONE);
							}	
							v.setEnabled(mProfile.get(i).isEnabled());
							v.setTag(item);
							v.setOnClickListener(this);
							// the photo is shown in its own view, not as a list row
							continue;
						}
					}

					// Dirt miles fill the separate miles label and value views and are never added
					// as a list row.
					if(item == ProfileItem.DirtMiles)
					{
						TextView tv = (TextView) getActivity().findViewById(R.id.txtMiles);
						if(tv != null)
						{
							tv.setVisibility(View.VISIBLE);
							tv.setText(mProfile.get(i).getValue());
						}
						tv = (TextView) getActivity().findViewById(R.id.txtMilesLabel);
						if(tv != null)	
						{
							tv.setVisibility(View.VISIBLE);
							tv.setText(mProfile.get(i).getLabel());	
						}
					}
					else
					{
						// The background level alternates by list index, and that index counts
						// skipped items too: if i=3 is the photo, the rows at i=2 and i=4 both get
						// level 0.
						int level = i % 2;

						itemView.setBackgroundResource(background.resourceId);
						itemView.getBackground().setLevel(level);
						itemView.setOnClickListener(this);
						itemView.setEnabled(mProfile.get(i).isEnabled());

						ll.addView(itemView); 
					}
				}
			}
			// The photo area is hidden when no Photo entry exists.
			if(!showFhoto)
			{
				View rlView = getActivity().findViewById(R.id.rlProfile);
				if(rlView != null)
					rlView.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * One profile row: an item key, a label, a value and an enabled flag, made Parcelable so whole
	 * lists can travel in a Bundle.
	 */
	static public class ProfileItemData implements Parcelable
	{
		int mKey = -1;
		private String mLabel = null;	
		private String mValue = null;	
		private boolean mEnable = true;

		ProfileItemData(int key,String cap,String val,boolean enable)
		{
			mKey = key;
			mLabel = cap;
			mValue = val;
			mEnable = enable;
		}

		/**
		 * Fields are read in the order writeToParcel writes them: int key, label, value, then the
		 * enabled flag as one byte.
		 */
		private ProfileItemData(Parcel in)
		{

			mKey = in.readInt();
			mLabel = in.readString();			
			mValue = in.readString();
			mEnable = (in.readByte() != 0);
		}

		public String getLabel()
		{
			return mLabel;
		}

		public String getValue()
		{
			return mValue;
		}

		public int getKey()
		{
			return mKey;
		}

		public void setValue(String value)
		{
			mValue = value;
		}

		public boolean isEnabled()
		{
			return mEnable;
		}

		public void setEnabled(boolean enable)
		{
			mEnable = enable;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeInt(mKey);
			dest.writeString(mLabel);		
			dest.writeString(mValue);	
			// The boolean is stored as a byte, 1 for true and 0 for false, and the reader treats
			// any non-zero byte as true.
			dest.writeByte((byte) (mEnable ? 1 : 0));
		}

		public static final Parcelable.Creator<ProfileItemData> CREATOR = new Parcelable.Creator<ProfileItemData>() {
			public ProfileItemData createFromParcel(Parcel in) {
				return new ProfileItemData(in);
			}

			public ProfileItemData[] newArray(int size) {
				return new ProfileItemData[size];
			}
		};
	}

	/**
	 * Keys in ProfileItemData are ordinals of this enum, so reordering or inserting constants
	 * changes which item a stored key means.
	 */
	public static enum ProfileItem
	{
		UserName,
		Email,
		Password,
		RealName,
		City,
		State,
		Photo,
		SignOut,
		NickName,
		Year,
		Make,
		Model,
		DirtMiles,
		Version,
		SofrwareVersion,
		SoftwareDate,
		Eula,
		Brand,
		Undefined;

		/**
		 * Scans for the constant whose ordinal equals i and falls back to Undefined, so -1 or 19
		 * and above return Undefined instead of throwing.
		 */
		public static ProfileItem getProfileItemByIndex(int i)
		{
			ProfileItem prf_item = Undefined;
			ProfileItem[] all = ProfileItem.values();
			for(ProfileItem item : all)
			{
				if(item.ordinal() == i)
				{
					prf_item = item;
					break;
				}  
			}      
			return prf_item;
		}
	};


	/**
	 * The hosting activity must implement ProfileFragmentListener; otherwise attaching fails with
	 * a ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (ProfileFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProfileFragmentListener");
		}            
	}        

	/**
	 * Each view given this listener is tagged with a ProfileItem in populate, so the tag is cast
	 * back and passed on; taps before attach are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (mListener != null) 
		{ 
			ProfileItem item = (ProfileItem) v.getTag();
			mListener.onProfileItemSelected(item);
		}
	}

	public static enum ProfileMode 
	{
		Undefined,
		Read,
		UpdateUP,
		UpdateVP,
		AddVP,
		RetriveBitmap,
		Register,
		SignOut,
		SignOutSave,
		ChangePassword,
		Autorization,
		DeleteAccount,
		CreateAccount,
		FogotPassword,
		ResetMiles,
		Networks,
		NetworkConnection,
		CheckingNetworkConnectionForPreview,
		CheckingNetworkConnectionForGallery,
		ResetAllData,
		MapUpdate;
	}; 	

	public interface ProfileFragmentListener {
		public void onProfileItemSelected(ProfileItem item);
	}	 

	/**
	 * A bitmap currently shown in the image view takes precedence over the kept one; the saved
	 * value may be null, which onCreateView skips on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ImageView v = (ImageView)  getActivity().findViewById(R.id.ivProfile);
		if(v != null && v.getDrawable() instanceof BitmapDrawable)
		{
			mImageBp = ((BitmapDrawable)(v.getDrawable())).getBitmap();		                
		}
		outState.putParcelable(getString(R.string.ID_KEY_TAG_IMAGE), mImageBp);
	}		
}
