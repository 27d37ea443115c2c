/*
 * Drives a guidance-bar widget that shows one live reading and, when tapped, drops down a list of
 * the other readings to choose from. The constructor finds the views and restores the last chosen
 * reading from the default shared preferences, clamping it to the set offered on this device. Two
 * self-reposting runnables refresh the single reading every 2 s and the open list every 4 s.
 * pause() cancels both and releases the guidance snapshot; resume() restarts whichever of them
 * matches what is visible. getData turns each reading type into text, using the engine's location
 * provider and active guidance manager.
 */
package com.melvera.ORV.Trip;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.ORV.R;
import com.melvera.ORV.Util.OdUtils;
import com.melvera.ORV.Util.UIUtils;
import com.melvera.ORV.Widget.LinearListLayout;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.HeadingFormat;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

public class ORVTrackMeGuidanceDropDownController
{
	/**
	 * Stores the ordinal of the chosen DataType, so reordering the enum constants changes which
	 * reading a saved value restores.
	 */
	private static final String SHARED_PREF_KEY_INFO_TYPE = "ORVTrackMeGuidanceDropDownController.SHARED_PREF_KEY_INFO_TYPE";

	/**
	 * Delays in milliseconds passed to postDelayed by the two refresh runnables.
	 */
	private static final int CURRENT_INFO_UPDATE_INTERVAL = 2000;
	private static final int LIST_INFO_UPDATE_INTERVAL = 4000;

	private final View mInfoDropdownRoot;
	private final LinearListLayout mListView;
	private final TextView mCurrentInfo;

	private final LocationProvider mLocationProvider;
	private final ActiveGuidanceManager mActiveGuidanceManager;

	private Animation mAddRightAnimation;

	/**
	 * Readings offered on this device, rebuilt by createDataList and null until the constructor
	 * calls it; EnumSet iterates in declaration order, so the dropdown lists readings in enum
	 * order.
	 */
	private EnumSet<DataType> mDataList = null;

	/**
	 * Readings removed from mDataList; exclude() replaces the whole list instead of adding to it.
	 */
	private List<DataType> mExcludeDataList = new ArrayList<DataType>();

	/**
	 * Each constant carries the drawable shown as the left compound icon beside its value.
	 */
	public enum DataType
	{
		ETA(R.drawable.i_estimated_arrival),
		TRAVEL_TIME(R.drawable.i_nav_distance),
		SPEED(R.drawable.i_nav_speed),
		ELEVATION(R.drawable.i_nav_altitude),
		HEADING(R.drawable.i_nav_direction),
		GRADE(R.drawable.i_estimated_arrival); // TODO: Add icon for % grade

		private final int iconResId;

		DataType(final int iconResId)
		{
			this.iconResId = iconResId;
		}

		/**
		 * For example, fromInt(7, SPEED) gets null because there are only six constants, so SPEED
		 * is returned; fromInt(2, ETA) returns SPEED.
		 */
		public static DataType fromInt(final int n, final DataType defaultValue)
		{
			final DataType val = fromInt(n);
			return val != null ? val : defaultValue;
		}

		public static DataType fromInt(final int n)
		{
			final DataType[] vals = DataType.values();
			return n >= 0 && n < vals.length ? vals[n] : null;
		}
	}

	private DataType mCurrentInfoType = DataType.SPEED;

	/**
	 * Rows are TextViews whose text is recomputed through getData on every bind, so
	 * notifyDataSetChanged alone refreshes the shown values.
	 */
	private class InfoAdapter extends BaseAdapter
	{
		private final List<DataType> mList;
		private final LayoutInflater mInflater;

		public InfoAdapter(final List<DataType> list, final LayoutInflater inflater)
		{
			super();
			this.mList = list;
			this.mInflater = inflater;
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public DataType getItem(final int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent)
		{
			if (view == null)
			{
				view = mInflater.inflate(R.layout.guidancebar_info_list_item, parent, false);
			}

			final TextView info = (TextView) view;
			final DataType type = mList.get(position);
			info.setCompoundDrawablesWithIntrinsicBounds(type.iconResId, 0, 0, 0);
			info.setText(getData(type));

			return view;
		}
	}

