package com.quanotra.SmartEco.UI;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects across an activity's recreation, where only a long id fits into the saved
 * instance state. store() takes a reference through the RetainerReleaser and hands out an id;
 * retrieve() removes the object and passes that reference on to the caller, who must release it.
 * Ids start at 1, so 0 never names a stored object.
 */
public final class ObjectDrop<T>
{
	/**
	 * Takes and gives back references on the stored objects.
	 */
	public interface RetainerReleaser<T>
	{
		void retain(T object);

		void release(T object);
	}

	private final RetainerReleaser<T> mRetainerReleaser;
	private final Map<Long, T> mObjects = new HashMap<Long, T>();
	private long mLastId = 0;

	public ObjectDrop(RetainerReleaser<T> retainerReleaser)
	{
		mRetainerReleaser = retainerReleaser;
	}

	/**
	 * Stores the object with a reference of its own. A null object is stored as well and comes
	 * back as null.
	 *
	 * @return the id to retrieve the object with
	 */
	public synchronized long store(T object)
	{
		if (object != null)
		{
			mRetainerReleaser.retain(object);
		}
		final long id = ++mLastId;
		mObjects.put(id, object);
		return id;
	}

	/**
	 * Removes the object stored under the id. The drop's reference goes to the caller.
	 *
	 * @return the object, or null if nothing (or null) is stored under the id
	 */
	public synchronized T retrieve(long id)
	{
		return mObjects.remove(id);
	}
}
