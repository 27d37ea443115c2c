package com.melvera.ORV.Trip;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Widget.ControlBar;

import java.util.HashMap;
import java.util.Map;

/**
 * A menu with a dimmed background. The menu consists of a vertical list of
 * labeled sections and arbitrary buttons.
 * <p/>
 * To add a labeled button, use {@link #addItem(int, String, View.OnClickListener)}. To
 * add buttons with custom layouts, connect to the view using {@link #getControlBar()}
 * and manually manipulate the control bar using standard views.
 * <p/>
 * The menu makes the {@link #getString(int)} method available to clients. This
 * can be used for easy access to activity resources.
 * <p/>
 * The menu is shown as a fragment, using standard fragment transactions. You
 * should add the new fragment to the fragment stack in a place inside your
 * activity where it's contents will be dimmed and covered by the menu.
 */

public class ActionMenuFragment extends Fragment
{
	public interface ActionMenuListener
	{
		/**
		 * Called when the menu is about to be shown. You can use this callback
		 * to add items to the action menu using
		 * {@link ActionMenuFragment#addItem(String, View.OnClickListener)}
		 * 
		 * @param menu
		 *            The action menu about to be shown.
		 */
		public void onCreateActionMenu(ActionMenuFragment menu);

		/**
		 * Called when the menu is about to be shown
		 * 
		 * @param menu
		 *            The action menu about to be shown.
		 */
		public void onShowActionMenu(ActionMenuFragment menu);

		/**
		 * Called when the menu is about to become hidden
		 * 
		 * @param menu
		 *            The action menu about to be hidden.
		 */
		public void onHideActionMenu(ActionMenuFragment menu);
	}

	private View mViewActionMenu;
	private ActionMenuAdapter mAdapter;
	/**
	 * When set, it receives an empty message 0 on every dismiss.
	 */
	private Handler mHandler = null;
	private static final String LOG_TAG = "ActionMenuFragment";

	/**
	 * Argument key. The landscape layout is used only when this flag is true and the device is
	 * currently in landscape.
	 */
	private static final String USE_LANDSCAPE_LAYOUT = "landscape";

	/**
	 * This is a list item for the action menu. Standard list items (icon+text
	 * pair) use types with a valid icon resource on construction.
	 */
	private static class ActionMenuItem
	{
		private final int mIcon;
		public String mText;
		private final OnClickListener mListener;
		private boolean mIsEnabled;
		/**
		 * mLayoutID is the root view id of the item layout. getView compares it to decide whether
		 * a recycled row can be reused.
		 */
		private final int mLayout, mLayoutID;
		private final HashMap<Integer, OnClickListener> mListMap;
		private boolean mIsRecording;
		private boolean mIsSaveEnabled;
		private String mAudioDurationTime;

		/**
		 * Plain icon/text row whose click goes to mListener. mAudioDurationTime stays null, so no
		 * duration is ever shown for it.
		 */
		public ActionMenuItem(int iconResource, String text, OnClickListener listener)
		{
			mIcon = iconResource;
			mText = text;
			mListener = listener;
			mIsEnabled = true;
			mLayout = R.layout.view_menulist_item;
			mLayoutID = R.id.menu_item_base;
			mListMap = null;
			mIsRecording = false;
		}

		/**
		 * Layout-based audio row with no row listener. Clicks reach the listMap listeners, which
		 * are keyed by child view id.
		 */
		public ActionMenuItem(String text, int layout, HashMap<Integer, OnClickListener> listMap, boolean isRecording,
				String audioDuaration)
		{
			mIcon = 0;
			mText = text;
			mListener = null;
			mLayout = layout;
			mListMap = listMap;
			mLayoutID = R.id.menu_item_audio;
			mIsEnabled = true;
			mIsRecording = isRecording;
			mIsSaveEnabled = true;
			mAudioDurationTime = audioDuaration;
		}
	}

