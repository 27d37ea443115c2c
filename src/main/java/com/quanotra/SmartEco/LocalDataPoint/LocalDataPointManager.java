package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;
import com.quanotra.SmartEco.Util.NetworkConnectivity.AllowedNetworks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the lists of local data points (traffic events, safety alerts, places found by the search
 * providers, ...) up to date and tells their listeners of changes.
 *
 * Each list has a provider, registered with addProvider. A list with an update period is refreshed
 * by its provider on the manager's own thread every period; a list may feed an aggregate list,
 * which is refreshed whenever one of its members changes, and may trigger a dependent list, which
 * is refreshed after it. Listeners are told on the main thread, with a copy of the list that stays
 * valid during the call.
 *
 * The manager's lock guards the registered lists and their listeners; each list's points are
 * guarded by the list itself, so a slow provider does not hold up the main thread.
 */
public class LocalDataPointManager
{
	private static final String TAG = "LocalDataPointManager";

	/** How often the manager looks for lists that are due, in milliseconds. */
	private static final long TICK_MS = 250;

	/** The lists the manager keeps. */
	public enum ListType
	{
		TRAFFIC,
		SAFETYALERTCLOSE,
		SAFETYALERTFAR,
		TRUCKALERT,
		TRIPALERT,
		YELP,
		FOURSQUARE,
		MOTORMOUTH,
		GAS_PRICES,
		MOBILE01,
		PARKING,
		MENUMANIA,
		REDBOX,
		HOS,
		IFTA,
		AGGREGATEDSEARCH,
		AGGREGATEDALERT
	}

	/** The kinds of data point. */
	public enum PointType
	{
		TRAFFIC,
		SAFETY_ALERT,
		YELP,
		FOURSQUARE,
		MENUMANIA,
		GASBUDDY,
		MOBILE01,
		PARKING,
		MOVIE,
		REMINDER,
		POI,
		AGGREGATED_SEARCH,
		HOS,
		IFTA
	}

	/** What an update did to a list. */
	public enum ListChangeType
	{
		NO_CHANGE,
		DISTANCES_UPDATED,
		LIST_CHANGED
	}

	/** One point of a list. */
	public interface LocalDataPoint extends ReferenceCountable
	{
		PointType getDataPointType();

		GeographicCoord getPosition();

		/** Whether the other point stands for the same thing (event, alert, place, ...). */
		boolean isSameAs(LocalDataPoint other);
	}

	/** A list of points; it holds a reference on each point. */
	public static class LocalDataPointList extends SmartList<LocalDataPoint>
	{
	}

	/** Fills one list. */
	public interface Provider
	{
		/**
		 * Brings the list up to date.
		 *
		 * @return what changed in the list
		 */
		ListChangeType updateList(LocalDataPointList list);

		/**
		 * Allows or forbids the provider to use the network.
		 *
		 * @return whether the provider uses the network at all
		 */
		boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled);

		/** Stops whatever the provider runs in the background. */
		void stopBackgroundUpdates();

		boolean isSearchProvider();

		/** Whether the provider builds its list from the lists aggregated into it. */
		boolean isAggregate();