	private InfoAdapter mAdapter = null;

	/**
	 * Set by pause and cleared by resume; openList and selectInfo check it so they start no
	 * refresh chain while paused.
	 */
	private boolean isPaused = false;

	/**
	 * Created lazily by updateGuidanceInfo, then released and nulled by pause.
	 */
	ActiveGuidanceManager.GuidanceInfo mGuidanceInfo = null;
	/**
	 * Receives the seconds to the end of the route in getTravelTime.
	 */
	private final MutableLong mSeconds = new MutableLong();

	private Calendar mCalendar = null;

	/**
	 * Tapping the single reading toggles the dropdown.
	 */
	private final View.OnClickListener mSingleInfoOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (isListOpened())
			{
				closeList();
			}
			else
			{
				openList();
			}
		}
	};

	private final AdapterView.OnItemClickListener mOnInfoItemSelected = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			selectInfo((DataType) mListView.getItemAtPosition(position));
		}
	};

	/**
	 * Each run posts itself again, so callers remove pending callbacks before calling run()
	 * directly; otherwise two refresh chains would run at once.
	 */
	private final Runnable mSingleInfoUpdateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mCurrentInfo.setText(getData(mCurrentInfoType));

			mCurrentInfo.postDelayed(this, CURRENT_INFO_UPDATE_INTERVAL);
		}
	};

	/**
	 * Stops reposting once closeList has nulled mAdapter.
	 */
	private final Runnable mListInfoUpdateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();

				mInfoDropdownRoot.postDelayed(this, LIST_INFO_UPDATE_INTERVAL);
			}
		}
	};

	/**
	 * Wires listeners, looks up the engine services and restores the saved reading; assumes the
	 * engine manager already has an engine.
	 */
	public ORVTrackMeGuidanceDropDownController(final View root)
	{
		mInfoDropdownRoot = root.findViewById(R.id.guidancebar_info_dropdown);
		mListView = (LinearListLayout) mInfoDropdownRoot.findViewById(android.R.id.list);
		mCurrentInfo = (TextView) mInfoDropdownRoot.findViewById(R.id.guidancebar_current_info);

		mListView.setOnItemClickListener(mOnInfoItemSelected);
		mCurrentInfo.setOnClickListener(mSingleInfoOnClickListener);

		mLocationProvider = EngineManager.getEngineManager().getEngine().getLocationProvider();
		mActiveGuidanceManager = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();

		// The root is disabled while the entry animation plays and re-enabled when it ends.
		mAddRightAnimation = AnimationUtils.loadAnimation(mInfoDropdownRoot.getContext(), R.anim.animation_guidancebar_add_right);
		mAddRightAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(final Animation animation)
			{
				mInfoDropdownRoot.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(final Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(final Animation animation)
			{
				mInfoDropdownRoot.setEnabled(true);
			}
		});

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mInfoDropdownRoot.getContext());

		// Must run before the contains check below, since mDataList starts null.
		createDataList();

		// With nothing saved the default 0 maps to ETA, which neither data set holds, so the check
		// below falls back to SPEED.
		mCurrentInfoType = DataType.fromInt(settings.getInt(SHARED_PREF_KEY_INFO_TYPE, 0), DataType.SPEED);

		if (!mDataList.contains(mCurrentInfoType))
		{
			mCurrentInfoType = DataType.SPEED;
		}

		updateInfoIcon();
	}

	/**
	 * PND devices get four readings and others three, before the excluded ones are removed; for
	 * example, a non-PND device with HEADING excluded keeps {SPEED, ELEVATION}.
	 */
	private void createDataList()
	{
		if (mInfoDropdownRoot != null && OdUtils.isPND(mInfoDropdownRoot.getContext()))
		{
			mDataList = EnumSet.of(DataType.SPEED, DataType.TRAVEL_TIME, DataType.ELEVATION, DataType.HEADING);
		}

		else
		{
			mDataList = EnumSet.of(DataType.SPEED, DataType.ELEVATION, DataType.HEADING);
		}

		mDataList.removeAll(mExcludeDataList);
	}

	/**
	 * Does nothing if already visible; otherwise it animates in, shows the widget and restarts the
	 * refreshes.
	 */
	public void show()
	{
		if (!isVisible())
		{
			mInfoDropdownRoot.startAnimation(mAddRightAnimation);
			mInfoDropdownRoot.setVisibility(View.VISIBLE);

			resume();
		}
	}

	public void showNoAnimation()
	{
		if (!isVisible())
		{
			mInfoDropdownRoot.setVisibility(View.VISIBLE);

			resume();
		}
	}

	public void hide()
	{
		if (isVisible())
		{
			mInfoDropdownRoot.setVisibility(View.INVISIBLE);

			pause();
		}
	}

	public boolean isVisible()
	{
		return mInfoDropdownRoot.getVisibility() == View.VISIBLE;
	}

	/**
	 * Cancels both refresh chains and drops the guidance snapshot; it is called by hide and around
	 * exclude's rebuild.
	 */
	public void pause()
	{
		isPaused = true;

		mCurrentInfo.removeCallbacks(mSingleInfoUpdateRunnable);
		mInfoDropdownRoot.removeCallbacks(mListInfoUpdateRunnable);

		if (mGuidanceInfo != null)
		{
			mGuidanceInfo.release();
			mGuidanceInfo = null;
		}
	}

	/**
	 * Removes any pending callback before each direct run so that only one chain of each kind
	 * exists.
	 */
	public void resume()
	{
		isPaused = false;

		if (isVisible())
		{
			mCurrentInfo.removeCallbacks(mSingleInfoUpdateRunnable);
			mSingleInfoUpdateRunnable.run();
		}

		if (isListOpened())
		{
			mInfoDropdownRoot.removeCallbacks(mListInfoUpdateRunnable);
			mListInfoUpdateRunnable.run();
		}
	}

	/**
	 * Does nothing only when called with a null array while no exclusions are set. It pauses
	 * during the rebuild and resumes afterwards only if it was not already paused.
	 */
	public void exclude(final DataType... data)
	{
		if (data != null || mExcludeDataList.size() != 0)
		{
			final boolean wasPaused = isPaused;
			pause();

			if (data == null)
			{
				mExcludeDataList = new ArrayList<DataType>();
			}

			else
			{
				mExcludeDataList = Arrays.asList(data);
			}

			createDataList();

			// Captured before selectInfo, which closes the list, so an open list is reopened
			// afterwards with an adapter built from the new set.
			final boolean reopenList = isListOpened();

			if (!mDataList.contains(mCurrentInfoType))
			{
				selectInfo(DataType.SPEED);
			}

			if (reopenList)
			{
				closeList();
				openList();
			}

			if (!wasPaused)
			{
				resume();
			}
		}
	}

	/**
	 * Builds a fresh adapter on each opening so it reflects the current set and leaves out the
	 * reading already shown.
	 */
	public void openList()
	{
		if (!isListOpened())
		{
			mAdapter = createAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setVisibility(View.VISIBLE);

			if (!isPaused)
			{
				mInfoDropdownRoot.removeCallbacks(mListInfoUpdateRunnable);
				mListInfoUpdateRunnable.run();
			}
		}
	}

	/**
	 * Nulling mAdapter also ends the list refresh chain at its next run.
	 */
	public void closeList()
	{
		if (isListOpened())
		{
			mInfoDropdownRoot.removeCallbacks(mListInfoUpdateRunnable);
			mListView.setVisibility(View.GONE);
			mListView.setAdapter(null);
			mAdapter = null;
		}
	}

	public boolean isListOpened()
	{
		return mListView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing for the type already shown. Otherwise it closes the list, updates the icon and
	 * refreshes immediately unless paused, then saves the ordinal with apply, which writes
	 * asynchronously.
	 */
	public void selectInfo(final DataType type)
	{
		if (mCurrentInfoType != type)
		{
			closeList();

			mCurrentInfoType = type;
			mCurrentInfo.setCompoundDrawablesWithIntrinsicBounds(mCurrentInfoType.iconResId, 0, 0, 0);

			if (!isPaused)
			{
				mCurrentInfo.removeCallbacks(mSingleInfoUpdateRunnable);
				mSingleInfoUpdateRunnable.run();
			}

			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mInfoDropdownRoot.getContext());
			final SharedPreferences.Editor editor = settings.edit();

			editor.putInt(SHARED_PREF_KEY_INFO_TYPE, mCurrentInfoType.ordinal());
			editor.apply();
		}
	}

	private void updateInfoIcon()
	{
		if (mCurrentInfoType != null)
		{
			mCurrentInfo.setCompoundDrawablesWithIntrinsicBounds(mCurrentInfoType.iconResId, 0, 0, 0);
		}
	}

	/**
	 * For example, on a non-PND device with SPEED shown, the list is [ELEVATION, HEADING].
	 */
	private InfoAdapter createAdapter()
	{
		final List<DataType> list = new ArrayList<DataType>(mDataList.size());

		for (final DataType type : mDataList)
		{
			if (type != mCurrentInfoType)
			{
				list.add(type);
			}
		}

		return new InfoAdapter(list, LayoutInflater.from(mListView.getContext()));
	}

	private String getData(final DataType type)
	{
		String str;

		switch (type)
		{
			case ETA:
				// ETA needs a Context from the root; without one, control falls through to the
				// travel-time text.
				if (mInfoDropdownRoot != null)
				{
					str = TimeFormat.stringForETAValue(mInfoDropdownRoot.getContext(), getTravelTime());
					break;
				}
				// Without a root view, fall through and show the travel time instead

			case TRAVEL_TIME:
				final String temp = OdUtils.secondsToText(getTravelTime(), true);
				// The suffix is " min" when the formatted text contains a colon and " sec"
				// otherwise.
				str = temp + (temp.contains(":") ? " min" : " sec");
				break;

			case SPEED:
				str = UIUtils.getSpeedString(mLocationProvider.getMapMatchedOrRawPos().mSpeedMs);
				break;

			case ELEVATION: // Height
				// The cast truncates the altitude toward zero to whole metres.
				final long heightInM = (long) mLocationProvider.getMapMatchedOrRawPos().mAltitudeMetres;
				str = UIUtils.getHeightString(heightInM);
				break;

			case HEADING:
				// Heading comes from the most recent position, not the map-matched one used for
				// speed and elevation.
				str = mListView.getContext().getString(HeadingFormat.stringIDForHeading(mLocationProvider.getMostRecentPos().mHeadingDegrees));
				break;

			case GRADE:
				// TODO: Need to calculate grade %
				str = "??%";
				break;

			default:
				str = "";
		}

		return str;
	}

	/**
	 * Reuses one GuidanceInfo across calls and refreshes it from the active guidance manager each
	 * time.
	 */
	private void updateGuidanceInfo()
	{
		if (mGuidanceInfo == null)
		{
			mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
		}

		mActiveGuidanceManager.update(mGuidanceInfo);
	}

	/**
	 * Refreshes the snapshot and returns the seconds to the route end via mSeconds. The later
	 * instruction lookups write only to the log and leave the result unchanged.
	 */
	private long getTravelTime()
	{
		updateGuidanceInfo();

		mGuidanceInfo.getTimeAndDistanceToEnd(mSeconds);
		Log.i("Guidance", "....................................................");

		final MutableLong l = new MutableLong();
		mGuidanceInfo.getTimeAndDistanceToInstruction(mGuidanceInfo.getInstructionCount(), l);
		Log.i("Guidance", "Time to last: " + l.mValue + " formated: " + OdUtils.secondsToText((int) l.mValue, true));

		mGuidanceInfo.getTimeAndDistanceToInstruction(mGuidanceInfo.getNextInstructionIx(), l);
		Log.i("Guidance", "Time to next: " + l.mValue + " formated: " + OdUtils.secondsToText((int) l.mValue, true));

		mGuidanceInfo.getTimeAndDistanceToInstruction(mGuidanceInfo.getNextInstructionIx() - 1L, l);
		Log.i("Guidance", "Time to current: " + l.mValue + " formated: " + OdUtils.secondsToText((int) l.mValue, true));

		return mSeconds.mValue;
	}
}
