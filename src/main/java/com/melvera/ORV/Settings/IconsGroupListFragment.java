/*
 * Builds a grid of achievement badges. ResourseConverter turns an achievement into a drawable
 * resource name based on its type and looks that name up at runtime. onCreateView fills mItems
 * before attaching BadgeAdapter, and the adapter draws straight from that list. AchivementItemData
 * writes and reads its two fields in the same order, so it survives a parcel round trip.
 */
package com.melvera.ORV.Settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Synchronization.SyncServiceHelper;
import com.melvera.ORV.UserProfile.ORVLiveDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the user's achievements as a grid of badges. The badges are those the settings activity
 * keeps (mBadges); when it holds none they are read from the live DB and kept there.
 */
public class IconsGroupListFragment extends Fragment {

	/**
	 * One badge: its drawable and the text that belongs to it ("" when the drawable says it all).
	 */
	public static class AchivementItemData implements Parcelable {
		/**
		 * Resolved by getIdentifier; ResourseConverter never builds an item with 0.
		 */
		private final int mResourceId;
		private final String mText;

		public AchivementItemData(int resourceId, String text) {
			mResourceId = resourceId;
			// Null is stored as "", which keeps the text non-null even after a parcel round trip
			// of null.
			mText = text == null ? "" : text;
		}

		public int getResourceId() {
			return mResourceId;
		}

		public String getText() {
			return mText;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The order must match createFromParcel: the int first, then the string.
			out.writeInt(mResourceId);
			out.writeString(mText);
		}

		public static final Parcelable.Creator<AchivementItemData> CREATOR = new Parcelable.Creator<AchivementItemData>() {
			public AchivementItemData createFromParcel(Parcel in) {
				return new AchivementItemData(in.readInt(), in.readString());
			}

			public AchivementItemData[] newArray(int size) {
				return new AchivementItemData[size];
			}
		};
	}

	/**
	 * Finds the badge drawable of an achievement by name, e.g. dirt miles 100 gives
	 * _achievements_i_dirtmiles_100 and the US state "CO" gives _achievements_us_state_co.
	 */
	public static class ResourseConverter {
		private static final String PREFIX = "_achievements_";

		/**
		 * @return null when the achievement has no badge
		 */
		public static AchivementItemData getItem(ORVLiveDBManager.Achivement achivement, Context context) {
			String name = null;
			String text = "";
			// Computed once and used only by the STATES and STATE_NUMBER cases.
			final boolean canada = isCanada(achivement.getCountry());
			// A type without a case leaves name null, so getItem returns null.
			switch (achivement.getType()) {
				case MILES:
					name = "i_dirtmiles_" + achivement.getLenght();
					break;
				case STATES:
					// For example, "British Columbia" with country "CA" gives
					// i_canadian_provinces_british_columbia.
					name = (canada ? "i_canadian_provinces_" : "us_state_") + lower(achivement.getState());
					break;
				case STATE_NUMBER:
					// For example, 5 gives i_states_5 in the US and i_provinces_5 in Canada.
					name = (canada ? "i_provinces_" : "i_states_") + achivement.getNumber();
					// Canada's three territories have a badge of their own.
					if (canada && getId("i_territories_" + achivement.getNumber(), context) != 0)
						name = "i_territories_" + achivement.getNumber();
					break;
				case PARKS:
					// For example, a park type of "National Park" gives i_badges_national_park.
					name = "i_badges_" + lower(achivement.getParkType());
					// One badge serves every park of a kind, so the park's name goes with it.
					text = achivement.getName();
					break;
				case TRAILS:
					name = "i_trails_" + achivement.getNumber();
					break;
				case PIONEER:
					name = "i_pioneer";
					break;
			}
			// getIdentifier returns 0 for a missing drawable, so an unknown name also yields null.
			final int id = name == null ? 0 : getId(name, context);
			return id == 0 ? null : new AchivementItemData(id, text);
		}

		private static boolean isCanada(String country) {
			// Matching ignores case, so "ca" and "canada" both count; a null country is not
			// Canada.
			return country != null && (country.equalsIgnoreCase("CA") || country.equalsIgnoreCase("CAN")
					|| country.equalsIgnoreCase("Canada"));
		}

		private static String lower(String value) {
			// Locale.US keeps lower-casing independent of the device language; null becomes "" and
			// leaves only the prefix in the name.
			return value == null ? "" : value.trim().toLowerCase(Locale.US).replace(' ', '_');
		}

		private static int getId(String name, Context context) {
			// Looks the name up among this app's drawables, with the prefix added; returns 0 when
			// no such drawable exists.
			return context.getResources().getIdentifier(PREFIX + name, "drawable", context.getPackageName());
		}
	}

	/**
	 * Rebuilt on each onCreateView; the adapter reads it directly, so it must be filled before
	 * setAdapter.
	 */
	private final List<AchivementItemData> mItems = new ArrayList<AchivementItemData>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_icons_group_list, container, false);
		GridView grid = (GridView) v.findViewById(R.id.icons_group_grid);
		loadBadges();
		grid.setAdapter(new BadgeAdapter(inflater));
		return v;
	}

	private void loadBadges() {
		// Cleared first, so a recreated view does not show duplicate badges.
		mItems.clear();
		Activity activity = getActivity();
		ArrayList<AchivementItemData> kept = null;
		// Only this activity keeps badges; under any other host kept stays null and the DB is read
		// every time.
		if (activity instanceof ORVTextItemsGroupListActivity)
			kept = ((ORVTextItemsGroupListActivity) activity).mBadges;
		// An empty kept list counts as nothing kept, so the DB is read again.
		if (kept != null && !kept.isEmpty()) {
			mItems.addAll(kept);
			return;
		}
		// Runs synchronously on the calling thread, because its result is used right away.
		ArrayList<AchivementItemData> loaded = SyncServiceHelper.convertAchivements(
				new ORVLiveDBManager().getAchivements(), activity);
		if (loaded != null) {
			mItems.addAll(loaded);
			// Fills the activity's list, so the next view creation skips the DB read.
			if (kept != null)
				kept.addAll(loaded);
		}
	}

	private class BadgeAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		BadgeAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is offered; recycled views are rebound below.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.view_achivement_icon, parent, false);
			AchivementItemData item = mItems.get(position);
			((ImageView) convertView.findViewById(R.id.icon_layout_achivement_icon)).setImageResource(item.getResourceId());
			((TextView) convertView.findViewById(R.id.icon_layout_achivement_text)).setText(item.getText());
			return convertView;
		}
	}
}