		void destroy();
	}

	/** Told on the main thread when a list changes. */
	public interface LocalDataPointListener
	{
		void onChanged(LocalDataPointList dataPoints);

		void onDistancesUpdated(LocalDataPointList dataPoints);
	}

	/** A registered list. */
	private static final class Entry
	{
		final ListType mType;
		final ListType mAggregateInto;
		final ListType mUpdateAfter;
		final long mPeriodMs;
		final Provider mProvider;
		final LocalDataPointList mList = new LocalDataPointList();
		final Set<LocalDataPointListener> mListeners = new LinkedHashSet<LocalDataPointListener>();
		AllowedNetworks mAllowedNetworks;
		/** When the list was last updated (or its update failed); 0 before the first. */
		long mLastUpdate;
		/** Whether the list has been updated once. */
		boolean mUpdated;

		Entry(ListType type, ListType aggregateInto, ListType updateAfter, float periodSeconds, Provider provider)
		{
			mType = type;
			mAggregateInto = aggregateInto;
			mUpdateAfter = updateAfter;
			mPeriodMs = (long) (periodSeconds * 1000);
			mProvider = provider;
		}
	}

	private final Context mContext;
	private final Map<ListType, Entry> mEntries = new EnumMap<ListType, Entry>(ListType.class);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final HandlerThread mThread;
	private final Handler mHandler;
	private boolean mDestroyed;

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			updateDueLists();
			synchronized (LocalDataPointManager.this)
			{
				if (!mDestroyed)
				{
					mHandler.postDelayed(this, TICK_MS);
				}
			}
		}
	};

	/**
	 * @param engine the engine the providers work on; the manager itself does not use it
	 * @param context to check the network connectivity with
	 */
	public LocalDataPointManager(Engine engine, Context context)
	{
		mContext = context;
		mThread = new HandlerThread(TAG);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		mHandler.post(mTick);
	}

	/**
	 * Registers the provider of a list.
	 *
	 * @param type the list
	 * @param aggregateInto the aggregate list this list is part of, or null
	 * @param updateAfter a list refreshed each time after this one, or null
	 * @param periodSeconds the update period; 0 for a list updated only as an aggregate or a
	 *        dependent list
	 * @param provider fills the list; the manager destroys it in destroy()
	 */
	public synchronized void addProvider(ListType type, ListType aggregateInto, ListType updateAfter,
			float periodSeconds, Provider provider)
	{
		final Entry old = mEntries.put(type, new Entry(type, aggregateInto, updateAfter, periodSeconds, provider));
		if (old != null)
		{
			Logger.w(TAG, "Provider for " + type + " replaced");
			old.mProvider.destroy();
			old.mList.release();
		}
	}

	/**
	 * Adds a listener of the list. A list that has been updated already is reported to the new
	 * listener at once.
	 */
	public void addListener(final LocalDataPointListener listener, ListType type)
	{
		final Entry entry;
		final boolean updated;
		synchronized (this)
		{
			entry = mEntries.get(type);
			if (entry == null)
			{
				Logger.w(TAG, "No provider for " + type);
				return;
			}
			entry.mListeners.add(listener);
			updated = entry.mUpdated;
		}
		// Copied outside the manager's lock: a provider being updated holds its list's lock and may
		// need the manager's (getAggregatedList).
		if (updated)
		{
			final LocalDataPointList snapshot = copyOf(entry.mList);
			mMainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (isListening(entry, listener))
						{
							listener.onChanged(snapshot);
						}
					}
					finally
					{
						snapshot.release();
					}
				}
			});
		}
	}

	public synchronized void removeListener(LocalDataPointListener listener, ListType type)
	{
		final Entry entry = mEntries.get(type);
		if (entry != null)
		{
			entry.mListeners.remove(listener);
		}
	}

	/**
	 * Sets the networks the providers of the given lists may use. Whether one of them is available
	 * is checked again before each update of those lists.
	 */
	public synchronized void setAllowedNetworks(AllowedNetworks allowedNetworks, Set<ListType> types)
	{
		for (ListType type : types)
		{
			final Entry entry = mEntries.get(type);
			if (entry != null)
			{
				entry.mAllowedNetworks = allowedNetworks;
			}
		}
	}

	/** Updates the traffic list now, rather than when it is next due. */
	public void forceUpdateTraffic()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				update(ListType.TRAFFIC);
			}
		});
	}

	/**
	 * Returns a new list with the points of all lists aggregated into the given one. The caller
	 * must release it.
	 */
	public LocalDataPointList getAggregatedList(ListType aggregateType)
	{
		final List<Entry> members = new ArrayList<Entry>();
		synchronized (this)
		{
			for (Entry entry : mEntries.values())
			{
				if (entry.mAggregateInto == aggregateType)
				{
					members.add(entry);
				}
			}
		}
		final LocalDataPointList points = new LocalDataPointList();
		for (Entry entry : members)
		{
			synchronized (entry.mList)
			{
				for (LocalDataPoint point : entry.mList)
				{
					points.add(point);
				}
			}
		}
		return points;
	}

	/**
	 * Stops the updates and drops the listeners. The providers are destroyed and the lists released
	 * on the manager's thread, after an update running there has finished.
	 */
	public void destroy()
	{
		final List<Entry> entries;
		synchronized (this)
		{
			mDestroyed = true;
			mHandler.removeCallbacksAndMessages(null);
			entries = new ArrayList<Entry>(mEntries.values());
			mEntries.clear();
			for (Entry entry : entries)
			{
				entry.mListeners.clear();
			}
		}
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Entry entry : entries)
				{
					entry.mProvider.stopBackgroundUpdates();
					entry.mProvider.destroy();
					entry.mList.release();
				}
				mThread.quit();
			}
		});
	}

	/** Runs on the manager's thread. */
	private void updateDueLists()
	{
		final List<ListType> due = new ArrayList<ListType>();
		final long now = SystemClock.elapsedRealtime();
		synchronized (this)
		{
			for (Entry entry : mEntries.values())
			{
				if (entry.mPeriodMs > 0 && (entry.mLastUpdate == 0 || now - entry.mLastUpdate >= entry.mPeriodMs))
				{
					due.add(entry.mType);
				}
			}
		}
		for (ListType type : due)
		{
			update(type);
		}
	}

	/**
	 * Updates one list on the manager's thread, then the aggregate it feeds (when it changed) and
	 * the list depending on it.
	 */
	private void update(ListType type)
	{
		final Entry entry;
		synchronized (this)
		{
			entry = mEntries.get(type);
			if (entry == null || mDestroyed)
			{
				return;
			}
		}

		if (entry.mAllowedNetworks != null)
		{
			final ConnectivityManager connectivityManager =
					(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			entry.mProvider.setNetworkUpdatingEnabled(
					NetworkConnectivity.determineConnectivity(entry.mAllowedNetworks, connectivityManager));
		}

		final ListChangeType change;
		final boolean firstUpdate;
		try
		{
			synchronized (entry.mList)
			{
				change = entry.mProvider.updateList(entry.mList);
			}
		}
		catch (RuntimeException e)
		{
			// A failing provider must not stop the manager's thread, and with it the other lists. It
			// is tried again when next due.
			Logger.e(TAG, "Update of " + type + " failed: " + e);
			synchronized (this)
			{
				entry.mLastUpdate = SystemClock.elapsedRealtime();
			}
			return;
		}
		final LocalDataPointList snapshot;
		final List<LocalDataPointListener> listeners;
		synchronized (this)
		{
			firstUpdate = !entry.mUpdated;
			entry.mUpdated = true;
			entry.mLastUpdate = SystemClock.elapsedRealtime();
			listeners = new ArrayList<LocalDataPointListener>(entry.mListeners);
		}
		// The first update is reported even without a change, so listeners learn the list is there.
		snapshot = (change != ListChangeType.NO_CHANGE || firstUpdate) && !listeners.isEmpty() ? copyOf(entry.mList) : null;

		if (snapshot != null)
		{
			notifyListeners(entry, listeners, snapshot, change == ListChangeType.DISTANCES_UPDATED);
		}

		if (entry.mAggregateInto != null && change != ListChangeType.NO_CHANGE)
		{
			update(entry.mAggregateInto);
		}
		if (entry.mUpdateAfter != null)
		{
			update(entry.mUpdateAfter);
		}
	}

	private void notifyListeners(final Entry entry, final List<LocalDataPointListener> listeners, final LocalDataPointList snapshot,
			final boolean distancesOnly)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					for (LocalDataPointListener listener : listeners)
					{
						// A listener removed since the update was made is not told any more.
						if (!isListening(entry, listener))
						{
							continue;
						}
						if (distancesOnly)
						{
							listener.onDistancesUpdated(snapshot);
						}
						else
						{
							listener.onChanged(snapshot);
						}
					}
				}
				finally
				{
					snapshot.release();
				}
			}
		});
	}

	private synchronized boolean isListening(Entry entry, LocalDataPointListener listener)
	{
		return entry.mListeners.contains(listener);
	}

	private static LocalDataPointList copyOf(LocalDataPointList list)
	{
		final LocalDataPointList copy = new LocalDataPointList();
		synchronized (list)
		{
			for (LocalDataPoint point : list)
			{
				copy.add(point);
			}
		}
		return copy;
	}
}