	private static class ActionMenuAdapter extends ArrayAdapter<ActionMenuItem>
	{
		public ActionMenuAdapter(Context context)
		{
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ActionMenuItem item = getItem(position);
			View view = convertView;
			// Reinflate when the recycled row is the other kind, because the two layouts have
			// different children.
			if (view == null || view.getId() != item.mLayoutID)
			{
				LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(item.mLayout, parent, false);
			}
			TextView textViewEx = (TextView) view.findViewById(R.id.audio_duration_text);
			TextView textView = (TextView) view.findViewById(R.id.text);
			// An icon of 0 means no icon. The icon view is then not updated and keeps whatever the
			// inflated or recycled view holds.
			if (item.mIcon > 0)
			{
				ImageView imageView = (ImageView) view.findViewById(R.id.icon);
				imageView.setImageResource(item.mIcon);
			}
			if (item.mAudioDurationTime != null && item.mIsSaveEnabled)
			{
				// If the layout has no separate duration view, the duration is appended to the
				// text.
				if (textViewEx == null)
				{
					textView.setText(item.mText + item.mAudioDurationTime);
				} else
				{
					textView.setText(item.mText);
					textViewEx.setText(item.mAudioDurationTime);
				}
			} else
			{
				textView.setText(item.mText);
			}
			if (item.mListMap != null)
			{
				// Every listMap key must be a view id in the item layout. A disabled item gets
				// null listeners, so its child views stop reacting.
				for (Map.Entry<Integer, OnClickListener> entry : item.mListMap.entrySet())
					view.findViewById(entry.getKey().intValue()).setOnClickListener(item.mIsEnabled ? entry.getValue() : null);
				// Audio layouts must also contain save_text_item and audio_button_item_image.
				view.findViewById(R.id.save_text_item).setEnabled(item.mIsSaveEnabled);
				ImageView imageView = (ImageView) view.findViewById(R.id.audio_button_item_image);
				imageView.setEnabled(item.mIsEnabled);
				// Drawable level 1 while recording and 0 otherwise. The level is left unchanged
				// while the item is disabled.
				if (item.mIsEnabled)
					imageView.getDrawable().setLevel(item.mIsRecording ? 1 : 0);
			}
			textView.setEnabled(item.mIsEnabled);
			return view;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Disabled rows are not clickable in the list.
			ActionMenuItem item = getItem(position);
			return item.mIsEnabled;
		}

		@Override
		public int getItemViewType(int position)
		{
			ActionMenuItem item = getItem(position);
			// Audio rows are type 1 and standard rows type 0.
			return item.mLayoutID == R.id.menu_item_audio ? 1 : 0;
		}
	}

	/**
	 * Defaults. setLayoutId only takes effect if it is called before onCreateView.
	 */
	private int m_layout_id = R.layout.view_action_menu;
	private int m_layout_land_id = R.layout.view_action_menu_land;

	/**
	 * Reset the layout for the action menu to be fragment.
	 * 
	 * @param nLayoutID
	 *            portrait layout id
	 * @param nLayoutLandID
	 *            landscape layout id
	 */
	public void setLayoutId(int nLayoutID, int nLayoutLandID)
	{
		m_layout_id = nLayoutID;
		m_layout_land_id = nLayoutLandID;
	}

