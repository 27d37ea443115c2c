package com.quanotra.SmartEco.UI;

import android.app.Activity;
import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;

/**
 * Keeps one reference-counted object of an activity across its recreation. The activity forwards
 * its lifecycle calls here. onCreate takes the object saved by a previous instance back from the
 * drop (or, when nothing was saved, the client's fallback) and hands it to the client, so the
 * activity's own onCreate can rely on it. The saver holds one reference on the object until onDestroy.
 */
public final class ObjectSaver<T extends ReferenceCountable>
{
	/**
	 * Supplies the object when none was saved, and receives the object the saver determined.
	 */
	public interface Client<T>
	{
		/**
		 * Returns the object to use when none was saved, with a reference for the saver, or null.
		 */
		T provideFallbackObject();

		/**
		 * Called once with the non-null object. The object stays valid while the saver holds it;
		 * a client that keeps it longer takes its own reference.
		 */
		void onObjectDetermined(T object);
	}

	private final ObjectDrop<ReferenceCountable> mDrop;
	private final String mKey;
	private final Client<T> mClient;

	/** The object the saver holds a reference on, or null. */
	private T mObject;
	private boolean mDetermined;
	/** Id of the copy stored in the drop by onSaveInstanceState and not taken back yet, or 0. */
	private long mStoredId;

	public ObjectSaver(ObjectDrop<ReferenceCountable> drop, String key, Client<T> client)
	{
		mDrop = drop;
		mKey = key;
		mClient = client;
	}

	/**
	 * Takes back the object a previous instance of the activity saved, if the drop still holds it,
	 * and determines the object.
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(mKey))
		{
			mObject = (T) mDrop.retrieve(savedInstanceState.getLong(mKey));
		}
		determine();
	}

	/** The object is determined by now (onCreate); determines it where onCreate was not forwarded. */
	public void onEngineReady(Activity activity)
	{
		determine();
	}

	/**
	 * Determines the object: the saved one, else the client's fallback. Only a non-null object is
	 * reported to the client, and only once.
	 */
	private void determine()
	{
		if (mDetermined)
		{
			return;
		}
		mDetermined = true;
		if (mObject == null)
		{
			mObject = mClient.provideFallbackObject();
		}
		if (mObject != null)
		{
			mClient.onObjectDetermined(mObject);
		}
	}

	/**
	 * The activity carries on without being recreated, so the copy saved for its successor is not
	 * needed any more.
	 */
	public void onResume()
	{
		dropStoredCopy();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// A copy from an earlier save that was never taken back is replaced by this one.
		dropStoredCopy();
		if (mObject != null)
		{
			mStoredId = mDrop.store(mObject);
			outState.putLong(mKey, mStoredId);
		}
	}

	/**
	 * Gives back the saver's reference. When the activity is finishing no successor will take the
	 * saved copy, so that is given back too.
	 */
	public void onDestroy(Activity activity)
	{
		if (activity.isFinishing())
		{
			dropStoredCopy();
		}
		if (mObject != null)
		{
			mObject.release();
			mObject = null;
		}
	}

	private void dropStoredCopy()
	{
		if (mStoredId != 0)
		{
			final ReferenceCountable stored = mDrop.retrieve(mStoredId);
			mStoredId = 0;
			if (stored != null)
			{
				stored.release();
			}
		}
	}
}
