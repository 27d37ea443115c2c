package com.quanotra.Common;

/**
 * An object whose life is governed by a reference count. Whoever holds a reference calls retain()
 * to add one and release() to drop it; the object is freed when the last reference is released.
 * ReferenceCounted is the Java implementation; the native engine's classes implement these
 * methods in native code.
 */
public interface ReferenceCountable {

	/*
	 * Adds one reference.
	 */
	public void retain();

	/*
	 * Drops one reference. The object must not be used after its last reference is released.
	 */
	public void release();

	/*
	 * Writes the current reference count to the log.
	 */
	public void logRefCount();
}