	/**
	 * Called when the fragment view is first created, to load menu contents and
	 * prepare it for display.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments must be present; show and showWithBackStack always set them.
		if (getArguments().getBoolean(USE_LANDSCAPE_LAYOUT) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mViewActionMenu = inflater.inflate(m_layout_land_id, container, false);
		else
			mViewActionMenu = inflater.inflate(m_layout_id, container, false);
		// Taps on the root that no child consumes, such as the dimmed area, dismiss the menu.
		mViewActionMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		ListView listView = (ListView) mViewActionMenu.findViewById(R.id.menuList);
		mAdapter = new ActionMenuAdapter(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Only standard rows carry a row listener; audio rows handle their clicks through
				// their child views.
				OnClickListener listener = mAdapter.getItem(position).mListener;
				if (listener != null)
					listener.onClick(view);
			}
		});
		return mViewActionMenu;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// client callback for creating menu items
		if (getActivity() instanceof ActionMenuListener)
			((ActionMenuListener) getActivity()).onCreateActionMenu(this);
	}

	/** Returns the control bar for adding custom action buttons, etc. */
	public ControlBar getControlBar()
	{
		// Valid only after onCreateView has run.
		return (ControlBar) mViewActionMenu.findViewById(R.id.menuBar);
	}

	/**
	 * Add a menu item without an icon, using a string resource as its text.
	 * 
	 * @param name
	 *            The string resource of the item text.
	 * @param listener
	 *            The click listener for this item.
	 */
	public void addItem(int name, View.OnClickListener listener)
	{
		addItem(0, name, listener);
	}

	/**
	 * Add a layout based item to the menu without an icon resource with button
	 * map.
	 * 
	 * @param description
	 *            The description of the item.
	 * @param layout
	 *            the layout of item.
	 * @param listMap
	 *            button map of this item.
	 */
	public void addItem(String description, int layout, HashMap<Integer, OnClickListener> listMap, boolean isRecording,
			String audioDuaration)
	{
		// The adapter exists only after onCreateView, so items can be added from
		// onCreateActionMenu onward, not before.
		mAdapter.add(new ActionMenuItem(description, layout, listMap, isRecording, audioDuaration));
	}

	/**
	 * Add a menu item without an icon to the action menu
	 * 
	 * @param text
	 *            the text to display
	 * @param listener
	 *            the listener to invoke when the corresponding button is tapped
	 */
	public void addItem(String text, View.OnClickListener listener)
	{
		addItem(0, text, listener);
	}

	/**
	 * Adds a menu item to the action menu with a text string
	 * 
	 * @param iconResource
	 *            the id of the drawable resource to use as the icon on the left
	 * @param text
	 *            the text to display alongside the icon
	 * @param listener
	 *            the listener to invoke when the corresponding button is tapped
	 */
	public void addItem(int iconResource, int text, View.OnClickListener listener)
	{
		// getString requires the fragment to be attached.
		addItem(iconResource, getString(text), listener);
	}

	/**
	 * Adds a menu item to the action menu with a text string
	 * 
	 * @param iconResource
	 *            the id of the drawable resource to use as the icon on the left
	 * @param text
	 *            the text to display alongside the icon
	 * @param listener
	 *            the listener to invoke when the corresponding button is tapped
	 */
	public void addItem(int iconResource, String text, View.OnClickListener listener)
	{
		mAdapter.add(new ActionMenuItem(iconResource, text, listener));
	}

	/**
	 * Update menu item text
	 * 
	 * @param position
	 *            the index of the menu item in the listview
	 * @param text
	 *            the text to display
	 */
	public void updateItem(int position, String text)
	{
		ActionMenuItem item = mAdapter.getItem(position);
		// The new text appears only after notifyDataSetChanged.
		item.mText = text;
	}

	/**
	 * Notify the adapter about the changes of data
	 */
	public void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Utility method to display the menu. This will instantiate an action menu
	 * and add it in a fragment transaction.
	 * 
	 * @param fragMan
	 *            the fragment manager used to prepare the transaction
	 * @param containerId
	 *            the id of the container to add the menu to
	 * @param tag
	 *            the tag of the menu fragment
	 * @param isLandscape
	 *            whether to use the landscape layout in landscape orientation
	 */
	public static void show(FragmentManager fragMan, int containerId, String tag, boolean isLandscape)
	{
		ActionMenuFragment menu = new ActionMenuFragment();
		Bundle args = new Bundle();
		args.putBoolean(USE_LANDSCAPE_LAYOUT, isLandscape);
		menu.setArguments(args);

		FragmentTransaction trans = fragMan.beginTransaction();
		trans.add(containerId, menu, tag);
		trans.commit();
	}

