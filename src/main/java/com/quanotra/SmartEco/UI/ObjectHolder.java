package com.quanotra.SmartEco.UI;

import com.quanotra.Common.ReferenceCounted;

/**
 * A reference-counted box around an object that is not reference counted itself, so that it can
 * be kept in an ObjectDrop (for example by an ObjectSaver) while its activity is recreated. The
 * held object is dropped when the last reference to the holder is released.
 */
public final class ObjectHolder<T> extends ReferenceCounted
{
	private T mObject;

	public ObjectHolder()
	{
	}

	public synchronized void set(T object)
	{
		mObject = object;
	}

	/**
	 * The object is valid only while the holder is retained.
	 */
	public synchronized T getNonRetained()
	{
		return mObject;
	}

	@Override
	protected synchronized void fullyReleased()
	{
		mObject = null;
	}
}