	public static void showWithBackStack(FragmentManager fragMan, int containerId, String tag, boolean isLandscape, int nLayoutID, int nLayoutLandID)
	{
		// Any failure is logged and swallowed, and the menu is simply not shown.
		try
		{
			// Removes a menu already shown under the same tag, so only one is present. The removal
			// is committed as its own transaction before the add.
			findAndRemoveFragment(fragMan, tag);
			ActionMenuFragment menu = new ActionMenuFragment();
			menu.setLayoutId(nLayoutID, nLayoutLandID);
			Bundle args = new Bundle();
			args.putBoolean(USE_LANDSCAPE_LAYOUT, isLandscape);
			menu.setArguments(args);

			FragmentTransaction trans = fragMan.beginTransaction();
			// A back press pops this transaction and removes the menu.
			trans.addToBackStack(null);
			trans.add(containerId, menu, tag).commit();
		} catch (NullPointerException ex)
		{
			Log.e(LOG_TAG, " " + ex.getMessage());
		} catch (Exception e)
		{
			Log.e(LOG_TAG, " " + e.getMessage());
		}

	}

	private static boolean findAndRemoveFragment(FragmentManager fragMan, String tag)
	{
		if (fragMan != null && tag != null)
		{
			// A fragment under this tag that is not an ActionMenuFragment throws
			// ClassCastException here.
			ActionMenuFragment frag = (ActionMenuFragment) fragMan.findFragmentByTag(tag);
			if (frag != null)
			{
				fragMan.beginTransaction().remove(frag).commit();
				return true;
			}
		}
		return false;
	}

	public void addCloseAction(Handler handler)
	{
		mHandler = handler;
	}

	/** Dismiss the menu now. */
	public void dismiss()
	{
		// The handler is notified first, then the listener, and only then is the fragment removed.
		if (mHandler != null)
			mHandler.sendEmptyMessage(0);

		// client callback for canceling
		if (getActivity() instanceof ActionMenuListener)
			((ActionMenuListener) getActivity()).onHideActionMenu(this);

		// Requires the fragment to still be attached, since getActivity is used.
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * Enable or disable item in listview with index
	 * 
	 * @param position
	 *            the index of item in the listview
	 * @param isEnabled
	 *            true or false
	 */
	public void setItemEnabled(int position, boolean isEnabled, boolean invalidate, boolean isSaveItem)
	{
		ActionMenuItem item = mAdapter.getItem(position);
		// The save flag affects only the save view. Disabling the item also disables save, but
		// re-enabling the item does not re-enable save.
		if (isSaveItem)
			item.mIsSaveEnabled = isEnabled;
		else
		{
			item.mIsEnabled = isEnabled;
			if (!isEnabled)
				item.mIsSaveEnabled = isEnabled;
		}
		if (invalidate)
			notifyDataSetChanged();
	}

	public void updateAudioItem(int position, String description, String audioDuration, boolean isRecording, boolean invalidate)
	{
		ActionMenuItem item = mAdapter.getItem(position);
		if (item != null)
		{
			item.mText = description;
			item.mIsRecording = isRecording;
			item.mAudioDurationTime = audioDuration;
			if (invalidate)
				notifyDataSetChanged();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// client callback for showing
		if (getActivity() instanceof ActionMenuListener)
			((ActionMenuListener) getActivity()).onShowActionMenu(this);
	}

	/**
	 * onHideActionMenu also fires here, so a menu closed through dismiss() reports hiding twice.
	 */
	@Override
	public void onDetach()
	{
		// client callback for hiding
		if (getActivity() instanceof ActionMenuListener)
			((ActionMenuListener) getActivity()).onHideActionMenu(this);
		super.onDetach();
	}

}
